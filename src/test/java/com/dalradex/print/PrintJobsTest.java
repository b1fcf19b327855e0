/*
 * Tests print jobs end to end, from calls on GlobalVar.jabberserver to what the fake cloud
 * printers and the paired Bluetooth printer receive. Each test first adds printers to the fake
 * server account and routes dish types or bill kinds to them. It then loads the account onto the
 * main device, and only after that queues jobs. Cloud tests compare the text of the tickets, while
 * Bluetooth tests compare raw ESC/POS or TSPL bytes, with lengths computed from the printed image.
 */
package com.dalradex.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.manager.PrintBarLabelActivity;
import com.dalradex.manager.PrintQrcodeActivity;
import com.dalradex.structs.BillItem;
import com.dalradex.structs.PaymentItem;
import com.dalradex.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The print jobs, through MultiJabberServer's queues as the screens hand them on. */
public class PrintJobsTest extends PrintTest {

    private static JSONObject account() {
        return server.accounts.get(BOSS);
    }

    @Test
    public void kitchenTicketsGoToTheCloudPrintersOfEachDishType() throws Exception {
        accountPrinter("yprinters", cloudPrinter("热菜间", "918500001"));
        accountPrinter("yprinters", cloudPrinter("传菜口", "918500002"));
        JSONArray ftypes = account().getJSONArray("ftypes");
        // Dish type 0 sends kitchen tickets to printer 1 (热菜间); dish type 1 sends pass tickets to
        // printer 2, and the tracking tickets also go to printer 2.
        ftypes.getJSONObject(0).put("printertype", 2).put("printerid", "1");
        ftypes.getJSONObject(1).put("chuancaiptype", 2).put("chuancaipid", "2");
        account().getJSONObject("billhuas").put("huacaiptype", 2).put("huacaipid", 2);
        // The kitchen printer starts off line so the test can show its ticket being held.
        cloudPrint.add("918500001").online = false;
        cloudPrint.add("918500002");
        loadedOnTheMainDevice();

        // Two dish entries separated by "//": food 1, 2 portions with 少盐 and 微辣, and food 3, 1
        // portion; the operator is 小王 and the note is 快.
        GlobalVar.jabberserver.addKitchenPrintTask("1/2.0/少盐/1/38.0/ /微辣//3/1.0/ /1/12.0/ / ", "A01", 0, "", "小王", "快");
        waitUntil(() -> cloudPrint.received("918500002").size() == 2);
        List<String> passAndTracking = cloudPrint.received("918500002");
        // The pass ticket carries only 拍黄瓜, the dish whose type routes to printer 2; the tracking
        // ticket lists both dishes.
        assertTrue(passAndTracking.get(0).startsWith("----------传菜单\n<B>A1</B><BR>"));
        assertTrue(passAndTracking.get(0).contains("拍黄瓜"));
        assertFalse(passAndTracking.get(0).contains("宫保鸡丁"));
        assertTrue(passAndTracking.get(1).startsWith("++++++++++划菜单\n<L>A1</L><BR>"));
        assertTrue(passAndTracking.get(1).contains("宫保鸡丁/微辣[少盐]") && passAndTracking.get(1).contains("拍黄瓜"));
        // the off-line printer's ticket waits in the queue until the printer is back
        assertTrue(cloudPrint.received("918500001").isEmpty());

        cloudPrint.printers.get("918500001").online = true;
        waitUntil(() -> cloudPrint.received("918500001").size() == 1);
        String kitchen = cloudPrint.received("918500001").get(0);
        // The kitchen ticket holds only 宫保鸡丁, with its count 2 in bold and the note and operator
        // below.
        assertTrue(kitchen.startsWith("后厨点菜单\n<B>A1</B><BR>\n"));
        assertTrue(kitchen.contains("<B>宫保鸡丁/微辣[少盐]          2</B><BR>"));
        assertTrue(kitchen.contains("<L>备注:快\n</L><BR>") && kitchen.contains("操作员:小王\n下单时间:"));
        assertFalse(kitchen.contains("拍黄瓜"));
    }

    @Test
    public void billsAndReportsPrintOnTheCloudBillPrinter() throws Exception {
        accountPrinter("yprinters", cloudPrinter("收银台", "918500003"));
        account().getJSONObject("billhuas").put("printertype", 2).put("printerid", 1);
        cloudPrint.add("918500003");
        loadedOnTheMainDevice();
        Context context = RuntimeEnvironment.getApplication();
        // With two bill copies set, the paid bill prints a second copy marked (复件) in the same
        // job.
        new PreferenceUtils(context).savePaybillPrintPapers(2);

        PaymentItem payment = new PaymentItem();
        payment.setBillid("1001");
        // Entries are joined by "//"; the test expects the 可乐 entry to print as a gift.
        payment.setFoodlist("宫保鸡丁/2.0/38.0/1/ /0//可乐/1.0/5.0/2/ /0");
        payment.setPaymoney(76);
        payment.setRealpaymoney(100);
        payment.setPaydt("2025-06-01 12:00:00");
        payment.setPaytype(0);
        BillItem bill = new BillItem();
        bill.setPaymentItem(payment);
        bill.setSeatname("A1");
        bill.setStaffname("小王");
        GlobalVar.jabberserver.gotoBillPrintTask(context, bill, 0);
        waitUntil(() -> cloudPrint.received("918500003").size() == 1);
        // Type 3 reprints the bill as one copy headed [补打-堂食帐单], without change.
        GlobalVar.jabberserver.gotoBillPrintTask(context, bill, 3);
        waitUntil(() -> cloudPrint.received("918500003").size() == 2);
        // A plain text report prints its text, then a rule, the shop name and a print date.
        GlobalVar.jabberserver.gotoBillPrintTask(context, "今日营业额：76\n");
        waitUntil(() -> cloudPrint.received("918500003").size() == 3);

        String paid = cloudPrint.received("918500003").get(0);
        assertTrue(paid.contains("帐单号：1001\n") && paid.contains("帐单号：1001(复件)\n"));
        assertTrue(paid.contains("可乐(赠)"));
        // There are 3 dishes in all (2 + 1), but only 76 is due, the 2 × 38 for 宫保鸡丁, since the
        // gift is not charged; paying 100 gives 24 change.
        assertTrue(paid.contains("菜品合计：        3     76\n"));
        assertTrue(paid.contains("应付： 76\n实付： 100\n找零： 24\n"));
        String reprint = cloudPrint.received("918500003").get(1);
        assertTrue(reprint.contains("[补打-堂食帐单]\n帐单号：1001\n"));
        assertFalse(reprint.contains("(复件)") || reprint.contains("找零"));
        assertTrue(cloudPrint.received("918500003").get(2).startsWith("今日营业额：76\n--------------------------------\n示例餐厅\n打印日期:"));
    }

    /** The Bluetooth printer of the account, paired, connected as BluetoothPrinterConnect does. */
    private void connectedBluetoothPrinter(String billhuasType, String billhuasId) throws Exception {
        // Pairs a device named XP-58, adds it to the account as 前台 and routes the given bill field
        // to printer 1. BluetoothPrinterConnect with bprinterid 1 then connects it, and the test
        // waits for that screen to finish.
        pairedPrinter("XP-58");
        accountPrinter("bprinters", bluetoothPrinter("前台"));
        account().getJSONObject("billhuas").put(billhuasType, 1).put(billhuasId, 1);
        loadedOnTheMainDevice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothPrinterConnect.class).putExtra("bprinterid", 1);
        BluetoothPrinterConnect connect = Robolectric.buildActivity(BluetoothPrinterConnect.class, intent).setup().get();
        waitUntil(connect::isFinishing);
    }

    @Test
    public void aSeatsQrCodePrintsAsARasterImageOnTheBluetoothBillPrinter() throws Exception {
        connectedBluetoothPrinter("printertype", "printerid");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintQrcodeActivity.class).putExtra("seatid", 1);
        PrintQrcodeActivity qr = Robolectric.buildActivity(PrintQrcodeActivity.class, intent).setup().get();
        qr.findViewById(R.id.bt_printqrcode).performClick();

        Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qrimg)).getDrawable()).getBitmap();
        // Raster rows pack 8 dots per byte, rounded up; for example, a 9-dot row needs (9 + 7) / 8
        // = 2 bytes.
        int rowBytes = (image.getWidth() + 7) / 8;
        // The job is ESC @ (2 bytes), four line feeds, the 8-byte GS v 0 header, the image rows,
        // then four trailing line feeds.
        int length = 2 + 4 + 8 + rowBytes * image.getHeight() + 4;
        byte[] out = printed(length);
        assertEquals(length, out.length);
        // GS v 0 with mode 0 is followed by bytes per row and row count, each as a little-endian
        // pair.
        assertArrayEquals(new byte[] {0x1B, 0x40, '\n', '\n', '\n', '\n', 0x1D, 0x76, 0x30, 0x00,
                (byte) rowBytes, (byte) (rowBytes >> 8), (byte) image.getHeight(), (byte) (image.getHeight() >> 8)},
                Arrays.copyOf(out, 14));
        assertEquals("\n\n\n\n", new String(out, length - 4, 4, StandardCharsets.US_ASCII));

        // a dot is printed where the image is dark
        Bitmap dots = Bitmap.createBitmap(9, 1, Bitmap.Config.ARGB_8888);
        dots.eraseColor(Color.WHITE);
        dots.setPixel(0, 0, Color.BLACK);
        dots.setPixel(8, 0, Color.DKGRAY);
        // The second job starts at offset length. After its 2-byte reset and 4 line feeds, its
        // header says 2 bytes by 1 row. Pixels 0 and 8 each set the high bit of their byte, so
        // both bytes are 0x80 and dark grey prints like black. The whole job is 2 + 4 + 8 + 2 + 4
        // = 20 bytes.
        GlobalVar.jabberserver.gotoBillPrintTask(RuntimeEnvironment.getApplication(), dots);
        out = printed(length + 20);
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0x00, 2, 0, 1, 0, (byte) 0x80, (byte) 0x80},
                Arrays.copyOfRange(out, length + 6, length + 16));
    }

    @Test
    public void aDishLabelPrintsInTsplOnTheBluetoothLabelPrinter() throws Exception {
        connectedBluetoothPrinter("markerptype", "markerpid");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintBarLabelActivity.class).putExtra("foodid", 3);
        PrintBarLabelActivity label = Robolectric.buildActivity(PrintBarLabelActivity.class, intent).setup().get();
        label.findViewById(R.id.bt_printbarcode).performClick();

        // A TSPL job: clear, a 40 × 30 mm label with a 2 mm gap, density 5 and origin 0,0. Then
        // BITMAP at x 30, y 20, 33 bytes wide and 200 rows in mode 0, followed by the 33 × 200
        // image bytes and "PRINT 1\n" (8 bytes).
        byte[] head = "CLS\r\nSIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDENSITY 5\r\nREFERENCE 0,0\r\nBITMAP 30,20,33,200,0,"
                .getBytes(StandardCharsets.US_ASCII);
        byte[] out = printed(head.length + 33 * 200 + 8);
        assertArrayEquals(head, Arrays.copyOf(out, head.length));
        assertEquals(head.length + 33 * 200 + 8, out.length);
        assertEquals("PRINT 1\n", new String(out, out.length - 8, 8, StandardCharsets.US_ASCII));
    }
}
