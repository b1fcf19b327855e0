package com.dalradex.print;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.AdapterView;

import com.dalradex.CloudTest;
import com.dalradex.fork.GlobalVar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;

import standin.CloudPrintServer;

/**
 * Base of the printing tests: besides the cloud server's stand-in, the cloud-print service's
 * (setting feie.server), and a Bluetooth printer made of Robolectric's Bluetooth shadows.
 */
public abstract class PrintTest extends CloudTest {

    protected static final String PRINTER_MAC = "00:11:22:AA:BB:CC";
    protected static CloudPrintServer cloudPrint;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PipedInputStream sink;

    @Before
    public void startTheCloudPrintService() throws Exception {
        synchronized (PrintTest.class) {
            if (cloudPrint == null) {
                cloudPrint = new CloudPrintServer(0);
                cloudPrint.start();
                System.setProperty("feie.server", cloudPrint.address());
            }
        }
        cloudPrint.printers.clear();
    }

    /** The boss on the main device, behind the login, once the account load has opened the main screen. */
    protected static void loadedOnTheMainDevice() throws Exception {
        nextStarted(behindLogin(BOSS, true, true, "seat"));
    }

    /** Adds a printer to the account's list (bprinters or yprinters) on the server. */
    protected static void accountPrinter(String list, JSONObject printer) throws Exception {
        JSONArray printers = server.accounts.get(BOSS).getJSONArray(list);
        printers.put(printer.put("id", printers.length() + 1).put("info", ""));
    }

    protected static JSONObject bluetoothPrinter(String name) throws Exception {
        return new JSONObject().put("name", name).put("address", PRINTER_MAC).put("ispair", 1).put("type", 0).put("online", 0);
    }

    protected static JSONObject cloudPrinter(String name, String sn) throws Exception {
        return new JSONObject().put("name", name).put("sn", sn).put("key", "k" + sn).put("ppai", "飞鹅").put("width", 58);
    }

    /** A Bluetooth printer paired with this device, with Bluetooth on and allowed. */
    protected BluetoothDevice pairedPrinter(String name) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(PRINTER_MAC);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        sink = new PipedInputStream(1 << 20);
        shadowOf(device.createRfcommSocketToServiceRecord(GlobalVar.SPP_UUID_XY)).setOutputStream(new PipedOutputStream(sink));
        return device;
    }

    /** The texts of a list's items, whether or not it was laid out. */
    protected static String shown(AdapterView<?> list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return all.toString();
    }

    /** Waits until the Bluetooth printer's RFCOMM link has carried at least that many bytes, and returns them all. */
    protected byte[] printed(final int atLeast) throws Exception {
        waitUntil(() -> {
            byte[] buffer = new byte[sink.available()];
            printed.write(buffer, 0, sink.read(buffer, 0, buffer.length));
            return printed.size() >= atLeast;
        });
        return printed.toByteArray();
    }
}
