package com.dalradex.fork;

import com.dalradex.alipush.SwyActivity;

/** Shows a set meal's dishes and adds it to the order (result 8231 with fooditem). */
public class ChooseTaochanPanel extends SwyActivity {
}
