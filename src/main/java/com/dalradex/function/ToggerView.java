package com.dalradex.function;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.readystatesoftware.viewbadger.BadgeView;

/** The place on a dish tile that carries the badge with the count of the dish chosen. */
public class ToggerView extends View {

    private BadgeView badge = null;

    public ToggerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeView getBadge() {
        return badge;
    }

    public void setBadge(BadgeView badge) {
        this.badge = badge;
    }
}
