/*
 * Serializable payment record with bill id, a foodlist string, amounts, rate, pay type, time, info
 * and paihao, with a getter and setter for each field. No method here computes or checks one
 * amount against another.
 */
package com.dalradex.structs;

import java.io.Serializable;

public class PaymentItem implements Serializable {

    private static final long serialVersionUID = -34624964852928458L;

    /**
     * id starts at -1, and billid, foodlist, paydt and info start null until set.
     */
    private int id = -1;
    private String billid = null;
    private String foodlist = null; // List<ChooseItem> 转换为 String
    private float paymoney = 0; //应收
    private float servicemoney = 0;
    private float clearmoney = 0;
    private float kouchumoney = 0;
    private float realpaymoney = 0;//实收
    /**
     * zhekoulv starts at 100, as in PayStructs.
     */
    private int zhekoulv = 100;
    /**
     * Starts at -1, while a new PayStructs starts paytype at 0, so code that copies between the
     * two must set it explicitly.
     */
    private int paytype = -1;
    private String paydt = null;
    private String info = null;
    /**
     * Starts as an empty string rather than null, unlike the other String fields.
     */
    private String paihao = "";

    public PaymentItem(){}


    public String getPaihao() {
        return paihao;
    }

    public void setPaihao(String paihao) {
        this.paihao = paihao;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getBillid() {
        return billid;
    }
    public void setBillid(String billid) {
        this.billid = billid;
    }

    public String getFoodlist() {
        return foodlist;
    }

    public void setFoodlist(String foodlist) {
        this.foodlist = foodlist;
    }

    public float getPaymoney() {
        return paymoney;
    }
    public void setPaymoney(float paymoney) {
        this.paymoney = paymoney;
    }
    public float getServicemoney() {
        return servicemoney;
    }
    public void setServicemoney(float servicemoney) {
        this.servicemoney = servicemoney;
    }
    public float getClearmoney() {
        return clearmoney;
    }
    public void setClearmoney(float clearmoney) {
        this.clearmoney = clearmoney;
    }
    public float getKouchumoney() {
        return kouchumoney;
    }
    public void setKouchumoney(float kouchumoney) {
        this.kouchumoney = kouchumoney;
    }
    public float getRealpaymoney() {
        return realpaymoney;
    }
    public void setRealpaymoney(float realpaymoney) {
        this.realpaymoney = realpaymoney;
    }
    public String getPaydt() {
        return paydt;
    }
    public void setPaydt(String paydt) {
        this.paydt = paydt;
    }
    public String getInfo() {
        return info;
    }
    public void setInfo(String info) {
        this.info = info;
    }
    public int getZhekoulv() {
        return zhekoulv;
    }
    public void setZhekoulv(int zhekoulv) {
        this.zhekoulv = zhekoulv;
    }
    public int getPaytype() {
        return paytype;
    }
    public void setPaytype(int paytype) {
        this.paytype = paytype;
    }
}
