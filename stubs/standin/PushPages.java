/*
 * Stand-in for the cloud server's codes of the mini-program orders and for its push messages.
 *
 * Orders: the account's "xxwaters", [{id, seatcodeid, billstring, type, money, paihao, waterdt,
 * staffname, classify (1 dine-in, 0 mini-program), remarks, printed}]. The mini-program's own
 * post can't be had, so a test or a try places an order with put-xcxxiadan-water (phone,
 * seatcodeid, billstring, type, money, paihao, staffname, classify, remarks). The tablet lists
 * and counts the orders of the last 24 hours.
 *
 * Push: a listener turns the answered codes that change what the account's other devices show
 * into MQTT messages, published to the topic "fork/<phone>" on the broker that the system
 * property fork.mqtt names (default tcp://127.0.0.1:1883): JSON {"action": ..., extras}, read
 * by the app's AliLMQTMessageReceiver. Without a broker nothing is pushed.
 */
package standin;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class PushPages {

    private static final String PAGE = "tablet-xcxxiadan-page";
    private static MqttClient client;

    static void register(final CloudServer server) {
        server.on(PAGE, "put-xcxxiadan-water", request -> {
            if (request.account == null) {
                return "error";
            }
            JSONArray waters = CloudServer.list(request.account, "xxwaters");
            waters.put(new JSONObject()
                    .put("id", CloudServer.nextId(waters))
                    .put("seatcodeid", request.get("seatcodeid"))
                    .put("billstring", request.get("billstring"))
                    .put("type", request.getInt("type"))
                    .put("money", request.getDouble("money"))
                    .put("paihao", request.get("paihao"))
                    .put("waterdt", format().format(new Date()))
                    .put("staffname", request.get("staffname"))
                    .put("classify", request.getInt("classify"))
                    .put("remarks", request.get("remarks"))
                    .put("printed", 0));
            return "success";
        });

        server.on(PAGE, "get-xcxxiadan-counts", request ->
                request.account == null ? "0" : String.valueOf(lastDay(request.account).length()));

        server.onAccount(PAGE, "get-xcxxiadan-waters", request -> new JSONObject()
                .put("xxwaters", lastDay(request.account)).toString());

        server.on(PAGE, "remove-one-xcxxiadan-water", request -> request.account != null
                && CloudServer.remove(CloudServer.list(request.account, "xxwaters"), request.getInt("waterid"))
                ? "success" : "error");

        server.on(PAGE, "remove-all-water", request -> {
            if (request.account == null) {
                return "error";
            }
            request.account.put("xxwaters", new JSONArray());
            return "success";
        });

        server.addListener((page, code, request, reply) -> {
            try {
                if (request.account != null && reply != null && (reply.equals("okay") || reply.startsWith("success"))) {
                    push(request.account, code, request);
                }
            } catch (NumberFormatException e) {
                // a post without its seat ids pushes nothing, and keeps its reply
            }
        });
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    private static JSONArray lastDay(JSONObject account) throws JSONException {
        JSONArray waters = CloudServer.list(account, "xxwaters");
        JSONArray recent = new JSONArray();
        long since = System.currentTimeMillis() - 24L * 3600 * 1000;
        for (int i = 0; i < waters.length(); i++) {
            try {
                if (format().parse(waters.getJSONObject(i).getString("waterdt")).getTime() >= since) {
                    recent.put(waters.getJSONObject(i));
                }
            } catch (ParseException e) {
                // no time: not listed
            }
        }
        return recent;
    }

    /** The messages of an answered code that changed what the account's devices show. */
    private static void push(JSONObject account, String code, CloudServer.Request request) throws JSONException {
        String phone = account.getString("phone");
        switch (code) {
            case "open-seat":
                // the opened seat was free, so no bill screen shows it
                publish(phone, message("statechange"));
                break;
            case "payment":
            case "close-bill":
                publish(phone, message("statechange").put("maybeseatid", request.getInt("seatid")));
                break;
            case "exchange-seat":
            case "collipse-seat":
                publish(phone, message("statechange").put("maybeseatid", request.getInt("fromid")));
                if (code.equals("collipse-seat")) {
                    publish(phone, message("changebill").put("seatcodeid", request.get("coseatcodeid")));
                }
                break;
            case "down-bill":
                publish(phone, message("changebill").put("seatcodeid", request.get("seatcodeid")));
                break;
            case "put-guqing":
                publish(phone, message("guqingchange").put("guqing", request.get("guqing")));
                break;
            case "put-pos-power":
                publish(phone, message("staffpermission").put("staffcontent", "终端权限已变更，请重新登录！"));
                break;
            case "setmaindevice":
                publish(phone, message("maindevice").put("maindevicename", request.get("devicename"))
                        .put("alideviceid", request.get("alideviceid")));
                break;
            case "update-businessmodel":
                publish(phone, message("business").put("businessname", request.get("businessmodel")));
                break;
            case "put-xcxxiadan-water":
                JSONArray waters = account.getJSONArray("xxwaters");
                publish(phone, message("xiadandownbill").put("xx", waters.getJSONObject(waters.length() - 1).toString()));
                break;
            default:
                break;
        }
    }

    private static JSONObject message(String action) throws JSONException {
        return new JSONObject().put("action", action);
    }

    private static synchronized void publish(String phone, JSONObject message) {
        String broker = System.getProperty("fork.mqtt", "tcp://127.0.0.1:1883");
        try {
            if (client == null || !client.getServerURI().equals(broker)) {
                client = new MqttClient(broker, "standin-" + System.nanoTime(), new MemoryPersistence());
            }
            if (!client.isConnected()) {
                MqttConnectOptions options = new MqttConnectOptions();
                options.setConnectionTimeout(2);
                client.connect(options);
            }
            client.publish("fork/" + phone, message.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            // no broker: the devices get no push
        }
    }
}
