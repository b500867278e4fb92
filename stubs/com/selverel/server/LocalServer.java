// Shares one HTTP server on this machine (127.0.0.1) among the stand-ins for the servers the app calls; run main to start it alone.
package com.selverel.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One server, one path per stand-in: /userapi/ (UserApiServer), /catalog/ (CatalogSyncServer),
 * /feedback/ (FeedbackServer), /faces/ (FaceServer), /modipage/ (ModiPageServer) and /shop/
 * (ShopServer). Data comes from a folder (DATA holds a sample set: catalog/ and modipage/), what
 * the app sends is kept in a store folder. settings() names the system properties that point the
 * app's callers at it.
 */
public class LocalServer {
    public static final File DATA = new File("stubs/com/selverel/server/data");

    private final HttpServer server;

    public LocalServer(File dataDir, File storeDir, int port) throws IOException {
        storeDir.mkdirs();
        File catalog = new File(dataDir, "catalog");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        context("/userapi/", new UserApiServer(storeDir));
        context("/catalog/", new CatalogSyncServer(catalog));
        context("/feedback/", new FeedbackServer(storeDir));
        context("/faces/", new FaceServer());
        context("/modipage/", new ModiPageServer(new File(dataDir, "modipage")));
        context("/shop/", new ShopServer(ShopServer.CATALOG, storeDir));
        server.start();
    }

    private void context(final String path, final HttpHandler handler) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handler.handle(exchange);
                } catch (Exception e) {
                    reply(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The system properties that point each caller at this server, by name. */
    public Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("userapi.server", baseUrl() + "userapi/");
        settings.put("catalog.server", baseUrl() + "catalog");
        settings.put("feedback.server", baseUrl() + "feedback");
        settings.put("faces.server", baseUrl() + "faces");
        settings.put("modipage.server", baseUrl() + "modipage");
        settings.put("shop.server", baseUrl() + "shop");
        return settings;
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: [data folder] [store folder] [port]; prints the settings to start the app with. */
    public static void main(String[] args) throws IOException {
        LocalServer server = new LocalServer(args.length > 0 ? new File(args[0]) : DATA,
                new File(args.length > 1 ? args[1] : "target/server-store"), args.length > 2 ? Integer.parseInt(args[2]) : 0);
        for (Map.Entry<String, String> setting : server.settings().entrySet()) {
            System.out.println("-D" + setting.getKey() + "=" + setting.getValue());
        }
    }

    // Helpers shared by the stand-ins.

    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        reply(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The path below the stand-in's own prefix, e.g. "login" for /userapi/login. */
    static String subPath(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String prefix = exchange.getHttpContext().getPath();
        return path.substring(Math.min(path.length(), prefix.length()));
    }

    static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = body(exchange);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        for (int pos = indexOf(body, boundary, 0); pos >= 0; ) {
            int start = pos + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(body, boundary, headersEnd);
            if (next < 0) {
                break;
            }
            Matcher m = name.matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static JsonArray readArray(File file) throws IOException {
        if (!file.isFile()) {
            return new JsonArray();
        }
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    static void write(File file, JsonElement json) throws IOException {
        // written beside it, then moved over it, so a reader never sees a half-written file
        File part = new File(file.getPath() + ".part");
        Files.write(part.toPath(), GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    /** The reply shape the user API's callers read: {"response": {"error", "status-code"}, "content"}. */
    public static String envelope(int status, JsonElement content) {
        JsonObject response = new JsonObject();
        response.addProperty("error", status == 200 ? 0 : 1);
        response.addProperty("status-code", status);
        JsonObject reply = new JsonObject();
        reply.add("response", response);
        if (content != null) {
            reply.add("content", content);
        }
        return GSON.toJson(reply);
    }
}
