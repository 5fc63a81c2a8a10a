/*
 * Retry and Cancel callbacks that hosts of the error dialog fragments implement.
 */
package com.lanvenix.http.dialog;

public interface HttpErrorDialogListener {

    void onRetryClicked();

    void onCancelClicked();

}
