/*
 * Turns order and bill events into print jobs and places each job on one of two background queues,
 * a Bluetooth queue or a cloud queue, which the constructor creates and starts. Each job's queue
 * comes from printer-type codes: 1 selects Bluetooth and 2 selects cloud, and a printer id of -1
 * means no printer is set. For bills and labels these settings are read from
 * GlobalVar.billhuacaiPItem; kitchen orders use the settings on each dish's food type. Kitchen
 * orders are split per configured printer, and change-of-order notices go once to each distinct
 * kitchen printer. The public methods only enqueue jobs; the queue threads do the printing later.
 */
package com.dalradex.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.dalradex.fork.GlobalVar;
import com.dalradex.print.KitchenCloudSilenceXY;
import com.dalradex.print.KitchenFunctionSilenceXY;
import com.dalradex.print.PrintCloudSilence;
import com.dalradex.print.PrintFunctionSilence;
import com.dalradex.print.PrintLabelFunction;
import com.dalradex.structs.BPrinterItem;
import com.dalradex.structs.BillItem;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.FtypeItem;
import com.dalradex.structs.SeatItem;
import com.dalradex.structs.YPrinterItem;
import com.dalradex.utils.BarcodeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

//打印任务分发：按打印机类型放入蓝牙打印队列或云打印队列
public class MultiJabberServer {

	/**
	 * Kept from construction and passed to every kitchen and change-of-order job; the bill methods
	 * use the context their caller passes instead.
	 */
	private Context applicationContext = null;
	
	/**
	 * Both queues stay null unless GlobalVar._is_maindevice was true when this object was built,
	 * so every enqueue below relies on that flag.
	 */
	private PrintQunueBluetooth printQunueBT = null;    //帐单打印队列(蓝牙)
	private PrintQunueCloud printQunueYT = null; //帐单打印队列(云平台)
	
	//打印状态改变消息
	public final static String MSG_BROADCAST_PRINTERSTATECHANGE = "com.dalradex.broadcast.msg.printerstatechange"; 
	public final static String MSG_BROADCAST_TRYCONNECTPRINTER = "com.dalradex.broadcast.msg.tryconnectprinter";
	
	/**
	 * Each queue is a Thread started here, so building this object twice on a main device starts
	 * two more pairs of worker threads.
	 */
	public MultiJabberServer(Context context){
		applicationContext = context;
		if(GlobalVar._is_maindevice == true){
			printQunueBT = new PrintQunueBluetooth(applicationContext);
			printQunueBT.start();   //启动打印蓝牙打印队列
			
			printQunueYT = new PrintQunueCloud(applicationContext);
			printQunueYT.start();   //启动打印云平台队列
		}
	}
	
	/**
	 * Printer id -1 disables bill printing; otherwise print type 1 sends the job to the Bluetooth
	 * queue, 2 to the cloud queue, and any other type drops it.
	 */
	public void gotoBillPrintTask(Context context,BillItem bi,int billno){
		//判断是否需要打印帐单
		int PrinterDeviceId = GlobalVar.billhuacaiPItem.getPrinterid();
		if(-1 != PrinterDeviceId){
			if(1 == GlobalVar.billhuacaiPItem.getPrinttype()){
				PrintFunctionSilence pfs = new PrintFunctionSilence(context,bi, billno);
				printQunueBT.addToQunue(pfs);
			}else if(2 == GlobalVar.billhuacaiPItem.getPrinttype()){
				PrintCloudSilence pcs = new PrintCloudSilence(context,bi, billno);
				printQunueYT.addToQunue(pcs);
			}
		}
	}
	
	public void gotoBillPrintTask(Context context,String movename){
		int PrinterDeviceId = GlobalVar.billhuacaiPItem.getPrinterid();
		if(-1 != PrinterDeviceId){
			if(1 == GlobalVar.billhuacaiPItem.getPrinttype()){
			    PrintFunctionSilence pfs = new PrintFunctionSilence(context,movename);
			    printQunueBT.addToQunue(pfs);
			}else if(2 == GlobalVar.billhuacaiPItem.getPrinttype()){
				PrintCloudSilence pcs = new PrintCloudSilence(context,movename);
				printQunueYT.addToQunue(pcs);
			}
		}
	}
	
	/**
	 * Unlike the other overloads, the queue is picked from the runtime class of the printer
	 * object, not from the global settings; an object of any other type is ignored.
	 */
	public void gotoBillPrintTask(Context context,String barcode, Object PritnerItem){
		
		if(PritnerItem instanceof BPrinterItem){
		    PrintFunctionSilence pfs = new PrintFunctionSilence(context,barcode, (BPrinterItem)PritnerItem);
		    printQunueBT.addToQunue(pfs);
		}else if(PritnerItem instanceof YPrinterItem){
			PrintCloudSilence pcs = new PrintCloudSilence(context,barcode, (YPrinterItem) PritnerItem);
			printQunueYT.addToQunue(pcs);
		}
	}
	
	public void gotoBillPrintTask(Context context,int ItemsJnj){
		//判断是否需要打印帐单
		int PrinterDeviceId = GlobalVar.billhuacaiPItem.getPrinterid();
		if(-1 != PrinterDeviceId){
			if(1 == GlobalVar.billhuacaiPItem.getPrinttype()){
			    PrintFunctionSilence pfs = new PrintFunctionSilence(context,ItemsJnj);
			    printQunueBT.addToQunue(pfs);
			}else if(2 == GlobalVar.billhuacaiPItem.getPrinttype()){
				PrintCloudSilence pcs = new PrintCloudSilence(context,ItemsJnj);
				printQunueYT.addToQunue(pcs);
			}
		}
	}
	
	/**
	 * Only Bluetooth can print a bitmap; with cloud type 2 the user gets a Toast and no job is
	 * queued.
	 */
	public void gotoBillPrintTask(Context context,Bitmap imgBitmap){
		//判断是否需要打印帐单
		int PrinterDeviceId = GlobalVar.billhuacaiPItem.getPrinterid();
		if(-1 != PrinterDeviceId){
			if(1 == GlobalVar.billhuacaiPItem.getPrinttype()){
			    PrintFunctionSilence pfs = new PrintFunctionSilence(context,imgBitmap);
			    printQunueBT.addToQunue(pfs);
			}else if(2 == GlobalVar.billhuacaiPItem.getPrinttype()){
				Toast.makeText(context, "云打印机暂不支持位图打印", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	//厨打：InItemsjnj:点菜内容(XML)，seat_code_id：座位ID号,
	//      table_no:台号,waiter_name：服务员名字,remark:备注
	public void addKitchenPrintTask(String InItemsjnj,String seat_code_id, int people_num, String table_no,String waiter_name, String remark){
		// An unknown seat id leaves the seat name as an empty string instead of stopping the
		// print.
		SeatItem si = GlobalVar.getSeatItemByCodeId(seat_code_id);
		String seatname = "";
		if(si != null) seatname = si.getName();
		
		String order_time = this.getCurrentTime();//生成帐单时间
		// The XML order is decoded once here, and every printer pass below filters the same list.
		List<ChooseItem> SeatFoodIdName = GlobalVar.DecodeBillFromXml(InItemsjnj);
		
		FtypeItem fi = null;
		List<ChooseItem> childChoiceList = null;
		String pid = "0";
		//蓝牙打印机
		for( int i = 0; i < GlobalVar.bprinterItems.size(); i++){
			BPrinterItem bpi = GlobalVar.bprinterItems.get(i);
			String realbtp = String.valueOf(bpi.getId());//处理后的蓝牙打印
				
			//(1) 处理正常打印点菜
			childChoiceList = new ArrayList<ChooseItem>();
			for( int nIndex = 0; nIndex < SeatFoodIdName.size(); nIndex ++){
				fi = GlobalVar.getFtypeItemByid(SeatFoodIdName.get(nIndex).getFoodItem().getFtypeid());
		        if( 1 == fi.getPrinttype()){ //蓝牙打印
		    		pid = fi.getPrinterid();
		    		if( pid.compareTo(realbtp)==0  )  //是指定蓝牙打印机
		    			childChoiceList.add(SeatFoodIdName.get(nIndex));
		    	}
			}
		    if(childChoiceList.size()>0) {
		    	KitchenFunctionSilenceXY kfs = new KitchenFunctionSilenceXY(applicationContext,childChoiceList,bpi,seatname,people_num,table_no,waiter_name,order_time, remark);
		    	printQunueBT.addToQunue(kfs);
		    }
		    
		    //(2) 处理传菜打印点菜
		    childChoiceList = new ArrayList<ChooseItem>();
			for( int nIndex = 0; nIndex < SeatFoodIdName.size(); nIndex ++){
				fi = GlobalVar.getFtypeItemByid(SeatFoodIdName.get(nIndex).getFoodItem().getFtypeid());
		        // Second pass, same test but on the 传菜 type and id, so one dish can be on both
		        // jobs and can even land twice on one printer.
		        if( 1 == fi.getChuancaiptype()){ //蓝牙打印
		    		pid = fi.getChuancaipid();
		    		if( pid.compareTo(realbtp)==0  )  //是指定蓝牙打印机
		    			childChoiceList.add(SeatFoodIdName.get(nIndex));
		    	}
			}
		    if(childChoiceList.size()>0) {
		    	// The argument slot that takes people_num in the first pass gets the fixed value 4
		    	// here.
		    	KitchenFunctionSilenceXY kfs = new KitchenFunctionSilenceXY(applicationContext,childChoiceList,bpi,seatname, 4,table_no,waiter_name,order_time, remark);
		    	printQunueBT.addToQunue(kfs);
		    }
		}
		
		//云打印机
		for( int i = 0; i < GlobalVar.yprinterItems.size(); i++){
			YPrinterItem ypi = GlobalVar.yprinterItems.get(i);
			String realyunp = String.valueOf(ypi.getId());//处理后的云打印
			//(1) 处理正常打印点菜
			childChoiceList = new ArrayList<ChooseItem>();
			for( int nIndex = 0; nIndex < SeatFoodIdName.size(); nIndex ++){
		        fi = GlobalVar.getFtypeItemByid(SeatFoodIdName.get(nIndex).getFoodItem().getFtypeid());
		        if( 2 == fi.getPrinttype()){ //云打印
				        pid = fi.getPrinterid();
				        if( pid.compareTo(realyunp) == 0 )  //是指定云打印机
				        	childChoiceList.add(SeatFoodIdName.get(nIndex));
		        }
			}
		    if(childChoiceList.size()>0) {
		        KitchenCloudSilenceXY kcs = new KitchenCloudSilenceXY(applicationContext,childChoiceList,ypi,seatname,people_num,table_no,waiter_name,order_time, remark);
		        printQunueYT.addToQunue(kcs);
		    }
		    
		    //(2) 处理传菜打印点菜
		    childChoiceList = new ArrayList<ChooseItem>();
			for( int nIndex = 0; nIndex < SeatFoodIdName.size(); nIndex ++){
		        fi = GlobalVar.getFtypeItemByid(SeatFoodIdName.get(nIndex).getFoodItem().getFtypeid());
		        if( 2 == fi.getChuancaiptype()){ //云打印
				        pid = fi.getChuancaipid();
				        if( pid.compareTo(realyunp) == 0 )  //是指定云打印机
				        	childChoiceList.add(SeatFoodIdName.get(nIndex));
		        }
			}
		    if(childChoiceList.size()>0) {
		        KitchenCloudSilenceXY kcs = new KitchenCloudSilenceXY(applicationContext,childChoiceList,ypi,seatname,4,table_no,waiter_name,order_time, remark);
		        printQunueYT.addToQunue(kcs);
		    }
		}
			
		//画菜打印机
		int huacaipid = GlobalVar.billhuacaiPItem.getHuacaipid();
		// The 画菜 printer gets the whole unfiltered order in one job, with the fixed value 5 in the
		// people_num slot; its type code picks Bluetooth or cloud.
		if(-1 != huacaipid && SeatFoodIdName.size()>0){  //有画菜打印机
			//(1) 画菜打印
		    if(1==GlobalVar.billhuacaiPItem.getHuacaiptype()){
		    	BPrinterItem bpi = GlobalVar.getBPrinterItemByPrinterId(huacaipid);
		    	KitchenFunctionSilenceXY kfs = new KitchenFunctionSilenceXY(applicationContext,SeatFoodIdName,bpi,seatname,5,table_no,waiter_name,order_time, remark);
				printQunueBT.addToQunue(kfs);
		    }
		    if(2 ==GlobalVar.billhuacaiPItem.getHuacaiptype()){
		    	YPrinterItem ypi = GlobalVar.getYPrinterItemByPrinterId(huacaipid);
		    	KitchenCloudSilenceXY kcs = new KitchenCloudSilenceXY(applicationContext,SeatFoodIdName,ypi,seatname,5,table_no,waiter_name,order_time, remark);
		        printQunueYT.addToQunue(kcs);
		    }
		}
		
		//标签打印
		if(-1 != GlobalVar.billhuacaiPItem.getMarkerpid() && SeatFoodIdName.size()>0){  //有标签打印机
			beginPrintMarkLabels(SeatFoodIdName);
		}
	}
	
	//换单：order_no:帐单号,seat_name:座位名,remark:备注
	public void printExchangeBill(String order_no,String seat_name,String remark){ 
		String order_time = this.getCurrentTime();//生成帐单时间
		// Local pair of printer type and printer id, used only to remove duplicate printers.
		class usedkitchenprinter{
			public int type = -1;  //类型1：蓝牙,2：云
			public String printerid;
		}
		
		//取出所有食品的所有打印机ID号
		List<usedkitchenprinter> uklist = new ArrayList<usedkitchenprinter>();
		// Food types that share a printer give one entry: types on Bluetooth "2", Bluetooth "2"
		// and cloud "2" produce two entries, (1,"2") and (2,"2"). Types whose print type is not 1
		// or 2 are skipped.
		for( FtypeItem fi : GlobalVar.ftypeItems){
			if(1 == fi.getPrinttype() || 2 == fi.getPrinttype() ) { //为蓝牙或云打印机
				boolean found = false;
				for( usedkitchenprinter uk : uklist  ){
					if( fi.getPrinttype() == uk.type && fi.getPrinterid().compareTo(uk.printerid)==0  ){  //类型一致,且打印机ID一致
						found = true;
						break;
					}
				}
				if(!found){
					usedkitchenprinter newroom = new usedkitchenprinter();
					newroom.type = fi.getPrinttype();
					newroom.printerid = fi.getPrinterid();
					uklist.add(newroom);
				}
			}
		}

		BPrinterItem bpi = null;
		KitchenFunctionSilenceXY kfs = null;
		YPrinterItem ypi = null;
		KitchenCloudSilenceXY kcs = null;
		for( usedkitchenprinter uk : uklist ){
			if( 1 == uk.type ){   //蓝牙换单
				// The stored printer id must be a numeric string, because Integer.parseInt throws
				// NumberFormatException on anything else. A printer that cannot be looked up gets
				// no job.
				bpi = GlobalVar.getBPrinterItemByPrinterId(Integer.parseInt(uk.printerid) );
				if( bpi != null ){
					kfs = new KitchenFunctionSilenceXY(applicationContext,bpi,order_no,seat_name,remark, order_time);
			    	printQunueBT.addToQunue(kfs);
				}
			}
			if(2 == uk.type){   //云换单
		        ypi = GlobalVar.getYPrinterItemByPrinterId(Integer.parseInt(uk.printerid) );
		        if( ypi != null ){
					kcs = new KitchenCloudSilenceXY(applicationContext,ypi,order_no,seat_name, remark, order_time);
		            printQunueYT.addToQunue(kcs);
		        }
			}
		}  
	}
	
	/**
	 * Returns the time in the 19-character "yyyy-MM-dd HH:mm:ss" form, which every job created in
	 * one call shares. A new SimpleDateFormat is made on each call because that class is not
	 * thread-safe to share.
	 */
	private String getCurrentTime(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		Date bt = calendar.getTime();
		String billtime = sdf.format(bt);
		return billtime;
	}
				
	/**
	 * Builds one label bitmap per order line and queues one Bluetooth label job per ordered unit,
	 * so a line with count 3 prints 3 copies of the same bitmap and count 0 prints none.
	 */
	private void beginPrintMarkLabels(List<ChooseItem> indataList){
		for( int i = 0; i < indataList.size();i++){
			ChooseItem ckd = indataList.get(i);
			
			String remark = "";
			// The remark joins size, taste and 做法, so "Large", "Spicy", "Fried" gives
			// "Large/Spicy[Fried]". An empty size leaves a leading slash: "/Spicy[Fried]".
			if( ckd.getSizemodels().trim().equals("") == false)  remark += ckd.getSizemodels();
	        if( ckd.getTastes().trim().equals("") == false)      remark +=  "/" + ckd.getTastes();
	        if( ckd.getPratice().trim().equals("") == false)     remark +=  "[" + ckd.getPratice() + "]";
	        
	        //产生标签图片
			Bitmap labelbit = BarcodeUtil.getFoodMarkLabel(ckd.getFoodItem().getName(),ckd.getPrice(),remark);
			
			//循环打印[产生打印任务放到打印队列
			if( null == labelbit ) continue;
	        for( int n = 0; n < ckd.getCounts(); n++){
	        	PrintLabelFunction pfs = new PrintLabelFunction(GlobalVar.applicationContext, labelbit);
	        	printQunueBT.addToQunue(pfs);
	        }
		}
	}
	
	/**
	 * Only Bluetooth marker printers (type 1) are served; any other type queues nothing.
	 */
	public void gotoMarkerPrintTask(Context context,Bitmap imgBitmap){
		int PrinterDeviceId = GlobalVar.billhuacaiPItem.getMarkerpid();
		int printertype = GlobalVar.billhuacaiPItem.getMarkerptype();
		if((-1 != PrinterDeviceId) && (1 == printertype)){
		    PrintLabelFunction pfs = new PrintLabelFunction(context, imgBitmap);
		    printQunueBT.addToQunue(pfs);
		}		
	}
}
