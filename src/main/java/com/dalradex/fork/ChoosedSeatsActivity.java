package com.dalradex.fork;

import com.dalradex.alipush.SwyActivity;

/** Picks the seat to order for, by floor, opening a free one (result 8197 with selectid). */
public class ChoosedSeatsActivity extends SwyActivity {
}
