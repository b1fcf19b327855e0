/*
 * Builds kitchen tickets as marked-up text and sends them to a cloud printer identified by the
 * printer item's serial number. One constructor prepares a table-exchange slip (type 6). The other
 * stores the chosen dishes and reads two preferences: whether each dish gets its own ticket, and
 * how many copies to print. Types 3, 4 and 5 then override those preferences. After an optional
 * setOutsideBillid, startKitchenPrinterWorks checks the printer, picks the 58 or 80 width layout
 * in whole-bill or per-dish form, and returns whether the send succeeded, with columns aligned by
 * padding GBK byte counts with spaces.
 */
package com.dalradex.print;

import android.content.Context;

import com.dalradex.fork.GlobalVar;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.FoodTaochan;
import com.dalradex.structs.YPrinterItem;
import com.dalradex.utils.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.List;

public class KitchenCloudSilenceXY {
	private Context apllcationContext = null;
	/**
	 * Ticket kind: 3 prints a return slip, 4 a pass-dish slip, 5 a 划菜 slip with normal-size lines,
	 * 6 a table-exchange slip; any other value prints the normal order slip.
	 */
	private int _type = 0;
	/**
	 * Dishes to print; stays null for the exchange constructor, whose print path never reads it.
	 */
	private List<ChooseItem> wantprintList = null;

	private YPrinterItem yprinterItem= null;//云打印的打印机
	private String seatnameString = null;
	private String _paihaoString = "";
	/**
	 * When true, each dish is printed as a separate full ticket instead of one ticket for the
	 * whole list.
	 */
	private boolean _kitchenprintbyone = false;//默认是整单打印
	/**
	 * Number of copies; every copy after the first is titled as a copy.
	 */
	private int _printpapers = 1;//默认打印连数
	/**
	 * Set only by setOutsideBillid; adds a '#' before the 牌号 and enables the external bill id
	 * line.
	 */
	private boolean isoutsidebill = false;
	private String outsidebillidString = "";
	private String _operatornameString = "";
	private String _kitchentime = "";

	//换台
	private String exchangeseatnameString = "";
	private String _remarksString = "";
	
	/**
	 * 换台
	 * @param apllcationContext
	 * @param yPrinterItem 
	 * @param seatnamestring 原座位名称
	 * @param exchangeseatnamestring 换过去的座位名称
	 * @param operatornamestring
	 * @param kitchentime
	 */
	public KitchenCloudSilenceXY(Context apllcationContext,YPrinterItem yPrinterItem,
			String seatnamestring,String exchangeseatnamestring,String operatornamestring,String kitchentime) {
		// Preferences are not read here, so _kitchenprintbyone keeps its false default, which
		// routes startKitchenPrinterWorks to printExchangeSeat.
		this.yprinterItem=yPrinterItem;
		this.apllcationContext = apllcationContext;
		this._type = 6;
		this.seatnameString = seatnamestring;
		this.exchangeseatnameString = exchangeseatnamestring;
		this._operatornameString = operatornamestring;
		this._kitchentime = kitchentime;
	}
	
	/**
	 * 云打印厨房
	 * @param apllcationContext
	 * @param wantprint
	 * @param yPrinterItem
	 * @param seatnamestring
	 * @param type
	 * @param papaihaostring
	 * @param operatornamestring
	 * @param kitchentime
	 * @param remarksstring
	 */
	public KitchenCloudSilenceXY(Context apllcationContext,List<ChooseItem> wantprint,YPrinterItem yPrinterItem,
			String seatnamestring,int type,String papaihaostring,String operatornamestring ,String kitchentime
			,String remarksstring) {
		// The printer is stored here; everything else, including the preference-driven flags, is
		// set in initKitchenDatas.
		this.yprinterItem = yPrinterItem;
		initKitchenDatas(apllcationContext, wantprint,seatnamestring, type, 
				papaihaostring, operatornamestring, kitchentime, remarksstring);
	}
	/**
	 * 初始化数据
	 * @param apllcationContext
	 * @param wantprint
	 * @param seatnamestring
	 * @param type
	 * @param papaihaostring
	 * @param operatornamestring
	 * @param kitchentime
	 * @param _remarksString
	 */
	private void initKitchenDatas(Context apllcationContext,List<ChooseItem> wantprint,String seatnamestring,
			int type,String papaihaostring,String operatornamestring ,String kitchentime,String _remarksString){
		this.apllcationContext = apllcationContext;
		this.wantprintList = wantprint;
		this.seatnameString = seatnamestring;
		this._type = type;
		this._paihaoString = papaihaostring;
		this._operatornameString = operatornamestring;
		this._kitchentime = kitchentime;
		this._remarksString = _remarksString;
		
		// Preference values are read first and then overridden by type, so the overrides below
		// must stay after these reads.
		PreferenceUtils preferenceUtils = new PreferenceUtils(apllcationContext);
		this._kitchenprintbyone = preferenceUtils.readKitchenPrintByOneSwitchState();
		this._printpapers = preferenceUtils.readKitchenPrintPapers();
		// A return slip always prints one copy but keeps the per-dish preference.
		if(3==type){
			_printpapers =1;
		}
		// Pass-dish slips always print once as a whole bill, whatever the preferences say.
		if(4==type){
			_printpapers =1;
			_kitchenprintbyone =false;
		}
		// Same override as type 4: one copy, whole bill.
		if(5 ==type){
			_printpapers =1;
			_kitchenprintbyone =false;
		}
	}
	/**
	 * 设置外部单号
	 * @param str
	 */
	public void setOutsideBillid(String str){
		// Call before startKitchenPrinterWorks. The flag is raised even for an empty id, in which
		// case the 牌号 still gets the '#' but no external bill line is printed.
		isoutsidebill = true;
		outsidebillidString = str;
	}
	public YPrinterItem getYPrinterItem(){
		return yprinterItem;
	}
	/**
	 * 立即打印
	 * @return
	 */
	public boolean startKitchenPrinterWorks() {
		// If the printer item reports it is not usable, nothing is sent and false is returned.
		boolean ishave = yprinterItem.judmentPrinterState();
		boolean issuccess = false;
		if(ishave){	
			
			String printcontent = "";		
			// The per-dish layouts have no exchange-seat branch, so type 6 only prints its slip
			// when this flag is off, as the exchange constructor leaves it.
			if(_kitchenprintbyone){			
				// Only a width of exactly 80 selects the 48-cell layouts; any other width gets the
				// 32-cell ones.
				if(80==yprinterItem.getWidth()){
					printcontent=sendFoodsForKitchen_XY_Byone80(wantprintList);
				}else{
					printcontent=sendFoodsForKitchen_XY_Byone(wantprintList);//单品打印厨房
				}				
			}else{			
				if(80==yprinterItem.getWidth()){
					if(6==_type){
						printcontent=printExchangeSeat(true);//80换台
					}else{
						printcontent=sendFoodsForKitchen_XY80(wantprintList);//80厨房
					}
				}else{
					if(6==_type){
						printcontent=printExchangeSeat(false);//58换台
					}else{
						printcontent=sendFoodsForKitchen_XY(wantprintList);//58厨房
					}			
				}		
			}			
			// The whole ticket, including all copies, goes out as one string in a single call
			// keyed by the printer's serial number.
			issuccess = FeiECloudPrinter.gotoPrintContent(yprinterItem.getSn(), printcontent);
		}
		
		return issuccess;
	}
	
	/**
	 * Formats a count with two decimals and strips trailing zeros. For example, 2.5 gives "2.50"
	 * then "2.5", and 3 gives "3.00", then "3.", then "3".
	 */
	private String subZeroAndDot(float s) {
		DecimalFormat df=new DecimalFormat("0.00");
        String s2 = df.format(s);
        // The guard only trims strings holding a point. The pattern is anchored to the end, so in
        // "10.00" only the final "00" run matches and the result is "10", not "1".
        if(s2.indexOf(".") > 0) {
            s2 = s2.replaceAll("0+?$", "");// 去掉多余的0
            s2 = s2.replaceAll("[.]$", "");// 如最后一位是.则去掉
        }
        return s2;
    }
	/**
	 * 根据文本的长度替换空格
	 * @param str
	 * @param strlength  这个长度是文本一行占用长度，文本大小会影响占用长度
	 * @param iswidthfont 是否是宽字体
	 * @return
	 */
	private String getEndSpaceString(String str,int strlength,boolean iswidthfont){
		// Pads str with spaces up to strlength print cells on a 32-cell line (16 in wide font),
		// counting cells as GBK bytes, so a Chinese character takes two and an ASCII one takes
		// one; e.g. "菜品名称" is 8 bytes, so 18 spaces bring the next text to cell 26.
		int tongywidth = 32;//58的字体是12字体，英文是32一行，宽字体英文是16一行
		if(iswidthfont){
			tongywidth=16;
		}else{
			tongywidth=32;
		}
		int strwidth = 0;
		try {
			strwidth = str.getBytes("GBK").length;//特别注意这里要用‘GBK’方式，因为打印机的打印编码是GBK，这样得到的输出编码（byte）的个数就和gbk编码的长度一致了。
		} catch (UnsupportedEncodingException e) {
			// If GBK were unavailable the width would stay 0 and the string would be padded by the
			// full strlength.
			e.printStackTrace();
		}
		
		// Negative when str is too long. The block below then adds whole lines of spaces so the
		// following text wraps to the same cell on a later line.
		int addspaceno = strlength-strwidth;//添加空格的个数
		if(strwidth>strlength){//字符串长度大于预期所需要的长度，例如商品名称长于规定长度。
			// Worked case in wide font: a 20-byte name with strlength 13 gives addspaceno -7 and
			// over 7. no is 0 with remainder 7, so it becomes 1 and 16 is added. The 9 spaces make
			// 29 cells, and 29 = 16 + 13 puts the count at cell 13 of the second line.
			int over = strwidth-strlength;
			int no=over/tongywidth;//每个是补齐一行所需要的空格数。
			int yu=over%tongywidth;//如果有余数就空格+1；
			if(yu>0){
				no+=1;
			}	
			addspaceno+=no*tongywidth;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(str);
		for(int i=0;i<addspaceno;i++){
			sb.append(" ");
		}
		return sb.toString();
	}
	/**
	 * Same padding as getEndSpaceString but for an 80 line of 48 cells, or 24 in wide font. For
	 * example, a 50-byte name with strlength 40 in normal font gets 38 spaces, reaching 88 = 48 +
	 * 40.
	 */
	private String getEndSpaceString80(String str,int strlength,boolean iswidthfont){
		int tongywidth = 48;//是12字体，英文是48一行
		if(iswidthfont){
			tongywidth=24;
		}else{
			tongywidth=48;
		}
		int strwidth = 0;
		try {
			strwidth = str.getBytes("GBK").length;//特别注意这里要用‘GBK’方式，因为打印机的打印编码是GBK，这样得到的输出编码（byte）的个数就和gbk编码的长度一致了。
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		int addspaceno = strlength-strwidth;//添加空格的个数
		if(strwidth>strlength){//字符串长度大于预期所需要的长度，例如商品名称长于规定长度。
			int over = strwidth-strlength;
			int no=over/tongywidth;//每个是补齐一行所需要的空格数。
			int yu=over%tongywidth;//如果有余数就空格+1；
			if(yu>0){
				no+=1;
			}	
			addspaceno+=no*tongywidth;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(str);
		for(int i=0;i<addspaceno;i++){
			sb.append(" ");
		}
		return sb.toString();
	}
	
	/**
	 * 套餐的打印信息
	 * @param choose
	 * @param is80
	 * @return
	 */
	private String getTaochanPrintString(ChooseItem choose,boolean is80){
		// One line per component of a set meal, decoded from the food item's stored list. Each
		// name is prefixed with '*' and padded to 26 cells (40 on 80 width), then followed by the
		// component count times the ordered count; a component of 2 in a meal ordered 3 times
		// prints "2x3".
		StringBuilder taochansbStringBuilder = new StringBuilder();
		List<FoodTaochan> taochanFoods = GlobalVar.DecodeTaochanList(choose.getFoodItem().getTaochanlist());
		for (int j = 0; j < taochanFoods.size(); j++) {
			FoodTaochan fTaochan = taochanFoods.get(j);
			if(is80){
				taochansbStringBuilder.append("<L>"+getEndSpaceString80("*"+fTaochan.getName(),40,false)+subZeroAndDot(fTaochan.getCount())+"x"+(subZeroAndDot(choose.getCounts()))+"</L><BR>");//套餐的加倍则是单品的个数*套餐个数											
			}else{
				taochansbStringBuilder.append("<L>"+getEndSpaceString("*"+fTaochan.getName(),26,false)+subZeroAndDot(fTaochan.getCount())+"x"+(subZeroAndDot(choose.getCounts()))+"</L><BR>");//套餐的加倍则是单品的个数*套餐个数
			}
		}
		return taochansbStringBuilder.toString();
	}
	
	/**
	 * 后厨点菜（整单）
	 * @param foods
	 *            打印数据
	 * @return
	 */
	private String sendFoodsForKitchen_XY(List<ChooseItem> foods){
		// Whole-bill ticket for 58 width: each copy repeats the title, table name, header, every
		// dish line and the footer.
		StringBuffer sb = new StringBuffer();
		
		// With _printpapers 0 the loop runs no times and an empty string is sent; an empty dish
		// list still prints the header and footer.
		for(int chuF=0;chuF<_printpapers;chuF++){
			String title = "后厨点菜单\n";
			if(3 ==_type){
				title = "xxxxxxxxxx后厨退品单\n";
			}else if(4 ==_type){
				title="----------传菜单\n";
			}else if(5 ==_type  ){
				title = "++++++++++划菜单\n";
			}
			// Copies after the first always use the copy title, replacing any type-specific title.
			if(chuF>0){
				title = "后厨点菜单(复件)\n";
			}
			sb.append(title);
			// Type 5 prints the table name and dish lines in <L> at normal width. Other types use
			// <B>, which the comments mark as enlarged, so their dish names are padded in
			// wide-font cells.
			if(5 == _type){
				sb.append("<L>"+seatnameString+"</L><BR>");
			}else{
				sb.append("<B>"+seatnameString+"</B><BR>");//桌台名放大
			}
			// 13 wide-font cells cover the same width as 26 normal ones, so counts of either line
			// style sit under 数量; the 32 dashes span one 58 line.
			sb.append(new StringBuffer().append("\n")
					.append(getEndSpaceString("菜品名称",26,false)+"数量"+"\n")
					.append("--------------------------------\n")
					.toString());
			
			for (int i = 0; i < foods.size(); i++) {
				ChooseItem choose = foods.get(i);
				// Each ChooseItem needs a food item and non-null size, taste and practice strings,
				// since length() is called on each. The name becomes name/size/taste[practice],
				// skipping empty parts.
				String namestrString = choose.getFoodItem().getName();//商品名称
				if(choose.getSizemodels().length()>0){//商品名称、规格、口味、做法拼接字符串
					namestrString += "/"+choose.getSizemodels();
				}
				if(choose.getTastes().length()>0){//商品名称、规格、口味、做法拼接字符串
					namestrString += "/"+choose.getTastes();
				}
				if(choose.getPratice().length()>0){//商品名称、规格、口味、做法拼接字符串
					namestrString += "["+choose.getPratice()+"]";
				}

				// State -1 marks a returned dish, shown with a (退) prefix on whatever slip type is
				// printed.
				if(-1 ==choose.getState()){//判断正退
					namestrString = "(退)"+namestrString;
				}
				String countsstring = subZeroAndDot(choose.getCounts());//小数点判断
				if(5 == _type){
					sb.append("<L>"+getEndSpaceString(namestrString,26,false)+countsstring+"</L><BR>");
				}else{
					sb.append("<B>"+getEndSpaceString(namestrString,13,true)+countsstring+"</B><BR>");//菜品数量放大
				}
				
				//判断单品是否是套餐，不是则没有，是则打印出套餐属性.每一行后面加换行符号
				if(10000==choose.getFoodItem().getFtypeid()){
					sb.append(getTaochanPrintString(choose, false));
				}
			}
			sb.append("--------------------------------\n");//底部分割线
			// Footer order is remarks, 牌号, external bill id, operator, then time. Remarks and 牌号
			// appear only when non-empty, the bill id only when also flagged, the operator only
			// when named, and the time line always.
			if(_remarksString.length()>0){
				String beizhusb = "备注:"+_remarksString+"\n";
				sb.append("<L>"+beizhusb+"</L><BR>");				
				sb.append("--------------------------------\n");//底部分割线
			}
			//排号	
			if(_paihaoString.length()>0){
				String paihaostring = "<B>牌号:"+_paihaoString+"</B><BR>";
				if(isoutsidebill){
					paihaostring = "<B>牌号:#"+_paihaoString+"</B><BR>";
				}
				sb.append(paihaostring);
				sb.append("--------------------------------\n");//底部分割线
			}
			//外部单号
			if(isoutsidebill&&outsidebillidString.length()>0){
				sb.append("外部单号:"+outsidebillidString+"\n");
			}
			
			//操作员/下单时间
			StringBuffer operatortime = new StringBuffer();
			if(_operatornameString.length()>0){
				operatortime.append("操作员:"+_operatornameString+"\n");
			}
					
			// Only a return slip labels the time as 退品时间; every other type says 下单时间.
			if(3 ==_type){//退品
				operatortime.append("退品时间:"+_kitchentime+"\n");
			}else{//下单
				operatortime.append("下单时间:"+_kitchentime+"\n");
			}
			
			sb.append(operatortime.toString());//操作员和下单时间
		}
		return sb.toString();
	}
	
	//单品打印后厨小票
	private String sendFoodsForKitchen_XY_Byone(List<ChooseItem> foods){
		// Per-dish tickets put copies in the outer loop and dishes in the inner one, so 2 copies
		// of dishes A and B print A, B, then A and B as copies. Each dish ticket repeats the full
		// header and footer.
		StringBuffer sb = new StringBuffer();
		
		for(int chuF = 0;chuF<_printpapers;chuF++){
			for (int i = 0; i < foods.size(); i++) {
				ChooseItem choose = foods.get(i);
				String title = "后厨点菜单\n";
				if(3==_type){
					title = "xxxxxxxxxx后厨退品单\n";
				}else if(4==_type){
					title="----------传菜单\n";
				}else if(5==_type){
					title = "++++++++++划菜单\n";
				}
				if(chuF>0){
					title = "后厨点菜单(复件)\n";
				}
				sb.append(title);		
				if(5 == _type){
					sb.append("<L>"+seatnameString+"</L><BR>");
				}else{
					sb.append("<B>"+seatnameString+"</B><BR>");//桌台名大字
				}
				sb.append(new StringBuffer().append("\n")
						.append(getEndSpaceString("菜品名称",26,false)+"数量"+"\n")
						.append("--------------------------------\n")
						.toString());
				String namestrString = choose.getFoodItem().getName();//商品名称
				if(choose.getSizemodels().length()>0){//商品名称、规格、口味、做法拼接字符串
					namestrString += "/"+choose.getSizemodels();
				}
				if(choose.getTastes().length()>0){//商品名称、规格、口味、做法拼接字符串
					namestrString += "/"+choose.getTastes();
				}
				if(choose.getPratice().length()>0){//商品名称、规格、口味、做法拼接字符串
					namestrString += "["+choose.getPratice()+"]";
				}

				if(-1 == choose.getState()){//判断正退
					namestrString = "(退)"+namestrString;
				}
				String countsstring = subZeroAndDot(choose.getCounts());
				if(5 == _type){
					sb.append("<L>"+getEndSpaceString(namestrString,26,false)+countsstring+"</L><BR>");
				}else{
					sb.append("<B>"+getEndSpaceString(namestrString,13,true)+countsstring+"</B><BR>");//菜品数量放大
				}				
				//判断单品是否是套餐，不是则没有，是则打印出套餐属性.每一行后面加换行符号
				if(10000==choose.getFoodItem().getFtypeid()){//判断是套餐
					sb.append(getTaochanPrintString(choose, false));
				}
				
				sb.append("--------------------------------\n");//底部分割线

				if(_remarksString.length()>0){
					String beizhusb = "备注:"+_remarksString+"\n";
					sb.append("<L>"+beizhusb+"</L><BR>");				
					sb.append("--------------------------------\n");//底部分割线
				}
				
				//排号
				if(_paihaoString.length()>0){
					String paihaostring = "<B>牌号:"+_paihaoString+"</B><BR>";
					if(isoutsidebill){
						paihaostring = "<B>牌号:#"+_paihaoString+"</B><BR>";
					}
					sb.append(paihaostring);
					sb.append("--------------------------------\n");//底部分割线
				}
				//外部单号
				if(isoutsidebill&&outsidebillidString.length()>0){
					sb.append("外部单号:"+outsidebillidString+"\n");
				}
				
				//操作员/下单时间
				StringBuffer operatortime = new StringBuffer();
				if(_operatornameString.length()>0){
					operatortime.append("操作员:"+_operatornameString+"\n");
				}				
				if(3==_type){//退单
					operatortime.append("退品时间:"+_kitchentime+"\n");
				}else{//下单。
					operatortime.append("下单时间:"+_kitchentime+"\n");
				}					
				sb.append(operatortime.toString());
			}
		}			
		return sb.toString();
	}

/**
 * 80宽度厨房小票
 * @param foods
 * @return
 */
private String sendFoodsForKitchen_XY80(List<ChooseItem> foods){
	// Whole-bill ticket for 80 width: same sections as the 58 layout with 48-cell dashes and
	// padding, except the table name is always <B>, type 5 included.
	StringBuffer sb = new StringBuffer();
	
	for(int chuF=0;chuF<_printpapers;chuF++){
		String title = "后厨点菜单\n";
		if(3==_type){
			title = "xxxxxxxxxx后厨退品单\n";
		}else if(4==_type){
			title="----------传菜单\n";
		}else if(5==_type){
			title = "++++++++++划菜单\n";
		}
		if(chuF>0){
			title = "后厨点菜单(复件)\n";
		}
		sb.append(title);		
		sb.append("<B>"+seatnameString+"</B><BR>");//桌台名放大
		
		sb.append(new StringBuffer().append("\n")
				.append(getEndSpaceString80("菜品名称",40,false)+"数量"+"\n")
				.append("------------------------------------------------\n")
				.toString());
		
		for (int i = 0; i < foods.size(); i++) {
			ChooseItem choose = foods.get(i);
			String namestrString = choose.getFoodItem().getName();//商品名称
			if(choose.getSizemodels().length()>0){//商品名称、规格、口味、做法拼接字符串
				namestrString += "/"+choose.getSizemodels();
			}
			if(choose.getTastes().length()>0){//商品名称、规格、口味、做法拼接字符串
				namestrString += "/"+choose.getTastes();
			}
			if(choose.getPratice().length()>0){//商品名称、规格、口味、做法拼接字符串
				namestrString += "["+choose.getPratice()+"]";
			}

			if(-1 ==choose.getState()){//判断正退
				namestrString = "(退)"+namestrString;
			}
			String countsstring = subZeroAndDot(choose.getCounts());
			if(5 == _type){
				sb.append("<L>"+getEndSpaceString80(namestrString,40,false)+countsstring+"</L><BR>");
			}else{
				// Wide-font names pad to 20 cells, the same width as the header's 40 normal cells.
				sb.append("<B>"+getEndSpaceString80(namestrString,20,true)+countsstring+"</B><BR>");
			}
			
			//判断单品是否是套餐，不是则没有，是则打印出套餐属性.每一行后面加换行符号
			if(10000==choose.getFoodItem().getFtypeid()){
				sb.append(getTaochanPrintString(choose, true));
			}
		}
		sb.append("------------------------------------------------\n");//底部分割线
		if(_remarksString.length()>0){
			String beizhusb = "备注:"+_remarksString+"\n";
			sb.append("<L>"+beizhusb+"</L><BR>");				
			sb.append("------------------------------------------------\n");//底部分割线
		}
		
		//排号	
		if(_paihaoString.length()>0){
			String paihaostring = "<B>牌号:"+_paihaoString+"</B><BR>";
			if(isoutsidebill){
				paihaostring = "<B>牌号:#"+_paihaoString+"</B><BR>";
			}
			sb.append(paihaostring);
			sb.append("------------------------------------------------\n");//底部分割线
		}
		//外部单号
		if(isoutsidebill&&outsidebillidString.length()>0){
			sb.append("外部单号:"+outsidebillidString+"\n");
		}
		
		//操作员/下单时间
		StringBuffer operatortime = new StringBuffer();
		if(_operatornameString.length()>0){
			operatortime.append("操作员:"+_operatornameString+"\n");
		}
		if(3==_type){//退单
			operatortime.append("退品时间:"+_kitchentime+"\n");
		}else{//下单
			operatortime.append("下单时间:"+_kitchentime+"\n");
		}					
		sb.append(operatortime.toString());
	}
	return sb.toString();
}

//80宽度单品厨房小票
private String sendFoodsForKitchen_XY_Byone80(List<ChooseItem> foods){
// Per-dish tickets at 80 width, with copies outer and dishes inner as in the 58 form; the table
// name is always <B>.
StringBuffer sb = new StringBuffer();
	
	for(int chuF=0;chuF<_printpapers;chuF++){
		for (int i = 0; i < foods.size(); i++) {
			ChooseItem choose = foods.get(i);
			String title = "后厨点菜单\n";
			if(3==_type){
				title = "xxxxxxxxxx后厨退品单\n";
			}else if(4==_type){
				title="----------传菜单\n";
			}else if(5==_type){
				title = "++++++++++划菜单\n";
			}
			if(chuF>0){
				title = "后厨点菜单(复件)\n";
			}
			sb.append(title);		
			sb.append("<B>"+seatnameString+"</B><BR>");//桌台名大字
			sb.append(new StringBuffer().append("\n")
					.append(getEndSpaceString80("菜品名称",40,false)+"数量"+"\n")
					.append("------------------------------------------------\n")
					.toString());
			String namestrString = choose.getFoodItem().getName();//商品名称
			if(choose.getSizemodels().length()>0){//商品名称、规格、口味、做法拼接字符串
				namestrString += "/"+choose.getSizemodels();
			}
			if(choose.getTastes().length()>0){//商品名称、规格、口味、做法拼接字符串
				namestrString += "/"+choose.getTastes();
			}
			if(choose.getPratice().length()>0){//商品名称、规格、口味、做法拼接字符串
				namestrString += "["+choose.getPratice()+"]";
			}

			if(-1 == choose.getState()){//判断正退
				namestrString = "(退)"+namestrString;
			}
			String countsstring = subZeroAndDot(choose.getCounts());
			if(5 == _type){
				sb.append("<L>"+getEndSpaceString80(namestrString,40,false)+countsstring+"</L><BR>");
			}else{
				sb.append("<B>"+getEndSpaceString80(namestrString,20,true)+countsstring+"</B><BR>");
			}
			
			//判断单品是否是套餐，不是则没有，是则打印出套餐属性.每一行后面加换行符号
			if(10000==choose.getFoodItem().getFtypeid()){
				sb.append(getTaochanPrintString(choose, true));
			}
			
			sb.append("------------------------------------------------\n");//底部分割线

			if(_remarksString.length()>0){
				String beizhusb = "备注:"+_remarksString+"\n";
				sb.append("<L>"+beizhusb+"</L><BR>");				
				sb.append("------------------------------------------------\n");//底部分割线
			}			
			//排号
			if(_paihaoString.length()>0){
				String paihaostring = "<B>牌号:"+_paihaoString+"</B><BR>";
				if(isoutsidebill){
					paihaostring = "<B>牌号:#"+_paihaoString+"</B><BR>";
				}
				sb.append(paihaostring);
				sb.append("------------------------------------------------\n");//底部分割线
			}
			//外部单号
			if(isoutsidebill&&outsidebillidString.length()>0){
				sb.append("外部单号:"+outsidebillidString+"\n");
			}
			
			//操作员/下单时间
			StringBuffer operatortime = new StringBuffer();
			if(_operatornameString.length()>0){
				operatortime.append("操作员:"+_operatornameString+"\n");
			}				
			if(3==_type){//退单
				operatortime.append("退品时间:"+_kitchentime+"\n");
			}else{//下单。
				operatortime.append("下单时间:"+_kitchentime+"\n");
			}					
			sb.append(operatortime.toString());
		}
	}			
	return sb.toString();
}

/**
 * 换台小票内容
 * *
 ==========换台单
 A => B
 --------------------------------
 操作员:xxx
 换台时间:xxx
 * @param is80 是否80宽度
 * @return
 */
private String printExchangeSeat(boolean is80){
	// Table-exchange slip: old table => new table, a divider, then the operator if named and the
	// exchange time taken from _kitchentime. It prints once and lists no dishes.
	StringBuffer sb = new StringBuffer();
	sb.append("==========换台单\n");
	
	String exchangestring = seatnameString+" => "+exchangeseatnameString+"\n";
	// 80 width puts the table line in <B> and 58 in <L>, and each uses the divider length of its
	// own line.
	if(is80){
		sb.append("<B>"+exchangestring+"</B><BR>");
		sb.append("------------------------------------------------\n");
	}else{
		sb.append("<L>"+exchangestring+"</L><BR>");
		sb.append("--------------------------------\n");
	}

	StringBuilder oprtString = new StringBuilder();
	//操作员/换台时间
	if(_operatornameString.length()>0){
		oprtString.append("操作员:"+_operatornameString+"\n");
	}
	oprtString.append("换台时间:"+_kitchentime+"\n");
	sb.append(oprtString.toString());
			
	return sb.toString();
}
	public void destoryObject() {
	}

}
