/*
 * Dish category record with print settings, chuancai fields and a recommend rank. Equality and
 * hash use id alone. Sorting uses recommend and then id, as in FoodItem. cloneFrom copies every
 * field.
 */
package com.dalradex.structs;

import java.io.Serializable;

public class FtypeItem implements Comparable<FtypeItem>, Serializable {

    private static final long serialVersionUID = -2251537978628708115L;

    private int id = -1;
    private String name = null;
    private int printtype = 0;
    private String info = null;
    /**
     * A String defaulting to "-1", unlike the int id fields in this package.
     */
    private String printerid = "-1";
    private int recommend = -1;


    // 传菜编号 列表 区分小票打印还是标记牌  格式  -1dd3-1~-1dd32-2~
    // 传菜编号最后一位 1 小票打印  2 标记牌
    // 3-4 点餐默认打印至厨房打印机

    private String chuancaipid = "-1";

    // 传菜分数
    private int chuancaiptype = 0;


    public FtypeItem(){}



    /**
     * Equal when ids match, whatever the name or print fields hold; any other object falls back to
     * Object's identity check.
     */
    @Override
    public boolean equals(Object o){
        if(o instanceof FtypeItem){
            FtypeItem ftItem = (FtypeItem)o;
            return this.id == ftItem.getId();
        }else{
            return super.equals(o);
        }
    }
    @Override
    public int hashCode() {
        // Returns id, which agrees with equals.
        return this.id;
    }
    /**
     * Same rule as FoodItem: recommend ascending, then id. For example, recommend 0 with id 8
     * comes before recommend 3 with id 1.
     */
    @Override
    public int compareTo(FtypeItem ftItem) {
        Integer thisTypeId = this.recommend;
        Integer otherTypeId = ftItem.getRecommend();

        int x = thisTypeId.compareTo(otherTypeId);
        if(x == 0){
            thisTypeId = this.id;
            otherTypeId = ftItem.getId();
            return thisTypeId.compareTo(otherTypeId);
        }
        return x;
    }


    /**
     * Copies all eight instance fields, including both chuancai fields and recommend.
     */
    public void cloneFrom(FtypeItem fItem){
        this.id = fItem.id;
        this.name = fItem.name;
        this.printtype = fItem.printtype;
        this.printerid = fItem.printerid;
        this.info = fItem.info;

        this.chuancaipid = fItem.chuancaipid;
        this.chuancaiptype = fItem.chuancaiptype;

        this.recommend = fItem.recommend;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getPrinttype() {
        return printtype;
    }
    public String getPrinterid() {
        return printerid;
    }

    public void setPrinterid(String printerid) {
        this.printerid = printerid;
    }

    public String getChuancaipid() {
        return chuancaipid;
    }

    public void setChuancaipid(String chuancaipid) {
        this.chuancaipid = chuancaipid;
    }

    public int getChuancaiptype() {
        return chuancaiptype;
    }

    public void setChuancaiptype(int chuancaiptype) {
        this.chuancaiptype = chuancaiptype;
    }

    public void setPrinttype(int printtype) {
        this.printtype = printtype;
    }
    public String getInfo() {
        return info;
    }
    public void setInfo(String info) {
        this.info = info;
    }

    public int getRecommend() {
        return recommend;
    }

    public void setRecommend(int recommend) {
        this.recommend = recommend;
    }
}
