/*
 * Stand-in for the app's cloud server, which can't be had here. A small HTTP server on the JDK's
 * com.sun.net.httpserver that takes the app's form posts to the tablet-*-page.aspx pages
 * (code=...&...), keeps each account's state in memory as JSON, and computes every reply from
 * that state. Replies are URL-encoded, because the app URL-decodes every reply. It also serves
 * the files the app downloads (dish photos, the shop logo, the upgrade apk).
 *
 * Each part of the app has its codes in one class (AccountPages, ...), which registers them here.
 * The starting data comes from a JSON file: {"server": {...}, "accounts": [{...}, ...]}, one
 * object an account, shaped as the app's query-inn-all reply plus the account's private state.
 *
 * Start: java standin.CloudServer [port] [data.json]   (the README says how)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class CloudServer {

    /** One code of one page: computes the reply text from the request and the state. */
    public interface Code {
        String reply(Request request) throws JSONException;
    }

    /** Told of every code that was answered, e.g. to push the change to the account's devices. */
    public interface Listener {
        void answered(String page, String code, Request request, String reply) throws JSONException;
    }

    /** A post: its form fields (and files, for a multipart post) and the account it names. */
    public static class Request {
        public final Map<String, String> params;
        public final Map<String, byte[]> files;
        public final JSONObject account;

        Request(Map<String, String> params, Map<String, byte[]> files, JSONObject account) {
            this.params = params;
            this.files = files;
            this.account = account;
        }

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public int getInt(String name) {
            return Integer.parseInt(get(name).trim());
        }

        public double getDouble(String name) {
            return Double.parseDouble(get(name).trim());
        }
    }

    private final HttpServer http;
    private final Map<String, Code> codes = new HashMap<String, Code>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /** Files served by GET, by path, such as /photos/p<phone>/food<id>.png. */
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** The server's own settings: version, info (notice), apk. */
    public JSONObject settings = new JSONObject();
    /** The SMS codes sent, by phone: this stand-in only records them. */
    public final Map<String, String> sentCodes = new HashMap<String, String>();
    /** The accounts by phone. */
    public final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();

    public CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        AccountPages.register(this);
        TablePages.register(this);
        MenuPages.register(this);
        OfficePages.register(this);
        ReportPages.register(this);
        PrintPages.register(this);
        PushPages.register(this);
    }

    public static void main(String[] args) throws Exception {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.load(new String(Files.readAllBytes(Paths.get(args.length > 1 ? args[1] : "stubs/standin/account.json")),
                StandardCharsets.UTF_8));
        server.start();
        System.out.println("cloud server stand-in on " + server.address());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Replaces the whole state with that of a data file's text. */
    public synchronized void load(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        settings = data.optJSONObject("server");
        if (settings == null) {
            settings = new JSONObject();
        }
        accounts.clear();
        files.clear();
        sentCodes.clear();
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            accounts.put(account.getString("phone"), account);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Registers a code that only an account's phone may post: an unknown phone gets no answer
     * (404), which the app takes as a failed post.
     */
    public void onAccount(String page, String code, Code reply) {
        on(page, code, request -> request.account == null ? null : reply.reply(request));
    }

    /** Registers the reply of a code posted to a page, e.g. on("tablet-inn-page", "query-inn-all", ...). */
    public void on(String page, String code, Code reply) {
        codes.put(page + "/" + code, reply);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                synchronized (this) {
                    body = files.get(path);
                }
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            } else {
                String reply = post(path, exchange);
                if (reply == null) {
                    status = 404;
                    reply = "";
                }
                body = URLEncoder.encode(reply, "utf-8").getBytes(StandardCharsets.US_ASCII);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String post(String path, HttpExchange exchange) throws IOException, JSONException {
        byte[] raw = readAll(exchange.getRequestBody());
        Map<String, String> params = new LinkedHashMap<String, String>();
        Map<String, byte[]> upload = new HashMap<String, byte[]>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9), params, upload);
        } else {
            parseForm(new String(raw, StandardCharsets.UTF_8), params);
        }
        String page = path.replaceAll("^/|\\.aspx$", "");
        Code code = codes.get(page + "/" + params.get("code"));
        if (code == null) {
            return null;
        }
        JSONObject account;
        synchronized (this) {
            account = accounts.get(params.get("phone"));
        }
        Request request = new Request(params, upload, account);
        String reply;
        synchronized (account == null ? this : account) {
            reply = code.reply(request);
        }
        for (Listener listener : listeners) {
            listener.answered(page, params.get("code"), request, reply);
        }
        return reply;
    }

    /** Form fields; a value the app sent without encoding it stays as it came. */
    static void parseForm(String body, Map<String, String> params) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "utf-8");
            } catch (Exception e) {
                // sent raw, with a character that is no escape
            }
            params.put(pair.substring(0, eq), value);
        }
    }

    private static void parseMultipart(byte[] raw, String boundary, Map<String, String> params,
                                       Map<String, byte[]> upload) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String header = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            String name = header.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            if (header.contains("filename=")) {
                upload.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    // Helpers for the pages' state, which is kept as JSON.

    /** The item of a list whose "id" is the given one, or null. */
    public static JSONObject find(JSONArray list, int id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == id) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** Removes the item whose "id" is the given one; false when there is none. */
    public static boolean remove(JSONArray list, int id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == id) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    /** One more than the largest "id" in the list. */
    public static int nextId(JSONArray list) throws JSONException {
        int max = 0;
        for (int i = 0; i < list.length(); i++) {
            max = Math.max(max, list.getJSONObject(i).getInt("id"));
        }
        return max + 1;
    }

    /** The account's list of that name, made empty the first time. */
    public static JSONArray list(JSONObject account, String name) throws JSONException {
        if (!account.has(name)) {
            account.put(name, new JSONArray());
        }
        return account.getJSONArray(name);
    }
}
