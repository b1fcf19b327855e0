/*
 * Builds, without showing, a non-cancelable AlertDialog with a title, an optional message and an
 * indeterminate horizontal progress bar stretched across a LinearLayout. The caller owns showing
 * and dismissing it.
 */
package com.dalradex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class WaitProgressDlg {
    public static AlertDialog Create_Indeterminate_HorizontalProgressBar_AlertDialog(Context cxt,String title, String message){
        ProgressBar p_bar = new ProgressBar(cxt,null,android.R.attr.progressBarStyleHorizontal);
        p_bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        p_bar.setIndeterminate(true);
        LinearLayout Linear_align = new LinearLayout(cxt);
        Linear_align.addView(p_bar);
        // Top padding of 5 px is added only when there is no message; with a message the bar sits
        // directly below it.
        Linear_align.setPadding(5,message == null?5:0,5,0);
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(cxt).setTitle(title).setMessage(message).setView(Linear_align);
        builder.setCancelable(false);
        return builder.create();
    }
	
}
