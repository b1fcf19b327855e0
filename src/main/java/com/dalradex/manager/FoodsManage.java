/*
 * Runs a two-pane admin screen for food categories and their foods. The left pane is built from
 * GlobalVar.ftypeItems, and the embedded FoodFragment on the right lists the GlobalVar.foodItems
 * of the selected category. Adding and editing open AUFTypeActivity or AUFoodActivity with
 * startActivityForResult, and an OK result triggers a rebuild of the lists. Deleting and
 * reordering post form strings through WebPostAndroidWorker in AsyncTasks. Their onPostExecute
 * then patches the shared GlobalVar lists and redraws on the UI thread. Every row's view id is its
 * index into parallel lists, which the click listeners read back, so each rebuild clears and
 * refills those lists together with the rows.
 */
package com.dalradex.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalradex.alipush.SwyFragmentActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.FoodGuige;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.FtypeItem;
import com.dalradex.utils.PrinterStruct;
import com.dalradex.utils.ProgressDialogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Category pane activity. It reaches the food pane with findFragmentById(R.id.foodfragment), so
 * the content layout must already hold a FoodFragment there before loadFoodTypesDatas runs.
 */
public class FoodsManage extends SwyFragmentActivity {

    /**
     * idlist, namelist, showstringlist and recommandlist are parallel lists. Index x in each
     * describes the same category, in GlobalVar.ftypeItems order with id 10000 left out.
     */
    private List<Integer> idlist = new ArrayList<Integer>();
    private List<String> namelist = new ArrayList<String>();
    private List<String> showstringlist = new ArrayList<String>();
    /**
     * Used here only to turn a printer id plus print type into a PrinterItem, whose name is shown
     * in each category row.
     */
    private PrinterStruct printerStruct = new PrinterStruct(false);
    /**
     * Recommend value per row. The up, down and top listeners read it to build the values they
     * send to the server.
     */
    private List<Integer> recommandlist = new ArrayList<Integer>();
    private LinearLayout main_listLayout = null;
    /**
     * Index into the parallel lists of the highlighted category. While it is -1, updating,
     * deleting and adding a food are refused with a toast.
     */
    private int _currentitemindex = -1; // 当前选择的子项索引

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Fullscreen and landscape are requested before setContentView, so the layout is inflated
        // once in its final shape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.foodmanage);
        setTitle("菜品管理");
        final ActionBar actionBar = getActionBar();
        // Only the DISPLAY_HOME_AS_UP bit is in the mask, so only that bit changes. It is set to
        // the XOR of itself with the current options, which flips it; if it was cleared, the Up
        // arrow turns on.
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP ^ actionBar.getDisplayOptions(),
                ActionBar.DISPLAY_HOME_AS_UP);

        main_listLayout = (LinearLayout) findViewById(R.id.ftypes_list_layout);
        // Besides filling the left pane, this call selects a category and loads the fragment. It
        // therefore depends on the fragment found through the layout just set.
        loadFoodTypesDatas();

        Button bt0 = (Button) findViewById(R.id.bt_addfoodtype);
        bt0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FoodsManage.this,
                        AUFTypeActivity.class);
                // addorupdate true means add. Add and edit share REQUESTCODE_NEWFTYPE, so both end
                // in the same reload in onActivityResult.
                intent.putExtra("addorupdate", true); // add
                startActivityForResult(intent, REQUESTCODE_NEWFTYPE);
            }
        });

        // 修改分类
        Button bt4 = (Button) findViewById(R.id.bt_updatefoodtype);
        bt4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no row has been chosen, which also holds after every category has been
                // deleted.
                if (-1 == _currentitemindex) {
                    Toast.makeText(FoodsManage.this, "请选择一个菜品分类",
                            Toast.LENGTH_SHORT).show();
                } else {
                    updateOneItem(_currentitemindex);
                }
            }
        });

        // 删除分类
        Button bt5 = (Button) findViewById(R.id.bt_deletefoodtype);
        bt5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (-1 == _currentitemindex) {
                    Toast.makeText(FoodsManage.this, "请选择一个菜品分类",
                            Toast.LENGTH_SHORT).show();
                } else {
                    deleteOneItem(_currentitemindex);
                }
            }
        });
    }

    /**
     * Maps the row index to a category id, then re-reads the FtypeItem from GlobalVar, so the id
     * must still be present there. Only the id travels to the editor, with addorupdate false to
     * select edit mode.
     */
    private void updateOneItem(final int currentposition) {
        final int ftypeid = idlist.get(currentposition);
        FtypeItem ftypeItem = GlobalVar.getFtypeItemByid(ftypeid);
        Intent intent = new Intent(FoodsManage.this, AUFTypeActivity.class);
        intent.putExtra("addorupdate", false); // add or update, cur is update
        intent.putExtra("ftypeid", ftypeItem.getId());
        startActivityForResult(intent, REQUESTCODE_NEWFTYPE);
    }

    /**
     * Asks for confirmation first. The food count is checked when the user confirms, against the
     * local GlobalVar.foodItems, so a category that still holds foods is refused without
     * contacting the server.
     */
    private void deleteOneItem(int currentposition) {
        final int ftypeid = idlist.get(currentposition);
        String name = namelist.get(currentposition);
        new AlertDialog.Builder(FoodsManage.this)
                .setTitle("你是否确定删除 [" + name + "] 此菜品分类?")
                .setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                int counts = getCurrentTypeFoodCounts(ftypeid);
                                if (counts > 0) {
                                    new AlertDialog.Builder(FoodsManage.this)
                                            .setTitle("此分类中还有菜品，请先将分类中菜品全部删除!")
                                            .setNegativeButton(R.string.cancel,
                                                    null).create().show();
                                } else {
                                    // Form-encoded request body. The id is also given to the task
                                    // itself, so the local copy is removed only after the server
                                    // reports success.
                                    String posturlstr = "code=del-ftype&phone="
                                            + GlobalVar.current_phone
                                            + "&ftypeid=" + ftypeid;
                                    new DelFTypeToServerTask(ftypeid)
                                            .execute(posturlstr);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).create()
                .show();
    }

    /**
     * Rebuilds the four parallel lists from GlobalVar.ftypeItems, picks a selected category,
     * redraws the left pane and reloads the fragment with that category. The fragment's current
     * category is kept if it still exists; otherwise the first row wins. For ids [3,5,8], a
     * fragment on 5 stays on 5, while a fragment on a just-deleted 9 moves to 3.
     */
    private void loadFoodTypesDatas() {
        idlist.clear();
        namelist.clear();
        recommandlist.clear();
        showstringlist.clear();

        for (FtypeItem ftItem : GlobalVar.ftypeItems) {
            int ft_id = ftItem.getId();
            // The category with id 10000 never gets a row.
            if (10000 == ft_id)
                continue;
            String ft_name = ftItem.getName();
            int ft_recommend = ftItem.getRecommend();
            int ft_printtype = ftItem.getPrinttype();
            String ft_printerid = ftItem.getPrinterid();
            int ft_chuancaiptype = ftItem.getChuancaiptype();
            String ft_chuancaipid = ftItem.getChuancaipid();

            // The row text is the name plus two bracketed lines, one from the printtype/printerid
            // pair and one from the chuancai pair. Each line shows the printer name only when its
            // type is positive and the lookup finds a printer; otherwise it shows the none label.
            String show_string = ft_name;
            PrinterStruct.PrinterItem pitem = printerStruct
                    .getPrinterItemByPrinterId(ft_printerid, ft_printtype);
            if (ft_printtype > 0 && pitem != null) {
                show_string += "\n(";
                show_string += "厨打:";
                show_string += pitem.name;
                show_string += ")";
            } else {
                show_string += "\n(";
                show_string += "厨打:无";
                show_string += ")";
            }
            // 传打
            pitem = printerStruct.getPrinterItemByPrinterId(ft_chuancaipid, ft_chuancaiptype);
            if (ft_chuancaiptype > 0 && pitem != null) {
                show_string += "\n(";
                show_string += "传打:";
                show_string += pitem.name;
                show_string += ")";
            } else {
                show_string += "\n(";
                show_string += "传打:无";
                show_string += ")";
            }
            // All four lists are appended together, so one index stays valid across all of them.
            showstringlist.add(show_string);
            idlist.add(ft_id);
            namelist.add(ft_name);
            recommandlist.add(ft_recommend);
        }
        // 加载对应的fragment
        FoodFragment frag = (FoodFragment) getSupportFragmentManager()
                .findFragmentById(R.id.foodfragment);
        // Returns -1 before the fragment has ever been loaded, which never matches a row and so
        // falls back to the first row.
        int chooseid = frag.getChooseFtypeid(); // 当前选择的分类ID
        int selected_id = -1;
        // With no categories, selected_id stays -1, and the fragment below is asked for foods with
        // ftypeid -1.
        if (idlist.size() > 0) {
            {
                boolean has = false;
                for (int x = 0; x < idlist.size(); ++x) {
                    // Integer from the list is unboxed for the == test, so values are compared,
                    // not references.
                    if (chooseid == idlist.get(x)) {
                        has = true;
                        break;
                    }
                }
                if (!has) // 没有找到
                {
                    selected_id = idlist.get(0);
                } else
                    selected_id = chooseid;
            }
        } else {
            _currentitemindex = -1;
        }
        // 重建
        main_listLayout.removeAllViews();
        int row_id = 0;
        for (int x = 0; x < idlist.size(); ++x) {
            boolean selected = false;
            if (idlist.get(x) == selected_id)
                selected = true;
            addItemToTablelayout(main_listLayout, row_id++, x, selected);
            // When idlist is non-empty, exactly one row matches selected_id, so the index is
            // always set here.
            if (selected)
                _currentitemindex = x;
        }
        // 重新LoadFragment
        frag.loadFoodsByFtype(selected_id);
    }

    /**
     * Inflates one category row. The row and its three buttons all get the list index as their
     * view id, and the listeners recover it through v.getId(). The selected row is painted
     * steelblue with white text; other rows use the selector background. A 1-pixel dark gray
     * divider follows each row.
     */
    private void addItemToTablelayout(LinearLayout ll, int rowid, int now_index,
            boolean selected) {
        View dview = getLayoutInflater().inflate(R.layout.ftype_item, null);
        dview.setClickable(true); // 设置LinearLayout可以响应点击事件
        dview.setId(now_index); // 设置linearlayout id
        // A new listener instance per row, so each click reads its own row index from the view id.
        dview.setOnClickListener(new onFtypeItemClickListener());

        TextView tv = (TextView) dview.findViewById(R.id.tv_ftypeinfo);
        tv.setText(showstringlist.get(now_index));
        if (selected) {
            dview.setBackgroundColor(getResources().getColor(R.color.steelblue));
            tv.setTextColor(Color.WHITE);
        } else {
            dview.setBackground(getResources().getDrawable(
                    R.drawable.tablerowselector));
            tv.setTextColor(Color.BLACK);
        }

        ImageButton ib0 = (ImageButton) dview
                .findViewById(R.id.bt_topffrecommand);
        // The buttons share the row's index so the reorder listeners know which row was pressed.
        ib0.setId(now_index);
        ImageButton ib1 = (ImageButton) dview
                .findViewById(R.id.bt_downffrecommand);
        ib1.setId(now_index);
        ImageButton ib2 = (ImageButton) dview
                .findViewById(R.id.bt_upffrecommand);
        ib2.setId(now_index);
        ib0.setOnClickListener(new onRecommandTopCountsListener());
        ib1.setOnClickListener(new onRecommandDownCountsListener());
        ib2.setOnClickListener(new onRecommandUpCountsListener());
        ll.addView(dview);

        // 添加一条横线
        View dline_view = new View(this);
        dline_view.setBackgroundColor(Color.DKGRAY);
        ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dline_view.setLayoutParams(lineParams);
        ll.addView(dline_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_menu, menu);
        // Item 0 of add_menu is relabelled for adding a food; onOptionsItemSelected handles it
        // through its id R.id.addtion_item.
        menu.getItem(0).setTitle("添加菜品");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity and falls through to the superclass. The add item is consumed
        // here and delegated to the fragment, which adds to whichever category it is currently
        // showing.
        switch (item.getItemId()) {// Respond to the action bar's Up/Home button
        case android.R.id.home:
            finish();
            break;
        case R.id.addtion_item:
            if (-1 == _currentitemindex) {
                Toast.makeText(this, "请选择一个菜品分类", Toast.LENGTH_SHORT).show();
            } else {
                FoodFragment frag = (FoodFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.foodfragment);
                frag.addNewFood();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Linear count over all loaded foods whose ftypeid equals ft_id; returns 0 when none match or
     * the list is empty.
     */
    @SuppressWarnings("null")
    private int getCurrentTypeFoodCounts(int ft_id) {
        int counts = 0;
        // 从保存的数据中取出
        for (FoodItem f : GlobalVar.foodItems) {
            if (ft_id == f.getFtypeid()) {
                counts++;
            }
        }
        return counts;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only an OK result from the category editor reloads; cancel and other codes leave the
        // lists untouched.
        if (requestCode == REQUESTCODE_NEWFTYPE
                && resultCode == RESULT_NEWFTYPE_OKAY) {
            loadFoodTypesDatas();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes compared in onActivityResult against the request and result of the category editor.
     */
    public final static int REQUESTCODE_NEWFTYPE = 0;
    public final static int RESULT_NEWFTYPE_OKAY = 1;
    public final static int RESULT_NEWFTYPE_CANCEL = 2;

    /**
     * Deletes one category on the server. The progress dialog opens in onPreExecute and closes in
     * onPostExecute. A reply containing "success" counts as done; a null or any other reply shows
     * the failure toast. On success the local item is removed and the reload picks a new
     * selection, falling back to the first row.
     */
    private class DelFTypeToServerTask extends AsyncTask<String, Void, String> {
        private int _ftypeid = -1;

        public DelFTypeToServerTask(int ftypeid) {
            super();
            _ftypeid = ftypeid;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(FoodsManage.this, "正在删除数据...");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();
            if (result != null && result.contains("success")) {
                // 删除FTYPEID
                FtypeItem ft_item = GlobalVar.getFtypeItemByid(_ftypeid);
                if (ft_item != null) {
                    GlobalVar.ftypeItems.remove(ft_item);
                }
                loadFoodTypesDatas();
            } else
                Toast.makeText(FoodsManage.this, "数据删除失败?", Toast.LENGTH_SHORT)
                        .show();
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread and posts only params[0] to weburl_innpage; the reply string
            // goes to onPostExecute.
            return WebPostAndroidWorker.doInBackground(
                    WebPostAndroidWorker.weburl_innpage, params[0]);
        }
    }

    /**
     * Switches the selected category. It loads the fragment first, then redraws the rows with the
     * new highlight from the existing lists, without rereading GlobalVar.
     */
    private class onFtypeItemClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            _currentitemindex = v.getId();
            final int currentftypeid = idlist.get(_currentitemindex);
            // load add frgment
            FoodFragment frag = (FoodFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.foodfragment);
            // The fragment's category changes here, so a later loadFoodTypesDatas keeps this
            // selection.
            frag.loadFoodsByFtype(currentftypeid);
            // 重建
            main_listLayout.removeAllViews();
            int row_id = 0;
            for (int x = 0; x < idlist.size(); ++x) {
                boolean selected = false;
                if (idlist.get(x) == currentftypeid)
                    selected = true;
                addItemToTablelayout(main_listLayout, row_id++, x, selected);

            }
        }
    }

    /**
     * Swaps recommend values with the row above by sending each id with the other's value. With
     * ids [3,5] and recommends [1,2], pressing up on index 1 sends
     * ftypeid1=5&recommend1=1&ftypeid2=3&recommend2=2.
     */
    private class onRecommandUpCountsListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int currentindex = v.getId();
            int upindex = currentindex - 1;
            // The first row has nothing above it, so nothing is sent.
            if (upindex < 0)
                return;
            int id0 = idlist.get(currentindex);
            int rec0 = recommandlist.get(currentindex);
            int rec1 = recommandlist.get(upindex);
            int id1 = idlist.get(upindex);
            String posturlstr = "code=update-ftype-recommend&phone="
                    + GlobalVar.current_phone + "&ftypeid1=" + id0
                    + "&recommend1=" + rec1 + "&ftypeid2=" + id1
                    + "&recommend2=" + rec0;
            new UFtypeRecommendToServerTask().execute(posturlstr);
        }
    }

    /**
     * Mirror of the up listener, swapping with the row below.
     */
    private class onRecommandDownCountsListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int currentindex = v.getId();
            int downindex = currentindex + 1;
            // The last row has nothing below it.
            if (downindex >= recommandlist.size())
                return;
            int id0 = idlist.get(currentindex);
            int rec0 = recommandlist.get(currentindex);
            int rec1 = recommandlist.get(downindex);
            int id1 = idlist.get(downindex);
            String posturlstr = "code=update-ftype-recommend&phone="
                    + GlobalVar.current_phone + "&ftypeid1=" + id0
                    + "&recommend1=" + rec1 + "&ftypeid2=" + id1
                    + "&recommend2=" + rec0;
            new UFtypeRecommendToServerTask().execute(posturlstr);
        }
    }

    /**
     * Moves one category to the top by sending only its id with a value one below the first row's
     * value. If that value comes to 0, it becomes -1 instead, so 0 is never sent. A first value of
     * 1 sends -1; a first value of 5 sends 4. The second id and recommend go out empty.
     */
    private class onRecommandTopCountsListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int currentindex = v.getId();
            // Row 0 is already first, so nothing is sent.
            if (currentindex <= 0)
                return;
            int id0 = idlist.get(currentindex);
            int firstrec = recommandlist.get(0) - 1;
            if (0 == firstrec) {
                firstrec--;
            }
            String posturlstr = "code=update-ftype-recommend&phone="
                    + GlobalVar.current_phone + "&ftypeid1=" + id0
                    + "&recommend1=" + firstrec + "&ftypeid2=" + "&recommend2="
                    + "";
            new UFtypeRecommendToServerTask().execute(posturlstr);
        }
    }

    /**
     * Posts a recommend change and applies the reply, a JSON object with an "ftypes" array. Each
     * entry replaces the local FtypeItem with the same id, or is added if none exists. Replaced
     * items are appended to the end of GlobalVar.ftypeItems, and loadFoodTypesDatas walks that
     * list in order, so the displayed order follows it.
     */
    private class UFtypeRecommendToServerTask extends
            AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(FoodsManage.this, "正在保存数据...");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();
            // An empty reply skips parsing and shows the failure toast.
            if (result.length() > 0) {
                try {
                    JSONObject jo = (JSONObject) new JSONTokener(result).nextValue();
                    JSONArray ja = jo.getJSONArray("ftypes");
                    for (int x = 0; x < ja.length(); ++x) {
                        JSONObject o = ja.getJSONObject(x);
                        int id = o.getInt("id");
                        String name = o.getString("name");
                        int printtype = o.getInt("printertype");
                        String printerid = o.getString("printerid");
                        String info = o.getString("info");
                        int recommend = o.getInt("recommend");
                        int chuancaiptype = o.getInt("chuancaiptype");
                        String chuancaipid = o.getString("chuancaipid");

                        FtypeItem ftypeItem = new FtypeItem();
                        ftypeItem.setId(id);
                        ftypeItem.setName(name);
                        ftypeItem.setPrinttype(printtype);
                        ftypeItem.setPrinterid(printerid);
                        ftypeItem.setInfo(info);
                        ftypeItem.setRecommend(recommend);
                        ftypeItem.setChuancaipid(chuancaipid);
                        ftypeItem.setChuancaiptype(chuancaiptype);
                        FtypeItem ftItem = GlobalVar.getFtypeItemByid(id);
                        if (ftItem != null) {
                            // The old entry is removed before the new one is added, so each id
                            // appears only once in the list.
                            GlobalVar.ftypeItems.remove(ftItem);
                        }
                        GlobalVar.ftypeItems.add(ftypeItem);
                    }
                } catch (Exception e) {
                    Toast.makeText(FoodsManage.this, "数据保存失败?", Toast.LENGTH_SHORT)
                            .show();
                }
                loadFoodTypesDatas();
            } else
                Toast.makeText(FoodsManage.this, "数据保存失败?", Toast.LENGTH_SHORT)
                        .show();
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params) {
            return WebPostAndroidWorker.doInBackground(
                    WebPostAndroidWorker.weburl_innpage, params[0]);
        }
    }

    /**
     * Food pane, with its own parallel id, label and recommend lists for foods in _ftypeid. As a
     * static nested class it reaches the activity only through getActivity().
     */
    public static class FoodFragment extends Fragment {
        private List<Integer> idlist = new ArrayList<Integer>();
        private List<String> namelist = new ArrayList<String>();
        private List<Integer> recommandlist = new ArrayList<Integer>();
        /**
         * Category currently shown; -1 until the first loadFoodsByFtype.
         */
        private int _ftypeid = -1;
        private LinearLayout main_listLayout = null;
        /**
         * Captured in onCreateView and used by addItemToTablelayout, so rows can only be built
         * after the view has been created.
         */
        private LayoutInflater factory = null; // 转换View inflater

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            factory = inflater;
            View view = inflater.inflate(R.layout.foods, container,
                    false);
            main_listLayout = (LinearLayout) view
                    .findViewById(R.id.foods_list_layout);
            return view;
        }

        /**
         * Opens the food editor in add mode for the current category id. The result comes back to
         * this fragment's onActivityResult.
         */
        public void addNewFood() {
            Intent intent = new Intent(getActivity(), AUFoodActivity.class);
            intent.putExtra("addorupdate", true);
            intent.putExtra("ftypeid", _ftypeid);
            startActivityForResult(intent, REQUESTCODE_NEWFOOD);
        }

        public int getChooseFtypeid() {
            return _ftypeid;
        }

        /**
         * Reloads the current category; used after add, edit, delete and reorder.
         */
        public void loadFoodsByFtype() {
            loadFoodsByFtype(_ftypeid);
        }

        /**
         * Filters GlobalVar.foodItems to one category and refills the lists in global order. Each
         * label reads name, price and a discount label, for example "Tea (￥12.5, 可折扣)". A rebate
         * of exactly 100 gives the discountable label, and any other value gives the
         * non-discountable one.
         */
        public void loadFoodsByFtype(int ftypeid) {
            _ftypeid = ftypeid;
            idlist.clear();
            namelist.clear();
            recommandlist.clear();
            for (FoodItem fItem : GlobalVar.foodItems) {
                int this_ftypeid = fItem.getFtypeid();
                if (_ftypeid != this_ftypeid) // 不是处理的分类
                    continue;
                int id = fItem.getId();
                String name = fItem.getName();
                float price = fItem.getPrice();
                int rebate = fItem.getRebate();
                int recommend = fItem.getRecommend();
                String rebatestring = "可折扣";
                if (100 != rebate) {
                    rebatestring = "不可折扣";
                }
                idlist.add(id);
                recommandlist.add(recommend);
                namelist.add(name + " (￥" + price + ", " + rebatestring + ")");
            }
            // Set subtitle
            ActionBar actionBar = getActivity().getActionBar();
            // The subtitle shows how many foods this category holds, 0 included.
            actionBar.setSubtitle("此分类共 " + idlist.size() + " 份菜品");
            // 重建
            main_listLayout.removeAllViews();
            int row_id = 0;
            for (int x = 0; x < idlist.size(); ++x)
                addItemToTablelayout(main_listLayout, row_id++, x, false);
        }

        /**
         * Builds one food row the same way the activity builds a category row, with the index as
         * view id on the row and its three buttons. It has no highlight and uses a gray divider.
         */
        private void addItemToTablelayout(LinearLayout ll, int rowid,
                int now_index, boolean selected) {
            View dview = factory.inflate(R.layout.food_item, null);
            dview.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
            dview.setClickable(true); // 设置LinearLayout可以响应点击事件
            dview.setId(now_index); // 设置linearlayout id
            // Tapping a row opens the show/edit/delete chooser for that index.
            dview.setOnClickListener(new onFoodItemClickListener());

            TextView tv = (TextView) dview.findViewById(R.id.tv_foodinfo);
            tv.setText(namelist.get(now_index));
            ImageButton ib0 = (ImageButton) dview
                    .findViewById(R.id.bt_topffrecommand);
            ib0.setId(now_index);
            ImageButton ib1 = (ImageButton) dview
                    .findViewById(R.id.bt_downffrecommand);
            ib1.setId(now_index);
            ImageButton ib2 = (ImageButton) dview
                    .findViewById(R.id.bt_upffrecommand);
            ib2.setId(now_index);
            ib0.setOnClickListener(new onRecommandTopCountsListener());
            ib1.setOnClickListener(new onRecommandDownCountsListener());
            ib2.setOnClickListener(new onRecommandUpCountsListener());
            ll.addView(dview);
            // 添加一条横线
            View dline_view = new View(getActivity());
            dline_view.setBackgroundColor(Color.GRAY);
            ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            dline_view.setLayoutParams(lineParams);
            ll.addView(dline_view);
        }

        /**
         * Opens an HTTP connection, decodes the response stream into a Bitmap and closes the
         * stream. It returns null when the download fails with an IOException or the data cannot
         * be decoded. A malformed URL is only logged.
         */
        private Bitmap getBitmapFromServer(String imageUrl) {
            Bitmap bitmap = null;
            URL url = null;
            try {
                url = new URL(imageUrl);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Downloads a bitmap off the UI thread and sets it on the given ImageView, but only when
         * decoding succeeded.
         */
        private class SyncDownloadBitmapTask extends
                AsyncTask<String, Void, Bitmap> {
            private ImageView imageView = null;

            SyncDownloadBitmapTask(ImageView imgv) {
                super();
                imageView = imgv;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null)
                    imageView.setImageBitmap(result);
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                return getBitmapFromServer(params[0]);
            }
        }

        /**
         * Offers a three-item chooser for the tapped food. Choice 0 shows, 1 edits and 2 deletes,
         * so the order in R.array.show_delete_update2 must match these indexes.
         */
        private class onFoodItemClickListener implements OnClickListener {
            @Override
            public void onClick(View v) {
                final int currentposition = v.getId();
                new AlertDialog.Builder(getActivity())
                        .setItems(R.array.show_delete_update2,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        if (0 == which)
                                            showOneItem(currentposition);
                                        else if (1 == which)
                                            updateOneItem(currentposition);
                                        else if (2 == which)
                                            deleteOneItem(currentposition);
                                    }
                                }).create().show();
            }
        }

        /**
         * Re-reads the food from GlobalVar by id and returns silently if it is gone. Otherwise it
         * shows a dialog with its fields, sizes and tastes.
         */
        private void showOneItem(int currentposition) {
            int foodid = idlist.get(currentposition);
            FoodItem fItem = GlobalVar.getFoodItemByid(foodid);
            if (null == fItem)
                return;
            String codeid = fItem.getCodeid();
            String f_name = fItem.getName();
            float price = fItem.getPrice();
            String unit = fItem.getUnit();
            int rebate = fItem.getRebate();
            String helpcode = fItem.getHelpcode();
            String info = fItem.getInfo();
            String sizemodels = fItem.getSizemodels();
            String tastes = fItem.getTastes();

            String rebatestring = "可折扣";
            if (100 != rebate) {
                rebatestring = "不可折扣";
            }

            // Each decoded size becomes a "name：price" line.
            List<FoodGuige> fguiges = GlobalVar
                    .DecodeSizeModels(sizemodels);
            String guige_values = "";
            for (int x = 0; x < fguiges.size(); ++x) {
                FoodGuige fg = fguiges.get(x);
                guige_values += fg.getName();
                guige_values += "：";
                guige_values += fg.getPrice();
                guige_values += "\n";
            }

            // Tastes are joined with ';' after each one, so three tastes give "a;b;c;".
            List<String> tastes_list = GlobalVar.DecodeTastes(tastes);
            String tastes_string = "";
            for (int t = 0; t < tastes_list.size(); ++t) {
                tastes_string += tastes_list.get(t);
                tastes_string += ";";
            }

            String message_str = "编码：" + codeid + "\n";
            message_str += "单价：￥" + price + "\n";
            message_str += "单位：" + unit + "\n";
            message_str += "折扣：" + rebatestring + "\n";
            message_str += "助记码：" + helpcode + "\n";
            message_str += "描述：" + info + "\n\n";
            message_str += "[规格]：\n" + guige_values + "\n";
            message_str += "[做法口味]：\n" + tastes_string;

            new AlertDialog.Builder(getActivity()).setTitle(f_name)
                    .setMessage(message_str)
                    .setPositiveButton(R.string.okay, null).create().show();
        }

        /**
         * Deletes a food after one confirmation. Unlike category deletion, there is no local
         * precondition before the request goes out.
         */
        private void deleteOneItem(int currentposition) {
            final int foodid = idlist.get(currentposition);
            String name = namelist.get(currentposition);
            new AlertDialog.Builder(getActivity())
                    .setTitle("你是否确定删除 [" + name + "] 此菜品?")
                    .setPositiveButton(R.string.delete,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    String posturlstr = "code=del-food&phone="
                                            + GlobalVar.current_phone
                                            + "&foodid=" + foodid;
                                    new DelFoodToServerTask(foodid)
                                            .execute(posturlstr);
                                }
                            }).setNegativeButton(R.string.cancel, null)
                    .create().show();
        }

        /**
         * Opens the food editor in edit mode with only the food id, under the same request code as
         * add.
         */
        private void updateOneItem(final int currentposition) {
            final int foodid = idlist.get(currentposition);
            Intent intent = new Intent(getActivity(), AUFoodActivity.class);
            intent.putExtra("addorupdate", false); // add or update, cur is
                                                   // update
            intent.putExtra("foodid", foodid);
            startActivityForResult(intent, REQUESTCODE_NEWFOOD);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode,
                Intent data) {
            // Both branches need a non-null data Intent, so an OK code without data does not
            // reload. The two OK codes differ only in the toast they show.
            if (requestCode == REQUESTCODE_NEWFOOD
                    && resultCode == RESULT_NEWFOOD_OKAY && data != null) {
                Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
                loadFoodsByFtype();
            } else if (requestCode == REQUESTCODE_NEWFOOD
                    && resultCode == RESULT_UPDATEFOOD_OKAY && data != null) {
                Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
                loadFoodsByFtype();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Same flow as category deletion: success is judged by "success" in the reply, the local
         * food is removed, and the current category is reloaded.
         */
        private class DelFoodToServerTask extends
                AsyncTask<String, Void, String> {
            private int _foodid = -1;

            public DelFoodToServerTask(int foodid) {
                super();
                _foodid = foodid;
            }

            @Override
            protected void onPreExecute() {
                ProgressDialogUtil.showProgressDialog(getActivity(),
                        "正在删除数据...");
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result) {
                ProgressDialogUtil.dismiss();
                if (result != null && result.contains("success")) {
                    // 删除FOODID
                    FoodItem existFood = GlobalVar.getFoodItemByid(_foodid);
                    if (existFood != null) {
                        GlobalVar.foodItems.remove(existFood);
                    }
                    loadFoodsByFtype();
                } else
                    Toast.makeText(getActivity(), "数据删除失败?",
                            Toast.LENGTH_SHORT).show();
                super.onPostExecute(result);
            }

            @Override
            protected String doInBackground(String... params) {
                return WebPostAndroidWorker.doInBackground(
                        WebPostAndroidWorker.weburl_innpage, params[0]);
            }
        }

        /**
         * Swaps recommend values of this food and the one above. Ids [7,9] with recommends [4,6],
         * pressed on index 1, send foodid1=9&recommend1=4&foodid2=7&recommend2=6.
         */
        private class onRecommandUpCountsListener implements OnClickListener {
            @Override
            public void onClick(View v) {
                int currentindex = v.getId();
                int upindex = currentindex - 1;
                if (upindex < 0)
                    return;
                int id0 = idlist.get(currentindex);
                int rec0 = recommandlist.get(currentindex);
                int rec1 = recommandlist.get(upindex);
                int id1 = idlist.get(upindex);
                String posturlstr = "code=update-food-recommend&phone="
                        + GlobalVar.current_phone + "&foodid1=" + id0
                        + "&recommend1=" + rec1 + "&foodid2=" + id1
                        + "&recommend2=" + rec0;
                new UFoodRecommendToServerTask().execute(posturlstr);
            }
        }

        /**
         * Swaps with the food below; the last row does nothing.
         */
        private class onRecommandDownCountsListener implements OnClickListener {
            @Override
            public void onClick(View v) {
                int currentindex = v.getId();
                int downindex = currentindex + 1;
                if (downindex >= recommandlist.size())
                    return;
                int id0 = idlist.get(currentindex);
                int rec0 = recommandlist.get(currentindex);
                int rec1 = recommandlist.get(downindex);
                int id1 = idlist.get(downindex);
                String posturlstr = "code=update-food-recommend&phone="
                        + GlobalVar.current_phone + "&foodid1=" + id0
                        + "&recommend1=" + rec1 + "&foodid2=" + id1
                        + "&recommend2=" + rec0;
                new UFoodRecommendToServerTask().execute(posturlstr);
            }
        }

        /**
         * Sends this food alone with one less than the first row's value, turning 0 into -1. A
         * first value of 1 sends -1; a first value of 3 sends 2. Row 0 does nothing.
         */
        private class onRecommandTopCountsListener implements OnClickListener {
            @Override
            public void onClick(View v) {
                int currentindex = v.getId();
                if (currentindex <= 0)
                    return;
                int id0 = idlist.get(currentindex);
                int firstrec = recommandlist.get(0) - 1;
                if (0 == firstrec) {
                    firstrec--;
                }
                String posturlstr = "code=update-food-recommend&phone="
                        + GlobalVar.current_phone + "&foodid1=" + id0
                        + "&recommend1=" + firstrec + "&foodid2=" + "&recommend2="
                        + "";
                new UFoodRecommendToServerTask().execute(posturlstr);
            }
        }

        /**
         * Applies a "foods" array reply by replacing or adding each FoodItem by id. Null
         * sizemodels and tastes become empty strings. The display height is computed before the
         * item is stored.
         */
        private class UFoodRecommendToServerTask extends
                AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                ProgressDialogUtil.showProgressDialog(getActivity(), "正在保存数据...");
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result) {
                ProgressDialogUtil.dismiss();
                if (result.length() > 0) {
                    try {
                        JSONObject jo = (JSONObject) new JSONTokener(result).nextValue();
                        JSONArray ja = jo.getJSONArray("foods");
                        FoodItem foodItem;
                        for (int x = 0; x < ja.length(); ++x) {
                            JSONObject o = ja.getJSONObject(x);
                            int id = o.getInt("id");
                            String codeid = o.getString("code");
                            String f_name = o.getString("name");
                            int ftypeid = o.getInt("ftypeid");
                            float price = (float) o.getDouble("price");
                            String unit = o.getString("unit");
                            int rebate = o.getInt("rebate");
                            String helpcode = o.getString("helpcode");
                            int recommend = o.getInt("recommend");
                            String buildtime = o.getString("buildtime");
                            String info = o.getString("info");
                            String sizemodels = "";
                            if (!o.isNull("sizemodels"))
                                sizemodels = o.getString("sizemodels");
                            String tastes = "";
                            if (!o.isNull("tastes"))
                                tastes = o.getString("tastes");

                            foodItem = new FoodItem();
                            foodItem.setId(id);
                            foodItem.setCodeid(codeid);
                            foodItem.setName(f_name);
                            foodItem.setFtypeid(ftypeid);
                            foodItem.setPrice(price);
                            foodItem.setUnit(unit);
                            foodItem.setRebate(rebate);
                            foodItem.setHelpcode(helpcode);
                            foodItem.setRecommend(recommend);
                            foodItem.setBuildtime(buildtime);
                            foodItem.setInfo(info);
                            foodItem.setSizemodels(sizemodels);
                            foodItem.setTastes(tastes);
                            int imgheight = GlobalVar.getFoodItemShowHeight(
                                    getActivity(), foodItem);
                            foodItem.setHeight(imgheight);

                            FoodItem existFood = GlobalVar.getFoodItemByid(id);
                            if (existFood != null) {
                                // The guqing flag is carried over from the replaced item, because
                                // this parse does not read one.
                                foodItem.setGuqing(existFood.isGuqing());
                                GlobalVar.foodItems.remove(existFood);
                            }
                            GlobalVar.foodItems.add(foodItem);
                        }
                    } catch (Exception jsone) {
                        Toast.makeText(getActivity(), "数据保存失败?", Toast.LENGTH_SHORT)
                                .show();
                    }
                    loadFoodsByFtype();
                } else
                    Toast.makeText(getActivity(), "数据保存失败?", Toast.LENGTH_SHORT)
                            .show();
                super.onPostExecute(result);
            }

            @Override
            protected String doInBackground(String... params) {
                return WebPostAndroidWorker.doInBackground(
                        WebPostAndroidWorker.weburl_innpage, params[0]);
            }
        }

        /**
         * Request and result codes compared in this fragment's onActivityResult.
         */
        public final static int REQUESTCODE_NEWFOOD = 0;
        public final static int RESULT_NEWFOOD_OKAY = 1;
        public final static int RESULT_UPDATEFOOD_OKAY = 2;
    }
}
