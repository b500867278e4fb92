// Stands in for the face service ApiClient calls (assign.php, regservice.php): finds the face in the posted image from its pixels.
package com.selverel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * GET api/assign.php: the host ApiClient is to use (this server). POST app/regservice.php with
 * the image as the multipart field "files": 40 space-separated ints in the image's coordinates,
 * the layout of the project's own detector: face box l,t,r,b; left and right eye (left corner,
 * top, right corner, bottom); outer mouth (left, top-left, top-mid, top-right, right, bottom);
 * inner mouth (left, top, right, bottom). The face box spans the rows and columns rich in skin
 * tones; the eyes sit on the darkest row of the eye band, each at the centre of the darker pixels
 * of its half; the mouth sits on the reddest row of the mouth band. An empty answer when no face
 * shows.
 */
public class FaceServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = LocalServer.subPath(exchange);
        if (path.equals("api/assign.php")) {
            LocalServer.reply(exchange, 200, "text/plain", exchange.getRequestHeaders().getFirst("Host") + exchange.getHttpContext().getPath().replaceAll("/$", ""));
        } else if (path.equals("app/regservice.php") && exchange.getRequestMethod().equals("POST")) {
            Map<String, byte[]> form = LocalServer.multipart(exchange);
            BufferedImage image = form.containsKey("files") ? ImageIO.read(new ByteArrayInputStream(form.get("files"))) : null;
            int[] points = image == null ? null : detect(image);
            StringBuilder reply = new StringBuilder();
            for (int i = 0; points != null && i < points.length; i++) {
                reply.append(i == 0 ? "" : " ").append(points[i]);
            }
            LocalServer.reply(exchange, 200, "text/plain", reply.toString());
        } else {
            LocalServer.reply(exchange, 404, "text/plain", "");
        }
    }

    static int[] detect(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        int[] columns = new int[width], rows = new int[height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isSkin(image.getRGB(x, y))) {
                    columns[x]++;
                    rows[y]++;
                }
            }
        }
        int[] across = span(columns), down = span(rows);
        if (across == null || down == null || across[1] - across[0] < 8 || down[1] - down[0] < 8) {
            return null;
        }
        int l = across[0], t = down[0], w = across[1] - l, h = down[1] - t;
        int eyeY = extremeRow(image, l, l + w, t + 3 * h / 10, t + h / 2, false);
        int leftEyeX = darkestColumn(image, l + w / 10, l + w / 2, eyeY);
        int rightEyeX = darkestColumn(image, l + w / 2, l + 9 * w / 10, eyeY);
        int mouthY = extremeRow(image, l + w / 4, l + 3 * w / 4, t + 13 * h / 20, t + 9 * h / 10, true);
        int mouthX = (leftEyeX + rightEyeX) / 2;
        int ew = w / 11, eh = Math.max(1, h / 30), mw = w / 7, mh = Math.max(2, h / 20);
        return new int[] {
            l, t, l + w, t + h,
            leftEyeX - ew, eyeY, leftEyeX, eyeY - eh, leftEyeX + ew, eyeY, leftEyeX, eyeY + eh,
            rightEyeX - ew, eyeY, rightEyeX, eyeY - eh, rightEyeX + ew, eyeY, rightEyeX, eyeY + eh,
            mouthX - mw, mouthY, mouthX - mw / 2, mouthY - mh, mouthX, mouthY - mh * 4 / 5, mouthX + mw / 2, mouthY - mh,
            mouthX + mw, mouthY, mouthX, mouthY + mh * 6 / 5,
            mouthX - mw * 4 / 5, mouthY, mouthX, mouthY - mh / 5, mouthX + mw * 4 / 5, mouthY, mouthX, mouthY + mh / 5 };
    }

    /** The usual RGB rule for skin tones in daylight. */
    static boolean isSkin(int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        return r > 95 && g > 40 && b > 20 && r - Math.min(g, b) > 15 && r - g > 15 && r > b;
    }

    /** First and last index whose count reaches a quarter of the highest; null when there are none. */
    private static int[] span(int[] counts) {
        int max = 0;
        for (int count : counts) {
            max = Math.max(max, count);
        }
        if (max == 0) {
            return null;
        }
        int first = -1, last = -1;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] * 4 >= max) {
                first = first < 0 ? i : first;
                last = i;
            }
        }
        return new int[] {first, last};
    }

    /** The darkest row (or the reddest, red against green) between top and bottom. */
    private static int extremeRow(BufferedImage image, int left, int right, int top, int bottom, boolean reddest) {
        int best = (top + bottom) / 2;
        long bestValue = Long.MIN_VALUE;
        for (int y = top; y < bottom; y++) {
            long value = 0;
            for (int x = left; x < right; x++) {
                int rgb = image.getRGB(x, y);
                value += reddest ? ((rgb >> 16) & 0xff) - ((rgb >> 8) & 0xff) : -grey(rgb);
            }
            if (value > bestValue) {
                bestValue = value;
                best = y;
            }
        }
        return best;
    }

    /** The centre of the pixels of the row, between left and right, darker than halfway between its darkest and lightest. */
    private static int darkestColumn(BufferedImage image, int left, int right, int y) {
        int min = 255, max = 0;
        for (int x = left; x < right; x++) {
            min = Math.min(min, grey(image.getRGB(x, y)));
            max = Math.max(max, grey(image.getRGB(x, y)));
        }
        long sum = 0, count = 0;
        for (int x = left; x < right; x++) {
            if (grey(image.getRGB(x, y)) * 2 < min + max) {
                sum += x;
                count++;
            }
        }
        return count == 0 ? (left + right) / 2 : (int) (sum / count);
    }

    private static int grey(int rgb) {
        return (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
    }
}
