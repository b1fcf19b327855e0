/*
 * Stand-in for the cloud server's printer codes (tablet-inn-page): the account's Bluetooth
 * printers (bprinters), its cloud printers (yprinters) and which printer prints the bills, the
 * dish-tracking tickets and the labels (billhuas). The print relays of the devices that are not
 * the main device are answered by TablePages.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PrintPages {

    static void register(final CloudServer server) {
        server.on("tablet-inn-page", "insert-bprinter", request -> {
            if (request.account == null) {
                return "";
            }
            JSONArray printers = CloudServer.list(request.account, "bprinters");
            JSONObject printer = new JSONObject().put("id", CloudServer.nextId(printers));
            printers.put(bprinter(printer, request));
            return printer.toString();
        });

        server.on("tablet-inn-page", "update-bprinter", request -> {
            JSONObject printer = request.account == null ? null
                    : CloudServer.find(CloudServer.list(request.account, "bprinters"), request.getInt("bprinterid"));
            return printer == null ? "" : bprinter(printer, request).toString();
        });

        server.on("tablet-inn-page", "insert-yprinter", request -> {
            if (request.account == null) {
                return "";
            }
            JSONArray printers = CloudServer.list(request.account, "yprinters");
            JSONObject printer = new JSONObject().put("id", CloudServer.nextId(printers));
            printers.put(yprinter(printer, request));
            return printer.toString();
        });

        server.on("tablet-inn-page", "update-yprinter", request -> {
            JSONObject printer = request.account == null ? null
                    : CloudServer.find(CloudServer.list(request.account, "yprinters"), request.getInt("yprinterid"));
            return printer == null ? "" : yprinter(printer, request).toString();
        });

        server.on("tablet-inn-page", "delete-yprinter", request ->
                request.account != null
                        && CloudServer.remove(CloudServer.list(request.account, "yprinters"), request.getInt("yprinterid"))
                        ? "success" : "error");

        server.on("tablet-inn-page", "put-bill-printer", request ->
                putPrinter(request, "printertype", "printerid", false));
        server.on("tablet-inn-page", "put-huacai-printer", request ->
                putPrinter(request, "huacaiptype", "huacaipid", false));
        server.on("tablet-inn-page", "put-marker-printer", request ->
                putPrinter(request, "markerptype", "markerpid", true));
    }

    private static JSONObject bprinter(JSONObject printer, CloudServer.Request request) throws JSONException {
        return printer.put("name", request.get("name"))
                .put("address", request.get("address"))
                .put("ispair", request.getInt("ispair"))
                .put("type", request.getInt("type"))
                .put("online", request.getInt("online"))
                .put("info", request.get("info"));
    }

    private static JSONObject yprinter(JSONObject printer, CloudServer.Request request) throws JSONException {
        return printer.put("name", request.get("name"))
                .put("sn", request.get("sn"))
                .put("key", request.get("key"))
                .put("ppai", request.get("ppai"))
                .put("width", request.getInt("width"))
                .put("info", request.get("info"));
    }

    /**
     * Sets one of the account's special printers (billhuas): type 1 a Bluetooth printer, 2 a
     * cloud printer (labels: Bluetooth only), or type 0 and id -1 for none. The printer must be
     * one of the account's.
     */
    private static String putPrinter(CloudServer.Request request, String typeKey, String idKey, boolean bluetoothOnly)
            throws JSONException {
        if (request.account == null) {
            return "error";
        }
        int type = request.getInt(typeKey);
        int id = request.getInt(idKey);
        boolean none = type == 0 && id == -1;
        boolean known = type == 1 && CloudServer.find(CloudServer.list(request.account, "bprinters"), id) != null
                || type == 2 && !bluetoothOnly && CloudServer.find(CloudServer.list(request.account, "yprinters"), id) != null;
        if (!none && !known) {
            return "error";
        }
        request.account.getJSONObject("billhuas").put(typeKey, type).put(idKey, id);
        return "success";
    }
}
