/*
 * Builds receipt, report and cash-drawer content as one marked-up string and submits it through
 * FeiECloudPrinter.gotoPrintContent. Each constructor fixes a print mode in printtype and loads
 * only what that mode needs. The bill constructor reads shop details and the copy count from
 * PreferenceUtils, and the number and operator from the bill; the report constructors take a ready
 * string. startPrintContents_XY is the single entry point: it checks the printer, picks a builder
 * by printtype and sends the result. The layout assumes 32-column lines measured in GBK bytes,
 * which getEndSpaceString and the dashed rules follow.
 */
package com.dalradex.print;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalradex.fork.GlobalVar;
import com.dalradex.structs.BillItem;
import com.dalradex.structs.PaymentItem;
import com.dalradex.structs.PrintItem;
import com.dalradex.structs.YPrinterItem;
import com.dalradex.utils.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PrintCloudSilence {

	private Context mainContext=null;
	private int billType=0;//0、1-打印多联账单，3-补打账单
	private BillItem billItem=null;
	/**
	 * Target printer; when null, startPrintContents_XY resolves the bill printer from GlobalVar
	 * instead of printing.
	 */
	private YPrinterItem yprinterItem=null;

	/**
	 * Filled only by the bill and report constructors; in the other modes they stay empty, so the
	 * footer lines that depend on them are skipped.
	 */
	private String innnameString="";
	private String innphoneString="";
	private String innaddressString="";

	private String paihaoString="";
	private int printtype=0; //0-账单小票，1-纯报表，2-开钱箱 3-二维码图片打印
	private int printPapers=1;  //打印小票的联数

	private String printreportString=""; //等待打印的报表数据

	private boolean isoutsidebill=false; //是否打印外部单号
	private String outsidebillidString=""; //外部单号的 ID

	private String operatorNameString=""; //操作人名称

	private Bitmap qrcodeBitmap=null; //二维码图片

	/**
	 * Bill mode, so printtype stays 0; _billitem and its payment item must be non-null because the
	 * number and operator are read from them here.
	 */
	public PrintCloudSilence(Context _context,BillItem _billitem,int _billtype){
		mainContext=_context;
		billType=_billtype;
		billItem=_billitem;
		PreferenceUtils spu =new PreferenceUtils(mainContext);
		innaddressString=spu.readInnAddress();
		innnameString=spu.readInnName();
		innphoneString=spu.readInnPhone();
		paihaoString=_billitem.getPaymentItem().getPaihao();
		operatorNameString=_billitem.getStaffname();
		printPapers=spu.readPaybillPrintPapers();
	}

	public PrintCloudSilence(Context _context,String printStr){
		mainContext=_context;
		printtype=1;
		printreportString=printStr;
		PreferenceUtils spu =new PreferenceUtils(mainContext);
		innaddressString=spu.readInnAddress();
		innnameString=spu.readInnName();
		innphoneString=spu.readInnPhone();
	}

	//打印纯报表时 传入YPrinterItem
	public PrintCloudSilence(Context _context,String printStr,YPrinterItem cur_yprinterItem){
		// Chains to the report constructor so the shop details are loaded, then presets the
		// printer so no bill-printer lookup happens.
		this(_context,printStr);
		yprinterItem = cur_yprinterItem;
	}

	//打印二维码图片
	public PrintCloudSilence(Context _context,Bitmap bt){
		mainContext=_context;
		printtype=3;
		qrcodeBitmap=bt;
	}

	//开钱箱
	public PrintCloudSilence(Context _context,int _zero){
		// Only the overload selects this mode; the int value is never read.
		mainContext=_context;
		printtype=2;
	}

	//获取账单打印机
	private void getBillPrinterItem(){
		int id=GlobalVar.billhuacaiPItem.getPrinterid();
		// A printer id of -1 means no printer is configured, so yprinterItem is cleared.
		if(-1!=id){
			yprinterItem=GlobalVar.getYPrinterItemByPrinterId(id);
		}else{
			yprinterItem=null;
		}
	}

	//设置外部单号
	public void setOutsideBillid(String outbillid){
		// Besides the footer line, this makes the number header print with a '#' prefix.
		isoutsidebill=true;
		outsidebillidString=outbillid;
	}

	public boolean startPrintContents_XY(){
		boolean result=false;
		int i;
		String cur_content="";

		// With no printer set, this call only performs the lookup and returns false without
		// sending anything.
		if(null==yprinterItem){
			getBillPrinterItem();
		}else{
			if(yprinterItem.judmentPrinterState()) {//判断打印机连接状态 true-正常 false-异常
				if(0==printtype){
					if(0==billType || 1==billType){
						StringBuilder sb=new StringBuilder();
						// Copies are concatenated into one submission; with printPapers 2, copy 0
						// is the original and copy 1 carries the copy marker on its bill number.
						for(i=0;i<printPapers;i++){
							sb.append(sendBillToPrinter_XY(i));
						}
						cur_content=sb.toString();
					}else{
						cur_content=sendBillToPrinter_XY(0); //其他账单只打印一联，不带复件
					}
				}else if(1==printtype){ //纯文本打印
					cur_content=printSimpleString_XY();
				}else if (2 == printtype) { //开钱箱
					cur_content = juestOpenCashBox();
				}else if(3==printtype){
					cur_content=printQrcodeBitmap();
				}
				// true only when the printer state check passes and the submission itself reports
				// success.
				if(FeiECloudPrinter.gotoPrintContent(yprinterItem.getSn(), cur_content)){
					result=true;
				}
			}
		}

		return result;
	}

	private String getEndSpaceString(String str,int len){
		int i,itemLen=0;
		try {
			// GBK byte length makes a Chinese character count as two columns and ASCII as one; if
			// the encoding is unavailable, itemLen stays 0 and the full len of spaces is added.
			itemLen=str.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuffer sb=null;

		int blankLen=len-itemLen;
		// An overlong text wraps the next column onto the following 32-column line: 16 bytes
		// padded to 12 gives 32+12-16=28 spaces, 44 in total. Beyond 32+len bytes the count goes
		// negative and no padding is added.
		if(itemLen>len){
			blankLen=32+len-itemLen;
		}

		sb = new StringBuffer();
		sb.append(str);
		for(i=0;i<blankLen;i++){
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * fujian is the copy index; any value above 0 marks the bill number as a copy.
	 */
	private String sendBillToPrinter_XY(int fujian){

		StringBuffer sb_headbill=new StringBuffer(),
				sb_headerbill=new StringBuffer(),
				sb_bodybill=new StringBuffer(),
				sb_footbill=new StringBuffer(),
				sb_paybill=new StringBuffer();

		if(paihaoString.length()>0){
			if(isoutsidebill){
				sb_headbill.append("<C><B>牌号:#"+paihaoString+"</B></C>\n");
			}else{
				sb_headbill.append("<C><B>牌号:"+paihaoString+"</B></C>\n");
			}
			sb_headbill.append("--------------------------------\n");
		}
		sb_headerbill.append("<C><L>"+(innnameString.length()>0?innnameString:"小调羹点餐")+"</L></C><BR>");  //餐厅名称
		// Without a bill, only the header, rules, footer and thank-you line are produced.
		if(null!=billItem){
			PaymentItem payItem = billItem.getPaymentItem();
			if(3==billType) {
				sb_bodybill.append("[补打-"+GlobalVar.getBillState(billItem.getState())+"]\n");
			}
			if(fujian>0){
				sb_bodybill.append("帐单号：" + payItem.getBillid() + "(复件)" + "\n");
			}else{
				sb_bodybill.append("帐单号：" + payItem.getBillid() + "\n");
			}
			sb_bodybill.append("桌位：" + billItem.getSeatname() + "\n");
			sb_bodybill.append("日期："+payItem.getPaydt()+"\n"); //时间
			sb_bodybill.append("\n");
			//拼接食品列表
			String cur_str=null,cur_countsstr=null;
			float allcounts=0.0f,allprice=0.0f,curcounts=0.0f,cur_money=0;
			int cur_type=0;
			// Columns are 12, 6 and 6 bytes wide, followed by the subtotal, filling the 32-column
			// line.
			sb_bodybill.append(getEndSpaceString("菜品名称",12)+getEndSpaceString("单价",6)+getEndSpaceString("数量",6)+"小计"+"\n");
			sb_bodybill.append("--------------------------------\n");
			for(PrintItem outFoodItem:GlobalVar.DecodeFoodListFromPaymentBill(payItem.getFoodlist())){
				cur_type=outFoodItem.getState();
				// State -1 items are left out of both the listing and the totals.
				if(-1==cur_type){
					continue;
				}
				cur_str=outFoodItem.getName();
				if(outFoodItem.getSizemodels().length()>0){
					cur_str+="/"+outFoodItem.getSizemodels();
				}
				curcounts=outFoodItem.getCounts();  //数量
				cur_countsstr=getSmartF2(curcounts);  //数量的字符
				cur_money=outFoodItem.getPrice();
				// Gift items still list their quantity but print a zero price and subtotal.
				if(2==cur_type){   //赠送菜品
					cur_str+="(赠)";
					cur_money=0;
				}
				float cur_money_all=cur_money*curcounts;
				sb_bodybill.append(getEndSpaceString(cur_str,12)+getEndSpaceString(getSmartF2(cur_money),6)
						+getEndSpaceString(cur_countsstr,6)+getSmartF2(cur_money_all)+"\n");

				// Only state 1 adds to the amount total, while the quantity total also includes
				// gifts and any other non-negative state.
				if (1 == cur_type){  //仅状态为1的菜品计入合计金额
					allprice+=cur_money_all;
				}
				if(-1!=cur_type){
					allcounts+=curcounts; //统计所有菜品数量
				}
			}
			sb_bodybill.append("--------------------------------\n");

			sb_bodybill.append(getEndSpaceString("菜品合计：",18)+getEndSpaceString(getSmartF2(allcounts),6)
					+getSmartF2(allprice)+"\n");

			if(payItem.getServicemoney()>0){
				sb_bodybill.append("服务费："+getSmartF2(payItem.getServicemoney())+"\n");
			}
			//打印折扣率
			if(payItem.getZhekoulv() < 100){
				sb_bodybill.append("折扣率：" + payItem.getZhekoulv() + "%\n");
			}
			if(payItem.getKouchumoney()>0){
				sb_bodybill.append("优惠金额："+getSmartF2(payItem.getKouchumoney())+"\n");
			}
			if(payItem.getClearmoney()>0){
				sb_bodybill.append("抹零金额："+getSmartF2(payItem.getClearmoney())+"\n");
			}
			// A negative bill state hides the payment method and the whole payable and change
			// block.
			if(billItem.getState()>=0){
				sb_bodybill.append("支付方式："+GlobalVar.getPayName(payItem.getPaytype())+"\n");   //支付方式
			}

			if(billItem.getState()>=0){
				sb_paybill.append("应付： "+getSmartF2(billItem.getPaymentItem().getPaymoney())+"\n");

				if(0==billType || 1==billType){   //计算找零
					// The ±0.009 band absorbs float error, so a cent-level difference counts as no
					// change; paying 100 on 86.5 prints 13.5 change.
					float zeromoney=payItem.getRealpaymoney()-payItem.getPaymoney();
					if(zeromoney>=-0.0090001 && zeromoney<=0.0090001){
						zeromoney=0;
					}
					if(zeromoney>0){  //存在找零情况
						sb_paybill.append("实付： "+getSmartF2(payItem.getRealpaymoney())+"\n");
						sb_paybill.append("找零： "+getSmartF2(zeromoney)+"\n");
					}
				}
			}
		}
		sb_footbill.append("--------------------------------\n");

		if(isoutsidebill && outsidebillidString.length()>0){
			sb_footbill.append("外部单号:"+outsidebillidString+"\n");
			sb_footbill.append("--------------------------------\n");
		}

		StringBuffer sb_der=new StringBuffer();
		if(operatorNameString.length()>0){
			sb_der.append("操作员:"+operatorNameString+"\n");
		}
		if(innphoneString.length()>0) {
			sb_der.append(innphoneString+"\n");
		}
		if(innaddressString.length()>0){
			sb_der.append(innaddressString+"\n");  //餐厅地址
		}
		sb_der.append("谢谢惠顾!欢迎下次光临!\n");

		// Blocks are joined in a fixed order: number, shop name, bill body, payment, footer, then
		// operator and contact lines.
		return sb_headbill.append(sb_headerbill.toString()).append(sb_bodybill.toString())
				.append(sb_paybill.toString())
				.append(sb_footbill.toString())
				.append(sb_der.toString()).toString();
	}

	String getCurrentTime() {
		Date dt = Calendar.getInstance(Locale.CHINA).getTime();
		return new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(dt);
	}
	String getCurrentDtFull() {
		Date dt = Calendar.getInstance(Locale.CHINA).getTime();
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(dt);
	}
	//打印报表
	private String printSimpleString_XY() {
		// The report text is expected to end with its own newline, since a rule line is appended
		// straight after it.
		StringBuffer sb = new StringBuffer();
		sb.append(printreportString);
		sb.append("--------------------------------\n");
		sb.append((innnameString.length() > 0 ? innnameString : "小调羹点餐")+"\n");
		sb.append("打印日期:" +  getCurrentDtFull() + "\n");

		return sb.toString();
	}


	private String getSmartF2(float f){
		DecimalFormat dn=new DecimalFormat("0.00");
		// Trailing zeros and then a bare point are stripped: 12.50 gives 12.5 and 3.00 gives 3; if
		// the locale's separator is not a dot, the formatted string is returned unchanged.
		String str=dn.format(f);

		//去除小数部分多余的0及末尾的小数点
		return (str.indexOf(".")>0?str.replaceAll("0+?$", "").replaceAll("[.]$", ""):str);
	}

	private String juestOpenCashBox(){
		// In cash-drawer mode this single tag is the entire content sent to the printer.
		return "<PLUGIN>";
	}

	private String printQrcodeBitmap(){
		return "";
	}

}
