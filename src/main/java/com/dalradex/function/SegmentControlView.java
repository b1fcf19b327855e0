package com.dalradex.function;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A row of segments of which one is chosen at a time; choosing one tells the listener. */
public class SegmentControlView extends LinearLayout {

    public interface SegmentControlViewOnClickListener {
        void onBtnClickReturn(int position);
    }

    private int viewWidthPx = LayoutParams.WRAP_CONTENT;
    private int viewHeightPx = LayoutParams.WRAP_CONTENT;
    private SegmentControlViewOnClickListener listener = null;

    public SegmentControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewWidthPx(int px) {
        viewWidthPx = px;
    }

    public void setViewHeightPx(int px) {
        viewHeightPx = px;
    }

    public void initData(String[] titles) {
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            TextView segment = new TextView(getContext());
            segment.setText(titles[i]);
            segment.setGravity(Gravity.CENTER);
            final int position = i;
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnClick(position);
                }
            });
            addView(segment, new LayoutParams(viewWidthPx, viewHeightPx));
        }
    }

    public void btnClick(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView segment = (TextView) getChildAt(i);
            segment.setBackgroundColor(i == position ? Color.rgb(30, 90, 140) : Color.LTGRAY);
            segment.setTextColor(i == position ? Color.WHITE : Color.BLACK);
        }
        if (listener != null) {
            listener.onBtnClickReturn(position);
        }
    }

    public void setSegmentControlViewViewOnClickListener(SegmentControlViewOnClickListener listener) {
        this.listener = listener;
    }
}
