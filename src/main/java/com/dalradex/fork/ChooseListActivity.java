/*
 * Shows the dishes held in GlobalVar.chooseItems grouped under the food types of
 * GlobalVar.ftypeItems, lets the user change counts, edit or delete an item and add a bill-wide
 * remark, then sends the order. For a table seat the order button runs downBillFoods, DownBillTask
 * posts the bill, and the kitchen slip is either queued on the local jabberserver (main device) or
 * requested by PrintForKitchenBillTask before completedDownBill closes the screen. For the
 * fast-food seat (id -1000) the payment button gets a queue number, opens PaymentActivity, and its
 * result feeds DownBillTask with the paid amount, then PaymentCompleteDlg. Every child activity is
 * started with request code 4097, so onActivityResult tells them apart only by result code. The
 * queue number, payment data and remark live in fields because the network tasks and dialogs read
 * them later.
 */
package com.dalradex.fork;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.FtypeItem;
import com.dalradex.structs.PayStructs;
import com.dalradex.utils.PreferenceUtils;
import com.dalradex.utils.ProgressDialogUtil;

public class ChooseListActivity extends SwyActivity 
{
    /**
     * Container that LoadChooseList empties and refills with one inflated block per food type.
     */
    private LinearLayout main_listLayout=null;
    private LayoutInflater factory = null;
    private TextView tv_promitView=null;
    /**
     * Shows the bill-wide remark; hidden whenever the remark is empty.
     */
    private TextView tv_remarksView=null;
    /**
     * Holds the order button; hidden for the fast-food seat, while the payment layout is hidden
     * for every other seat.
     */
    private LinearLayout layout_downloadLayout=null;
    private LinearLayout layout_paymentLayout=null;
    
    /**
     * Queue number for fast-food orders: reset to empty for each payment attempt, set to "auto"
     * while a number is requested, then replaced by the server reply or the user's entry; posted
     * with the bill and kitchen print requests and copied into the PayStructs.
     */
    private String _paihaoString="";
    /**
     * Payment details returned by PaymentActivity with result 8209; while it is null
     * uploadKuaichanBillDatas does nothing.
     */
    private PayStructs _pStructs=null;
    /**
     * Bill-wide remark, prefilled in the remark dialog and posted as "remarks" with both the bill
     * and the kitchen print request.
     */
    private String m_billremarksString="";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Fullscreen and keep-screen-on so the list stays visible while staff take the order.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.choosed_list);
        
        // GlobalVar.select_seatitem must already be set by the caller; its name, id, state and
        // code id are read throughout this screen.
        this.setTitle("["+GlobalVar.select_seatitem.getName()+"]点选菜单");
        ActionBar actionbar=this.getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        factory=LayoutInflater.from(this);
        
        this.main_listLayout=(LinearLayout)this.findViewById(R.id.choose_list_layout);
        this.tv_promitView=(TextView)this.findViewById(R.id.tv_promitlist);
        this.tv_remarksView=(TextView)this.findViewById(R.id.tv_remarks);
        this.layout_downloadLayout=(LinearLayout)this.findViewById(R.id.layout_img_downloadbill);
        this.layout_paymentLayout=(LinearLayout)this.findViewById(R.id.layout_img_payment);
        
        //下单
        TextView tv_downbill=(TextView)this.findViewById(R.id.tv_downloadbill);
        tv_downbill.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) 
            {
                // An empty selection never reaches the network; the user only gets a dismissible
                // dialog.
                if(GlobalVar.chooseItems.size()>0)
                {
                    ChooseListActivity.this.downBillFoods();
                }else
                {
                    AlertDialog alertDialog=new AlertDialog.Builder(ChooseListActivity.this)
                            .setMessage("你的点选菜单列表不能为空!")
                            .setPositiveButton(R.string.okay, null)
                            .create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                }
            }
        });
        
        //结算--快餐专用
        TextView tv_payment=(TextView)this.findViewById(R.id.tv_paymentbill);
        tv_payment.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) 
            {
                if(GlobalVar.chooseItems.size()>0)
                {
                    // Payment is allowed for administrators or staff whose staff_type is 0; anyone
                    // else gets a toast.
                    if(!GlobalVar._is_administrator && GlobalVar.staff_type != 0)
                    {
                        Toast.makeText(ChooseListActivity.this,"没有权限!",Toast.LENGTH_LONG).show();
                    }else
                    {
                        // Only the fast-food seat goes on to payment; for other seats the click
                        // does nothing, which matches the payment button being hidden for them.
                        if(-1000==GlobalVar.select_seatitem.getId())
                            paymentKuaiChan();
                    }
                }else
                {
                    AlertDialog alertDialog=new AlertDialog.Builder(ChooseListActivity.this)
                            .setMessage("你的点选菜单列表不能为空!")
                            .setPositiveButton(R.string.okay, null)
                            .create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                }
            }
        });
        
        //整单备注
        TextView tv_remarbill=(TextView)this.findViewById(R.id.tv_remarksbill);
        tv_remarbill.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) 
            {
                // Prefilling with the current remark means reopening the dialog edits the existing
                // text rather than starting over.
                final EditText et =new  EditText(ChooseListActivity.this);
                et.setTextColor(getColor(R.color.black));
                et.setText(m_billremarksString);
                new AlertDialog.Builder(ChooseListActivity.this,R.style.customDialog)
                    .setTitle("请输入整单备注")
                    .setView(et)
                    .setIcon(R.drawable.android_make)
                    .setPositiveButton("确定",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,int which) 
                        {
                            String content =et.getText().toString().trim();
                            // A remark that is empty after trimming clears both the label and the
                            // stored remark; Cancel leaves the previous remark untouched.
                            if(content.length()>0)
                            {
                                tv_remarksView.setText("备注："+content);
                                tv_remarksView.setVisibility(View.VISIBLE);
                            }else
                            {
                                tv_remarksView.setText("");
                                tv_remarksView.setVisibility(View.GONE);
                            }
                            m_billremarksString=content;
                        }
                 }).setNegativeButton("取消",null).setCancelable(false).show();
                
            }
        });
        
        //快餐桌位隐藏下单，其它桌位隐藏结算
        if(-1000 == GlobalVar.select_seatitem.getId())
            this.layout_downloadLayout.setVisibility(View.GONE);
        else
            this.layout_paymentLayout.setVisibility(View.GONE);
        
        // With nothing chosen the list is not built, so the prompt keeps its layout text.
        if(GlobalVar.chooseItems.size()>0)
            this.LoadChooseList();
    }
    
    /**
     * Rebuilds the whole list from GlobalVar.chooseItems and is called again after every change to
     * it. The outer loop walks the types in ftypeItems order and the inner loop scans all chosen
     * items, so rows appear grouped by type; items whose type is not in ftypeItems are neither
     * shown nor totalled. Example: items [A(type 2), B(type 1), C(type 2)] with types [1, 2] give
     * B as row 1 with view id 1, then A as row 2 with id 0 and C as row 3 with id 2.
     */
    public void LoadChooseList()
    {
        // Clearing first avoids duplicating blocks, since this runs after every count change, edit
        // or delete.
        this.main_listLayout.removeAllViews();

        View v_categoryView=null;
        LinearLayout v_tableLayout=null;
        
        int category_row=0;
        int fitem_position=0;
        // Running row counter across all types, used only for the displayed row number.
        int show_lastrow_id=0;
        float totalMoney=0;
        float totalCounts=0;
        
        for(FtypeItem ftpObj : GlobalVar.ftypeItems)
        {
            int ftypeid=ftpObj.getId();
            // Restarts with the inner loop so it always equals the item's index in
            // GlobalVar.chooseItems.
            fitem_position=0;
            category_row=0; 
            
            for(ChooseItem chooseItem : GlobalVar.chooseItems)
            {
                if(ftypeid==chooseItem.getFoodItem().getFtypeid())
                {
                    //种类第一行加载
                    if(category_row==0)
                    {
                        //加载一个中类
                        v_categoryView=factory.inflate(R.layout.choosed_list_item,null);
                        TextView tv_chooseType=(TextView)v_categoryView.findViewById(R.id.tv_choosename);
                        tv_chooseType.setText(ftpObj.getName());
                        
                        v_tableLayout=(LinearLayout)v_categoryView.findViewById(R.id.tb_choosetable);
                    }
                    show_lastrow_id++;
                    
                    //每一种详细的菜单
                    addItemToTablelayout(v_tableLayout,show_lastrow_id-1,fitem_position,chooseItem);
                    category_row++;
                    totalCounts+=chooseItem.getCounts();
                    // Money adds counts times price per item, e.g. 2 portions at 12.5 add 25 to
                    // the total.
                    totalMoney+=(chooseItem.getCounts()*chooseItem.getPrice());
                }
                // Advanced for every item, matched or not, so the index passed to the row matches
                // the list position.
                fitem_position++;
            }
            
            // Without this check a type with no rows would re-add the view left over from an
            // earlier type.
            if(category_row>0)
                this.main_listLayout.addView(v_categoryView);
        }
        
        this.tv_promitView.setTextColor(Color.YELLOW);
        // Totals are formatted by GlobalVar.getSmartF; an emptied list, for example after deleting
        // the last item, shows the no-choice prompt instead.
        if(GlobalVar.chooseItems.size()>0)
        {
            this.tv_promitView.setText("共计："+GlobalVar.getSmartF(totalCounts)+
                                " 份；"+GlobalVar.getSmartF(totalMoney)+" 元");
            
        }else
        {
            this.tv_promitView.setText(this.getResources().getString(R.string.nochoosepromit));
        }
        
    }
    
    /**
     * Builds one row for chooseItem and appends it plus a divider to tableLayout. The row and both
     * count buttons take fitemPoint, the item's index in GlobalVar.chooseItems, as their view id;
     * the click listeners read it back with v.getId(), which stays valid only because the list is
     * rebuilt after each change to the item list.
     */
    public void addItemToTablelayout(LinearLayout tableLayout,int showRowId,int fitemPoint,
            ChooseItem chooseItem)
    {
        View viewItem=factory.inflate(R.layout.choosebill_grid_item,null);
        viewItem.setBackground(this.getResources().getDrawable(R.drawable.tablerowselector2));
        viewItem.setClickable(true);
        viewItem.setId(fitemPoint);
        viewItem.setOnClickListener(new OnTableRowClickListener());
        
        TextView tv_idView=(TextView)viewItem.findViewById(R.id.tv_showbillitem_id);
        TextView tv_nameView=(TextView)viewItem.findViewById(R.id.tv_showbillitem_name);
        TextView tv_countsView=(TextView)viewItem.findViewById(R.id.tv_showbillitem_counts);
        tv_idView.setTextColor(Color.RED);
        tv_nameView.setTextColor(Color.RED);
        tv_countsView.setTextColor(Color.RED);
        
        ImageButton b_subI=(ImageButton)viewItem.findViewById(R.id.bt_downfcounts);
        b_subI.setId(fitemPoint);
        b_subI.setOnClickListener(new onFoodDownCountsListener());
        ImageButton b_addI=(ImageButton)viewItem.findViewById(R.id.bt_upfcounts);
        b_addI.setId(fitemPoint);
        b_addI.setOnClickListener(new onFoodUpCountsListener());
        
        //设置
        tv_idView.setText(String.valueOf(showRowId+1));
        
        // The label joins name, size and taste with "/" and appends the practice text in brackets,
        // e.g. "Noodles/Large/Spicy[no onion]"; empty parts are skipped, and each part must be
        // non-null for length() to work.
        String nametastesize="";
        nametastesize=chooseItem.getFoodItem().getName();
        if(chooseItem.getSizemodels().length()>0)
            nametastesize+=("/"+chooseItem.getSizemodels());
        if(chooseItem.getTastes().length()>0)
            nametastesize+=("/"+chooseItem.getTastes());
        String pricestr=chooseItem.getPratice();
        if(pricestr.length()>0)
            nametastesize+=("["+pricestr+"]");
        
        tv_nameView.setText(nametastesize);
        // Count is formatted with getSmartF and followed by the food's unit.
        tv_countsView.setText(GlobalVar.getSmartF(chooseItem.getCounts())+" "+chooseItem.getFoodItem().getUnit());
        tableLayout.addView(viewItem);
        
        // A one-pixel-high plain view serves as the row separator.
        View line=new View(this);
        line.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
        tableLayout.addView(line);//主布局是线性的，所以直接插入一条线的view
        
    }
    
    /**
     * Adds one portion to the item at the button's index and rebuilds the list so the counts and
     * totals refresh.
     */
    private class onFoodUpCountsListener implements OnClickListener
    {
        @Override
        public void onClick(View v) 
        {
            int position=v.getId();
            ChooseItem chooseItem=GlobalVar.chooseItems.get(position);
            if(chooseItem!=null)
            {
                chooseItem.setCounts(chooseItem.getCounts()+1);
                ChooseListActivity.this.LoadChooseList();
            }
        }
    }
    
    /**
     * Removes one portion only while the count is above 1, e.g. 3 becomes 2 but 1 stays 1;
     * deleting an item goes through the edit dialog and result 8215 instead.
     */
    private class onFoodDownCountsListener implements OnClickListener
    {
        @Override
        public void onClick(View v) 
        {
            int position=v.getId();
            ChooseItem chooseItem=GlobalVar.chooseItems.get(position);
            if(chooseItem!=null)
            {
                float counts=chooseItem.getCounts();
                if(counts>1)
                {
                    chooseItem.setCounts(counts-1);
                    ChooseListActivity.this.LoadChooseList();
                }
            }
        }
    }
    
    /**
     * Opens PracticeNewDialog for the clicked row with the item, isdown false and its list index;
     * the reply comes back as result 8200 (update) or 8215 (delete) under request 4097.
     */
    public class OnTableRowClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v) 
        {
            int position=v.getId();//fitemPoint
            ChooseItem chooseItem=GlobalVar.chooseItems.get(position);
            if(chooseItem!=null)
            {
                Intent intent=new Intent(ChooseListActivity.this,PracticeNewDialog.class);
                intent.putExtra("choose", chooseItem);
                intent.putExtra("isdown",false);
                intent.putExtra("itemid",position);
                ChooseListActivity.this.startActivityForResult(intent,4097);
            }
        }
    }
    
    /**
     * Removes the item found at the given index by object and rebuilds the list.
     */
    private void deleteChooseFoodFood(int position)
    {
        ChooseItem chooseItem=GlobalVar.chooseItems.get(position);
        GlobalVar.chooseItems.remove(chooseItem);
        this.LoadChooseList();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Continue and Home both just finish without setting a result, leaving
        // GlobalVar.chooseItems as it is.
        switch (item.getItemId()) 
        {
            case R.id.continue_item:
                this.finish();
                return true;
                
            case android.R.id.home:
                this.finish();
                break;
                
            default:
                    return super.onOptionsItemSelected(item);
        }
        return true;    
    }

    /**
     * For a seat whose state is 1 the bill is posted with paymoney -1; in any other state the
     * chosen items are cleared and result 8193 is returned without a network call.
     */
    private void downBillFoods()
    {
        if(GlobalVar.select_seatitem.getState()==1)
            new DownBillTask(-1).execute(GlobalVar.getXiadanBillString());
        else
        {
            GlobalVar.chooseItems.clear();
            Intent intent=new Intent();
            this.setResult(8193, intent);
            this.finish();
        }
    }
    
    //快餐结算
    private void paymentKuaiChan()
    {
        // Cleared so a number from an earlier attempt is never reused.
        this._paihaoString="";
        PreferenceUtils preferenceUtils=new PreferenceUtils(this);
        int paihaotype=preferenceUtils.readPaihaoType();
        
        // Preference 2 asks the user for the number, 1 requests one from the server, and any other
        // value goes straight to payment with an empty number.
        if(2==paihaotype)//1自动；2手动
        {
            //输入排号
            final InputMethodManager imm=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            LayoutInflater layoutInflater=this.getLayoutInflater();
            final  View v = layoutInflater.inflate(R.layout.paihao,null);
            
            final EditText paihaoEditText= (EditText)v.findViewById(R.id.et_paihao);
            paihaoEditText.setFocusable(true);
            //输入法弹出，显示
            imm.showSoftInput(paihaoEditText,  InputMethodManager.SHOW_FORCED);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            
            AlertDialog alertDialog=new AlertDialog.Builder(this)
            .setTitle("牌号")
            .setView(v)
            .setCancelable(false)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    // An empty entry is accepted; Cancel closes the dialog without opening
                    // payment.
                    _paihaoString=paihaoEditText.getText().toString().trim();
                    Intent intent=new Intent(ChooseListActivity.this,PaymentActivity.class);
                    startActivityForResult(intent,4097);
                }

            })
            .setNegativeButton(R.string.cancel, null)
            .create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }else if(1==paihaotype)
        {
            // "auto" is a marker that the number is pending; if the request fails it stays "auto"
            // and payment does not open.
            this._paihaoString="auto";
            new AskAutoPaihaoTask().execute();//请求获取一个自动的排号
        }else
        {
            Intent intent=new Intent(this,PaymentActivity.class);
            startActivityForResult(intent,4097);
        }
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater menuInflater=this.getMenuInflater();
        menuInflater.inflate(R.menu.choosedlg_menu,menu);
        return true;
    }
    
    //发布广播emitRequestBillsignal
    private void emitRequestBillSignal()
    {
        // Broadcasts the seat's code id on the application context so other components can reload
        // this seat's bill.
        Intent intent=new Intent();
        intent.setAction("com.dalradex.broadcast.msg.changebill");
        intent.putExtra("seatcodeid",GlobalVar.select_seatitem.getCodeid());
        GlobalVar.applicationContext.sendBroadcast(intent);
    }
    
    /**
     * Fast-food orders return result 8195 with a toast; table orders first broadcast the bill
     * change and return 8193. Either way the screen closes.
     */
    private void completedDownBill()
    {
        Intent intent=new Intent();
        if(-1000==GlobalVar.select_seatitem.getId())
        {
            Toast.makeText(this,"快餐付款完成!",Toast.LENGTH_SHORT).show();
            this.setResult(8195, intent);
        }else
        {
            this.emitRequestBillSignal();
            Toast.makeText(this,"下单完成!",Toast.LENGTH_SHORT).show();
            this.setResult(8193, intent);
        }
            
        this.finish();
    }

    /**
     * Requests a kitchen slip over the network with the seat code and current bill string; flag 1
     * continues to PaymentCompleteDlg, 0 to completedDownBill.
     */
    private void uploadKitchenPrinterTask(int kcpayflag)
    {
        new PrintForKitchenBillTask(kcpayflag).execute( 
                                    GlobalVar.select_seatitem.getCodeid(),
                                    GlobalVar.getXiadanBillString());
    }
    
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // All children use request code 4097, so the result code alone selects the branch: 8200
        // edit, 8215 delete, 8208 finished, 8209 payment taken.
        if(4097==requestCode && 
                8200==resultCode)
        {
            boolean isdown=data.getBooleanExtra("isdown",false);
            ChooseItem changeItem=(ChooseItem)data.getSerializableExtra("choose");
            int  itemPosition=data.getIntExtra("itemid",-1);
            
            // Only the count and practice text are copied from the returned item into the list
            // item at itemPosition; other fields keep their values.
            if(!isdown && itemPosition>=0)
            {
                ChooseItem m_citem=GlobalVar.chooseItems.get(itemPosition);
                if(m_citem!=null)
                {
                    m_citem.setCounts(changeItem.getCounts());
                    m_citem.setPratice(changeItem.getPratice());
                    this.LoadChooseList();
                }
            }
        }else if(4097==requestCode && 
                8215==resultCode)
        {
            boolean isdown=data.getBooleanExtra("isdown",false);
            int  itemPosition=data.getIntExtra("itemid",-1);
            
            // Deletes only when the dialog was opened from this list (isdown false), using the
            // index the row passed in.
            if(!isdown)
                this.deleteChooseFoodFood(itemPosition);
        }else if(4097==requestCode && 
                    8208==resultCode)
        {
            // Ends the flow with the same result codes and broadcast as a completed order.
            this.completedDownBill();
        }else if(4097==requestCode && 
                                8209==resultCode)
        {
            // The paid amount is posted with the bill, so DownBillTask carries a real paymoney
            // here instead of -1.
            this._pStructs=(PayStructs)data.getSerializableExtra("payment");
            new DownBillTask(this._pStructs.paymoney).execute(GlobalVar.getXiadanBillString());
        } else
        {
            super.onActivityResult(requestCode,resultCode,data);
        }
    }
    
    /**
     * Copies the current queue number into the payment data and opens PaymentCompleteDlg; its 8208
     * result then closes this screen through completedDownBill.
     */
    private void uploadKuaichanBillDatas()
    {
        if(_pStructs!=null)
        {
            _pStructs.paihao=this._paihaoString;
            Intent intent=new Intent(this,PaymentCompleteDlg.class);
            intent.putExtra("payment",this._pStructs );
            this.startActivityForResult(intent,4097);
        }
    }
    
    //下单
    private class DownBillTask extends AsyncTask<String, Void,String>
    {
        /**
         * -1 for table orders from downBillFoods, or the PayStructs paymoney for fast-food
         * payment.
         */
        private float m_paymoney=-1;
        public DownBillTask(float paymoney)
        {
            this.m_paymoney=paymoney;
        }
        
        @Override
        protected void onPreExecute()
        {
            //显示一个进度条，提示信息。
            ProgressDialogUtil.showProgressDialog(ChooseListActivity.this, "正在提交数据...");
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            ProgressDialogUtil.dismiss();
            // Only an exact "success" reply counts; anything else, including null, shows a failure
            // toast and keeps the screen open.
            if(result!=null && result.compareTo("success")==0)
            {
                //是否打印
                if(-1000==GlobalVar.select_seatitem.getId())
                {
                    PreferenceUtils preferenceUtils=new PreferenceUtils(ChooseListActivity.this);
                    // For fast food the kitchen slip is printed only when the preference switch is
                    // on; otherwise the flow goes straight to the payment-complete dialog.
                    if(preferenceUtils.readKcPrintKitchenSwitchState())
                    {
                        if(GlobalVar._is_maindevice)
                        {
                            //投入到Server厨房打印队列
                            if(GlobalVar.jabberserver!=null)
                            {
                                GlobalVar.jabberserver.addKitchenPrintTask(
                                        GlobalVar.getXiadanBillString(),
                                        GlobalVar.select_seatitem.getCodeid(),
                                        1,  //kcPayFlag
                                        ChooseListActivity.this._paihaoString,
                                        GlobalVar.staff_name,
                                        ChooseListActivity.this.m_billremarksString);
                                Log.d("ServeOneJabber","一个Server厨房打印机任务投入到队列");
                            }
                            // The main device continues to the payment-complete dialog even when
                            // jabberserver is null and no slip was queued.
                            ChooseListActivity.this.uploadKuaichanBillDatas();
                        }else
                        {
                            //网络请求打印厨单
                            ChooseListActivity.this.uploadKitchenPrinterTask(1);
                        }
                    }else
                    {
                        ChooseListActivity.this.uploadKuaichanBillDatas();
                    }
                }else
                {
                    // Table orders always send a kitchen slip: queued locally on the main device,
                    // requested over the network otherwise.
                    if(GlobalVar._is_maindevice)
                    {
                        //投入到Server厨房打印队列
                        if(GlobalVar.jabberserver!=null)
                        {
                            GlobalVar.jabberserver.addKitchenPrintTask(
                                    GlobalVar.getXiadanBillString(),
                                    GlobalVar.select_seatitem.getCodeid(),
                                    0,  //kcPayFlag
                                    ChooseListActivity.this._paihaoString,
                                    GlobalVar.staff_name,
                                    ChooseListActivity.this.m_billremarksString);
                            Log.d("ServeOneJabber","一个Server厨房打印机任务投入到队列");
                        }
                        //下单完成直接返回
                        ChooseListActivity.this.completedDownBill();
                    }else
                    {
                        //网络请求打印厨单
                        ChooseListActivity.this.uploadKitchenPrinterTask(0);
                    }
                }
            }else
                Toast.makeText(ChooseListActivity.this,"下单失败?",Toast.LENGTH_SHORT).show();
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            // The bill string is captured when the task is executed, but the queue number and
            // remark are read from the activity fields here on the background thread.
            String billString=params[0];
            String url=WebPostAndroidWorker.weburl_dynamicpage;
            // Form body for the down-bill request; bill, queue number and remark go through
            // GlobalVar.encodeUtf8 and the staff name through getUtf8StaffName, while phone, seat
            // code id and paymoney are appended as they are.
            String postparams="code=down-bill&phone="+
                                GlobalVar.current_phone+"&seatcodeid="+
                                GlobalVar.select_seatitem.getCodeid()+
                                "&billstring="+GlobalVar.encodeUtf8(billString)+
                                "&paihao="+GlobalVar.encodeUtf8(ChooseListActivity.this._paihaoString)+
                                "&paymoney="+this.m_paymoney+
                                "&staffname="+GlobalVar.getUtf8StaffName()+
                                "&remarks="+GlobalVar.encodeUtf8(ChooseListActivity.this.m_billremarksString);
            
            // The returned text is checked for "success" in onPostExecute.
            return WebPostAndroidWorker.doInBackground(url,postparams);
        }
    }

    
    //请求打印厨单
    private class PrintForKitchenBillTask extends AsyncTask<String, Void,String>
    {
        /**
         * 1 for a fast-food order after payment, 0 for a table order; posted as "type" and used by
         * gotoNextWork.
         */
        private int _type=0;
        public PrintForKitchenBillTask(int type)
        {
            this._type=type;
        }
        
        @Override
        protected void onPreExecute()
        {
            //显示一个进度条，提示信息。
            ProgressDialogUtil.showProgressDialog(ChooseListActivity.this, "正在打印厨单...");
        }
        
        /**
         * After a successful print request, fast food moves to the payment-complete dialog and
         * table orders finish via completedDownBill.
         */
        private void gotoNextWork()
        {
            if(1==this._type)//快餐付款完成打印
                ChooseListActivity.this.uploadKuaichanBillDatas();
            else
                ChooseListActivity.this.completedDownBill();
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            ProgressDialogUtil.dismiss();
            if(result!=null && result.compareTo("success")==0)
            {
                gotoNextWork();
            }else
            {
                // On failure the screen stays open and no result is set, although the bill itself
                // was already posted.
                Toast.makeText(ChooseListActivity.this,"打印请求失败?",Toast.LENGTH_SHORT).show();
            }
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            String seatcodeid=params[0];
            // params[0] is the seat code id and params[1] the bill string, matching the order used
            // in uploadKitchenPrinterTask.
            String billstring=GlobalVar.encodeUtf8(params[1]);
            String url=WebPostAndroidWorker.weburl_dynamicpage;
            String postparams="code=print-kitchen&phone="+
                                GlobalVar.current_phone+"&seatcodeid="+
                                seatcodeid+"&billstring="+billstring+
                                "&type="+this._type+
                                "&paihao="+GlobalVar.encodeUtf8(ChooseListActivity.this._paihaoString)+
                                "&staffname="+GlobalVar.getUtf8StaffName()+
                                "&remarks="+GlobalVar.encodeUtf8(ChooseListActivity.this.m_billremarksString);
                        
            return WebPostAndroidWorker.printerdoInBackground(url,postparams,false);
        }
    }

    //自动排号
    private class AskAutoPaihaoTask extends AsyncTask<String, Void,String>
    {
        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(ChooseListActivity.this,"正在获取牌号...");
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            ProgressDialogUtil.dismiss();
            
            // Any non-empty reply is taken as the queue number and payment opens with the same
            // request code 4097.
            if(result!=null && result.length()>0)
            {
                ChooseListActivity.this._paihaoString=result;
                Intent intent=new Intent(ChooseListActivity.this,PaymentActivity.class);
                startActivityForResult(intent,4097);
            }else
            {
                Toast.makeText(ChooseListActivity.this,"请求失败?",Toast.LENGTH_SHORT).show();
            }
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            String url=WebPostAndroidWorker.weburl_dynamicpage;
            // Only the phone number is sent; the server reply body is the number itself.
            String postparams="code=get-auto-paihao&phone="+GlobalVar.current_phone;
            return WebPostAndroidWorker.doInBackground(url,postparams);
        }
    }
    
}
