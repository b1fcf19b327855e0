/*
 * Keeps one progress dialog in a static field. Showing again replaces the reference without
 * closing the earlier dialog, so dismiss reaches only the latest one.
 */
package com.dalradex.utils;

import android.content.Context;
import android.text.TextUtils;

public class ProgressDialogUtil {

    private static CornerDialog mAlertDialog;

    public static void showProgressDialog(Context context, String msg) {

        if (TextUtils.isEmpty(msg)) {
            msg = "wait...";
        }

        mAlertDialog = new CornerDialog(context, msg);

        mAlertDialog.show();

    }

    public static void dismiss() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so no dialog stays referenced afterwards.
        mAlertDialog = null;
    }
}
