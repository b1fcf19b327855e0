/*
 * Holds one Bluetooth printer's saved settings together with a live RFCOMM socket and the output
 * stream opened on it. connectToDevice_XY opens the link only when no stream is held yet. It then
 * sets online from whether a stream exists and broadcasts a state-change intent.
 * disconnectFromBluetoothPrinter closes both resources, clears online and broadcasts the same
 * intent. Callers write print data to the stream from getPrintOutputStream after a successful
 * connect.
 */
package com.dalradex.structs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import com.dalradex.fork.GlobalVar;
import com.dalradex.utils.DevicePermissionUtil;

import java.io.OutputStream;
import java.io.Serializable;

public class BPrinterItem implements Serializable {

    private static final long serialVersionUID = 236818761488635798L;

    private static final String TAG = BPrinterItem.class.getSimpleName();

    private int id = -1;
    private String name = null;
    private String address = null;
    /**
     * connectToDevice_XY tries a connection only when ispair equals exactly 1; with any other
     * value the printer stays offline.
     */
    private int ispair = 0;
    private int type = 0;
    /**
     * online is 1 while a stream is held and 0 otherwise after each connect or disconnect, but
     * setOnline and cloneFrom can set any value in between.
     */
    private int online = 0;
    private String info = null;

    private BluetoothSocket mBluetoothSocket_xy = null;

    private OutputStream printOutputStream = null;

    /**
     * Set to true on each successful connect and to false only by closeEmit; nothing in this class
     * reads it.
     */
    private boolean emit = true;

    public BPrinterItem(){}

    public OutputStream getPrintOutputStream(){
        return printOutputStream;
    }


    /**
     * Returns whether a stream is held when the call ends. If one already exists, no new socket is
     * opened and only online and the broadcast are refreshed. Missing permission, a null address
     * or ispair other than 1 all end with false. The broadcast is sent on every call, whatever the
     * outcome.
     */
    public boolean connectToDevice_XY(){
        if(printOutputStream == null){
            int pair_bt = ispair;
            String printer_bt = address;

            if(DevicePermissionUtil.checkHadBluetoothPermission(GlobalVar.applicationContext)){
                BluetoothAdapter adapterBlue = BluetoothAdapter.getDefaultAdapter();
                // When the adapter is off, enable() is only requested and this call still returns
                // false because no socket is opened; a later call can connect once the adapter is
                // on.
                if(adapterBlue.isEnabled()){
                    if(printer_bt != null &&  pair_bt == 1 ){
                        try{
                            BluetoothDevice device = adapterBlue.getRemoteDevice(printer_bt);
                            mBluetoothSocket_xy = device.createRfcommSocketToServiceRecord(GlobalVar.SPP_UUID_XY);
                            // connect() blocks until the link is made or fails; on failure the
                            // catch closes whatever was opened and nulls both fields, so the
                            // method reports false.
                            mBluetoothSocket_xy.connect();
                            printOutputStream = mBluetoothSocket_xy.getOutputStream();
                            emit = true;
                        }catch (Exception e) {
                            try {
                                //关闭资源
                                if(printOutputStream != null){
                                    printOutputStream.close();
                                    printOutputStream = null;
                                }

                                if(mBluetoothSocket_xy != null) {
                                    mBluetoothSocket_xy.close();
                                    mBluetoothSocket_xy = null;
                                }
                            } catch (Exception eio) {}
                        }
                    }
                }else{
                    boolean result = adapterBlue.enable();
                    if(result)
                        Log.v(TAG,"Enable BluetoothAdapter");
                }
            }
        }

        // For example, a failed connect leaves printOutputStream null, so online becomes 0 and the
        // method returns false.
        if(printOutputStream != null)
            online = 1;
        else
            online = 0;

        emitStateChangeSigal();

        return printOutputStream != null;
    }


    /**
     * If a close throws, it is ignored; the fields are still cleared, online reset and a broadcast sent.
     */
    public void disconnectFromBluetoothPrinter(){
        try{
            //关闭资源
            if(printOutputStream != null){
                printOutputStream.close();
            }
        }catch (Exception e){}
        printOutputStream = null;

        try{
            if(mBluetoothSocket_xy != null) {
                mBluetoothSocket_xy.close();
            }
        }catch (Exception e){}
        mBluetoothSocket_xy = null;

        online = 0;
        emitStateChangeSigal();
    }


    /**
     * The intent carries only an action and no extras, so receivers must read the printer state
     * from this object.
     */
    public void emitStateChangeSigal(){
        Intent intent=new Intent();
        intent.setAction("com.dalradex.broadcast.msg.printerstatechange");
        GlobalVar.applicationContext.sendBroadcast(intent);
    }


    public boolean getEmit() {return emit;}
    public void closeEmit() {  emit = false; }


    /**
     * Copies the stored settings only; this object's socket, stream and emit flag stay as they
     * were, so a copy never shares the source's connection.
     */
    public void cloneFrom(BPrinterItem pItem){
        this.id = pItem.id;
        this.name = pItem.name;
        this.address = pItem.address;
        this.ispair = pItem.ispair;
        this.type = pItem.type;
        this.online = pItem.online;
        this.info = pItem.info;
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
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public int getIspair() {
        return ispair;
    }
    public void setIspair(int ispair) {
        this.ispair = ispair;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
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
}
