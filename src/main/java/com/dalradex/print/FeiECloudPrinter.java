package com.dalradex.print;

/** Prints to the cloud printers and asks for their state. */
public class FeiECloudPrinter {

    public static boolean gotoPrintContent(String sn, String content) {
        return false;
    }

    public static boolean queryPrinterFeiECloudState(String sn) {
        return false;
    }
}
