/*
 * Public mutable fields for one payment calculation; nothing here computes one amount from
 * another.
 */
package com.dalradex.structs;

import java.io.Serializable;

public class PayStructs implements Serializable {

    private static final long serialVersionUID = 4293879772483257798L;

    public float paymoney = 0;
    public float servicemoney = 0;   //服务费
    public float clearmoney = 0;     //抹零
    public float kouchumoney = 0;    //奖励可冲
    public float realpaymoney = 0;   //实际需付
    public float zhaolingmoney = 0;  //实收 结账 - 找零
    /**
     * Starts at 100, while every amount starts at 0.
     */
    public int zhekoulv = 100;       //折扣
    public int paytype = 0;
    public float foodcounts = 0;
    public String paihao = "";

    public PayStructs(){}

}
