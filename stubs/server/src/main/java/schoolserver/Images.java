package schoolserver;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * Placeholder images: every path under /images/ (the seed's image values, e.g. "images/milestone-25.png")
 * is a plain solid PNG whose colour comes from the path. Answers give the app full URLs with url().
 */
public final class Images {

    private Images() {
    }

    /** The full URL the app fetches for a seed image path such as "images/accolade-star.png". */
    public static String url(State state, String path) {
        return state.baseUrl + path;
    }

    static void serve(HttpServer server) {
        server.createContext("/images/", exchange -> {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), exchange.getRequestURI().getPath().hashCode());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
    }
}
