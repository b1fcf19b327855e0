package com.dalradex.manager;

import com.dalradex.alipush.SwyActivity;

/** Clears the account's business data after the boss's password. */
public class ClearDatasActivity extends SwyActivity {
}
