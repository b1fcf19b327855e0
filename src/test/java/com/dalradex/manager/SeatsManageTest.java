/*
 * Tests floor and seat management in the back office against the BOSS account on the fake server,
 * both in the sliding-panel layout and in the wide SeatsManage layout. Each editor,
 * AUFloorActivity or AUSeatActivity, runs as its own activity: the helpers open the started
 * intent, fill and confirm it, and pass its result back with returnResult. Deleting a floor is
 * refused while it still holds seats. The last test goes back from the manager to the seat
 * ordering screen and checks that the new floor and seat show there.
 */
package com.dalradex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.fork.SeatsMainActivity;

import org.json.JSONArray;
import org.junit.Test;

public class SeatsManageTest extends BackOfficeTest {

    /**
     * The add and update buttons open the same AUFloorActivity, so the button passed in decides
     * whether a floor is created or renamed.
     */
    private static AUFloorActivity floorDialog(Activity seats, int button) throws Exception {
        seats.findViewById(button).performClick();
        return open(nextStarted(seats), AUFloorActivity.class);
    }

    /**
     * Types the name, confirms, and returns the editor's result so the floor list can show the
     * change.
     */
    private static void saveFloor(Activity seats, AUFloorActivity floor, String name) throws Exception {
        type(floor, R.id.edit_floorname, name);
        floor.findViewById(R.id.bt_aufloor_okay).performClick();
        returnResult(seats, floor.getIntent(), floor);
    }

    /** Adds a seat to the chosen floor from the menu, as the fragment's AUSeatActivity. */
    private static void addSeat(Activity seats, String name, String sites) throws Exception {
        // The seat goes to whichever floor is selected before the call, so callers click a floor
        // first.
        shadowOf(seats).clickMenuItem(R.id.addtion_item);
        Intent started = nextStarted(seats);
        AUSeatActivity add = open(started, AUSeatActivity.class);
        type(add, R.id.edit_seatname, name);
        type(add, R.id.edit_seatsites, sites);
        shadowOf(add).clickMenuItem(R.id.done_item);
        returnResult(seats, started, add);
    }

    /**
     * Builds each item's view from the adapter instead of reading the list's children, so items
     * that are not laid out on screen are counted too.
     */
    private static String adapterTexts(AdapterView<?> list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return all.toString();
    }

    @Test
    public void floorsAreAddedRenamedAndDeletedOnlyWhenTheyHaveNoSeats() throws Exception {
        SeatsSlidingPanel seats = tile(backOffice(mainScreen("seat")), "桌位", SeatsSlidingPanel.class);
        View floors = seats.findViewById(R.id.floors_list_layout);
        // Two floors are seeded, so the added floor is stored third, and the rename below updates
        // that entry instead of adding one.
        saveFloor(seats, floorDialog(seats, R.id.bt_addfloortype), "露台");
        click(floors, "露台");
        AUFloorActivity rename = floorDialog(seats, R.id.bt_updatefloortype);
        assertEquals("露台", ((EditText) rename.findViewById(R.id.edit_floorname)).getText().toString());
        saveFloor(seats, rename, "花园");
        assertNull(find(floors, "露台"));
        assertEquals("花园", server.accounts.get(BOSS).getJSONArray("floors").getJSONObject(2).getString("name"));

        // 大厅 still holds seats, so deleting it is refused and the stored count stays at three; the
        // empty 花园 is deleted after that.
        click(floors, "大厅");
        seats.findViewById(R.id.bt_deletefloortype).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogTexts().contains("此厅室中还有桌位，请先将厅室中桌位全部删除!"));
        assertEquals(3, server.accounts.get(BOSS).getJSONArray("floors").length());

        click(floors, "花园");
        seats.findViewById(R.id.bt_deletefloortype).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> find(floors, "花园") == null);
        assertEquals(2, server.accounts.get(BOSS).getJSONArray("floors").length());
    }

    @Test
    public void seatsAreAddedEditedAndDeletedInTheChosenFloor() throws Exception {
        SeatsSlidingPanel seats = tile(backOffice(mainScreen("seat")), "桌位", SeatsSlidingPanel.class);
        click(seats.findViewById(R.id.floors_list_layout), "包间");
        addSeat(seats, "菊花厅", "8");
        // The seat added after choosing 包间 is stored fifth, after the four seeded seats, with
        // floorid 2.
        JSONArray saved = server.accounts.get(BOSS).getJSONArray("seats");
        assertEquals(2, saved.getJSONObject(4).getInt("floorid"));

        // Seat rows live in the fragment's ListView and show the name with the seat count in
        // brackets, for example "菊花厅 (8)".
        ListView list = ((SeatsSlidingPanel.SeatFragment) seats.getSupportFragmentManager()
                .findFragmentById(R.id.seatfragment)).getListView();
        clickItem(list, "菊花厅 (8)");
        pick("修改");
        Intent started = nextStarted(seats);
        AUSeatActivity edit = open(started, AUSeatActivity.class);
        // Only the seat count changes, and the stored seat keeps its index, so entry 4 now has 10
        // sites.
        type(edit, R.id.edit_seatsites, "10");
        shadowOf(edit).clickMenuItem(R.id.done_item);
        returnResult(seats, started, edit);
        assertEquals(10, saved.getJSONObject(4).getInt("sites"));

        clickItem(list, "菊花厅 (10)");
        pick("删除");
        press(DialogInterface.BUTTON_POSITIVE);
        // saved was read before the edits, so this wait relies on the server removing the seat
        // from that same array; the adapter must also no longer show it.
        waitUntil(() -> saved.length() == 4 && !adapterTexts(list).contains("菊花厅"));
    }

    @Test
    public void onAWideScreenTheFloorsAndSeatsShowOnTheSeatScreenAfterwards() throws Exception {
        Activity main = mainScreen("seat");
        // is_landscape is set after the main screen opens but before the tile is chosen, so the
        // tile opens the wide SeatsManage layout.
        GlobalVar.is_landscape = true;
        // The back office is entered from the main screen's quit-ordering item, and its intent is
        // kept so the manager's result can be returned to the main screen later.
        shadowOf(main).clickMenuItem(R.id.quitdiancai_item);
        Intent toManager = nextStarted(main);
        MainManager manager = open(toManager, MainManager.class);
        SeatsManage seats = tile(manager, "桌位", SeatsManage.class);
        saveFloor(seats, floorDialog(seats, R.id.bt_addfloortype), "露台");
        click(seats.findViewById(R.id.floors_list_layout), "大厅");
        addSeat(seats, "A4", "2");
        assertTrue(adapterTexts(((SeatsSlidingPanel.SeatFragment) seats.getSupportFragmentManager()
                .findFragmentById(R.id.seatfragment)).getListView()).contains("A4 (2)"));

        // The go-ordering item ends the manager; once its result reaches the main screen, it shows
        // 3 + 1 navigation items, one more for the added floor, and the new seat in its grid.
        shadowOf(manager).clickMenuItem(R.id.godiancai_item);
        returnResult(main, toManager, manager);
        assertEquals(3 + 1, main.getActionBar().getNavigationItemCount());
        assertTrue(adapterTexts((GridView) main.findViewById(R.id.gv_seats)).contains("A4"));
    }
}
