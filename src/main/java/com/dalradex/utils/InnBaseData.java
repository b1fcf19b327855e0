/*
 * Decodes the inn's base-data JSON into the shared lists and settings objects in GlobalVar, and
 * stores the inn's name, phone and address in preferences. The data covers floors, seats, dish
 * categories, dishes, cooking methods, two kinds of printer, set-meal and bill settings, sold-out
 * states and payment types. Every top-level key is fetched before any shared state is changed, so
 * a payload missing one of them fails with GlobalVar untouched. After that, each list is cleared
 * and refilled in a fixed order, and any failure is reported only as false.
 */
package com.dalradex.utils;

import android.content.Context;

import com.dalradex.fork.GlobalVar;
import com.dalradex.structs.BPrinterItem;
import com.dalradex.structs.FloorItem;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.FtypeItem;
import com.dalradex.structs.SeatItem;
import com.dalradex.structs.YPrinterItem;
import com.dalradex.structs.ZuofaItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InnBaseData {

    /**
     * Any missing key or wrong type stops decoding and returns false. Lists already rebuilt keep
     * the new data, and the ones after them keep what they held before.
     */
    public static boolean  decodeInnBaseData(String jsonString, Context context, boolean fenleiweizhiflag){
        try{
            Object valobj; //分类
            // The cast throws ClassCastException when the top-level value is not an object, for
            // example an array; the outer catch turns that into false.
            JSONObject jsobj = (JSONObject)new JSONTokener(jsonString).nextValue();

            // Fetching all ten keys here means a missing array or object aborts before the first
            // clear() below.
            JSONArray floorArray = jsobj.getJSONArray("floors");
            JSONArray seatArray = jsobj.getJSONArray("seats");
            JSONArray ftypeArray = jsobj.getJSONArray("ftypes");
            JSONArray foodArray = jsobj.getJSONArray("foods");
            JSONArray zuofaArray = jsobj.getJSONArray("zuofas");//做法
            JSONArray bprinterArray = jsobj.getJSONArray("bprinters");
            JSONArray yprinterArray = jsobj.getJSONArray("yprinters");

            JSONObject innobj = jsobj.getJSONObject("inns");
            JSONObject taochanobj = jsobj.getJSONObject("taochans");
            JSONObject billhuaobj = jsobj.getJSONObject("billhuas");

            String guqing = jsobj.getString("guqing");

            String paytypestr = jsobj.getString("paytype");

            // 解析楼层
            GlobalVar.floorItems.clear();
            // Floors keep the server's order. Each object must have id, name and info, or the
            // whole decode stops with floorItems only partly refilled.
            for(int i = 0;i<floorArray.length();i++){
                JSONObject obj =  floorArray.getJSONObject(i);

                int id = obj.getInt("id");
                String name = obj.getString("name");
                String info = obj.getString("info");

                FloorItem floorItem = new FloorItem();
                floorItem.setId(id);
                floorItem.setName(name);
                floorItem.setInfo(info);

                GlobalVar.floorItems.add(floorItem);
            }

            // 解析桌位
            GlobalVar.seatItems.clear();
            // 添加 快餐 item
            SeatItem kuaiitem = new SeatItem();
            // A synthetic quick-meal seat always comes first, with -1000 as its id, code and floor
            // id. Its name is the alias read from preferences on every decode, so a changed alias
            // shows up on the next decode.
            kuaiitem.setId(-1000);
            kuaiitem.setCodeid(String.valueOf(-1000));
            kuaiitem.setName(getKuaichanAliasName(context));
            kuaiitem.setFloorid(-1000);
            kuaiitem.setState(0);
            GlobalVar.seatItems.add(kuaiitem);
            for(int i = 0;i<seatArray.length();i++){
                JSONObject obj =  seatArray.getJSONObject(i);

                int id = obj.getInt("id");
                String codeid = obj.getString("code");
                String name = obj.getString("name");
                int floorid = obj.getInt("floorid");
                int sites = obj.getInt("sites");
                // getDouble accepts a number or a numeric string; narrowing to float keeps about
                // seven significant digits, so a value like 12.345678 can come back slightly
                // altered.
                float sermoney = (float) obj.getDouble("servicemoney");
                String info = obj.getString("info");

                SeatItem seatItem = new SeatItem();
                seatItem.setId(id);
                seatItem.setCodeid(codeid);
                seatItem.setName(name);
                seatItem.setFloorid(floorid);
                seatItem.setSites(sites);
                seatItem.setServicemoney(sermoney);
                seatItem.setInfo(info);
                // Every seat starts in state 0 on each decode, so any seat state held in the old
                // list is discarded.
                seatItem.setState(0);

                GlobalVar.seatItems.add(seatItem);
            }

            // 解析菜品分类
            GlobalVar.ftypeItems.clear();
            for(int i = 0;i<ftypeArray.length();i++){
                // valobj only carries the object into the cast on the next line; the fields are
                // read the same way as in the other loops.
                valobj =  ftypeArray.getJSONObject(i);

                JSONObject obj = (JSONObject)valobj;

                int id = obj.getInt("id");
                String name = obj.getString("name");
                // All eight category fields are required; the printer and chuancai type and id
                // fields are copied as given, with printer ids kept as strings.
                int printtype = obj.getInt("printertype");
                String prinid = obj.getString("printerid");
                String info = obj.getString("info");
                int recommend = obj.getInt("recommend");
                int cctype = obj.getInt("chuancaiptype");
                String ccid = obj.getString("chuancaipid");

                FtypeItem ftypeItem = new FtypeItem();
                ftypeItem.setId(id);
                ftypeItem.setName(name);
                ftypeItem.setPrinttype(printtype);
                ftypeItem.setPrinterid(prinid);
                ftypeItem.setInfo(info);
                ftypeItem.setRecommend(recommend);
                ftypeItem.setChuancaipid(ccid);
                ftypeItem.setChuancaiptype(cctype);

                GlobalVar.ftypeItems.add(ftypeItem);
            }

            // 解析菜品
            GlobalVar.foodItems.clear();
            for(int i = 0;i<foodArray.length();i++){
                JSONObject obj =  foodArray.getJSONObject(i);

                int id = obj.getInt("id");
                String codeid = obj.getString("code");
                String name = obj.getString("name");
                int ftypeid = obj.getInt("ftypeid");
                // Price goes through the same double-to-float narrowing as the seat service
                // charge.
                float price = (float) obj.getDouble("price");
                String unit = obj.getString("unit");
                int rebate = obj.getInt("rebate");
                String helpcode = obj.getString("helpcode");
                int recommend = obj.getInt("recommend");
                String buildtime = obj.getString("buildtime");
                String info = obj.getString("info");
                String sizemodelstr = "";
                // isNull is true both when the key is absent and when it holds JSON null. That
                // makes sizemodels, tastes and taochanlist optional, defaulting to the empty
                // string, while every other dish field is required.
                if(!obj.isNull("sizemodels")){
                    sizemodelstr = obj.getString("sizemodels");
                }

                String tastestr = "";
                if(!obj.isNull("tastes")){
                    tastestr = obj.getString("tastes");
                }

                String taochanlistr = "";
                if(!obj.isNull("taochanlist")){
                    taochanlistr = obj.getString("taochanlist");
                }

                FoodItem item = new FoodItem();
                item.setId(id);
                item.setCodeid(codeid);
                item.setName(name);
                item.setFtypeid(ftypeid);
                item.setPrice(price);
                item.setUnit(unit);
                item.setRebate(rebate);
                item.setHelpcode(helpcode);
                item.setRecommend(recommend);
                item.setBuildtime(buildtime);
                item.setInfo(info);

                item.setSizemodels(sizemodelstr);
                // Tastes and set-meal contents are stored as raw JSON text, so whatever reads them
                // later has to parse them.
                item.setTastes(tastestr); // 口味
                item.setTaochanlist(taochanlistr); // 套餐

                GlobalVar.foodItems.add(item);
            }

            // 解析做法
            GlobalVar.zuofaItems.clear();
            for(int i = 0;i<zuofaArray.length();i++){
                JSONObject obj =  zuofaArray.getJSONObject(i);

                int id = obj.getInt("id");
                String name = obj.getString("name");
                String info = obj.getString("info");

                ZuofaItem zuofaItem = new ZuofaItem();
                zuofaItem.setId(id);
                zuofaItem.setName(name);
                zuofaItem.setInfo(info);

                GlobalVar.zuofaItems.add(zuofaItem);
            }

            // 解析一体机打印机
            GlobalVar.bprinterItems.clear();
            for(int i = 0;i<bprinterArray.length();i++){
                JSONObject obj =  bprinterArray.getJSONObject(i);

                int id = obj.getInt("id");
                String name = obj.getString("name");
                // Address and pairing flag are copied as given, and the online flag is taken from
                // the payload rather than checked here.
                String address = obj.getString("address"); // 地址
                int ispair = obj.getInt("ispair"); // 是否配对
                int type = obj.getInt("type");
                int online = obj.getInt("online");
                String info = obj.getString("info");

                BPrinterItem bPrinterItem = new BPrinterItem();
                bPrinterItem.setId(id);
                bPrinterItem.setName(name);
                bPrinterItem.setAddress(address);
                bPrinterItem.setIspair(ispair);
                bPrinterItem.setType(type);
                bPrinterItem.setOnline(online);
                bPrinterItem.setInfo(info);

                GlobalVar.bprinterItems.add(bPrinterItem);
            }

            // 解析易联云打印机
            GlobalVar.yprinterItems.clear();
            for(int i = 0;i<yprinterArray.length();i++){
                JSONObject obj =  yprinterArray.getJSONObject(i);

                int id = obj.getInt("id");
                String name = obj.getString("name");
                String sn = obj.getString("sn"); // sn码
                // The sn and key strings are stored in the shared item exactly as received.
                String key = obj.getString("key"); // key
                String ppai = obj.getString("ppai"); // 品牌
                int width = obj.getInt("width"); // 宽度
                String info = obj.getString("info");

                YPrinterItem yPrinterItem = new YPrinterItem();
                yPrinterItem.setId(id);
                yPrinterItem.setName(name);
                yPrinterItem.setSn(sn);
                yPrinterItem.setKey(key);
                yPrinterItem.setPpai(ppai);
                yPrinterItem.setWidth(width);
                yPrinterItem.setInfo(info);

                GlobalVar.yprinterItems.add(yPrinterItem);
            }

            // 酒店信息
            String innname = innobj.getString("name");
            String innphone = innobj.getString("tel");
            String innaddress = innobj.getString("address");
            PreferenceUtils pu = new PreferenceUtils(context);
            pu.saveInnName(innname);
            pu.saveInnPhone(innphone);
            pu.saveInnAddress(innaddress);

            // 套餐设置
            GlobalVar.taochanPItem.setState(taochanobj.getInt("state"));
            GlobalVar.taochanPItem.setPrinttype(taochanobj.getInt("printertype"));
            GlobalVar.taochanPItem.setPrinterid(taochanobj.getString("printerid"));
            GlobalVar.taochanPItem.setChuancaiptype(taochanobj.getInt("chuancaiptype"));
            GlobalVar.taochanPItem.setChuancaipid(taochanobj.getString("chuancaipid"));

            // 一体机设置
            GlobalVar.billhuacaiPItem.setPrinttype(billhuaobj.getInt("printertype"));
            // A missing printerid, or one that cannot be read as an int, leaves -1 and only prints
            // a stack trace, so decoding goes on. The set-meal printerid above is read as a string
            // instead.
            int prid = -1;
            try{
                prid = billhuaobj.getInt("printerid");
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            GlobalVar.billhuacaiPItem.setPrinterid(prid);
            // huacaiptype and markerptype have no fallback; if either is missing, the whole decode
            // fails.
            GlobalVar.billhuacaiPItem.setHuacaiptype(billhuaobj.getInt("huacaiptype"));
            int hpid = -1;
            try{
                hpid = billhuaobj.getInt("huacaipid");
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            GlobalVar.billhuacaiPItem.setHuacaipid(hpid);
            GlobalVar.billhuacaiPItem.setMarkerptype(billhuaobj.getInt("markerptype"));
            int mpid = -1;
            try{
                mpid = billhuaobj.getInt("markerpid");
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            GlobalVar.billhuacaiPItem.setMarkerpid(mpid);

            // 加入套餐项
            if(1 == GlobalVar.taochanPItem.getState()){
                FtypeItem taochanitem = new FtypeItem();
                taochanitem.setId(10000);
                taochanitem.setName("套餐");
                taochanitem.setPrinttype(GlobalVar.taochanPItem.getPrinttype());
                taochanitem.setPrinterid(GlobalVar.taochanPItem.getPrinterid());
                taochanitem.setInfo("");
                taochanitem.setRecommend(10000);
                taochanitem.setChuancaipid(GlobalVar.taochanPItem.getChuancaipid());
                taochanitem.setChuancaiptype(GlobalVar.taochanPItem.getChuancaiptype());

                GlobalVar.ftypeItems.add(taochanitem);
            }


            // 解析菜品估清状态
            GlobalVar.updateAllFoodGuqingState(guqing);

            // 解析支付方式
            GlobalVar.decodePaytypeDatas(paytypestr);
            return true;
        }
        catch(Exception ex){
            // The exception itself is dropped, so the caller cannot tell which key or step failed.
            return false;
        }
    }

    // 获取快餐别名
    public static String getKuaichanAliasName(Context context){
        // Reads the stored alias again on every call; nothing is cached here.
        PreferenceUtils pu = new PreferenceUtils(context);
        return pu.readKuaichanAliasName();
    }

}
