/*
 * Sends bills, free-text reports, QR code bitmaps or a cash-drawer command to a printer through
 * the OutputStream of a BPrinterItem. Each constructor fixes the print kind in printtype and loads
 * only the data that kind needs, mostly shop details from PreferenceUtils. startPrintContents_XY
 * then picks the matching writer by printtype, and disconnects the printer when that writer
 * reports failure. Bill layouts are padded column by column using byte lengths rather than
 * character counts, with one variant for a 32-byte line and one for a 48-byte line.
 */
package com.dalradex.print;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dalradex.alipush.ActivityCollector;
import com.dalradex.fork.GlobalVar;
import com.dalradex.structs.BPrinterItem;
import com.dalradex.structs.BillItem;
import com.dalradex.structs.PrintItem;
import com.dalradex.utils.PreferenceUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PrintFunctionSilence {
	private Context mainContext = null;

	/**
	 * Bill variant taken from the bill constructor: values 0 and 1 print _printpapers copies, 3
	 * adds a bill-state line, and any other value prints one copy.
	 */
	private int _type = 0;
	/**
	 * Only set by the bill constructor; the bill writers skip the whole itemised section when it
	 * is null.
	 */
	private BillItem billItem = null;
	
	/**
	 * Target printer; if it is null at print time, startPrintContents_XY looks it up instead of
	 * printing.
	 */
	protected BPrinterItem bprinterItem = null;

	private String innnameString="";
	private String innphoneString="";
	private String innaddressString="";
	
	private int printtype=0;//0为打印订单，1为打印其他，2为打开钱柜，3为打印二维码
	private String printreportString="";
	
	private String _paihaoString="";
	/**
	 * Number of bill copies, read from preferences by the bill constructor and 1 otherwise; it
	 * only matters for _type 0 and 1.
	 */
	private int _printpapers=1;
	
	//外卖单号
	private boolean isoutsidebill=false;
	private String outsidebillidString="";
	
	private String _operatornameString="";
	
	protected Bitmap qrcodeBitmap=null;



	public PrintFunctionSilence(Context context) {
		mainContext = context;
	}

	/**
	 * The int argument is not stored; this constructor always selects printtype 2.
	 */
	public PrintFunctionSilence(Context context, int type) {//打开钱柜
		mainContext = context;
        printtype=2;
	}
	
	public PrintFunctionSilence(Context context, Bitmap bitmap) {//打印二维码
		mainContext = context;
        printtype=3;
        qrcodeBitmap=bitmap;
    }

	/**
	 * The int argument becomes _type, not printtype, so printtype stays 0 (bill). pitem and its
	 * payment item must be non-null, because the queue number is read from them here.
	 */
	public PrintFunctionSilence(Context context, BillItem pitem, int printtype) {
		mainContext = context;
		_type = printtype;
		billItem = pitem;
		PreferenceUtils pug = new PreferenceUtils(mainContext);
		innaddressString=pug.readInnAddress();
		innnameString=pug.readInnName();
		innphoneString=pug.readInnPhone();
		_paihaoString=pitem.getPaymentItem().getPaihao();
		_operatornameString= pitem.getStaffname();
		
		_printpapers=pug.readPaybillPrintPapers();
	}
	
	public PrintFunctionSilence(Context context, String reporttext) {//打印其他
		mainContext = context;
		printtype=1;
		printreportString=reporttext;
		PreferenceUtils pug = new PreferenceUtils(mainContext);
		innaddressString=pug.readInnAddress();
		innnameString=pug.readInnName();
		innphoneString=pug.readInnPhone();
}
	/**
	 * Chains to the report constructor and then presets the printer, so startPrintContents_XY can
	 * print on its first call without a lookup.
	 */
	public PrintFunctionSilence(Context context, String reporttext,
			BPrinterItem bPrinterItem) {
		this(context,reporttext);
		this.bprinterItem=bPrinterItem;
	}

	// 获取打印机对象
	private void getBillPrinterItem() {

		// The printer id comes from GlobalVar.billhuacaiPItem; -1 means no printer is assigned,
		// and bprinterItem is then cleared.
		int pid=GlobalVar.billhuacaiPItem.getPrinterid();
		if(-1!=pid)
		{
			bprinterItem=GlobalVar.getBPrinterItemByPrinterId(pid);		
		}else
		{
			bprinterItem=null;
		}
	}

	/**
	 * Returns true only when the selected writer succeeds. When no printer is set, it only
	 * resolves one and returns false, so the caller has to call again to actually print.
	 */
	public boolean startPrintContents_XY() {
		boolean bresult = false;
		
		if(bprinterItem!=null)
		{
			OutputStream os = bprinterItem.getPrintOutputStream();
	
			if (os != null) {
	            if(printtype==0)
	            {
					// Copies are sent in order with their index, and the loop stops at the first
					// failed copy; copies after the first print the bill id line without its
					// trailing newline.
					if (0 == _type || 1 == _type) {
						for (int i = 0; i < _printpapers; i++) {
							bresult = sendBillToPrinter_XY(os, i);
							if (!bresult)
								break;
						}
					} else
						bresult = sendBillToPrinter_XY(os, 0);
	            }else if(1==printtype)
	            {
	            	   bresult = printSimpleString_XY(os);
				}else if(2==printtype)
				{
					bresult = juestOpenCashBox(os);
				}else if(3==printtype)
				{
					bresult = printQrcodeBitmap(os);
				}
				// A failed write drops the connection, so the next attempt starts without the
				// broken stream.
				if (!bresult) {
					bprinterItem.disconnectFromBluetoothPrinter();
				}
			} else {
	           // No stream: a retry broadcast is sent only if the BluetoothPrinterConnect screen
	           // is not already open and the printer has its emit flag set.
	           if(!ActivityCollector.isActivityExist(BluetoothPrinterConnect.class))
	           {
	            	if(bprinterItem.getEmit())
	            	{
	            		emitTryAginSigal(bprinterItem.getId());
	            	}
	           }
			}
		}else
		{
			getBillPrinterItem();
		}
		return bresult;
	}

	public void emitTryAginSigal(int printerid)
	{
		// The printer id travels as an int extra, and the broadcast goes out through
		// GlobalVar.applicationContext rather than mainContext.
		Intent intent   =   new Intent();    
    	intent.putExtra("",printerid);       
		intent.setAction("");    
		GlobalVar.applicationContext.sendBroadcast(intent);
	}
	
	// 按字节长度在末尾补空格对齐
	private String getEndSpaceString(String tempststring, int totalcount) {
		int templeng = 0;
		try {
			// If the encoding is rejected, templeng stays 0 and the full totalcount spaces are
			// appended.
			templeng = tempststring.getBytes("").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int needspace = totalcount - templeng;
		if (templeng > totalcount)
			needspace = (32 + totalcount) - templeng;

		StringBuffer tempstringbuffer = new StringBuffer();
		tempstringbuffer.append(tempststring);
		for (int i = 0; i < needspace; i++) {
			tempstringbuffer.append(" ");
		}
		return tempstringbuffer.toString();
	}
	
	/**
	 * Same padding rule as getEndSpaceString but for a 48-byte line: with totalcount 22 and 25
	 * bytes, it adds 48+22-25 = 45 spaces.
	 */
	private String getEndSpaceString80(String tempststring, int totalcount) {
		int templeng = 0;
		try {
			templeng = tempststring.getBytes("").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int needspace = totalcount - templeng;
		if (templeng > totalcount)
			needspace = (48 + totalcount) - templeng;

		StringBuffer tempstringbuffer = new StringBuffer();
		tempstringbuffer.append(tempststring);
		for (int i = 0; i < needspace; i++) {
			tempstringbuffer.append(" ");
		}
		return tempstringbuffer.toString();
	}

	/**
	 * Writes one bill in a fixed order: queue number, shop name, bill header and item table,
	 * adjustments, payment block, outside-bill id, contact footer, then feed and cut. It returns
	 * true only if every write completes, and any IOException ends the bill part-way.
	 */
	private boolean sendBillToPrinter_XY(OutputStream os, int printidex) {

		boolean bresult = false;
		try {
			

			os.write(new byte[] {});

			os.flush();

			// The queue-number block is printed only when the bill's payment item carries a
			// non-empty value.
			if(_paihaoString.length()>0)
			{
				String tempstring = "" + _paihaoString + "\n";
				
				if(isoutsidebill)
					tempstring = "" + _paihaoString + "\n";
		            
		
				os.write(new byte[] {});
		        os.write(new byte[] {});
		        os.flush();
				os.write(tempstring.toString().getBytes(""));
				os.flush();
		        os.write(new byte[] {});
		        os.write(new byte[] {});
		        os.flush();
		        os.write("".getBytes(""));
		        os.flush();
			}

			String tempnameptinter = "";
			if (innnameString.length() > 0)
				tempnameptinter = innnameString;
			os.write(new byte[] {});
	        os.write(new byte[] {});
	        os.flush();
			os.write((tempnameptinter+"\n\n").getBytes(""));
			os.flush();
	        os.write(new byte[] {});
	        os.write(new byte[] {});
	        os.flush();

			if (null != billItem) {

				StringBuffer sendcontent = new StringBuffer();
  
				if (3 == _type)
					sendcontent
							.append(""
									+ GlobalVar.getBillState(billItem.getState())
									+ "");
				if(printidex>0)
				{
					sendcontent.append(""+ billItem.getPaymentItem().getBillid() + "");
				}else
				{
					sendcontent.append(""+ billItem.getPaymentItem().getBillid() + "\n");
				}
				sendcontent.append("" + billItem.getSeatname() + "\n");
				sendcontent.append("" + billItem.getPaymentItem().getPaydt()+ "\n");
				
				sendcontent.append("\n");
				// Header cells use widths 12, 6 and 6, matching the item rows below, so the 24
				// bytes of the first three columns line up.
				sendcontent.append(getEndSpaceString("", 12)+getEndSpaceString("", 6)+getEndSpaceString("", 6)+"");
				sendcontent.append("");
				
				float allfoodprice = 0;
				float countfood = 0;
				for (PrintItem printitem : GlobalVar
						.DecodeFoodListFromPaymentBill(billItem.getPaymentItem()
								.getFoodlist())) {
					int foodstate = printitem.getState();
					// Items with state -1 are dropped entirely; they count neither toward quantity
					// nor amount.
					if (-1 == foodstate)
						continue;

					String fname = printitem.getName() ;
					if(printitem.getSizemodels().length()>0)
						fname+=""+printitem.getSizemodels();
					
						float foodcount = printitem.getCounts();
						String foodcounts = getSmartF2(printitem.getCounts()) ;
						float foodp = printitem.getPrice();

						// State 2 items are printed at price 0, so their line total is 0, but
						// their quantity still adds to countfood.
						if (2 == foodstate)
						{
							fname+="";
						
							foodp = 0;
						}
						float totalp =  foodp*foodcount;
						String price = getSmartF2(foodp) ;
						
						
						String totalps = getSmartF2(totalp) ;
						
						sendcontent
						.append(getEndSpaceString(fname, 12)+getEndSpaceString(price, 6)+getEndSpaceString(foodcounts, 6)+ totalps
								+ "\n");

				// 实际买单计算
					if (1 == foodstate)
						allfoodprice += totalp;
					// 桌面合计
					if (-1 != foodstate) {
						countfood += foodcount;
					}
				}

				sendcontent.append("");
				// An 18-byte blank cell (12+6) puts the quantity sum under the count column, with
				// the amount sum after it.
				sendcontent.append(getEndSpaceString("", 18)+getEndSpaceString(getSmartF2(countfood), 6)+getSmartF2(allfoodprice) + "\n");

				if (billItem.getPaymentItem().getServicemoney() > 0) {
					sendcontent.append(""
							+ getSmartF2(billItem.getPaymentItem()
									.getServicemoney()) + "\n");
				}
				// The discount rate line appears only below 100, which is treated as no discount.
				if (billItem.getPaymentItem().getZhekoulv() < 100) {
					sendcontent.append(""
							+ billItem.getPaymentItem().getZhekoulv() + "");
				}
				if (billItem.getPaymentItem().getKouchumoney() > 0) {
					sendcontent.append(""
							+ getSmartF2(billItem.getPaymentItem()
									.getKouchumoney()) + "\n");
				}
				if (billItem.getPaymentItem().getClearmoney() > 0) {
					sendcontent.append(""
							+ getSmartF2(billItem.getPaymentItem()
									.getClearmoney()) + "\n");
				}

				if (billItem.getState() >= 0) {
					sendcontent.append(""
							+ GlobalVar.getPayName(billItem.getPaymentItem()
									.getPaytype()) + "\n");
				}
				os.write(sendcontent.toString().getBytes(""));
				os.flush();

				// Payment lines need a bill state of at least 0. They are written between two
				// three-byte command sequences that differ only in their last byte, so only this
				// block is affected by the first one.
				if (billItem.getState() >= 0) {
					os.write(new byte[] { 0x1D, 0x21, 0x01 });

					os.flush();

					// 实际付款
					StringBuffer paystrbuffer = new StringBuffer();
					paystrbuffer.append(""+ getSmartF2(billItem.getPaymentItem().getPaymoney()) + "\n");
					// Change is the amount received minus the amount due. Float noise within
					// ±0.009 counts as zero: received 100 and due 87.5 give 12.5, and both the
					// received and change lines are printed.
					float tempzhao = billItem.getPaymentItem().getRealpaymoney()- billItem.getPaymentItem().getPaymoney();
					if ((tempzhao >= -0.0090001 && tempzhao <= 0.0090001))
						tempzhao = 0;
					if (tempzhao > 0) {
						paystrbuffer.append(""+ getSmartF2(billItem.getPaymentItem().getRealpaymoney())+ "\n");
						paystrbuffer.append(""+ getSmartF2(tempzhao) + "\n");
					}
					os.write(paystrbuffer.toString().getBytes(""));
					os.flush();
					os.write(new byte[] { 0x1D, 0x21, 0x00 });

					os.flush();
				}
			}
			
			os.write("".getBytes(""));
			os.flush();
			
			if(isoutsidebill&&outsidebillidString.length() > 0)
			{
				os.write(("" + outsidebillidString + "\n").toString()
						.getBytes(""));
				os.flush();
				
				os.write("".getBytes(""));
				os.flush();
			}
			
			// Operator, phone and address lines are each left out when empty; two blank lines
			// always follow.
			StringBuffer infocontent=new StringBuffer();
			if(_operatornameString.length() > 0)
				infocontent.append("" + _operatornameString + "\n");
			if(innphoneString.length() > 0)
				infocontent.append(innphoneString + "\n");
			if (innaddressString.length() > 0)
				infocontent.append(innaddressString + "\n");
			os.write(infocontent.append("").append("\n\n").toString().getBytes(""));
			os.flush();
			
			
			// 进纸切割
			os.write(new byte[] { 0x0A, 0x0A, 0x1D, 0x56, 0x01 });
			os.flush();

			bresult = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bresult;
	}
	
		/**
		 * Same flow as sendBillToPrinter_XY for a 48-byte line: columns are 22, 8 and 8 bytes, and
		 * the total row's blank cell is 30 bytes.
		 */
		private boolean sendBillToPrinter_XY_80(OutputStream os, int printidex) {

			boolean bresult = false;
			try {
				

				os.write(new byte[] {});

				os.flush();

				if(_paihaoString.length()>0)
				{
					String tempstring = "" + _paihaoString + "\n";
					
					if(isoutsidebill)
						tempstring = "" + _paihaoString + "\n";
			            
			
					os.write(new byte[] {});
			        os.write(new byte[] {});
			        os.flush();
					os.write(tempstring.toString().getBytes(""));
					os.flush();
			        os.write(new byte[] {});
			        os.write(new byte[] {});
			        os.flush();
			        os.write("".getBytes(""));
			        os.flush();
				}

				String tempnameptinter = "";
				if (innnameString.length() > 0)
					tempnameptinter = innnameString;
				os.write(new byte[] {});
		        os.write(new byte[] {});
		        os.flush();
				os.write((tempnameptinter+"\n\n").getBytes(""));
				os.flush();
		        os.write(new byte[] {});
		        os.write(new byte[] {});
		        os.flush();

				if (null != billItem) {

					StringBuffer sendcontent = new StringBuffer();
	  
					if (3 == _type)
						sendcontent
								.append(""
										+ GlobalVar.getBillState(billItem.getState())
										+ "");
					if(printidex>0)
					{
						sendcontent.append(""+ billItem.getPaymentItem().getBillid() + "");
					}else
					{
						sendcontent.append(""+ billItem.getPaymentItem().getBillid() + "\n");
					}
					sendcontent.append("" + billItem.getSeatname() + "\n");
					sendcontent.append("" + billItem.getPaymentItem().getPaydt()+ "\n");
					
					sendcontent.append("\n");
					sendcontent.append(getEndSpaceString80("", 22)+getEndSpaceString80("", 8)+getEndSpaceString80("", 8)+"");
					sendcontent.append("");
					
					float allfoodprice = 0;
					float countfood = 0;
					for (PrintItem printitem : GlobalVar
							.DecodeFoodListFromPaymentBill(billItem.getPaymentItem()
									.getFoodlist())) {
						int foodstate = printitem.getState();
						if (-1 == foodstate)
							continue;

						String fname = printitem.getName() ;
						if(printitem.getSizemodels().length()>0)
							fname+=""+printitem.getSizemodels();
						
							float foodcount = printitem.getCounts();
							String foodcounts = getSmartF2(printitem.getCounts()) ;
							float foodp = printitem.getPrice();

							if (2 == foodstate)
							{
								fname+="";
							
								foodp = 0;
							}
							float totalp =  foodp*foodcount;
							String price = getSmartF2(foodp) ;
							
							
							String totalps = getSmartF2(totalp) ;
							
							sendcontent
							.append(getEndSpaceString80(fname, 22)+getEndSpaceString80(price, 8)+getEndSpaceString80(foodcounts, 8)+ totalps
									+ "\n");

					// 实际买单计算
						if (1 == foodstate)
							allfoodprice += totalp;
						// 桌面合计
						if (-1 != foodstate) {
							countfood += foodcount;
						}
					}

					sendcontent.append("");
					// 30 = 22 + 8, placing the quantity sum under the count column of the wider
					// layout.
					sendcontent.append(getEndSpaceString80("", 30)+getEndSpaceString80(getSmartF2(countfood), 8)+getSmartF2(allfoodprice) + "\n");

					if (billItem.getPaymentItem().getServicemoney() > 0) {
						sendcontent.append(""
								+ getSmartF2(billItem.getPaymentItem()
										.getServicemoney()) + "\n");
					}
					if (billItem.getPaymentItem().getZhekoulv() < 100) {
						sendcontent.append(""
								+ billItem.getPaymentItem().getZhekoulv() + "");
					}
					if (billItem.getPaymentItem().getKouchumoney() > 0) {
						sendcontent.append(""
								+ getSmartF2(billItem.getPaymentItem()
										.getKouchumoney()) + "\n");
					}
					if (billItem.getPaymentItem().getClearmoney() > 0) {
						sendcontent.append(""
								+ getSmartF2(billItem.getPaymentItem()
										.getClearmoney()) + "\n");
					}

					if (billItem.getState() >= 0) {
						sendcontent.append(""
								+ GlobalVar.getPayName(billItem.getPaymentItem()
										.getPaytype()) + "\n");
					}
					os.write(sendcontent.toString().getBytes(""));
					os.flush();

					if (billItem.getState() >= 0) {
						os.write(new byte[] { 0x1D, 0x21, 0x01 });

						os.flush();

						// 实际付款
						StringBuffer paystrbuffer = new StringBuffer();
						paystrbuffer.append(""+ getSmartF2(billItem.getPaymentItem().getPaymoney()) + "\n");
						float tempzhao = billItem.getPaymentItem().getRealpaymoney()- billItem.getPaymentItem().getPaymoney();
						if ((tempzhao >= -0.0090001 && tempzhao <= 0.0090001))
							tempzhao = 0;
						if (tempzhao > 0) {
							paystrbuffer.append(""+ getSmartF2(billItem.getPaymentItem().getRealpaymoney())+ "\n");
							paystrbuffer.append(""+ getSmartF2(tempzhao) + "\n");
						}
						os.write(paystrbuffer.toString().getBytes(""));
						os.flush();
						os.write(new byte[] { 0x1d, 0x21,(char) 0x00 });

						os.flush();
					}
				}
				
				os.write("".getBytes(""));
				os.flush();
				
				if(isoutsidebill&&outsidebillidString.length() > 0)
				{
					os.write(("" + outsidebillidString + "\n").toString()
							.getBytes(""));
					os.flush();
					
					os.write("".getBytes(""));
					os.flush();
				}
				
				StringBuffer infocontent=new StringBuffer();
				if(_operatornameString.length() > 0)
					infocontent.append("" + _operatornameString + "\n");
				if(innphoneString.length() > 0)
					infocontent.append(innphoneString + "\n");
				if (innaddressString.length() > 0)
					infocontent.append(innaddressString + "\n");
				os.write(infocontent.append("").append("\n\n").toString().getBytes(""));
				os.flush();
				
				
				// 进纸切割
				os.write(new byte[] { 0x0A, 0x0A, 0x1D, 0x56, 0x01 });
				os.flush();

				bresult = true;
			} catch (IOException e) {
				e.printStackTrace();
			}

			return bresult;
		}
	
	/**
	 * Both time helpers format the current moment from a China-locale calendar with
	 * SimpleDateFormat; getCurrentDtFull supplies the timestamp in the report footer.
	 */
	String getCurrentTime() {
		Date currentTime = Calendar.getInstance(Locale.CHINA).getTime();
		// 格式化时间格式
		SimpleDateFormat formatter = new SimpleDateFormat("",
				Locale.CHINA);
		return formatter.format(currentTime);
	}
	
	String getCurrentDtFull() {
		Date currentTime = Calendar.getInstance(Locale.CHINA).getTime();
		// 格式化时间格式
		SimpleDateFormat formatter = new SimpleDateFormat("",
				Locale.CHINA);
		return formatter.format(currentTime);
	}
		/**
		 * Prints the caller's report text as given, then a footer with the shop name and current
		 * time, then three blank lines. It returns false only on IOException.
		 */
		private boolean printSimpleString_XY(OutputStream os) {

			boolean bresult = false;

			try {
				os.write(new byte[] {});
				os.flush();

				os.write(printreportString.getBytes(""));
				os.flush();
				
				String tempnameptinter = "";
				if (innnameString.length() > 0)
					tempnameptinter = innnameString;
			
				StringBuffer sendcontent = new StringBuffer();
				sendcontent.append("");
				sendcontent.append("" +tempnameptinter + "\n");
				sendcontent.append("" +getCurrentDtFull() + "\n");	
				sendcontent.append("\n\n\n");
				os.write(sendcontent.toString().getBytes(""));
				os.flush();
				os.write(new byte[] {});
				os.flush();
				bresult = true;

			} catch (IOException e) {
				e.printStackTrace();
			}
			return bresult;
		}
		
		/**
		 * Returns true on every path, including after a caught IOException, so
		 * startPrintContents_XY never disconnects after this print type.
		 */
		private boolean juestOpenCashBox(OutputStream os) {

			try {
				os.write(new byte[] {});
				os.flush();

			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
		/**
		 * Uses PrintUtil on the same stream, calling printLine(4) before and after the bitmap from
		 * the QR constructor. Like the cash-box writer, it returns true even after a caught
		 * IOException.
		 */
		private boolean printQrcodeBitmap(OutputStream os) {  
        	PrintUtil mPrint = null;  
    	    try {  
    	        mPrint = new PrintUtil(os, "");  
    	        mPrint.printLine(4);  
    	        mPrint.printBitmap(qrcodeBitmap);  
    	        mPrint.printLine(4);  
    	    } catch (IOException e) {  
    	        e.printStackTrace();  
    	    }  
			return true;
    	}  

//计算价格符号
		private String getSmartF2(float price)
		{
			DecimalFormat df = new DecimalFormat("");
			String price1=df.format(price);
			
			int pos=price1.indexOf("");
			if(pos>0)
			{
				price1=price1.replaceAll("", "");
				price1=price1.replaceAll("", "");
			}
			return price1;
		}
}
