/*
 * Serializable holder for a state, a print type, a printer id, a chuancaipid and a chuancaiptype.
 * It has plain getters and setters and no other logic.
 */
package com.dalradex.structs;

import java.io.Serializable;

public class TaochanPItem implements Serializable {
    private static final long serialVersionUID = -7203051037252123276L;
    private int state;
    private int printtype;
    private String printerid;
    private String chuancaipid;
    private int chuancaiptype;

    /**
     * The two id fields are strings defaulting to "-1" rather than null, so a check for "unset"
     * must compare against "-1". The int fields default to 0.
     */
    public TaochanPItem(){
        this.state = 0;
        this.printtype = 0;
        this.printerid = "-1";
        this.chuancaipid = "-1";
        this.chuancaiptype = 0;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPrinttype() {
        return printtype;
    }

    public void setPrinttype(int printtype) {
        this.printtype = printtype;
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
}
