// Stands in for the shop LakmeWebView calls (EAN look-up and cart/additems): looks products up in the app's own catalog and keeps each session's cart in its store folder.
package com.selverel.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * GET shopalyst-service/<publisher>/1.0/products/codes/EAN?productCodes=E1,E2: {"result": {code:
 * {"productId", "skuId"}}} for each code that is the ean of a product of the catalog that has a
 * sku, else {code: {"errorCode": "PRODUCT_NOT_FOUND"}}.
 * GET cart/additems/?products=productId~skuId~quantity,...&ean=E1,...&sid=S: the items join the
 * cart of session S (carts.json); the answer is the cart as a page, with the codes not found.
 */
public class ShopServer implements HttpHandler {
    /** The app's catalog, found from the repository as LocalServer.DATA is: the shop sells the products the app shows. */
    public static final File CATALOG = new File("src/main/assets/ralnedex/products.json");

    private final File catalog;
    private final File carts;

    public ShopServer(File catalog, File storeDir) {
        this.catalog = catalog;
        carts = new File(storeDir, "carts.json");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = LocalServer.subPath(exchange);
        Map<String, String> params = LocalServer.query(exchange);
        JsonArray products = LocalServer.readArray(catalog);
        if (path.matches("shopalyst-service/[^/]+/1\\.0/products/codes/EAN") && params.containsKey("productCodes")) {
            JsonObject result = new JsonObject();
            for (String code : params.get("productCodes").split(",")) {
                JsonObject product = find(products, "ean", code);
                JsonObject entry = new JsonObject();
                if (product != null && product.has("sku")) {
                    entry.add("productId", product.get("product_id"));
                    entry.add("skuId", product.get("sku"));
                } else {
                    entry.addProperty("errorCode", "PRODUCT_NOT_FOUND");
                }
                result.add(code, entry);
            }
            JsonObject reply = new JsonObject();
            reply.add("result", result);
            LocalServer.reply(exchange, 200, "application/json", LocalServer.GSON.toJson(reply));
        } else if (path.equals("cart/additems/") && params.containsKey("products") && params.containsKey("sid")) {
            JsonObject all = carts.isFile() ? LocalServer.GSON.fromJson(new String(Files.readAllBytes(carts.toPath()), "UTF-8"), JsonObject.class) : new JsonObject();
            if (!all.has(params.get("sid"))) {
                all.add(params.get("sid"), new JsonObject());
            }
            JsonObject cart = all.getAsJsonObject(params.get("sid"));
            for (String item : params.get("products").split(",")) {
                String[] parts = item.split("~");
                if (parts.length == 3 && find(products, "sku", parts[1]) != null) {
                    int quantity = cart.has(parts[1]) ? cart.get(parts[1]).getAsInt() : 0;
                    cart.addProperty(parts[1], quantity + Integer.parseInt(parts[2]));
                }
            }
            LocalServer.write(carts, all);
            LocalServer.reply(exchange, 200, "text/html; charset=utf-8", page(cart, products, params.get("ean")));
        } else {
            LocalServer.reply(exchange, 404, "text/plain", "");
        }
    }

    private static String page(JsonObject cart, JsonArray products, String missing) {
        StringBuilder html = new StringBuilder("<html><body><h1>Cart</h1><table>");
        int total = 0;
        for (Map.Entry<String, JsonElement> item : cart.entrySet()) {
            JsonObject product = find(products, "sku", item.getKey());
            int quantity = item.getValue().getAsInt();
            total += quantity * product.get("price").getAsInt();
            html.append("<tr><td>").append(product.get("product_name").getAsString())
                    .append(product.has("shade_name") ? " - " + product.get("shade_name").getAsString() : "")
                    .append("</td><td>").append(quantity).append("</td><td>").append(quantity * product.get("price").getAsInt()).append("</td></tr>");
        }
        html.append("</table><p>Total: ").append(total).append("</p>");
        if (missing != null && !missing.isEmpty()) {
            html.append("<p>Not available: ").append(missing).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    private static JsonObject find(JsonArray products, String key, String value) {
        for (JsonElement each : products) {
            JsonObject product = each.getAsJsonObject();
            if (product.has(key) && product.get(key).getAsString().equals(value)) {
                return product;
            }
        }
        return null;
    }
}
