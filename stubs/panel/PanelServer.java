/*
 * Stand-in for the panel server that the app polls, which cannot be reached here. It serves
 * ticker.php (the JSON kept in its data folder for the requested MAC, else the folder's
 * default.json) and qr.php (a PNG of a QR code that encodes the requested MAC) on 127.0.0.1.
 */
package panel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class PanelServer {
    private final HttpServer server;
    /** The path and query of each request, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public PanelServer(int port, Path data) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ticker.php", exchange -> {
            Path file = data.resolve(mac(exchange) + ".json");
            if (!Files.isRegularFile(file)) file = data.resolve("default.json");
            reply(exchange, "application/json", Files.readAllBytes(file));
        });
        server.createContext("/qr.php", exchange -> {
            try {
                BitMatrix matrix = new QRCodeWriter().encode(mac(exchange), BarcodeFormat.QR_CODE, 200, 200);
                BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < matrix.getHeight(); y++) {
                    for (int x = 0; x < matrix.getWidth(); x++) {
                        image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                reply(exchange, "image/png", png.toByteArray());
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
            }
        });
        server.start();
    }

    /** The base URL that panel.url takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String mac(HttpExchange exchange) {
        requests.add(exchange.getRequestURI().toString());
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("mac=")) return URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
