/*
 * Builds a dialog with no title that holds only an indeterminate spinner; setCancelable(false)
 * stops back presses and outside taps from closing it, so the caller must dismiss it.
 */
package com.weldabex.glst.maplestamp.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/** Loading dialog.
 */
public class ProgressDlg {
    private ProgressDlg(){}

    public static Dialog progressDlgImage(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        dialog.setContentView(progress);
        dialog.setCancelable(false);
        return dialog;
    }
}
