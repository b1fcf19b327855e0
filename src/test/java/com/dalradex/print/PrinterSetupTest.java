package com.dalradex.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.manager.AUFTypeActivity;
import com.dalradex.manager.MainManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PrinterSetupTest extends PrintTest {

    @Test
    public void aBluetoothPrinterIsAddedFromTheDeviceListAndRenamed() throws Exception {
        // The printer is paired before any screen opens, because the device list is expected to
        // start with this bonded device.
        pairedPrinter("XP-58");
        loadedOnTheMainDevice();
        MainManager manager = Robolectric.buildActivity(MainManager.class).setup().get();
        clickItem((GridView) manager.findViewById(R.id.gv_mainmanger), "打印机");
        PrintersManage printers = follow(manager, PrintersManage.class);
        printers.findViewById(R.id.bt_gotobluetoothprinter).performClick();
        BillPrinterActivity list = follow(printers, BillPrinterActivity.class);

        shadowOf(list).clickMenuItem(R.id.addtion_item);
        Intent addIntent = nextStarted(list);
        PrinterXyActivity add = open(addIntent, PrinterXyActivity.class);
        add.findViewById(R.id.bt_chooseprinter).performClick();
        Intent chooseIntent = nextStarted(add);
        BluetoothDeviceList devices = open(chooseIntent, BluetoothDeviceList.class);
        // A second, unpaired device is announced through an ACTION_FOUND broadcast, and idling the
        // main looper delivers it, so the list shows it after the bonded one.
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("TSC-40");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        ListView deviceList = devices.findViewById(R.id.lv_btdevices);
        // The list shows each device as its name, then its address on the next line: two devices
        // give four lines.
        assertEquals("XP-58\n" + PRINTER_MAC + "\nTSC-40\n66:77:88:99:AA:BB\n", shown(deviceList));
        clickItem(deviceList, "XP-58");
        // Results are not passed between activities here without help, so the chooser's result
        // code and intent are handed to the add screen by hand; each save below does the same.
        shadowOf(add).receiveResult(chooseIntent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        ((EditText) add.findViewById(R.id.et_printername)).setText("前台");
        shadowOf(add).clickMenuItem(R.id.save_item);
        // Saving reaches the server, so the test waits for the add screen to finish before reading
        // its result.
        waitUntil(add::isFinishing);
        shadowOf(list).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // A list row is the name, a tab, then the device address in brackets.
        assertEquals("前台\t[" + PRINTER_MAC + "]\n", shown(list.getListView()));
        // saved is the server's own JSON object for the first Bluetooth printer, so reading its
        // name again after the rename shows that the edit changed that object.
        JSONObject saved = server.accounts.get(BOSS).getJSONArray("bprinters").getJSONObject(0);
        assertEquals(PRINTER_MAC, saved.getString("address"));

        clickItem(list.getListView(), "前台");
        Intent editIntent = nextStarted(list);
        PrinterXyActivity edit = open(editIntent, PrinterXyActivity.class);
        // When an existing printer is edited, the device chooser is disabled, so only the name can
        // change.
        assertFalse(edit.findViewById(R.id.bt_chooseprinter).isEnabled());
        ((EditText) edit.findViewById(R.id.et_printername)).setText("收银台");
        shadowOf(edit).clickMenuItem(R.id.save_item);
        waitUntil(edit::isFinishing);
        shadowOf(list).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("收银台\t[" + PRINTER_MAC + "]\n", shown(list.getListView()));
        assertEquals("收银台", saved.getString("name"));
    }

    @Test
    public void cloudPrintersAreAddedEditedAndDeleted() throws Exception {
        // No Bluetooth setup is needed, since only cloud printers are used here.
        loadedOnTheMainDevice();
        PrintersManage printers = Robolectric.buildActivity(PrintersManage.class).setup().get();
        printers.findViewById(R.id.bt_gotocloudprinter).performClick();
        CloudPrintersActivity list = follow(printers, CloudPrintersActivity.class);

        shadowOf(list).clickMenuItem(R.id.addtion_item);
        ((EditText) dialog().findViewById(R.id.et_yprintername)).setText("厨房");
        // The first try fills in only the name, so the positive button is refused with a toast
        // asking for name, number and key, and no printer is added.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("请输入打印机名称、编号和识别码", ShadowToast.getTextOfLatestToast());
        shadowOf(list).clickMenuItem(R.id.addtion_item);
        ((EditText) dialog().findViewById(R.id.et_yprintername)).setText("厨房");
        ((EditText) dialog().findViewById(R.id.et_yprintersn)).setText("918500001");
        ((EditText) dialog().findViewById(R.id.et_yprinterkey)).setText("abcd1234");
        press(DialogInterface.BUTTON_POSITIVE);
        // The row is the name, a tab, then the serial number and width; 58 mm appears when no
        // width was picked.
        waitUntil(() -> shown(list.getListView()).equals("厨房\t[918500001, 58毫米]\n"));

        clickItem(list.getListView(), "厨房");
        // Clicking a row opens a menu dialog; 修改 opens the edit dialog filled in with the stored
        // key.
        clickItem(((AlertDialog) dialog()).getListView(), "修改");
        assertEquals("abcd1234", ((EditText) dialog().findViewById(R.id.et_yprinterkey)).getText().toString());
        // Picking the 80 mm button changes both the row and the width field on the server.
        dialog().findViewById(R.id.rb_width80).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shown(list.getListView()).equals("厨房\t[918500001, 80毫米]\n"));
        assertEquals(80, server.accounts.get(BOSS).getJSONArray("yprinters").getJSONObject(0).getInt("width"));

        clickItem(list.getListView(), "厨房");
        clickItem(((AlertDialog) dialog()).getListView(), "删除");
        // Deleting asks for confirmation; the wait is on GlobalVar.yprinterItems, so the server
        // and list checks run only once the app's own list is empty.
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> GlobalVar.yprinterItems.isEmpty());
        assertEquals(0, server.accounts.get(BOSS).getJSONArray("yprinters").length());
        assertEquals("", shown(list.getListView()));
    }

    @Test
    public void theBillDishTrackingAndLabelPrintersAreChosenAndCleared() throws Exception {
        accountPrinter("bprinters", bluetoothPrinter("前台"));
        accountPrinter("yprinters", cloudPrinter("厨房", "918500001"));
        // Each list holds one printer whose id is 1, because accountPrinter numbers them from the
        // list length, so a huacaipid of 7 matches no printer.
        server.accounts.get(BOSS).getJSONObject("billhuas").put("huacaiptype", 1).put("huacaipid", 7);
        loadedOnTheMainDevice();
        PrintersManage printers = Robolectric.buildActivity(PrintersManage.class).setup().get();
        // a printer that is gone is cleared at once
        waitUntil(() -> server.accounts.get(BOSS).getJSONObject("billhuas").getInt("huacaipid") == -1);
        // billhuas is the server's live object, so later reads see each change the screen sends.
        JSONObject billhuas = server.accounts.get(BOSS).getJSONObject("billhuas");

        printers.findViewById(R.id.bt_choosebillprinter).performClick();
        // Choice rows are the printer name with its kind in brackets: 云打 for a cloud printer, 蓝牙
        // for Bluetooth.
        clickItem(((AlertDialog) dialog()).getListView(), "厨房[云打]");
        Button bill = printers.findViewById(R.id.bt_choosebillprinter);
        waitUntil(() -> bill.getText().toString().equals("帐单打印机：厨房[云打]"));
        // printertype 2 with printerid 1 selects the cloud printer; only the type tells it apart
        // from the Bluetooth printer.
        assertEquals(2, billhuas.getInt("printertype"));
        assertEquals(1, billhuas.getInt("printerid"));
        // the cloud printer shares its id with the Bluetooth one
        Button shownAgain = Robolectric.buildActivity(PrintersManage.class).setup().get().findViewById(R.id.bt_choosebillprinter);
        assertEquals("帐单打印机：厨房[云打]", shownAgain.getText().toString());
        // Clicking the button again and confirming clears the choice, setting printerid to -1 both
        // on the server and in GlobalVar.billhuacaiPItem.
        bill.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> bill.getText().toString().equals("选择帐单打印机"));
        assertEquals(-1, billhuas.getInt("printerid"));
        assertEquals(-1, GlobalVar.billhuacaiPItem.getPrinterid());

        // The dish-tracking printer is set to the Bluetooth one, which gives huacaiptype 1 and
        // huacaipid 1.
        printers.findViewById(R.id.bt_choosehuacaiprinter).performClick();
        clickItem(((AlertDialog) dialog()).getListView(), "前台[蓝牙]");
        waitUntil(() -> GlobalVar.billhuacaiPItem.getHuacaipid() == 1);
        assertEquals(1, billhuas.getInt("huacaiptype"));

        printers.findViewById(R.id.bt_choosemarkerprinter).performClick();
        // The label-printer list offers only 无 and the Bluetooth printer; the cloud printer is
        // absent.
        assertEquals("无\n前台[蓝牙]\n", shown(((AlertDialog) dialog()).getListView()));
        clickItem(((AlertDialog) dialog()).getListView(), "前台[蓝牙]");
        waitUntil(() -> GlobalVar.billhuacaiPItem.getMarkerptype() == 1);
        assertEquals(1, billhuas.getInt("markerpid"));
    }

    @Test
    public void theTypePrintersAreListedAndEditedInTheTypeEditor() throws Exception {
        accountPrinter("bprinters", bluetoothPrinter("前台"));
        accountPrinter("yprinters", cloudPrinter("厨房", "918500001"));
        // The first food type gets the cloud printer, with its printerid stored as the string "1".
        server.accounts.get(BOSS).getJSONArray("ftypes").getJSONObject(0)
                .put("printertype", 2).put("printerid", "1");
        server.accounts.get(BOSS).getJSONObject("taochans").put("state", 1);
        loadedOnTheMainDevice();
        PrintersManage printers = Robolectric.buildActivity(PrintersManage.class).setup().get();
        printers.findViewById(R.id.bt_setprinterforfoodtype).performClick();
        FTypePrinterSetActivity types = follow(printers, FTypePrinterSetActivity.class);

        // Each type shows three lines: its name, its kitchen printer and its dish-tracking
        // printer; only 热菜 has a printer set.
        assertEquals("热菜\n厨房打印机：厨房[云打]\n传菜打印机：无\n"
                + "凉菜\n厨房打印机：无\n传菜打印机：无\n"
                + "饮料\n厨房打印机：无\n传菜打印机：无\n", shown(types.getListView()));
        // Clicking a type starts AUFTypeActivity as an update (addorupdate false) with that type's
        // id, which is 2 for 凉菜.
        clickItem(types.getListView(), "凉菜");
        Intent edit = nextStarted(types);
        assertEquals(AUFTypeActivity.class.getName(), edit.getComponent().getClassName());
        assertFalse(edit.getBooleanExtra("addorupdate", true));
        assertEquals(2, edit.getIntExtra("ftypeid", -1));
        clickItem(types.getListView(), "热菜");
        AUFTypeActivity hot = open(nextStarted(types), AUFTypeActivity.class);
        // The editor's spinner starts on the type's cloud printer.
        assertEquals("厨房[云打]", ((Spinner) hot.findViewById(R.id.sp_printers)).getSelectedItem());
    }

    @Test
    public void thePrintersStateScreenConnectsAndAsksEachPrinter() throws Exception {
        // The account's Bluetooth printer uses PRINTER_MAC, so it matches the paired device and
        // its socket.
        pairedPrinter("XP-58");
        accountPrinter("bprinters", bluetoothPrinter("前台"));
        accountPrinter("yprinters", cloudPrinter("厨房", "918500001"));
        accountPrinter("yprinters", cloudPrinter("吧台", "918500002"));
        cloudPrint.add("918500001");
        cloudPrint.add("918500002").online = false;
        loadedOnTheMainDevice();

        AllPrintersState state = Robolectric.buildActivity(AllPrintersState.class).setup().get();
        // Rows list the Bluetooth printers first, then the cloud printers, each with its kind,
        // name, a tab and its state.
        waitUntil(() -> shown(state.getListView()).equals("[蓝牙] 前台\t在线\n[云打] 厨房\t在线\n[云打] 吧台\t离线\n"));
        // Connecting the Bluetooth printer leaves an output stream on its GlobalVar item.
        assertTrue(GlobalVar.bprinterItems.get(0).getPrintOutputStream() != null);
    }

    @Test
    public void aDroppedBluetoothPrinterIsConnectedAgainOrGivenUp() throws Exception {
        pairedPrinter("XP-58");
        accountPrinter("bprinters", bluetoothPrinter("前台"));
        loadedOnTheMainDevice();
        // Bluetooth is switched off after the account loads, so the first connect attempt fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothPrinterConnect.class).putExtra("bprinterid", 1);
        BluetoothPrinterConnect connect = Robolectric.buildActivity(BluetoothPrinterConnect.class, intent).setup().get();
        // The retry button is enabled once the attempt has failed, and the screen then shows the
        // failure message with the 放弃 and 重新连接 buttons.
        waitUntil(() -> connect.findViewById(R.id.bt_retryconnect).isEnabled());
        assertEquals("蓝牙打印机[前台]连接失败，请检查打印机是否打开\n放弃\n重新连接\n", texts(connect.findViewById(android.R.id.content)));
        // Giving up closes the screen and leaves the printer's emit flag false.
        connect.findViewById(R.id.bt_giveupconnect).performClick();
        assertTrue(connect.isFinishing());
        assertFalse(GlobalVar.bprinterItems.get(0).getEmit());

        // the failed try turned Bluetooth on
        BluetoothPrinterConnect again = Robolectric.buildActivity(BluetoothPrinterConnect.class, intent).setup().get();
        // This time the connection succeeds, so the screen closes by itself, and the printer is
        // marked online with emit set.
        waitUntil(again::isFinishing);
        assertEquals(1, GlobalVar.bprinterItems.get(0).getOnline());
        assertTrue(GlobalVar.bprinterItems.get(0).getEmit());
    }
}
