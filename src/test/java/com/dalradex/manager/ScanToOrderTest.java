/*
 * Checks the scan-to-order setup screen against the fake server. The seat switch, opening hours,
 * order confirmation code and dynamic notice are each written to the BOSS account as soon as they
 * change, and a freshly built screen shows the saved values. A second test walks from a floor to
 * one of its seats, opens that seat's QR code screen and saves the image to external storage. The
 * local find and clickRow helpers search views by type and by row text, and clickRow fails the
 * test when no row matches.
 */
package com.dalradex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TimePicker;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class ScanToOrderTest extends BackOfficeTest {

    /** The scan-to-order screen once its four loads from the server are shown. */
    private static ScanIntroduceActivity loaded(ScanIntroduceActivity scan) throws Exception {
        // The notice button being enabled is taken as the sign that loading has finished; callers
        // read button texts only after this wait.
        waitUntil(scan.findViewById(R.id.bt_xcxdynamicinfo)::isEnabled);
        return scan;
    }

    private static String text(ScanIntroduceActivity scan, int id) {
        return ((Button) scan.findViewById(id)).getText().toString();
    }

    /** The first view of the kind under the view, or null. */
    private static <T extends View> T find(View view, Class<T> kind) {
        // The search is depth-first: the view itself is checked before its children, and the first
        // match in child order wins.
        if (kind.isInstance(view)) {
            return kind.cast(view);
        }
        // The loop condition also guards the cast, so a view that is not a group ends the search
        // with no match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Looks only at direct children and matches text anywhere in a row, so the first row
     * containing the text is clicked.
     */
    private static void clickRow(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        fail("no row shows " + text);
    }

    @Test
    public void theScanToOrderSetupIsSavedOnTheServer() throws Exception {
        ScanIntroduceActivity scan = loaded(tile(bossManager(), "扫码点餐", ScanIntroduceActivity.class));
        assertEquals("营业时段：00:00-23:59", text(scan, R.id.bt_worktimes));
        assertEquals("扫码点餐下单确认码：无", text(scan, R.id.bt_downcode));
        JSONObject account = server.accounts.get(BOSS);

        ((Switch) scan.findViewById(R.id.switchnormalseat)).setChecked(true);
        // The switch saves on its own, with no save button; the account's payment model then holds
        // seatmodel "on".
        waitUntil(() -> "on".equals(account.getJSONObject("xcxpaymentmodel").getString("seatmodel")));

        scan.findViewById(R.id.bt_worktimes).performClick();
        Intent hoursIntent = nextStarted(scan);
        WorkTimesForm hours = open(hoursIntent, WorkTimesForm.class);
        // The default hours end at 23. A begin of 22:00 and an end of 02:30 cross midnight, which
        // the button marks as next day while the server keeps the plain end time "02:30".
        assertEquals(23, ((TimePicker) hours.findViewById(R.id.tp_endtime)).getHour());
        ((TimePicker) hours.findViewById(R.id.tp_begintime)).setHour(22);
        ((TimePicker) hours.findViewById(R.id.tp_endtime)).setHour(2);
        ((TimePicker) hours.findViewById(R.id.tp_endtime)).setMinute(30);
        shadowOf(hours).clickMenuItem(R.id.save_item);
        waitUntil(hours::isFinishing);
        returnResult(scan, hoursIntent, hours);
        assertEquals("营业时段：22:00-02:30(次日)", text(scan, R.id.bt_worktimes));
        assertEquals("02:30", account.getJSONObject("opendoortime").getString("endtime"));

        scan.findViewById(R.id.bt_downcode).performClick();
        ((EditText) dialog().findViewById(R.id.et_downcode)).setText("A8");
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> text(scan, R.id.bt_downcode).equals("扫码点餐下单确认码：A8"));

        scan.findViewById(R.id.bt_xcxdynamicinfo).performClick();
        // The dialog's first EditText is found by type. On saving the ampersand is dropped,
        // leaving two spaces where it stood, while + is kept.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("今日特价 & 8折+1");
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "今日特价  8折+1".equals(account.optString("xcxdynamicinfo")));

        // A second screen built directly shows every saved value, so they are read back on load
        // rather than carried over from the first screen's views.
        ScanIntroduceActivity again = loaded(Robolectric.buildActivity(ScanIntroduceActivity.class).setup().get());
        assertTrue(((Switch) again.findViewById(R.id.switchnormalseat)).isChecked());
        assertEquals("营业时段：22:00-02:30(次日)", text(again, R.id.bt_worktimes));
        assertEquals("扫码点餐下单确认码：A8", text(again, R.id.bt_downcode));
        assertEquals("今日特价  8折+1", text(again, R.id.bt_xcxdynamicinfo));
    }

    @Test
    public void aSeatsQrCodeIsFoundByItsFloorShownAndSaved() throws Exception {
        ScanIntroduceActivity scan = tile(bossManager(), "扫码点餐", ScanIntroduceActivity.class);
        scan.findViewById(R.id.btn_gotoscantype1).performClick();
        QrcodeActivity floors = follow(scan, QrcodeActivity.class);
        // The floor row is clicked first so that the seat list shows that floor's seats; 牡丹厅 then
        // starts the QR screen with seatid 4.
        clickRow((ViewGroup) floors.findViewById(R.id.stypes_list_layout), "包间");
        clickRow((ViewGroup) floors.findViewById(R.id.foods_list_layout), "牡丹厅");
        Intent seat = nextStarted(floors);
        assertEquals(4, seat.getIntExtra("seatid", 0));
        PrintQrcodeActivity qr = open(seat, PrintQrcodeActivity.class);

        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qrimg)).getDrawable()).getBitmap();
        int size = qr.getResources().getDimensionPixelSize(R.dimen.qrcode_w);
        // The QR bitmap is as wide as the qrcode_w dimension and 120 pixels taller than that.
        assertEquals(size, code.getWidth());
        assertEquals(size + 120, code.getHeight());
        assertEquals(View.VISIBLE, qr.findViewById(R.id.bt_printqrcode).getVisibility());

        // File access is granted through ShopTest's helper before saving; the image is saved under
        // cnswy in external storage and named after the seat.
        ShopTest.allFilesAccess();
        qr.findViewById(R.id.bt_saveqrcode).performClick();
        assertTrue(dialogTexts().contains("图片已经保存到设备目录中的cnswy文件夹中了!"));
        assertTrue(new File(GlobalVar.getExternalStorageUri(), "cnswy/牡丹厅.jpg").length() > 0);
    }
}
