/*
 * Screen for adding or editing one Bluetooth printer entry. The user names the printer, picks a
 * device address through BluetoothDeviceList, and saves from the options menu. Saving posts the
 * entry to the server in an AUKPrinterToServerTask. Only when the reply parses does that task add
 * the returned item to GlobalVar.bprinterItems, or copy it over the item with the same id, after
 * which the activity returns result code 821 and closes. The intent extra addorupdate picks the
 * mode; in edit mode, bprinterid names the item and its address cannot be changed.
 */
package com.dalradex.print;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.BPrinterItem;
import com.dalradex.utils.DevicePermissionUtil;
import com.dalradex.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PrinterXyActivity extends SwyActivity{
    private EditText et_printername=null;
    private TextView tv_printeraddressView=null;
    private Button bt_chooseprinter=null;

    // Intent request codes
    public static final int REQUEST_ENABLE_BT_CONNECT = 1;
    public static final int REQUEST_ENABLE_BT_SCAN = 0;
    public static final int REQUEST_CONNECT_DEVICE = 2;

    /**
     * Address picked from the device list, or the stored one in edit mode; null means none was
     * picked, which blocks saving a new printer.
     */
    private String _bluetoothprinteraddress=null;
    /**
     * True for adding and false for editing; read from the intent extra addorupdate, which
     * defaults to true.
     */
    private boolean _addorupdate=true;
    /**
     * Id of the item being edited; it stays -1 unless edit mode supplies one.
     */
    private int _updatebprinterid=-1;
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (GlobalVar.is_landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//强制为横屏
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制为竖屏
        }
        setContentView(R.layout.printer);
        setTitle("添加蓝牙打印机xy");
        //设定actionbar显示返回
        final ActionBar actionbar = getActionBar();
        // XOR flips the current home-as-up bit and the mask limits the change to that bit, so the
        // back arrow appears when it was off.
        actionbar.setDisplayOptions(actionbar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        Intent it=getIntent();
        _addorupdate=it.getBooleanExtra("addorupdate",true);
        if(!_addorupdate){
            _updatebprinterid=it.getIntExtra("bprinterid",-1);

            setTitle("修改蓝牙打印机xy");
        }
        et_printername=(EditText)findViewById(R.id.et_printername);
        tv_printeraddressView=(TextView)findViewById(R.id.tv_printeraddress);
        bt_chooseprinter=(Button)findViewById(R.id.bt_chooseprinter);
        bt_chooseprinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBluetoothDevice();
            }
        });
        tv_printeraddressView.setText("还没有选择打印机");
        if(!_addorupdate){
            // Edit mode expects bprinterid to name an item already loaded in GlobalVar, since its
            // name and address are read straight from the lookup result.
            BPrinterItem bPrinterItem=GlobalVar.getBPrinterItemByPrinterId(_updatebprinterid);

            et_printername.setText(bPrinterItem.getName());
            tv_printeraddressView.setTextColor(0xFFFFFFFF);
            tv_printeraddressView.setText("打印机地址：" + bPrinterItem.getAddress());
            _bluetoothprinteraddress=bPrinterItem.getAddress();
            // Disabling the choose button keeps the stored address during an edit.
            bt_chooseprinter.setEnabled(false);
        }
    }
    /**
     * Does nothing without Bluetooth permission; when the adapter is off, the user is first asked
     * to turn it on, and the device list then opens from onActivityResult.
     */
    public void getBluetoothDevice()
    {
        if(DevicePermissionUtil.checkHadBluetoothPermission(PrinterXyActivity.this)){
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            if (myDevice == null) {
                messageBox("Bluetooth is not supported by the device");
            }else{
                if (!myDevice.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT_SCAN);
                } else {
                    startActivityForResult(new Intent(PrinterXyActivity.this, BluetoothDeviceList.class), REQUEST_CONNECT_DEVICE);
                }
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two-step flow: a successful enable request opens the device list, and the list's result
        // carries the address under btaddress.
        if (requestCode == REQUEST_ENABLE_BT_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                startActivityForResult(new Intent(PrinterXyActivity.this, BluetoothDeviceList.class), REQUEST_CONNECT_DEVICE);
            } else {
                Toast.makeText(this, R.string.bluetooth_is_not_enabled, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CONNECT_DEVICE) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras().getString("btaddress");
                tv_printeraddressView.setTextColor(0xFFFFFFFF);
                tv_printeraddressView.setText("打印机地址：" + address);
                _bluetoothprinteraddress=address;
            }
        }
    }
    /**
     * Returns true once a request is started, not when the server has saved it; the menu handler
     * ignores the value, and the outcome arrives in onPostExecute.
     */
    private boolean slotSavePrinter(){
        boolean saveokay=false;
        // The name is cleaned before both the emptiness check and the duplicate check.
        String printername=GlobalVar.clearSpecialSymbols(et_printername.getText().toString());
        boolean repetition=false;
        if(printername.length()>0){
            if(_addorupdate){
                if(null==_bluetoothprinteraddress){
                    messageBox("请选择打印机");
                    return false;
                }
                //判断打印机是否已经存在;
                for(int i=0;i<GlobalVar.bprinterItems.size();i++){
                    BPrinterItem item=GlobalVar.bprinterItems.get(i);
                    // A new entry is rejected when either its name or its address exactly equals
                    // one already loaded, so both must be new.
                    if((printername.compareTo(item.getName())==0)||
                            (_bluetoothprinteraddress.compareTo(item.getAddress())==0)){
                        repetition=true;
                        break;
                    }
                }
                if(repetition){
                    messageBox("此打印机已经存在，修改名称或重新选择打印机");
                    return false;
                }else{
                    // Only the name is URL-encoded; ispair, type and online are fixed at 1, 0 and
                    // 0, and info is sent empty.
                    String postParameters = "code=insert-bprinter&phone=" + GlobalVar.current_phone+"&name="+ GlobalVar.encodeUtf8(printername)
                            +"&address="+_bluetoothprinteraddress+"&ispair=1&type=0&online=0"+"&info=";
                    AUKPrinterToServerTask printerToServerTask=new AUKPrinterToServerTask(true);
                    printerToServerTask.execute(postParameters);
                    saveokay=true;                }
            }else{
                //请求服务器修改
                String upstring="code=update-bprinter&phone="+GlobalVar.current_phone+"&bprinterid="+_updatebprinterid+"&name="+GlobalVar.encodeUtf8(printername)
                        +"&address="+_bluetoothprinteraddress+"&ispair=1&type=0&online=0"+"&info=";
                // Edit mode skips the duplicate check and sends the id so the server updates that
                // entry.
                AUKPrinterToServerTask printerToServerTask=new AUKPrinterToServerTask(false);
                printerToServerTask.execute(upstring);
                saveokay=true;
            }
        }else{
            messageBox("请输入打印机名称");
        }
        return saveokay;
    }
    /**
     * Posts one parameter string and, on a valid JSON reply, applies the returned item to
     * GlobalVar's printer list from the background thread; the progress dialog spans the whole
     * request.
     */
    private  class  AUKPrinterToServerTask extends AsyncTask<String ,Void,String> {
        /**
         * True appends the returned item; false overwrites the loaded item that has the same id.
         */
        private boolean _isadd=true;
        public AUKPrinterToServerTask(boolean isadd){
            super();
            _isadd=isadd;
        }
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PrinterXyActivity.this,"正在保存数据...");
        }
        @Override
        protected void onPostExecute(String result) {
            //更新完成
            ProgressDialogUtil.dismiss();
            // Only the exact string okay counts as saved; an empty string stands for a null or
            // empty reply or any parse failure.
            if(result.compareTo("okay")==0){
                Intent intent=new Intent();
                // Result code 821 with an empty intent is the only success signal passed back to
                // the caller.
                setResult(821,intent);
                finish();
            }else{
                Toast.makeText(PrinterXyActivity.this,"数据保存失败?",Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected String doInBackground(String... params) {
            String serverreturn= WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage,params[0]);
            String returnstring="";
            if(null!=serverreturn){
                if(serverreturn.length()>0) {
                    try {
                        // The reply must be a single JSON object with all seven keys; a non-object
                        // reply fails the cast and a missing key throws, and both leave the return
                        // value empty.
                        Object jsonTokenizer = new JSONTokener(serverreturn);
                        JSONObject jsonObj = (JSONObject) ((JSONTokener) jsonTokenizer).nextValue();
                        int id = jsonObj.getInt("id");
                        String name = jsonObj.getString("name");
                        String address = jsonObj.getString("address");
                        int ispair = jsonObj.getInt("ispair");
                        int type = jsonObj.getInt("type");
                        int online = jsonObj.getInt("online");
                        String info = jsonObj.getString("info");
                        BPrinterItem bPrinterItem = new BPrinterItem();
                        bPrinterItem.setId(id);
                        bPrinterItem.setName(name);
                        bPrinterItem.setAddress(address);
                        bPrinterItem.setIspair(ispair);
                        bPrinterItem.setType(type);
                        bPrinterItem.setOnline(online);
                        bPrinterItem.setInfo(info);
                        if(!_isadd){
                            //修改
                            BPrinterItem bptmp=GlobalVar.getBPrinterItemByPrinterId(id);
                            if(null!=bptmp){
                                // The old connection is closed before the new values are copied
                                // in, and an id not found locally still counts as saved.
                                bptmp.disconnectFromBluetoothPrinter();

                                bptmp.cloneFrom(bPrinterItem);
                            }
                        }else{
                            GlobalVar.bprinterItems.add(bPrinterItem);
                        }
                        returnstring="okay";
                    } catch (Exception e) {
                        //解析错误时不算保存成功
                    }
                }
            }
            return returnstring;
        }
    }
    private void messageBox(String message){
        // Uses the application context and a long toast for every validation and error message on
        // this screen.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home and cancel both close without saving; save only validates and starts the request,
        // and the activity closes later, only on success.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.cancel_item:
                finish();
                break;
            case R.id.save_item:
                slotSavePrinter();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
