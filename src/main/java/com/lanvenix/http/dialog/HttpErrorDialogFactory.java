/*
 * Builds plain AlertDialogs that show an error message with Retry and Cancel buttons. Both buttons
 * report to one listener, whose onClick routes each button to an overridable hook.
 */
package com.lanvenix.http.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanvenix.http.R;

public class HttpErrorDialogFactory {

    /**
     * In this file this nested class, not the package interface of the same name, is the listener
     * type. Subclasses override only the two hooks, because onClick is final.
     */
    public static class HttpErrorDialogListener implements DialogInterface.OnClickListener {

        public void onRetryClicked() {
        }

        public void onCancelClicked() {
        }

        @Override
        public final void onClick(DialogInterface dialog, int button) {
            switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    onRetryClicked();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    onCancelClicked();
                    // Other button codes fall through and do nothing.
                    break;
            }
        }
    }

    public static Dialog createNoDataDialog(Context context, HttpErrorDialogListener listener) {
        return createDialog(context, R.string.no_data_error_msg, listener);
    }

    public static Dialog createNoNetworkDialog(Context context, HttpErrorDialogListener listener) {
        return createDialog(context, R.string.no_network_error_msg, listener);
    }

    public static Dialog createDialog(Context context, int errorMsgResId,
                                      HttpErrorDialogListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errorMsgResId);
        builder.setPositiveButton(R.string.retry_label, listener);
        builder.setNegativeButton(R.string.cancel_label, listener);
        return builder.create();
    }

}
