/*
 * Shows a dialog-style screen that adds a room (厅室) or renames an existing one, depending on the
 * addorupdate extra. In edit mode the name is prefilled from GlobalVar's floor cache using the
 * floorid extra. OK builds a form post and runs AUFloorToServerTask in the background. On a
 * parsable JSON reply the task updates or appends GlobalVar.floorItems and finishes with result 1;
 * failures show a toast and leave the screen open. Cancel and Back finish with result 2.
 */
package com.dalradex.manager;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.FloorItem;
import com.dalradex.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 添加厅室，修改单个厅室。
 *
 */
public class AUFloorActivity extends SwyActivity {
    private EditText et_floorname = null;
    private boolean addorupdate = true; //true 为添加，false为修改
    /**
     * Id of the room being edited; stays -1 in add mode.
     */
    private int _updatefloorid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent _intent = this.getIntent();
        // Add mode is the default when the extra is missing.
        addorupdate = _intent.getBooleanExtra("addorupdate", true);
        if (!addorupdate) {
            _updatefloorid = _intent.getIntExtra("floorid", -1);
        }
        setContentView(R.layout.add_floor);
        setFinishOnTouchOutside(false);
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_mainkfloordlg);
        int xw = (int) getResources().getDimension(R.dimen.popupdialog_width);
        // Caps the dialog at 75% of the screen width, e.g. a 720 px screen gives 540, which
        // replaces any larger dimension.
        int ww = Math.round(GlobalVar.screen_width * 0.75f);
        if (xw > ww) {
            ViewGroup.LayoutParams pr = ll.getLayoutParams();
            pr.width = ww;
            ll.setLayoutParams(pr);
        }
        TextView title_tv = (TextView) findViewById(R.id.tv_floortitle);
        if (addorupdate) {
            setTitle("添加厅室");
            title_tv.setText("添加厅室");
        } else {
            setTitle("修改厅室");
            title_tv.setText("修改厅室");
        }
        et_floorname = (EditText) findViewById(R.id.edit_floorname);
        if (!addorupdate) {
            // The cached room for the id extra supplies the current name.
            FloorItem f = GlobalVar.getFloorItemByid(_updatefloorid);
            et_floorname.setText(f.getName());
        }
        Button btok = (Button) findViewById(R.id.bt_aufloor_okay);
        btok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is passed through clearSpecialSymbols; if it ends up empty, nothing is
                // sent.
                String floorname = GlobalVar.clearSpecialSymbols(et_floorname.getText().toString());
                if (!floorname.isEmpty()) {
                    if (addorupdate) {//写新厅室到服务器数据库
                        // Only the name is encoded; info is always sent empty.
                        String postdata = "code=insert-floor&phone=" + GlobalVar.current_phone + "&name=" + GlobalVar.encodeUtf8(floorname) + "&info=";
                        AUFloorToServerTask spt = new AUFloorToServerTask(true);
                        spt.execute(postdata);
                    } else {
                        // The update post also carries the id of the room being edited.
                        String postdata = "code=update-floor&phone=" + GlobalVar.current_phone + "&floorid=" + AUFloorActivity.this._updatefloorid + "&name=" + GlobalVar.encodeUtf8(floorname) + "&info=";
                        AUFloorToServerTask spt = new AUFloorToServerTask(false);
                        spt.execute(postdata);
                    }
                }
            }
        });
        Button btcancel = (Button) findViewById(R.id.bt_aufloor_cancel);
        btcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent _intent = new Intent();
                // Result code 2 means nothing was saved; 1 is set only after a successful save.
                setResult(2, _intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like Cancel.
        Intent i = new Intent();
        setResult(2, i);
        finish();
        //不要调用父类中的方法
    }

    private void finishThisActivity() {
        Intent i = new Intent();
        setResult(1, i);
        finish();
    }

    /**
     * _isadd decides whether the reply replaces a cached room's data or appends a new room.
     */
    private class AUFloorToServerTask extends AsyncTask<String, Void, String> {
        private boolean _isadd = true;

        public AUFloorToServerTask(boolean isadd) {
            _isadd = isadd;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(AUFloorActivity.this, "正在保存数据...");
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void onPostExecute(String _result) {
            ProgressDialogUtil.dismiss();
            // A null or empty reply shows a toast and keeps the screen open for another try.
            if (_result != null && _result.length() > 0) {
                try {
                    // The id, name and info keys must all be present; a missing key, or a reply
                    // that is not a JSON object, falls into the catch.
                    JSONObject jsonObj = (JSONObject) new JSONTokener(_result).nextValue();
                    int floorid = jsonObj.getInt("id");
                    String flname = jsonObj.getString("name");
                    String flinfo = jsonObj.getString("info");
                    FloorItem fri = new FloorItem();
                    fri.setId(floorid);
                    fri.setName(flname);
                    fri.setInfo(flinfo);
                    if (!_isadd) {
                        // If the id is not cached, nothing is updated but the screen still closes.
                        FloorItem current_fr = GlobalVar.getFloorItemByid(floorid);
                        if (current_fr != null) current_fr.cloneFrom(fri);
                    } else {
                        GlobalVar.floorItems.add(fri);
                    }
                } catch (Exception odje) {
                    Toast.makeText(AUFloorActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reached only after parsing and the cache update succeed.
                finishThisActivity();
            } else { //服务器对以上数据保存失败。
                Toast.makeText(AUFloorActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            String postdata = params[0];
            // Returns whatever WebPostAndroidWorker yields; onPostExecute treats null or empty as
            // failure.
            result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, postdata);
            return result;
        }
    }
}
