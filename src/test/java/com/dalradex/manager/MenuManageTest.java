/*
 * Exercises menu management in the back office against the fake server's BOSS account. It covers
 * dish types with their kitchen and pass printers, dishes with sizes and tastes, reordering on a
 * wide screen, and the add-dish form opened from the fast-food ordering grid. Each editor is its
 * own activity: the helpers click the button or menu item that opens it, open the started intent,
 * save, and hand its result back with returnResult, in the order the real screens would get it.
 * Assertions read the visible list texts and also the stored JSON arrays by index, so they rely on
 * the seeded three types and five dishes.
 */
package com.dalradex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.KcsMainActivity;
import com.dalradex.fork.R;

import com.dalradex.structs.FtypeItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.Collectors;

public class MenuManageTest extends BackOfficeTest {

    /**
     * Reads a list straight from the server's stored BOSS account, so checks see what was saved
     * rather than what the screen shows.
     */
    private static JSONArray saved(String list) throws Exception {
        return server.accounts.get(BOSS).getJSONArray(list);
    }

    /**
     * The same AUFTypeActivity editor serves both the add and update buttons; the button passed in
     * decides which one opens.
     */
    private static AUFTypeActivity typeDialog(Activity foods, int button) throws Exception {
        foods.findViewById(button).performClick();
        return open(nextStarted(foods), AUFTypeActivity.class);
    }

    /**
     * Confirms the editor, then returns its result to the foods screen so the change can show in
     * the type list there.
     */
    private static void saveType(Activity foods, AUFTypeActivity dialog) throws Exception {
        dialog.findViewById(R.id.bt_auftype_okay).performClick();
        returnResult(foods, dialog.getIntent(), dialog);
    }

    /** Saves the dish editor from its menu and hands its result to the screen that opened it. */
    private static void saveFood(Activity from, AUFoodActivity food) throws Exception {
        shadowOf(food).clickMenuItem(R.id.done_item);
        returnResult(from, food.getIntent(), food);
    }

    @Test
    public void typesAreAddedEditedWithTheirPrintersAndDeletedOnlyWhenEmpty() throws Exception {
        // A Bluetooth printer is added first so that the printer spinners below have an entry to
        // select at position 1.
        addBluetoothPrinter();
        FoodsSlidingPanel foods = tile(backOffice(mainScreen("seat")), "菜品", FoodsSlidingPanel.class);
        View types = foods.findViewById(R.id.ftypes_list_layout);

        AUFTypeActivity add = typeDialog(foods, R.id.bt_addfoodtype);
        type(add, R.id.et_ftypename, "主食");
        ((Spinner) add.findViewById(R.id.sp_printers)).setSelection(1);
        saveType(foods, add);
        assertNotNull(find(types, "主食\n(厨打:厨房[蓝牙])\n(传打:无)"));
        assertEquals("7", saved("ftypes").getJSONObject(3).getString("printerid"));

        click(types, "凉菜");
        AUFTypeActivity edit = typeDialog(foods, R.id.bt_updatefoodtype);
        assertEquals("凉菜", ((EditText) edit.findViewById(R.id.et_ftypename)).getText().toString());
        ((Spinner) edit.findViewById(R.id.sp_chuancaips)).setSelection(1);
        saveType(foods, edit);
        assertNotNull(find(types, "凉菜\n(厨打:无)\n(传打:厨房[蓝牙])"));

        // 热菜 still holds dishes in the seeded data, so deleting it is refused with a dialog; the
        // empty 主食 added above is then deleted, leaving three stored types.
        click(types, "热菜");
        foods.findViewById(R.id.bt_deletefoodtype).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogTexts().contains("此分类中还有菜品，请先将分类中菜品全部删除!"));

        click(types, "主食");
        foods.findViewById(R.id.bt_deletefoodtype).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> find(types, "主食") == null);
        assertEquals(3, saved("ftypes").length());
    }

    @Test
    public void dishesAreAddedWithSizesAndTastesThenViewedEditedLabelledAndDeleted() throws Exception {
        FoodsSlidingPanel foods = tile(backOffice(mainScreen("seat")), "菜品", FoodsSlidingPanel.class);
        View list = foods.findViewById(R.id.foodfragment);
        shadowOf(foods).clickMenuItem(R.id.addtion_item);
        AUFoodActivity add = open(nextStarted(foods), AUFoodActivity.class);
        type(add, R.id.edit_foodcode, "103");
        type(add, R.id.edit_foodname, "鱼香肉丝");
        type(add, R.id.edit_foodprice, "28");
        type(add, R.id.edit_foodunit, "份");
        // Sizes are name/price pairs joined by //; this text is stored unchanged and later shown
        // as one line per size with one decimal.
        type(add, R.id.edit_foodsizemodels, "小份/20//大份/30");

        add.findViewById(R.id.bt_foodtastes).performClick();
        EditTastesDlg tastes = open(nextStarted(add), EditTastesDlg.class);
        // One taste is picked from the list and one is typed in; the button text joins them with /
        // in the order they were added.
        shadowOf(tastes).clickMenuItem(R.id.select_tas_item);
        pick("少盐");
        shadowOf(tastes).clickMenuItem(R.id.add_tas_item);
        typeInDialog("加辣");
        tastes.findViewById(R.id.bt_auftype_okay).performClick();
        returnResult(add, tastes.getIntent(), tastes);
        assertEquals("做法口味：少盐/加辣", ((Button) add.findViewById(R.id.bt_foodtastes)).getText().toString());

        saveFood(foods, add);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // The new dish is stored after the five seeded ones, with sizes and tastes exactly as
        // entered.
        JSONObject dish = saved("foods").getJSONObject(5);
        assertEquals("小份/20//大份/30", dish.getString("sizemodels"));
        assertEquals("少盐/加辣", dish.getString("tastes"));
        assertEquals(1, dish.getInt("ftypeid"));

        // Rows show the name, the price with one decimal and whether a discount applies, so the
        // price 28 appears as 28.0.
        click(list, "鱼香肉丝 (￥28.0, 可折扣)");
        pick("查看");
        assertTrue(dialogTexts().contains("[规格]：\n小份：20.0\n大份：30.0"));
        press(DialogInterface.BUTTON_POSITIVE);

        click(list, "鱼香肉丝");
        pick("修改");
        AUFoodActivity edit = open(nextStarted(foods), AUFoodActivity.class);
        assertEquals("28", ((EditText) edit.findViewById(R.id.edit_foodprice)).getText().toString());
        type(edit, R.id.edit_foodprice, "32");
        ((android.widget.CheckBox) edit.findViewById(R.id.cb_foodrebate)).setChecked(false);
        saveFood(foods, edit);
        assertNotNull(find(list, "鱼香肉丝 (￥32.0, 不可折扣)"));
        assertEquals("少盐/加辣", GlobalVar.getFoodItemByid(dish.getInt("id")).getTastes());

        click(list, "鱼香肉丝");
        pick("打印标签");
        // The label screen receives the dish by its id in the foodid extra.
        Intent label = nextStarted(foods);
        assertEquals(dish.getInt("id"), label.getIntExtra("foodid", -1));
        open(label, PrintBarLabelActivity.class);

        click(list, "鱼香肉丝");
        pick("删除");
        press(DialogInterface.BUTTON_POSITIVE);
        // Deletion completes later, so the wait needs both the stored list back at five and the
        // row gone from the list.
        waitUntil(() -> saved("foods").length() == 5 && find(list, "鱼香肉丝") == null);
    }

    @Test
    public void onAWideScreenTypesAndDishesAreReorderedAndASoldOutDishStaysSoldOut() throws Exception {
        // Seeds a guqing value on the account; the end of the test checks that dish 1 still
        // reports isGuqing after the reorders.
        server.accounts.get(BOSS).put("guqing", "1/1");
        Activity main = mainScreen("seat");
        // With is_landscape set before opening, the tile opens the wide FoodsManage screen instead
        // of FoodsSlidingPanel.
        GlobalVar.is_landscape = true;
        FoodsManage foods = tile(backOffice(main), "菜品", FoodsManage.class);
        View types = foods.findViewById(R.id.ftypes_list_layout);
        View dishes = foods.findViewById(R.id.foodfragment);

        // Moving up rewrites the stored recommend values of the first two types to 2 and 1, and
        // pinning to the top stores -1 for the third.
        clickRowButton(types, "凉菜", "上移");
        waitUntil(() -> texts(types).indexOf("凉菜") < texts(types).indexOf("热菜"));
        assertEquals(2, saved("ftypes").getJSONObject(0).getInt("recommend"));
        assertEquals(1, saved("ftypes").getJSONObject(1).getInt("recommend"));
        clickRowButton(types, "饮料", "置顶");
        waitUntil(() -> texts(types).startsWith("饮料"));
        assertEquals(-1, saved("ftypes").getJSONObject(2).getInt("recommend"));

        click(types, "热菜");
        // Dish order is kept per type, so the hot-dish type is selected before one of its dishes
        // is moved down.
        clickRowButton(dishes, "宫保鸡丁", "下移");
        waitUntil(() -> texts(dishes).indexOf("红烧肉") < texts(dishes).indexOf("宫保鸡丁"));
        assertTrue(GlobalVar.getFoodItemByid(1).isGuqing());
        // GlobalVar's type list follows the new order as well; 套餐 stays last although it was never
        // moved.
        assertEquals("[饮料, 凉菜, 热菜, 套餐]",
                GlobalVar.ftypeItems.stream().map(FtypeItem::getName).collect(Collectors.toList()).toString());
    }

    @Test
    public void aDishFromTheOrderingScreensPlusTileNeedsANameAPriceAndWellFormedSizes() throws Exception {
        // Reaches the dish editor from the fast-food grid's add tile instead of from the back
        // office.
        KcsMainActivity kcs = fastFood();
        GridView grid = (GridView) kcs.findViewById(R.id.gv_pager);
        clickAddTile(grid);
        Intent started = nextStarted(kcs);
        AUFoodActivity add = open(started, AUFoodActivity.class);
        // Saving checks the name first, then the price, then the sizes format; each failure shows
        // its own toast and stores nothing.
        shadowOf(add).clickMenuItem(R.id.done_item);
        assertEquals("请输入菜品名称", ShadowToast.getTextOfLatestToast());
        type(add, R.id.edit_foodname, "米饭");
        shadowOf(add).clickMenuItem(R.id.done_item);
        assertEquals("请输入正确的单价", ShadowToast.getTextOfLatestToast());
        type(add, R.id.edit_foodprice, "2");
        // Each of these breaks the name/price//name/price form: a missing slash, a price that is
        // not a number, a size without a price, and an empty name.
        for (String wrong : new String[]{"小碗2", "小碗/两元", "小碗/2//大碗", "/2"}) {
            type(add, R.id.edit_foodsizemodels, wrong);
            shadowOf(add).clickMenuItem(R.id.done_item);
            assertEquals(wrong, "规格格式不正确，如：小份/32//大份/48", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(5, saved("foods").length());

        // Spaces around the parts are trimmed and prices are normalised, so " 小碗 / 2.50 " is
        // stored as 小碗/2.5 while 3 stays 3.
        type(add, R.id.edit_foodsizemodels, " 小碗 / 2.50 //大碗/3");
        shadowOf(add).clickMenuItem(R.id.done_item);
        // The result goes back to the ordering screen, which then shows the new dish in its grid.
        returnResult(kcs, started, add);
        assertEquals("小碗/2.5//大碗/3", saved("foods").getJSONObject(5).getString("sizemodels"));
        assertTrue(gridShows(grid, "米饭"));
    }
}
