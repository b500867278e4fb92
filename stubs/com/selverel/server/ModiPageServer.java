// Stands in for the news feed and app suggestions ModiPage fetches: serves the news files and the suggestion list of its folder.
package com.selverel.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * GET news/mobile_{android|samsung|amazon}.json: that file of news/ (an array of {date, title,
 * url}). GET suggestions.json: the apps of suggestions.json ({package, iconURL, weight}), each
 * iconURL that names a file of icons/ made a full URL of this server. GET icons/<file>: the icon.
 */
public class ModiPageServer implements HttpHandler {
    private final File dataDir;

    public ModiPageServer(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = LocalServer.subPath(exchange);
        File file = new File(dataDir, path);
        if (path.contains("..") || !file.isFile() || !(path.startsWith("news/") || path.startsWith("icons/") || path.equals("suggestions.json"))) {
            LocalServer.reply(exchange, 404, "text/plain", "");
        } else if (path.equals("suggestions.json")) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getHttpContext().getPath();
            JsonArray apps = LocalServer.readArray(file);
            for (JsonElement app : apps) {
                JsonObject suggestion = app.getAsJsonObject();
                String icon = suggestion.get("iconURL").getAsString();
                if (new File(new File(dataDir, "icons"), icon).isFile()) {
                    suggestion.addProperty("iconURL", base + "icons/" + icon);
                }
            }
            LocalServer.reply(exchange, 200, "application/json", LocalServer.GSON.toJson(apps));
        } else {
            LocalServer.reply(exchange, 200, path.endsWith(".png") ? "image/png" : "application/json", Files.readAllBytes(file.toPath()));
        }
    }
}
