// Stands in for the user API behind UserApi and ShareLookApi (capture_device, login, user/<id>, share_look): keeps users, devices and shared looks in its store folder.
package com.selverel.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * POST capture_device {device_token, ad_identifier?}: the device is kept (once per token).
 * POST login {social_type, social_email, name, access_token, gender, social_media_id}: the user
 * with that social type and id, else a new one, is updated; content {"user_id"}.
 * PUT user/<id> {user_id, social_email, name, skin_type, skin_tone, eye_shape, lip_shape}: the
 * known user is updated; content {"user_id"}.
 * POST share_look, multipart email, phone_number, product_id and the PNG file: the look is kept
 * for sending. Replies carry {"response": {"error": 0 or 1, "status-code"}}.
 */
public class UserApiServer implements HttpHandler {
    static final String[] PROFILE_FIELDS = {"social_email", "name", "skin_type", "skin_tone", "eye_shape", "lip_shape"};

    private final File users;
    private final File devices;
    private final File sharedLooks;
    private final File lookImages;

    public UserApiServer(File storeDir) {
        users = new File(storeDir, "users.json");
        devices = new File(storeDir, "devices.json");
        sharedLooks = new File(storeDir, "shared_looks.json");
        lookImages = new File(storeDir, "shared_looks");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = LocalServer.subPath(exchange);
        String method = exchange.getRequestMethod();
        int status = 404;
        JsonElement content = null;
        if (method.equals("POST") && path.equals("capture_device")) {
            JsonObject device = LocalServer.jsonBody(exchange);
            status = has(device, "device_token") ? 200 : 400;
            if (status == 200) {
                JsonArray all = LocalServer.readArray(devices);
                JsonObject known = find(all, "device_token", device.get("device_token").getAsString());
                if (known != null) {
                    all.remove(known);
                }
                all.add(device);
                LocalServer.write(devices, all);
                content = new JsonObject();
                content.getAsJsonObject().add("device_token", device.get("device_token"));
            }
        } else if (method.equals("POST") && path.equals("login")) {
            JsonObject login = LocalServer.jsonBody(exchange);
            status = has(login, "social_type") && has(login, "social_media_id") ? 200 : 400;
            if (status == 200) {
                JsonArray all = LocalServer.readArray(users);
                JsonObject user = null;
                for (JsonElement each : all) {
                    JsonObject known = each.getAsJsonObject();
                    if (known.get("social_type").equals(login.get("social_type")) && known.get("social_media_id").equals(login.get("social_media_id"))) {
                        user = known;
                    }
                }
                if (user == null) {
                    user = new JsonObject();
                    user.addProperty("user_id", all.size() + 1);
                    all.add(user);
                }
                for (Map.Entry<String, JsonElement> field : login.entrySet()) {
                    user.add(field.getKey(), field.getValue());
                }
                LocalServer.write(users, all);
                content = idOf(user);
            }
        } else if (method.equals("PUT") && path.startsWith("user/")) {
            String id = path.substring("user/".length());
            JsonObject update = LocalServer.jsonBody(exchange);
            JsonArray all = LocalServer.readArray(users);
            JsonObject user = find(all, "user_id", id);
            if (user == null || !has(update, "user_id") || !update.get("user_id").getAsString().equals(id)) {
                status = user == null ? 404 : 400;
            } else {
                for (String field : PROFILE_FIELDS) {
                    if (update.has(field)) {
                        user.add(field, update.get(field));
                    }
                }
                LocalServer.write(users, all);
                status = 200;
                content = idOf(user);
            }
        } else if (method.equals("POST") && path.equals("share_look")) {
            Map<String, byte[]> form = LocalServer.multipart(exchange);
            String email = form.containsKey("email") ? new String(form.get("email"), StandardCharsets.UTF_8) : "";
            status = email.contains("@") && form.containsKey("file") ? 200 : 400;
            if (status == 200) {
                JsonArray all = LocalServer.readArray(sharedLooks);
                lookImages.mkdirs();
                File image = new File(lookImages, (all.size() + 1) + ".png");
                Files.write(image.toPath(), form.get("file"));
                JsonObject look = new JsonObject();
                look.addProperty("email", email);
                look.addProperty("phone_number", text(form, "phone_number"));
                look.addProperty("product_id", text(form, "product_id"));
                look.addProperty("file", image.getPath());
                all.add(look);
                LocalServer.write(sharedLooks, all);
            }
        }
        LocalServer.reply(exchange, status, "application/json", LocalServer.envelope(status, content));
    }

    private static boolean has(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() && !json.get(key).getAsString().isEmpty();
    }

    private static JsonObject find(JsonArray all, String key, String value) {
        for (JsonElement each : all) {
            if (each.getAsJsonObject().get(key).getAsString().equals(value)) {
                return each.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject idOf(JsonObject user) {
        JsonObject content = new JsonObject();
        content.add("user_id", user.get("user_id"));
        return content;
    }

    private static String text(Map<String, byte[]> form, String name) {
        return form.containsKey(name) ? new String(form.get(name), StandardCharsets.UTF_8) : "";
    }
}
