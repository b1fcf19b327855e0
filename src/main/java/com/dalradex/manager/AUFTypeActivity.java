/*
 * Shows a dialog-style screen that adds a new dish category or edits an existing one, depending on
 * the intent's addorupdate extra. The screen has a name field and two printer choices. onCreate
 * reads the extras, sizes the layout and fills both spinners from one PrinterStruct list; when
 * editing, it preselects values from the cached FtypeItem in GlobalVar. The OK handler builds a
 * form post and hands it to AUFTypeToServerTask, which sends it off the UI thread. On a parsable
 * JSON reply the task updates or appends the GlobalVar cache and finishes with result 1, while
 * Cancel and Back finish with result 2.
 */
package com.dalradex.manager;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.FtypeItem;
import com.dalradex.utils.PrinterStruct;
import com.dalradex.utils.ProgressDialogUtil;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 添加菜品分类，修改单个菜品分类
 */
public class AUFTypeActivity extends SwyActivity {
    private EditText et_ftypename = null;
    private Spinner spinner = null, sp_chuancaip =null;
    private boolean addorupdate = true; //true 为添加，false为修改
    /**
     * Id of the category being edited; stays -1 in add mode.
     */
    private int _updateftypeid = -1;
    /**
     * Supplies the printer list for both spinners, so a spinner position indexes the same entry of
     * getPrinterItems().
     */
    private PrinterStruct printerStruct=new PrinterStruct(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent _intent = this.getIntent();
        // Add mode is the default when the extra is missing; the id extra is read only in edit
        // mode.
        addorupdate = _intent.getBooleanExtra("addorupdate", true);
        if (!addorupdate) {
            _updateftypeid = _intent.getIntExtra("ftypeid", -1);
        }

        setContentView(R.layout.add_ftype);
        setFinishOnTouchOutside(false);
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_mainkftypedlg);
        // Caps the dialog at 75% of the screen width, e.g. a 800 px screen gives 600, so a 700 px
        // dimension is narrowed to 600 while a 500 px one is left as is.
        int xw = (int) getResources().getDimension(R.dimen.popupdialog_width);
        int ww = Math.round(GlobalVar.screen_width * 0.75f);
        if (xw > ww) {
            ViewGroup.LayoutParams pr = ll.getLayoutParams();
            pr.width = ww;
            ll.setLayoutParams(pr);
        }
        TextView title_tv=(TextView)findViewById(R.id.tv_ftypetitle);

        if (addorupdate) {
            setTitle("添加菜品分类");
            title_tv.setText("添加菜品分类");
        }
        else {
            setTitle("修改菜品分类");
            title_tv.setText("修改菜品分类");
        }
        et_ftypename = (EditText) findViewById(R.id.et_ftypename);
        spinner = (Spinner) findViewById(R.id.sp_printers);
        sp_chuancaip=(Spinner)findViewById(R.id.sp_chuancaips);
        // Only administrators may rename; other users can still change the printers and save with
        // the current name.
        if (!GlobalVar._is_administrator) {
            et_ftypename.setEnabled(false);
        }

        // Both spinners share one adapter of printer names, so their positions map to the same
        // list entries.
        String[] spinner_items=new String[printerStruct.getPrinterItems().size()];
        for(int i=0;i<printerStruct.getPrinterItems().size();i++)
        {
            spinner_items[i]=printerStruct.getPrinterItems().get(i).name;
        }
        ArrayAdapter<String> spinner_adapter1=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,spinner_items);
        spinner.setAdapter(spinner_adapter1);
        sp_chuancaip.setAdapter(spinner_adapter1);

        if (!addorupdate) {
            // Edit mode fills the name and both selections from GlobalVar's category cache, looked
            // up by the id extra.
            FtypeItem f = GlobalVar.getFtypeItemByid(_updateftypeid);
            et_ftypename.setText(f.getName());

            int spinner_pos=0;
            // Only print types 1, 2 and 4 look up a spinner position; any other type leaves the
            // first entry selected.
            if(f.getPrinttype()==1||f.getPrinttype()==2||f.getPrinttype()==4)
            {
                spinner_pos=printerStruct.getPrinterItemIdByPrinterId(f.getPrinterid(), f.getPrinttype());
            }
            spinner.setSelection(spinner_pos);
            int spinner_pos_cc=0;
            // Same rule for the second printer, using its own id and type.
            if( f.getChuancaiptype()==1|| f.getChuancaiptype()==2||f.getChuancaiptype()==4)
            {
                spinner_pos_cc=printerStruct.getPrinterItemIdByPrinterId(f.getChuancaipid(), f.getChuancaiptype());
            }

            sp_chuancaip.setSelection(spinner_pos_cc);
        }

        Button btok = (Button) findViewById(R.id.bt_auftype_okay);
        btok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is passed through clearSpecialSymbols first; if nothing remains, the
                // click does nothing.
                String ftypename = GlobalVar.clearSpecialSymbols(et_ftypename.getText().toString());
                List<PrinterStruct.PrinterItem> printerItemList=printerStruct.getPrinterItems();
                // These defaults, id "-1" and type 0, are sent when the list is empty or position
                // 0 is chosen, so position 0 acts as "no printer"; choosing position 2 sends the
                // id and type of list entry 2.
                String printerid="-1";
                int printertype=0;
                int cpi;
                if(printerItemList.size()>0)
                {
                    cpi=spinner.getSelectedItemPosition();
                    if(cpi>0)
                    {
                        printerid=String.valueOf(printerItemList.get(cpi).id);
                        printertype=printerItemList.get(cpi).type;
                    }
                }
                String chuancaipid="-1";
                int chuancaiptype=0;
                int chuancaiip;
                // The second printer is resolved the same way from its own spinner.
                if(printerItemList.size()>0)
                {
                    chuancaiip=sp_chuancaip.getSelectedItemPosition();
                    if(chuancaiip>0)
                    {
                        chuancaipid=String.valueOf(printerItemList.get(chuancaiip).id);
                        chuancaiptype=printerItemList.get(chuancaiip).type;
                    }
                }

                if (!ftypename.isEmpty()) {
                    if (addorupdate) writeNewFtypeToDb(ftypename, printertype, printerid,chuancaiptype,chuancaipid);//写新菜品分类到服务器数据库
                    else updateFtypeToDb(_updateftypeid, ftypename, printertype, printerid,chuancaiptype,chuancaipid);
                }
            }
        });
        Button btcancel = (Button) findViewById(R.id.bt_auftype_cancel);
        btcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent _intent = new Intent();
                // Result code 2 tells the caller nothing was saved; 1 is set only after a
                // successful save.
                setResult(2, _intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        setResult(2,i);
        finish();
        //不要调用父类中的方法
    }

    private void finishThisActivity() {
        Intent i = new Intent();
        setResult(1, i);
        finish();
    }

    /**
     * Only the name goes through encodeUtf8; the type numbers and id strings are appended as they
     * are, and info is sent empty. It always returns false, and the outcome is handled later in
     * onPostExecute.
     */
    protected boolean writeNewFtypeToDb(String ftypename, int printerptype, String printterid,int chuancaiptype,String chuancaipid) {
        String postdata = "code=insert-ftype&phone=" + GlobalVar.current_phone + "&name=" + GlobalVar.encodeUtf8(ftypename) + "&printertype=" + printerptype + "&printerid=" + printterid +"&chuancaiptype=" + chuancaiptype + "&chuancaipid=" + chuancaipid+ "&info=";
        AUFTypeToServerTask spt = new AUFTypeToServerTask(true);
        spt.execute(postdata);
        return false;
    }

    /**
     * Same post as the insert, but with code update-ftype and the ftypeid of the edited category.
     */
    protected boolean updateFtypeToDb(int ftypeid, String newfname, int printertype, String printerid,int chuancaiptype,String chuancaipid) {
        String postdata = "code=update-ftype&phone=" + GlobalVar.current_phone + "&ftypeid=" + ftypeid + "&name=" + GlobalVar.encodeUtf8(newfname) + "&printertype=" + printertype + "&printerid=" + printerid +"&chuancaiptype=" + chuancaiptype + "&chuancaipid=" + chuancaipid+ "&info=";
        AUFTypeToServerTask spt = new AUFTypeToServerTask(false);
        spt.execute(postdata);
        return false;
    }

    /**
     * Sends one post body off the UI thread; _isadd decides whether the reply updates a cached
     * category or adds a new one.
     */
    private class AUFTypeToServerTask extends AsyncTask<String, Void, String> {
        private boolean _isadd = true;

        public AUFTypeToServerTask(boolean isadd) {
            _isadd = isadd;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog stays up until onPostExecute dismisses it, whatever the outcome.
            ProgressDialogUtil.showProgressDialog(AUFTypeActivity.this, "正在保存数据...");
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void onPostExecute(String _result) {
            ProgressDialogUtil.dismiss();
            // A null or empty reply counts as failure: a toast is shown and the screen stays open
            // so the user can press OK again.
            if (_result != null && _result.length() > 0) {
                try {
                    // Every key read below must be present with a matching type; a missing key, or
                    // a reply that is not a JSON object, throws and lands in the catch.
                    JSONObject jsonObj = (JSONObject) new JSONTokener(_result).nextValue();
                    int ftypeid = jsonObj.getInt("id");
                    String fname = jsonObj.getString("name");
                    int printerptype = jsonObj.getInt("printertype");
                    String printerid = jsonObj.getString("printerid");
                    String finfo = jsonObj.getString("info");
                    int frecommend = jsonObj.getInt("recommend");
                    int chuancaiptype=jsonObj.getInt("chuancaiptype");
                    String chuancaipid=jsonObj.getString("chuancaipid");
                    FtypeItem fti = new FtypeItem();
                    fti.setId(ftypeid);
                    fti.setName(fname);
                    fti.setPrinttype(printerptype);
                    fti.setPrinterid(printerid);
                    fti.setInfo(finfo);
                    fti.setRecommend(frecommend);
                    fti.setChuancaipid(chuancaipid);
                    fti.setChuancaiptype(chuancaiptype);
                    // Edit mode copies the reply into the cached item through cloneFrom. If that
                    // id is not cached, nothing changes but the screen still closes.
                    if (!_isadd) {
                        FtypeItem current_ft = GlobalVar.getFtypeItemByid(ftypeid);
                        if (current_ft != null) current_ft.cloneFrom(fti);
                    } else {
                        GlobalVar.ftypeItems.add(fti);
                    }
                } catch (Exception odje) {
                    Toast.makeText(AUFTypeActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reached only when parsing and the cache update both succeed.
                finishThisActivity();
            } else { //服务器对以上数据保存失败。
                Toast.makeText(AUFTypeActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            String postdata = params[0];
            // Returns whatever WebPostAndroidWorker yields for weburl_innpage; parsing happens
            // afterwards on the UI thread.
            result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, postdata);
            return result;
        }
    }
}
