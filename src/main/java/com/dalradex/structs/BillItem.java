/*
 * Serializable record that joins one PaymentItem with a food count, seat name, state and staff
 * name for a bill.
 */
package com.dalradex.structs;

import java.io.Serializable;

public class BillItem implements Serializable {

    private static final long serialVersionUID = 3070705983354497031L;

    /**
     * Starts null until set, unlike the string fields, which start empty, so callers must check it
     * before use.
     */
    private PaymentItem paymentItem;
    /**
     * A float, so fractional food counts are kept as given.
     */
    private float foodcounts = 0;
    private String seatname = "";
    private int state = 0;
    private String staffname = "";

    public BillItem(){}


    public PaymentItem getPaymentItem() {
        return paymentItem;
    }
    public void setPaymentItem(PaymentItem paymentItem) {
        this.paymentItem = paymentItem;
    }
    public float getFoodcounts() {
        return foodcounts;
    }
    public void setFoodcounts(float foodcounts) {
        this.foodcounts = foodcounts;
    }
    public String getSeatname() {
        return seatname;
    }
    public void setSeatname(String seatname) {
        this.seatname = seatname;
    }
    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }
    public String getStaffname() {
        return staffname;
    }
    public void setStaffname(String staffname) {
        this.staffname = staffname;
    }
}
