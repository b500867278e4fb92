// Stand-in for the Beauty Studio's article server: listings, article details, config, user type and device capture, answered from the JSON files in data/, on this machine.
package com.ralnedex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.selverel.server.LocalServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves, on 127.0.0.1:
 * GET articles/category/{article_type}, GET articles/details/{id}, GET config, POST user_type and
 * POST capture_device, each only to a request whose Authorization matches the configured
 * credentials and whose hash is the HMAC-SHA256 (keyed with the configured api_key) of its
 * timestamp (seconds, at most max_clock_skew_seconds off) followed by its clientId; and GET
 * images/{file}. Articles and settings come from data/articles.json and data/config.json; the
 * device tokens it is sent are kept in device_tokens.json in its store folder. Replies are
 * {"response": {"error", "status-code"}, "content": ...}. Run main to start it alone.
 */
public class ArticleServer {
    public static final File DATA = new File("stubs/com/ralnedex/server/data");

    private final File dataDir;
    private final File tokensFile;
    private final JsonObject config;
    private final JsonArray articles;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private HttpServer server;
    private String baseUrl;

    public ArticleServer(File dataDir, File storeDir) throws IOException {
        this.dataDir = dataDir;
        this.config = read(new File(dataDir, "config.json")).getAsJsonObject();
        this.articles = read(new File(dataDir, "articles.json")).getAsJsonArray();
        storeDir.mkdirs();
        this.tokensFile = new File(storeDir, "device_tokens.json");
    }

    /** Starts on the port (0: a free one) and returns the base URL, e.g. http://127.0.0.1:40123/. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, LocalServer.envelope(500, null));
            } finally {
                exchange.close();
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.startsWith("images/")) {
            File image = new File(new File(dataDir, "images"), path.substring("images/".length()));
            if (path.contains("..") || !image.isFile()) {
                reply(exchange, 404, LocalServer.envelope(404, null));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            byte[] bytes = Files.readAllBytes(image.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            return;
        }
        if (!authorized(exchange)) {
            reply(exchange, 401, LocalServer.envelope(401, null));
            return;
        }
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && path.startsWith("articles/category/")) {
            String type = path.substring("articles/category/".length());
            JsonArray list = new JsonArray();
            for (JsonElement article : articles) {
                if (type.equals(article.getAsJsonObject().get("article_type").getAsString())) {
                    list.add(summary(article.getAsJsonObject()));
                }
            }
            reply(exchange, 200, LocalServer.envelope(200, list));
        } else if (method.equals("GET") && path.startsWith("articles/details/")) {
            JsonObject details = details(path.substring("articles/details/".length()));
            reply(exchange, details == null ? 404 : 200, LocalServer.envelope(details == null ? 404 : 200, details));
        } else if (method.equals("GET") && path.equals("config")) {
            JsonObject content = new JsonObject();
            content.addProperty("key", "cache_limit");
            content.add("value", config.get("cache_limit"));
            reply(exchange, 200, LocalServer.envelope(200, content));
        } else if (method.equals("POST") && path.equals("user_type")) {
            JsonElement type = config.getAsJsonObject("user_types").get(String.valueOf(exchange.getRequestHeaders().getFirst("device_id")));
            JsonObject content = new JsonObject();
            content.add("user_type", type != null ? type : config.get("default_user_type"));
            reply(exchange, 200, LocalServer.envelope(200, content));
        } else if (method.equals("POST") && path.equals("capture_device")) {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject device = new JsonObject();
            device.add("device_token", body.get("device_token"));
            for (String header : new String[]{"os", "app_version", "resolution"}) {
                device.addProperty(header, exchange.getRequestHeaders().getFirst(header));
            }
            storeToken(String.valueOf(exchange.getRequestHeaders().getFirst("device_id")), device);
            reply(exchange, 200, LocalServer.envelope(200, null));
        } else {
            reply(exchange, 404, LocalServer.envelope(404, null));
        }
    }

    /** The stored devices by device id, each with its token, os, app version and resolution. */
    public synchronized JsonObject deviceTokens() throws IOException {
        return tokensFile.exists() ? read(tokensFile).getAsJsonObject() : new JsonObject();
    }

    private synchronized void storeToken(String deviceId, JsonObject device) throws IOException {
        JsonObject all = deviceTokens();
        all.add(deviceId, device);
        Files.write(tokensFile.toPath(), gson.toJson(all).getBytes(StandardCharsets.UTF_8));
    }

    private boolean authorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        String clientId = exchange.getRequestHeaders().getFirst("clientId");
        String hash = exchange.getRequestHeaders().getFirst("hash");
        String expected = "Basic " + Base64.getEncoder().encodeToString(config.get("credentials").getAsString().getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(authorization) || timestamp == null || clientId == null || hash == null) {
            return false;
        }
        try {
            long skew = Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(timestamp));
            return skew <= config.get("max_clock_skew_seconds").getAsLong()
                    && MessageDigest.isEqual(hmacHex(timestamp + clientId).getBytes(StandardCharsets.UTF_8), hash.getBytes(StandardCharsets.UTF_8));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String hmacHex(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(config.get("api_key").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject summary(JsonObject article) {
        JsonObject summary = new JsonObject();
        for (String key : new String[]{"article_id", "article_name", "article_description", "article_banner_image", "article_listing_image"}) {
            summary.add(key, absolute(article.get(key)));
        }
        return summary;
    }

    /** The article with this id, its image paths made URLs, and the next article of its category. */
    private JsonObject details(String id) {
        for (int i = 0; i < articles.size(); i++) {
            JsonObject article = articles.get(i).getAsJsonObject();
            if (article.get("article_id").getAsString().equals(id)) {
                JsonObject details = absolute(article).getAsJsonObject();
                details.add("next_article", JsonNull.INSTANCE);
                for (int j = i + 1; j < articles.size(); j++) {
                    JsonObject next = articles.get(j).getAsJsonObject();
                    if (next.get("article_type").equals(article.get("article_type"))) {
                        details.add("next_article", summary(next));
                        break;
                    }
                }
                return details;
            }
        }
        return null;
    }

    /** A copy in which each "images/..." path is a URL of this server. */
    private JsonElement absolute(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), absolute(entry.getValue()));
            }
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                copy.add(absolute(item));
            }
            return copy;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("images/")) {
            return new JsonPrimitive(baseUrl + element.getAsString());
        }
        return element;
    }

    /** The user API's reply shape, {"response": {"error", "status-code"}, "content"}, as the local server answers it. */
    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        LocalServer.reply(exchange, status, "application/json; charset=utf-8", body);
        exchange.getResponseBody().close();
    }

    private static JsonElement read(File file) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /** Arguments: [data folder] [store folder] [port]; prints the base URL to set as studio.server. */
    public static void main(String[] args) throws IOException {
        ArticleServer server = new ArticleServer(args.length > 0 ? new File(args[0]) : DATA,
                new File(args.length > 1 ? args[1] : "target/studio-server"));
        System.out.println(server.start(args.length > 2 ? Integer.parseInt(args[2]) : 0));
    }
}
