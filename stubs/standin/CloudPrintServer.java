/*
 * Stand-in for the cloud-print service (the Feie cloud printers' open API), which can't be had
 * here. A small HTTP server on the JDK's com.sun.net.httpserver that takes the app's form posts
 * to /Api/Open/ (apiname=Open_printMsg or Open_queryPrinterStatus, sn, content, and the vendor
 * account's user/stime/sig, which this stand-in does not check). It holds the printers that are
 * set up (by serial number, each on line or not), keeps what each one received, and answers a
 * printer's state from what it holds, in the service's JSON ({"ret":0,"msg":"ok","data":...}).
 *
 * The app's setting is the Java system property feie.server (the tests point it here).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class CloudPrintServer {

    /** One cloud printer: whether it is on line, and the contents it printed, in order. */
    public static class Printer {
        public volatile boolean online = true;
        public final List<String> received = new ArrayList<String>();
    }

    private final HttpServer http;
    /** The printers by serial number. */
    public final Map<String, Printer> printers = new LinkedHashMap<String, Printer>();

    public CloudPrintServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/Api/Open/", this::handle);
    }

    public void start() {
        http.start();
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Sets up a printer with that serial number, on line and with nothing printed yet. */
    public synchronized Printer add(String sn) {
        Printer printer = new Printer();
        printers.put(sn, printer);
        return printer;
    }

    /** What the printer received so far, one entry a print. */
    public synchronized List<String> received(String sn) {
        return new ArrayList<String>(printers.get(sn).received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            Map<String, String> params = new LinkedHashMap<String, String>();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                raw.write(buffer, 0, len);
            }
            CloudServer.parseForm(new String(raw.toByteArray(), StandardCharsets.UTF_8), params);
            body = answer(params).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized JSONObject answer(Map<String, String> params) throws JSONException {
        Printer printer = printers.get(params.get("sn"));
        if (printer == null) {
            return new JSONObject().put("ret", 1002).put("msg", "打印机编号错误").put("data", JSONObject.NULL);
        }
        String api = params.get("apiname");
        if ("Open_queryPrinterStatus".equals(api)) {
            return new JSONObject().put("ret", 0).put("msg", "ok")
                    .put("data", printer.online ? "在线，工作状态正常。" : "离线。");
        }
        if ("Open_printMsg".equals(api)) {
            String content = params.get("content");
            if (content == null || content.isEmpty()) {
                return new JSONObject().put("ret", 1003).put("msg", "打印内容不能为空").put("data", JSONObject.NULL);
            }
            printer.received.add(content);
            return new JSONObject().put("ret", 0).put("msg", "ok")
                    .put("data", params.get("sn") + "_" + printer.received.size());
        }
        return new JSONObject().put("ret", 1001).put("msg", "接口名称错误").put("data", JSONObject.NULL);
    }
}
