/*
 * Stand-in for the cloud server's account codes: the connection check, update check, SMS code,
 * registering, password recovery, login (boss or staff), logout, the business mode and the
 * account load (query-inn-all). The login checks the phone and password for real; the days
 * left that it reports are never above 0, so the app's expiry check stays in force.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class AccountPages {

    /** The keys of an account that the app's query-inn-all decoder reads. */
    static final String[] INN_LISTS = {"floors", "seats", "ftypes", "foods", "zuofas", "bprinters", "yprinters"};

    static void register(final CloudServer server) {
        server.on("tablet-welcome-page", "tryconnection", request -> new JSONObject()
                .put("state", "connected")
                .put("type", 0)
                .put("version", server.settings.optString("version", request.get("version")))
                .put("apkurl", server.address() + "/apk/fork.apk")
                .put("info", server.settings.optString("info", ""))
                .toString());

        server.on("tablet-welcome-page", "check-update-self", request -> new JSONObject()
                .put("type", server.files.containsKey("/apk/fork.apk") ? 1 : 0)
                .put("version", server.settings.optString("version", ""))
                .put("apkurl", server.address() + "/apk/fork.apk")
                .toString());

        server.on("tablet-senddx-page", "verifcode", request -> {
            server.sentCodes.put(request.get("phone"), request.get("content"));
            return "success";
        });

        server.on("tablet-register-user", "register-user", request -> {
            String phone = request.get("phone");
            if (request.account != null || staffAccount(server, phone) != null) {
                return "error//phone";
            }
            if (phone.length() != 11 || request.get("password").isEmpty()) {
                return "error//register";
            }
            server.accounts.put(phone, newAccount(phone, request.get("password")));
            return "success";
        });

        server.on("tablet-password-page", "updatepassword", request -> {
            if (request.account == null) {
                return "error//phone";
            }
            if (request.get("newpassword").isEmpty()) {
                return "error//updatepassword";
            }
            request.account.put("password", request.get("newpassword"));
            return "success";
        });

        server.on("tablet-server-page", "checkpermission", request -> checkPermission(server, request));

        server.on("tablet-server-page", "loginout", request -> {
            if (request.account != null) {
                request.account.put("oneposstate", "off");
            }
            return "success";
        });

        server.on("tablet-inn-page", "update-businessmodel", request -> {
            if (request.account == null) {
                return "error";
            }
            String model = request.get("businessmodel");
            if (!model.equals("kc") && !model.equals("seat")) {
                return "error";
            }
            // the first choice, made right after the login, needs no password
            if (!request.account.optString("businessmodel").isEmpty()
                    && !request.get("password").equals(request.account.getString("password"))) {
                return "errorpassword";
            }
            request.account.put("businessmodel", model);
            return "success";
        });

        server.on("tablet-inn-page", "query-inn-all", request -> {
            if (request.account == null) {
                return "";
            }
            JSONObject inn = new JSONObject();
            for (String name : INN_LISTS) {
                inn.put(name, CloudServer.list(request.account, name));
            }
            inn.put("inns", request.account.getJSONObject("inns"));
            inn.put("taochans", request.account.getJSONObject("taochans"));
            inn.put("billhuas", request.account.getJSONObject("billhuas"));
            inn.put("guqing", request.account.optString("guqing"));
            inn.put("paytype", request.account.optString("paytype"));
            return inn.toString();
        });
    }

    private static String checkPermission(CloudServer server, CloudServer.Request request) throws JSONException {
        String phone = request.get("phone");
        String password = request.get("password");
        JSONObject account = request.account;
        if (account != null) {
            if (!password.equals(account.getString("password"))) {
                return error("error", "password");
            }
            boolean main = takeMainDevice(account, request);
            return new JSONObject()
                    .put("state", "success")
                    .put("leftdays", leftDays(account))
                    .put("isonemachine", main ? 1 : 0)
                    .put("oneposstate", account.optString("oneposstate", "off"))
                    .put("businessmodel", account.optString("businessmodel"))
                    .put("tel", server.settings.optString("tel"))
                    .put("mainpage", server.settings.optString("mainpage"))
                    .put("taobaourl", server.settings.optString("taobaourl"))
                    .put("oneposurl", server.settings.optString("oneposurl"))
                    .put("bluetoothprinturl", server.settings.optString("bluetoothprinturl"))
                    .put("paperprinturl", server.settings.optString("paperprinturl"))
                    .put("qqhao", server.settings.optString("qqhao"))
                    .put("weixinhao", server.settings.optString("weixinhao"))
                    .put("seevideourl", server.settings.optString("seevideourl"))
                    .put("oem", account.optString("oem", "0"))
                    .put("cloudprinturl", server.settings.optString("cloudprinturl"))
                    .toString();
        }
        account = staffAccount(server, phone);
        if (account == null) {
            return error("error", "zhanghao");
        }
        JSONObject worker = staff(account, phone);
        if (!password.equals(worker.getString("password"))) {
            return error("stafferror", "password");
        }
        if (worker.getInt("isoperator") != 1) {
            return error("stafferror", "isoperator");
        }
        if (leftDays(account) <= 0) {
            return error("stafferror", "oneposrenew");
        }
        boolean main = takeMainDevice(account, request);
        return new JSONObject()
                .put("state", "staffsuccess")
                .put("parent", account.getString("phone"))
                .put("staffname", worker.getString("name"))
                .put("opertype", worker.getInt("type"))
                .put("oneposstate", account.optString("oneposstate", "off"))
                .put("businessmodel", account.optString("businessmodel"))
                .put("oem", account.optString("oem", "0"))
                .put("isonemachine", main ? 1 : 0)
                .toString();
    }

    private static String error(String state, String errorstring) throws JSONException {
        return new JSONObject().put("state", state).put("errorstring", errorstring).toString();
    }

    /**
     * Whether the posting device is the account's main device; the first device that logs in
     * becomes it. The main device's login puts the account's main POS on line.
     */
    private static boolean takeMainDevice(JSONObject account, CloudServer.Request request) throws JSONException {
        String device = request.get("alideviceid");
        if (account.optString("maindevice").isEmpty()) {
            account.put("maindevice", device);
            account.put("maindevicename", request.get("devicename"));
        }
        boolean main = account.getString("maindevice").equals(device);
        if (main) {
            account.put("oneposstate", "on");
        }
        return main;
    }

    /** Days from now to the account's paid-until date ("usedtodt"), never above 0 here. */
    static int leftDays(JSONObject account) {
        try {
            Date until = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(account.optString("usedtodt"));
            long days = (until.getTime() - System.currentTimeMillis()) / (24L * 3600 * 1000);
            return (int) Math.min(0, days);
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The account that has a staff member with this phone, or null. */
    static JSONObject staffAccount(CloudServer server, String phone) throws JSONException {
        for (JSONObject account : server.accounts.values()) {
            if (staff(account, phone) != null) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject staff(JSONObject account, String phone) throws JSONException {
        JSONArray workers = CloudServer.list(account, "workers");
        for (int i = 0; i < workers.length(); i++) {
            if (workers.getJSONObject(i).getString("phone").equals(phone)) {
                return workers.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject newAccount(String phone, String password) throws JSONException {
        JSONObject account = new JSONObject()
                .put("phone", phone)
                .put("password", password)
                .put("businessmodel", "")
                .put("usedtodt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                .put("inns", new JSONObject().put("name", "").put("tel", phone).put("address", ""))
                .put("taochans", new JSONObject().put("state", 0).put("printertype", 0).put("printerid", "-1")
                        .put("chuancaiptype", 0).put("chuancaipid", "-1"))
                .put("billhuas", new JSONObject().put("printertype", 0).put("printerid", -1)
                        .put("huacaiptype", 0).put("huacaipid", -1).put("markerptype", 0).put("markerpid", -1))
                .put("guqing", "")
                .put("paytype", "");
        for (String name : INN_LISTS) {
            account.put(name, new JSONArray());
        }
        return account;
    }
}
