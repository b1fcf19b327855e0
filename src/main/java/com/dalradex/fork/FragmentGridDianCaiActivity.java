/*
 * Runs the ordering screen of a point-of-sale app. TitlesFragment shows a list of food types
 * beside a grid of foods, and SelectFragment shows the selected seat's bill, with toolbar buttons
 * for seating, sending orders, payment, remarks and printing. Shared state lives mostly in static
 * GlobalVar fields: the selected seat, the choose list of not-yet-sent items, and the food, type
 * and seat lists. The activity and both fragments change those fields directly and then ask each
 * other to redraw through updateTitleSelect, updateSubTitle and showSeatBillFoods. Server calls
 * are AsyncTask subclasses that post a form string through WebPostAndroidWorker off the UI thread
 * and act on the reply, often by starting another task or a child screen. The activity and
 * SelectFragment start child screens with request code 4097 and pick the outcome by result code,
 * and a broadcast receiver pushes seat, bill, printer and stock changes from elsewhere in the app
 * into this screen.
 */
package com.dalradex.fork;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.readystatesoftware.viewbadger.BadgeView;
import com.dalradex.alipush.ActivityCollector;
import com.dalradex.alipush.SwyFragmentActivity;
import com.dalradex.function.ToggerView;
import com.dalradex.manager.AUFTypeActivity;
import com.dalradex.manager.AUFoodActivity;
import com.dalradex.manager.AUTaochanActivity;
import com.dalradex.manager.GuqingLand;
import com.dalradex.manager.MainManager;
import com.dalradex.print.AllPrintersState;
import com.dalradex.print.BluetoothPrinterConnect;
import com.dalradex.report.QueryBillActivity;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.BillItem;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.DownItem;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.FtypeItem;
import com.dalradex.structs.PayStructs;
import com.dalradex.structs.PaymentItem;
import com.dalradex.structs.SeatItem;
import com.dalradex.utils.GlideUtil;
import com.dalradex.utils.InstallationUtils;
import com.dalradex.utils.PreferenceUtils;
import com.dalradex.utils.ProgressDialogUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements SearchView.OnQueryTextListener so that typing in the search box fills
 * GlobalVar.findFoodItems and switches the food grid into its search state.
 */
public class FragmentGridDianCaiActivity extends SwyFragmentActivity implements SearchView.OnQueryTextListener{
    public static final String TAG = FragmentGridDianCaiActivity.class.getSimpleName();
    private SearchView mSearchView = null;
    private ImageButton ib_refreshbill = null;
    private BadgeView choosebadgemenu = null;
    private BadgeView printerbadgemenu = null;
    private BadgeView xdcounterbadgemenu = null;
    /**
     * Created with the activity so that onDestroy unregisters the same instance that
     * registerBoradcastReceiver registered.
     */
    private ServerBroadcastReceiver mBroadcastReceiver = new ServerBroadcastReceiver();
    private TextView tv_gotoxcxxiadan = null;
    private TextView tv_gotoguqing = null;
    private TextView tv_showprintstate = null;
    private TextView tv_gotomanage = null;
    private Button btn_choosedseat = null;
    private Button btn_downfood = null;
    private Button btn_exchangeseat = null;
    private Button btn_collipseseat = null;
    private Button btn_closebill = null;
    private Button btn_preprintbill = null;
    private Button btn_querybill = null;
    private Button openftypewindow = null;
    private Button btn_clearundownfood = null;
    private Button btn_remarksbill = null;
    private Button btn_paymentButton = null;
    private TextView tv_currentselectseat = null;
    /**
     * Number that goes with a quick-meal order. preparePaihaoForKuaichan resets it to empty at the
     * start of each checkout, then fills it from the dialog or from AskAutoPaihaoTask.
     * DownBillTask and PrintForKitchenBillTask send it, and uploadKuaichanBillDatas copies it into
     * the payment.
     */
    private String _paihaoString = "";
    /**
     * Payment returned by PaymentActivity under result 8209. It is kept so that
     * uploadKuaichanBillDatas can add the paihao to it after the quick-meal order has been sent
     * and printed.
     */
    private PayStructs _pStructs = null;
    /**
     * Whole-order remark typed through btn_remarksbill. It goes out with down-bill and
     * kitchen-print requests, and it is reset when a seat is chosen or closed and when an order
     * completes.
     */
    private String m_billremarksString = "";

    /**
     * Static so that the static nested TitlesFragment and its adapter can read it directly.
     * refreshUiSize reloads it from preferences.
     */
    private static int gridNumColumns = 4;
    /**
     * Pixel height for food photos in the grid, derived in refreshUiSize from the grid width and
     * the column count.
     */
    private static int photo_gridview_realheight = 0;
    /**
     * Grid display mode read from preferences. When it is 1 the grid shows a photo for each food
     * and the add tile uses the large image, otherwise photos are hidden.
     */
    private static int _sheet = 0;


    public FragmentGridDianCaiActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.fragment_diancai_support_grid);

        // Drops any items left in the shared choose list, so every visit to this screen starts
        // with nothing pending.
        GlobalVar.chooseItems.clear();


        // Loads the column count and photo height before LoadDatasForUi fills the grid, which
        // reads both values.
        refreshUiSize();

        mSearchView = (SearchView) findViewById(R.id.search_view);

        setupSearchView();
        mSearchView.setFocusable(false);
        // Closing the search returns the grid to the first food type. Returning false lets
        // SearchView also run its default close handling.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                TitlesFragment titleFrag = ( TitlesFragment ) getSupportFragmentManager().findFragmentById(R.id.titles);
                titleFrag.showDetails(0);

                mSearchView.clearFocus();

                return false;
            }
        });

        ib_refreshbill = (ImageButton) findViewById(R.id.ib_refreshbill);
        // Manual refresh: reloads the bill of the selected seat from the server.
        // SyncBillDataOnceTime does nothing when no seat is selected.
        ib_refreshbill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectFragment selectFrag = ( SelectFragment ) getSupportFragmentManager().findFragmentById(R.id.selected);
                selectFrag.SyncBillDataOnceTime();
            }
        });

        btn_downfood = (Button) findViewById(R.id.btn_downchoosefood);
        btn_downfood.setOnClickListener(new onWorkButtonClickListener());

        // The count badge on the order button exists only in "seat" mode. In other modes it stays
        // null, and refreshChooseNumberToggle checks for that.
        if (GlobalVar.business_model.equals("seat")) {
            choosebadgemenu = new BadgeView(this, btn_downfood);
            choosebadgemenu.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
        }

        tv_gotoxcxxiadan = (TextView) findViewById(R.id.tv_xcxxiadan);
        tv_gotoxcxxiadan.setOnClickListener(new onImageViewClickListener());

        // Badge that shows how many xiadan orders are waiting. RefreshXiadanTask updates it.
        xdcounterbadgemenu = new BadgeView(this, tv_gotoxcxxiadan);
        xdcounterbadgemenu.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);

        tv_gotoguqing = (TextView) findViewById(R.id.tv_gotoguqing);
        tv_gotoguqing.setOnClickListener(new onImageViewClickListener());

        tv_showprintstate = (TextView) findViewById(R.id.tv_showprintstates);
        tv_showprintstate.setOnClickListener(new onImageViewClickListener());
        // Badge that shows how many printers are offline. bluetoothcloudPrinterStateChange keeps
        // it current.
        printerbadgemenu = new BadgeView(this, tv_showprintstate);
        printerbadgemenu.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);

        tv_gotomanage = (TextView) findViewById(R.id.tv_gotomanage);
        tv_gotomanage.setOnClickListener(new onImageViewClickListener());

        btn_choosedseat = (Button) findViewById(R.id.btn_choosedseat);
        btn_choosedseat.setOnClickListener(new onWorkButtonClickListener());

        btn_exchangeseat = (Button) findViewById(R.id.btn_exchangeseat);
        btn_exchangeseat.setOnClickListener(new onWorkButtonClickListener());

        btn_collipseseat = (Button) findViewById(R.id.btn_colipseseats);
        btn_collipseseat.setOnClickListener(new onWorkButtonClickListener());

        btn_closebill = (Button) findViewById(R.id.btn_closedbill);
        btn_closebill.setOnClickListener(new onWorkButtonClickListener());

        btn_preprintbill = (Button) findViewById(R.id.btn_preprintbill);
        btn_preprintbill.setOnClickListener(new onWorkButtonClickListener());

        btn_querybill = (Button) findViewById(R.id.btn_querybill);
        btn_querybill.setOnClickListener(new onWorkButtonClickListener());

        openftypewindow = (Button) findViewById(R.id.btn_showbyftype);
        openftypewindow.setOnClickListener(new onWorkButtonClickListener());

        btn_clearundownfood = (Button) findViewById(R.id.btn_clearundownfood);
        btn_clearundownfood.setOnClickListener(new onWorkButtonClickListener());

        btn_remarksbill = (Button) findViewById(R.id.btn_remarksbill);
        btn_remarksbill.setOnClickListener(new onWorkButtonClickListener());

        btn_paymentButton = (Button) findViewById(R.id.btn_payment);
        btn_paymentButton.setOnClickListener(new onWorkButtonClickListener());

        tv_currentselectseat = (TextView) findViewById(R.id.tv_currentseatname);

        // Only the main device shows the host icon. Secondary devices also lose the xiadan and
        // printer-state entries just below, because those badges are refreshed only when
        // GlobalVar._is_maindevice is true.
        if(GlobalVar._is_maindevice){
            ImageView ivmaindevice = (ImageView) findViewById(R.id.iv_maindevice);
            Bitmap zhujibitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zhuji);
            ivmaindevice.setImageBitmap(zhujibitmap);
        }

        if (!GlobalVar._is_maindevice) {
            tv_gotoxcxxiadan.setVisibility(View.GONE);
            tv_showprintstate.setVisibility(View.GONE);
        }

        // In "kc" mode the seat with id -1000 is selected at once and the seat-related buttons are
        // hidden, so every order here goes through the quick-meal path that the toasts in this
        // class name 快餐.
        if(GlobalVar.business_model.equals("kc")){
            GlobalVar.select_seatitem = GlobalVar.getSeatItemByid(-1000);
            tv_currentselectseat.setText(GlobalVar.select_seatitem.getName());

            btn_choosedseat.setVisibility(View.GONE);
            btn_downfood.setVisibility(View.GONE);
            openftypewindow.setVisibility(View.GONE);
            btn_exchangeseat.setVisibility(View.GONE);
            btn_collipseseat.setVisibility(View.GONE);
            btn_closebill.setVisibility(View.GONE);
            btn_preprintbill.setVisibility(View.GONE);
        }


        // Runs after the "kc" hiding, so a staff restriction is applied on top of whatever that
        // mode already hid.
        unEnableFuwuyuanControls();

        registerBoradcastReceiver();

        //通知从机
        if(!GlobalVar._is_maindevice
                && GlobalVar.mainpos_login_state.compareTo("on") != 0){
            AlertDialog dlg = new android.app.AlertDialog.Builder(this)
                    .setTitle("主机离线")
                    .setMessage(getResources().getString(R.string.mainposloginoffpromit))
                    .setCancelable(true)
                    .setPositiveButton(R.string.okay, null)
                    .create();
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
        }

        // Posts the first data load to the main thread to run 100 ms after onCreate returns,
        // instead of running it inside onCreate.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                LoadDatasForUi();
            }}, 100);
    }

    /**
     * Restricts staff of type 1 who are not administrators: the stock, bill-query, close, exchange
     * and merge controls are hidden and payment is disabled. Other permission checks in this class
     * are made when a button is clicked.
     */
    private void unEnableFuwuyuanControls(){
        if ((!GlobalVar._is_administrator)) {
            if (1 == GlobalVar.staff_type) {
                //服务员
                tv_gotoguqing.setVisibility(View.GONE);

                btn_querybill.setVisibility(View.GONE);
                btn_closebill.setVisibility(View.GONE);
                btn_exchangeseat.setVisibility(View.GONE);
                btn_collipseseat.setVisibility(View.GONE);
                btn_paymentButton.setEnabled(false);
            }
        }
    }

    /**
     * Example: with gridvew_width 800, four columns and a horizontal spacing of 8 px, each photo
     * is 800/4 - 8 = 192 px high. The integer division drops any remainder.
     */
    private void refreshUiSize(){
        PreferenceUtils preferenceUtils = new PreferenceUtils(this);
        gridNumColumns = preferenceUtils.readFragmentGridColumns();
        _sheet = preferenceUtils.readDefaultSheet();

        int dimen = this.getResources().getDimensionPixelSize(R.dimen.gridview_horizontal_space);
        photo_gridview_realheight = GlobalVar.gridvew_width/gridNumColumns - dimen;
    }

    /**
     * Resets the toggle label that the openftypewindow handler reads as its state. Any redraw
     * through showSeatBillFoods therefore puts the bill view back into list mode.
     */
    private void gotoBillFlowUi(){
        openftypewindow.setText("分类查看");
    }

    /**
     * Picks how a quick-meal order gets its number. Paihao type 2 asks for a typed number, type 1
     * fetches one from the server, and any other value goes straight to PaymentActivity with an
     * empty number. Each route ends in PaymentActivity under request 4097, whose 8209 result
     * continues the checkout.
     */
    private void preparePaihaoForKuaichan(){
        _paihaoString = "";
        PreferenceUtils preferenceUtils = new PreferenceUtils(this);
        int addorupdate = preferenceUtils.readPaihaoType();

        if(2 == addorupdate){
            //写手工号
            final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            View paiharView = this.getLayoutInflater().inflate(R.layout.paihao, null);
            final EditText paihaoEditText = (EditText) paiharView.findViewById(R.id.et_paihao);
            paihaoEditText.setFocusable(true);

            // Forces the soft keyboard up so that the number can be typed as soon as the dialog
            // appears.
            imm.showSoftInput(paihaoEditText, InputMethodManager.SHOW_FORCED);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this)
                    .setTitle("牌号")
                    .setView ( paiharView)
                    .setCancelable(false)
                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        // OK stores the trimmed text, which may be empty, and moves on to payment.
                        // Cancel leaves the checkout, and the dialog cannot be dismissed by
                        // touching outside it.
                        public void onClick(DialogInterface arg0, int arg1){
                            _paihaoString = paihaoEditText.getText().toString().trim();

                            Intent intent = new Intent(FragmentGridDianCaiActivity.this,PaymentActivity.class);
                            startActivityForResult(intent, 4097);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
        else if(1 == addorupdate){
            //自动牌号
            _paihaoString = "auto";
            AskAutoPaihaoTask mAskAutoPaihaoTask = new AskAutoPaihaoTask();
            String addurl = "";
            mAskAutoPaihaoTask.execute(addurl);
        }
        else{
            Intent intent = new Intent(this,PaymentActivity.class);
            startActivityForResult(intent, 4097);
        }
    }

    /**
     * Opening another seat is refused while the choose list has items, with a different message
     * for the -1000 quick-meal seat. The current seat's floor id is passed so the chooser can open
     * on that floor.
     */
    public void startChooseNewSeat(){
        if (GlobalVar.chooseItems.size() > 0) {
            if (-1000 == GlobalVar.select_seatitem.getId()) {
                Toast.makeText(this, "快餐请先结账！", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "有未下单数据，请先下单！", Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent intent = new Intent(this, ChoosedSeatsActivity.class);

            if(GlobalVar.select_seatitem != null) {
                intent.putExtra("floorid", GlobalVar.select_seatitem.getFloorid());
            }

            startActivityForResult(intent, 4097);
        }
    }

    /**
     * Makes seatid the selected seat and resets everything tied to the previous one: the choose
     * list, the bill shown, and the remarks in both the field and the view. An unknown id returns
     * without changes.
     */
    void chooosedSeat(int seatid){
        SeatItem seatItem = GlobalVar.getSeatItemByid(seatid);
        if(seatItem == null){
            return;
        }

        GlobalVar.select_seatitem = seatItem;
        GlobalVar.chooseItems.clear();

        tv_currentselectseat.setText(seatItem.getName());

        SelectFragment selectFrag = ( SelectFragment ) getSupportFragmentManager().findFragmentById(R.id.selected);
        selectFrag.ClearDownBillList();
        m_billremarksString = "";
        selectFrag.SetRemarks("");

        updateSubTitle();
        // Redraws the badge and grid first, then starts an async reload of the bill. The bill list
        // is drawn again only if the server returns a non-empty reply.
        selectFrag.SyncBillDataOnceTime();
    }

    /**
     * Broadcasts the changebill action with the selected seat's codeid. This activity's own
     * receiver handles that action by reloading the bill when the codeid matches the selected
     * seat.
     */
    private void emitRequestBillSignal(){
        Intent mIntent = new Intent();
        mIntent.setAction("com.dalradex.broadcast.msg.changebill");
        mIntent.putExtra("seatcodeid", GlobalVar.select_seatitem.getCodeid());
        GlobalVar.applicationContext.sendBroadcast(mIntent);
    }

    /**
     * Final step after an order has been sent and, if required, printed: it clears the choose list
     * and remarks. The quick-meal seat only gets a message, while a real seat also asks for its
     * bill to be reloaded through emitRequestBillSignal.
     */
    private void completedDownBill(){
        GlobalVar.chooseItems.clear();
        m_billremarksString = "";

        SelectFragment selectFrag = ( SelectFragment ) getSupportFragmentManager().findFragmentById(R.id.selected);
        selectFrag.SetRemarks("");

        updateTitleSelect();

        if(-1000 == GlobalVar.select_seatitem.getId()){
            Toast.makeText(this,"快餐付款完成!",Toast.LENGTH_LONG).show();
        }
        else{
            emitRequestBillSignal();
            Toast.makeText(this,"下单完成!",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used by secondary devices, which ask the server to print the kitchen ticket. The bill string
     * is read here, before completedDownBill clears the choose list, and type 1 or 0 decides
     * whether PrintForKitchenBillTask goes on to the quick-meal payment or to completedDownBill.
     */
    private void uploadKitchenPrinterTask(int type){
        PrintForKitchenBillTask mPrintForKitchenBillTask = new PrintForKitchenBillTask(type);
        String addurl = "";
        mPrintForKitchenBillTask.execute(GlobalVar.select_seatitem.getCodeid(), GlobalVar.getXiadanBillString(),addurl);
    }


    /**
     * A bill with at least one sent round is closed through the full payment form built by
     * SelectFragment. An empty string makes CloseBillTask send a plain close-bill request instead.
     */
    void closeBill(boolean hadDown){
        CloseBillTask mCloseBillTask = new CloseBillTask();
        String addurl = "";

        if (hadDown) {
            SelectFragment selectFrag = ( SelectFragment ) getSupportFragmentManager().findFragmentById(R.id.selected);
            String paystring = selectFrag.getPayStringForCloseBill();
            mCloseBillTask.execute(paystring, addurl);
        }else{
            mCloseBillTask.execute("",addurl);
        }
    }

    /**
     * Empties the not-yet-sent items and redraws the badge, grid and bill list. Items already sent
     * to the server are not affected.
     */
    void clearUnDownFoodList(){
        GlobalVar.chooseItems.clear();
        updateTitleSelect();
    }

    /**
     * Marks the seat free locally. If it is the selected seat, the selection, choose list, bill
     * view and remarks are also cleared and the label returns to its default title. An unknown id
     * does nothing, not even the toast.
     */
    void closeSeat(int seatid){
        SeatItem seatItem = GlobalVar.getSeatItemByid(seatid);
        if(seatItem != null){
            seatItem.setState(0);

            if(GlobalVar.select_seatitem != null ){
                if(GlobalVar.select_seatitem.getId() == seatid){
                    GlobalVar.select_seatitem = null;
                    GlobalVar.chooseItems.clear();

                    tv_currentselectseat.setText("小调羹点餐");
                    SelectFragment selectFrag = ( SelectFragment ) getSupportFragmentManager().findFragmentById(R.id.selected);
                    selectFrag.ClearDownBillList();
                    m_billremarksString = "";
                    selectFrag.SetRemarks("");

                    updateTitleSelect();
                }
            }

            Toast.makeText(this,"桌位[" + seatItem.getName() + "]关闭!",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Swaps states only when the source seat is in state 1 and the target is in state 0. The
     * selection then moves to the target. When the states do not match, nothing changes locally
     * and no toast appears.
     */
    void exchangeSeat(int fromid,int toid){
        SeatItem fromSeatItem = GlobalVar.getSeatItemByid(fromid);
        SeatItem toSeatItem = GlobalVar.getSeatItemByid(toid);
        if(fromSeatItem.getState() == 1 && toSeatItem.getState() == 0) {
            fromSeatItem.setState(0);
            toSeatItem.setState(1);

            GlobalVar.select_seatitem = toSeatItem;
            tv_currentselectseat.setText(toSeatItem.getName());
            Toast.makeText(this, "桌位[" + fromSeatItem.getName() + "]与[" + toSeatItem.getName() + "]交换!",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs only when both seats are in state 1. The merged-in seat is set to 0 while the selected
     * seat keeps its state and stays selected.
     */
    void collipseSeat(int fromid,int coid){
        SeatItem fromSeatItem = GlobalVar.getSeatItemByid(fromid);
        SeatItem toSeatItem = GlobalVar.getSeatItemByid(coid);
        if(fromSeatItem.getState() == 1 && toSeatItem.getState() == 1) {
            toSeatItem.setState(0);
            updateTitleSelect();
            Toast.makeText(this, "桌位[" + toSeatItem.getName() + "]并入[" + fromSeatItem.getName() + "]!",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the search field expanded with no submit button. The platform's inner text field and
     * magnifier icon are found by resource name so that text can be white, the hint translucent
     * white and the icon the app's own.
     */
    private void setupSearchView() {
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);

        int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) mSearchView.findViewById(id);
        textView.setTextColor(Color.WHITE);
        textView.setHintTextColor(Color.parseColor("#4fffffff"));
        int magid = mSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView imageview = (ImageView) mSearchView.findViewById(magid);
        imageview.setImageResource(R.drawable.search);
    }

    /**
     * Rebuilds GlobalVar.findFoodItems on every keystroke. Empty text returns the grid to the
     * first type, while any other text fills the results and shows them as type index -1.
     * Returning true marks the change as handled.
     */
    public boolean onQueryTextChange(String newText) {
        GlobalVar.findFoodItems.clear();
        TitlesFragment titleFrag = ( TitlesFragment ) getSupportFragmentManager().findFragmentById(R.id.titles);
        if (titleFrag != null) {
            if (newText.isEmpty()) {
                titleFrag.showDetails(0);
            } else {
                // The query is lower-cased with the Chinese locale, and the codeid and helpcode
                // below are lower-cased the same way, so those two matches ignore case.
                String lwrQuery = newText.toLowerCase(Locale.CHINA);
                for (FoodItem fItem : GlobalVar.foodItems) {
                    // Foods of type 10000, which this class sends to the set-meal screens, are
                    // left out of the results unless GlobalVar.taochanPItem has state 1.
                    if (10000 == fItem.getFtypeid()){
                        if (1 != GlobalVar.taochanPItem.getState()){
                            continue;
                        }
                    }

                    boolean _isfound = false;
                    String content = "";
                    int position = content.indexOf(lwrQuery);
                    if (-1 != position) {
                        _isfound = true;
                    }

                    // A food is a hit when the query occurs anywhere in its codeid, name or
                    // helpcode. A food is added at most once, even when several fields match.
                    position = fItem.getCodeid().toLowerCase(Locale.CHINA).indexOf(lwrQuery);
                    if (-1 != position) {
                        _isfound = true;
                    }

                    position = fItem.getName().indexOf(lwrQuery);
                    if (-1 != position) {
                        _isfound = true;
                    }

                    position = fItem.getHelpcode().toLowerCase(Locale.CHINA).indexOf(lwrQuery);
                    if (-1 != position) {
                        _isfound = true;
                    }

                    if(_isfound) {
                        GlobalVar.findFoodItems.add(fItem);
                    }
                }

                titleFrag.showDetails(-1);
            }
        }
        return true;
    }

    /**
     * Returning false leaves submission to SearchView's default handling. Results already follow
     * each change of text.
     */
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus){
            Log.d(TAG,"onWindowFocusChanged, so refresh all ui");
            updateTitleSelect();
        }
    }

    /**
     * The badge shows the sum of all counts, not the number of entries. Two entries with counts 2
     * and 1.5 give 3.5, which is formatted through GlobalVar.getSmartF.
     */
    public void refreshChooseNumberToggle(){
        if(choosebadgemenu != null){
            if (GlobalVar.chooseItems.size() > 0){
                choosebadgemenu.show();
            }else{
                choosebadgemenu.hide();
            }

            float counts = 0.0f;

            for (int i = 0; i < GlobalVar.chooseItems.size(); i++) {
                ChooseItem chItem = GlobalVar.chooseItems.get(i);
                counts += chItem.getCounts();
            }
            String str = GlobalVar.getSmartF(counts);

            choosebadgemenu.setText(str);
        }
    }

    /**
     * Lighter refresh than updateTitleSelect: the badge and the grid badges only, while the bill
     * list is left as it is.
     */
    public void updateSubTitle(){
        refreshChooseNumberToggle();

        TitlesFragment titleFrag = ( TitlesFragment ) getSupportFragmentManager().findFragmentById(R.id.titles);
        titleFrag.refreshGridView();
    }

    /**
     * Full refresh of the badge, the food grid and the bill list. Use it after any change to the
     * choose list.
     */
    public void updateTitleSelect(){
        refreshChooseNumberToggle();

        TitlesFragment titleFrag = ( TitlesFragment ) getSupportFragmentManager().findFragmentById(R.id.titles);
        titleFrag.refreshGridView();

        SelectFragment selectFrag = ( SelectFragment ) getSupportFragmentManager().findFragmentById(R.id.selected);
        selectFrag.showSeatBillFoods();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Without it the receiver would keep a reference
        // to a destroyed activity.
        this.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // Reloads the xiadan count each time the activity comes back from the stopped state.
        refreshXiadanBills();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(4097 == requestCode && 8196 == resultCode){
            // Result 8196 with quit set logs the account out and ends the program. Otherwise
            // seats, settings or foods may have changed, so the screen reloads them.
            boolean quit = data.getBooleanExtra("quit",false);
            if(quit) {
                GlobalVar.applicationContext.clearLoginAccount();
                GlobalVar.applicationContext.brokenThisProgram();
            }else{
                SelectFragment selectFrag = ( SelectFragment ) getSupportFragmentManager().findFragmentById(R.id.selected);

                if(GlobalVar.select_seatitem != null){
                    // The selected seat is looked up again by id. If it is gone, the selection and
                    // lists are dropped; otherwise the fresh object replaces the old reference so
                    // that later changes go to the current list entry.
                    SeatItem TmpItem = GlobalVar.getSeatItemByid(GlobalVar.select_seatitem.getId());
                    if(TmpItem == null){
                        GlobalVar.select_seatitem = null;
                        GlobalVar.chooseItems.clear();

                        tv_currentselectseat.setText("小调羹点餐");
                        selectFrag.ClearDownBillList();
                    }else{
                        GlobalVar.select_seatitem = TmpItem;
                        tv_currentselectseat.setText(GlobalVar.select_seatitem.getName());
                    }
                }

                // Grid columns and display mode are read again because preferences may have
                // changed while the child screen was open.
                refreshUiSize();

                TitlesFragment titleFrag = ( TitlesFragment ) getSupportFragmentManager().findFragmentById(R.id.titles);
                titleFrag.loadFoodTypes();
                refreshChooseNumberToggle();
                selectFrag.showSeatBillFoods();
            }
        }else if(4097 == requestCode && 8240 == resultCode){
            // Result 8240 ends the program.
            GlobalVar.applicationContext.brokenThisProgram();
        }
        else if(4097 == requestCode && 8197 == resultCode){
            // Result 8197 returns the seat picked in ChoosedSeatsActivity. A missing extra gives
            // -1, which chooosedSeat ignores when no seat has that id.
            int workId = data.getIntExtra("selectid", -1);
            chooosedSeat(workId);
        }
        else if(4097 == requestCode && 8198 == resultCode){
            int workId = data.getIntExtra("toid", -1);
            // Result 8198 from ChangedSeatActivity: the target's codeid is sent to the server, and
            // the local swap in exchangeSeat happens only after a "success" reply.
            SeatItem toItem = GlobalVar.getSeatItemByid(workId);
            new ExchangeSeatTask(workId).execute(toItem.getCodeid());
        }
        else if(4097 == requestCode && 8225 == resultCode){
            int workId = data.getIntExtra("coid", -1);
            // Result 8225 from CollipseSeatActivity: same pattern as the exchange. The server
            // merges the seats first, then collipseSeat updates the states locally.
            SeatItem coItem = GlobalVar.getSeatItemByid(workId);
            new CollipseSeatTask(workId).execute(coItem.getCodeid());
        }
        else if(4097 == requestCode && 8209 == resultCode){
            // Result 8209 carries the payment. The quick-meal seat first sends its order with the
            // paid amount through DownBillTask. A real seat already has its items on the server,
            // so the payment and its food list go straight to PaymentCompleteDlg.
            _pStructs = (PayStructs) data.getSerializableExtra("payment");

            if(-1000 == GlobalVar.select_seatitem.getId()){
                new DownBillTask(_pStructs.paymoney).execute(GlobalVar.getXiadanBillString());
            }else{
                String paydownfoolist = data.getStringExtra("paydownfoodlist");
                uploadSeatBillDatas(_pStructs,paydownfoolist);
            }
        }
        else if(4097 == requestCode && 8208 == resultCode){
            // Result 8208 ends a payment: quick meals finish like a sent order, and a real seat is
            // closed.
            if(GlobalVar.select_seatitem != null ){
                if(-1000 == GlobalVar.select_seatitem.getId()){
                    completedDownBill();
                }
                else {
                    closeSeat(GlobalVar.select_seatitem.getId());
                }
            }
        }
        else if(4097 == requestCode && R.layout.askseat == resultCode){
            GlobalVar.applicationContext.brokenThisProgram();
        }
        else if(4097 == requestCode && R.layout.askdlg == resultCode){
            moveTaskToBack(true);
        }
        else if(4097 == requestCode && 8231 == resultCode){
            //直接点菜成功
            FoodItem foodItem = (FoodItem) data.getSerializableExtra("fooditem");
            AppendToChooseList(foodItem.getId(),foodItem.getPrice(),"","");
        }
        else if(4097 == requestCode && 8232 == resultCode){
            //选择规格接口
            int foodid = data.getIntExtra("foodid", 0);
            float price = data.getFloatExtra("price", 0.0f);
            String sizemodels = data.getStringExtra("sizemodels");
            String tastes = data.getStringExtra("tastes");
            AppendToChooseList(foodid, price, sizemodels, tastes);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent intent = new Intent(FragmentGridDianCaiActivity.this,AskingDialog.class);
            intent.putExtra("onlyshow",false);
            intent.putExtra("content", "关闭程序或退到后台？");
            startActivityForResult(intent,4097);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds one unit to the choose list. When getSampleChooseItem returns an entry for these
     * arguments, that entry's count goes up by 1. Otherwise a new entry starts with count 1, state
     * 0 and an empty practice. The full refresh follows in both cases.
     */
    public void AppendToChooseList(int foodid,float realprice,String sizemodels,String tastes) {
        FoodItem foodItem = GlobalVar.getFoodItemByid(foodid);

        ChooseItem choose = GlobalVar.getSampleChooseItem(foodid, realprice, sizemodels, tastes, "");
        if (null != choose) {
            choose.setCounts(choose.getCounts() + 1);
        }else{
            choose = new ChooseItem();
            choose.setFoodItem(foodItem);
            choose.setCounts(1.0f);
            choose.setPratice("");
            choose.setState(0);
            choose.setPrice(realprice);
            choose.setSizemodels(sizemodels);
            choose.setTastes(tastes);
            GlobalVar.chooseItems.add(choose);
        }

        updateTitleSelect();
    }

    /**
     * Decides what a tap on a food does. Sold-out foods are ignored, and set meals open
     * ChooseTaochanPanel the first time but only add units once an entry exists. Foods with sizes
     * or tastes open ChooseGuigePanel, and anything else is added at once.
     */
    public void ChooseCurrentFood(int foodid){
        FoodItem foodItem = GlobalVar.getFoodItemByid(foodid);

        if(foodItem.isGuqing()){
            return;
        }

        float realprice = foodItem.getPrice();

        if(10000 == foodItem.getFtypeid()){
            //套餐
            ChooseItem choose = GlobalVar.getSampleChooseItem(foodItem.getId(), realprice, "", "", "");

            if (null == choose) {
                //弹出套餐选择菜品
                Intent intent = new Intent(FragmentGridDianCaiActivity.this, ChooseTaochanPanel.class);
                intent.putExtra("fooditem", foodItem);
                startActivityForResult(intent, 4097);
            }else{
                AppendToChooseList(foodid, realprice, "", "");
            }
        }else{
            //如果有规格，弹出选择规格窗口
            if(foodItem.getSizemodels().length() > 0 || foodItem.getTastes().length() > 0){
                Intent intent = new Intent(FragmentGridDianCaiActivity.this, ChooseGuigePanel.class);
                intent.putExtra("fooditem", foodItem);
                startActivityForResult(intent, 4097);
            }
            else {
                AppendToChooseList(foodid, realprice, "", "");
            }
        }
    }

    /**
     * Removes every entry for the food, whatever its size, taste or price. Matches are gathered
     * first and removed together, because removing from an ArrayList while iterating it with
     * for-each throws ConcurrentModificationException.
     */
    public void LoseFromChooseList(int foodid){
        List<ChooseItem> deletelist = new ArrayList<ChooseItem>();

        for (ChooseItem scItem : GlobalVar.chooseItems) {
            if (foodid == scItem.getFoodItem().getId()) {
                deletelist.add(scItem);
            }
        }
        if(deletelist.size() > 0){
            GlobalVar.chooseItems.removeAll(deletelist);
            updateTitleSelect();
        }
    }

    /**
     * Last step of a quick-meal checkout: the paihao is copied into the stored payment and
     * PaymentCompleteDlg opens. With no stored payment nothing happens.
     */
    private void uploadKuaichanBillDatas(){
        if(_pStructs != null) {
            _pStructs.paihao = _paihaoString;

            Intent intent = new Intent(FragmentGridDianCaiActivity.this, PaymentCompleteDlg.class);

            intent.putExtra("payment", _pStructs);
            startActivityForResult(intent, 4097);
        }
    }

    /**
     * Opens PaymentCompleteDlg for a real seat with the payment and the food list that
     * PaymentActivity returned. Its 8208 result then closes the seat.
     */
    private void uploadSeatBillDatas(PayStructs pStructs,String str){
        Intent intent = new Intent(FragmentGridDianCaiActivity.this, PaymentCompleteDlg.class);

        intent.putExtra("payment", pStructs);
        intent.putExtra("foodlist",str);
        startActivityForResult(intent, 4097);
    }


    /**
     * Registers the receiver for this app's broadcast actions, marked not exported so it is not
     * reachable from other apps. A new action needs both an addAction entry here and a branch in
     * ServerBroadcastReceiver.
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.dalradex.broadcast.msg.statechange");
        myIntentFilter.addAction("com.dalradex.broadcast.msg.changebill");
        myIntentFilter.addAction("com.dalradex.broadcast.network.opened");
        myIntentFilter.addAction("com.dalradex.broadcast.msg.tryconnectprinter");
        myIntentFilter.addAction("com.dalradex.broadcast.msg.printerstatechange");
        myIntentFilter.addAction("com.dalradex.broadcast.msg.mainposstate");
        myIntentFilter.addAction("com.dalradex.broadcast.msg.guqingchange");
        myIntentFilter.addAction("com.dalradex.broadcast.msg.staffpermission");
        myIntentFilter.addAction("com.dalradex.broadcast.msg.xiadandownbill");

        //注册广播
        ContextCompat.registerReceiver(this, mBroadcastReceiver, myIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Runs on the main thread, so it can update views and start tasks directly. The actions are
     * compared as plain strings and at most one branch runs.
     */
    private class ServerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo("com.dalradex.broadcast.msg.statechange") == 0) {
                // A state change on the selected seat closes it locally first. All seat states are
                // then reloaded, whichever seat changed.
                int maybeseatid = intent.getIntExtra("maybeseatid", -1);
                if(GlobalVar.select_seatitem != null) {
                    if (GlobalVar.select_seatitem.getId() == maybeseatid) {
                        closeSeat(maybeseatid);
                    }
                }

                SyncSeatStateTask mSyncSeatStateTask = new SyncSeatStateTask();
                String url = "";
                mSyncSeatStateTask.execute(url);
            }else if (intent.getAction().compareTo("com.dalradex.broadcast.msg.changebill") == 0) {
                // Reloads the bill only when the broadcast's codeid equals the selected seat's
                // codeid. Changes on other seats are ignored here.
                String codeid = intent.getStringExtra("seatcodeid");

                if(GlobalVar.select_seatitem != null){
                    if(GlobalVar.select_seatitem.getCodeid().compareTo(codeid) == 0){
                        SelectFragment selectFrag = ( SelectFragment ) getSupportFragmentManager().findFragmentById(R.id.selected);
                        selectFrag.SyncBillDataOnceTime();
                    }
                }
            }
            else if(intent.getAction().compareTo("com.dalradex.broadcast.network.opened") == 0){
                // After the network comes back, seat states and the open bill are fetched again.
                SyncSeatStateTask mSyncSeatStateTask = new SyncSeatStateTask();
                String url = "";
                mSyncSeatStateTask.execute(url);

                if(GlobalVar.select_seatitem != null) {
                    SelectFragment selectFrag = ( SelectFragment ) getSupportFragmentManager().findFragmentById(R.id.selected);
                    selectFrag.SyncBillDataOnceTime();
                }
            }
            else if (intent.getAction().compareTo("com.dalradex.broadcast.msg.tryconnectprinter") == 0) {
                // Only the main device connects Bluetooth printers. ActivityCollector stops a
                // second BluetoothPrinterConnect screen from opening when one exists.
                if(GlobalVar._is_maindevice) {
                    int bprionterid = intent.getIntExtra("bprinterid", -1);
                    checkLinkBluetoothPrinter(bprionterid);
                }
            }
            else if (intent.getAction().compareTo("com.dalradex.broadcast.msg.printerstatechange") == 0) {
                bluetoothcloudPrinterStateChange();
            }
            else if (intent.getAction().compareTo("com.dalradex.broadcast.msg.mainposstate") == 0){
                // Shown through the application context, so the message does not depend on this
                // activity's window.
                String content = intent.getStringExtra("content");
                Toast.makeText(GlobalVar.applicationContext, content, Toast.LENGTH_LONG).show();
            }
            else if (intent.getAction().compareTo("com.dalradex.broadcast.msg.guqingchange") == 0){
                // The stock flags are updated in the shared food data, and the grid is redrawn so
                // sold-out foods show their red tag.
                String guqing = intent.getStringExtra("guqing");
                GlobalVar.updateAllFoodGuqingState(guqing);
                TitlesFragment titleFrag = (TitlesFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
                titleFrag.refreshGridView();
            }
            else if (intent.getAction().compareTo("com.dalradex.broadcast.msg.staffpermission") == 0){
                String staffcontent = intent.getStringExtra("staffcontent");
                // The staff-permission text is shown in its own ToastDialog screen.
                Intent staffintent = new Intent(FragmentGridDianCaiActivity.this, ToastDialog.class);
                staffintent.putExtra("content", staffcontent);
                startActivity(staffintent);
            }
            else if (intent.getAction().compareTo("com.dalradex.broadcast.msg.xiadandownbill") == 0){
                refreshXiadanBills();
            }
        }
    }

    /**
     * The printer id is passed through as the broadcast gave it, including the -1 used when the
     * extra was missing.
     */
    private void checkLinkBluetoothPrinter(int bprionterid){
        if(!ActivityCollector.isActivityExist(BluetoothPrinterConnect.class)){
            Intent intent = new Intent(this, BluetoothPrinterConnect.class);
            intent.putExtra("bprinterid",bprionterid);
            startActivity(intent);
        }
    }

    /**
     * Counts printers of both lists whose online value is not 1. Example: two Bluetooth printers
     * with one offline plus one offline printer in yprinterItems gives 2, and the badge shows "2".
     * Secondary devices skip this, since their badge entry is hidden.
     */
    private void bluetoothcloudPrinterStateChange(){
        if(GlobalVar._is_maindevice) {
            if(printerbadgemenu != null) {
                int counter = 0;
                for (int i = 0; i < GlobalVar.bprinterItems.size(); i++) {
                    if (1 != GlobalVar.bprinterItems.get(i).getOnline()) {
                        counter++;
                    }
                }

                for (int i = 0; i < GlobalVar.yprinterItems.size(); i++) {
                    if (1 != GlobalVar.yprinterItems.get(i).getOnline()) {
                        counter++;
                    }
                }

                if (counter > 0) {
                    printerbadgemenu.show();

                } else {
                    printerbadgemenu.hide();
                }

                printerbadgemenu.setText(String.valueOf(counter));
            }
        }
    }

    /**
     * Sets the state on the first seat with this id and stops. Ids with no seat are ignored.
     */
    private void matchStateToSeat(int seatid, int seatState) {
        for (SeatItem seatItem : GlobalVar.seatItems) {
            if (seatItem.getId() == seatid) {
                seatItem.setState(seatState);
                break;
            }
        }
    }

    /**
     * Shows a tip for as long as the stored flag is true. Only the neutral button saves false, so
     * closing or cancelling shows it again next time.
     */
    private void FriendlyPromit() {
        final PreferenceUtils preferenceUtils = new PreferenceUtils(this);
        boolean shou = preferenceUtils.readShowMeAgin();
        if(shou) {
            AlertDialog dlg = new android.app.AlertDialog.Builder(this)
                    .setTitle("友情提示")
                    .setMessage(getResources().getString(R.string.firendlypromitcontents))
                    .setCancelable(true)
                    .setNegativeButton(R.string.close, null)
                    .setNeutralButton(R.string.notshowmeagin, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preferenceUtils.saveShowMeAgin(false);
                        }
                    })
                    .create();
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
        }
    }

    /**
     * First data load, run once from the delayed post in onCreate. It starts the async seat-state
     * and xiadan requests, sets the printer badge, then fills the type list or warns that there
     * are no foods.
     */
    private void LoadDatasForUi() {
        //获得状态

        SyncSeatStateTask mSyncSeatStateTask = new SyncSeatStateTask();
        String url = "";
        mSyncSeatStateTask.execute(url);

        refreshXiadanBills();

        bluetoothcloudPrinterStateChange();

        // With no foods there is nothing to list, so the type list is not loaded and a dialog asks
        // the user to add foods first.
        if (GlobalVar.foodItems.size() <= 0) {
            android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(FragmentGridDianCaiActivity.this)
                    .setMessage("你的菜品数据为空，无法点菜，请去「后台-菜品」中添加吧!")
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            // 设置Cancelable(true)，表示点击空白部分或者按返回键会让对话框消失，同时会触发setOnCancelListener监听。
            // 这里我们再设置一个点击对话框以外区域对话框也消失。
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
            // The width is changed after show(), on the window the dialog created. Example: a 1920
            // px wide screen gives a 640 px dialog.
            WindowManager.LayoutParams p = dlg.getWindow().getAttributes();  //获取对话框当前的参值
            p.width = GlobalVar.screen_width/3;                  //宽度设置为屏幕的1/3
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dlg.getWindow().setAttributes(p);     //设置生效
        } else {
            TitlesFragment titleFrag = (TitlesFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
            if (titleFrag != null) {
                titleFrag.loadFoodTypes();
            }
        }

        // Administrators also get the tip dialog.
        if(GlobalVar._is_administrator){
            FriendlyPromit();
        }
    }

    /**
     * Only the main device shows the xiadan badge, so only it asks the server for the count.
     */
    private void refreshXiadanBills(){
        if(GlobalVar._is_maindevice){
            //异步获取小程序下单的数量
            RefreshXiadanTask xdtask = new RefreshXiadanTask();
            String url = "";
            xdtask.execute(url);
        }
    }

    /**
     * Right-hand panel for the selected seat. It shows the pending choose list above the rounds
     * already sent, edits and reverses sent items through server rebuilds, and holds the totals
     * that pre-printing and closing use. It casts its host to FragmentGridDianCaiActivity, so it
     * only works inside that activity.
     */
    public static class SelectFragment extends Fragment {
        private LinearLayout main_listLayout = null;
        private LayoutInflater factory = null;
        private TextView tv_promitView = null;
        private TextView tv_opentimeView = null;
        private TextView tv_remarksView = null;
        /**
         * Rounds already sent for the selected seat, in the order the server returned them. Its
         * indexes are encoded into row ids and reprint tags, so it must not change between drawing
         * and a click.
         */
        private List<DownItem> downbilllist = new ArrayList<DownItem>();
        /**
         * Totals of the sent rounds, set by LoadDownBillList. Money counts only items in state 1,
         * and counts leave out state -1.
         */
        public float _foodmoney = 0.0f;
        public float _foodcounts = 0.0f;

        public SelectFragment() {
            // 需要空的构造函数
        }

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
            // The inflater is kept because every later redraw inflates rows with it.
            factory = inflater;
            View layout = inflater.inflate(R.layout.select_food_list, container, false);

            main_listLayout = (LinearLayout) layout.findViewById(R.id.choose_list_layout);
            tv_promitView = (TextView) layout.findViewById(R.id.tv_promitlist);
            tv_opentimeView = (TextView) layout.findViewById(R.id.tv_opentime);
            tv_remarksView = (TextView) layout.findViewById(R.id.tv_remarks);

            // Opening time is shown only in "seat" mode.
            if (!GlobalVar.business_model.equals("seat")) {
                tv_opentimeView.setVisibility(View.GONE);
            }

            return layout;
        }

        /**
         * Rebuilds the panel: the toggle returns to list mode, the pending block comes first with
         * a 30 px spacer under it, and the sent rounds follow. The totals line is written by
         * whichever part runs last with something to show.
         */
        public void showSeatBillFoods(){
            FragmentGridDianCaiActivity mainFrag = ( FragmentGridDianCaiActivity )getActivity();
            mainFrag.gotoBillFlowUi();

            main_listLayout.removeAllViews();

            if(GlobalVar.chooseItems.size() > 0){
                LoadChooseList();

                View vsline = new View(getActivity());
                vsline.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,30));
                main_listLayout.addView(vsline);
            }

            LoadDownBillList();
        }

        /**
         * The pending items get ids 0, 1, 2… that match their positions in GlobalVar.chooseItems,
         * and the click and count listeners use those ids as indexes. The header is added only
         * when there is at least one item.
         */
        public void LoadChooseList() {
            LinearLayout itemsCanUsedeLeteLayout = null;
            View itemsdownflowView = null;

            itemsdownflowView = factory.inflate(R.layout.choosed_list_item, null);

            TextView ctv = (TextView) itemsdownflowView.findViewById(R.id.tv_choosename);
            ctv.setText("未下单菜品");

            itemsCanUsedeLeteLayout = (LinearLayout) itemsdownflowView.findViewById(R.id.tb_choosetable);

            int billid = 0;
            float modelfoodcounts = 0.0f;
            float modelpaymoney = 0.0f;

            for (ChooseItem chItem : GlobalVar.chooseItems) {
                addItemToTablelayout(itemsCanUsedeLeteLayout, billid, billid, chItem, false);
                modelfoodcounts += chItem.getCounts();
                // Pending totals add count times price. Example: 2 × 10 and 1 × 8 give 3 items and
                // 28, shown in yellow.
                modelpaymoney += chItem.getCounts() * chItem.getPrice();

                billid++;
            }

            if (billid > 0) {
                main_listLayout.addView(itemsdownflowView);

                tv_promitView.setTextColor(Color.YELLOW);

                if (GlobalVar.chooseItems.size() > 0) {
                    String counts = GlobalVar.getSmartF(modelfoodcounts);
                    String money = GlobalVar.getSmartF(modelpaymoney);
                    tv_promitView.setText("未下单共计：" + counts + " 份；" + money + " 元");
                }
            }
        }

        /**
         * One block for each sent round, created when that round's first item is reached, so
         * rounds with no items add nothing. This is also the only method that updates _foodmoney
         * and _foodcounts.
         */
        public void LoadDownBillList() {
            LinearLayout propertyLayout = null;
            View dlgView = null;

            float modelfoodcounts = 0.0f;
            float modelpaymoney = 0.0f;

            for (int i = 0; i < downbilllist.size(); i++) {
                DownItem downItem = downbilllist.get(i);

                int counter = 0;

                for (int x = 0; x < downItem.billlist.size(); x++) {
                    ChooseItem chItem = downItem.billlist.get(x);

                    if(counter == 0) {
                        dlgView = factory.inflate(R.layout.downed_list_item, null);

                        ImageButton ibrp = (ImageButton) dlgView.findViewById(R.id.ib_reprint);
                        // The tag holds the round's index in downbilllist, and
                        // OnRePrintIBClickListener reads it back with parseInt.
                        ibrp.setTag(i);
                        ibrp.setOnClickListener(new OnRePrintIBClickListener());

                        TextView ctv = (TextView) dlgView.findViewById(R.id.tv_chooseid);
                        // The round's id comes from the server, so the number shown need not match
                        // the index.
                        ctv.setText("第" + downItem.downid + "次下单");

                        ctv = (TextView) dlgView.findViewById(R.id.tv_choosetime);
                        // Shows characters 5 to 15 of downtime, so the value must be at least 16
                        // characters long.
                        ctv.setText(downItem.staffname + " " + downItem.downtime.substring(5,16));

                        propertyLayout = (LinearLayout) dlgView.findViewById(R.id.tb_choosetable);
                    }

                    // Encodes the round and the item in one view id. Example: round 2, item 5
                    // gives 2005, which OnHadTableRowClickListener splits back into 2005/1000 = 2
                    // and 2005%1000 = 5. This needs fewer than 1000 items in a round.
                    int itemid = i * 1000 + x;
                    addItemToTablelayout(propertyLayout, x, itemid, chItem, true);
                    counter++;

                    // Example: a state 1 item at 10 with count 2 adds 20 money and 2 items. A
                    // state 2 item with count 1 adds only the item, and a state -1 item adds
                    // nothing.
                    if(1 == chItem.getState()) {
                        modelpaymoney += chItem.getCounts() * chItem.getPrice();
                    }
                    if(-1 != chItem.getState()) {
                        modelfoodcounts += chItem.getCounts();
                    }
                }

                if(counter > 0) {
                    main_listLayout.addView(dlgView);
                }

            }

            // The green grand total, or the empty-bill message, is shown only when nothing is
            // pending. Otherwise the yellow pending line from LoadChooseList stays.
            if(GlobalVar.chooseItems.size() == 0) {
                if(downbilllist.size() > 0) {
                    tv_promitView.setTextColor(Color.GREEN);
                    String counts = GlobalVar.getSmartF(modelfoodcounts);
                    String money = GlobalVar.getSmartF(modelpaymoney);
                    tv_promitView.setText("共计：" + counts + " 份；" + money + " 元");
                }else{
                    tv_promitView.setTextColor(Color.YELLOW);
                    tv_promitView.setText(getResources().getString(R.string.nochoosepromit));
                }
            }

            // Stored even when the lists are empty, so totals from a previous seat do not reach
            // the pre-print or close requests.
            _foodmoney = modelpaymoney;
            _foodcounts = modelfoodcounts;
        }

        /**
         * Draws one bill row into listlayout with a 1 px divider below it. billid is the 1-based
         * number shown and itemid is the view id the click listeners decode. Pending rows can be
         * edited, while sent rows are coloured by state and only open the sent-row handler.
         */
        public void addItemToTablelayout(LinearLayout listlayout, int billid,int itemid, ChooseItem chItem, boolean isDown) {

            View c_item = factory.inflate(R.layout.choosebill_grid_item, null);
            c_item.setBackground(getResources().getDrawable(R.drawable.tablerowselector2));

            c_item.setClickable(true);
            c_item.setId(itemid);

            TextView index = (TextView) c_item.findViewById(R.id.tv_showbillitem_id);
            TextView name = (TextView) c_item.findViewById(R.id.tv_showbillitem_name);
            TextView counts = (TextView) c_item.findViewById(R.id.tv_showbillitem_counts);

            if (!isDown) {
                ImageButton downcounts = (ImageButton) c_item.findViewById(R.id.bt_downfcounts);
                // The minus and plus buttons take the same id as the row, so their listeners find
                // the same choose-list entry.
                downcounts.setId(itemid);
                ImageButton upcounts = (ImageButton) c_item.findViewById(R.id.bt_upfcounts);
                upcounts.setId(itemid);

                index.setTextColor(Color.RED);
                name.setTextColor(Color.RED);
                counts.setTextColor(Color.RED);

                c_item.setOnClickListener(new OnTableRowClickListener());

                downcounts.setOnClickListener(new onFoodDownCountsListener());
                upcounts.setOnClickListener(new onFoodUpCountsListener());
            } else {
                ImageButton downcounts = (ImageButton) c_item.findViewById(R.id.bt_downfcounts);
                downcounts.setId(itemid);
                downcounts.setVisibility(View.GONE);
                ImageButton upcounts = (ImageButton) c_item.findViewById(R.id.bt_upfcounts);
                upcounts.setId(itemid);
                upcounts.setVisibility(View.GONE);

                // Sent items in state -1 show in blue and items in state 2 in magenta. Other
                // states keep the layout's default colour.
                if(-1 == chItem.getState()){
                    index.setTextColor(Color.BLUE);
                    name.setTextColor(Color.BLUE);
                    counts.setTextColor(Color.BLUE);
                }
                else if(2 == chItem.getState()){
                    index.setTextColor(Color.MAGENTA);
                    name.setTextColor(Color.MAGENTA);
                    counts.setTextColor(Color.MAGENTA);
                }

                c_item.setOnClickListener(new OnHadTableRowClickListener());
            }

            index.setText(String.valueOf(billid + 1));
            // The label is the name followed by size and taste, each after a slash, and the
            // practice in brackets. Example: name A, size L, no taste and practice P give
            // "A/L[P]".
            String namestr = chItem.getFoodItem().getName();
            if(chItem.getSizemodels().length() > 0){
                namestr = namestr + "/" + chItem.getSizemodels();
            }
            if(chItem.getTastes().length() > 0){
                namestr = namestr + "/" + chItem.getTastes();
            }

            String praticestr = chItem.getPratice();
            if (praticestr.length() > 0) {
                namestr = namestr + "[" + praticestr + "]";
            }

            name.setText(namestr);

            String counts_str = "";

            // Sent rows show price times count and unit, with (退) for state -1 and (赠) for state
            // 2. Pending rows show only the count and unit.
            if(isDown){
                counts_str = "￥" + GlobalVar.getSmartF(chItem.getPrice()) + " * " +
                        GlobalVar.getSmartF(chItem.getCounts()) + " " + chItem.getFoodItem().getUnit();
                if (-1 == chItem.getState()) {
                    counts_str = counts_str + "(退)";
                }else if(2 == chItem.getState()){
                    counts_str = counts_str + "(赠)";
                }
            }
            else{
                counts_str = GlobalVar.getSmartF(chItem.getCounts()) + " " + chItem.getFoodItem().getUnit();
            }

            counts.setText(counts_str);

            listlayout.addView(c_item);

            View vsline = new View(getActivity());
            vsline.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            listlayout.addView(vsline);
        }

        /**
         * The server's round number is the index plus one. Example: row id 2005 gives index 2 and
         * RebuildOneFoodTask sends downid 3.
         */
        private void rebuildBillListString(int type, ChooseItem chItem, int posid) {
            int downid = posid / 1000;

            RebuildOneFoodTask mRebuildOneFoodTask = new RebuildOneFoodTask(type, chItem, downid);

            String url = "";
            mRebuildOneFoodTask.execute(url);
        }

        /**
         * Builds a slash-separated kitchen line with empty parts replaced by one space and paihao
         * fixed at -1, and queues it on the main device's jabber server as print type 3. Example:
         * food 7, count 1, price 12 with no extras give "7/1.0/ /-1/12.0/ / ".
         */
        private void printTuiFoodForKitchen(ChooseItem chItem){
            String seatcodeid = GlobalVar.select_seatitem.getCodeid();

            String praticestr = " ";
            int paihao = -1;
            String sizemodels = " ";
            String tastes = " ";

            if(chItem.getPratice().length() > 0){
                praticestr = chItem.getPratice();
            }
            if(chItem.getSizemodels().length() > 0){
                sizemodels = chItem.getSizemodels();
            }
            if(chItem.getTastes().length() > 0){
                tastes = chItem.getTastes();
            }

            String kitchenbillString = chItem.getFoodItem().getId() + "/" + chItem.getCounts() + "/" + praticestr + "/" + paihao
                    + "/" + chItem.getPrice() + "/" + sizemodels + "/" + tastes;

            if (null != GlobalVar.jabberserver) {
                GlobalVar.jabberserver.addKitchenPrintTask(kitchenbillString, seatcodeid,3,"",GlobalVar.staff_name,"");
                Log.d("ServeOneJabber", "一个退品厨房打印机任务投入到队列");
            }
        }

        /**
         * Parses the reply as a JSON array of rounds, each with id, downtime, staffname, remarks
         * and billstring. billstring is decoded into items by GlobalVar.DecodeBillFromXml. Any
         * failure leaves the list empty with a message, and the panel is redrawn in both cases.
         */
        public void ReadBillFromXml(String xml) {
            Log.d("ShowBillActivity", xml);

            downbilllist.clear();

            try {
                JSONArray jarray = (JSONArray) new JSONTokener(xml).nextValue();
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject jobj = jarray.getJSONObject(i);

                    DownItem downitem = new DownItem();

                    downitem.downid = jobj.getString("id");
                    downitem.downtime = jobj.getString("downtime");
                    downitem.staffname = jobj.getString("staffname");
                    downitem.remarks = jobj.getString("remarks");
                    downitem.billstring = jobj.getString("billstring");
                    List<ChooseItem> onelist = GlobalVar.DecodeBillFromXml(downitem.billstring);
                    downitem.billlist.addAll(onelist);

                    downbilllist.add(downitem);
                }
            } catch (Exception e) {
                Log.e("ShowBillActivity", "bill parse error", e);
                downbilllist.clear();
                Toast.makeText(getActivity(), "帐单数据解析失败?", Toast.LENGTH_SHORT).show();
            }

            showSeatBillFoods();
        }

        /**
         * The main device sends the pre-print job to its own queue. A secondary device posts the
         * same food list to the server with PrePrintBillTask.
         */
        public void PrePrintBill(){

            if(GlobalVar._is_maindevice) {
                preprintBill();
            }
            else {
                String billliststring = GlobalVar.getFoodListStringForBillList(downbilllist);
                PrePrintBillTask mPrePrintBillTask = new PrePrintBillTask();
                String addurl = "";
                mPrePrintBillTask.execute(billliststring, addurl);
            }
        }

        /**
         * Builds the payment form for closing without payment: the food list and the totals from
         * the last LoadDownBillList, zero money fields, zhekoulv 100, paytype -1 and state -2. The
         * seat name, food list and staff name are UTF-8 encoded, and the other values are used as
         * they are.
         */
        private String getPayStringForCloseBill(){
            String nowdt = GlobalVar.getCurrentFullDateTime();
            String seatName = GlobalVar.encodeUtf8(GlobalVar.select_seatitem.getName());
            int seatid = GlobalVar.select_seatitem.getId();
            String seatcodeid = GlobalVar.select_seatitem.getCodeid();

            String billliststring = GlobalVar.getFoodListStringForBillList(downbilllist);

            String postString = "code=payment&phone=" + GlobalVar.current_phone
                    + "&foodlist="+ GlobalVar.encodeUtf8(billliststring)
                    + "&foodcounts="+ String.valueOf(_foodcounts)
                    + "&paymoney="+ String.valueOf(_foodmoney)
                    + "&servicemoney="+ String.valueOf(0)
                    + "&clearmoney="+ String.valueOf(0)
                    + "&kouchumoney="+ String.valueOf(0)
                    + "&realpaymoney="+ String.valueOf(0)
                    + "&zhekoulv="+ String.valueOf(100)
                    + "&paytype="+ String.valueOf(-1)
                    + "&paydt="+ nowdt
                    + "&seatname="+ seatName
                    + "&seatid="+ String.valueOf(seatid)
                    + "&seatcodeid="+ seatcodeid
                    + "&cb="+ String.valueOf(0)
                    + "&state="+ String.valueOf(-2)
                    + "&staffname="+ GlobalVar.getUtf8StaffName()
                    + "&clientcode="+ (InstallationUtils.Id(getContext()));

            return postString;
        }

        /**
         * Builds a BillItem labelled "预打帐单" from the sent rounds and the stored totals and queues
         * it as bill print type 2. The confirmation appears only if a jabber server exists.
         */
        void preprintBill(){
            String billliststring = GlobalVar.getFoodListStringForBillList(downbilllist);

            String nowdt = GlobalVar.getCurrentFullDateTime();

            BillItem billItem = new BillItem();
            PaymentItem paymentItem = new PaymentItem();

            paymentItem.setBillid("预打帐单");
            paymentItem.setFoodlist(billliststring);

            // The amount due includes the seat's service money, and the real paid amount stays 0.
            // Example: food 58 and service 5 give 63.
            paymentItem.setPaymoney(_foodmoney + GlobalVar.select_seatitem.getServicemoney());
            paymentItem.setServicemoney(GlobalVar.select_seatitem.getServicemoney());
            paymentItem.setClearmoney(0.0f);
            paymentItem.setKouchumoney(0.0f);
            paymentItem.setRealpaymoney(0.0f);

            paymentItem.setPaydt(nowdt);
            billItem.setPaymentItem(paymentItem);
            billItem.setFoodcounts(_foodcounts);
            billItem.setSeatname(GlobalVar.select_seatitem.getName());
            billItem.setStaffname(GlobalVar.staff_name);

            if (null != GlobalVar.jabberserver) {
                GlobalVar.jabberserver.gotoBillPrintTask(getActivity(), billItem,2);
                Log.d("ServeOneJabber", "一个Server收银单打印机任务投入到队列");

                android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(getActivity())
                        .setMessage("帐单预打印任务已提交!")
                        .setPositiveButton(R.string.okay, null)
                        .create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
        }

        /**
         * Handles results from PracticeNewDialog. isdown tells a pending row from a sent row, and
         * itemid carries a choose-list index or an encoded round and item id. Sent rows are
         * changed only through a server rebuild.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (4097 == requestCode && 8200 == resultCode) {
                //改菜成功
                boolean isdown = data.getBooleanExtra("isdown",false);
                ChooseItem chItem = (ChooseItem) data.getSerializableExtra("choose");
                int itemid = data.getIntExtra("itemid", -1);

                if(isdown){
                    // Edit result 8200: a sent item is rebuilt on the server with type 0. A
                    // pending item has its count and practice copied onto the existing entry, and
                    // the new size, taste or price are not copied.
                    rebuildBillListString(0,chItem,itemid);
                }else{
                    if (itemid >= 0) {
                        ChooseItem origin = GlobalVar.chooseItems.get(itemid);
                        if (null != origin) {
                            origin.setCounts(chItem.getCounts());
                            origin.setPratice(chItem.getPratice());

                            showSeatBillFoods();
                        }
                    }
                }
            }
            else if (4097 == requestCode && 8215 == resultCode) {
                //删菜成功
                boolean isdown = data.getBooleanExtra("isdown",false);
                int itemid = data.getIntExtra("itemid", -1);

                // Delete result 8215 only applies to pending items, which are removed at their
                // index. Deleting a sent item is done through the return and gift results instead.
                if(!isdown){
                    if (itemid >= 0) {
                        ChooseItem origin = GlobalVar.chooseItems.get(itemid);
                        GlobalVar.chooseItems.remove(origin);

                        showSeatBillFoods();
                    }
                }
            }
            else if (4097 == requestCode && 8228 == resultCode) {
                //退菜
                boolean isdown = data.getBooleanExtra("isdown",false);
                ChooseItem chItem = (ChooseItem) data.getSerializableExtra("choose");
                int itemid = data.getIntExtra("itemid", -1);

                if(isdown) {
                    // Return result 8228 rebuilds with type 1, and the server reply then also
                    // sends the item to the kitchen as a return.
                    rebuildBillListString(1, chItem, itemid);
                }
            }
            else if (4097 == requestCode && 8229 == resultCode) {
                //赠送
                boolean isdown = data.getBooleanExtra("isdown",false);
                ChooseItem chItem = (ChooseItem) data.getSerializableExtra("choose");
                int itemid = data.getIntExtra("itemid", -1);

                if(isdown) {
                    // Gift result 8229 rebuilds with type 2.
                    rebuildBillListString(2, chItem, itemid);
                }
            }
            else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        /**
         * Does nothing without a selected seat. Otherwise the bill and the opening time are
         * fetched together by SyncBillTask.
         */
        public void SyncBillDataOnceTime(){
            if(GlobalVar.select_seatitem != null){
                SyncBillTask mtask = new SyncBillTask();
                String url = "";
                mtask.execute(url);
            }
        }

        /**
         * Only clears the data and the opening time. The caller redraws later through the bill
         * sync or showSeatBillFoods.
         */
        public void ClearDownBillList(){
            tv_opentimeView.setText("");
            downbilllist.clear();
        }
        //获得下单总次数
        public int HadDownFoodCounts(){
            // Number of sent rounds, not items. closeBill uses it to choose between the payment
            // form and the plain close request.
            return downbilllist.size();
        }

        /**
         * Blank remarks hide the line. Otherwise it shows with the "备注：" prefix.
         */
        public void SetRemarks(String remarks){
            if(remarks.length() > 0) {
                tv_remarksView.setText("备注：" + remarks);
                tv_remarksView.setVisibility(View.VISIBLE);
            }
            else{
                tv_remarksView.setText("");
                tv_remarksView.setVisibility(View.GONE);
            }
        }

        /**
         * Category view: the seat's bill is fetched as a single item list and drawn grouped by
         * food type.
         */
        public void showSeatBillFoodsByFType(){
            if(GlobalVar.select_seatitem != null) {
                SyncBillByFTypeTask mtask = new SyncBillByFTypeTask();
                String url = "";
                mtask.execute(url);
            }
        }

        /**
         * Builds one block for each entry of GlobalVar.ftypeItems in that order, so items whose
         * type is not in that list do not appear. Unlike LoadDownBillList, it leaves _foodmoney
         * and _foodcounts unchanged.
         */
        public void LoadDownbillByFType(List<ChooseItem> downbilllist) {

            main_listLayout.removeAllViews();

            int itemindex = 0;
            LinearLayout propertyLayout = null;
            View dlgView = null;

            float modelfoodcounts = 0.0f;
            float modelpaymoney = 0.0f;

            for(FtypeItem fItem : GlobalVar.ftypeItems){
                int _ftypeid = fItem.getId();

                int counter = 0;

                int index = 0;
                for(ChooseItem chItem : downbilllist) {
                    if (_ftypeid == chItem.getFoodItem().getFtypeid()) {
                        if(counter == 0) {
                            dlgView = factory.inflate(R.layout.choosed_list_item, null);

                            TextView ctv = (TextView) dlgView.findViewById(R.id.tv_choosename);
                            ctv.setText(fItem.getName());

                            propertyLayout = (LinearLayout) dlgView.findViewById(R.id.tb_choosetable);
                        }

                        // itemindex numbers the rows across all blocks for display. index is the
                        // item's position in the flat list and becomes the row's view id.
                        addItemToTablelayoutByFType(propertyLayout,itemindex,index,chItem);
                        counter++;
                        itemindex++;
                        if(1 == chItem.getState()) {
                            modelpaymoney += chItem.getCounts() * chItem.getPrice();
                        }
                        if(-1 != chItem.getState()) {
                            modelfoodcounts += chItem.getCounts();
                        }
                    }

                    index++;
                }

                if(counter > 0) {
                    main_listLayout.addView(dlgView);
                }
            }

            tv_promitView.setTextColor(Color.GREEN);
            String counts = GlobalVar.getSmartF(modelfoodcounts);
            String money = GlobalVar.getSmartF(modelpaymoney);
            tv_promitView.setText("共计：" + counts + " 份；" + money + " 元");
        }

        /**
         * Category rows look like sent rows, but no click listener is attached, so they cannot be
         * edited here.
         */
        public void addItemToTablelayoutByFType(LinearLayout listlayout,int dlgitemindex,int itemindex,ChooseItem chItem) {

            View c_item = factory.inflate(R.layout.choosebill_grid_item, null);
            c_item.setBackground(getResources().getDrawable(R.drawable.tablerowselector2));

            TextView index = (TextView) c_item.findViewById(R.id.tv_showbillitem_id);
            TextView name = (TextView) c_item.findViewById(R.id.tv_showbillitem_name);
            TextView counts = (TextView) c_item.findViewById(R.id.tv_showbillitem_counts);

            c_item.setClickable(true);
            c_item.setId(itemindex);

            if(-1 == chItem.getState()){
                index.setTextColor(Color.BLUE);
                name.setTextColor(Color.BLUE);
                counts.setTextColor(Color.BLUE);
            }
            else if(2 == chItem.getState()){
                index.setTextColor(Color.MAGENTA);
                name.setTextColor(Color.MAGENTA);
                counts.setTextColor(Color.MAGENTA);
            }

            ImageButton downcounts = (ImageButton) c_item.findViewById(R.id.bt_downfcounts);
            downcounts.setId(itemindex);
            downcounts.setVisibility(View.GONE);
            ImageButton upcounts = (ImageButton) c_item.findViewById(R.id.bt_upfcounts);
            upcounts.setId(itemindex);
            upcounts.setVisibility(View.GONE);

            index.setText(String.valueOf(dlgitemindex + 1));
            String namestr = chItem.getFoodItem().getName();
            if(chItem.getSizemodels().length() > 0){
                namestr = namestr + "/" + chItem.getSizemodels();
            }
            if(chItem.getTastes().length() > 0){
                namestr = namestr + "/" + chItem.getTastes();
            }
            String praticestr = chItem.getPratice();
            if (praticestr.length() > 0) {
                namestr = namestr + "[" + praticestr + "]";
            }
            name.setText(namestr);

            String counts_str = "￥" + GlobalVar.getSmartF(chItem.getPrice()) + " * " +
                    GlobalVar.getSmartF(chItem.getCounts()) + " " + chItem.getFoodItem().getUnit();
            if (-1 == chItem.getState()) {
                counts_str = counts_str + "(退)";
            }else if(2 == chItem.getState()){
                counts_str = counts_str + "(赠)";
            }

            counts.setText(counts_str);

            listlayout.addView(c_item);

            View vsline = new View(getActivity());
            vsline.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            listlayout.addView(vsline);

        }

        /**
         * Asks before reprinting one sent round. The main device queues it locally as kitchen type
         * 0 with the round's remarks, while a secondary device posts it with
         * RePrintKitchenBillTask.
         */
        public class OnRePrintIBClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                String temp = v.getTag().toString();
                int itemid = Integer.parseInt(temp);

                final DownItem downItem = downbilllist.get(itemid);

                android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(getActivity())
                        .setTitle("是否补打厨单？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1){
                                if(GlobalVar._is_maindevice) {
                                    if (null != GlobalVar.jabberserver) {
                                        GlobalVar.jabberserver.addKitchenPrintTask(downItem.billstring, GlobalVar.select_seatitem.getCodeid(),
                                                0,"",GlobalVar.staff_name,downItem.remarks);
                                        Log.d("ServeOneJabber", "一个Server厨房打印机任务投入到队列");
                                    }
                                }
                                else {
                                    RePrintKitchenBillTask mRePrintKitchenBillTask = new RePrintKitchenBillTask();
                                    String url = "";
                                    mRePrintKitchenBillTask.execute(GlobalVar.select_seatitem.getCodeid(), downItem.billstring, downItem.remarks, url);
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .setCancelable(false)
                        .show();
            }
        }

        /**
         * Handles a tap on a sent row. Non-administrators need staff type 0. Items in state 1 open
         * PracticeNewDialog for edit, return or gift, while gifted or returned items can only be
         * reverted after a confirmation.
         */
        public class OnHadTableRowClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                if(!GlobalVar._is_administrator
                        && 0 != GlobalVar.staff_type){
                    Toast.makeText(getActivity(),"没有权限!",Toast.LENGTH_LONG).show();
                    return;
                }
                // Splits the id written by LoadDownBillList back into the round index and the item
                // position within that round.
                int itemid = v.getId();
                int downid = itemid/1000;
                int x = itemid%1000;

                DownItem downItem = downbilllist.get(downid);
                final ChooseItem mChItem = downItem.billlist.get(x);
                if (null != mChItem) {
                    //退菜，或者改菜？
                    if (1 == mChItem.getState()) {
                        Intent intent = new Intent(getActivity(), PracticeNewDialog.class);

                        intent.putExtra("choose", mChItem);
                        intent.putExtra("isdown", true);
                        intent.putExtra("itemid", itemid);

                        startActivityForResult(intent, 4097);
                    }else{
                        String opName  = "赠送";
                        if(mChItem.getState() == -1){
                            opName = "退品";
                        }

                        final int myitemid = itemid;
                        new AlertDialog.Builder(getActivity(), R.style.customDialog)
                                .setTitle("是否取消" + opName + "？")
                                .setPositiveButton(R.string.btnstrok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                //撤回赠品
                                                int type = 22;
                                                if (mChItem.getState() == -1) {
                                                    //撤回退菜
                                                    type = 11;
                                                }
                                                rebuildBillListString(type, mChItem, myitemid);
                                            }
                                        }
                                )
                                .setNegativeButton(R.string.btnstrcancel, null)
                                .create().show();
                    }
                }
            }
        }

        /**
         * The row id is the entry's index in the choose list, and the edit dialog's result comes
         * back to SelectFragment.onActivityResult with that index.
         */
        public class OnTableRowClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                int _id = v.getId();
                ChooseItem chItem = GlobalVar.chooseItems.get(_id);
                if (null != chItem) {
                    Intent intent = new Intent(getActivity(), PracticeNewDialog.class);

                    intent.putExtra("choose", chItem);
                    intent.putExtra("isdown", false);
                    intent.putExtra("itemid", _id);

                    startActivityForResult(intent, 4097);
                }
            }
        }

        /**
         * Adds one to the count, then redraws the bill and the activity's badge and grid.
         */
        private class onFoodUpCountsListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                int _id = v.getId();
                ChooseItem chItem = GlobalVar.chooseItems.get(_id);
                if (null != chItem) {
                    chItem.setCounts(chItem.getCounts() + 1.0f);
                    showSeatBillFoods();
                    FragmentGridDianCaiActivity mainFrag = (FragmentGridDianCaiActivity) getActivity();
                    mainFrag.updateSubTitle();
                }
            }
        }

        /**
         * Lowers a count only while it is above 1. A count of 1 stays, and 1.5 becomes 0.5.
         */
        private class onFoodDownCountsListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                int _id = v.getId();
                ChooseItem chItem = GlobalVar.chooseItems.get(_id);
                if (null != chItem) {
                    float counts = chItem.getCounts();
                    if (counts > 1.0f) {
                        chItem.setCounts(counts - 1.0f);
                        showSeatBillFoods();
                        FragmentGridDianCaiActivity mainFrag = (FragmentGridDianCaiActivity) getActivity();
                        mainFrag.updateSubTitle();
                    }
                }
            }
        }

        /**
         * Secondary-device way to print a returned item: the kitchen line is built as in
         * printTuiFoodForKitchen and posted as print-tui. A null reply counts as failure.
         */
        private class PrintTuiTask extends AsyncTask<String, Void, String> {
            private String tuiString = "";
            private ChooseItem _chooseItem = null;

            public PrintTuiTask(ChooseItem chItem){
                _chooseItem = chItem;

                String praticestr = " ";
                int paihao = -1;
                String sizemodels = " ";
                String tastes = " ";

                if(_chooseItem.getPratice().length() > 0){
                    praticestr = _chooseItem.getPratice();
                }
                if(_chooseItem.getSizemodels().length() > 0){
                    sizemodels = _chooseItem.getSizemodels();
                }
                if(_chooseItem.getTastes().length() > 0){
                    tastes = _chooseItem.getTastes();
                }

                tuiString = _chooseItem.getFoodItem().getId() + "/" + _chooseItem.getCounts() + "/" + praticestr + "/" + paihao
                        + "/" + _chooseItem.getPrice() + "/" + sizemodels + "/" + tastes;
            }

            @Override
            protected void onPreExecute() {
                ProgressDialogUtil.showProgressDialog(getActivity(),"正在打印退品...");
            }

            @Override
            protected void onPostExecute(String result) {
                ProgressDialogUtil.dismiss();

                if (result == null) {
                    Toast.makeText(getActivity(), "打印请求失败?", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String posturl = WebPostAndroidWorker.weburl_dynamicpage;

                String postString = "code=print-tui&phone=" + GlobalVar.current_phone
                        + "&seatcodeid=" + GlobalVar.select_seatitem.getCodeid()
                        + "&tuistring=" + GlobalVar.encodeUtf8(tuiString)
                        + "&staffname="+ GlobalVar.getUtf8StaffName();

                return WebPostAndroidWorker.printerdoInBackground(posturl, postString, true);
            }
        }

        /**
         * Sends one item change for a sent round. A non-empty reply is the whole new bill, which
         * is parsed and redrawn. For type 1 the item is then printed as a return, on the main
         * device's queue or through the server.
         */
        private class RebuildOneFoodTask extends AsyncTask<String, Void, String> {
            private int _rebuildtype = 0;
            private ChooseItem _chooseItem = null;
            private int _downid = -1;

            public RebuildOneFoodTask(int type,ChooseItem chItem,int downid){
                _rebuildtype = type;
                _chooseItem = chItem;
                _downid = downid;
            }

            @Override
            protected void onPreExecute() {
                ProgressDialogUtil.showProgressDialog(getActivity(),"正在重构帐单...");
            }

            @Override
            protected void onPostExecute(String result) {
                ProgressDialogUtil.dismiss();

                if (result != null && result.length() > 0) {

                    ReadBillFromXml(result);

                    if (1 == _rebuildtype) {
                        if(GlobalVar._is_maindevice) {
                            printTuiFoodForKitchen(_chooseItem);
                        }
                        else {
                            PrintTuiTask mPrintTuiTask = new PrintTuiTask(_chooseItem);
                            String addurl = "";
                            mPrintTuiTask.execute(addurl);
                        }
                    }
                }else{
                    Toast.makeText(getActivity(), "重构帐单失败?", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String posturl = WebPostAndroidWorker.weburl_dynamicpage;
                // The item's count, practice, price, size and taste go with the type as istui.
                // Texts are UTF-8 encoded, and downid is 1-based as the server numbers rounds.
                String postString = "code=rebuild-one-food&phone=" + GlobalVar.current_phone +
                        "&seatcodeid=" + GlobalVar.select_seatitem.getCodeid()
                        + "&downid=" + (_downid + 1) + "&foodid=" + _chooseItem.getFoodItem().getId()
                        + "&counts=" + _chooseItem.getCounts() + "&istui=" + _rebuildtype
                        + "&practice=" + GlobalVar.encodeUtf8(_chooseItem.getPratice())
                        + "&price=" + _chooseItem.getPrice()
                        + "&sizemodels=" + GlobalVar.encodeUtf8(_chooseItem.getSizemodels())
                        + "&tastes=" + GlobalVar.encodeUtf8(_chooseItem.getTastes());

                return WebPostAndroidWorker.doInBackground(posturl, postString);
            }
        }

        /**
         * Secondary-device pre-print. It uses the stored totals and the seat's service money, and
         * only a reply of exactly "success" shows the confirmation.
         */
        private class PrePrintBillTask extends AsyncTask<String, Void, String> {

            @Override
            protected void onPreExecute() {
                ProgressDialogUtil.showProgressDialog(getActivity(),"正在提交预打印...");
            }

            @Override
            protected void onPostExecute(String result) {
                ProgressDialogUtil.dismiss();

                if (result != null && result.compareTo("success") == 0) {
                    android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(getActivity())
                            .setMessage("帐单预打印任务已提交!")
                            .setPositiveButton(R.string.okay, null)
                            .create();
                    dlg.setCanceledOnTouchOutside(true);
                    dlg.show();
                } else {
                    Toast.makeText(getActivity(), "打印请求失败?", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            protected void onCancelled() {
                super.onCancelled();

            }
            @Override
            protected String doInBackground(String... params) {
                String posturl = WebPostAndroidWorker.weburl_dynamicpage;

                String sname = "";
                String billstring = params[0];
                String urlbillstring = "";

                // The bill and the seat name are URL-encoded as UTF-8. A value not yet encoded
                // when an exception occurs stays empty and is sent that way.
                try {
                    urlbillstring = URLEncoder.encode(billstring,"utf-8");
                    sname = URLEncoder.encode(GlobalVar.select_seatitem.getName(),"utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String postString = "code=preprint-bill&phone=" + GlobalVar.current_phone +
                        "&seatname=" + sname
                        + "&billstring=" + urlbillstring
                        + "&foodcounts=" + _foodcounts
                        + "&foodmoney=" + _foodmoney
                        + "&servicemoney=" + GlobalVar.select_seatitem.getServicemoney()
                        + "&staffname="+ GlobalVar.getUtf8StaffName();

                return WebPostAndroidWorker.printerdoInBackground(posturl, postString,true);
            }
        }

        /**
         * Same two requests as SyncBillTask, except the bill comes from get-bill as one flat item
         * list and is drawn with LoadDownbillByFType. An empty reply leaves the current view in
         * place.
         */
        private class SyncBillByFTypeTask extends AsyncTask<String, Void, String> {
            private String seatopentime = null;

            @Override
            protected void onPostExecute(String result) {
                if(this.seatopentime != null && this.seatopentime.length() > 0){
                    tv_opentimeView.setText(this.seatopentime);
                }else{
                    tv_opentimeView.setText("");
                }

                if (result != null && result.length() > 0) {

                    main_listLayout.removeAllViews();

                    List<ChooseItem> downbilllist = GlobalVar.DecodeBillFromXml(result);

                    LoadDownbillByFType(downbilllist);
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String posturl = WebPostAndroidWorker.weburl_dynamicpage;
                String seatcodeid = GlobalVar.select_seatitem.getCodeid();
                String postString = "code=get-bill&phone=" + GlobalVar.current_phone + "&seatcodeid=" + seatcodeid;
                String sendUrl = WebPostAndroidWorker.doInBackground(posturl, postString);

                posturl = WebPostAndroidWorker.weburl_dynamicpage;
                int sid = GlobalVar.select_seatitem.getId();
                postString = "code=get-seat-opentime&phone=" + GlobalVar.current_phone + "&seatid=" + sid;
                this.seatopentime = WebPostAndroidWorker.doInBackground(posturl, postString);

                return sendUrl;
            }
        }

        /**
         * Arguments are the seat codeid, the round's bill string and its remarks. They are posted
         * as print-kitchen type 0 with an empty paihao.
         */
        private class RePrintKitchenBillTask extends AsyncTask<String, Void, String> {

            @Override
            protected void onPostExecute(String result) {
                if (result == null || result.compareTo("success") != 0) {
                    Toast.makeText(getActivity(), "打印请求失败?", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String posturl = WebPostAndroidWorker.weburl_dynamicpage;

                String seatid = params[0];
                String billstring = params[1];
                String remarks = params[2];
                String sname = GlobalVar.encodeUtf8(billstring);
                String postString = "code=print-kitchen&phone=" + GlobalVar.current_phone +
                        "&seatcodeid=" + seatid
                        + "&billstring=" + sname
                        + "&type=" + 0
                        + "&paihao="
                        + "&staffname="+ GlobalVar.getUtf8StaffName()
                        + "&remarks=" + GlobalVar.encodeUtf8(remarks);

                return WebPostAndroidWorker.printerdoInBackground(posturl, postString, true);
            }
        }

        /**
         * Two requests in a row in the background: the list of rounds, then the seat's opening
         * time. The time is always shown or cleared, while the list is parsed only if the first
         * reply is non-empty.
         */
        private class SyncBillTask extends AsyncTask<String, Void, String> {
            private String seatopentime = null;

            @Override
            protected void onPostExecute(String result) {
                if(this.seatopentime != null && this.seatopentime.length() > 0){
                    tv_opentimeView.setText(this.seatopentime);
                }else{
                    tv_opentimeView.setText("");
                }

                if (result != null && result.length() > 0) {
                    ReadBillFromXml(result);
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String posturl = WebPostAndroidWorker.weburl_dynamicpage;
                String seatcodeid = GlobalVar.select_seatitem.getCodeid();
                String postString = "code=get-bill-list&phone=" + GlobalVar.current_phone + "&seatcodeid=" + seatcodeid;
                String sendUrl = WebPostAndroidWorker.doInBackground(posturl, postString);

                posturl = WebPostAndroidWorker.weburl_dynamicpage;
                int sid = GlobalVar.select_seatitem.getId();
                postString = "code=get-seat-opentime&phone=" + GlobalVar.current_phone + "&seatid=" + sid;
                this.seatopentime = WebPostAndroidWorker.doInBackground(posturl, postString);

                return sendUrl;
            }
        }
    }

    /**
     * Left panel: the list shows the food types, and the GridView gv_pager, which belongs to the
     * activity's layout, shows foods of the chosen type or search results. Item taps call back
     * into FragmentGridDianCaiActivity.
     */
    public static class TitlesFragment extends ListFragment {
        private GridView gridView;
        private GridImageAdapter mAdapter;
        private List<FoodItem> foodItemList = new ArrayList<FoodItem>();
        private List<Integer> ftypeidlist = new ArrayList<Integer>();

        /**
         * Index of the chosen type in ftypeidlist, or -1 for search results. It is saved and
         * restored across recreation.
         */
        int mId = 0;// 默认为0，即定位在首页id为0的位置

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            if (savedInstanceState != null) {
                // Restore last state for checked position.
                mId = savedInstanceState.getInt("curChoice", 0);
            }

            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            getListView().setVerticalScrollBarEnabled(false);
            getListView().setBackgroundColor(getResources().getColor(R.color.oceanblue));

            // The grid is looked up in the activity's view tree, so it is available only after the
            // activity's layout exists, which onActivityCreated ensures.
            gridView = (GridView) getActivity().findViewById(R.id.gv_pager);
            gridView.setOnItemClickListener(new OnGridViewItemClickListener());
            gridView.setOnItemLongClickListener(new OnGridViewItemLongClickListener());

            mAdapter = new GridImageAdapter(getActivity());
            gridView.setAdapter(mAdapter);
        }

        /**
         * Fills the type list in GlobalVar.ftypeItems order, with ftypeidlist kept at the same
         * indexes. Administrators get an extra "+" entry at the end, and a saved index out of
         * range falls back to 0 before the grid is filled.
         */
        public void loadFoodTypes() {
            gridView.setNumColumns(gridNumColumns);
            ftypeidlist.clear();
            int i = 0;
            String[] FTypes = null;
            if (GlobalVar._is_administrator) {
                FTypes = new String[GlobalVar.ftypeItems.size() + 1];

                for (FtypeItem fItem : GlobalVar.ftypeItems) {
                    FTypes[i] = fItem.getName();
                    ftypeidlist.add(fItem.getId());
                    i++;
                }

                // The "+" entry sits at index ftypeItems.size(), which is the position
                // onListItemClick treats as add a type.
                FTypes[GlobalVar.ftypeItems.size()] = "+";
            } else {
                FTypes = new String[GlobalVar.ftypeItems.size()];

                for (FtypeItem fItem : GlobalVar.ftypeItems) {
                    FTypes[i] = fItem.getName();
                    ftypeidlist.add(fItem.getId());
                    i++;
                }
            }

            setListAdapter(new ArrayAdapter<String>(getActivity(),
                    R.layout.simple_list_item_checkable_1, android.R.id.text1, FTypes));

            // -1 is kept so the search view survives a reload. With five types, an index of 5 or
            // more becomes 0.
            int maxid = GlobalVar.ftypeItems.size();
            if (mId < -1 || mId >= maxid) {
                mId = 0;
            }

            showDetails(mId);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("curChoice", mId);
        }

        private void addDynamicNewFoodTypeItem() {
            Intent intentReg = new Intent(getActivity(), AUFTypeActivity.class);
            intentReg.putExtra("addorupdate", true);
            startActivityForResult(intentReg, 8226);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // For non-administrators the list has no entry at that position, so this branch is
            // reached only through the "+" entry.
            if (position == GlobalVar.ftypeItems.size()) {
                addDynamicNewFoodTypeItem();
            } else {
                showDetails(position);
            }
        }

        /**
         * Fills the grid with the foods of the selected type, or with the
         * search results when index is -1.
         */
        void showDetails(int index) {
            mId = index;

            // Search results from GlobalVar.findFoodItems, or every food whose type id is at this
            // index, followed by GlobalVar.addnewFoodItem when it is set.
            getListView().setItemChecked(mId, true);

            foodItemList.clear();

            if (-1 == mId) {
                // 搜索状态
                for (int i = 0; i < GlobalVar.findFoodItems.size(); i++) {
                    foodItemList.add(GlobalVar.findFoodItems.get(i));
                }
            } else {
                if (GlobalVar.ftypeItems.size() > 0) {
                    // This lookup needs index to be within ftypeidlist, which loadFoodTypes keeps
                    // by resetting invalid indexes.
                    int ftypeid = ftypeidlist.get(mId);

                    for (FoodItem fItem : GlobalVar.foodItems) {
                        if (ftypeid == fItem.getFtypeid()) {
                            foodItemList.add(fItem);
                        }
                    }
                    if(GlobalVar.addnewFoodItem != null){
                        foodItemList.add(GlobalVar.addnewFoodItem);
                    }
                }
            }

            refreshGridView();
        }

        /**
         * The adapter reads foodItemList and the shared choose counts when it draws, so this
         * redraw also updates the count badges.
         */
        public void refreshGridView() {
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // 8217 comes back from the add-food screens and redraws the current type. 8226 comes
            // back from the add-type screen: result 1 reloads the types, and result 2 only
            // redraws.
            if (requestCode == 8217 && resultCode == 1 && data != null) {
                showDetails(mId);
            } else if (requestCode == 8226 && resultCode == 1) {
                loadFoodTypes();
            } else if (requestCode == 8226 && resultCode == 2) {
                showDetails(mId);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        /**
         * Adapter over foodItemList. Rows are as tall as their tallest item, sold-out, size and
         * price text are coloured, a centred badge shows how many are chosen, and the add tile is
         * drawn separately.
         */
        private class GridImageAdapter extends BaseAdapter {
            private final Context mContext;
            private LayoutInflater factory = null;

            public GridImageAdapter(Context context) {
                mContext = context;
                factory = LayoutInflater.from(mContext);
            }

            @Override
            public int getCount() {
                return foodItemList.size();
            }

            @Override
            public Object getItem(int position) {
                return foodItemList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * Finds the row of position and returns the greatest item height in it. It starts from
             * WRAP_CONTENT, which is negative, so any height of 0 or more wins. Example: four
             * columns and position 6 check positions 4 to 7, stopping at the end of the list.
             */
            private int canWrapLine(int position) {
                int ret = LinearLayout.LayoutParams.WRAP_CONTENT;

                int idx = position / gridNumColumns;

                for (int i = 0; i < gridNumColumns; i++) {
                    int posit = idx * gridNumColumns;
                    if (posit + i >= foodItemList.size()) {
                        break;
                    }

                    FoodItem foodItem = foodItemList.get(posit + i);
                    if (foodItem.getHeight() > ret) {
                        ret = foodItem.getHeight();
                    }
                }

                return ret;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FoodItem foodItem = foodItemList.get(position);

                ViewHolder holder;
                // The add tile, with id Integer.MAX_VALUE, always gets a fresh view, so its
                // special images never end up on a recycled food tile.
                if (convertView == null || Integer.MAX_VALUE == foodItem.getId()) {
                    convertView = factory.inflate(R.layout.diancai_grid_fragment, null);
                    convertView.setId(foodItem.getId());

                    holder = new ViewHolder();
                    holder.markImageView = (ImageView) convertView.findViewById(R.id.news_picture);
                    holder.llfoodLayout = (LinearLayout) convertView.findViewById(R.id.ll_foodcontent);
                    holder.toggerView = (ToggerView) holder.llfoodLayout.findViewById(R.id.view_diancai);
                    holder.textnameView = (TextView) holder.llfoodLayout.findViewById(R.id.food_name);
                    holder.textpriceView = (TextView) holder.llfoodLayout.findViewById(R.id.food_price);

                    convertView.setTag(holder);
                } else {

                    // A recycled view takes the new food's id so that the id matches the food it
                    // now shows.
                    if (convertView.getId() != foodItem.getId()) {
                        convertView.setId(foodItem.getId());
                        Log.d("getViewgetViewgetView","convertView is okay!");
                    }

                    holder = (ViewHolder) convertView.getTag();
                }

                // Set meals of type 10000 use their own selector, other positive types the normal
                // one, and types of 0 or less get a transparent background.
                if(foodItem.getFtypeid() > 0) {
                    if(10000 == foodItem.getFtypeid()){
                        convertView.setBackgroundResource(R.drawable.popupselector_taochan);
                    }
                    else{
                        convertView.setBackgroundResource(R.drawable.popupselector);
                    }
                }
                else {
                    convertView.setBackgroundResource(R.color.transparent);
                }

                ImageView markImageView = holder.markImageView;

                // In photo mode the image height is set to the value from refreshUiSize. Otherwise
                // the image is hidden.
                if (1 == _sheet) {
                    markImageView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams para = markImageView.getLayoutParams();
                    para.height = photo_gridview_realheight;
                    markImageView.setLayoutParams(para);
                } else {
                    markImageView.setVisibility(View.GONE);
                }

                LinearLayout llfoodLayout = holder.llfoodLayout;
                // The text block's height follows the tallest item in its row, so tiles on one row
                // line up.
                llfoodLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, canWrapLine(position)));
                llfoodLayout.setBackgroundResource(R.color.transparent);

                TextView textnameView = holder.textnameView;
                String strname = foodItem.getName();
                textnameView.setText(strname);

                String numstr = "";
                int color = Color.WHITE;

                // Sold-out foods show a red tag and foods with sizes show a yellow count of sizes.
                // Other foods show price and unit in white.
                if(foodItem.isGuqing()){
                    color = Color.RED;
                    numstr = "[沽清]";
                }
                else if (foodItem.getSizemodels().length() > 0){
                    List<?> list = GlobalVar.DecodeSizeModels(foodItem.getSizemodels());
                    color = Color.YELLOW;
                    numstr = "[" + list.size() + "种规格]";
                }else{
                    numstr = "￥" + GlobalVar.getSmartF(foodItem.getPrice()) + "/" + foodItem.getUnit();
                }

                TextView textpriceView = holder.textpriceView;
                textpriceView.setTextColor(color);
                textpriceView.setText(numstr);

                ToggerView toggerView = holder.toggerView;
                // Each ToggerView gets its badge once, and it is kept across recycling.
                if (toggerView.getBadge() == null) {
                    BadgeView badge = new BadgeView(TitlesFragment.this.getActivity(), toggerView);
                    badge.setBadgePosition(BadgeView.POSITION_CENTER);
                    badge.setTextSize(12.0f);
                    badge.setText("");
                    toggerView.setBadge(badge);
                }

                // Chosen counts come from GlobalVar.hadChoosedCounts. When the count is zero the
                // badge and its view are hidden.
                float counts = GlobalVar.hadChoosedCounts(foodItem.getId());
                if ( counts > 0 ) {
                    String str = GlobalVar.getSmartF(counts);
                    toggerView.getBadge().setText(str);
                    toggerView.getBadge().show();
                    toggerView.setVisibility(View.VISIBLE);
                } else {
                    toggerView.getBadge().setText("");
                    toggerView.getBadge().hide();
                    toggerView.setVisibility(View.GONE);
                }

                // The add tile clears both texts and shows the large add image in photo mode or
                // the small one otherwise.
                if (foodItem.getId() == Integer.MAX_VALUE) {
                    textnameView.setText("");
                    textpriceView.setText("");

                    if (1 == _sheet) {
                        markImageView.setImageBitmap(null);
                        markImageView.setBackgroundResource(R.drawable.dyaddmax);
                    }else{
                        llfoodLayout.setBackgroundResource(R.drawable.dyaddmin);
                    }
                } else {
                    if (1 == _sheet) {
                        // The photo address is built from the server address, the account phone
                        // and the food id, and loaded through GlideUtil. The background is cleared
                        // first so the add image does not remain on this view.
                        String url = WebPostAndroidWorker._webserver_address + "/photos/p" + GlobalVar.current_phone + "/food" + foodItem.getId() + ".png";

                        markImageView.setBackgroundResource(R.color.transparent);
                        GlideUtil.loadImage(mContext, url, markImageView);
                    }
                }

                return convertView;
            }

            class ViewHolder {
                ToggerView toggerView;
                LinearLayout llfoodLayout;
                ImageView markImageView;
                TextView textnameView;
                TextView textpriceView;
            }
        }

        /**
         * Handles a tap on a grid tile. The add tile opens the set-meal or plain food editor for
         * the current type, with no selected seat the seat chooser opens, and otherwise the food
         * is chosen.
         */
        public class OnGridViewItemClickListener implements AdapterView.OnItemClickListener {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int _id = foodItemList.get((int) id).getId();
                if (Integer.MAX_VALUE == _id) {
                    // Uses mId as the type index, so during search, when mId is -1, this lookup
                    // does not find a type.
                    int ftypeid = ftypeidlist.get(mId);
                    if (10000 == ftypeid){
                        Intent intentReg = new Intent(getActivity(), AUTaochanActivity.class);
                        intentReg.putExtra("addorupdate", true);
                        intentReg.putExtra("ftypeid", 10000);
                        startActivityForResult(intentReg, 8217);
                    }else{
                        Intent intentReg = new Intent(getActivity(), AUFoodActivity.class);
                        intentReg.putExtra("addorupdate", true);
                        intentReg.putExtra("ftypeid", ftypeid);
                        startActivityForResult(intentReg, 8217);
                    }
                } else if(GlobalVar.select_seatitem == null) {
                    FragmentGridDianCaiActivity mainFrag = ( FragmentGridDianCaiActivity ) getActivity();
                    mainFrag.startChooseNewSeat();
                }else{
                    FragmentGridDianCaiActivity mainFrag = ( FragmentGridDianCaiActivity ) getActivity();
                    mainFrag.ChooseCurrentFood(_id);
                }
            }
        }

        /**
         * A long press on a food removes all of its pending entries, or opens the seat chooser
         * when no seat is selected. The add tile ignores long presses, and true stops a plain
         * click from following.
         */
        public class OnGridViewItemLongClickListener implements AdapterView.OnItemLongClickListener {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int _id = foodItemList.get((int) id).getId();
                if (Integer.MAX_VALUE != _id) {
                    if(GlobalVar.select_seatitem == null) {
                        FragmentGridDianCaiActivity mainFrag = ( FragmentGridDianCaiActivity ) getActivity();
                        mainFrag.startChooseNewSeat();
                    }else{
                        FragmentGridDianCaiActivity mainFrag = ( FragmentGridDianCaiActivity ) getActivity();
                        mainFrag.LoseFromChooseList(_id);
                    }
                }

                return true;
            }
        }
    }

    /**
     * One listener tells the toolbar buttons apart by view identity, so each new button needs its
     * own branch here. Permission checks are made at click time: non-administrators need staff
     * type 0.
     */
    private class onWorkButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == btn_choosedseat) {
                startChooseNewSeat();
            }
            else if(v == btn_closebill){
                if(GlobalVar.select_seatitem == null) {
                    return;
                }

                if(!GlobalVar._is_administrator
                        && 0 != GlobalVar.staff_type){
                    Toast.makeText(FragmentGridDianCaiActivity.this,"没有权限!",Toast.LENGTH_LONG).show();
                }else {

                    final android.app.AlertDialog.Builder alt_bld = new android.app.AlertDialog.Builder(FragmentGridDianCaiActivity.this);
                    alt_bld.setMessage("关闭此帐单，确定后当前的消费数据会丢失？但帐单会保存到服务器");
                    alt_bld.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SelectFragment selectFrag = (SelectFragment) getSupportFragmentManager().findFragmentById(R.id.selected);
                                    // Closing uses the full payment form only when at least one
                                    // round has been sent, as counted when the confirmation is
                                    // accepted.
                                    closeBill(selectFrag.HadDownFoodCounts() > 0);
                                }
                            }
                    );
                    alt_bld.setNegativeButton("取消", null);
                    alt_bld.setCancelable(true);
                    alt_bld.show();
                }
            }
            else if(v == btn_exchangeseat){
                if(GlobalVar.select_seatitem == null){
                    Toast.makeText(FragmentGridDianCaiActivity.this,"请先打开一个桌位!",Toast.LENGTH_SHORT).show();
                }
                else if(-1000 == GlobalVar.select_seatitem.getId()){
                    Toast.makeText(FragmentGridDianCaiActivity.this,"快餐不能换台!",Toast.LENGTH_SHORT).show();
                }
                else if(!GlobalVar._is_administrator
                        && 0 != GlobalVar.staff_type){
                    Toast.makeText(FragmentGridDianCaiActivity.this,"没有权限!",Toast.LENGTH_LONG).show();
                }
                else {
                    // Exchanging is refused without a selected seat and for the quick-meal seat.
                    // The chooser gets the current seat and floor, and its 8198 result continues
                    // in onActivityResult.
                    Intent intent = new Intent(FragmentGridDianCaiActivity.this, ChangedSeatActivity.class);
                    intent.putExtra("fromid", GlobalVar.select_seatitem.getId());
                    intent.putExtra("floorid", GlobalVar.select_seatitem.getFloorid());
                    startActivityForResult(intent, 4097);
                }
            }
            else if(v == btn_collipseseat){
                if(GlobalVar.select_seatitem == null){
                    Toast.makeText(FragmentGridDianCaiActivity.this,"请先打开一个桌位!",Toast.LENGTH_SHORT).show();
                }
                else if(-1000 == GlobalVar.select_seatitem.getId()){
                    Toast.makeText(FragmentGridDianCaiActivity.this,"快餐不能并台!",Toast.LENGTH_SHORT).show();
                }
                else if(!GlobalVar._is_administrator
                        && 0 != GlobalVar.staff_type){
                    Toast.makeText(FragmentGridDianCaiActivity.this,"没有权限!",Toast.LENGTH_LONG).show();
                }
                else {
                    // Merging follows the same checks as exchanging, and CollipseSeatActivity
                    // answers with 8225.
                    Intent intent = new Intent(FragmentGridDianCaiActivity.this, CollipseSeatActivity.class);
                    intent.putExtra("fromid", GlobalVar.select_seatitem.getId());
                    intent.putExtra("floorid", GlobalVar.select_seatitem.getFloorid());
                    startActivityForResult(intent, 4097);
                }
            }
            else if(v == openftypewindow){
                if(GlobalVar.select_seatitem == null){
                    return;
                }

                SelectFragment selectFrag = (SelectFragment) getSupportFragmentManager().findFragmentById(R.id.selected);
                // The button's own label is the toggle state: "分类查看" opens the category view and
                // "返回列表" returns to the list. showSeatBillFoods puts the label back to the first.
                if(openftypewindow.getText().toString().equals("分类查看")) {
                    selectFrag.showSeatBillFoodsByFType();
                    openftypewindow.setText("返回列表");
                }
                else{
                    selectFrag.showSeatBillFoods();
                    openftypewindow.setText("分类查看");
                }
            }
            else if(v == btn_clearundownfood){
                clearUnDownFoodList();
            }
            else if(v == btn_remarksbill){
                // The dialog starts with the current remark. OK updates both the stored string and
                // the visible line, and the dialog cannot be cancelled by touching outside.
                final EditText et = new EditText(FragmentGridDianCaiActivity.this);
                et.setText(m_billremarksString);

                new android.app.AlertDialog.Builder(FragmentGridDianCaiActivity.this)
                        .setTitle("请输入整单备注")
                        .setView(et)
                        .setIcon(R.drawable.android_make)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String str = et.getText().toString().trim();
                                SelectFragment selectFrag = ( SelectFragment ) getSupportFragmentManager().findFragmentById(R.id.selected);
                                selectFrag.SetRemarks(str);

                                m_billremarksString = str;
                            }
                        }).setNegativeButton("取消", null).setCancelable(false).show();
            }
            else if(v == btn_downfood){
                // Sending needs pending items and a real seat. If the seat is in state 1 the order
                // goes up with paymoney -1. For a seat in any other state this button closes the
                // seat locally instead.
                if (GlobalVar.chooseItems.size() > 0
                        && -1000 != GlobalVar.select_seatitem.getId()) {
                    if (1 == GlobalVar.select_seatitem.getState()) {
                        //下单
                        DownBillTask mDownBillTask = new DownBillTask(-1.0f);
                        mDownBillTask.execute(GlobalVar.getXiadanBillString());
                    } else {
                        //相当于关闭桌位
                        closeSeat(GlobalVar.select_seatitem.getId());
                    }
                }
            }
            else if(v == btn_paymentButton){
                if(GlobalVar.select_seatitem == null) {
                    return;
                }

                // The quick-meal seat pays for its pending items and goes through paihao selection
                // first. A real seat must have no pending items and goes straight to
                // PaymentActivity.
                if(-1000 == GlobalVar.select_seatitem.getId()){
                    //结账快餐
                    if(GlobalVar.chooseItems.size() > 0) {
                        if(!GlobalVar._is_administrator
                                && 0 != GlobalVar.staff_type){
                            Toast.makeText(FragmentGridDianCaiActivity.this,"没有权限!",Toast.LENGTH_LONG).show();
                        }else {
                            preparePaihaoForKuaichan();
                        }
                    }else{
                        Toast.makeText(FragmentGridDianCaiActivity.this,"先点选菜品!",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    if(GlobalVar.chooseItems.size() > 0){
                        Toast.makeText(FragmentGridDianCaiActivity.this,"有未下单菜品，请先下单!",Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if(!GlobalVar._is_administrator
                                && 0 != GlobalVar.staff_type){
                            Toast.makeText(FragmentGridDianCaiActivity.this,"没有权限!",Toast.LENGTH_LONG).show();
                        }else {
                            //结账
                            Intent intent = new Intent(FragmentGridDianCaiActivity.this, PaymentActivity.class);
                            startActivityForResult(intent, 4097);
                        }
                    }
                }
            }
            else if(v == btn_preprintbill){
                if(GlobalVar.select_seatitem == null) {
                    return;
                }

                // Pre-printing works from the sent rounds and totals held in SelectFragment.
                SelectFragment selectFrag = ( SelectFragment ) getSupportFragmentManager().findFragmentById(R.id.selected);
                selectFrag.PrePrintBill();
            }
            else if(v == btn_querybill){
                // Bill query is open to administrators and staff of type 0.
                if(!GlobalVar._is_administrator
                        && 0 != GlobalVar.staff_type){
                    Toast.makeText(FragmentGridDianCaiActivity.this,"没有权限!",Toast.LENGTH_LONG).show();
                }else {
                    Intent intent = new Intent(FragmentGridDianCaiActivity.this, QueryBillActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * The top-bar text entries. Management and stock return through onActivityResult with 4097,
     * while printer states and xiadan orders are opened without waiting for a result.
     */
    private class onImageViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == tv_gotomanage) {
                Intent intent = new Intent(FragmentGridDianCaiActivity.this, MainManager.class);
                startActivityForResult(intent, 4097);
            } else if(v == tv_showprintstate){
                Intent intent = new Intent(FragmentGridDianCaiActivity.this, AllPrintersState.class);
                startActivity(intent);
            } else if(v == tv_gotoguqing){
                Intent intent = new Intent(FragmentGridDianCaiActivity.this, GuqingLand.class);
                startActivityForResult(intent,4097);
            } else if(v == tv_gotoxcxxiadan){
                Intent intent = new Intent(FragmentGridDianCaiActivity.this, XcxXiadanForm.class);
                startActivity(intent);
            }
        }
    }


    /**
     * Fetches an automatic paihao. A non-empty reply becomes the number and opens PaymentActivity,
     * and an empty or null reply stops the checkout with a message.
     */
    private class AskAutoPaihaoTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(FragmentGridDianCaiActivity.this,"正在获取牌号...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            if (result != null && result.length() > 0) {
                _paihaoString = result;

                Intent intent = new Intent(FragmentGridDianCaiActivity.this,PaymentActivity.class);
                startActivityForResult(intent, 4097);
            }else{
                Toast.makeText(FragmentGridDianCaiActivity.this, "请求失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String posturl = WebPostAndroidWorker.weburl_dynamicpage;
            String postString = "code=get-auto-paihao&phone=" + GlobalVar.current_phone;

            return WebPostAndroidWorker.doInBackground(posturl, postString);
        }
    }

    /**
     * Secondary-device kitchen print. Arguments are the seat codeid and the raw bill string, and
     * the paihao and remarks are read from the activity's fields when the request is built. Only a
     * "success" reply continues the flow.
     */
    private class PrintForKitchenBillTask extends AsyncTask<String, Void, String> {
        private int _type = 0;

        public PrintForKitchenBillTask(int type){
            _type = type;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(FragmentGridDianCaiActivity.this,"正在打印厨单...");
        }

        /**
         * Type 1 goes on to the quick-meal payment dialog, and any other type completes a seat
         * order.
         */
        private void gotoNextWork(){
            if(1 == _type){
                uploadKuaichanBillDatas();
            }
            else{
                completedDownBill();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            if (result != null && result.compareTo("success") == 0) {
                gotoNextWork();
            } else {
                Toast.makeText(FragmentGridDianCaiActivity.this, "打印请求失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String posturl = WebPostAndroidWorker.weburl_dynamicpage;

            String seatcodeid = params[0];
            String billstring = GlobalVar.encodeUtf8(params[1]);
            String postString = "code=print-kitchen&phone=" + GlobalVar.current_phone +
                    "&seatcodeid=" + seatcodeid
                    + "&billstring=" + billstring
                    + "&type=" + _type
                    + "&paihao=" + GlobalVar.encodeUtf8(_paihaoString)
                    + "&staffname=" + GlobalVar.getUtf8StaffName()
                    + "&remarks=" + GlobalVar.encodeUtf8(m_billremarksString);

            return WebPostAndroidWorker.printerdoInBackground(posturl, postString, false);
        }
    }

    /**
     * Sends the pending items as one round with paihao, remarks and staff name, then chooses how
     * the kitchen is told. The quick-meal seat continues to payment and a real seat ends in
     * completedDownBill.
     */
    private class DownBillTask extends AsyncTask<String, Void, String> {
        /**
         * -1 for a seat order sent before payment. For the quick-meal seat it holds the paid
         * amount from PayStructs.
         */
        private float m_paymoney = -1.0f;

        public DownBillTask(float paymoney){
            m_paymoney = paymoney;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(FragmentGridDianCaiActivity.this,"正在提交数据...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            if (result != null && result.compareTo("success") == 0) {
                //下单完成，并通知服务
                if(-1000 == GlobalVar.select_seatitem.getId()){
                    refreshXiadanBills();

                    //--------打印厨单------
                    PreferenceUtils preferenceUtils = new PreferenceUtils(FragmentGridDianCaiActivity.this);
                    boolean kitchensign = preferenceUtils.readKcPrintKitchenSwitchState();
                    if(kitchensign) {

                        if(GlobalVar._is_maindevice) {
                            //mainpos
                            if (null != GlobalVar.jabberserver) {
                                GlobalVar.jabberserver.addKitchenPrintTask(GlobalVar.getXiadanBillString(), GlobalVar.select_seatitem.getCodeid(),
                                        1, _paihaoString,GlobalVar.staff_name,m_billremarksString);
                                Log.d("ServeOneJabber", "一个Server厨房打印机任务投入到队列");
                            }

                            uploadKuaichanBillDatas();
                        }
                        else{
                            uploadKitchenPrinterTask(1);
                        }
                    }
                    else {
                        uploadKuaichanBillDatas();
                    }
                }else {
                    // Seat order: the main device queues kitchen type 0 before completedDownBill
                    // clears the choose list. A secondary device calls completedDownBill only
                    // after its print request succeeds.
                    if(GlobalVar._is_maindevice) {
                        //mainpos
                        if (null != GlobalVar.jabberserver) {
                            GlobalVar.jabberserver.addKitchenPrintTask(GlobalVar.getXiadanBillString(), GlobalVar.select_seatitem.getCodeid(),
                                    0, "",GlobalVar.staff_name, m_billremarksString);
                            Log.d("ServeOneJabber", "一个Server厨房打印机任务投入到队列");
                        }

                        completedDownBill();
                    }
                    else{
                        uploadKitchenPrinterTask(0);
                    }

                }
            } else {
                Toast.makeText(FragmentGridDianCaiActivity.this, "下单失败?", Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected String doInBackground(String... params) {
            String posturl = WebPostAndroidWorker.weburl_dynamicpage;

            String billstring = params[0];

            String strbilldlg = GlobalVar.encodeUtf8(billstring);
            String postString = "code=down-bill&phone=" + GlobalVar.current_phone +
                    "&seatcodeid=" + GlobalVar.select_seatitem.getCodeid() + "&billstring=" + strbilldlg
                    + "&paihao=" + GlobalVar.encodeUtf8(_paihaoString) + "&paymoney=" + m_paymoney
                    + "&staffname=" + GlobalVar.getUtf8StaffName()
                    + "&remarks=" + GlobalVar.encodeUtf8(m_billremarksString);

            return WebPostAndroidWorker.doInBackground(posturl, postString);
        }
    }

    /**
     * Argument is the codeid of the seat being merged in. The selected seat's id and codeid are
     * read when the request is built, so the selection must not change while it runs.
     */
    private class CollipseSeatTask extends AsyncTask<String, Void, String> {
        private int _coid = -1;

        public CollipseSeatTask(int coid){
            _coid = coid;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(FragmentGridDianCaiActivity.this,"正在合并桌位...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            if (result != null && result.compareTo("success") == 0) {

                collipseSeat(GlobalVar.select_seatitem.getId(), _coid);
                SelectFragment selectFrag = ( SelectFragment ) getSupportFragmentManager().findFragmentById(R.id.selected);
                selectFrag.SyncBillDataOnceTime();
            } else {
                Toast.makeText(FragmentGridDianCaiActivity.this, "并台失败?", Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected String doInBackground(String... params) {
            String posturl = WebPostAndroidWorker.weburl_dynamicpage;

            String coID = params[0];
            int fromid = GlobalVar.select_seatitem.getId();
            String postString = "code=collipse-seat&phone=" + GlobalVar.current_phone +
                    "&fromid=" + fromid + "&coid=" + _coid
                    + "&fromseatcodeid=" + GlobalVar.select_seatitem.getCodeid()
                    + "&coseatcodeid=" + coID
                    + "&staffname=" + GlobalVar.getUtf8StaffName();

            return WebPostAndroidWorker.doInBackground(posturl, postString);
        }
    }

    /**
     * Argument is the target seat's codeid. After a "success" reply, exchangeSeat moves the
     * selection to the target.
     */
    private class ExchangeSeatTask extends AsyncTask<String, Void, String> {
        private int _toid = -1;

        public ExchangeSeatTask(int toid){
            _toid = toid;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(FragmentGridDianCaiActivity.this,"正在交换桌位...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            if (result != null && result.compareTo("success") == 0) {

                exchangeSeat(GlobalVar.select_seatitem.getId(), _toid);
            } else {
                Toast.makeText(FragmentGridDianCaiActivity.this, "换台失败?", Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected String doInBackground(String... params) {
            String posturl = WebPostAndroidWorker.weburl_dynamicpage;

            String toseatcodeid = params[0];
            int fromid = GlobalVar.select_seatitem.getId();
            String postString = "code=exchange-seat&phone=" + GlobalVar.current_phone +
                    "&fromid=" + fromid + "&toid=" + _toid
                    + "&fromseatcodeid=" + GlobalVar.select_seatitem.getCodeid()
                    + "&toseatcodeid=" + toseatcodeid
                    + "&staffname=" + GlobalVar.getUtf8StaffName();

            return WebPostAndroidWorker.doInBackground(posturl, postString);
        }
    }

    /**
     * A non-empty argument is a full payment form sent to the payment page. An empty one sends
     * close-bill for the selected seat to the dynamic page.
     */
    private class CloseBillTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(FragmentGridDianCaiActivity.this,"正在关闭帐单...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            // Success here means the reply contains "success" anywhere, unlike the exact match
            // used by the other tasks. The selected seat is then closed locally.
            if(result != null && result.contains("success")){
                closeSeat(GlobalVar.select_seatitem.getId());
            }
            else
            {
                Toast.makeText(FragmentGridDianCaiActivity.this, "关闭帐单失败?", Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected String doInBackground(String... params) {
            String posturl = "";
            String paytxt = params[0];

            String postString = "";

            if (paytxt.length() > 0) {
                posturl = WebPostAndroidWorker.weburl_paymentpage;
                postString = paytxt;
            }
            else {
                posturl = WebPostAndroidWorker.weburl_dynamicpage;

                int seatid = GlobalVar.select_seatitem.getId();
                String seatcodeid = GlobalVar.select_seatitem.getCodeid();

                postString = "code=close-bill" + "&phone=" + GlobalVar.current_phone +
                        "&seatid=" + seatid + "&seatcodeid=" + seatcodeid;
            }

            return WebPostAndroidWorker.doInBackground(posturl, postString);
        }
    }

    /**
     * The reply is read as colon-separated pairs of seat id and state. Example: "12:1:15:0" sets
     * seat 12 to 1 and seat 15 to 0, and ids with no seat are skipped by matchStateToSeat.
     */
    private class SyncSeatStateTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            if (result != null && result.length() > 0) {
                String[] contents = result.split(":");
                if (contents.length > 0) {
                    for (int i = 0; i < contents.length; i+=2) {
                        int seatid = Integer.parseInt(contents[i]);
                        int state = Integer.parseInt(contents[i + 1]);
                        matchStateToSeat(seatid, state);
                    }
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String posturl = WebPostAndroidWorker.weburl_dynamicpage;
            String postString = "code=get-seatstate" + "&phone=" + GlobalVar.current_phone;
            String sendUrl = WebPostAndroidWorker.doInBackground(posturl, postString);

            return sendUrl;
        }
    }

    /**
     * Asks the xiadan page for a count. A non-number or empty reply counts as 0, and the badge is
     * hidden at 0 while still being given the text.
     */
    private class RefreshXiadanTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            int counts = 0;
            if(result != null && result.length() > 0){
                try {
                    counts = Integer.parseInt(result);
                }catch(Exception e){
                    counts = 0;
                }
            }

            if(xdcounterbadgemenu != null){
                if(counts > 0){
                    xdcounterbadgemenu.show();
                }
                else{
                    xdcounterbadgemenu.hide();
                }
                xdcounterbadgemenu.setText(String.valueOf(counts));
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String posturl = WebPostAndroidWorker.weburl_xcxxiadanpage;
            String postString = "code=get-xcxxiadan-counts" + "&phone=" + GlobalVar.current_phone;
            String sendUrl = WebPostAndroidWorker.doInBackground(posturl, postString);

            return sendUrl;
        }

    }
}
