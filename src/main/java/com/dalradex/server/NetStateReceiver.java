/*
 * Receives network-change broadcasts and checks whether Wi-Fi or mobile data is connected. If one
 * is, it sends the app-wide "network opened" broadcast and shows a Toast; if not, it only shows a
 * warning Toast.
 */
package com.dalradex.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.dalradex.fork.GlobalVar;

public class NetStateReceiver extends BroadcastReceiver {
	 /**
	  * Returns true if either Wi-Fi or mobile data is in the CONNECTED state. Wi-Fi is checked
	  * first, and both the "no Wi-Fi info" branch and the "Wi-Fi not connected" branch fall back
	  * to the same mobile check. It returns false only when neither is connected.
	  */
	 private boolean isWWWConnected(Context context){
		 ConnectivityManager	mConnectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo netInfo = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  //TYPE_WIFI
		 if(netInfo != null){  //返回null，不是wifi连接
			 if (NetworkInfo.State.CONNECTED == netInfo.getState())	{
				 return true; //wifi是连接状态 
			 }else{  //是wifi，但状态不是连接
				 netInfo = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  //TYPE_MOBILE
				 if (netInfo != null && NetworkInfo.State.CONNECTED == netInfo.getState()) return true; //GPRS是连接
			 }
		 }else{  //为null，不是wifi，是data数据网
			 netInfo = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  //TYPE_MOBILE
			 if (netInfo != null && NetworkInfo.State.CONNECTED == netInfo.getState()) return true; //GPRS是连接
		 }
		 return false;  //无网络接入
	 }
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		// Only the "opened" broadcast is sent from here. The message goes out through
		// GlobalVar.applicationContext rather than the receiver's context.
		if(isWWWConnected(context)){
			 Intent net_broad = new Intent();
			 net_broad.setAction(MSG_BROADCAST_NET_OPENED);
			 GlobalVar.applicationContext.sendBroadcast(net_broad);
			 Toast.makeText(GlobalVar.applicationContext, "网络连接已正常!", Toast.LENGTH_LONG).show();
		 }else{
			 Toast.makeText(GlobalVar.applicationContext, "网络不通，请检测网络设置!", Toast.LENGTH_LONG).show();
		 }	
	}
	
	/**
	 * Declared for listeners, but onReceive sends only the opened action; this closed action is
	 * never sent.
	 */
	public final static String MSG_BROADCAST_NET_CLOSED = "com.dalradex.broadcast.network.closed";          
    public final static String MSG_BROADCAST_NET_OPENED = "com.dalradex.broadcast.network.opened";    
}
