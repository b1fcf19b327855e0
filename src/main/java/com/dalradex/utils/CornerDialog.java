/*
 * Shows a non-cancelable progress dialog with the corner_dialog style and the given tip text.
 * Because Back does not dismiss it, the code that shows it must dismiss it.
 */
package com.dalradex.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.dalradex.fork.R;

//返回键不能消失版
public class CornerDialog extends Dialog {

    public CornerDialog(Context context, String tn) {
        super(context, R.style.corner_dialog);
        setContentView(R.layout.custom_progress_dialog_view);
        TextView textView = findViewById(R.id.tvTip);
        textView.setText(tn);
        this.setCancelable(false);//不响应返回键
    }


}
