/*
 * Tests set meals, whose contents are other dishes, across the screens that edit them. Each
 * contents edit walks a chain of activities: the set meal form opens the contents dialog, which
 * opens a line editor, which may open a dish picker. Each result is passed back up by hand with
 * returnResult, innermost first. The tests then check the contents summary on the form, the
 * taochanlist string and other fields on the fake server, and the caches in GlobalVar.
 */
package com.dalradex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.KcsMainActivity;
import com.dalradex.fork.R;
import com.dalradex.print.PrintersManage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TaochanTest extends BackOfficeTest {

    private static JSONObject account() {
        return server.accounts.get(BOSS);
    }

    /**
     * Reads the contents button, whose text sums up the lines as name, count and unit.
     */
    private static String contents(AUFoodActivity editor) {
        return ((Button) editor.findViewById(R.id.bt_foodtaochan)).getText().toString();
    }

    @Test
    public void aSetMealIsAddedFromTheOrderingScreenWithDishesPickedForItsContents() throws Exception {
        KcsMainActivity kcs = fastFood();
        // The titles fragment lists dish types; choosing 套餐 makes the grid show set meals, and its
        // add tile opens the set meal form.
        ListView titles = ((KcsMainActivity.TitlesFragment) kcs.getSupportFragmentManager()
                .findFragmentById(R.id.titles)).getListView();
        clickItem(titles, "套餐");
        GridView grid = (GridView) kcs.findViewById(R.id.gv_pager);
        clickAddTile(grid);
        Intent started = nextStarted(kcs);
        AUTaochanActivity add = open(started, AUTaochanActivity.class);
        // The layout_foodguige section is hidden on this form.
        assertEquals(View.GONE, add.findViewById(R.id.layout_foodguige).getVisibility());
        type(add, R.id.edit_foodname, "双人套餐");
        type(add, R.id.edit_foodprice, "88");
        type(add, R.id.edit_foodunit, "套");
        shadowOf(add).clickMenuItem(R.id.done_item);
        // Saving with no contents is refused with a toast.
        assertEquals("请编辑套餐明细", ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.bt_foodtaochan).performClick();
        EditTaochanDlg dlg = open(nextStarted(add), EditTaochanDlg.class);
        shadowOf(dlg).clickMenuItem(R.id.addtion_item);
        EditTcfood line = open(nextStarted(dlg), EditTcfood.class);
        line.findViewById(R.id.bt_choosefood).performClick();
        SelectFoodLand picker = open(nextStarted(line), SelectFoodLand.class);
        // Picking 红烧肉 fills the line's name, as the next check shows, so only the count is typed.
        click(picker.findViewById(R.id.foodfragment), "红烧肉");
        returnResult(line, picker.getIntent(), picker);
        assertEquals("红烧肉", ((EditText) line.findViewById(R.id.et_tcfname)).getText().toString());
        type(line, R.id.et_tcfcounts, "2");
        line.findViewById(R.id.bt_auftype_okay).performClick();
        returnResult(dlg, line.getIntent(), line);
        dlg.findViewById(R.id.bt_auftype_okay).performClick();
        returnResult(add, dlg.getIntent(), dlg);
        // With both results back, the form's button lists the single line: 红烧肉, 2 portions.
        assertEquals("套餐明细：红烧肉 2份；", contents(add));

        shadowOf(add).clickMenuItem(R.id.done_item);
        returnResult(kcs, started, add);
        // The new meal is the account's food at index 5, filed under type id 10000. Its contents
        // are stored as name/count/unit, with the count as a decimal.
        JSONObject meal = account().getJSONArray("foods").getJSONObject(5);
        assertEquals(10000, meal.getInt("ftypeid"));
        assertEquals("红烧肉/2.0/份", meal.getString("taochanlist"));
        assertTrue(gridShows(grid, "双人套餐"));
    }

    @Test
    public void theSetMealListEditsTheContentsInPlaceAndDeletesASetMeal() throws Exception {
        TaochansActivity meals = tile(backOffice(mainScreen("seat")), "套餐", TaochansActivity.class);
        View list = meals.findViewById(R.id.foods_list_layout);
        click(list, "单人套餐");
        pick("修改");
        // '修改' on a list row opens the set meal in AUFoodActivity, with its three lines in the
        // summary.
        AUFoodActivity edit = open(nextStarted(meals), AUFoodActivity.class);
        assertEquals("套餐明细：宫保鸡丁 1份；拍黄瓜 1份；可乐 1瓶；", contents(edit));

        edit.findViewById(R.id.bt_foodtaochan).performClick();
        EditTaochanDlg dlg = open(nextStarted(edit), EditTaochanDlg.class);
        View rows = dlg.findViewById(R.id.foods_list_layout);
        // Deleting 可乐 takes effect in the dialog at once; editing 宫保鸡丁 opens the line editor with
        // its count shown as 1.0.
        click(rows, "可乐");
        pick("删除");
        click(rows, "宫保鸡丁");
        pick("修改");
        EditTcfood line = open(nextStarted(dlg), EditTcfood.class);
        assertEquals("1.0", ((EditText) line.findViewById(R.id.et_tcfcounts)).getText().toString());
        type(line, R.id.et_tcfcounts, "2");
        line.findViewById(R.id.bt_auftype_okay).performClick();
        returnResult(dlg, line.getIntent(), line);
        dlg.findViewById(R.id.bt_auftype_okay).performClick();
        returnResult(edit, dlg.getIntent(), dlg);
        shadowOf(edit).clickMenuItem(R.id.done_item);
        returnResult(meals, edit.getIntent(), edit);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // Lines are joined by "//": the edited count and the untouched 拍黄瓜 line are stored and 可乐
        // is gone. The cached food 5 also decodes to 2 lines.
        assertEquals("宫保鸡丁/2.0/份//拍黄瓜/1.0/份",
                account().getJSONArray("foods").getJSONObject(4).getString("taochanlist"));
        assertEquals(2, GlobalVar.DecodeTaochanList(GlobalVar.getFoodItemByid(5).getTaochanlist()).size());

        click(list, "单人套餐");
        pick("删除");
        press(DialogInterface.BUTTON_POSITIVE);
        // After the delete is confirmed, the server array and the list are polled until the
        // account holds 4 foods and the meal is no longer listed.
        waitUntil(() -> account().getJSONArray("foods").length() == 4 && find(list, "单人套餐") == null);
    }

    @Test
    public void aSetMealNeedsContentsAndEachLineANameAndACountUpTo1000() throws Exception {
        TaochansActivity meals = tile(backOffice(mainScreen("seat")), "套餐", TaochansActivity.class);
        shadowOf(meals).clickMenuItem(R.id.addtion_item);
        AUFoodActivity add = open(nextStarted(meals), AUFoodActivity.class);
        add.findViewById(R.id.bt_foodtaochan).performClick();
        EditTaochanDlg dlg = open(nextStarted(add), EditTaochanDlg.class);
        dlg.findViewById(R.id.bt_auftype_okay).performClick();
        // An empty contents list is refused and the dialog stays open.
        assertEquals("请至少添加一个套餐明细", ShadowToast.getTextOfLatestToast());
        assertFalse(dlg.isFinishing());

        shadowOf(dlg).clickMenuItem(R.id.addtion_item);
        EditTcfood line = open(nextStarted(dlg), EditTcfood.class);
        // Each case is refused and the line editor stays open: a missing name, a count of 0, a
        // count of 1001 and a count that is not a number.
        for (String[] wrong : new String[][]{{"", "1"}, {"米饭", "0"}, {"米饭", "1001"}, {"米饭", "一"}}) {
            type(line, R.id.et_tcfname, wrong[0]);
            type(line, R.id.et_tcfcounts, wrong[1]);
            line.findViewById(R.id.bt_auftype_okay).performClick();
            assertFalse(wrong[0] + wrong[1], line.isFinishing());
        }
        // The name is still 米饭 from the last case; 1000 is accepted, so the upper bound is
        // inclusive.
        type(line, R.id.et_tcfcounts, "1000");
        line.findViewById(R.id.bt_auftype_okay).performClick();
        returnResult(dlg, line.getIntent(), line);
        dlg.findViewById(R.id.bt_auftype_okay).performClick();
        returnResult(add, dlg.getIntent(), dlg);
        assertEquals("套餐明细：米饭 1000份；", contents(add));
    }

    @Test
    public void theSetMealPrintSettingsTurnTheSetMealTypeOff() throws Exception {
        addBluetoothPrinter();
        PrintersManage printers = tile(backOffice(mainScreen("seat")), "打印机", PrintersManage.class);
        // The printer screen's set meal button opens TaochanSetDlg, which starts with set meals
        // switched on.
        printers.findViewById(R.id.bt_setprinterfortaochan).performClick();
        TaochanSetDlg settings = open(nextStarted(printers), TaochanSetDlg.class);
        CheckBox open = (CheckBox) settings.findViewById(R.id.cb_opentaochan);
        assertTrue(open.isChecked());
        open.setChecked(false);
        ((Spinner) settings.findViewById(R.id.sp_printers)).setSelection(1);
        settings.findViewById(R.id.bt_auftype_okay).performClick();
        waitUntil(settings::isFinishing);
        // Switching off saves state 0 under taochans, with the printer from spinner position 1,
        // and dish type 10000 is removed from GlobalVar.
        JSONObject saved = account().getJSONObject("taochans");
        assertEquals(0, saved.getInt("state"));
        assertEquals(1, saved.getInt("printertype"));
        assertEquals("7", saved.getString("printerid"));
        assertNull(GlobalVar.getFtypeItemByid(10000));
    }
}
