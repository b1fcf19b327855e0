/*
 * Drives the back-office main screen through the shared BackOfficeTest helpers and the fake
 * server. It checks that the title and tile grid follow the staff role, with the waiter reached by
 * changing GlobalVar.staff_type. It checks that an optional entry password guards the screen, and
 * that taking over as main device needs the boss password and stores this installation's id on the
 * account. It also checks that choosing fast-food mode on the password-guarded mode screen blocks
 * seat management afterwards.
 */
package com.dalradex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.fork.WaitQuitDialog;
import com.dalradex.utils.InstallationUtils;
import com.dalradex.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainManagerTest extends BackOfficeTest {

    /**
     * Joins the texts of all tiles into one space-separated line, so a role's whole tile set is
     * compared in a single assertion.
     */
    private static String tiles(MainManager manager) {
        return texts(manager.findViewById(R.id.gv_mainmanger)).replace('\n', ' ').trim();
    }

    @Test
    public void theTilesFollowTheRoleAndTheMainDeviceIsNotSetAgain() throws Exception {
        MainManager boss = backOffice(mainScreen("seat"));
        assertEquals("管理员 [" + BOSS + "]", boss.getTitle().toString());
        // The boss gets the full grid of 20 tiles; the cashier and waiter checks below compare
        // tile names rather than counts.
        assertEquals(20, ((GridView) boss.findViewById(R.id.gv_mainmanger)).getCount());
        // In this setup the device is already the main device, so the switch is refused with a
        // dialog and no password is asked.
        clickItem((GridView) boss.findViewById(R.id.gv_mainmanger), "设为主机");
        assertTrue(dialogTexts().contains("本机已经是主机了，不能切换！"));

        Activity main = follow(behindLogin(CASHIER, false, false, "seat"), com.dalradex.fork.SeatsMainActivity.class);
        MainManager cashier = backOffice(main);
        assertEquals("收银员 [小王 " + CASHIER + "]", cashier.getTitle().toString());
        assertEquals("沽清 设置 帐单查询 意见反馈 帮助与客服 设为主机 退出登录", tiles(cashier));

        // Only the global staff type changes before the back office is reopened from the same main
        // screen, and that is enough to get the waiter's title and tiles.
        GlobalVar.staff_type = 1;
        MainManager waiter = backOffice(main);
        assertTrue(waiter.getTitle().toString().startsWith("服务员"));
        assertEquals("设置 帮助与客服 退出登录", tiles(waiter));
    }

    @Test
    public void theEntryPasswordIsAskedWhenTheSettingSaysSo() throws Exception {
        Activity main = mainScreen("seat");
        // With this preference on, the back office opens behind a password dialog: a wrong
        // password finishes the screen, and the boss password keeps it open.
        new PreferenceUtils(main).saveUsedPasswordWhenEnterBackSwitchState(true);
        MainManager manager = backOffice(main);
        ((EditText) dialog().findViewById(R.id.et_loginpass)).setText("000000");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(manager.isFinishing());

        manager = backOffice(main);
        ((EditText) dialog().findViewById(R.id.et_loginpass)).setText(BOSS_PASSWORD);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(manager.isFinishing());
    }

    @Test
    public void anotherDeviceBecomesTheMainDeviceWithTheBossPassword() throws Exception {
        MainManager manager = backOffice(follow(behindLogin(BOSS, true, false, "seat"), com.dalradex.fork.SeatsMainActivity.class));
        // The account now names another device as main, so the switch goes on to a confirmation
        // and then to a password prompt instead of being refused.
        server.accounts.get(BOSS).put("maindevice", "android-other");
        pushServiceRunning();

        clickItem((GridView) manager.findViewById(R.id.gv_mainmanger), "设为主机");
        // Two positive presses per attempt: the first confirms the switch, the second submits the
        // password dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.et_loginpass)).setText("000000");
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "密码验证失败?".equals(ShadowToast.getTextOfLatestToast()));

        clickItem((GridView) manager.findViewById(R.id.gv_mainmanger), "设为主机");
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.et_loginpass)).setText(BOSS_PASSWORD);
        press(DialogInterface.BUTTON_POSITIVE);
        // The right password starts WaitQuitDialog, and the account's main device becomes
        // "android-" followed by InstallationUtils.Id for this installation.
        assertEquals(WaitQuitDialog.class.getName(), nextStarted(manager).getComponent().getClassName());
        assertEquals("android-" + InstallationUtils.Id(manager), server.accounts.get(BOSS).getString("maindevice"));
    }

    @Test
    public void theBusinessModeIsChosenBehindThePassword() throws Exception {
        MainManager manager = backOffice(mainScreen("seat"));
        clickItem((GridView) manager.findViewById(R.id.gv_mainmanger), "点餐模式");
        ((EditText) dialog().findViewById(R.id.et_loginpass)).setText(BOSS_PASSWORD);
        press(DialogInterface.BUTTON_POSITIVE);
        BusinessModelActivity model = follow(manager, BusinessModelActivity.class);
        // Picking the fast-food layout and saving stores "kc" as the account's business model on
        // the server.
        model.findViewById(R.id.layout_kcmodel).performClick();
        model.findViewById(R.id.bt_model_save).performClick();
        waitUntil(model::isFinishing);
        assertEquals("kc", server.accounts.get(BOSS).getString("businessmodel"));

        // In fast-food mode the seat tile shows a refusal dialog instead of opening seat
        // management.
        clickItem((GridView) manager.findViewById(R.id.gv_mainmanger), "桌位");
        assertTrue(dialogTexts().contains("快餐模式下不能管理桌位数据！"));
    }
}
