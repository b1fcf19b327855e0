/*
 * Tests two back-office features that feed the ordering screen. Cooking methods and tastes are
 * edited through a list and its dialogs, and sold-out dishes are marked on the sold-out screen.
 * Server state is read from the fake account. The sold-out test checks the ordering screen's
 * reaction by draining the activities it starts through choosesTastes.
 */
package com.dalradex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.dalradex.fork.ChooseGuigePanel;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.KcsMainActivity;
import com.dalradex.fork.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TastesAndSoldOutTest extends BackOfficeTest {

    @Test
    public void cookingMethodsAreAddedRenamedAndDeleted() throws Exception {
        ZuoFaTypeActivity zuofa = tile(backOffice(mainScreen("seat")), "做法口味", ZuoFaTypeActivity.class);
        ListView list = zuofa.getListView();
        // The account starts with two entries, so the added 加辣 becomes the third, at index 2 of
        // both the list and this array.
        JSONArray saved = server.accounts.get(BOSS).getJSONArray("zuofas");
        shadowOf(zuofa).clickMenuItem(R.id.addtion_item);
        typeInDialog("加辣");
        waitUntil(() -> list.getAdapter().getCount() == 3 && "加辣".equals(saved.getJSONObject(2).getString("name")));

        clickItem(list, "加辣");
        pick("修改");
        typeInDialog("微辣");
        waitUntil(() -> "微辣".equals(list.getAdapter().getItem(2)));
        assertEquals("微辣", saved.getJSONObject(2).getString("name"));

        // Deleting 少盐 leaves two entries and removes id 1 from GlobalVar's cache.
        clickItem(list, "少盐");
        pick("删除");
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> saved.length() == 2 && list.getAdapter().getCount() == 2);
        assertNull(GlobalVar.getZuofaItemByid(1));
    }

    @Test
    public void soldOutDishesAreMarkedAndClearedAllAtOnceAndTheOrderingScreenRefusesThem() throws Exception {
        KcsMainActivity kcs = fastFood();
        GridView grid = (GridView) kcs.findViewById(R.id.gv_pager);
        kcs.findViewById(R.id.btn_guqing).performClick();
        Intent started = nextStarted(kcs);
        GuqingLand guqing = open(started, GuqingLand.class);
        // Ticking 宫保鸡丁 marks it sold out; the save is handed back to the ordering screen by hand.
        click(guqing.findViewById(R.id.foodfragment), "宫保鸡丁");
        shadowOf(guqing).clickMenuItem(R.id.save_item);
        returnResult(kcs, started, guqing);
        assertEquals("沽清完成", ShadowToast.getTextOfLatestToast());
        // Sold-out state is stored as id/flag pairs joined by "//", one pair per food; here only
        // food 1 is flagged.
        assertEquals("1/1//2/0//3/0//4/0//5/0", server.accounts.get(BOSS).getString("guqing"));
        assertTrue(gridShows(grid, "[沽清]"));
        clickItem(grid, "宫保鸡丁");
        // Tapping a sold-out dish must start no size and taste chooser.
        assertFalse(choosesTastes(kcs));

        kcs.findViewById(R.id.btn_guqing).performClick();
        guqing = open(nextStarted(kcs), GuqingLand.class);
        CheckBox all = (CheckBox) guqing.findViewById(R.id.cb_guqingall);
        // The all box ticks every dish, 红烧肉 included, and unticking it clears them all, so the
        // save writes 0 for each food.
        all.setChecked(true);
        assertTrue(((CheckBox) find(guqing.findViewById(R.id.foodfragment), "红烧肉")).isChecked());
        all.setChecked(false);
        shadowOf(guqing).clickMenuItem(R.id.save_item);
        waitUntil(guqing::isFinishing);
        assertEquals("1/0//2/0//3/0//4/0//5/0", server.accounts.get(BOSS).getString("guqing"));
        clickItem(grid, "宫保鸡丁");
        assertTrue(choosesTastes(kcs));
    }

    /** Whether the screen opened the size and taste chooser (ordering the dish). */
    private static boolean choosesTastes(KcsMainActivity kcs) {
        boolean chooser = false;
        // Drains every queued started activity, not just the first, so any chooser among them
        // counts and later checks start with an empty queue.
        for (Intent next; (next = shadowOf(kcs).getNextStartedActivity()) != null; ) {
            chooser |= ChooseGuigePanel.class.getName().equals(next.getComponent().getClassName());
        }
        return chooser;
    }
}
