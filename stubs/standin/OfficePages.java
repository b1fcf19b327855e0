/*
 * Stand-in for the cloud server's codes of the back office's staff, shop, settings, scan-to-order
 * and renewal codes: the staff list (tablet-worker-page), the ordering terminals' permissions,
 * the scan-to-order setup and opening hours (tablet-dynamic-page), the shop card with its logo
 * (update-inn, a multipart post), the password change, the feedback, clearing the business data,
 * and the renewal (tablet-renew-page). Renewal is billing: an order stays unpaid until it times out
 * or is quit; nothing here marks it paid.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

class OfficePages {

    /** The ordering terminals' permissions, each "1" (allowed) or "0". */
    static final String[] POWERS = {"canpaycash", "canpayhuiyuan", "canpaywxqrcode", "canquitfood",
            "canclosebill", "canchangeseat", "cancollipseseat"};

    /** The renewal price list: the price of each period, for the whole period. */
    static final String[] PERIODS = {"onemonth", "halfyear", "oneyear", "twoyear", "threeyear"};
    static final int[] PERIOD_MONTHS = {1, 6, 12, 24, 36};
    static final double[] PRICES = {30, 168, 298, 568, 798};

    private static final Pattern HOUR_MINUTE = Pattern.compile("([01][0-9]|2[0-3]):[0-5][0-9]");

    static void register(final CloudServer server) {
        server.onAccount("tablet-worker-page", "query-worker-all", request -> new JSONObject()
                .put("workers", CloudServer.list(request.account, "workers")).toString());

        server.on("tablet-worker-page", "insert-worker", request -> {
            if (request.account == null || !freePhone(server, request.get("personnelphone"), null)) {
                return "";
            }
            JSONArray workers = CloudServer.list(request.account, "workers");
            JSONObject worker = worker(request, new JSONObject().put("id", CloudServer.nextId(workers)));
            worker.put("info", request.get("info"));
            workers.put(worker);
            return worker.toString();
        });

        server.on("tablet-worker-page", "update-worker", request -> {
            JSONObject worker = request.account == null ? null
                    : CloudServer.find(CloudServer.list(request.account, "workers"), request.getInt("workerid"));
            if (worker == null || !freePhone(server, request.get("personnelphone"), worker)) {
                return "";
            }
            return worker(request, worker).toString();
        });

        server.on("tablet-worker-page", "del-worker", request -> request.account != null
                && CloudServer.remove(CloudServer.list(request.account, "workers"), request.getInt("workerid"))
                ? "success" : "error");

        server.on("tablet-dynamic-page", "get-pos-power", request -> {
            if (request.account == null) {
                return "";
            }
            JSONObject saved = request.account.optJSONObject("pospowers");
            JSONObject powers = new JSONObject();
            for (String power : POWERS) {
                powers.put(power, saved == null ? "1" : saved.getString(power));
            }
            return new JSONObject().put("powers", powers).toString();
        });

        server.on("tablet-dynamic-page", "put-pos-power", request -> {
            if (request.account == null) {
                return "error";
            }
            JSONObject powers = new JSONObject();
            for (String power : POWERS) {
                powers.put(power, request.get(power).equals("1") ? "1" : "0");
            }
            request.account.put("pospowers", powers);
            return "success";
        });

        server.on("tablet-inn-page", "update-inn", request -> {
            if (request.account == null) {
                return "error";
            }
            request.account.getJSONObject("inns")
                    .put("name", request.get("name"))
                    .put("tel", request.get("tel"))
                    .put("address", request.get("address"));
            byte[] logo = request.files.get("file");
            if (logo != null) {
                synchronized (server) {
                    server.files.put("/photos/p" + request.account.getString("phone") + "/logo.png", logo);
                }
            }
            return "success";
        });

        server.on("tablet-password-page", "changepassword", request -> {
            if (request.account == null) {
                return "error//phone";
            }
            if (!request.get("oldpassword").equals(request.account.getString("password"))) {
                return "error//password";
            }
            if (request.get("newpassword").isEmpty()) {
                return "error//changepassword";
            }
            request.account.put("password", request.get("newpassword"));
            return "success";
        });

        server.on("tablet-message-page", "message", request -> {
            if (request.account == null || request.get("message").isEmpty()) {
                return "error";
            }
            CloudServer.list(request.account, "messages").put(new JSONObject()
                    .put("message", request.get("message")));
            return "success";
        });

        server.on("tablet-query-page", "clear-datas", request -> {
            if (request.account == null) {
                return "error";
            }
            if (!request.get("password").equals(request.account.getString("password"))) {
                return "errorpassword";
            }
            request.account.put("payments", new JSONArray());
            request.account.put("bills", new JSONObject());
            request.account.put("seatstates", new JSONObject());
            return "success";
        });

        registerScanToOrder(server);
        registerRenewal(server);
    }

    /** The pay-first switches, the opening hours, the order confirmation code and the notice text. */
    private static void registerScanToOrder(final CloudServer server) {
        server.onAccount("tablet-dynamic-page", "get-xcx-payment-model", request -> paymentModel(request.account).toString());
        server.on("tablet-dynamic-page", "put-xcx-kuaichan-model", request -> putPaymentModel(request, "kcmodel"));
        server.on("tablet-dynamic-page", "put-xcx-normalseat-model", request -> putPaymentModel(request, "seatmodel"));

        server.on("tablet-dynamic-page", "get-opendoor-time", request -> {
            if (request.account == null) {
                return "";
            }
            JSONObject hours = request.account.optJSONObject("opendoortime");
            return hours != null ? hours.toString()
                    : new JSONObject().put("begintime", "00:00").put("endtime", "23:59").toString();
        });

        server.on("tablet-dynamic-page", "put-opendoor-time", request -> {
            if (request.account == null || !HOUR_MINUTE.matcher(request.get("begintime")).matches()
                    || !HOUR_MINUTE.matcher(request.get("endtime")).matches()) {
                return "error";
            }
            request.account.put("opendoortime", new JSONObject()
                    .put("begintime", request.get("begintime")).put("endtime", request.get("endtime")));
            return "success";
        });

        server.onAccount("tablet-dynamic-page", "get-xcx-down-code", request -> request.account.optString("xcxdowncode"));

        server.on("tablet-dynamic-page", "put-xcx-down-code", request -> {
            if (request.account == null || request.get("downcode").length() > 2) {
                return "error";
            }
            request.account.put("xcxdowncode", request.get("downcode"));
            return "success";
        });

        server.onAccount("tablet-dynamic-page", "get-xcx-dynamic-info", request -> request.account.optString("xcxdynamicinfo"));

        server.on("tablet-dynamic-page", "put-xcx-dynamic-info", request -> {
            if (request.account == null) {
                return "error";
            }
            request.account.put("xcxdynamicinfo", request.get("dynamicinfo"));
            return "success";
        });
    }

    /**
     * The renewal: the price list, a WeChat order for a period ("renews": out_trade_no, months,
     * totalfee, state NOTPAY, CLOSED or SUCCESS), the payment query, which waits for the order's
     * payment up to the server's "paywaitseconds" (50 by default), and quitting the order.
     */
    private static void registerRenewal(final CloudServer server) {
        server.on("tablet-renew-page", "get-renew-price", request -> {
            if (request.account == null) {
                return new JSONObject().put("code", "error").toString();
            }
            JSONObject prices = new JSONObject().put("code", "success");
            for (int i = 0; i < PERIODS.length; i++) {
                prices.put(PERIODS[i], PRICES[i]);
            }
            return prices.put("usedtodt", request.account.optString("usedtodt")).toString();
        });

        server.on("tablet-renew-page", "wx-renew", request -> {
            if (request.account == null) {
                return error("帐号不存在");
            }
            int period = -1;
            for (int i = 0; i < PERIOD_MONTHS.length; i++) {
                if (String.valueOf(PERIOD_MONTHS[i]).equals(request.get("months"))) {
                    period = i;
                }
            }
            if (period < 0 || !String.valueOf(Math.round(PRICES[period] * 100)).equals(request.get("totalfee"))) {
                return error("续费金额不正确");
            }
            JSONArray renews = CloudServer.list(request.account, "renews");
            String tradeNo = "R" + request.account.getString("phone") + System.currentTimeMillis() + renews.length();
            renews.put(new JSONObject()
                    .put("out_trade_no", tradeNo)
                    .put("months", PERIOD_MONTHS[period])
                    .put("totalfee", request.get("totalfee"))
                    .put("dt", request.get("dt"))
                    .put("state", "NOTPAY"));
            // The code_url is made here from the trade number, whereas WeChat Pay's native
            // ordering hands back a code_url that WeChat itself issues for the order.
            return new JSONObject()
                    .put("state", "success")
                    .put("code_url", "weixin://wxpay/bizpayurl?pr=" + tradeNo)
                    .put("out_trade_no", tradeNo)
                    .toString();
        });

        // Posted without the phone, so this runs holding the server's lock, which wait() lets go.
        server.on("tablet-renew-page", "wx-renew-judement", request -> {
            long end = System.currentTimeMillis() + server.settings.optInt("paywaitseconds", 50) * 1000L;
            JSONObject order = renewOrder(server, request.get("out_trade_no"));
            while (order != null && order.getString("state").equals("NOTPAY") && System.currentTimeMillis() < end) {
                try {
                    server.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
                order = renewOrder(server, request.get("out_trade_no"));
            }
            if (order == null) {
                return "notexist";
            }
            return order.getString("state").equals("SUCCESS") ? "success"
                    : order.getString("state").equals("CLOSED") ? "closed" : "notpay";
        });

        server.on("tablet-renew-page", "wx-renew-quit", request -> {
            JSONObject order = renewOrder(server, request.get("out_trade_no"));
            if (order == null) {
                return error("订单不存在");
            }
            if (order.getString("state").equals("NOTPAY")) {
                order.put("state", "CLOSED");
            }
            return new JSONObject().put("state", "success").toString();
        });
    }

    /** The renewal order of that number in any account, or null. */
    private static JSONObject renewOrder(CloudServer server, String tradeNo) throws JSONException {
        for (JSONObject account : server.accounts.values()) {
            JSONArray renews = account.optJSONArray("renews");
            for (int i = 0; renews != null && i < renews.length(); i++) {
                if (renews.getJSONObject(i).getString("out_trade_no").equals(tradeNo)) {
                    return renews.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private static String error(String errorstring) throws JSONException {
        return new JSONObject().put("state", "error").put("errorstring", errorstring).toString();
    }

    private static JSONObject paymentModel(JSONObject account) throws JSONException {
        if (!account.has("xcxpaymentmodel")) {
            account.put("xcxpaymentmodel", new JSONObject().put("kcmodel", "off").put("seatmodel", "off"));
        }
        return account.getJSONObject("xcxpaymentmodel");
    }

    private static String putPaymentModel(CloudServer.Request request, String key) throws JSONException {
        String model = request.get("model");
        if (request.account == null || !model.equals("on") && !model.equals("off")) {
            return "error";
        }
        paymentModel(request.account).put(key, model);
        return "success";
    }

    /** Sets a staff member's fields from the posted ones. */
    private static JSONObject worker(CloudServer.Request request, JSONObject worker) throws JSONException {
        return worker.put("phone", request.get("personnelphone"))
                .put("isoperator", request.getInt("isoperator"))
                .put("password", request.get("password"))
                .put("type", request.getInt("type"))
                .put("name", request.get("name"))
                .put("sex", request.getInt("sex"))
                .put("birthday", request.get("birthday"))
                .put("info", worker.optString("info"));
    }

    /** Whether the phone is an 11-digit number that no account and no other staff member has. */
    private static boolean freePhone(CloudServer server, String phone, JSONObject self) throws JSONException {
        if (!phone.matches("[0-9]{11}") || server.accounts.containsKey(phone)) {
            return false;
        }
        JSONObject account = AccountPages.staffAccount(server, phone);
        if (account == null) {
            return true;
        }
        JSONArray workers = CloudServer.list(account, "workers");
        for (int i = 0; i < workers.length(); i++) {
            if (workers.getJSONObject(i).getString("phone").equals(phone) && workers.getJSONObject(i) != self) {
                return false;
            }
        }
        return true;
    }
}
