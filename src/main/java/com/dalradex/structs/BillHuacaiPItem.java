/*
 * Plain serializable holder for three type and id pairs named print, huacaip and markerp, with
 * getters and setters and no other logic.
 */
package com.dalradex.structs;

import java.io.Serializable;

public class BillHuacaiPItem implements Serializable {

    private static final long serialVersionUID = -6896057417453378144L;

    /**
     * Each type field starts at 0 and each id field at -1 until a setter changes it; nothing here
     * checks a value or links one pair to another.
     */
    private int printtype = 0;
    private int printerid = -1;
    private int huacaiptype = 0;
    private int huacaipid = -1;
    private int markerptype = 0;
    private int markerpid = -1;


    public BillHuacaiPItem(){}


    public int getPrinttype() {
        return printtype;
    }
    public void setPrinttype(int printtype) {
        this.printtype = printtype;
    }
    public int getHuacaiptype() {
        return huacaiptype;
    }
    public void setHuacaiptype(int huacaiptype) {
        this.huacaiptype = huacaiptype;
    }
    public int getPrinterid() {
        return printerid;
    }
    public void setPrinterid(int printerid) {
        this.printerid = printerid;
    }
    public int getHuacaipid() {
        return huacaipid;
    }
    public void setHuacaipid(int huacaipid) {
        this.huacaipid = huacaipid;
    }

    public int getMarkerptype() {
        return markerptype;
    }

    public void setMarkerptype(int markerptype) {
        this.markerptype = markerptype;
    }

    public int getMarkerpid() {
        return markerpid;
    }

    public void setMarkerpid(int markerpid) {
        this.markerpid = markerpid;
    }
}
