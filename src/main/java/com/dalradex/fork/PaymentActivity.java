package com.dalradex.fork;

import com.dalradex.alipush.SwyActivity;

/** Checkout: the amount due, discount, rounding, pay type and money received (result 8209). */
public class PaymentActivity extends SwyActivity {
}
