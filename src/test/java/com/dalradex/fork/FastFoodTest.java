/*
 * Tests the fast-food counter, KcsMainActivity, and the screens it opens. It covers browsing
 * dishes by type with photos, sold-out marks and search, and adding dishes with sizes, tastes, set
 * meals and notes. It also covers paying under an automatic or typed ticket number with the
 * kitchen ticket that follows, the menu and buttons, and what a waiter on a sub device does not
 * get. Each test logs in with business mode "kc" and reads the chosen dishes back through
 * GlobalVar.chooseItems and GlobalVar.getXiadanBillString.
 */
package com.dalradex.fork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.dalradex.manager.AUFTypeActivity;
import com.dalradex.manager.AUFoodActivity;
import com.dalradex.manager.GuqingLand;
import com.dalradex.manager.MainManager;
import com.dalradex.print.AllPrintersState;
import com.dalradex.report.QueryBillActivity;
import com.dalradex.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Base64;

/** The fast-food counter (business mode "kc"): KcsMainActivity and the screens it opens. */
public class FastFoodTest extends TableTest {

    /**
     * Settings are saved here before the counter is opened, in the tests that need them.
     */
    private final PreferenceUtils preferences = new PreferenceUtils(RuntimeEnvironment.getApplication());

    /** The counter's main screen after the login, with its dishes loaded. */
    private static KcsMainActivity counter(boolean mainDevice) throws Exception {
        KcsMainActivity counter = follow(behindLogin(BOSS, true, mainDevice, "kc"), KcsMainActivity.class);
        // One second of looper time lets the counter finish loading its types and dishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return counter;
    }

    private static ListView types(Activity screen) {
        // The dish types list. Its last entry, "+", opens the type editor.
        return screen.findViewById(android.R.id.list);
    }

    private static String started(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so each call sees what the latest
        // click started.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theDishesOfEachTypeShowTheirPhotosAndSoldOutMarksAndAreFoundByCodeNameOrHelpCode() throws Exception {
        // The "3/1" entry marks dish 3 sold out, and the broadcast below sends "3/0" to lift it.
        account().put("guqing", "3/1");
        preferences.saveDefaultSheet(1);
        // A photo for dish 1 is served under the account's photo path, so its tile has an image to
        // load.
        server.files.put("/photos/p" + BOSS + "/food1.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        KcsMainActivity counter = counter(true);
        GridView dishes = counter.findViewById(R.id.gv_pager);
        assertEquals("热菜 \n凉菜 \n饮料 \n套餐 \n+ \n", cells(types(counter)));
        // A tile shows the chosen count (blank when none) and the name. It then shows the price
        // per unit, or the number of sizes for a dish that has them.
        assertTrue(cells(dishes).startsWith(" 宫保鸡丁 ￥38/份 \n 红烧肉 [2种规格] \n"));
        final ImageView photo = dishes.getChildAt(0).findViewById(R.id.news_picture);
        // The photo loads asynchronously.
        waitUntil(() -> photo.getDrawable() != null);
        // a dish without a photo, in the view of the add tile that the grid hands back for reuse
        Adapter tiles = dishes.getAdapter();
        View addTile = tiles.getView(tiles.getCount() - 1, null, dishes);
        View reused = tiles.getView(1, addTile, dishes).findViewById(R.id.news_picture);
        // The add tile's view carries the add drawable as its background. Handing it back for 红烧肉
        // must replace that, or a dish with no photo would show the add icon.
        assertNotEquals(R.drawable.dyaddmax, shadowOf(reused.getBackground()).getCreatedFromResId());

        clickItem(types(counter), "凉菜");
        assertTrue(cells(dishes).startsWith(" 拍黄瓜 [沽清] \n"));
        clickItem(dishes, "拍黄瓜");
        // Tapping a sold-out dish adds nothing.
        assertTrue(GlobalVar.chooseItems.isEmpty());
        // back on sale, pushed from another device
        GlobalVar.applicationContext.sendBroadcast(new Intent("com.dalradex.broadcast.msg.guqingchange").putExtra("guqing", "3/0"));
        // The broadcast is handled on the main looper, so the looper is run before the tiles are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cells(dishes).startsWith(" 拍黄瓜 ￥12/份 \n"));

        SearchView search = find(counter.getWindow().getDecorView(), SearchView.class);
        search.setQuery("301", false);
        // Search matches the dish code, as here, or the help code or the name. An empty query
        // brings back the full list.
        assertEquals(" 可乐 ￥5/瓶 \n", cells(dishes));
        search.setQuery("gbjd", false);
        assertEquals(" 宫保鸡丁 ￥38/份 \n", cells(dishes));
        search.setQuery("套餐", false);
        assertEquals(" 单人套餐 ￥45/套 \n", cells(dishes));
        search.setQuery("", false);
        assertTrue(cells(dishes).startsWith(" 宫保鸡丁"));
    }

    @Test
    public void dishesAreAddedWithSizesTastesSetMealsAndNotesCountedOnTheirTilesRemovedAndCleared() throws Exception {
        preferences.saveChooseCountWhenNum1SwitchState(true);
        KcsMainActivity counter = counter(true);
        GridView dishes = counter.findViewById(R.id.gv_pager);

        orderDish(counter, dishes, "宫保鸡丁", R.id.gv_taststypes, "微辣");
        // the first of a dish asks for its count and cooking note
        PracticeNewDialog practice = child(counter, PracticeNewDialog.class);
        type(practice, R.id.et_pratice, "少盐");
        type(practice, R.id.et_fengliang, "2");
        practice.findViewById(R.id.bt_countspractice_okay).performClick();
        back(counter, practice);
        // The note and count typed give the tile a count of 2.
        assertTrue(cells(dishes).startsWith("2 宫保鸡丁"));

        clickItem(types(counter), "套餐");
        clickItem(dishes, "单人套餐");
        ChooseTaochanPanel taochan = child(counter, ChooseTaochanPanel.class);
        taochan.findViewById(R.id.bt_taochan_okay).performClick();
        back(counter, taochan);
        practice = child(counter, PracticeNewDialog.class);
        // Cancelling the count dialog keeps the set meal at one, so the next tap makes two.
        practice.findViewById(R.id.bt_countspractice_cancel).performClick();
        // a set meal already chosen is added without its panel
        clickItem(dishes, "单人套餐");
        assertTrue(cells(dishes).startsWith("2 单人套餐"));
        // Two 宫保鸡丁 carry the note and taste, then come two 单人套餐, dish 5, at 45.
        assertEquals("1/2.0/少盐/1/38.0/ /微辣//5/2.0/ /1/45.0/ / ", GlobalVar.getXiadanBillString());
        // The chosen list's badge counts dishes: 2 + 2 = 4.
        assertTrue(screen(counter).contains("已点菜单\n4\n"));

        clickItem(types(counter), "热菜");
        // A long press on the first tile removes that dish altogether, so its tile loses its count
        // and the badge falls to the two set meals.
        dishes.getOnItemLongClickListener().onItemLongClick(dishes, null, 0, 0);
        assertTrue(cells(dishes).startsWith(" 宫保鸡丁"));
        assertTrue(screen(counter).contains("已点菜单\n2\n"));
        counter.findViewById(R.id.btn_clearundownfood).performClick();
        assertTrue(GlobalVar.chooseItems.isEmpty());
    }

    @Test
    public void theOrderIsPaidUnderAnAutomaticTicketNumberAndItsKitchenTicketRelayed() throws Exception {
        // On a sub device the kitchen ticket is found among the server's print jobs, checked
        // below.
        KcsMainActivity counter = counter(false);
        GridView dishes = counter.findViewById(R.id.gv_pager);
        clickItem(types(counter), "饮料");
        clickItem(dishes, "可乐");
        clickItem(dishes, "可乐");

        counter.findViewById(R.id.btn_showbill).performClick();
        final ChooseListActivity chosen = child(counter, ChooseListActivity.class);
        chosen.findViewById(R.id.tv_paymentbill).performClick();
        PaymentActivity pay = child(chosen, PaymentActivity.class);
        // Two 可乐 at 5 make 10 due.
        assertTrue(screen(pay).contains("应付：10.00 元"));
        final PaymentCompleteDlg complete = confirmPayment(chosen, pay);
        JSONObject ticket = printjobs().getJSONObject(0);
        assertEquals("print-kitchen", ticket.getString("code"));
        assertEquals("1", ticket.getString("type"));
        // With automatic numbering the first ticket number is "1", and the payment records the
        // same number.
        assertEquals("1", ticket.getString("paihao"));
        assertEquals("4/2.0/ /1/5.0/ / ", ticket.getString("billstring"));
        JSONObject paid = account().getJSONArray("payments").getJSONObject(0);
        assertEquals("1", paid.getString("paihao"));
        assertEquals(10, paid.getDouble("paymoney"), 0);

        complete.findViewById(R.id.bt_completed).performClick();
        back(chosen, complete);
        back(counter, chosen);
        // Finishing the payment and backing out of both screens empties the chosen dishes.
        assertTrue(GlobalVar.chooseItems.isEmpty());
    }

    @Test
    public void aTypedTicketNumberIsPaidAndTheKitchenTicketQueuedOnTheMainDeviceOnlyWhenTheSettingAsks() throws Exception {
        // Ticket-number type 2 asks for the number in a dialog before the payment screen opens.
        preferences.savePaihaoType(2);
        KcsMainActivity counter = counter(true);
        // This is read after paying to see the kitchen jobs queued on this main device. Its entry
        // shows the counter's seat id -1000.
        Orders.KitchenJobs kitchen = new Orders.KitchenJobs();
        clickItem(types(counter), "饮料");
        clickItem((GridView) counter.findViewById(R.id.gv_pager), "可乐");

        counter.findViewById(R.id.btn_showbill).performClick();
        ChooseListActivity chosen = child(counter, ChooseListActivity.class);
        chosen.findViewById(R.id.tv_paymentbill).performClick();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("A12");
        press(DialogInterface.BUTTON_POSITIVE);
        PaymentActivity pay = child(chosen, PaymentActivity.class);
        confirmPayment(chosen, pay);
        assertEquals("A12", account().getJSONArray("payments").getJSONObject(0).getString("paihao"));
        assertEquals("[-1000 1: 4/1.0/ /1/5.0/ / ]", kitchen.jobs.toString());

        // with the kitchen ticket turned off
        preferences.saveKcPrintKitchenSwitchState(false);
        chosen.findViewById(R.id.tv_paymentbill).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        pay = child(chosen, PaymentActivity.class);
        confirmPayment(chosen, pay);
        // With the switch off, the second payment queues nothing, so the count stays at one.
        assertEquals(1, kitchen.jobs.size());
    }

    @Test
    public void theButtonsAndTheMenuOpenTheirScreensAndTheMenuCountsTheNewOrders() throws Exception {
        // One new order is placed before login, and the badge beside the orders menu item counts
        // it.
        Orders.place("A01", "1/2/ /0/38/ /微辣", 76, 1);
        KcsMainActivity counter = counter(true);
        // The badge is the view after the menu item's view in their shared parent.
        final View badge = ((ViewGroup) counter.findViewById(R.id.downloaddata_item).getParent()).getChildAt(1);
        waitUntil(() -> texts(badge).equals("1\n"));

        counter.findViewById(R.id.btn_querybill).performClick();
        assertEquals(QueryBillActivity.class.getName(), started(counter));
        counter.findViewById(R.id.btn_guqing).performClick();
        assertEquals(GuqingLand.class.getName(), started(counter));
        shadowOf(counter).clickMenuItem(R.id.printerstate_item);
        assertEquals(AllPrintersState.class.getName(), started(counter));
        shadowOf(counter).clickMenuItem(R.id.downloaddata_item);
        assertEquals(XcxXiadanForm.class.getName(), started(counter));
        shadowOf(counter).clickMenuItem(R.id.mainmanger_item);
        assertEquals(MainManager.class.getName(), started(counter));
        clickItem(types(counter), "+");
        assertEquals(AUFTypeActivity.class.getName(), started(counter));
        GridView dishes = counter.findViewById(R.id.gv_pager);
        dishes.performItemClick(null, 2, 2);
        assertEquals(AUFoodActivity.class.getName(), started(counter));
        counter.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key asks before leaving instead of closing the counter.
        assertEquals(AskingDialog.class.getName(), started(counter));
    }

    @Test
    public void aWaiterOnASubDeviceHasNoPrintersOrdersSoldOutOrBillQuery() throws Exception {
        LogoActivity logo = behindLogin(CASHIER, false, false, "kc");
        // Set after login but before the counter opens, so the counter builds its menu and buttons
        // for this staff type.
        GlobalVar.staff_type = 1;
        KcsMainActivity counter = follow(logo, KcsMainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(counter.findViewById(R.id.mainmanger_item));
        // Management stays, while printer state, orders, sold-out and bill query are gone.
        assertNull(counter.findViewById(R.id.printerstate_item));
        assertNull(counter.findViewById(R.id.downloaddata_item));
        assertEquals(View.GONE, counter.findViewById(R.id.btn_guqing).getVisibility());
        assertEquals(View.GONE, counter.findViewById(R.id.btn_querybill).getVisibility());
    }
}
