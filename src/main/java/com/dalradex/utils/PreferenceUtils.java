/*
 * Saves app settings and last-used login values as key/value pairs in the app's default
 * SharedPreferences. The constructor stores the context and the preferences handle in static
 * fields, so every save and read on any instance uses the handle from the latest construction.
 * Each save method opens an editor, puts one value under its key and calls commit, which writes
 * before returning. Each read returns the stored value, or a fixed default when the key is absent.
 * readKuaichanAliasName is the one read that also checks the value it gets back.
 */
package com.dalradex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {

    private static Context mContext;

    /**
     * Shared by all instances and replaced on each construction. It is null until the first
     * construction, so any save or read before that throws NullPointerException.
     */
    private static SharedPreferences preference;

    /**
     * These key strings are the names stored on the device. Changing one leaves values already
     * saved under the old string unreadable, and the setting then reads as its default.
     */
    private final static String KEY_SERVERIP = "server_ip";

    private final static String KEY_DEFAULTSHEET = "default_sheet";

    private final static String KEY_SERVERPORT = "server_port";

    private final static String KEY_LASTLOGOPHONE = "last_logo_phone";

    private final static String KEY_LASTLOGOPHONEPASSWORD = "last_logo_phone_pasword";

    private final static String KEY_LASTLOGOIP = "last_logo_ipaddress";

    private final static String KEY_INNNAME = "inn_name";

    private final static String KEY_INNPHONE = "inn_phone";

    private final static String KEY_INNADDRESS = "inn_address";

    private final static String KEY_LOGINED = "user_logined";

    private final static String KEY_PERSONNELLOGOPHONE = "last_personnel_logo_phone";

    private final static String KEY_PERSONNELLOGOPASSWORD = "last_personnel_logo_password";

    private final static String KEY_IS_MAINDEVICE = "is_main_device";

    private final static String KEY_GRID_SEATA = "seats_grid_columns";

    private final static String KEY_GRID_FRAGMENT = "fragment_grid_columns";

    private final static String KEY_ACCEPTE_USER_PERMISSION = "accepte_user_permission";

    private final static String KEY_IS_MQTTDEVICE = "is_mqtt_device";

    private final static String KEY_HUACAIPRINTERID = "huacai_kitchen_printerid";

    private final static String KEY_BILLPRINTERID = "bill_bluetooth_printerid";

    private final static String KEY_PAIHAO_TYPE = "paihao_type";

    private final static String KEY_KUAICHAN_ALIAS = "kuaichan_alias_name";

    private final static String KEY_BTNAME = "bluetooth_name";

    private final static String KEY_BTADDRESS = "bluetooth_address";

    private final static String KEY_BTSTATE = "bluetooth_state";

    private final static String KEY_SHOWME_GAINGUANGGAO = "normalpos_showmeagian";

    private final static String KEY_KITCHENPRINT_PAPERS = "kitchen_print_papers";

    private final static String KEY_PAYBILLPRINT_PAPERS = "paybill_print_papers";

    private final static String KEY_SWITCH_KCPK = "switch_kcprintkitchen";  //快餐点餐打印厨单，默认为打开

    private final static String KEY_SWITCH_KPBYONE = "switch_kitchenprintbyone";  //厨房上打小票分开打印点餐单和厨打单，默认为关闭

    private final static String KEY_SWITCH_WM = "switch_waimai";//打开外卖功能

    private final static String KEY_SWITCH_KC = "switch_kuaichan";//打开快餐功能

    private final static String KEY_SWITCH_USEDPASSWORDWHENENTERBACK = "switch_usedpasswordwhenenterback";//点菜页面返回是否需要输入管理密码

    //点餐，没有小票机
    private final static String KEY_SWITCH_NOPBYBLUETOOTH = "switch_nokitchenprintbybluetooth";

    //打印账单时打开钱箱
    private final static String KEY_SWITCH_OPENCASHBOX = "switch_printbill_opencashbox";

    //打开钱箱时使用管理密码
    private final static String KEY_SWITCH_OPENCASHBOXUSEDPASS = "switch_opencashboxusedpassword";

    //默认为关闭：数量为一时自动点击数量
    private final static String KEY_SWITCH_CHOOSECOUNTWHENNUM1 = "switch_choosecountwhennum1";

    //优先本地打印
    private final static String KEY_SWITCH_PRINTBILLFIRSTINLOCALP = "switch_printbillfirstinlocalp";

    private final static String KEY_SWITCH_ACCEPT_OUTSIDEBILL = "switch_acceptoutsidebill";

    private final static String KEY_SWITCH_RECORDPAYMENT_TO_NOTEPAD = "switch_recordpaymenttonotepad";

    private final static String KEY_SWITCH_WEIXINQRCODE = "switch_weixinqrcode";

    private final static String KEY_SWITCH_ZHIFUBAOQRCODE = "switch_zhifubaoqrcode";

    /**
     * Each construction overwrites both static fields, so existing instances also switch to this
     * context's default preferences.
     */
    public PreferenceUtils(Context context) {
        mContext = context;
        preference = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private final static String KEY_ACCOUNT_PHONE = "last_login_accountphone";

    /**
     * commit runs on the calling thread. Its boolean result is dropped here, as in every save
     * method below, so the caller cannot tell whether the write succeeded.
     */
    public void setAccountPhone(String accountphone) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(KEY_ACCOUNT_PHONE, accountphone);
        editor.commit();
    }

    public String getAccountPhone() {
        // Returns an empty string, not null, when nothing has been saved.
        return preference.getString(KEY_ACCOUNT_PHONE, "");
    }

    public void saveBlutToothName(String bluetoothName) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(KEY_BTNAME, bluetoothName);
        editor.commit();
    }

    public String readBlutToothName() {
        // Defaults to null, unlike most string reads here, which default to an empty string.
        // Callers must check for null before using the name.
        return preference.getString(KEY_BTNAME, null);
    }

    public void saveBlutToothAddress(String bluetoothAddress) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(KEY_BTADDRESS, bluetoothAddress);
        editor.commit();
    }

    public String readBlutToothAddress() {
        // Also defaults to null, so the name and the address are both null until a device has been
        // saved.
        return preference.getString(KEY_BTADDRESS, null);
    }

    public void saveServerIpaddress(String address) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(KEY_SERVERIP, address);
        editor.commit();
    }

    public String readServerIpaddress() {
        // Falls back to a built-in address when none has been saved. The result is therefore never
        // empty for a fresh install, and callers cannot tell an unset server from the default.
        return preference.getString(KEY_SERVERIP, "203.0.113.10");
    }

    public void saveDefaultSheet(int index) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_DEFAULTSHEET, index);
        editor.commit();
    }

    public int readDefaultSheet() {
        // Returns 0 both when nothing has been saved and when index 0 was saved.
        return preference.getInt(KEY_DEFAULTSHEET, 0);
    }

    public void saveServerPort(int serverPort) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_SERVERPORT, serverPort);
        editor.commit();
    }

    public int readServerPort() {
        // Defaults to 7779. The port is not range-checked on save or on read.
        return preference.getInt(KEY_SERVERPORT, 7779);
    }

    public void saveLastLogoPhone(String phone) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(KEY_LASTLOGOPHONE, phone);
        editor.commit();
    }

    public String readLastLogoPhone() {
        return preference.getString(KEY_LASTLOGOPHONE, "");
    }

    public void saveLastLogoPhonePassword(String password) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(KEY_LASTLOGOPHONEPASSWORD, password);
        editor.commit();
    }

    public String readLastLogoPhonePassword() {
        // Defaults to null, while the personnel password read below defaults to an empty string.
        return preference.getString(KEY_LASTLOGOPHONEPASSWORD, null);
    }

    public void saveLastLogoIP(String ipaddress) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(KEY_LASTLOGOIP, ipaddress);
        editor.commit();
    }

    public String readLastLogoIP() {
        return preference.getString(KEY_LASTLOGOIP, "");
    }

    public void saveShowMeAgin(boolean state) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_SHOWME_GAINGUANGGAO, state);
        editor.commit();
    }

    public boolean readShowMeAgin() {
        // Defaults to true, so the item shows until saveShowMeAgin(false) has been called.
        return preference.getBoolean(KEY_SHOWME_GAINGUANGGAO, true);
    }

    public void saveInnName(String name) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(KEY_INNNAME, name);
        editor.commit();
    }

    public String readInnName() {
        return preference.getString(KEY_INNNAME, "");
    }

    public void saveInnPhone(String phone) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(KEY_INNPHONE, phone);
        editor.commit();
    }

    public String readInnPhone() {
        return preference.getString(KEY_INNPHONE, "");
    }

    public void saveInnAddress(String address) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(KEY_INNADDRESS, address);
        editor.commit();
    }

    public String readInnAddress() {
        return preference.getString(KEY_INNADDRESS, "");
    }

    public void saveLoginState(boolean state) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_LOGINED, state);
        editor.commit();
    }

    public boolean readLoginState() {
        // Defaults to false, so a fresh install reads as logged out.
        return preference.getBoolean(KEY_LOGINED, false);
    }

    public void saveSeatGridColumns(int column) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_GRID_SEATA, column);
        editor.commit();
    }

    public int readSeatGridColumns() {
        // Returns 0 when unset, so a 0 result can mean either nothing saved or 0 stored
        // explicitly.
        return preference.getInt(KEY_GRID_SEATA, 0);
    }

    public void saveFragmentGridColumns(int column) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_GRID_FRAGMENT, column);
        editor.commit();
    }

    public int readFragmentGridColumns() {
        return preference.getInt(KEY_GRID_FRAGMENT, 0);
    }

    public void savePaihaoType(int type) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_PAIHAO_TYPE, type);
        editor.commit();
    }

    public int readPaihaoType() {
        // Defaults to 1 rather than 0.
        return preference.getInt(KEY_PAIHAO_TYPE, 1);
    }

    public void saveKitchenPrintPapers(int papers) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_KITCHENPRINT_PAPERS, papers);
        editor.commit();
    }

    public int readKitchenPrintPapers() {
        // The copy count defaults to 1. A saved 0 or a negative value is returned unchanged.
        return preference.getInt(KEY_KITCHENPRINT_PAPERS, 1);
    }

    public void savePaybillPrintPapers(int papers) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_PAYBILLPRINT_PAPERS, papers);
        editor.commit();
    }

    public int readPaybillPrintPapers() {
        return preference.getInt(KEY_PAYBILLPRINT_PAPERS, 1);
    }


    public void saveKcPrintKitchenSwitchState(boolean state) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_SWITCH_KCPK, state);
        editor.commit();
    }

    public boolean readKcPrintKitchenSwitchState() {
        return preference.getBoolean(KEY_SWITCH_KCPK, true);
    }


    public void saveKitchenPrintByOneSwitchState(boolean state) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_SWITCH_KPBYONE, state);
        editor.commit();
    }

    public boolean readKitchenPrintByOneSwitchState() {
        return preference.getBoolean(KEY_SWITCH_KPBYONE, false);
    }

    public void saveUsedPasswordWhenEnterBackSwitchState(boolean state) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_SWITCH_USEDPASSWORDWHENENTERBACK, state);
        editor.commit();
    }

    public boolean readUsedPasswordWhenEnterBackSwitchState() {
        return preference.getBoolean(KEY_SWITCH_USEDPASSWORDWHENENTERBACK, false);
    }

    /**
     * Stores only the numeric id. A value read back by itself does not say which printer table it
     * came from.
     */
    public void _saveBillPrinterId(int id) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_BILLPRINTERID, id);
        editor.commit();
    }

    public int _readBillPrinterId() {
        // Returns -1 when unset. This matches the id that PrinterStruct gives its leading "无"
        // item, so looking up "-1" with type 0 finds that item.
        return preference.getInt(KEY_BILLPRINTERID, -1);
    }

    public void _saveHuaCaiPrinterId(int id) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_HUACAIPRINTERID, id);
        editor.commit();
    }

    public int _readHuaCaiPrinterId() {
        // Returns -1 when unset, the same "no printer" value as the bill printer id.
        return preference.getInt(KEY_HUACAIPRINTERID, -1);
    }

    public void saveLastPersonnelLogoPhone(String phone) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(KEY_PERSONNELLOGOPHONE, phone);
        editor.commit();
    }

    public String readLastPersonnelLogoPhone() {
        return preference.getString(KEY_PERSONNELLOGOPHONE, "");
    }

    public void saveLastPersonnelLogoPassword(String password) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(KEY_PERSONNELLOGOPASSWORD, password);
        editor.commit();
    }

    public String readLastPersonnelLogoPassword() {
        // Defaults to an empty string, unlike readLastLogoPhonePassword, which defaults to null.
        return preference.getString(KEY_PERSONNELLOGOPASSWORD, "");
    }

    private final static String KEY_UNICODE_DEVICE_NUMBER = "device_unicode_code_number";

    private final static String KEY_SWITCH_STOCKMANAGEUSEDPASS = "switch_stockmanageusedpass";

    private final static String KEY_SCREEN_DIRECTION = "switch_screen_direction";

    public void saveScreenDirection(boolean isLand) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_SCREEN_DIRECTION, isLand);
        editor.commit();
    }

    public boolean readScreenDirection(boolean defaultLand) {
        // The caller supplies the fallback. For example, passing true returns true until
        // saveScreenDirection(false) is stored.
        return preference.getBoolean(KEY_SCREEN_DIRECTION, defaultLand);
    }

    //请求用户权限
    public void setHadAskingAccepteUserPermission() {
        // This always stores true and clearHadAskingAccepteUserPermission stores false. Because
        // the read defaults to false, isAskingAccepteUserPermission returns true only after a call
        // here.
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_ACCEPTE_USER_PERMISSION, true);
        editor.commit();
    }

    public void clearHadAskingAccepteUserPermission() {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_ACCEPTE_USER_PERMISSION, false);
        editor.commit();
    }

    public boolean isAskingAccepteUserPermission() {
        return preference.getBoolean(KEY_ACCEPTE_USER_PERMISSION, false);
    }

    public void saveIsMainDevice(boolean ismain) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_IS_MAINDEVICE, ismain);
        editor.commit();
    }

    public boolean readIsMainDevice() {
        // Defaults to false, so a device is not the main device until it is marked as such.
        return preference.getBoolean(KEY_IS_MAINDEVICE, false);
    }

    public void setMqttDevice(boolean isMqtt) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_IS_MQTTDEVICE, isMqtt);
        editor.commit();
    }

    public boolean isMqttDevice() {
        // Defaults to false until setMqttDevice(true) is saved.
        return preference.getBoolean(KEY_IS_MQTTDEVICE, false);
    }

    //数量为一时是否自动点数量
    public void saveChooseCountWhenNum1SwitchState(boolean state) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_SWITCH_CHOOSECOUNTWHENNUM1, state);
        editor.commit();
    }

    public boolean readChooseCountWhenNum1SwitchState() {
        return preference.getBoolean(KEY_SWITCH_CHOOSECOUNTWHENNUM1, false);
    }

    //营业时间1开始时间
    private final static String KEY_BUSINESSPOINT_HOUR1 = "business_point_hour1";

    public void saveBusinessHour1(int hour) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_BUSINESSPOINT_HOUR1, hour);
        editor.commit();
    }

    /**
     * Hour and minute are kept under separate keys and both default to 0, so an unset first start
     * time reads as hour 0, minute 0. Values are not checked against 0–23 or 0–59.
     */
    public int readBusinessHour1() {
        return preference.getInt(KEY_BUSINESSPOINT_HOUR1, 0);
    }

    //营业时间1开始时间
    private final static String KEY_BUSINESSPOINT_MINUTE1 = "business_point_minute1";

    public void saveBusinessMinute1(int minute) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_BUSINESSPOINT_MINUTE1, minute);
        editor.commit();
    }

    public int readBusinessMinute1() {
        return preference.getInt(KEY_BUSINESSPOINT_MINUTE1, 0);
    }

    //营业时间2开始时间
    private final static String KEY_BUSINESSPOINT_HOUR2 = "business_point_hour2";

    public void saveBusinessHour2(int hour) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_BUSINESSPOINT_HOUR2, hour);
        editor.commit();
    }

    /**
     * The second start time also defaults to 0 and 0, so it cannot be told apart from an
     * explicitly saved midnight.
     */
    public int readBusinessHour2() {
        return preference.getInt(KEY_BUSINESSPOINT_HOUR2, 0);
    }

    //营业时间2开始时间
    private final static String KEY_BUSINESSPOINT_MINUTE2 = "business_point_minute2";

    public void saveBusinessMinute2(int minute) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_BUSINESSPOINT_MINUTE2, minute);
        editor.commit();
    }

    public int readBusinessMinute2() {
        return preference.getInt(KEY_BUSINESSPOINT_MINUTE2, 0);
    }

    //外卖上打到普通单时是否播放提示音
    private final static String KEY_PLAYVOICE_DOWNBILL = "playvoice_normaldown";

    public void setPlayVoiceDownbill(boolean playVoice) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_PLAYVOICE_DOWNBILL, playVoice);
        editor.commit();
    }

    public boolean getPlayVoiceDownbill() {
        // Defaults to true, so the sound plays until it is turned off.
        return preference.getBoolean(KEY_PLAYVOICE_DOWNBILL, true);
    }


    //微信上打到小程序时是否播放提示音
    private final static String KEY_PLAYVOICE_SMALLPROGRAM = "playvoice_smallprogramdown";

    public void setPlayVoiceSmallprogram(boolean playVoice) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_PLAYVOICE_SMALLPROGRAM, playVoice);
        editor.commit();
    }

    public boolean getPlayVoiceSmallprogram() {
        // Defaults to true, like the other sound switch.
        return preference.getBoolean(KEY_PLAYVOICE_SMALLPROGRAM, true);
    }


    //关于物料管理是否需要输入管理员密码
    public void saveStockManageUsedPassSwitchState(boolean state) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_SWITCH_STOCKMANAGEUSEDPASS, state);
        editor.commit();
    }

    public boolean readStockManageUsedPassSwitchState() {
        return preference.getBoolean(KEY_SWITCH_STOCKMANAGEUSEDPASS, false);
    }

    //“快餐”的自定义名称，为空时使用“快餐”

    public void saveKuaichanAliasName(String aliasName) {
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(KEY_KUAICHAN_ALIAS, aliasName);
        editor.commit();
    }

    /**
     * There are two paths to the default label. An absent key returns "快餐" directly, and a saved
     * empty string is replaced, so saving "" and then reading returns "快餐". Saving null removes
     * the key, because Android treats a null putString as a remove, so that also reads back as the
     * default.
     */
    public String readKuaichanAliasName() {
        String aliasName = preference.getString(KEY_KUAICHAN_ALIAS, "快餐");
        // This checks the length, not trimmed text, so a name made only of spaces is returned
        // unchanged.
        if (aliasName.length() == 0) {
            aliasName = "快餐";
        }
        return aliasName;
    }

}
