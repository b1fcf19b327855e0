/*
 * Builds a role-dependent management menu as an icon grid and routes each tile click to another
 * screen or dialog. onCreate filters the parallel TITLES and LOGOS arrays into managerItems using
 * GlobalVar's administrator, staff-type and main-device flags, then shows them through
 * ManagerGridAdapter, which stamps each tile view with its drawable id so the click listener can
 * dispatch on that id. If a stored preference asks for it, a non-cancelable password prompt guards
 * entry. Leaving by back, home or a menu item returns result code 8196 with a boolean "quit"
 * extra, and the set-main-device flow posts to a server through SetMainDeviceTask.
 */
package com.dalradex.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalradex.alipush.SwyActivity;
import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.print.PrintersManage;
import com.dalradex.report.QueryBillActivity;
import com.dalradex.report.ReportsManager;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.utils.InstallationUtils;
import com.dalradex.utils.PreferenceUtils;
import com.dalradex.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

public class MainManager extends SwyActivity {
	/**
	 * TITLES and LOGOS are parallel arrays of 20 entries each, paired by index, and the role
	 * filter in onCreate skips entries by index, so inserting into or reordering one array without
	 * the other shifts every tile's icon, title and visibility rule.
	 */
	public static final String[] TITLES = { "菜品", "套餐", "桌位", "做法口味", "打印机",
		"沽清", "员工管理", "设置", "扫码点餐", "店铺名片", "密码", "销售报表", "帐单查询", "清除营业数据", "意见反馈",
		"帮助与客服","点餐模式","设为主机","注销帐号","退出登录"};
	public static final int[] LOGOS = { R.drawable.food_72px, R.drawable.huoguo_72px2,
		R.drawable.seat_72px, R.drawable.pan_72px, R.drawable.printnote, 
		R.drawable.guqing72px, R.drawable.id_card_72px, R.drawable.settings_72px, R.drawable.qrcode3,
		R.drawable.card_72px,R.drawable.password_72px,R.drawable.report_72px,
		R.drawable.find_72px,R.drawable.delete_file_72px,R.drawable.message_72px, 
		R.drawable.help_72px,R.drawable.flymodel,R.drawable.maindevice_72px,R.drawable.power_exit_72px,
		R.drawable.quit72_2};
	/**
	 * Filled once in onCreate and read by position in ManagerGridAdapter, so it holds only the
	 * tiles that survived the role filter.
	 */
	private List<managerItem> managerItems = new ArrayList<managerItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		// Four columns in portrait; the landscape branch below raises this to eight.
		int num_columns = 4;
		for (int i = 0; i < TITLES.length; i++) {
			// Non-administrators lose indices 0,1,2,3,6,13,16,18 and 8–11, and nonzero staff_type
			// also drops 5,12,14,17. Example: a non-administrator with staff_type 0 on a main
			// device keeps 4,5,7,12,14,15,17,19, which is eight tiles; with a nonzero staff_type
			// only 4,7,15,19 remain.
			if(!GlobalVar._is_administrator){
				if(i==0||i==1||i==2||i==3||i==6||i==13||i==16||i==18){
					continue;
				}
				switch(i){
				case 8:
				case 9:
				case 10:
				case 11:
					continue;
				}
				if(GlobalVar.staff_type!=0){
					if(5==i||12==i||14==i||17==i)continue;
				}
			}
			// This check runs for every role, administrators included, so the printer tile appears
			// only on the main device.
			if(!GlobalVar._is_maindevice){
				if(4==i)continue;//不是主机，去掉"打印机"项		
			}
			int logoid = LOGOS[i];
			String title = TITLES[i];
			managerItem mi = new managerItem();
			// The drawable resource id is stored as the item id because it later becomes the
			// tile's view id for click dispatch.
			mi.id = logoid;
			mi.name = title;
			managerItems.add(mi);
		}

		// Orientation is requested before setContentView so the layout is inflated for the forced
		// orientation.
		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			num_columns = 8;
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.mainmanger);
		// The title names the role: administrator with the account phone, otherwise staff_type 0
		// is labelled cashier and any other value waiter.
		if(GlobalVar._is_administrator){
			setTitle("管理员 ["+GlobalVar.current_phone+"]");
		}else{
			if(GlobalVar.staff_type == 0){
				setTitle("收银员 ["+GlobalVar.staff_name+" "+GlobalVar.staff_phone+"]");
			}else{
				setTitle("服务员 ["+GlobalVar.staff_name+" "+GlobalVar.staff_phone+"]");
			}
		}		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		GridView gv_mainmanger = (GridView) findViewById(R.id.gv_mainmanger);
		gv_mainmanger.setNumColumns(num_columns);
		gv_mainmanger.setAdapter(new ManagerGridAdapter(this));
		gv_mainmanger.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// The adapter sets each tile's view id to its logo drawable id, so
						// matching on drawable ids rather than positions stays correct however
						// many tiles the role filter removed.
						int tag_id=view.getId();
						if(tag_id==R.drawable.food_72px){
							if(GlobalVar.is_landscape){
								Intent _it=new Intent(MainManager.this,FoodsManage.class);
								MainManager.this.startActivity(_it);
							}else{
								Intent _it=new Intent(MainManager.this,FoodsSlidingPanel.class);
								MainManager.this.startActivity(_it);
							}					
						}else if(tag_id == R.drawable.huoguo_72px2){
							Intent _it = new Intent(MainManager.this, TaochansActivity.class);
							MainManager.this.startActivity(_it);
						} else if (tag_id == R.drawable.seat_72px) {
							// Seat data is editable only when business_model is "seat"; any other
							// mode gets an explanatory dialog instead of a screen.
							if(GlobalVar.business_model.equals("seat")){
								if(GlobalVar.is_landscape){
									Intent _it=new Intent(MainManager.this,SeatsManage.class);
									MainManager.this.startActivity(_it);
								}else{
									Intent _it=new Intent(MainManager.this,SeatsSlidingPanel.class);
									MainManager.this.startActivity(_it);
								}					
							}else{
								new AlertDialog.Builder(MainManager.this,
										R.style.customDialog)
										.setMessage("快餐模式下不能管理桌位数据！")
										.setNegativeButton(
												R.string.close, null).create().show();
							}
						} else if (tag_id == R.drawable.pan_72px) {
							Intent _it = new Intent(MainManager.this, ZuoFaTypeActivity.class);
							MainManager.this.startActivity(_it);
						} else if(tag_id == R.drawable.printnote){
							Intent _it = new Intent(MainManager.this, PrintersManage.class);
							MainManager.this.startActivity(_it);
						}else if(tag_id == R.drawable.guqing72px){
                            Intent _it=new Intent(MainManager.this,GuqingLand.class);
                            MainManager.this.startActivity(_it);
                        }else if(tag_id == R.drawable.id_card_72px){
                        	Intent _it = new Intent(MainManager.this,
									WorkersManage.class);
							MainManager.this.startActivity(_it);
						}else if (tag_id==R.drawable.settings_72px) {
							Intent _it=new Intent(MainManager.this,SettingActivity.class);
							MainManager.this.startActivity(_it);							
						} else if (tag_id==R.drawable.qrcode3) {   //扫码点餐
							Intent _it=new Intent(MainManager.this,ScanIntroduceActivity.class);
							MainManager.this.startActivity(_it);
						} else if (tag_id==R.drawable.card_72px) {   //店铺名片
							Intent _it=new Intent(MainManager.this,NameCardActivity.class);
							MainManager.this.startActivity(_it);
						} else if (tag_id==R.drawable.password_72px) {   //密码
							Intent _it=new Intent(MainManager.this,ChangePassActivity.class);
							MainManager.this.startActivity(_it);
						} else if (tag_id==R.drawable.report_72px) {   //销售报表
							Intent _it=new Intent(MainManager.this,ReportsManager.class);
							MainManager.this.startActivity(_it);							
						} else if (tag_id==R.drawable.find_72px) {   //查找订单
							Intent _it=new Intent(MainManager.this, QueryBillActivity.class);
							MainManager.this.startActivity(_it);
						} else if (tag_id==R.drawable.delete_file_72px) {   //清除营业数据
							Intent _it=new Intent(MainManager.this,ClearDatasActivity.class);
							MainManager.this.startActivity(_it);
						} else if (tag_id==R.drawable.message_72px) {   //意见反馈
							Intent _it=new Intent(MainManager.this,MessageActivity.class);
							MainManager.this.startActivity(_it);
						} else if (tag_id==R.drawable.help_72px) {   //帮助与客服
							Intent _it=new Intent(MainManager.this,HelpActivity.class);
							MainManager.this.startActivity(_it);
						} else if (tag_id==R.drawable.flymodel){
						    //点餐模式
						    gotoSetBusinessModel();
						} else if (tag_id==R.drawable.maindevice_72px){
							//设为主机
							gotoSetMainDevice();
						} else if (tag_id==R.drawable.power_exit_72px){  //注销帐号
		                    // Deregistering the account only shows an informational dialog with a
		                    // string resource and a close button; nothing else is done here.
		                    new AlertDialog.Builder(MainManager.this, R.style.customDialog)
		                    .setTitle("注销帐号")
		                    .setMessage(MainManager.this.getResources().getString(R.string.uninstall))
		                    .setNegativeButton(R.string.close, null)
		                    .create().show();						    
						} else if (tag_id==R.drawable.quit72_2){  //退出登录
							new AlertDialog.Builder(MainManager.this, R.style.customDialog)
			                .setTitle("退出登录")
			                .setMessage("退出后可以以其它帐号登录！\n\n是否退出？")
			                .setPositiveButton(R.string.btnstrok, 
			                		new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
					                // Confirmed logout returns 8196 with quit=true, while back,
					                // home and the menu item send quit=false, which is how the
					                // caller can tell the two apart.
					                Intent data = new Intent();
					                data.putExtra("quit", true);
					                setResult(8196, data);
					                finish();
						        }	                	
			                })
			                .setNegativeButton(R.string.cancel, null)
			                .create().show();
						}
					}
				});
		
        final PreferenceUtils preferenceUtils = new PreferenceUtils(this);
        // The stored password is read before the dialog is built, so the comparison uses the value
        // saved at last login rather than anything read later.
        boolean is_neednot = preferenceUtils.readUsedPasswordWhenEnterBackSwitchState();
        if(is_neednot){//需要密码登录管理员后台，否则不需要，直接进入
        	final String loginpassword = preferenceUtils.readLastLogoPhonePassword();
			final View tableOneView=getLayoutInflater().inflate(R.layout.delpayments,null);
			TextView textView_title = (TextView)tableOneView.findViewById(R.id.tv_promit);
			textView_title.setText("登录后台需要验证权限");
			AlertDialog tmpdlg=new AlertDialog.Builder(MainManager.this)
		    .setTitle("请输入帐号登录密码")
		    .setView(tableOneView)
		    .setPositiveButton("确定", 
		    		 new DialogInterface.OnClickListener() {
						     public void onClick(DialogInterface dialog, int which) {
						    	 String comparepass=((EditText)tableOneView.findViewById(R.id.et_loginpass)).getText().toString();
						    	 // compareTo returns 0 only for an exact match; any other input
						    	 // finishes the activity, while a match simply closes the dialog
						    	 // and leaves the menu usable.
						    	 if(comparepass.compareTo(loginpassword)!=0){
						    		 //密码错误
						    		 MainManager.this.finish();
						    	 }	
						    	 
						     }
		    		 }
		    )
		    .setNegativeButton("取消", 
		    		new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog, int which) {
					    	 MainManager.this.finish();
					     }
	    })
		    .create();   
			// Not cancelable, so the back key and outside touches cannot dismiss the prompt; only
			// the two buttons close it and each leads to the check or to finish.
			tmpdlg.setCancelable(false);
			tmpdlg.setCanceledOnTouchOutside(false);// 设置点击屏幕Dialog不消失		   
			tmpdlg.show(); 
        }                   
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	}	
    @Override
    protected void onRestart() {
        super.onRestart();
    }	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manager_menu, menu);		
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int cid = item.getItemId();
		// The home arrow and the godiancai menu item take the same exit as the back key, returning
		// quit=false.
		if (cid == android.R.id.home || cid==R.id.godiancai_item) {
            Intent data = new Intent();
            data.putExtra("quit", false);
            setResult(8196, data);
            finish();
            return true;	       
		}	
	    return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Returning true consumes the back key so the default back handling does not also run
		// after the result has been set.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            data.putExtra("quit", false);
            setResult(8196, data);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * getCount follows managerItems; getItem and getItemId both just return the position.
	 */
	private class ManagerGridAdapter extends BaseAdapter {
		private Context mContext;

		public ManagerGridAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return managerItems.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			managerItem mtemp = managerItems.get(position);
			// A recycled tile is only retitled and re-iconed, so the id must be set on both paths;
			// otherwise a reused view would keep the previous tile's id and trigger the wrong
			// action.
			if (convertView == null) {
				convertView =new MangerView(mContext, mtemp.name, mtemp.id,
				position);
			} else {
				((MangerView) convertView).setTitle(mtemp.name);
				((MangerView) convertView).setLogo(mtemp.id);
			}
			// 以图标资源id作为视图id，点击时据此区分功能
			convertView.setId(mtemp.id);
			return convertView;
		}
	}

	/**
	 * A tile: vertical layout with a 72-pixel-high icon above a centred white title, 20 pixels of
	 * top and bottom padding.
	 */
	private class MangerView extends LinearLayout {
		private ImageView mLogoView;
		private TextView mTitle;

		public MangerView(Context context, String title, int id, int position) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setPadding(0, 20, 0, 20);

			mLogoView = new ImageView(context);
			mLogoView.setImageResource(id);
			addView(mLogoView, new LayoutParams(LayoutParams.MATCH_PARENT, 72));

			mTitle =new TextView(context);
			mTitle.setText(title);
			mTitle.setGravity(Gravity.CENTER);
			mTitle.setPadding(0, 10, 0, 10);
			mTitle.setTextColor(Color.WHITE);
			
			addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		public void setTitle(String title) {
			mTitle.setText(title);
		}
		public void setLogo(int id) {
			mLogoView.setImageResource(id);
		}
	}
	/**
	 * Pairs a tile's drawable resource id with its title.
	 */
	private class managerItem {
		public int id = 0;
		public String name = "";
	}
	
	/**
	 * 设为主机异步任务
	 * return String 
	 */
	private class SetMainDeviceTask extends AsyncTask<String, Void, String>{
        @Override
        protected void onPreExecute() {
            //更新界面
        	ProgressDialogUtil.showProgressDialog(MainManager.this,"正在设为主机，请稍候...");
        }

        @Override
        protected void onPostExecute(String result) {
            //处理服务器返回来的数据
        	ProgressDialogUtil.dismiss();
        	// Only the exact replies "success" and "errorpassword" are told apart; any other reply
        	// gets the generic request-failed toast.
        	if(result.compareTo("success")==0){
        		//设为主机成功
        		GlobalVar.applicationContext.brokenThisProgram();//退出程序
        	}else if(result.compareTo("errorpassword")==0){
        		Toast.makeText(MainManager.this, "密码验证失败?",0).show();
        	}else{
        		Toast.makeText(MainManager.this, "请求服务器失败?",0).show();  
        	}
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }	        
        //取得设备名称
		private String getAndroidDeviceName(){
    	    String manufacturer = Build.MANUFACTURER;  
    	    String model = Build.MODEL;  
    	    if (model.startsWith(manufacturer)) {  
    	        return capitalize(model);  
    	    } else {  
    	        return capitalize(manufacturer) + " " + model;  
    	    }  	    
        }
        /**
         * Returns "" for null or empty input and otherwise uppercases only the first character,
         * leaving the rest as is.
         */
        private String capitalize(String s) {  
            if (s == null || s.length() == 0) {  
                return "";  
            }  
            char first = s.charAt(0);  
            if (Character.isUpperCase(first)) {  
                return s;  
            } else {  
                return Character.toUpperCase(first) + s.substring(1);  
            }  
        }  
        
        @Override
        protected String doInBackground(String... params) {
        	//向服务器发出设置为主机命令
            String _password= params[0];  
            String _deviceid= params[1];
    		// params arrive in the order password, device id, as passed by gotoSetMainDevice; the
    		// device name and password go through GlobalVar.encodeUtf8 while the phone and device
    		// id are concatenated as they are.
    		return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_connectpermission, 
    				"code=setmaindevice&phone="+GlobalVar.current_phone
    				+"&devicename="+GlobalVar.encodeUtf8(getAndroidDeviceName())
    				+"&alideviceid="+_deviceid+"&password="+GlobalVar.encodeUtf8(_password));        	        	
        }
    }
    
    /**
     * Refuses with a dialog when this device is already the main device; otherwise a confirmation
     * dialog leads to a password dialog whose OK starts SetMainDeviceTask with the typed password
     * and "android-" plus InstallationUtils.Id, and cancel at either step does nothing.
     */
    private void gotoSetMainDevice(){
    	if(GlobalVar._is_maindevice){
			new AlertDialog.Builder(MainManager.this,
					R.style.customDialog)
					.setMessage("本机已经是主机了，不能切换！")
					.setNegativeButton(R.string.close,null).create().show();
			return;
    	}
		new AlertDialog.Builder(MainManager.this, R.style.customDialog)
		.setTitle("设为主机")
		.setMessage("将本机设为主机，本机将具备打印机管理功能。打印任务将在本机上完成，请确保打印机与本机的连接！\n设为主机后，其它设备将被迫退出主机状态。\n\n是否设为主机？")
		.setPositiveButton(R.string.btnstrok, 
				new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
				final View tableOneView=getLayoutInflater().inflate(R.layout.delpayments,null);
				TextView textView_title = (TextView)tableOneView.findViewById(R.id.tv_promit);
				textView_title.setText("设为主机需要验证权限");
				AlertDialog tmpdlg=new AlertDialog.Builder(MainManager.this)
			    .setTitle("请输入管理员登录密码")
			    .setView(tableOneView)
			    .setPositiveButton("确定", 
			    		 new DialogInterface.OnClickListener() {
							     public void onClick(DialogInterface dialog, int which) {
							    	    new SetMainDeviceTask().execute(							    	    		
							    	    		((EditText)tableOneView.findViewById(R.id.et_loginpass)).getText().toString(),
							    	    		"android-"+InstallationUtils.Id(MainManager.this));
							     }
			    		 }
			    )
			    .setNegativeButton("取消", null)
			    .create();   
				tmpdlg.setCancelable(false);
				tmpdlg.setCanceledOnTouchOutside(false);// 设置点击屏幕Dialog不消失		   
				tmpdlg.show();        	
	        }	                	
		})
		.setNegativeButton(R.string.cancel, null)
		.create().show();		 	   
    }
    
    /**
     * The typed password is not compared here; it is passed unchanged to BusinessModelActivity as
     * the "password" extra.
     */
    private void gotoSetBusinessModel(){
    	//点餐模式必须要验证密码才能进入
		final View tableOneView=getLayoutInflater().inflate(R.layout.delpayments,null);
		TextView textView_title = (TextView)tableOneView.findViewById(R.id.tv_promit);
		textView_title.setText("设置点餐模式需要验证权限");
		AlertDialog tmpdlg=new AlertDialog.Builder(MainManager.this)
	    .setTitle("请输入管理员登录密码")
	    .setView(tableOneView)
	    .setPositiveButton("确定", 
	    		 new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog, int which) {
					    	 String password=((EditText)tableOneView.findViewById(R.id.et_loginpass)).getText().toString();
					    	 Intent _it1=new Intent(MainManager.this,BusinessModelActivity.class);
					    	 _it1.putExtra("password", password);
					    	 MainManager.this.startActivity(_it1);					    	 
					     }
	    		 }
	    )
	    .setNegativeButton("取消", null)
	    .create();   
		tmpdlg.setCancelable(false);
		tmpdlg.setCanceledOnTouchOutside(false);// 设置点击屏幕Dialog不消失		   
		tmpdlg.show(); 
    }
}
