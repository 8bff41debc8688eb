package schoolserver;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Plain placeholder images, shared by every area: any path under /images/ (a student's photo_url,
 * the seed's "images/..." pictures) answers one solid-colour PNG.
 */
public class PlaceholderImages implements Api {

    private static final byte[] PNG = solidPng(120, 0x8FA9C4);

    @Override
    public void register(Map<String, Method> methods) {
    }

    @Override
    public void serve(HttpServer server, State state) {
        server.createContext("/images/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, PNG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PNG);
            }
        });
    }

    private static byte[] solidPng(int size, int rgb) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }
}
