/*
 * Serializable totals for a sale: money, food and bill counts, discount and rounding amounts,
 * refund count and amount, and takings per payment channel. Every field has a plain getter and
 * setter, and no method derives or checks one total from another.
 */
package com.dalradex.structs;

import java.io.Serializable;

public class DaySaleItem implements Serializable {

    private static final long serialVersionUID = 2053071915098923532L;

    /**
     * id starts at -1, and every count and amount starts at 0 until set.
     */
    private int id = -1;
    private float moneys = 0;
    private float foodcounts = 0;
    private int billcounts = 0;

    /**
     * paytype starts at 0 here, while PaymentItem starts it at -1.
     */
    private int paytype = 0;
    private float youhuimoneys = 0; // 优惠金额
    private float molingsmoneys = 0; // 抹零 金额
    private int tuidancounts = 0; // 退单 次数
    private float tuidanmoneys = 0; // 退单 金额

    private float cashmoneys = 0; //现金支付 金额
    private float huiyuanzfmoneys = 0; //会员卡支付 金额
    private float wx_paymoneys = 0; //微信 金额
    private float zfb_paymoneys = 0; //支付宝 金额
    /**
     * Ten slots are created for each new instance, all starting at 0.
     */
    private float[] pospaymoneys = new float[10];    // pos多类型支付 金额

    /**
     * Starts null; a caller that has not set it gets null back.
     */
    private String paydt = null;


    public DaySaleItem(){}


    public int getPaytype() {
        return paytype;
    }
    public void setPaytype(int paytype) {
        this.paytype = paytype;
    }
    public float getCashmoneys() {
        return cashmoneys;
    }
    public void setCashmoneys(float cashmoneys) {
        this.cashmoneys = cashmoneys;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public float getFoodcounts() {
        return foodcounts;
    }
    public void setFoodcounts(float foodcounts) {
        this.foodcounts = foodcounts;
    }
    public int getBillcounts() {
        return billcounts;
    }
    public void setBillcounts(int billcounts) {
        this.billcounts = billcounts;
    }
    public float getMoneys() {
        return moneys;
    }
    public void setMoneys(float moneys) {
        this.moneys = moneys;
    }
    public String getPaydt() {
        return paydt;
    }
    public void setPaydt(String paydt) {
        this.paydt = paydt;
    }


    public float getYouhuimoneys() {
        return youhuimoneys;
    }
    public void setYouhuimoneys(float youhuimoneys) {
        this.youhuimoneys = youhuimoneys;
    }
    public float getMolingsmoneys() {
        return molingsmoneys;
    }
    public void setMolingsmoneys(float molingsmoneys) {
        this.molingsmoneys = molingsmoneys;
    }
    public float getHuiyuanzfmoneys() {
        return huiyuanzfmoneys;
    }
    public void setHuiyuanzfmoneys(float huiyuanzfmoneys) {
        this.huiyuanzfmoneys = huiyuanzfmoneys;
    }
    public int getTuidancounts() {
        return tuidancounts;
    }
    public void setTuidancounts(int tuidancounts) {
        this.tuidancounts = tuidancounts;
    }
    public float getTuidanmoneys() {
        return tuidanmoneys;
    }
    public void setTuidanmoneys(float tuidanmoneys) {
        this.tuidanmoneys = tuidanmoneys;
    }

    public float getWx_paymoneys() {
        return wx_paymoneys;
    }

    public void setWx_paymoneys(float wx_paymoneys) {
        this.wx_paymoneys = wx_paymoneys;
    }

    public float getZfb_paymoneys() {
        return zfb_paymoneys;
    }

    public void setZfb_paymoneys(float zfb_paymoneys) {
        this.zfb_paymoneys = zfb_paymoneys;
    }

    /**
     * Returns the array itself, so writing to an element changes this object's totals directly.
     */
    public float[] getPospaymoneys() {
        return pospaymoneys;
    }

    /**
     * Replaces the array with the one passed, which may be of any length or null, so code that
     * reads its ten slots must not assume the size.
     */
    public void setPospaymoneys(float[] pospaymoneys) {
        this.pospaymoneys = pospaymoneys;
    }
}
