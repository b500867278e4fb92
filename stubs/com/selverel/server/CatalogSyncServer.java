// Stands in for the database server behind DatabaseFetcher (syncProducts, syncLooks, syncHairstyles): answers from the catalog files of its folder.
package com.selverel.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/**
 * GET syncProducts, syncLooks or syncHairstyles with ?token=N: the entries of products.json,
 * looks.json or hairstyles.json (read at each request, so a changed file is served at once) whose
 * product_id, look_id or hairstyle_id is above the token, as a JSON array in the catalog's own
 * format. Token 0 gives the whole catalog; the highest id a client holds is its next token.
 */
public class CatalogSyncServer implements HttpHandler {
    private final File catalogDir;

    public CatalogSyncServer(File catalogDir) {
        this.catalogDir = catalogDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = LocalServer.subPath(exchange);
        String type = path.equals("syncProducts") ? "product" : path.equals("syncLooks") ? "look" : path.equals("syncHairstyles") ? "hairstyle" : null;
        String token = LocalServer.query(exchange).get("token");
        if (type == null || token == null || !token.matches("\\d+")) {
            LocalServer.reply(exchange, type == null ? 404 : 400, "text/plain", "");
            return;
        }
        JsonArray newer = new JsonArray();
        for (JsonElement entry : LocalServer.readArray(new File(catalogDir, type + "s.json"))) {
            if (entry.getAsJsonObject().get(type + "_id").getAsLong() > Long.parseLong(token)) {
                newer.add(entry);
            }
        }
        LocalServer.reply(exchange, 200, "application/json", LocalServer.GSON.toJson(newer));
    }
}
