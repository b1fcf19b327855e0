/*
 * Drives the login screen, and the screens it leads to, under Robolectric against the test server
 * held in server. Each test checks what the screens show and what the server's accounts hold
 * afterwards. Most tests start from connectedLogin, which stores the privacy acceptance first and
 * returns once the connection check has reported success. login then types the credentials and
 * waits for the server's answer in the prompt line. The tests read and change GlobalVar and the
 * stored preferences, which the screens also read.
 */
package com.dalradex.fork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalradex.CloudTest;
import com.dalradex.manager.BusinessModelActivity;
import com.dalradex.manager.MainManager;
import com.dalradex.manager.RenewActivity;
import com.dalradex.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Extends CloudTest, the source of server, the BOSS and CASHIER accounts with their passwords, and
 * the wait, dialog and navigation helpers used here.
 */
public class LoginTest extends CloudTest {

    /** The login screen once the privacy dialog was agreed to and the connection check is over. */
    private LogoActivity connectedLogin() throws Exception {
        // Storing the acceptance before the activity is built skips the privacy dialog, which
        // firstStartAsksForThePrivacyAgreement answers by hand instead.
        new PreferenceUtils(RuntimeEnvironment.getApplication()).setHadAskingAccepteUserPermission();
        final LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Advances the main looper's clock by 1.8 s so that main-thread work scheduled up to that
        // far ahead runs before the wait on the prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        // Returns only once the prompt reports the connection as working, so every test that
        // starts here logs in against a reachable server.
        waitUntil(() -> promit(logo).contains("服务器连接正常"));
        return logo;
    }

    /**
     * Current text of the prompt line, where the login screen reports the connection check and
     * each server answer to a login.
     */
    private static String promit(LogoActivity logo) {
        return ((TextView) logo.findViewById(R.id.tv_logopromit)).getText().toString();
    }

    private static void login(final LogoActivity logo, String phone, String password) throws Exception {
        ((EditText) logo.findViewById(R.id.et_user)).setText(phone);
        ((EditText) logo.findViewById(R.id.et_mima)).setText(password);
        // The prompt before the click is the baseline, and the wait ends only when the text is
        // non-empty and differs from it. Two logins in a row that expect the same message would
        // therefore never see the second answer. The sequence in
        // loginIsCheckedByTheServerAndEndsAtTheExpiryCheck gets a different message each time.
        final String before = promit(logo);
        logo.findViewById(R.id.btn_enter).performClick();
        waitUntil(() -> !promit(logo).isEmpty() && !promit(logo).equals(before));
    }

    @Test
    public void firstStartAsksForThePrivacyAgreement() throws Exception {
        // With no acceptance stored yet, building the activity shows the privacy dialog that press
        // answers.
        final LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        press(DialogInterface.BUTTON_POSITIVE);
        // Agreeing stores the acceptance, and only after that does the connection check run and
        // report success.
        assertTrue(new PreferenceUtils(logo).isAskingAccepteUserPermission());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        waitUntil(() -> promit(logo).equals("服务器连接正常！"));

        // Clearing the flag brings the dialog back for a second activity; refusing it there
        // finishes that activity.
        new PreferenceUtils(logo).clearHadAskingAccepteUserPermission();
        LogoActivity refused = Robolectric.buildActivity(LogoActivity.class).setup().get();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
    }

    @Test
    public void theServersNoticeIsShownAndTheUpdateCheckFindsNoNewerVersion() throws Exception {
        // The notice put under info in the server's settings is shown in a dialog once the screen
        // is connected.
        server.settings.put("info", "今晚22点停机维护");
        new PreferenceUtils(RuntimeEnvironment.getApplication()).setHadAskingAccepteUserPermission();
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        waitUntil(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("今晚22点停机维护"));
        press(DialogInterface.BUTTON_POSITIVE);

        // The help link opens a dialog whose neutral button runs the update check; with no newer
        // version it ends in a toast.
        logo.findViewById(R.id.tv_loginhelp).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginIsCheckedByTheServerAndEndsAtTheExpiryCheck() throws Exception {
        LogoActivity logo = connectedLogin();

        // With the account field empty the check stays local: it shows a toast and leaves the
        // prompt untouched, so this click does not go through login.
        logo.findViewById(R.id.btn_enter).performClick();
        assertEquals("帐号不能为空！", ShadowToast.getTextOfLatestToast());

        // Each pair checks one server answer in turn: an unknown phone, a wrong owner password, a
        // wrong staff password, and a correct staff login whose main account has expired.
        login(logo, "13900000000", BOSS_PASSWORD);
        assertEquals("此帐号不存在?", promit(logo));
        login(logo, BOSS, "000000");
        assertEquals("登录密码不正确?", promit(logo));
        login(logo, CASHIER, "000000");
        assertEquals("员工密码不正确?", promit(logo));
        login(logo, CASHIER, STAFF_PASSWORD);
        assertEquals("主帐号已到期，请续费?", promit(logo));

        // The owner's correct password passes and sets GlobalVar.current_phone. Because the
        // account has expired, the next screen started is RenewActivity rather than a main screen.
        login(logo, BOSS, BOSS_PASSWORD);
        assertEquals("帐号到期，请续费！", promit(logo));
        assertEquals(BOSS, GlobalVar.current_phone);
        assertEquals(RenewActivity.class.getName(), nextStarted(logo).getComponent().getClassName());
    }

    @Test
    public void registeringANewPhoneMakesAnAccountAndARegisteredOneIsRefused() throws Exception {
        LogoActivity logo = connectedLogin();
        logo.findViewById(R.id.tv_registeruser).performClick();
        RegisterActivity register = follow(logo, RegisterActivity.class);

        ((EditText) register.findViewById(R.id.edit_phone)).setText("13900000009");
        register.findViewById(R.id.bt_sendyanzhengma).performClick();
        // The code the server records as sent to the phone is read back and typed in, as a user
        // would from the SMS.
        waitUntil(() -> server.sentCodes.containsKey("13900000009"));
        ((EditText) register.findViewById(R.id.edit_yanzhengma)).setText(server.sentCodes.get("13900000009"));
        ((EditText) register.findViewById(R.id.edit_password1)).setText("abcdef");
        ((EditText) register.findViewById(R.id.edit_password2)).setText("abcdef");
        register.findViewById(R.id.bt_registernewuser).performClick();
        waitUntil(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("注册成功"));
        // The account created on the server keeps the password exactly as typed.
        assertEquals("abcdef", server.accounts.get("13900000009").getString("password"));

        // Pressing register again with the same fields is refused, because the phone now has an
        // account.
        register.findViewById(R.id.bt_registernewuser).performClick();
        waitUntil(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("注册失败? - 此用户已经存在"));
    }

    @Test
    public void aForgottenPasswordIsReplacedAfterTheSmsCode() throws Exception {
        LogoActivity logo = connectedLogin();
        logo.findViewById(R.id.tv_fogetpassword).performClick();
        FoundPassActivity found = follow(logo, FoundPassActivity.class);

        ((EditText) found.findViewById(R.id.edit_phone)).setText(BOSS);
        found.findViewById(R.id.bt_sendyanzhengma).performClick();
        waitUntil(() -> server.sentCodes.containsKey(BOSS));
        ((EditText) found.findViewById(R.id.edit_yanzhengma)).setText(server.sentCodes.get(BOSS));
        ((EditText) found.findViewById(R.id.edit_password1)).setText("999999");
        ((EditText) found.findViewById(R.id.edit_password2)).setText("999999");
        found.findViewById(R.id.bt_registernewuser).performClick();
        // The wait is on the server's account rather than the screen, since the stored password is
        // what proves the change.
        waitUntil(() -> "999999".equals(server.accounts.get(BOSS).getString("password")));

        // The login screen is still open underneath, and the old password is now refused.
        login(logo, BOSS, BOSS_PASSWORD);
        assertEquals("登录密码不正确?", promit(logo));
    }

    @Test
    public void theAccountLoadOpensTheMainScreenOfTheBusinessMode() throws Exception {
        // An owner account in the seat mode opens SeatsMainActivity; the load fills
        // GlobalVar.seatItems and stores the shop name from the account.
        LogoActivity logo = behindLogin(BOSS, true, true, "seat");
        follow(logo, SeatsMainActivity.class);
        assertEquals(4 + 1, GlobalVar.seatItems.size());
        assertEquals("示例餐厅", new PreferenceUtils(logo).readInnName());

        // A cashier in the kc mode opens KcsMainActivity and is not marked as administrator.
        logo = behindLogin(CASHIER, false, false, "kc");
        follow(logo, KcsMainActivity.class);
        assertFalse(GlobalVar._is_administrator);

        // a dish that the server sends without its unit
        server.accounts.get(BOSS).getJSONArray("foods").getJSONObject(0).remove("unit");
        // With one dish missing its unit, the whole load fails and a failure toast shows.
        follow(behindLogin(BOSS, true, true, "seat"), SeatsMainActivity.class);
        assertEquals("数据加载失败?", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoBusinessModeYetTheChoiceIsSavedOnTheServer() throws Exception {
        // An empty businessmodel, both in the server's account and in GlobalVar, is the state in
        // which the choice screen is used.
        server.accounts.get(BOSS).put("businessmodel", "");
        GlobalVar.current_phone = BOSS;
        GlobalVar.business_model = "";
        BusinessModelActivity model = Robolectric.buildActivity(BusinessModelActivity.class,
                new android.content.Intent().putExtra("password", "")).setup().get();
        // Picking the kc layout and saving finishes the screen with result code 8244 and writes
        // the choice to GlobalVar and to the server's account.
        model.findViewById(R.id.layout_kcmodel).performClick();
        model.findViewById(R.id.bt_model_save).performClick();
        waitUntil(model::isFinishing);
        assertEquals(8244, shadowOf(model).getResultCode());
        assertEquals("kc", GlobalVar.business_model);
        assertEquals("kc", server.accounts.get(BOSS).getString("businessmodel"));
    }

    @Test
    public void loggingOutOfTheMainDeviceTellsTheServer() throws Exception {
        SeatsMainActivity seats = follow(behindLogin(BOSS, true, true, "seat"), SeatsMainActivity.class);
        // Logging in on this device set the account's oneposstate to on; quitting must set it back
        // to off.
        assertEquals("on", server.accounts.get(BOSS).getString("oneposstate"));
        pushServiceRunning();

        // Quitting from the seats menu starts MainManager for a result. The manager is built from
        // that intent and its logout item is confirmed. Its result is then handed back to seats by
        // hand, because Robolectric does not pass results between activities on its own.
        shadowOf(seats).clickMenuItem(R.id.quitdiancai_item);
        Intent managerIntent = nextStarted(seats);
        MainManager manager = open(managerIntent, MainManager.class);
        clickItem((GridView) manager.findViewById(R.id.gv_mainmanger), "退出登录");
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(seats).receiveResult(managerIntent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());

        waitUntil(() -> "off".equals(server.accounts.get(BOSS).getString("oneposstate")));
        // the quitting goes on to the wait dialog (the process would end 5 s later)
        final Intent[] quitting = new Intent[1];
        // A one-element array holds the intent because the lambda can capture only effectively
        // final locals; each try takes the next started activity off the application's queue.
        waitUntil(() -> (quitting[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(WaitQuitDialog.class.getName(), quitting[0].getComponent().getClassName());
        // Quitting also clears the last used phone from the preferences.
        assertEquals("", new PreferenceUtils(seats).readLastLogoPhone());
    }
}
