/*
 * Drives the boss's back-office settings screen as a user would, then checks what the app keeps.
 * The first test changes every local option and finds a kitchen copy count of zero refused. It
 * then saves, reads each value back through PreferenceUtils, and shows the password-on-entry
 * option taking effect the next time the back office starts. The second test follows the settings
 * screen to the terminal permissions screen and checks that unticked permissions are stored on the
 * fake server and loaded again by a fresh screen.
 */
package com.dalradex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dalradex.fork.R;
import com.dalradex.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends BackOfficeTest {

    /**
     * Sets a box of the settings screen by view id; setChecked fires the box's change listeners
     * just as a tap would.
     */
    private static void check(SettingActivity settings, int id, boolean checked) {
        ((CheckBox) settings.findViewById(id)).setChecked(checked);
    }

    private static void type(SettingActivity settings, int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    @Test
    public void theLocalSettingsAreSavedAndTheBackOfficeThenAsksForThePassword() throws Exception {
        // These defaults are checked first (list sheet, cb_kcprintkitchen ticked), so the reads
        // after saving prove that the save changed them.
        SettingActivity settings = tile(bossManager(), "设置", SettingActivity.class);
        assertEquals(R.id.rb_sheetlist, ((RadioGroup) settings.findViewById(R.id.rg_defaultsheet)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) settings.findViewById(R.id.cb_kcprintkitchen)).isChecked());

        ((RadioGroup) settings.findViewById(R.id.rg_defaultsheet)).check(R.id.rb_sheetphoto);
        ((RadioGroup) settings.findViewById(R.id.rg_paihaotype)).check(R.id.rb_paihaohand);
        type(settings, R.id.et_kcaliasname, "小吃");
        type(settings, R.id.et_kitchenpapers, "0");
        type(settings, R.id.et_billpapers, "3");
        check(settings, R.id.cb_kcprintkitchen, false);
        check(settings, R.id.cb_kitchenprintbyone, true);
        check(settings, R.id.cb_choosecountwhennum1, true);
        check(settings, R.id.cb_passwordenterback, true);
        check(settings, R.id.cb_landscape, true);
        // A kitchen copy count of 0 is refused with a toast, so this first save does not finish
        // the screen; once the count is 2 the save passes.
        shadowOf(settings).clickMenuItem(R.id.save_item);
        assertEquals("打印份数至少1份!", ShadowToast.getTextOfLatestToast());
        type(settings, R.id.et_kitchenpapers, "2");
        shadowOf(settings).clickMenuItem(R.id.save_item);
        assertTrue(settings.isFinishing());

        // A new PreferenceUtils on the same context reads what the save wrote. The photo sheet
        // reads back as 1, hand numbering as 2, and the landscape box as a true screen direction.
        PreferenceUtils saved = new PreferenceUtils(settings);
        assertEquals(1, saved.readDefaultSheet());
        assertEquals(2, saved.readPaihaoType());
        assertEquals("小吃", saved.readKuaichanAliasName());
        assertEquals(2, saved.readKitchenPrintPapers());
        assertEquals(3, saved.readPaybillPrintPapers());
        assertFalse(saved.readKcPrintKitchenSwitchState());
        assertTrue(saved.readKitchenPrintByOneSwitchState());
        assertTrue(saved.readChooseCountWhenNum1SwitchState());
        assertTrue(saved.readScreenDirection(false));

        // With password-on-entry saved, starting MainManager shows a login dialog. A wrong
        // password closes the activity, while BOSS_PASSWORD leaves it running.
        MainManager wrong = Robolectric.buildActivity(MainManager.class).setup().get();
        ((EditText) dialog().findViewById(R.id.et_loginpass)).setText("000000");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(wrong.isFinishing());
        MainManager right = Robolectric.buildActivity(MainManager.class).setup().get();
        ((EditText) dialog().findViewById(R.id.et_loginpass)).setText(BOSS_PASSWORD);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(right.isFinishing());
    }

    @Test
    public void theTerminalsPermissionsAreOpenedFromTheSettingsAndKeptOnTheServer() throws Exception {
        SettingActivity settings = tile(bossManager(), "设置", SettingActivity.class);
        // The permissions screen loads the account's permissions from the server, so the test
        // waits for the close-bill box to be ticked before changing anything.
        settings.findViewById(R.id.bt_gotopowers).performClick();
        PowersActivity powers = follow(settings, PowersActivity.class);
        CheckBox closebill = powers.findViewById(R.id.cb_power_closebill);
        waitUntil(closebill::isChecked);
        closebill.setChecked(false);
        ((CheckBox) powers.findViewById(R.id.cb_power_payweixin)).setChecked(false);
        shadowOf(powers).clickMenuItem(R.id.savepower_item);
        waitUntil(powers::isFinishing);
        // Permissions are stored as the strings "0" and "1" under pospowers; cash payment was left
        // ticked, so it stays "1".
        JSONObject saved = server.accounts.get(BOSS).getJSONObject("pospowers");
        assertEquals("0", saved.getString("canclosebill"));
        assertEquals("0", saved.getString("canpaywxqrcode"));
        assertEquals("1", saved.getString("canpaycash"));

        // A fresh screen waits for its own load and must then show close-bill unticked, so the
        // value came back from the server.
        PowersActivity again = Robolectric.buildActivity(PowersActivity.class).setup().get();
        waitUntil(((CheckBox) again.findViewById(R.id.cb_power_paycash))::isChecked);
        assertFalse(((CheckBox) again.findViewById(R.id.cb_power_closebill)).isChecked());
    }
}
