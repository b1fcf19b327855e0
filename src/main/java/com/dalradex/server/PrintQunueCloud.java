/*
 * Worker thread with the same loop design as the Bluetooth queue, but for cloud bill jobs and
 * cloud kitchen jobs. Each pass tries one job from each list with 1-second waits in between, and a
 * failed job is appended again at the tail. The Context argument is not stored.
 */
package com.dalradex.server;

import android.content.Context;

import com.dalradex.print.KitchenCloudSilenceXY;
import com.dalradex.print.PrintCloudSilence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintQunueCloud extends Thread {
	public PrintQunueCloud(Context context){	}
	
	private List<PrintCloudSilence> printList = Collections.synchronizedList(new ArrayList<PrintCloudSilence>());
	public void addToQunue(PrintCloudSilence pfs){
		synchronized(printList){
			printList.add(pfs);
		}
	}
	private void delFromQunue(PrintCloudSilence pfs){
		synchronized(printList){
			printList.remove(pfs);
		}
	}
	
	private List<KitchenCloudSilenceXY> kitchenList = Collections.synchronizedList(new ArrayList<KitchenCloudSilenceXY>());
	public void addToQunue(KitchenCloudSilenceXY pfs){
		synchronized(kitchenList){
			kitchenList.add(pfs);
		}
	}
	private void delFromQunue(KitchenCloudSilenceXY pfs){
		synchronized(kitchenList){
			kitchenList.remove(pfs);
		}
	}
	
	@Override
	public void run() {
		 // With 1-second waits, each list drains by about one job every 2 seconds plus the time
		 // each job takes.
		 while (true) { 
			 //1. 帐单打印进队列，（云）
			 if(printList.size() > 0 ){
				 PrintCloudSilence pfs = printList.get(0);  //此处没有[]操作。线程安全
				 boolean isok = pfs.startPrintContents_XY();
				 delFromQunue(pfs);
				 // A job is removed and re-appended at the tail, not retried in place, so jobs
				 // queued behind it print first.
				 if(isok == false){  //失败再添加回去队列
					 addToQunue(pfs);
				 }	
			 }
			 //2. 休息1秒钟
			 try {
					sleep(1000);
			 } catch (InterruptedException e1) {
					e1.printStackTrace();
			 }
				 
			 //2. 厨打队列取出，进行打印（云）
			 if(kitchenList.size() > 0 ){
				 KitchenCloudSilenceXY pfs = kitchenList.get(0);  //此处没有[]操作。线程安全
				 boolean isok = pfs.startKitchenPrinterWorks();
				 delFromQunue(pfs);
				 if(isok == false){  //失败再添加回去队列
					 addToQunue(pfs);
				 }		 
			 }
			 //3. 休息1秒钟
			 try {
					sleep(1000);
			 } catch (InterruptedException e1) {
					e1.printStackTrace();
			 }
		 }//end while
		
	}

}
