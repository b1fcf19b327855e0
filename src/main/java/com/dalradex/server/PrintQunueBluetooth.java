/*
 * Worker thread that prints queued Bluetooth jobs. Bill and label jobs sit in one list and kitchen
 * jobs in another, and each loop pass tries at most one job from each list. A job that reports
 * failure is removed and appended again at the tail, so it is retried after the jobs queued behind
 * it. The Context argument is not stored.
 */
package com.dalradex.server;

import android.content.Context;

import com.dalradex.print.KitchenFunctionSilenceXY;
import com.dalradex.print.PrintFunctionSilence;
import com.dalradex.print.PrintLabelFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintQunueBluetooth extends Thread {

	public PrintQunueBluetooth(Context context){	}
	
	/**
	 * The add and remove methods lock the list object itself, which is the same lock the
	 * synchronized wrapper uses, so the explicit blocks and the wrapper's own calls exclude each
	 * other.
	 */
	private List<PrintFunctionSilence> printList = Collections.synchronizedList(new ArrayList<PrintFunctionSilence>());
	public void addToQunue(PrintFunctionSilence pfs){
		synchronized(printList){
			printList.add(pfs);
		}
	}
	private void delFromQunue(PrintFunctionSilence pfs){
		synchronized(printList){
			printList.remove(pfs);
		}
	}
	
	private List<KitchenFunctionSilenceXY> kitchenList = Collections.synchronizedList(new ArrayList<KitchenFunctionSilenceXY>());
	public void addToQunue(KitchenFunctionSilenceXY kfs){
		synchronized(kitchenList){
			kitchenList.add(kfs);
		}
	}
	private void delFromQunue(KitchenFunctionSilenceXY kfs){
		synchronized(kitchenList){
			kitchenList.remove(kfs);
		}
	}
	
	@Override
	public void run() {
		 // One pass runs at most one bill job, waits 300 ms, runs at most one kitchen job and
		 // waits 300 ms, so each list drains by about one job per 600 ms plus print time.
		 while (true) { 
			 //1. 帐单打印进队列，（蓝牙）
			 if(printList.size() > 0 ){
				 // Only this thread removes entries, because delFromQunue is private, so the head
				 // seen by size() is still there for get(0) even while other threads add.
				 PrintFunctionSilence pfs = printList.get(0);  //此处没有[]操作。线程安全
				 boolean isok = pfs.startPrintContents_XY();
				 delFromQunue(pfs);
                 // A successful label job adds a 1-second pause before the next job.
                 if( (isok==true) && (pfs instanceof PrintLabelFunction)){  //标签打印延时一下1秒
                     try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                 }
				 // Retrying at the tail lets other jobs print first. A job that keeps failing is
				 // retried forever and never dropped.
				 if(isok == false){  //失败再添加回去队列
					 addToQunue(pfs);
				 }
			 }
			 //2. 休息300毫秒
			 try {
					sleep(300);
			 } catch (InterruptedException e1) {
					e1.printStackTrace();
					
			 }
			 
			 //2. 厨打队列取出，进行打印（蓝牙）
			 if(kitchenList.size() > 0 ){
				 KitchenFunctionSilenceXY pfs = kitchenList.get(0);  //此处没有[]操作。线程安全
				 boolean isok = pfs.startKitchenPrinterWorksByBluetooth();
				 delFromQunue(pfs);
				 if(isok == false){  //失败再添加回去队列
					 addToQunue(pfs);
				 }		 
			 }
			 //3. 休息300毫秒
			 try {
					sleep(300);
			 } catch (InterruptedException e1) {
					e1.printStackTrace();
			 }
		 }//end while
	}//end run

}
