/*
 * Dish record with codes, name, type id, price, unit, rebate, menu flags and an image. Equality
 * and hash use id only. Sorting uses recommend first and id second, so that order can disagree
 * with equals when ids differ but both keys tie. The bitmap is transient and is not serialized
 * with the rest.
 */
package com.dalradex.structs;

import android.graphics.Bitmap;

import java.io.Serializable;

public class FoodItem implements Comparable<FoodItem>, Serializable {

    private static final long serialVersionUID = -836625719892208021L;

    /**
     * id starts at -1, and equals, hashCode and the compareTo tie-break all depend on it.
     */
    private int id = -1;
    private String codeid = null;
    private String name = null;
    private int ftypeid = -1;
    /**
     * price starts at -1 and rebate at 100 until a setter changes them.
     */
    private float price = -1;
    private String unit = null;
    private int rebate = 100;
    private String buildtime = null;
    private String helpcode = null;
    /**
     * Transient, so serialization drops it; after deserialization it is null and must be set
     * again.
     */
    private transient Bitmap bitmap = null;
    private byte recipetype = -1; // -1 菜 0 赠菜 [1 2 3]套餐 4 特殊 5 酒水
    private int recommend = -1;
    private String info = null;
    /**
     * height starts at 0; this class only stores it.
     */
    private int height = 0;

    private String sizemodels = ""; // 规格  大份 小份 之类的
    private String tastes = ""; // 口味
    private String taochanlist = ""; // 套餐id列表 ~ 08291141~ 09121539~

    /**
     * Starts false for a new item.
     */
    private boolean guqing = false; // 是否是沽清


    public FoodItem(){}
    /**
     * Equal when ids match, whatever the other fields hold; any other object falls back to
     * Object's identity check.
     */
    @Override
    public boolean equals(Object o){
        if(o instanceof FoodItem){
            FoodItem foodItem = (FoodItem)o;
            return this.id == foodItem.getId();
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
     * Orders by recommend ascending, then id. For example, recommend 1 with id 9 comes before
     * recommend 2 with id 3, and two items at recommend 1 sort ids 4 before 7. The default
     * recommend of -1 puts unset items before any item at 0 or above.
     */
    @Override
    public int compareTo(FoodItem foodItem) {
        Integer thisTypeId = this.recommend;
        Integer otherTypeId = foodItem.getRecommend();

        int x = thisTypeId.compareTo(otherTypeId);
        if(x == 0){
            thisTypeId = this.id;
            otherTypeId = foodItem.getId();
            return thisTypeId.compareTo(otherTypeId);
        }
        return x;
    }


    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getCodeid() {
        return codeid;
    }
    public void setCodeid(String codeid) {
        this.codeid = codeid;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getFtypeid() {
        return ftypeid;
    }

    public void setFtypeid(int ftypeid) {
        this.ftypeid = ftypeid;
    }

    public float getPrice() {
        return price;
    }
    public void setPrice(float price) {
        this.price = price;
    }
    public String getUnit() {
        return unit;
    }
    public void setUnit(String unit) {
        this.unit = unit;
    }
    public int getRebate() {
        return rebate;
    }
    public void setRebate(int rebate) {
        this.rebate = rebate;
    }
    public String getBuildtime() {
        return buildtime;
    }
    public void setBuildtime(String buildtime) {
        this.buildtime = buildtime;
    }
    public String getHelpcode() {
        return helpcode;
    }
    public void setHelpcode(String helpcode) {
        this.helpcode = helpcode;
    }
    /**
     * Can return null when no image was set or after deserialization.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    public byte getRecipetype() {
        return recipetype;
    }
    public void setRecipetype(byte recipetype) {
        this.recipetype = recipetype;
    }


    public String getInfo() {
        return info;
    }
    public void setInfo(String info) {
        this.info = info;
    }
    public int getHeight() {
        return height;
    }
    public void setHeight(int height) {
        this.height = height;
    }
    public int getRecommend() {
        return recommend;
    }
    public void setRecommend(int recommend) {
        this.recommend = recommend;
    }

    public String getSizemodels() {
        return sizemodels;
    }

    public void setSizemodels(String sizemodels) {
        this.sizemodels = sizemodels;
    }

    public String getTastes() {
        return tastes;
    }

    public void setTastes(String tastes) {
        this.tastes = tastes;
    }

    public String getTaochanlist() {
        return taochanlist;
    }

    public void setTaochanlist(String taochanlist) {
        this.taochanlist = taochanlist;
    }

    public boolean isGuqing() {
        return guqing;
    }

    public void setGuqing(boolean guqing) {
        this.guqing = guqing;
    }
}
