/*
 * Checks that clearing business data from the back office needs the boss password. A wrong
 * password leaves the seeded payment in place and keeps the screen open. The boss password empties
 * the payments, bills and seat states on the fake server's account and finishes the screen. The
 * test holds its reference to the account object from before the clear, so the server's changes
 * must land in that same object.
 */
package com.dalradex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import com.dalradex.fork.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ClearDatasTest extends BackOfficeTest {

    /**
     * Each attempt runs all three steps: type the password, tap the menu's done item, then confirm
     * the dialog that follows with the positive button.
     */
    private static void clearWith(ClearDatasActivity clear, String password) {
        ((EditText) clear.findViewById(R.id.et_loginpass)).setText(password);
        shadowOf(clear).clickMenuItem(R.id.done_item);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theBusinessDataAreClearedAfterTheBossPassword() throws Exception {
        JSONObject account = server.accounts.get(BOSS);
        account.put("payments", new JSONArray().put(new JSONObject().put("billid", "1").put("paymoney", 38)));
        account.put("bills", new JSONObject().put("A01", new JSONArray().put(new JSONObject().put("id", 1))));
        account.put("seatstates", new JSONObject().put("1", new JSONObject().put("state", 1)));
        ClearDatasActivity clear = tile(bossManager(), "清除营业数据", ClearDatasActivity.class);

        clearWith(clear, "000000");
        // The password check finishes later, so the test waits for the failure toast before
        // asserting that nothing was cleared.
        waitUntil(() -> "密码验证失败?".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(clear.isFinishing());
        assertEquals(1, account.getJSONArray("payments").length());

        clearWith(clear, BOSS_PASSWORD);
        waitUntil(clear::isFinishing);
        assertEquals("营业数据已清除", ShadowToast.getTextOfLatestToast());
        assertEquals(0, account.getJSONArray("payments").length());
        assertEquals(0, account.getJSONObject("bills").length());
        assertEquals(0, account.getJSONObject("seatstates").length());
    }
}
