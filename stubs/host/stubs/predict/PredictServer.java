/*
 * An HttpServer on loopback serves two paths. The predict handler splits the multipart body,
 * thresholds the upper part of the image into a mask, stores it under a numbered path and returns
 * that path. The masks path serves stored PNGs, or 404 for unknown ones, and masks stay in memory
 * until the server stops.
 */
package stubs.predict;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stands in for the hair-predict (segmentation) server CameraFramgent.PredictTask calls: POST
 * multipart /predict/do_predict/ with image, blur, sigmaX, sigmaY, borderType and hairCutColor
 * answers {"path":"/masks/N.png"}; GET of that path gives the mask, a PNG as large as the upload,
 * white where the picture has hair and black elsewhere. Hair, by a simple rule: pixels in the upper
 * three fifths whose brightness is below hairCutColor. HTTP on 127.0.0.1; the app finds it through
 * the MODES pref PREDICT_URL. Standalone (port 8000):
 *   mvn -B -ntp -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.predict.PredictServer
 */
public class PredictServer implements Closeable {
    /** The form fields of the last prediction asked for, the image as its width x height. */
    public final Map<String, String> lastFields = new ConcurrentHashMap<>();
    private final Map<String, byte[]> masks = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** port 0 takes a free port. */
    public PredictServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/predict/do_predict/", this::predict);
        server.createContext("/masks/", exchange -> {
            byte[] mask = masks.get(exchange.getRequestURI().getPath());
            send(exchange, mask == null ? 404 : 200, "image/png", mask == null ? new byte[0] : mask);
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void predict(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] image = null;
        lastFields.clear();
        // Parts are split on the boundary; ISO-8859-1 keeps every byte of the image as one char.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) continue;
            String field = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(head + 4, part.length() - 2);
            if (field.equals("image")) image = value.getBytes(StandardCharsets.ISO_8859_1);
            else lastFields.put(field, value);
        }
        BufferedImage picture = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
        if (picture == null) {
            send(exchange, 400, "application/json", "{\"error\":\"no image\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        lastFields.put("image", picture.getWidth() + "x" + picture.getHeight());
        int threshold = Integer.parseInt(lastFields.getOrDefault("hairCutColor", "100").trim());
        BufferedImage mask = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < picture.getHeight() * 3 / 5; y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int rgb = picture.getRGB(x, y);
                int bright = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
                if (bright < threshold) mask.setRGB(x, y, 0xffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", png);
        String path = "/masks/" + (masks.size() + 1) + ".png";
        masks.put(path, png.toByteArray());
        send(exchange, 200, "application/json", ("{\"path\":\"" + path + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer the response has no body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PredictServer server = new PredictServer(8000);
        System.out.println("Hair-predict stand-in on " + server.url() + " (set MODES pref PREDICT_URL to it)");
    }
}
