package com.dalradex.function;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A tile with one text that a tap chooses or clears; a chosen tile shows its chosen colour. */
public class SimpleView extends TextView {

    private boolean choosed = false;
    private int choosedColor = Color.rgb(255, 140, 0);

    public SimpleView(Context context, String text) {
        super(context);
        setText(text);
        setGravity(Gravity.CENTER);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setChoosed(false);
    }

    public boolean getChoosed() {
        return choosed;
    }

    public void setChoosed(boolean choosed) {
        this.choosed = choosed;
        setBackgroundColor(choosed ? choosedColor : Color.LTGRAY);
        setTextColor(choosed ? Color.WHITE : Color.BLACK);
    }

    public void setChoosedColor(int color) {
        choosedColor = color;
        setChoosed(choosed);
    }
}
