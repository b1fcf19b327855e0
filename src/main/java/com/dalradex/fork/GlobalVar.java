/*
 * Holds the app's shared state as static fields, plus helpers that read and write it. The state
 * covers the menu, seat, floor, printer and payment-type caches, the current order lines in
 * chooseItems, and staff and screen settings. Bill data travels as text with records separated by
 * "//" and fields by "/". getXiadanBillString and getFoodListStringForBill write that text, and
 * the Decode methods parse it back, resolving food ids against foodItems. Lookups scan their
 * collections in order and return the first match or null. Some helpers need state set first:
 * applicationContext for storage paths, and gridvew_width and foodItems for tile heights.
 */
package com.dalradex.fork;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import com.dalradex.alipush.AliCloudPushApplication;
import com.dalradex.server.MultiJabberServer;
import com.dalradex.structs.BPrinterItem;
import com.dalradex.structs.BillHuacaiPItem;
import com.dalradex.structs.ChooseItem;
import com.dalradex.structs.DownItem;
import com.dalradex.structs.FloorItem;
import com.dalradex.structs.FoodGuige;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.FoodTaochan;
import com.dalradex.structs.FtypeItem;
import com.dalradex.structs.PosPayItem;
import com.dalradex.structs.PrintItem;
import com.dalradex.structs.SeatItem;
import com.dalradex.structs.StockItem;
import com.dalradex.structs.TaochanPItem;
import com.dalradex.structs.YPrinterItem;
import com.dalradex.structs.ZuofaItem;
import com.dalradex.utils.PreferenceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class GlobalVar {

    public static AliCloudPushApplication applicationContext;
    /**
     * Width in pixels of the food grid. getFoodItemShowHeight divides it by the column count, so
     * it must be set before heights are calculated; at its default of 0 the item width comes out
     * negative.
     */
    public static int gridvew_width=0;


    public static float scrren_density = 1;
    public static float scrren_bigger = 7;

    public static List<FloorItem> floorItems = new ArrayList<FloorItem>();
    /**
     * A TreeSet keeps seats in the order set by SeatItem's comparison, and the lookups below
     * iterate in that order. A seat that compares equal to one already stored is not added.
     */
    public static  Set<SeatItem> seatItems = new TreeSet<SeatItem>();
    public static SeatItem addnewSeatItem = null;
    public static Set<FtypeItem> ftypeItems = new TreeSet<FtypeItem>();
    /**
     * Sorted the same way as seatItems. getFoodItemByid and the bill decoders resolve food ids by
     * scanning this set, so a food missing here is dropped from decoded bills.
     */
    public static Set<FoodItem> foodItems = new TreeSet<FoodItem>();
    public static FoodItem addnewFoodItem = null;

    public static List<BPrinterItem> bprinterItems = new ArrayList<BPrinterItem>();
    public static List<YPrinterItem> yprinterItems = new ArrayList<YPrinterItem>();


    public static List<ZuofaItem> zuofaItems = new ArrayList<ZuofaItem>();

    public static TaochanPItem taochanPItem = new TaochanPItem();
    public static BillHuacaiPItem billhuacaiPItem = new BillHuacaiPItem();

    /**
     * Food-type id that getFoodListStringForBill treats as a taochan, writing "1" in the last
     * field of that food's record.
     */
    public final static int TAOCHAN_FTYPE_ID = 10000;
    public  static SeatItem select_seatitem = null;

    public static String programpath = null;

    /**
     * Current order lines. getXiadanBillString serializes them, and the ChooseItem lookups below
     * search them.
     */
    public static List<ChooseItem> chooseItems = new ArrayList<ChooseItem>();
    public static List<FoodItem> findFoodItems = new ArrayList<FoodItem>();
    public static List<StockItem> stockItems = new ArrayList<StockItem>();


    /**
     * Ten payment-type slots, null until decodePaytypeDatas fills them. Slot i holds the entry
     * that getPayName reports for paytype i+1.
     */
    public  static PosPayItem pospayItems[] = new PosPayItem[10];



    public static String current_phone = null;
    public static int left_used_days = 0;

    public static String mainpos_login_state = "on";

    public static String taobao_url = "";
    public static String see_video_url = "";
    public static String one_machine_url ="";
    public static String cloud_print_url ="";
    public static String bluetooth_print_url ="";
    public static String parper_print_url ="";

    public static String mainpage_url = "www.homepage.example";
    public static String tel = "10000000000";
    public static String qqhao = "100000000";
    public static String weixinhao = "10000000000";
    public static String oemhao = "0";

    public static int screen_width;
    public static int screen_height;

    public static boolean _is_maindevice = false;
    public static boolean _is_administrator = false;
    public static boolean is_landscape = false;
    public static double screenInches = 0;

    public static MultiJabberServer jabberserver = null;

    public static String business_model = "";

    public static String staff_phone = null;
    public static String staff_name = null;
    public static int staff_type = 1;
    public static String versionString = "";

    public static final String askingpage_url = "http://www.vendor.example/pages/askpage.htm";
    public static final String privacy_url = "http://www.vendor.example/pages/privacy.htm";
    public static final String userprotocol_url = "http://www.vendor.example/pages/userprotocol.htm";

    public static final int SS_FREE = 0;
    public static final int SS_USED = 1;
    public static final int KC_SEATID = -1000;//库存座位ID

    /**
     * Standard Bluetooth Serial Port Profile service UUID, parsed once when the class loads.
     */
    public static final UUID SPP_UUID_XY =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");










    /**
     * Uses URLEncoder's form encoding, so a space becomes "+" and non-ASCII characters become
     * percent-encoded UTF-8 bytes. A null input throws inside the try, so getUtf8StaffName yields
     * "" while staff_name is still null.
     */
    public static String encodeUtf8(String strdata){

        String returnString = "";

        try {
            // Returns the URL-encoded form. On failure it returns an empty string.
            returnString = URLEncoder.encode(strdata,"utf-8");
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return returnString;

    }

    public static String getUtf8StaffName()
    {
        return encodeUtf8(GlobalVar.staff_name);
    }
    /**
     * Removes "/", "\", both quote characters, "?", "&", carriage returns, newlines and tabs by
     * plain replacement. Stripping "/" matters because the bill strings in this class use "/"
     * between fields and "//" between records. A null input throws.
     */
    public static String clearSpecialSymbols(String input) {         String output = input.replace("/", "");         output = output.replace("\\", "");
        output = output.replace("'", "");         output = output.replace("\"", "");         output = output.replace("?", "");         output = output.replace("&", "");
        output = output.replace("\r","");         output = output.replace("\n","");         output = output.replace("\t","");
        return output; }

    /**
     * Always gives two decimals: 3.456 gives "3.46" and 2 gives "2.00".
     */
    public static String getF2(float value){

        NumberFormat numberFormat; //数字格式化类
        numberFormat = new DecimalFormat("0.00");
        return numberFormat.format(value);
    }

    /**
     * Drops trailing zeros from the two-decimal form. "2.00" loses its last three characters to
     * become "2", "1.50" loses one to become "1.5", and "1.25" is returned unchanged. Cutting
     * three characters relies on getF2 giving exactly two decimals after a one-character
     * separator.
     */
    public static String getSmartF(float value)
    {

        String dataString=  getF2(value);

        if (dataString.substring(dataString.length()-1).compareTo("0") == 0)
        {
            if (dataString.substring(dataString.length()-2).compareTo("00") == 0)
            {
                dataString = dataString.substring(0,dataString.length()-3);
            }
            else
            {
                dataString = dataString.substring(0,dataString.length()-1);
            }
        }
        return dataString;
    }


    /**
     * Sums the counts over every order line with this food id, since one food can sit on several
     * lines with different size, tastes or practice. Returns 0 when no line matches.
     */
    public static float hadChoosedCounts(int food_id){
        float counts = 0;
        for (ChooseItem item : chooseItems)
        {
            if (food_id == item.getFoodItem().getId())
            {
                counts += item.getCounts();
            }
        }
        return counts;

    }

    /**
     * Returns only the first order line with this food id, even when there are several.
     */
    public static ChooseItem getChooseItemByid (int id){
        for (ChooseItem item : chooseItems)
        {
            if (id == item.getFoodItem().getId())
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Matches only when food id, price, size, tastes and practice all agree. Price is compared as
     * a float with ==, and a null string on either side throws.
     */
    public static ChooseItem getSampleChooseItem(int fid,float price,String sizemodels,String tastes,String practice){
        for (ChooseItem item : chooseItems)
        {
            if (fid == item.getFoodItem().getId() && price == item.getPrice() && sizemodels.compareTo(item.getSizemodels()) == 0
            && tastes.compareTo(item.getTastes()) == 0 && practice.compareTo(item.getPratice()) == 0)
            {
                return item;
            }
        }
        return null;
    }


    public static FoodItem getFoodItemByid (int id){
        for (FoodItem item : foodItems)
        {
            if (id == item.getId())
            {
                return item;
            }
        }
        return null;

    }


    /**
     * compareTo is called on the argument, so a null codeid throws. getSeatItemByCodeId calls it
     * on the stored value instead.
     */
    public static FoodItem getFoodItemByCodeId (String codeid){
        for (FoodItem item : foodItems)
        {
            if (codeid.compareTo(item.getCodeid()) == 0)
            {
                return item;
            }
        }
        return null;

    }

    public static FoodItem getFoodItemByName(String name)
    {
        for (FoodItem item : foodItems)
        {
            if (name.compareTo(item.getName()) == 0)
            {
                return item;
            }
        }
        return null;

    }




    public static FloorItem getFloorItemByid (int id){
        for (int i = 0;i<floorItems.size();i++)
        {
            FloorItem item = floorItems.get(i);
            if (id == item.getId())
            {
                return item;
            }
        }
        return null;

    }


    public static SeatItem getSeatItemByid (int id){
        for (SeatItem item : seatItems)
        {
            if (id == item.getId())
            {
                return item;
            }
        }
        return null;

    }

    /**
     * A null seatItems set gives null rather than an exception.
     */
    public static SeatItem getSeatItemByCodeId (String codeid){
        if (GlobalVar.seatItems != null) {
            for (SeatItem item : GlobalVar.seatItems) {
                if (item.getCodeid().compareTo(codeid) == 0) {
                    return item;
                }
            }
        }
        return null;

    }

    public static FtypeItem getFtypeItemByid (int id)
    {
        for (FtypeItem item : ftypeItems)
        {
            if (id == item.getId())
            {
                return item;
            }
        }
        return null;

    }


    /**
     * Index-based scan that returns the first printer with this id, or null.
     */
    public static BPrinterItem getBPrinterItemByPrinterId (int id) {

        for (int i = 0; i < bprinterItems.size();i++)
        {

            if (id == bprinterItems.get(i).getId())
            {
                return bprinterItems.get(i);
            }

        }
        return null;

    }

    public static YPrinterItem getYPrinterItemByPrinterId (int id) {

        for (int i = 0; i < yprinterItems.size();i++)
        {

            if (id == yprinterItems.get(i).getId())
            {
                return yprinterItems.get(i);
            }

        }
        return null;

    }


    public static ZuofaItem getZuofaItemByid (int zuofaid)
    {

        for (int i = 0; i < zuofaItems.size();i++)
        {

            if (zuofaid == zuofaItems.get(i).getId())
            {
                return zuofaItems.get(i);
            }

        }
        return null;
    }



    /**
     * Updates only the first seat with this id and then stops; an unknown id changes nothing.
     */
    public static void matchStateToSeat(int id, int state){

        for (SeatItem item: seatItems)
        {
            if (item.getId() == id)
            {
                item.setState(state);
                break;
            }
        }




    }


    /**
     * Parses records separated by "//". Each record is "fid/counts/practice/state", optionally
     * followed by "/price/sizemodels/tastes". Records with fewer than four fields, or whose food
     * id is not in foodItems, are skipped; a non-numeric number field throws. Example: "12/2.0/
     * /1/18.0/ / " gives food 12, count 2, state 1, price 18, and empty practice, size and tastes.
     * The empty fields come from trimming the single spaces the writer puts in blank fields.
     */
    public static List<ChooseItem> DecodeBillFromXml(String billstr){

        List<ChooseItem> list = new ArrayList<ChooseItem>();



        String[] strings = billstr.split("//");

        if (strings.length > 0)
        {
            list.clear();


            for (int i = 0;i<strings.length;i++)
            {

                String[] strings1 = strings[i].split("/");

                if (strings1.length >= 4) {
                    int fid = Integer.parseInt(strings1[0]);
                    float counts = Float.parseFloat(strings1[1]);
                    String practice = strings1[2].trim();
                    int state = Integer.parseInt(strings1[3]);
                    float price = 0;
                    String sizemodels = "";
                    String tastes = "";
                    // Five or six fields leave the price at 0 and size and tastes empty; only
                    // seven or more fields carry them.
                    if (strings1.length >= 7)
                    {
                        price = Float.parseFloat(strings1[4]);
                        sizemodels = strings1[5].trim();
                        tastes = strings1[6].trim();
                    }



                    FoodItem foodItem = getFoodItemByid(fid);
                    if (foodItem != null)
                    {
                        // A missing, zero or negative price falls back to the food's own price.
                        if (price <= 0)
                        {
                            price = foodItem.getPrice();
                        }
                        ChooseItem item = new ChooseItem();
                        item.setFoodItem(foodItem);
                        item.setCounts(counts);
                        item.setPratice(practice);
                        item.setState(state);
                        item.setPrice(price);
                        item.setSizemodels(sizemodels);
                        item.setTastes(tastes);
                        list.add(item);

                    }



                }



            }


        }




        return list;
    }



    /**
     * Builds, from chooseItems, the string that DecodeBillFromXml reads, with records joined by
     * "//".
     */
    public  static String getXiadanBillString(){

        String xiadanbill = "";

        for (int i = 0;i < chooseItems.size();i++)
        {
            ChooseItem chooseItem = chooseItems.get(i);
            int id = chooseItem.getFoodItem().getId();
            float counts = chooseItem.getCounts();
            // Blank practice, size and tastes are written as one space, so an empty field cannot
            // produce "//", which readers take as a record boundary.
            String practice = " ";
            if (chooseItem.getPratice().length() > 0)
            {
                practice = chooseItem.getPratice();
            }
            // Every record is written with state 1, whatever state the order line holds.
            int state = 1;
            float price = chooseItem.getPrice();
            String sizemodels = " ";
            if (chooseItem.getSizemodels().length() > 0)
            {
                sizemodels = chooseItem.getSizemodels();
            }
            String tastes = " ";
            if (chooseItem.getTastes().length() > 0)
            {
                tastes = chooseItem.getTastes();
            }

            if (xiadanbill.length() > 0)
            {
                xiadanbill += "//";
            }

            // Floats are appended with Java's default conversion, so a count of 2 appears as
            // "2.0".
            xiadanbill += id+"/"+counts+"/"+practice+"/"+state+"/"+price+"/"+sizemodels+"/"+tastes;



        }

        Log.d("aaaaaaaaaaaa",xiadanbill);
        return xiadanbill;

    }


    /**
     * Merges equal lines with combineSampleFoods, then writes one record per merged line as
     * "name/counts/price/state/size/flag". DecodeFoodListFromPaymentBill reads these fields back
     * in the same order. Food names must not contain "/", because that separator also splits
     * fields.
     */
    public static String getFoodListStringForBill(List<ChooseItem> billlist){

        String foodlist = "";

        List<ChooseItem> cbilllist = combineSampleFoods(billlist);


        for (ChooseItem chooseItem : cbilllist)
        {
            if (foodlist.length() > 0)
            {
                foodlist += "//";
            }

            String sizemod = " ";
            if(chooseItem.getSizemodels().length() > 0)
            {
                sizemod = chooseItem.getSizemodels();
            }
            // The flag is "1" when the food's type id equals TAOCHAN_FTYPE_ID and "0" otherwise;
            // the decoder stores it as the food type.
            String isTaochan="0";
            if (GlobalVar.TAOCHAN_FTYPE_ID == chooseItem.getFoodItem().getFtypeid())
            {
                isTaochan = "1";
            }

            foodlist += chooseItem.getFoodItem().getName()+"/"+chooseItem.getCounts()+"/"+chooseItem.getPrice()+"/"+chooseItem.getState()
                    +"/"+sizemod+"/"+isTaochan;

        }

        return foodlist;
    }

    /**
     * Joins the lines of all DownItems in list order, so getFoodListStringForBill merges equal
     * foods from different bills into one record.
     */
    public static String getFoodListStringForBillList(List<DownItem> billlist)
    {
        List<ChooseItem> fulllist = new ArrayList<ChooseItem>();
        for (int i = 0;i<billlist.size();i++)
        {
            fulllist.addAll(billlist.get(i).billlist);
        }

        return getFoodListStringForBill(fulllist);
    }



    /**
     * Each input line is compared with every merged line so far and joins the first one with the
     * same food name, price, state and size, adding its count. Tastes and practice are ignored. An
     * unmatched line becomes a new ChooseItem filled by cloneFrom, so merged lines keep
     * first-appearance order. Example: two "tea" lines at price 5.0, state 1, with counts 1 and 2
     * become one line with count 3.
     */
    public static List<ChooseItem> combineSampleFoods(List<ChooseItem> billlist)
    {
        List<ChooseItem> cbilllist = new ArrayList<ChooseItem>();

        for (ChooseItem citem : billlist)
        {

            boolean bfound = false;

            ChooseItem matchcitem = null;

            for (ChooseItem mcitem : cbilllist)
            {
                if (citem.getFoodItem().getName().compareTo(mcitem.getFoodItem().getName()) == 0  && citem.getPrice() == mcitem.getPrice() && citem.getState() == mcitem.getState())
                {


                    if (citem.getSizemodels().compareTo(mcitem.getSizemodels()) == 0)
                    {
                        bfound = true;
                        matchcitem = mcitem;
                        break;
                    }
                }
            }


            if (bfound)
            {
                matchcitem.setCounts(matchcitem.getCounts()+citem.getCounts());
            }
            else
            {
                ChooseItem nitem = new ChooseItem();
                nitem.cloneFrom(citem);
                cbilllist.add(nitem);

            }



        }

        return  cbilllist;
    }



    /**
     * Parses "name/price" entries separated by "//", skipping any entry without exactly two
     * fields. Ids are the entry's position in the split string, so "S/10//bad//L/15" yields ids 0
     * and 2. The empty check avoids splitting "", which would give one empty entry.
     */
    public static List<FoodGuige> DecodeSizeModels(String sizemodels){

        List<FoodGuige> list = new ArrayList<FoodGuige>();
        if (sizemodels.length() > 0) {
            String[] strings = sizemodels.split("//");
            if (strings.length > 0) {
                for (int ii = 0; ii < strings.length; ii++) {
                    String[] mods = strings[ii].split("/");
                    if (mods.length == 2) {
                        FoodGuige citem = new FoodGuige();
                        citem.setId(ii);
                        citem.setName(mods[0]);
                        citem.setPrice(Float.parseFloat(mods[1]));
                        list.add(citem);
                    }
                }
            }
        }

        return  list;
    }


    /**
     * Each "/"-separated piece becomes one taste. String.split drops trailing empty pieces, and
     * the empty check keeps "" from producing a single empty taste.
     */
    public static List<String> DecodeTastes(String tastes){

        List<String> stringList = new ArrayList<String>();
        if (tastes.length() > 0) {
            String[] strings1 = tastes.split("/");
            for (int st = 0;st < strings1.length;st++)
            {
                stringList.add(strings1[st]);
            }
        }
        return  stringList;
    }




    /**
     * Reads the records written by getFoodListStringForBill. Name, count and price are required;
     * missing state, size and type default to 1, "" and 0. Ids count only accepted records, so
     * they stay consecutive even when malformed records are skipped.
     */
    public static List<PrintItem> DecodeFoodListFromPaymentBill(String stringfoodlist){

        List<PrintItem> list = new ArrayList<PrintItem>();



        String[] strings = stringfoodlist.split("//");

        if (strings.length > 0)
        {

            for (int i = 0,id=0;i<strings.length;i++)
            {

                String[] strings1 = strings[i].split("/");

                if (strings1.length >= 3) {
                    String name = strings1[0];
                    float counts = Float.parseFloat(strings1[1]);
                    float price = Float.parseFloat(strings1[2]);


                    int state = 1;

                    if (strings1.length > 3) {
                        state = Integer.parseInt(strings1[3]);
                    }

                    String sizemodels = "";

                    if (strings1.length > 4)
                    {
                        sizemodels = strings1[4].trim();

                    }

                    int foodtype = 0;

                    if (strings1.length > 5)
                    {
                        foodtype = Integer.parseInt(strings1[5]);
                    }







                    PrintItem item = new PrintItem();
                    item.setId(id);
                    item.setName(name);
                    item.setCounts(counts);
                    item.setPrice(price);
                    item.setState(state);

                    item.setSizemodels(sizemodels);
                    item.setFoodtype(foodtype);

                    list.add(item);

                    id++;


                }



            }


        }




        return list;
    }


    /**
     * Accepts only records with exactly three fields, name/count/unit. The id is the record's
     * position in the split string, so skipped records leave gaps.
     */
    public static List<FoodTaochan> DecodeTaochanList(String taochals){

        List<FoodTaochan> foodTaochans = new ArrayList<FoodTaochan>();

        if (taochals.length() > 0)
        {
            String[] strs = taochals.split("//");
            if (strs.length > 0)
            {
                for (int i = 0;i < strs.length;i++)
                {
                    String[] strs2 = strs[i].split("/");

                    if (strs2.length == 3)
                    {

                        FoodTaochan taochan = new FoodTaochan();
                        taochan.setId(i);
                        taochan.setName(strs2[0]);
                        taochan.setCount(Float.parseFloat(strs2[1]));
                        taochan.setUnit(strs2[2]);
                        foodTaochans.add(taochan);

                    }



                }

            }

        }

        return foodTaochans;
    }



    /**
     * Each "id/flag" record sets the matching food's guqing flag: a flag of 1 sets it true, any
     * other number false. Unknown ids and records without exactly two fields are ignored, and
     * foods not named keep their current flag.
     */
    public static void updateAllFoodGuqingState(String guqingstrs){
        String[] strs = guqingstrs.split("//");
        if (strs.length > 0)
        {

            for (int i = 0;i<strs.length;i++)
            {

                String[] strs1 = strs[i].split("/");

                if (strs1.length == 2)
                {
                    int id = Integer.parseInt(strs1[0]);
                    boolean guqing = true;
                    if (Integer.parseInt(strs1[1]) != 1)
                    {
                        guqing = false;
                    }

                    FoodItem fitem = getFoodItemByid(id);
                    if (fitem != null)
                    {
                        fitem.setGuqing(guqing);
                    }

                }



            }






        }

    }



    /**
     * Record i fills pospayItems slot i with its alias and state, creating the slot on first use;
     * a skipped record leaves its slot unchanged. The input may hold at most ten records, because
     * the array has ten slots.
     */
    public static void decodePaytypeDatas(String paytypedatas){


        if (paytypedatas.length() > 0)
        {
            String[] strings = paytypedatas.split("//");
            if (strings.length > 0)
            {
                for (int i =0; i< strings.length; i++)
                {
                    String[] strings2 = strings[i].split("/");
                    if (strings2.length == 2)
                    {
                        String alias = strings2[0];
                        int st = Integer.parseInt(strings2[1]);
                        if (GlobalVar.pospayItems[i] == null)
                        {
                            GlobalVar.pospayItems[i] = new PosPayItem();
                        }

                        GlobalVar.pospayItems[i].setId(i);
                        GlobalVar.pospayItems[i].setAlias(alias);
                        GlobalVar.pospayItems[i].setState(st);


                    }
                }

            }
        }


    }

    /**
     * Codes 0, 11, 12 and 20 return fixed labels. Codes 1 to 10 read pospayItems[paytype-1] and
     * return its alias. If that slot is null or its alias is empty, they return a fixed prefix
     * plus the code, so 3 ends in "3". Any other code returns "---".
     */
    public static String  getPayName(int paytype)
    {

        if (0 == paytype)
        {
            return "现金支付";
        }
        else if (11 == paytype)
        {
            return "微信支付";
        }
        else if (12 == paytype)
        {
            return "支付宝支付";
        }
        else if (20 == paytype)
        {
            return "会员支付";
        }
        else if (paytype >= 1 && paytype <= 10 && GlobalVar.pospayItems.length >= 10)
        {
            PosPayItem payItem = GlobalVar.pospayItems[paytype-1];
            if (payItem != null && !"".equals(payItem.getAlias()))
            {
                return payItem.getAlias();

            }
            else
            {
                return "扩展付款方式"+paytype;
            }
        }
        else
        {
            return "---";
        }





    }



    /**
     * Measures wrapped text by laying out a throwaway TextView. The width is fixed at maxWidth
     * minus the margin on both sides, so 300 and 10 give 280. Long text therefore wraps onto extra
     * lines and raises the returned height. The text size is in scaled pixels, the unit
     * setTextSize(float) uses.
     */
    public static int measureString(Context context, String str, int textsize, boolean isbold, int maxWidth, int leftandright_margin) {


        int WidthMeasureSpec;

        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setTextSize(textsize);
        if (isbold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        textView.setSingleLine(false);

        WidthMeasureSpec = maxWidth-(leftandright_margin*2);
        textView.setWidth(WidthMeasureSpec);
        textView.measure(WidthMeasureSpec, -2);
        int gridHeight = textView.getMeasuredHeight();

        return gridHeight;


    }

    /**
     * Stores each food's tile height on the item; foodItems must be filled and gridvew_width set
     * first.
     */
    public static void CalculateFoodShowHeight(Context context){

       for (FoodItem foodItem : GlobalVar.foodItems)
        {
            foodItem.setHeight(getFoodItemShowHeight(context,foodItem));
        }

    }

    /**
     * Item width is gridvew_width divided by the saved column count, minus the horizontal spacing
     * and the toggle width; a column count of 0 throws. measureString then takes the panel padding
     * off both sides again. The body line shows price and unit, or the number of sizes when the
     * food has any. Height is two panel paddings, the title height, three title paddings and the
     * body height, e.g. 8+40+3*4+30+8 = 98 pixels.
     */
    public static int getFoodItemShowHeight(Context context,FoodItem item){


        int gridcolumns = (new PreferenceUtils(context).readFragmentGridColumns());
        int horSpace = context.getResources().getDimensionPixelSize(R.dimen.gridview_horizontal_space);
        int itemWidth = gridvew_width/gridcolumns-horSpace-context.getResources().getDimensionPixelSize(R.dimen.toggerview_width);

        int foodpanelPadding = context.getResources().getDimensionPixelSize(R.dimen.foodpanel_padding);
        int foodtitlePadding = context.getResources().getDimensionPixelSize(R.dimen.foodtitle_padding);
        int foodtitleHeight = measureString( context, item.getName(), 16, true,itemWidth,
                foodpanelPadding);//第二项为要测量的字符串，第三项测试文本大小，第四项表示是否为加粗，
        String boodymessage = "￥"+getSmartF(item.getPrice())+"/"+item.getUnit();
        if (item.getSizemodels().length() > 0 )
        {
            boodymessage = "["+ DecodeSizeModels(item.getSizemodels()).size()+"种规格]";

        }
        int boodyHeight = measureString( context, boodymessage, 14, false,itemWidth,
                foodpanelPadding);//第二项为要测量的字符串，第三项测试文本大小，第四项表示是否为加粗

        int foodItemShowHeight = foodpanelPadding+foodtitleHeight+foodtitlePadding*3+boodyHeight+foodpanelPadding;

        return foodItemShowHeight;
    }


    /**
     * Pads with spaces to a width counted in GBK bytes, where a Chinese character takes two bytes;
     * "ab" with maxlength 10 gets 8 spaces. A longer string is padded up to maxlength+32 bytes
     * instead, so 40 bytes with maxlength 32 gets 24 spaces. If GBK is unsupported, the length
     * stays 0 and maxlength spaces are added.
     */
    public static String getEndSpaceString(String s, int maxlength){

        String returnString = "";
        int lengthOfMessage = 0;

        try {
            lengthOfMessage = s.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        int spacecounts = maxlength - lengthOfMessage;
        if (lengthOfMessage > maxlength)
        {
            spacecounts = maxlength+32-lengthOfMessage;
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(s);
        for(int i=0;i<spacecounts;i++)
        {
            stringBuffer.append(" ");
        }
        returnString = stringBuffer.toString();
        return returnString;
    }




    /**
     * True only when oemhao is exactly this string; with the default "0" it returns false.
     */
    public static boolean isOEM(){
        if (GlobalVar.oemhao.compareTo("10000000000") == 0)
        {
            return true;
        }
        else
        {
            return false;
        }


    }
    /**
     * Current local time as "yyyy-MM-dd HH:mm:ss", using Chinese locale symbols.
     */
    public static String getCurrentFullDateTime() {

        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        Date date = calendar.getTime();
        SimpleDateFormat simpleDateFormat
                = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return simpleDateFormat.format(date);

    }

    /**
     * 外部存储，返回路径
     */
    public static String getExternalStorageUri() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }



    /**
     * 内部存储，返回路径
     */
    public static String getInsideStorageUri() {

        // applicationContext must be set before the first call, since it starts null.
        return GlobalVar.applicationContext.getFilesDir().getAbsolutePath();
    }

    public static void copyFile(String oldPathStr, String newPathStr) {
        copyFile(new File(oldPathStr), new File(newPathStr));
    }

    /**
     * An existing destination is left untouched and nothing is copied. Otherwise the empty file is
     * created first and then filled in 1 KB chunks. If opening the source or copying fails, the
     * partial destination is deleted and the error rethrown to the outer handler, which only
     * prints it. A missing parent directory makes createNewFile fail before any file exists.
     */
    public static void copyFile(File oldFile, File newFile) {
        try {
            if (!newFile.exists()) {


                newFile.createNewFile();

            } else {
                return;
            }
            try (InputStream in = new FileInputStream(oldFile);
                 FileOutputStream out = new FileOutputStream(newFile)) {

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                newFile.delete();
                throw e;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Adding 0.5 before truncation rounds non-negative results to the nearest pixel: 3 dp at scale
     * 1.5 is 4.5, giving 5.
     */
    public static int diptopx(float dpValue, float scale) {
        return (int)(dpValue * scale + 0.5F);
    }

    /**
     * Same rounding in reverse: 15 px at scale 1.5 gives 10 + 0.5 = 10.5, truncated to 10.
     */
    public static int pxtodip(float scale, float pxValue) {
        return (int)(pxValue / scale + 0.5F);
    }


    /**
     * Maps bill state codes 0, -1, -2, 100, 10 and -10 to fixed labels; any other code returns
     * "---".
     */
    public static String getBillState(int state){

        if (state == 0)
        {
            return "堂食帐单";
        }
        else if (-1 == state)
        {
            return "已退帐单";
        }
        else if (-2 == state)
        {
            return "关闭帐单";
        }
        else if (100 == state)
        {
            return "外部帐单";
        }
        else if (10 == state)
        {
            return "小程序帐单";
        }
        else if (-10 == state)
        {
            return "未支付小程序帐单";
        }
        else
        {
            return "---";
        }
    }


}
