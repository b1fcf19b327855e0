/*
 * Stand-in for the cloud server's codes of the back office's menu and seat codes: floors, seats,
 * dish types, dishes and set meals (insert, update, delete, reorder), the set-meal print
 * settings, the cooking methods (zuofa), the sold-out list (guqing) and the main device. A floor
 * that still has seats and a type that still holds dishes are not deleted.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class MenuPages {

    private static final String INN = "tablet-inn-page";

    static void register(final CloudServer server) {
        server.onAccount(INN, "insert-floor", request -> {
            JSONArray floors = CloudServer.list(request.account, "floors");
            JSONObject floor = new JSONObject().put("id", CloudServer.nextId(floors));
            floors.put(floor);
            return floor.put("name", request.get("name")).put("info", request.get("info")).toString();
        });
        server.onAccount(INN, "update-floor", request -> {
            JSONObject floor = CloudServer.find(CloudServer.list(request.account, "floors"), request.getInt("floorid"));
            return floor == null ? "" : floor.put("name", request.get("name")).put("info", request.get("info")).toString();
        });
        server.onAccount(INN, "del-floor", request -> {
            int id = request.getInt("floorid");
            if (count(request.account, "seats", "floorid", id) > 0) {
                return "error";
            }
            return CloudServer.remove(CloudServer.list(request.account, "floors"), id) ? "success" : "error";
        });

        server.onAccount(INN, "insert-seat", request -> {
            if (CloudServer.find(CloudServer.list(request.account, "floors"), request.getInt("floorid")) == null) {
                return "";
            }
            JSONArray seats = CloudServer.list(request.account, "seats");
            int id = CloudServer.nextId(seats);
            JSONObject seat = new JSONObject().put("id", id).put("code", "S" + id).put("floorid", request.getInt("floorid"));
            seats.put(seat);
            return seatFields(seat, request).toString();
        });
        server.onAccount(INN, "update-seat", request -> {
            JSONObject seat = CloudServer.find(CloudServer.list(request.account, "seats"), request.getInt("seatid"));
            return seat == null ? "" : seatFields(seat, request).toString();
        });
        server.onAccount(INN, "del-seat", request ->
                CloudServer.remove(CloudServer.list(request.account, "seats"), request.getInt("seatid")) ? "success" : "error");

        server.onAccount(INN, "insert-ftype", request -> {
            JSONArray ftypes = CloudServer.list(request.account, "ftypes");
            JSONObject ftype = new JSONObject().put("id", CloudServer.nextId(ftypes))
                    .put("recommend", nextRecommend(ftypes));
            ftypes.put(ftype);
            return ftypeFields(ftype, request).toString();
        });
        server.onAccount(INN, "update-ftype", request -> {
            JSONObject ftype = CloudServer.find(CloudServer.list(request.account, "ftypes"), request.getInt("ftypeid"));
            return ftype == null ? "" : ftypeFields(ftype, request).toString();
        });
        server.onAccount(INN, "del-ftype", request -> {
            int id = request.getInt("ftypeid");
            if (count(request.account, "foods", "ftypeid", id) > 0) {
                return "error";
            }
            return CloudServer.remove(CloudServer.list(request.account, "ftypes"), id) ? "success" : "error";
        });
        server.onAccount(INN, "update-ftype-recommend", request -> reorder(request, "ftypes", "ftypeid"));

        server.onAccount(INN, "insert-food", request -> {
            int ftypeid = request.getInt("ftypeid");
            if (ftypeid != 10000 && CloudServer.find(CloudServer.list(request.account, "ftypes"), ftypeid) == null) {
                return "";
            }
            JSONArray foods = CloudServer.list(request.account, "foods");
            JSONObject food = new JSONObject().put("id", CloudServer.nextId(foods))
                    .put("recommend", nextRecommend(foods))
                    .put("buildtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            foods.put(food);
            return foodFields(food, request).toString();
        });
        server.onAccount(INN, "update-food", request -> {
            JSONObject food = CloudServer.find(CloudServer.list(request.account, "foods"), request.getInt("foodid"));
            return food == null ? "" : foodFields(food, request).toString();
        });
        server.onAccount(INN, "del-food", request ->
                CloudServer.remove(CloudServer.list(request.account, "foods"), request.getInt("foodid")) ? "success" : "error");
        server.onAccount(INN, "update-food-recommend", request -> reorder(request, "foods", "foodid"));

        server.onAccount(INN, "put-taochan-setting", request -> {
            request.account.put("taochans", new JSONObject()
                    .put("state", request.getInt("taochanstate"))
                    .put("printertype", request.getInt("printertype"))
                    .put("printerid", request.get("printerid"))
                    .put("chuancaiptype", request.getInt("chuancaiptype"))
                    .put("chuancaipid", request.get("chuancaipid")));
            return "success";
        });

        server.onAccount(INN, "insert-zuofa", request -> {
            JSONArray zuofas = CloudServer.list(request.account, "zuofas");
            JSONObject zuofa = new JSONObject().put("id", CloudServer.nextId(zuofas));
            zuofas.put(zuofa);
            return zuofa.put("name", request.get("name")).put("info", request.get("info")).toString();
        });
        server.onAccount(INN, "update-zuofa", request -> {
            JSONObject zuofa = CloudServer.find(CloudServer.list(request.account, "zuofas"), request.getInt("zuofaid"));
            return zuofa == null ? "" : zuofa.put("name", request.get("name")).put("info", request.get("info")).toString();
        });
        server.onAccount(INN, "del-zuofa", request ->
                CloudServer.remove(CloudServer.list(request.account, "zuofas"), request.getInt("zuofaid")) ? "success" : "error");

        // every dish's state, "foodid/1//foodid/0//...", 1 = sold out; query-inn-all hands it back
        server.onAccount("tablet-dynamic-page", "put-guqing", request -> {
            if (!request.get("guqing").matches("(\\d+/[01](//\\d+/[01])*)?")) {
                return "error";
            }
            request.account.put("guqing", request.get("guqing"));
            return "success";
        });

        // the boss's password makes the posting device the account's main device
        server.onAccount("tablet-server-page", "setmaindevice", request -> {
            if (!request.get("password").equals(request.account.getString("password"))) {
                return "errorpassword";
            }
            request.account.put("maindevice", request.get("alideviceid"));
            request.account.put("maindevicename", request.get("devicename"));
            return "success";
        });
    }

    private static JSONObject seatFields(JSONObject seat, CloudServer.Request request) throws JSONException {
        return seat.put("name", request.get("name"))
                .put("sites", request.getInt("sites"))
                .put("servicemoney", request.getDouble("servicemoney"))
                .put("info", request.get("info"));
    }

    private static JSONObject ftypeFields(JSONObject ftype, CloudServer.Request request) throws JSONException {
        return ftype.put("name", request.get("name"))
                .put("printertype", request.getInt("printertype"))
                .put("printerid", request.get("printerid"))
                .put("info", request.get("info"))
                .put("chuancaiptype", request.getInt("chuancaiptype"))
                .put("chuancaipid", request.get("chuancaipid"));
    }

    private static JSONObject foodFields(JSONObject food, CloudServer.Request request) throws JSONException {
        return food.put("code", request.get("foodcode"))
                .put("name", request.get("name"))
                .put("ftypeid", request.getInt("ftypeid"))
                .put("price", request.getDouble("price"))
                .put("unit", request.get("unit"))
                .put("rebate", request.getInt("rebate"))
                .put("helpcode", request.get("helpcode"))
                .put("info", request.get("info"))
                .put("sizemodels", request.get("sizemodels"))
                .put("tastes", request.get("tastes"))
                .put("taochanlist", request.get("taochanlist"));
    }

    /**
     * Gives item 1 (and item 2, when it is named) its new recommend (the list's sort key);
     * answers {"<list>": [the changed items]}.
     */
    private static String reorder(CloudServer.Request request, String list, String idName) throws JSONException {
        JSONArray changed = new JSONArray();
        for (String n : new String[]{"1", "2"}) {
            if (!request.get(idName + n).isEmpty()) {
                JSONObject item = CloudServer.find(CloudServer.list(request.account, list), request.getInt(idName + n));
                if (item == null) {
                    return "";
                }
                changed.put(item);
            }
        }
        for (int i = 0; i < changed.length(); i++) {
            changed.getJSONObject(i).put("recommend", request.getInt("recommend" + (i + 1)));
        }
        return new JSONObject().put(list, changed).toString();
    }

    private static int nextRecommend(JSONArray list) throws JSONException {
        int max = 0;
        for (int i = 0; i < list.length(); i++) {
            max = Math.max(max, list.getJSONObject(i).getInt("recommend"));
        }
        return max + 1;
    }

    private static int count(JSONObject account, String list, String key, int id) throws JSONException {
        JSONArray items = CloudServer.list(account, list);
        int n = 0;
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt(key) == id) {
                n++;
            }
        }
        return n;
    }
}
