/*
 * Stand-in for the cloud server's codes of the sales reports and the bill queries
 * (tablet-query-page), computed from the account's "payments" (the paid bills, state 0, and the
 * closed unpaid ones, state -2, recorded by the table service's "payment" code). A refund
 * (delete-payments-byid, behind the boss's password) keeps the bill and marks it state -1.
 *
 * The periods come as the app writes them: "2025-3-7 0:0:0" (today/yesterday), padded
 * "2025-03-07 08:00:00" (a chosen period) or a bare day "2025-3-7" (the bill query: the whole
 * day). Both ends are inclusive; the bills come sorted by their pay time.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ReportPages {

    static final String QUERY = "tablet-query-page";

    private static final Pattern TIME = Pattern.compile("(\\d+)-(\\d+)-(\\d+)(?:\\s+(\\d+):(\\d+)(?::(\\d+))?)?");

    static void register(final CloudServer server) {
        server.onAccount(QUERY, "query-bills-by-dt2", request -> contents(bills(request), "billid", "paymoney", "paydt",
                "foodcounts", "state", "paytype", "kouchumoney", "clearmoney"));

        server.onAccount(QUERY, "query-bills-by-dt", request -> contents(bills(request), "billid", "paymoney", "paydt",
                "foodcounts", "seatname", "state"));

        server.onAccount(QUERY, "query-foods-by-dt2", request -> contents(bills(request), "state", "foodlist", "taochanlist"));

        server.onAccount(QUERY, "query-foods-by-dt3", request -> contents(bills(request), "state", "foodlist", "taochanlist"));

        server.onAccount(QUERY, "query-bill-by-id", request -> {
            JSONObject bill = bill(request.account, request.get("billid").trim());
            return bill == null ? noDatas() : new JSONObject().put("code", "success").put("contents", bill).toString();
        });

        server.onAccount(QUERY, "delete-payments-byid", request -> {
            if (!request.get("password").equals(request.account.getString("password"))) {
                return "errorpassword";
            }
            JSONObject bill = bill(request.account, request.get("billid"));
            if (bill == null || (bill.getInt("state") != 0 && bill.getInt("state") != 10)) {
                return "error";
            }
            bill.put("state", -1);
            return "success";
        });
    }

    private static JSONObject bill(JSONObject account, String billid) throws JSONException {
        JSONArray payments = CloudServer.list(account, "payments");
        for (int i = 0; i < payments.length(); i++) {
            if (payments.getJSONObject(i).getString("billid").equals(billid)) {
                return payments.getJSONObject(i);
            }
        }
        return null;
    }

    /** The bills paid (or closed) from startdt to stopdt, by pay time. */
    private static List<JSONObject> bills(CloudServer.Request request) throws JSONException {
        String start = time(request.get("startdt"), "00:00:00");
        String stop = time(request.get("stopdt"), "23:59:59");
        List<JSONObject> bills = new ArrayList<JSONObject>();
        JSONArray payments = CloudServer.list(request.account, "payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject bill = payments.getJSONObject(i);
            String paydt = bill.getString("paydt");
            if (paydt.compareTo(start) >= 0 && paydt.compareTo(stop) <= 0) {
                bills.add(bill);
            }
        }
        bills.sort((a, b) -> a.optString("paydt").compareTo(b.optString("paydt")));
        return bills;
    }

    /** A time as "yyyy-MM-dd HH:mm:ss"; a bare day takes the given time of day. */
    private static String time(String text, String timeOfDay) {
        Matcher m = TIME.matcher(text.trim());
        if (!m.matches()) {
            return "";
        }
        String day = String.format(Locale.US, "%04d-%02d-%02d", num(m, 1), num(m, 2), num(m, 3));
        return m.group(4) == null ? day + " " + timeOfDay
                : day + String.format(Locale.US, " %02d:%02d:%02d", num(m, 4), num(m, 5), m.group(6) == null ? 0 : num(m, 6));
    }

    private static int num(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }

    /** The bills' given fields, or the server's "no datas" when there are none. */
    private static String contents(List<JSONObject> bills, String... names) throws JSONException {
        if (bills.isEmpty()) {
            return noDatas();
        }
        JSONArray contents = new JSONArray();
        for (JSONObject bill : bills) {
            JSONObject row = new JSONObject();
            for (String name : names) {
                row.put(name, bill.opt(name));
            }
            contents.put(row);
        }
        return new JSONObject().put("code", "success").put("contents", contents).toString();
    }

    private static String noDatas() throws JSONException {
        return new JSONObject().put("code", "error").put("error-string", "no datas").toString();
    }
}
