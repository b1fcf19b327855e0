/*
 * Public-field holder that pairs a bill string and its metadata with a list of ChooseItem lines;
 * it declares no serialVersionUID, so Java computes one from the class shape.
 */
package com.dalradex.structs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DownItem implements Serializable {
    public String downid = "";
    public String billstring = ""; // paymentItem to string
    public String downtime = "";
    public String staffname = "";
    public String remarks = "";
    public List<ChooseItem> billlist = new ArrayList<ChooseItem>(); // 账单
}
