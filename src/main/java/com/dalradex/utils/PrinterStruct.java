/*
 * Builds the printer list for a picker. The list starts with a "无" item (type 0, id -1), then
 * holds Bluetooth printers from GlobalVar.bprinterItems and, for the kitchen variant only, cloud
 * printers from GlobalVar.yprinterItems. The constructor copies ids and names once, so later
 * changes to those global lists do not reach an existing instance. The lookup methods map a saved
 * id and type back to a list position or an item.
 */
package com.dalradex.utils;

import com.dalradex.fork.GlobalVar;
import com.dalradex.structs.BPrinterItem;
import com.dalradex.structs.YPrinterItem;

import java.util.ArrayList;
import java.util.List;

public class PrinterStruct {

    //列表的项
    public class PrinterItem {
        public int id;   //在各自的表中的id
        public String name;
        public int type;  //0为无，1为蓝牙，2为云打
    }

    //所有列表项
    private List<PrinterItem> printerItems = new ArrayList<>();

    //加载可用的打印机，首项为“无”
    public PrinterStruct(boolean isMarker) {
        // true builds the Bluetooth-only list. false builds the kitchen list, which also includes
        // cloud printers.
        if (isMarker) {
            loadCanUsedPrinterForMarker();
        } else {
            loadCanUsedPrinterForKitchen();
        }
    }

    /**
     * Returns the internal list itself, so a caller that changes it also changes what later
     * lookups find.
     */
    public List<PrinterItem> getPrinterItems() {
        return printerItems;
    }

    private void loadCanUsedPrinterForKitchen() {
        PrinterItem pi = new PrinterItem();
        pi.type = 0;
        // Keeping this item at position 0 with id -1 lets a saved -1 id resolve to position 0.
        pi.id = -1;
        pi.name = "无";
        printerItems.add(pi);
        for (int i = 0; i < GlobalVar.bprinterItems.size(); i++) {
            BPrinterItem bpi = GlobalVar.bprinterItems.get(i);
            pi = new PrinterItem();
            pi.type = 1;
            pi.id = bpi.getId();
            pi.name = bpi.getName() + "[蓝牙]";
            printerItems.add(pi);
        }
        // Cloud printers come after all Bluetooth printers. For example, with 2 Bluetooth printers
        // the first cloud printer is at position 3.
        for (int i = 0; i < GlobalVar.yprinterItems.size(); i++) {
            YPrinterItem ypi = GlobalVar.yprinterItems.get(i);
            pi = new PrinterItem();
            pi.type = 2;
            pi.id = ypi.getId();
            pi.name = ypi.getName() + "[云打]";
            printerItems.add(pi);
        }
    }

    private void loadCanUsedPrinterForMarker() {
        PrinterItem pi = new PrinterItem();
        pi.type = 0;
        pi.id = -1;
        pi.name = "无";
        printerItems.add(pi);
        for (int i = 0; i < GlobalVar.bprinterItems.size(); i++) {
            BPrinterItem bpi = GlobalVar.bprinterItems.get(i);
            pi = new PrinterItem();
            pi.type = 1;
            pi.id = bpi.getId();
            pi.name = bpi.getName() + "[蓝牙]";
            printerItems.add(pi);
        }
    }

    //根据表id和类型返回列表项，没有则返回null
    public PrinterItem getPrinterItemByPrinterId(String printerId, int type) {
        // A -1 position becomes null. On a list built for isMarker=true, any type-2 lookup returns
        // null because no cloud items are added there.
        int i = getPrinterItemIdByPrinterId(printerId, type);
        return i < 0 ? null : printerItems.get(i);
    }

    //根据表id和类型返回列表位置，没有则返回-1
    public int getPrinterItemIdByPrinterId(String printerId, int type) {
        for (int i = 0; i < printerItems.size(); i++) {
            // Ids are compared as text, so "-1" with type 0 finds "无" at position 0. Bluetooth and
            // cloud ids come from different tables, so the type tells a shared id apart. A null
            // printerId throws.
            if (printerId.compareTo(String.valueOf(printerItems.get(i).id)) == 0 && printerItems.get(i).type == type) {
                return i;
            }
        }
        // Reached when no item matches both the id and the type.
        return -1;
    }
}
