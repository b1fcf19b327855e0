package com.dalradex.fork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalradex.CloudTest;
import com.dalradex.function.SegmentControlView;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

public class XcxOrdersTest extends CloudTest {

    @Test
    public void theDaysOrdersAreListedByKindShownPrintedAndDeleted() throws Exception {
        Orders.place("A01", "1/2/ /0/38/ /微辣", 76, 1);
        Orders.place("A02", "3/1/ /0/12/ / ", 12, 0);
        Orders.place("A03", "4/2/ /0/5/ / ", 10, 0);
        SeatsMainActivity seats = follow(behindLogin(BOSS, true, true, "seat"), SeatsMainActivity.class);
        // Advances the main looper a second so work the main screen posts with a delay has run
        // before the badge is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The badge is the second child of the menu item's parent; it must come to show the count
        // of the three orders placed above.
        final View badge = ((ViewGroup) seats.findViewById(R.id.xcxxiadan_item).getParent()).getChildAt(1);
        waitUntil(() -> texts(badge).equals("3\n"));

        shadowOf(seats).clickMenuItem(R.id.xcxxiadan_item);
        final XcxXiadanForm form = follow(seats, XcxXiadanForm.class);
        final LinearLayout list = (LinearLayout) form.findViewById(R.id.xcxxd_list_layout);
        // The first segment shows two rows; tapping the second segment's button brings the list to
        // four, with A3 first.
        waitUntil(() -> list.getChildCount() == 2);
        assertTrue(texts(list), texts(list).startsWith("A1\n小程序,"));
        ((ViewGroup) form.findViewById(R.id.segmentControlView)).getChildAt(1).performClick();
        assertEquals(4, list.getChildCount());
        assertTrue(texts(list), texts(list).startsWith("A3\n") && texts(list).contains("A2\n小程序,"));

        // The third row is A2's, as the details asserted below confirm.
        list.getChildAt(2).performClick();
        ImXdDialog details = follow(form, ImXdDialog.class);
        assertTrue(texts(details.findViewById(R.id.tv_imdlgcontent)).contains("桌位：A2\n时间："));
        // Made before the print tap, so the assertion below expects exactly the one job that the
        // tap submits for A02.
        Orders.KitchenJobs kitchen = new Orders.KitchenJobs();
        // the row's buttons (print, delete) take the row's index as their id
        ViewGroup row = (ViewGroup) list.getChildAt(2);
        row.getChildAt(2).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("厨单打印任务已提交!"));
        assertEquals(Arrays.asList("A02 1: 3/1/ /0/12/ / "), kitchen.jobs);

        // The fourth child deletes: the list drops back to two rows, and the account keeps two of
        // its three xxwaters entries.
        row.getChildAt(3).performClick();
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(2, server.accounts.get(BOSS).getJSONArray("xxwaters").length());
        // Clearing empties both the form's list and the account's xxwaters.
        form.findViewById(R.id.bt_xcxxd_clear).performClick();
        waitUntil(() -> list.getChildCount() == 0);
        assertEquals(0, server.accounts.get(BOSS).getJSONArray("xxwaters").length());
    }
}
