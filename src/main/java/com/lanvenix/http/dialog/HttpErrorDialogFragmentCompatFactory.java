/*
 * Creates support-library DialogFragments that show an error message with Retry and Cancel
 * buttons, and forwards clicks to the hosting activity as HttpErrorDialogListener callbacks. The
 * message resource ID travels in the fragment's arguments bundle, so the dialog can be rebuilt
 * after the fragment is recreated.
 */
package com.lanvenix.http.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanvenix.http.R;

public class HttpErrorDialogFragmentCompatFactory {

    public static class HttpErrorDialogFragment extends DialogFragment
            implements DialogInterface.OnClickListener {
        public static final String KEY_MESSAGE = "message";

        public static DialogFragment newInstance(int messageResId) {
            final DialogFragment dialog = new HttpErrorDialogFragment();
            final Bundle args = new Bundle();
            args.putInt(KEY_MESSAGE, messageResId);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The host activity must implement the listener interface. Checking here fails early
            // with a clear message instead of at the cast in onClick.
            if (!(getActivity() instanceof HttpErrorDialogListener)) {
                throw new ClassCastException(getActivity().getClass().getName()
                        + " must implement HttpErrorDialogListener");
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Reads back the resource ID stored by newInstance, so the fragment must be created
            // through that method or given the same argument key.
            builder.setMessage(getArguments().getInt(KEY_MESSAGE));
            builder.setPositiveButton(R.string.retry_label, this);
            builder.setNegativeButton(R.string.cancel_label, this);
            return builder.create();
        }

        @Override
        public final void onClick(DialogInterface dialog, int button) {
            final HttpErrorDialogListener listener = (HttpErrorDialogListener) getActivity();
            // Other button codes are ignored.
            switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    listener.onRetryClicked();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    listener.onCancelClicked();
                    break;
            }
        }

    }

    public static DialogFragment createNoDataDialog() {
        return HttpErrorDialogFragment.newInstance(R.string.no_data_error_msg);
    }

    public static DialogFragment createNoNetworkDialog() {
        return HttpErrorDialogFragment.newInstance(R.string.no_network_error_msg);
    }

}
