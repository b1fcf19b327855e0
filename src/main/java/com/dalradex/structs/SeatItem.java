/*
 * Serializable seat record holding identity, floor, pricing figures and display strings for usage
 * time and spend, with a constructor that marks every id as unset with -1. Two seats are equal,
 * hash alike and sort by their id alone, so collections and sorting key on id and ignore all other
 * fields. In sorting, negative ids come before non-negative ones: they run from -1 down to more
 * negative values, and non-negative ids run upward. Apart from setUsedmoneys, which formats the
 * number it is given, the accessors read and write fields directly.
 */
package com.dalradex.structs;

import com.dalradex.fork.GlobalVar;

import java.io.Serializable;

public class SeatItem implements Comparable<SeatItem>, Serializable
{
	private static final long serialVersionUID = -3680969928714121133L;

	private int id;//主键--服务器端
    private String codeid;//椅号--app端
    private String name;//名称
    private int floorid;//楼层-id
    private int sites;//坐席数量
    private int used;//占用数量--app端使用
    private float basemoney;//起步
    private int pricetype;//计费方式
    private float priceonetime;//一次消费
    private float priceperhour;//每小时收费
    private float servicemoney;//服务费
    private String info;//服务器端标记
    private int state;//状态
    private int parentid;//父主键
    private String usedtimes;//使用时长
    private String usedmoneys;//消费金额

    /**
     * Unset ids use -1 and the two display strings start as "---", so a fresh item shows
     * placeholders until real values are set.
     */
    public SeatItem() {
    	super();
        this.id = -1;
        this.codeid = null;
        this.name = null;
        this.floorid = -1;
        this.sites = 0;
        this.used = 0;
        this.basemoney = 0f;
        this.pricetype = 0;
        this.priceonetime = 0f;
        this.priceperhour = 0f;
        this.servicemoney = 0f;
        this.info = null;
        this.state = -1;
        this.parentid = -1;
        this.usedtimes = "---";
        this.usedmoneys = "---";
    }
    
    /**
     * Only id is compared, so two fresh items that both still hold -1 count as equal. A
     * non-SeatItem argument falls back to identity equality.
     */
    @Override
    public boolean equals(Object o) {
        if( o instanceof SeatItem){
            SeatItem pData = (SeatItem)o;
            return this.id==pData.getId();
        }else return super.equals(o);
    }
    /**
     * Returns id so that objects equal by id share a hash code.
     */
    @Override
	public int hashCode(){
    	return id;
    }
	/**
	 * When both ids are negative the order is reversed: for -1 against -3 it evaluates compare(-3,
	 * -1) and gets a negative result, so -1 sorts first. In every other case ids are ascending, so
	 * -1 still sorts before 5.
	 */
	@Override
	public int compareTo(SeatItem another) {
        if( this.id<0 && another.getId()<0)
            return Integer.valueOf(another.getId()).compareTo(id);
        else
		    return Integer.valueOf(id).compareTo(another.getId());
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

    public int getFloorid() {
        return floorid;
    }

    public void setFloorid(int floorid) {
        this.floorid = floorid;
    }

    public int getSites() {
        return sites;
    }

    public void setSites(int sites) {
        this.sites = sites;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public float getBasemoney() {
        return basemoney;
    }

    public void setBasemoney(float basemoney) {
        this.basemoney = basemoney;
    }

    public int getPricetype() {
        return pricetype;
    }

    public void setPricetype(int pricetype) {
        this.pricetype = pricetype;
    }

    public float getPriceonetime() {
        return priceonetime;
    }

    public void setPriceonetime(float priceonetime) {
        this.priceonetime = priceonetime;
    }

    public float getPriceperhour() {
        return priceperhour;
    }

    public void setPriceperhour(float priceperhour) {
        this.priceperhour = priceperhour;
    }

    public float getServicemoney() {
        return servicemoney;
    }

    public void setServicemoney(float servicemoney) {
        this.servicemoney = servicemoney;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getParentid() {
        return parentid;
    }

    public void setParentid(int parentid) {
        this.parentid = parentid;
    }

    public String getCodeid() {
        return codeid;
    }

    public void setCodeid(String codeid) {
        this.codeid = codeid;
    }

    public String getUsedtimes() {
        return usedtimes;
    }

    public void setUsedtimes(String usedtimes) {
        this.usedtimes = usedtimes;
    }

    public String getUsedmoneys() {
        return usedmoneys;
    }

    /**
     * Takes a float but stores text: the result of GlobalVar.getSmartF with "元" appended. The
     * getter therefore returns that formatted string, not the number.
     */
    public void setUsedmoneys(float usedmoneys) { this.usedmoneys = GlobalVar.getSmartF(usedmoneys)+"元"; }
}
