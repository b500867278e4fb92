// Stands in for the feedback endpoint FeedbackActivity calls (feedback/add.php): keeps each message in its store folder and answers "ok".
package com.selverel.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/** GET nativemobile/androidapps/feedback/add.php?id=&message=: kept in feedback.json; "ok", or "error" for a blank message. */
public class FeedbackServer implements HttpHandler {
    private final File feedback;

    public FeedbackServer(File storeDir) {
        feedback = new File(storeDir, "feedback.json");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        if (!LocalServer.subPath(exchange).equals("nativemobile/androidapps/feedback/add.php")) {
            LocalServer.reply(exchange, 404, "text/plain", "");
            return;
        }
        Map<String, String> params = LocalServer.query(exchange);
        String message = params.get("message");
        if (message == null || message.trim().isEmpty()) {
            LocalServer.reply(exchange, 400, "text/plain", "error");
            return;
        }
        JsonArray all = LocalServer.readArray(feedback);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", params.get("id"));
        entry.addProperty("message", message);
        entry.addProperty("received", System.currentTimeMillis());
        all.add(entry);
        LocalServer.write(feedback, all);
        LocalServer.reply(exchange, 200, "text/plain", "ok");
    }
}
