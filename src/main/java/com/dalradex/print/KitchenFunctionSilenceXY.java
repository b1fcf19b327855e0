/*
 * Formats kitchen order tickets and table-transfer slips as text mixed with printer control bytes,
 * and writes them to an OutputStream. A constructor fixes the job. The transfer constructor sets
 * type 6, while the list constructor takes a type and reads saved preferences that set the copy
 * count and whether each dish gets its own slip. A caller then invokes
 * startKitchenPrinterWorksByBluetooth, which takes the stream from the BPrinterItem, or
 * localKitchenPrinterWorks, which is handed a stream. Either one stores it in mOutputStream_xy,
 * which every writer and size helper uses, and then picks one writer. The padding helpers keep
 * name and quantity columns aligned by counting encoded bytes, not characters.
 */
package com.dalradex.print;

import android.content.Context;
import android.content.Intent;

import com.dalradex.alipush.ActivityCollector;
import com.dalradex.fork.GlobalVar;
import com.dalradex.structs.BPrinterItem;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.FoodTaochan;
import com.dalradex.utils.PreferenceUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.List;

/**
 *函数功能:核心小票打印机助手的一个功能包括：格式化小票数据，然后传送到核心打印机执行。
 */
public class KitchenFunctionSilenceXY {

    /**
     * Used only by initKitchenDatas to build the PreferenceUtils that supplies the by-one switch
     * and the copy count.
     */
    private Context apllcationContext =  null;

    /**
     * Job kind. The transfer constructor sets 6, and dispatch routes 6 to printExchangeSeat.
     * Values 3, 4 and 5 force a single copy and pick their own title, and 5 also changes the dish
     * row layout. Any other value takes the default layout.
     */
    private int _type = 0;

    /**
     * Dishes to print, set only by the list constructor. The transfer constructor leaves this
     * null. That path never reads it, because _kitchenprintbyone stays false there and type 6
     * dispatches to printExchangeSeat.
     */
    private	List<ChooseItem> wantprintList  = null;
    /**
     * Supplies the Bluetooth stream, the reconnect flag and the printer id used by
     * startKitchenPrinterWorksByBluetooth.
     */
    private BPrinterItem bprinterItem = null;
    /**
     * Printed enlarged at the top of every ticket. In a transfer slip it is the table being moved
     * from.
     */
    private String seatnameString = null;

    /**
     * Shared by every writer and by setDoubleSize and SetHighler. It stays null until one of the
     * two public print methods assigns it, so no private writer may run before that.
     */
    private OutputStream mOutputStream_xy = null;

    /**
     * Queue number, printed only when non-empty. It must be non-null, because length() is called
     * on it and a NullPointerException is not caught by the IOException handlers.
     */
    private String _paihaoString = "";

    /**
     * When true, each dish gets its own slip with the full header and footer. It comes from
     * preferences and is forced false for types 4 and 5.
     */
    private boolean _kitchenprintbyone = false;
    /**
     * Copy count that drives the outer loop of every list writer. If it is zero or negative, that
     * loop never runs and the writer returns true having printed nothing.
     */
    private int _printpapers = 1;

    //外卖订单相关的信息
    private boolean isoutsidebill = false;
    /**
     * Printed near the end of each ticket only when setOutsideBillid has been called and this
     * value is non-empty.
     */
    private String outsidebillidString = "";

    /**
     * Printed only when non-empty. Like the other text fields it must be non-null, because
     * length() is called on it.
     */
    private String  _operatornameString = "";
    /**
     * Always printed in the footer, whether or not an operator name is present.
     */
    private String _kitchentime = "";

    /**
     * Destination table of a transfer, printed after seatnameString in printExchangeSeat.
     */
    private String exchangeseatnameString = "";

    /**
     * Free-text remarks, printed after the dish list only when non-empty.
     */
    private String _remarksString = "";

    /**
     * Transfer constructor. It reads no preferences, so the copy count stays 1 and
     * _kitchenprintbyone stays false, which guarantees that dispatch reaches printExchangeSeat.
     */
    public KitchenFunctionSilenceXY(Context context,BPrinterItem bPrinterItem,String seatname,String exchangeseatname,String operator,String kitchentime) {
        bprinterItem = bPrinterItem;
        apllcationContext = context;
        _type = 6;//转台打印
        seatnameString = seatname;
        exchangeseatnameString = exchangeseatname;

        _operatornameString = operator;
        _kitchentime = kitchentime;
    }

    /**
     * Order-list constructor. The printer item is stored here, and everything else goes through
     * initKitchenDatas.
     */
    public KitchenFunctionSilenceXY(Context context, List<ChooseItem> totalList, BPrinterItem bPrinterItem,String seatname, int type,String paihao,String operator,String kitchentime,String remarks)
    {
        bprinterItem = bPrinterItem;
        initKitchenDatas(context,totalList,seatname,type,paihao,operator,kitchentime,remarks);
    }

    /**
     * Stores the job fields, then reads the preferences and applies the per-type overrides. For
     * example, saved values of 3 copies and by-one on with type 4 end as 1 copy on one combined
     * ticket. With type 3 the by-one preference is kept, but only 1 copy is printed.
     */
    private void initKitchenDatas(Context context, List<ChooseItem> totalList,String seatname, int type,String paihao,String operator,String kitchentime,String remarks)
    {
        apllcationContext = context;
        wantprintList = totalList;
        seatnameString = seatname;
        _type = type;
        _paihaoString = paihao;

        _operatornameString = operator;
        _kitchentime = kitchentime;

        _remarksString = remarks;

        PreferenceUtils preferenceUtils = new PreferenceUtils(apllcationContext);
        _kitchenprintbyone = preferenceUtils.readKitchenPrintByOneSwitchState();
        _printpapers = preferenceUtils.readKitchenPrintPapers();
        // These overrides must come after the preference reads, otherwise the saved values would
        // replace them.
        if (3 == _type ) {
            _printpapers = 1;
        }
        if (4 == _type) {
            _printpapers = 1;
            _kitchenprintbyone = false;
        }
        if (5 == _type)
        {
            _printpapers = 1;
            _kitchenprintbyone = false;
        }
    }

    /**
     * Must be called before a print method to take effect. Besides storing the id, it switches the
     * queue-number line to its alternate prefix.
     */
    public void  setOutsideBillid(String outsideBillid) {
        isoutsidebill = true;
        outsidebillidString = outsideBillid;
    }

    /**
     * Returns true only when a writer finished without an IOException. The by-one check comes
     * before the type 6 check, so a list job with type 6 and by-one enabled prints per-dish slips
     * instead of a transfer slip.
     */
    public boolean startKitchenPrinterWorksByBluetooth() {

        OutputStream outputStream = bprinterItem.getPrintOutputStream();

        boolean printresult = false;

        if (outputStream != null ) {
            mOutputStream_xy = outputStream;

            if (_kitchenprintbyone) {
                printresult = sendFoodsForKitchen_XY_Byone(wantprintList);
            } else {
                if (6 == _type) {
                    printresult = printExchangeSeat(false);
                } else {
                    printresult = sendFoodsForKitchen_XY(wantprintList);
                }
            }

            // A failed write disconnects bprinterItem from its Bluetooth printer. Nothing is
            // retried here.
            if (!printresult) {
                bprinterItem.disconnectFromBluetoothPrinter();
            }

        } else {
            // With no stream the method returns false. A reconnect broadcast goes out only when
            // the printer item's emit flag is set.
            if (!ActivityCollector.isActivityExist(BluetoothPrinterConnect.class)) {//连接界面开着时不发重连广播
                boolean needreconnect = bprinterItem.getEmit();
                if (needreconnect) {
                    emitTryAginSigal(bprinterItem.getId());//链接未建立
                }
            }
        }

        return  printresult;
    }

    /**
     * Broadcasts an intent carrying the printer id as an extra. It is sent through
     * GlobalVar.applicationContext rather than the context stored in this object.
     */
    public void emitTryAginSigal(int printerItemid) {
        Intent intent = new Intent();
        intent.putExtra("", printerItemid);
        intent.setAction("");
        GlobalVar.applicationContext.sendBroadcast(intent);
    }

    /**
     * Same dispatch as the Bluetooth path, but on a stream the caller supplies. A failure causes
     * no disconnect and no reconnect broadcast, and a null stream simply returns false.
     */
    public boolean localKitchenPrinterWorks(OutputStream outputStream) {
        boolean printresult = false;

        if (outputStream != null) {
            mOutputStream_xy = outputStream;

            if (_kitchenprintbyone) {
                printresult = sendFoodsForKitchen_XY_Byone(wantprintList);
            } else if (6 == _type) {
                printresult = printExchangeSeat(false);
            } else {
                printresult = sendFoodsForKitchen_XY(wantprintList);
            }

        }

        return  printresult;
    }

    /**
     * Turns a float quantity into its printed text with DecimalFormat. The two replaceAll calls
     * take regular expressions and run only when indexOf finds a match after index 0. Used for
     * every dish quantity and for set-meal component counts.
     */
    private String subZeroAndDot(float fcounts) {
        DecimalFormat defaultformat = new DecimalFormat("");
        String str = defaultformat.format(fcounts);
        if (str.indexOf("") > 0)
        {

            str = str.replaceAll("", "");
            str = str.replaceAll("", "");
        }

        return str;
    }

    /**
     * Pads s with spaces until its encoded byte length reaches wantlength, so the next text starts
     * in a fixed column on a 32-byte line (16 when islengthmall, for double-width text). A text
     * longer than wantlength is pushed to that column on a following line. For example, wantlength
     * 13, islengthmall and 20 bytes gives an excess of 7, so amounts is 1 and remain is -7+16=9,
     * for 29 bytes = 16+13. With wantlength 26, normal width and 10 bytes, remain is 16. If
     * encoding fails, length stays 0 and s is padded as if it were empty.
     */
    private String getEndSpaceString(String s,int wantlength,boolean islengthmall) {

        int total = 32;
        if (islengthmall)
        {
            total = 16;
        }
        int length = 0;
        try {
            length = s.getBytes("").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // This is negative when s is too long, and the loop below then adds nothing until the
        // whole-line correction makes it positive.
        int remain = wantlength - length;
        if (length > wantlength) {
            // Rounds the excess up to whole lines. An excess of exactly 32 counts as one line, 33
            // as two.
            int amounts =  (length - wantlength)/ total;
            if ((length - wantlength) % total > 0) {
                amounts += 1;
            }
            remain += amounts * total;
        }

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(s);
        for (int i = 0; i < remain; i++) {
            stringBuffer.append(" ");
        }


        return stringBuffer.toString();
    }

    /**
     * Same algorithm for 80 mm paper: 48-byte lines, or 24 when islengthmall. For example,
     * wantlength 40 with a 50-byte name gives an excess of 10, so amounts is 1 and remain is
     * -10+48=38, for 88 bytes = 48+40. The quantity then lands at column 40 of the second line.
     */
    private String getEndSpaceString80(String s,int wantlength,boolean islengthmall) {

        int total = 48;
        if (islengthmall)
        {
            total = 24;
        }
        int length = 0;
        try {
            length = s.getBytes("").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int remain = wantlength - length;
        if (length > wantlength) {
            int amounts =  (length - wantlength)/ total;
            if ((length - wantlength) % total > 0) {
                amounts += 1;
            }
            remain += amounts * total;
        }

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(s);
        for (int i = 0; i < remain; i++) {
            stringBuffer.append(" ");
        }


        return stringBuffer.toString();
    }

    /**
     * Decodes the set-meal components stored on the food item and builds one line per component:
     * the padded name, the component count, then the ordered count of the whole item. The column
     * is 40 on 80 mm paper and 26 otherwise. An empty component list yields an empty string.
     */
    private String getTaochanPrintString(ChooseItem item,boolean is80mm) {
        StringBuilder builder = new StringBuilder();
        List<FoodTaochan> taochanlist = GlobalVar.DecodeTaochanList(item.getFoodItem().getTaochanlist());
        for (int i = 0; i < taochanlist.size(); i++) {
            FoodTaochan taochan = taochanlist.get(i);

            if (is80mm)
                builder.append(getEndSpaceString80("" + taochan.getName(), 40, false) + subZeroAndDot(taochan.getCount()) + "" + subZeroAndDot(item.getCounts()) + "\n");
            else
                builder.append(getEndSpaceString("" + taochan.getName(), 26, false) + subZeroAndDot(taochan.getCount()) + "" + subZeroAndDot(item.getCounts()) + "\n");

        }
        return builder.toString();
    }

    /**
     * Writes one of two control sequences, chosen by isDouble, and flushes at once. An IOException
     * here is only logged, so the caller keeps writing text in whatever mode the printer is in.
     * Each writer turns this on before enlarged text and back off afterwards.
     */
    private void setDoubleSize(boolean isDouble) {
        if (isDouble) {
            try {
                mOutputStream_xy.write(new byte[] {});
                mOutputStream_xy.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                mOutputStream_xy.write(new byte[] {});
                mOutputStream_xy.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as setDoubleSize with its own pair of sequences. It is used for type 5 dish
     * rows, set-meal component lines and remarks.
     */
    private void SetHighler(boolean isDouble) {
        if (isDouble) {
            try {
                mOutputStream_xy.write(new byte[] {});
                mOutputStream_xy.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                mOutputStream_xy.write(new byte[] {});
                mOutputStream_xy.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints one ticket per copy that lists every dish. Each ticket runs in this order: leading
     * control bytes and title, enlarged seat, column header, dish rows with any set-meal lines,
     * then separator, remarks, queue number, outside-order id, operator and time, and finally the
     * closing control bytes. An IOException stops the remaining copies and returns false, but
     * bytes already flushed have reached the printer.
     */
    private boolean sendFoodsForKitchen_XY(List<ChooseItem> totalList) {

        boolean isok = false;
        try {

            for (int printtimes = 0; printtimes < _printpapers; printtimes++)
            {
                String titleString = "";
                if (3 == _type ) {
                    titleString = "";
                }
                if (4 == _type) {
                    titleString = "";
                }
                if (5 == _type)
                {
                    titleString = "";
                }


                // From the second copy on, the title chosen above is replaced, so the
                // type-specific titles appear only on the first copy.
                if (printtimes > 0)
                    titleString = "";

                mOutputStream_xy.write(new byte[] {});
                mOutputStream_xy.write(titleString.getBytes(""));
                mOutputStream_xy.flush();

                setDoubleSize(true);
                String seatname = seatnameString + " \n";
                mOutputStream_xy.write(seatname.getBytes(""));
                mOutputStream_xy.flush();
                setDoubleSize(false);

                StringBuffer linesb = new StringBuffer();
                linesb.append("\n");
                // The header is padded to the same 26-byte column used for dish quantities, so the
                // quantity heading sits over the quantity values.
                StringBuffer namepricesb = new StringBuffer(getEndSpaceString("", 26, false) + "" );
                linesb.append(namepricesb);
                linesb.append("");
                mOutputStream_xy.write(linesb.toString().getBytes(""));
                mOutputStream_xy.flush();

                for (int i = 0; i < totalList.size(); i++) {
                    ChooseItem item = totalList.get(i);

                    // The dish text is the name, with size, taste and practice appended only when
                    // non-empty. A state of -1 adds a prefix. All three getters must return
                    // non-null strings.
                    String nameString = item.getFoodItem().getName();
                    if (item.getSizemodels().length() > 0)
                    {
                        nameString += "" + item.getSizemodels();
                    }
                    if (item.getTastes().length() > 0) {
                        nameString += "" + item.getTastes();
                    }
                    if (item.getPratice().length() > 0) {
                        nameString += "" + item.getPratice() + "";
                    }
                    if (-1 == item.getState())
                    {
                        nameString = "" + nameString;
                    }

                    String pricecountsString = subZeroAndDot(item.getCounts());
                    StringBuffer sb = new StringBuffer();
                    // Type 5 rows use normal-width text padded to 26 bytes. Other rows use
                    // double-width text padded to 13 bytes on a 16-byte line, which takes the same
                    // paper width, so both quantities fall under the header column.
                    if (5 == _type)
                    {
                        sb.append(getEndSpaceString(nameString, 26, false) + pricecountsString + "\n");
                    }
                    else
                    {
                        sb.append(getEndSpaceString(nameString, 13, true) + pricecountsString + "\n");
                    }

                    if (5 == _type)
                    {
                        SetHighler(true);
                    }
                    else
                    {
                        setDoubleSize(true);
                    }

                    mOutputStream_xy.write(sb.toString().getBytes(""));
                    mOutputStream_xy.flush();

                    // Food type id 10000 marks a set meal. Its component lines use the 58 mm
                    // widths here, while the 80 mm writers pass true.
                    if (10000 == item.getFoodItem().getFtypeid())
                    {
                        //需要打印套餐内菜品
                        String itemTaoCan = getTaochanPrintString(item,false);
                        SetHighler(true);
                        mOutputStream_xy.write(itemTaoCan.getBytes(""));
                        mOutputStream_xy.flush();
                    }
                }//写完点菜信息

                // Double size is switched off after the last dish so the separator and footer
                // print at normal width, whatever mode the last row left on.
                setDoubleSize(false);
                mOutputStream_xy.write("".getBytes(""));
                mOutputStream_xy.flush();

                if (_remarksString.length() > 0)
                {
                    String remarksString = "" + _remarksString + "\n";
                    SetHighler(true);
                    mOutputStream_xy.write(remarksString.getBytes(""));
                    mOutputStream_xy.flush();

                    setDoubleSize(false);
                    mOutputStream_xy.write("".getBytes(""));
                    mOutputStream_xy.flush();
                }
                // The queue number prints enlarged. For outside orders, setOutsideBillid switches
                // it to the alternate prefix.
                if (_paihaoString.length() > 0) {
                    String paihaoString = "" + _paihaoString + "\n";
                    if (isoutsidebill)
                        paihaoString = "" + _paihaoString + "\n";
                    setDoubleSize(true);
                    mOutputStream_xy.write(paihaoString.toString().getBytes(""));
                    mOutputStream_xy.flush();

                    setDoubleSize(false);
                    mOutputStream_xy.write("".getBytes(""));
                    mOutputStream_xy.flush();
                }

                if (isoutsidebill && outsidebillidString.length() > 0)
                {
                    String outsideidString = "" + outsidebillidString + "\n";
                    mOutputStream_xy.write(outsideidString.toString().getBytes(""));
                    mOutputStream_xy.flush();
                }

                StringBuffer operattimesb = new StringBuffer();
                if (_operatornameString.length() > 0)
                    operattimesb.append("" + _operatornameString + "\n");

                // Both branches append _kitchentime, and type 3 only selects which literal prefix
                // precedes it.
                if (3 == _type )
                {
                    operattimesb.append("" + _kitchentime + "\n");
                }
                else {
                    operattimesb.append("" + _kitchentime + "\n");
                }

                operattimesb.append("\n\n");
                mOutputStream_xy.write(operattimesb.toString().getBytes(""));
                mOutputStream_xy.flush();

                // Two closing control writes, each flushed, follow the blank feed lines at the end
                // of every copy.
                mOutputStream_xy.write(new byte[] {});
                mOutputStream_xy.flush();
                mOutputStream_xy.write(new byte[] {});
                mOutputStream_xy.flush();
            }

            isok = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return isok;

    }

    /**
     * Per-dish slips: for each copy, every dish gets a complete slip with title, seat, header, its
     * own row, remarks, queue number and footer. For example, 2 copies of 3 dishes print 6 slips
     * in the order d1, d2, d3, d1, d2, d3, with one extra closing write after each group of three.
     * An IOException abandons the rest and returns false.
     */
    private boolean sendFoodsForKitchen_XY_Byone(List<ChooseItem> totalList) {

        boolean isok = false;
        try {

            for (int printtimes = 0; printtimes < _printpapers; printtimes++)
            {
                for (int i = 0; i < totalList.size(); i++) {

                    String titleString = "";
                    if (3 == _type ) {
                        titleString = "";
                    }
                    if (4 == _type) {
                        titleString = "";
                    }
                    if (5 == _type)
                    {
                        titleString = "";
                    }

                    // Copies after the first use the replacement title on every slip, exactly as
                    // in the combined writer.
                    if (printtimes > 0)
                        titleString = "";

                    mOutputStream_xy.write(new byte[] {});
                    mOutputStream_xy.write(titleString.getBytes(""));
                    mOutputStream_xy.flush();

                    setDoubleSize(true);
                    String seatname = seatnameString + " \n";
                    mOutputStream_xy.write(seatname.getBytes(""));
                    mOutputStream_xy.flush();
                    setDoubleSize(false);

                    StringBuffer linesb = new StringBuffer();
                    linesb.append("\n");
                    StringBuffer namepricesb = new StringBuffer(getEndSpaceString("", 26, false) + "" );
                    linesb.append(namepricesb);
                    linesb.append("");
                    mOutputStream_xy.write(linesb.toString().getBytes(""));
                    mOutputStream_xy.flush();

                    // The dish is read only after its slip header has been sent, so an empty list
                    // writes nothing at all except the per-copy closing bytes.
                    ChooseItem item = totalList.get(i);

                    String nameString = item.getFoodItem().getName();
                    if (item.getSizemodels().length() > 0)
                    {
                        nameString += "" + item.getSizemodels();
                    }
                    if (item.getTastes().length() > 0) {
                        nameString += "" + item.getTastes();
                    }
                    if (item.getPratice().length() > 0) {
                        nameString += "" + item.getPratice() + "";
                    }
                    if (-1 == item.getState())
                    {
                        nameString = "" + nameString;
                    }

                    String pricecountsString = subZeroAndDot(item.getCounts());
                    StringBuffer sb = new StringBuffer();
                    if (5 == _type)
                    {
                        sb.append(getEndSpaceString(nameString, 26, false) + pricecountsString + "\n");
                    }
                    else
                    {
                        sb.append(getEndSpaceString(nameString, 13, true) + pricecountsString + "\n");
                    }

                    if (5 == _type)
                    {
                        SetHighler(true);
                    }
                    else
                    {
                        setDoubleSize(true);
                    }

                    mOutputStream_xy.write(sb.toString().getBytes(""));
                    mOutputStream_xy.flush();

                    if (10000 == item.getFoodItem().getFtypeid())
                    {
                        //需要打印套餐内菜品
                        String itemTaoCan = getTaochanPrintString(item,false);
                        SetHighler(true);
                        mOutputStream_xy.write(itemTaoCan.getBytes(""));
                        mOutputStream_xy.flush();
                    }

                    setDoubleSize(false);
                    mOutputStream_xy.write("".getBytes(""));
                    mOutputStream_xy.flush();

                    if (_remarksString.length() > 0)
                    {
                        String remarksString = "" + _remarksString + "\n";
                        SetHighler(true);
                        mOutputStream_xy.write(remarksString.getBytes(""));
                        mOutputStream_xy.flush();

                        setDoubleSize(false);
                        mOutputStream_xy.write("".getBytes(""));
                        mOutputStream_xy.flush();
                    }

                    if (_paihaoString.length() > 0) {
                        String paihaoString = "" + _paihaoString + "\n";
                        if (isoutsidebill)
                            paihaoString = "" + _paihaoString + "\n";
                        setDoubleSize(true);
                        mOutputStream_xy.write(paihaoString.toString().getBytes(""));
                        mOutputStream_xy.flush();

                        setDoubleSize(false);
                        mOutputStream_xy.write("".getBytes(""));
                        mOutputStream_xy.flush();
                    }

                    if (isoutsidebill && outsidebillidString.length() > 0)
                    {
                        String outsideidString = "" + outsidebillidString + "\n";
                        mOutputStream_xy.write(outsideidString.toString().getBytes(""));
                        mOutputStream_xy.flush();
                    }

                    StringBuffer operattimesb = new StringBuffer();
                    if (_operatornameString.length() > 0)
                        operattimesb.append("" + _operatornameString + "\n");

                    if (3 == _type )
                    {
                        operattimesb.append("" + _kitchentime + "\n");
                    }
                    else {
                        operattimesb.append("" + _kitchentime + "\n");
                    }

                    operattimesb.append("\n\n");
                    mOutputStream_xy.write(operattimesb.toString().getBytes(""));
                    mOutputStream_xy.flush();

                    // Closes the current dish slip. The write after the inner loop runs once per
                    // copy.
                    mOutputStream_xy.write(new byte[] {});
                    mOutputStream_xy.flush();

                }

                mOutputStream_xy.write(new byte[] {});
                mOutputStream_xy.flush();

            }

            isok = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return isok;

    }

    /**
     * 80 mm version of the combined ticket: the header and type 5 rows pad to 40 bytes on 48-byte
     * lines, and other rows pad to 20 double-width bytes. Set-meal lines use the 80 mm widths.
     */
    private boolean sendFoodsForKitchen_XY80(List<ChooseItem> totalList) {

        boolean isok = false;
        try {

            for (int printtimes = 0; printtimes < _printpapers; printtimes++)
            {
                String titleString = "";
                if (3 == _type ) {
                    titleString = "";
                }
                if (4 == _type) {
                    titleString = "";
                }
                if (5 == _type)
                {
                    titleString = "";
                }


                if (printtimes > 0)
                    titleString = "";

                mOutputStream_xy.write(new byte[] {});
                mOutputStream_xy.write(titleString.getBytes(""));
                mOutputStream_xy.flush();

                setDoubleSize(true);
                String seatname = seatnameString + " \n";
                mOutputStream_xy.write(seatname.getBytes(""));
                mOutputStream_xy.flush();
                setDoubleSize(false);

                StringBuffer linesb = new StringBuffer();
                linesb.append("\n");
                StringBuffer namepricesb = new StringBuffer(getEndSpaceString80("", 40, false) + "" );
                linesb.append(namepricesb);
                linesb.append("");
                mOutputStream_xy.write(linesb.toString().getBytes(""));
                mOutputStream_xy.flush();

                for (int i = 0; i < totalList.size(); i++) {
                    ChooseItem item = totalList.get(i);

                    String nameString = item.getFoodItem().getName();
                    if (item.getSizemodels().length() > 0)
                    {
                        nameString += "" + item.getSizemodels();
                    }
                    if (item.getTastes().length() > 0) {
                        nameString += "" + item.getTastes();
                    }
                    if (item.getPratice().length() > 0) {
                        nameString += "" + item.getPratice() + "";
                    }
                    if (-1 == item.getState())
                    {
                        nameString = "" + nameString;
                    }

                    String pricecountsString = subZeroAndDot(item.getCounts());
                    StringBuffer sb = new StringBuffer();
                    if (5 == _type)
                    {
                        sb.append(getEndSpaceString80(nameString, 40, false)+pricecountsString+"\n");
                    }
                    else
                    {
                        // 20 double-width bytes span the same paper as 40 normal bytes, which
                        // matches the header column.
                        sb.append(getEndSpaceString80(nameString, 20, true)+pricecountsString+"\n");
                    }

                    if (5 == _type)
                    {
                        SetHighler(true);
                    }
                    else
                    {
                        setDoubleSize(true);
                    }

                    mOutputStream_xy.write(sb.toString().getBytes(""));
                    mOutputStream_xy.flush();

                    if (10000 == item.getFoodItem().getFtypeid())
                    {
                        //需要打印套餐内菜品
                        String itemTaoCan = getTaochanPrintString(item,true);
                        SetHighler(true);
                        mOutputStream_xy.write(itemTaoCan.getBytes(""));
                        mOutputStream_xy.flush();
                    }
                }//写完点菜信息

                setDoubleSize(false);
                mOutputStream_xy.write("".getBytes(""));
                mOutputStream_xy.flush();

                if (_remarksString.length() > 0)
                {
                    String remarksString = "" + _remarksString + "\n";
                    SetHighler(true);
                    mOutputStream_xy.write(remarksString.getBytes(""));
                    mOutputStream_xy.flush();
                    setDoubleSize(false);

                    mOutputStream_xy.write("".getBytes(""));
                    mOutputStream_xy.flush();
                }

                if (_paihaoString.length() > 0) {
                    String paihaoString = "" + _paihaoString + "\n";
                    if (isoutsidebill)
                        paihaoString = "" + _paihaoString + "\n";
                    setDoubleSize(true);
                    mOutputStream_xy.write(paihaoString.toString().getBytes(""));
                    mOutputStream_xy.flush();

                    setDoubleSize(false);
                    mOutputStream_xy.write("".getBytes(""));
                    mOutputStream_xy.flush();
                }

                if (isoutsidebill && outsidebillidString.length() > 0)
                {
                    String outsideidString = "" + outsidebillidString + "\n";
                    mOutputStream_xy.write(outsideidString.toString().getBytes(""));
                    mOutputStream_xy.flush();
                }

                StringBuffer operattimesb = new StringBuffer();
                if (_operatornameString.length() > 0)
                    operattimesb.append("" + _operatornameString + "\n");

                if (3 == _type )
                {
                    operattimesb.append("" + _kitchentime + "\n");
                }
                else {
                    operattimesb.append("" + _kitchentime + "\n");
                }

                operattimesb.append("\n\n");
                mOutputStream_xy.write(operattimesb.toString().getBytes(""));
                mOutputStream_xy.flush();


                mOutputStream_xy.write(new byte[] {});
                mOutputStream_xy.flush();
                mOutputStream_xy.write(new byte[] {});
                mOutputStream_xy.flush();
            }

            isok = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return isok;

    }

    /**
     * 80 mm version of the per-dish slips, with the same loop order and closing writes as
     * sendFoodsForKitchen_XY_Byone and the 40 and 20 column widths.
     */
    private boolean sendFoodsForKitchen_XY_Byone80(List<ChooseItem> totalList) {

        boolean isok = false;
        try {

            for (int printtimes = 0; printtimes < _printpapers; printtimes++)
            {
                for (int i = 0; i < totalList.size(); i++) {

                    String titleString = "";
                    if (3 == _type ) {
                        titleString = "";
                    }
                    if (4 == _type) {
                        titleString = "";
                    }
                    if (5 == _type)
                    {
                        titleString = "";
                    }

                    if (printtimes > 0)
                        titleString = "";

                    mOutputStream_xy.write(new byte[] {});
                    mOutputStream_xy.write(titleString.getBytes(""));
                    mOutputStream_xy.flush();

                    setDoubleSize(true);
                    String seatname = seatnameString + " \n";
                    mOutputStream_xy.write(seatname.getBytes(""));
                    mOutputStream_xy.flush();
                    setDoubleSize(false);

                    StringBuffer linesb = new StringBuffer();
                    linesb.append("\n");
                    StringBuffer namepricesb = new StringBuffer(getEndSpaceString80("", 40, false) + "" );
                    linesb.append(namepricesb);
                    linesb.append("");
                    mOutputStream_xy.write(linesb.toString().getBytes(""));
                    mOutputStream_xy.flush();

                    ChooseItem item = totalList.get(i);

                    String nameString = item.getFoodItem().getName();
                    if (item.getSizemodels().length() > 0)
                    {
                        nameString += "" + item.getSizemodels();
                    }
                    if (item.getTastes().length() > 0) {
                        nameString += "" + item.getTastes();
                    }
                    if (item.getPratice().length() > 0) {
                        nameString += "" + item.getPratice() + "";
                    }
                    if (-1 == item.getState())
                    {
                        nameString = "" + nameString;
                    }

                    String pricecountsString = subZeroAndDot(item.getCounts());
                    StringBuffer sb = new StringBuffer();
                    if (5 == _type)
                    {
                        sb.append(getEndSpaceString80(nameString, 40, false) + pricecountsString + "\n");
                    }
                    else
                    {
                        // Non-type-5 rows are double width, so 20 bytes here line up with the
                        // 40-byte header column.
                        sb.append(getEndSpaceString80(nameString, 20, true) + pricecountsString + "\n");
                    }

                    if (5 == _type)
                    {
                        SetHighler(true);
                    }
                    else
                    {
                        setDoubleSize(true);
                    }

                    mOutputStream_xy.write(sb.toString().getBytes(""));
                    mOutputStream_xy.flush();

                    if (10000 == item.getFoodItem().getFtypeid())
                    {
                        //需要打印套餐内菜品
                        String itemTaoCan = getTaochanPrintString(item,true);
                        SetHighler(true);
                        mOutputStream_xy.write(itemTaoCan.getBytes(""));
                        mOutputStream_xy.flush();
                    }

                    setDoubleSize(false);
                    mOutputStream_xy.write("".getBytes(""));
                    mOutputStream_xy.flush();

                    if (_remarksString.length() > 0)
                    {
                        String remarksString = "" + _remarksString + "\n";
                        SetHighler(true);
                        mOutputStream_xy.write(remarksString.getBytes(""));
                        mOutputStream_xy.flush();
                        setDoubleSize(false);

                        mOutputStream_xy.write("".getBytes(""));
                        mOutputStream_xy.flush();
                    }

                    if (_paihaoString.length() > 0) {
                        String paihaoString = "" + _paihaoString + "\n";
                        if (isoutsidebill)
                            paihaoString = "" + _paihaoString + "\n";
                        setDoubleSize(true);
                        mOutputStream_xy.write(paihaoString.toString().getBytes(""));
                        mOutputStream_xy.flush();

                        setDoubleSize(false);
                        mOutputStream_xy.write("".getBytes(""));
                        mOutputStream_xy.flush();
                    }

                    if (isoutsidebill && outsidebillidString.length() > 0)
                    {
                        String outsideidString = "" + outsidebillidString + "\n";
                        mOutputStream_xy.write(outsideidString.toString().getBytes(""));
                        mOutputStream_xy.flush();
                    }

                    StringBuffer operattimesb = new StringBuffer();
                    if (_operatornameString.length() > 0)
                        operattimesb.append("" + _operatornameString + "\n");

                    if (3 == _type )
                    {
                        operattimesb.append("" + _kitchentime + "\n");
                    }
                    else {
                        operattimesb.append("" + _kitchentime + "\n");
                    }

                    operattimesb.append("\n\n");
                    mOutputStream_xy.write(operattimesb.toString().getBytes(""));
                    mOutputStream_xy.flush();

                    mOutputStream_xy.write(new byte[] {});
                    mOutputStream_xy.flush();

                }

                mOutputStream_xy.write(new byte[] {});
                mOutputStream_xy.flush();
            }

            isok = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return isok;

    }

    /**
     * Prints one transfer slip with the source and destination tables, the operator and the time.
     * It ignores _printpapers and always prints once. It catches every Exception, so a null field
     * also ends in false instead of propagating.
     */
    private boolean printExchangeSeat(boolean is80mm )
    {
        boolean isok = false;

        try
        {
            mOutputStream_xy.write("".getBytes(""));
            mOutputStream_xy.flush();
            String  messageString = seatnameString + "" + exchangeseatnameString + "\n";
            // On 80 mm paper the message is enlarged through setDoubleSize. Otherwise raw control
            // bytes are written directly before and after it, with no flush in between.
            if (is80mm)
            {
                setDoubleSize(true);
                mOutputStream_xy.write(messageString.toString().getBytes(""));
                setDoubleSize(false);
            }
            else
            {
                mOutputStream_xy.write(new byte[] {});
                mOutputStream_xy.write(messageString.toString().getBytes(""));
                mOutputStream_xy.write(new byte[] {});
            }

            mOutputStream_xy.flush();

            // The separator line after the message is chosen by the same paper-width flag.
            if (is80mm)
            {
                mOutputStream_xy.write("".getBytes(""));
            }
            else
            {
                mOutputStream_xy.write("".getBytes(""));
            }
            mOutputStream_xy.flush();

            StringBuilder operattimesb = new StringBuilder();
            if (_operatornameString.length() > 0)
                operattimesb.append("" + _operatornameString + "\n");

            // The time line is always added, while the operator line depends on a non-empty name.
            operattimesb.append("" + _kitchentime + "\n");

            mOutputStream_xy.write(operattimesb.toString().getBytes(""));

            // Three line feeds push the text past the cutter area before the two closing control
            // writes.
            String blankString = "";
            blankString += "\n\n\n";
            mOutputStream_xy.write(blankString.getBytes(""));

            mOutputStream_xy.flush();

            mOutputStream_xy.write(new byte[] {});
            mOutputStream_xy.flush();
            mOutputStream_xy.write(new byte[] {});
            mOutputStream_xy.flush();


            isok = true;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return isok;
    }

}
