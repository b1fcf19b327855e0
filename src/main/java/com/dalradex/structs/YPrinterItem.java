/*
 * Serializable printer record with name, serial number, key, online flag, width, ppai and info.
 * judmentPrinterState asks FeiECloudPrinter about the printer by its serial number, stores the
 * answer as online 1 or 0, and then broadcasts a state-change intent through the application
 * context so listeners can refresh. cloneFrom copies another record's fields into this one.
 */
package com.dalradex.structs;

import android.content.Intent;

import com.dalradex.fork.GlobalVar;
import com.dalradex.print.FeiECloudPrinter;

import java.io.Serializable;

public class YPrinterItem implements Serializable {
    private static final long serialVersionUID = 5458295209241654932L;
    private int id;
    private String name;
    private String sn;
    private String key;
    private int online;
    private int width;
    private String ppai;
    private String info;


    public YPrinterItem(){
        this.id = -1;
        this.name = null;
        this.sn = null;
        this.key = null;
        this.online = 0;
        // New records start with width 58 and an empty ppai, while name, sn, key and info stay
        // null until set.
        this.width = 58;
        this.ppai = "";
        this.info = null;
    }
    
    /**
     * Copies field by field; String fields end up shared with the source. A null argument throws
     * NullPointerException.
     */
    public void cloneFrom(YPrinterItem pData)
    {
        this.id = pData.id;
        this.name = pData.name;
        this.sn = pData.sn;
        this.key = pData.key;
        this.online = pData.online;
        this.width = pData.width;
        this.ppai = pData.ppai;
        this.info = pData.info;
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

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getPpai() {
        return ppai;
    }

    public void setPpai(String ppai) {
        this.ppai = ppai;
    }

    /**
     * The query runs on the calling thread. The broadcast is sent after every query, even when the
     * online flag did not change.
     */
    public boolean judmentPrinterState(){
        boolean Result = FeiECloudPrinter.queryPrinterFeiECloudState(getSn());
        setOnline(Result? 1 : 0);
        emitStateChangeSigal();
        return  Result;
    }

    /**
     * The intent carries only an action and no extras, so receivers must read the printer state
     * from the item itself. GlobalVar.applicationContext must already be set or this throws.
     */
    public void emitStateChangeSigal(){
        Intent intent = new Intent();
        intent.setAction("com.dalradex.broadcast.msg.printerstatechange");
        GlobalVar.applicationContext.sendBroadcast(intent);
    }
}
