/*
 * Keeps at most one progress dialog open app-wide through a static field, and show dismisses any
 * earlier dialog before opening the next.
 */
package com.alrolin.our.utils.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/** One modal progress dialog at a time. */
public class CustomProgress {
    private static ProgressDialog progressDialog;

    public static void show(Context context, CharSequence message, boolean indeterminate,
                            DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
        dismissDialog();
        progressDialog = ProgressDialog.show(context, null, message, indeterminate, cancelable, cancelListener);
    }

    public static void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Reset even when the dialog was no longer showing, so the next show starts with no old
        // reference.
        progressDialog = null;
    }
}
