/*
 * Stand-in for the cloud server's codes of table service:
 * seats (open, states), the open bills and their order batches, moving and merging seats,
 * closing a bill, the print requests that devices other than the main one relay to it, the
 * payment of a bill, and the scan payments.
 *
 * State kept in the account (see the keys shared between parts):
 *   seatstates  {seatid: {state, opentime, usedmoney}}; an absent seat is free;
 *   bills       {seatcodeid: [{id, downtime, staffname, remarks, billstring}, ...]};
 *   payments    [{the posted payment fields, numbers as numbers, billid}];
 *   printjobs   [{code, the posted fields}];
 *   scanpays    [{out_trade_no, provider, totalfee, authcode, state}] (this part's own);
 *   autopaihao  {day: "yyyy-MM-dd", number}: the fast-food counter's last ticket number.
 * A bill string is rows "foodid/counts/practice/state/price/sizemodels/tastes" joined by "//";
 * row state 1 is normal, -1 returned, 2 given away.
 *
 * The scan payments are billing: the provider is not reached, and the trades stay unpaid, so
 * these codes never report a success.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers handlers for table-service codes on the CloudServer, keyed by page and code; each
 * reads the posted parameters, reads or changes the request's account object, and replies with
 * plain text or JSON text. The account's seatstates and bills maps and each seat code's batch list
 * are created when first asked for, so the handlers never find them absent. A seat is open while
 * its state entry has state 1: down-bill, rebuild-one-food and collipse-seat change the batches
 * and then recompute the seat's usedmoney from its rows of state 1, while payment and close-bill
 * remove the seat state and the batches together. Bill strings are split into rows of seven
 * fields, with a missing price filled as 0 and other missing fields as a blank, then edited and
 * joined back. Scan trades are stored as NOTPAY, and their queries answer either not paid or order
 * not found.
 */
class TablePages {

    static final String DYNAMIC = "tablet-dynamic-page";

    static void register(final CloudServer server) {
        server.onAccount(DYNAMIC, "ask-openseat", request ->
                isOpen(request.account, request.get("seatid")) ? "used" : "free");

        server.onAccount(DYNAMIC, "open-seat", request -> {
            JSONObject account = request.account;
            if (seat(account, "id", request.get("seatid")) == null) {
                return "error";
            }
            if (isOpen(account, request.get("seatid"))) {
                return "used";
            }
            states(account).put(request.get("seatid"), new JSONObject()
                    .put("state", 1).put("opentime", now()).put("usedmoney", 0));
            return "okay";
        });

        server.onAccount(DYNAMIC, "get-seatstate-full", request -> {
            StringBuilder reply = new StringBuilder();
            JSONArray seats = CloudServer.list(request.account, "seats");
            for (int i = 0; i < seats.length(); i++) {
                String id = seats.getJSONObject(i).getString("id");
                JSONObject state = states(request.account).optJSONObject(id);
                if (reply.length() > 0) {
                    reply.append(';');
                }
                if (state == null) {
                    reply.append(id).append(":0::0");
                } else {
                    long minutes = (System.currentTimeMillis() - parse(state.getString("opentime"))) / 60000;
                    reply.append(id).append(":1:").append(minutes).append("分钟:").append(state.getDouble("usedmoney"));
                }
            }
            return reply.toString();
        });

        server.onAccount(DYNAMIC, "get-seatstate", request -> {
            StringBuilder reply = new StringBuilder();
            JSONArray seats = CloudServer.list(request.account, "seats");
            for (int i = 0; i < seats.length(); i++) {
                String id = seats.getJSONObject(i).getString("id");
                reply.append(reply.length() > 0 ? ":" : "").append(id).append(':').append(isOpen(request.account, id) ? 1 : 0);
            }
            return reply.toString();
        });

        server.onAccount(DYNAMIC, "get-seat-opentime", request -> {
            JSONObject state = states(request.account).optJSONObject(request.get("seatid"));
            return state == null ? "" : "开台时间：" + state.getString("opentime");
        });

        server.onAccount(DYNAMIC, "down-bill", request -> {
            JSONObject account = request.account;
            String codeid = request.get("seatcodeid");
            JSONObject seat = seat(account, "code", codeid);
            // the fast-food counter (-1000) has no seat to open
            if (seat != null && !isOpen(account, seat.getString("id"))) {
                return "closed";
            }
            JSONArray batches = batches(account, codeid);
            batches.put(new JSONObject()
                    .put("id", CloudServer.nextId(batches))
                    .put("downtime", now())
                    .put("staffname", request.get("staffname"))
                    .put("remarks", request.get("remarks"))
                    .put("billstring", request.get("billstring")));
            updateUsedMoney(account, codeid);
            return "success";
        });

        // The fast-food counter's ticket numbers: 1, 2, ... counted again from 1 each day.
        server.onAccount(DYNAMIC, "get-auto-paihao", request -> {
            JSONObject paihao = object(request.account, "autopaihao");
            String day = now().substring(0, 10);
            int number = day.equals(paihao.optString("day")) ? paihao.getInt("number") + 1 : 1;
            paihao.put("day", day).put("number", number);
            return String.valueOf(number);
        });

        server.onAccount(DYNAMIC, "get-bill-list", request -> {
            JSONArray batches = bills(request.account).optJSONArray(request.get("seatcodeid"));
            return batches == null ? "[]" : batches.toString();
        });

        server.onAccount(DYNAMIC, "get-bill", request -> {
            JSONArray batches = bills(request.account).optJSONArray(request.get("seatcodeid"));
            StringBuilder rows = new StringBuilder();
            for (int i = 0; batches != null && i < batches.length(); i++) {
                String billstring = batches.getJSONObject(i).getString("billstring");
                if (!billstring.isEmpty()) {
                    rows.append(rows.length() > 0 ? "//" : "").append(billstring);
                }
            }
            return rows.toString();
        });

        server.onAccount(DYNAMIC, "rebuild-one-food", TablePages::rebuildOneFood);

        server.onAccount(DYNAMIC, "exchange-seat", request -> {
            JSONObject account = request.account;
            String from = request.get("fromid");
            String to = request.get("toid");
            if (!isOpen(account, from) || isOpen(account, to) || seat(account, "id", to) == null) {
                return "error";
            }
            states(account).put(to, states(account).remove(from));
            JSONArray batches = (JSONArray) bills(account).remove(request.get("fromseatcodeid"));
            if (batches != null) {
                bills(account).put(request.get("toseatcodeid"), batches);
            }
            return "success";
        });

        server.onAccount(DYNAMIC, "collipse-seat", request -> {
            JSONObject account = request.account;
            String from = request.get("fromid");
            String co = request.get("coid");
            if (from.equals(co) || !isOpen(account, from) || !isOpen(account, co)) {
                return "error";
            }
            // the other seat's batches join this seat's bill, numbered after its own
            JSONArray batches = batches(account, request.get("fromseatcodeid"));
            JSONArray joined = (JSONArray) bills(account).remove(request.get("coseatcodeid"));
            for (int i = 0; joined != null && i < joined.length(); i++) {
                batches.put(joined.getJSONObject(i).put("id", CloudServer.nextId(batches)));
            }
            states(account).remove(co);
            updateUsedMoney(account, request.get("fromseatcodeid"));
            return "success";
        });

        server.onAccount(DYNAMIC, "close-bill", request -> {
            states(request.account).remove(request.get("seatid"));
            bills(request.account).remove(request.get("seatcodeid"));
            return "success";
        });

        server.onAccount(DYNAMIC, "check-onepos-state", request -> request.account.optString("oneposstate", "off"));

        // Relayed to the main device, which takes its print jobs from the account.
        for (final String code : new String[]{"print-kitchen", "preprint-bill", "print-tui", "print-bill"}) {
            server.onAccount(DYNAMIC, code, request -> {
                if (!"on".equals(request.account.optString("oneposstate"))) {
                    return "offline";
                }
                JSONObject job = new JSONObject();
                for (String name : request.params.keySet()) {
                    job.put(name, request.params.get(name));
                }
                CloudServer.list(request.account, "printjobs").put(job);
                return "success";
            });
        }

        server.onAccount("tablet-payment-page", "payment", TablePages::payment);

        server.onAccount("tablet-wxpay-page", "wx-payment", request -> {
            JSONObject trade = newTrade(request, "wx");
            if (trade == null) {
                return error("付款码无效");
            }
            return new JSONObject().put("state", "userpaying").put("out_trade_no", trade.getString("out_trade_no")).toString();
        });
        server.onAccount("tablet-wxpay-page", "wx-pay-query", request -> unpaid(request));

        server.onAccount("tablet-jialianpay-page", "jialian-payment-authcode", request -> {
            JSONObject trade = newTrade(request, "jialian");
            if (trade == null) {
                return error("付款码无效");
            }
            return new JSONObject().put("state", "userpaying").put("errorstring", "用户未完成支付")
                    .put("out_trade_no", trade.getString("out_trade_no")).toString();
        });
        server.onAccount("tablet-jialianpay-page", "jialian-pay-query", request -> unpaid(request));
    }

    /**
     * Changes one row of one batch (downid: its position, from 1): 0 sets the count, 1 returns
     * and 2 gives away that many of it (split off as a row of state -1 or 2), 11 and 22 undo a
     * return or a gift (back into the normal row). The reply is the whole bill, as get-bill-list.
     */
    private static String rebuildOneFood(CloudServer.Request request) throws JSONException {
        JSONArray batches = bills(request.account).optJSONArray(request.get("seatcodeid"));
        int downid = request.getInt("downid");
        if (batches == null || downid < 1 || downid > batches.length()) {
            return "";
        }
        JSONObject batch = batches.getJSONObject(downid - 1);
        List<String[]> rows = rows(batch.getString("billstring"));
        int istui = request.getInt("istui");
        String state = istui == 11 ? "-1" : istui == 22 ? "2" : "1";
        int index = find(rows, request, state);
        if (index < 0) {
            return "";
        }
        String[] row = rows.get(index);
        double counts = request.getDouble("counts");
        if (istui == 0) {
            row[1] = String.valueOf(counts);
        } else if (istui == 1 || istui == 2) {
            double left = Double.parseDouble(row[1]) - counts;
            String[] split = row.clone();
            split[1] = String.valueOf(counts);
            split[3] = istui == 1 ? "-1" : "2";
            if (left > 0) {
                row[1] = String.valueOf(left);
                rows.add(index + 1, split);
            } else {
                rows.set(index, split);
            }
        } else if (istui == 11 || istui == 22) {
            int normal = find(rows, request, "1");
            if (normal >= 0) {
                String[] into = rows.get(normal);
                into[1] = String.valueOf(Double.parseDouble(into[1]) + Double.parseDouble(row[1]));
                rows.remove(index);
            } else {
                row[3] = "1";
            }
        } else {
            return "";
        }
        StringBuilder billstring = new StringBuilder();
        for (String[] each : rows) {
            billstring.append(billstring.length() > 0 ? "//" : "").append(String.join("/", each));
        }
        batch.put("billstring", billstring.toString());
        updateUsedMoney(request.account, request.get("seatcodeid"));
        return batches.toString();
    }

    /** The row of the posted dish (food, practice, price, size, tastes) in the given state, or -1. */
    private static int find(List<String[]> rows, CloudServer.Request request, String state) {
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            if (row[0].equals(request.get("foodid")) && row[3].equals(state)
                    && row[2].trim().equals(request.get("practice").trim())
                    && Double.parseDouble(row[4]) == request.getDouble("price")
                    && row[5].trim().equals(request.get("sizemodels").trim())
                    && row[6].trim().equals(request.get("tastes").trim())) {
                return i;
            }
        }
        return -1;
    }

    /** The rows of a bill string, each with its seven fields. */
    private static List<String[]> rows(String billstring) {
        List<String[]> rows = new ArrayList<String[]>();
        for (String row : billstring.split("//")) {
            String[] fields = row.split("/");
            if (fields.length >= 4) {
                String[] seven = Arrays.copyOf(fields, 7);
                for (int i = fields.length; i < 7; i++) {
                    seven[i] = i == 4 ? "0" : " ";
                }
                rows.add(seven);
            }
        }
        return rows;
    }

    /**
     * Records a paid (state 0) or closed unpaid (state -2) bill and frees its seat. The bill
     * number is the pay day and the day's count: yyyyMMdd-0001.
     */
    private static String payment(CloudServer.Request request) throws JSONException {
        JSONObject account = request.account;
        String seatid = request.get("seatid");
        if (!"-1000".equals(seatid) && !isOpen(account, seatid)) {
            return "error//该桌位已结账";
        }
        JSONArray payments = CloudServer.list(account, "payments");
        String day = request.get("paydt").length() >= 10 ? request.get("paydt").substring(0, 10).replace("-", "") : "";
        int count = 1;
        for (int i = 0; i < payments.length(); i++) {
            if (payments.getJSONObject(i).getString("billid").startsWith(day + "-")) {
                count++;
            }
        }
        String billid = day + "-" + String.format(Locale.US, "%04d", count);
        JSONObject payment = new JSONObject();
        for (String name : new String[]{"foodlist", "paydt", "seatname", "seatcodeid", "staffname", "clientcode", "paihao", "taochanlist"}) {
            payment.put(name, request.get(name));
        }
        for (String name : new String[]{"foodcounts", "paymoney", "servicemoney", "clearmoney", "kouchumoney", "realpaymoney"}) {
            payment.put(name, request.getDouble(name));
        }
        for (String name : new String[]{"zhekoulv", "paytype", "seatid", "state"}) {
            payment.put(name, request.getInt(name));
        }
        payments.put(payment.put("billid", billid));
        states(account).remove(seatid);
        bills(account).remove(request.get("seatcodeid"));
        return "success//" + billid;
    }

    /** A scan payment asked of a provider, left unpaid; null for a code that is no payment code. */
    private static JSONObject newTrade(CloudServer.Request request, String provider) throws JSONException {
        if (!request.get("authcode").matches("\\d{18}") || !request.get("totalfee").matches("\\d+")) {
            return null;
        }
        JSONArray trades = CloudServer.list(request.account, "scanpays");
        JSONObject trade = new JSONObject()
                .put("out_trade_no", request.account.getString("phone") + "-" + (trades.length() + 1))
                .put("provider", provider)
                .put("totalfee", request.getInt("totalfee"))
                .put("authcode", request.get("authcode"))
                .put("state", "NOTPAY");
        trades.put(trade);
        return trade;
    }

    private static String unpaid(CloudServer.Request request) throws JSONException {
        JSONArray trades = CloudServer.list(request.account, "scanpays");
        for (int i = 0; i < trades.length(); i++) {
            if (trades.getJSONObject(i).getString("out_trade_no").equals(request.get("out_trade_no"))) {
                return new JSONObject().put("state", "notpay").put("errorstring", "用户未完成支付").toString();
            }
        }
        return error("订单不存在");
    }

    private static String error(String text) throws JSONException {
        return new JSONObject().put("state", "error").put("errorstring", text).toString();
    }

    /** The money of the seat's open bill (its normal rows), kept in its seat state. */
    private static void updateUsedMoney(JSONObject account, String codeid) throws JSONException {
        JSONObject seat = seat(account, "code", codeid);
        JSONObject state = seat == null ? null : states(account).optJSONObject(seat.getString("id"));
        if (state == null) {
            return;
        }
        double money = 0;
        JSONArray batches = batches(account, codeid);
        for (int i = 0; i < batches.length(); i++) {
            for (String[] row : rows(batches.getJSONObject(i).getString("billstring"))) {
                if (row[3].equals("1")) {
                    money += Double.parseDouble(row[1]) * Double.parseDouble(row[4]);
                }
            }
        }
        state.put("usedmoney", Math.round(money * 100) / 100.0);
    }

    private static JSONObject seat(JSONObject account, String key, String value) throws JSONException {
        JSONArray seats = CloudServer.list(account, "seats");
        for (int i = 0; i < seats.length(); i++) {
            if (seats.getJSONObject(i).getString(key).equals(value)) {
                return seats.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean isOpen(JSONObject account, String seatid) throws JSONException {
        JSONObject state = states(account).optJSONObject(seatid);
        return state != null && state.getInt("state") == 1;
    }

    private static JSONObject states(JSONObject account) throws JSONException {
        return object(account, "seatstates");
    }

    private static JSONObject bills(JSONObject account) throws JSONException {
        return object(account, "bills");
    }

    private static JSONArray batches(JSONObject account, String codeid) throws JSONException {
        if (!bills(account).has(codeid)) {
            bills(account).put(codeid, new JSONArray());
        }
        return bills(account).getJSONArray(codeid);
    }

    private static JSONObject object(JSONObject account, String name) throws JSONException {
        if (!account.has(name)) {
            account.put(name, new JSONObject());
        }
        return account.getJSONObject(name);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static long parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
        } catch (java.text.ParseException e) {
            return System.currentTimeMillis();
        }
    }
}
