/*
 * Stand-in for the ad networks' creative host: an HTTP server on 127.0.0.1 that answers every
 * "*.png" path with a small solid-colour PNG (the colour taken from the path) and any other path
 * with a short text page. Examples and tests start it and close it; while it runs, the ad SDK
 * stand-ins build their image and page URLs on it.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class CreativeServer implements Closeable {
    /** System property holding the running server's base URL. */
    public static final String PROPERTY = "adstub.creative.base";
    private static final int SIDE = 32;

    private final HttpServer server;

    private CreativeServer(HttpServer server) {
        this.server = server;
    }

    public static CreativeServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                boolean png = path.endsWith(".png");
                byte[] body = png ? png(0xFF000000 | (path.hashCode() & 0xFFFFFF)) : ("page " + path).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", png ? "image/png" : "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.setProperty(PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return new CreativeServer(server);
    }

    /** The URL of path on the running server. */
    public static String url(String path) {
        String base = System.getProperty(PROPERTY);
        if (base == null) {
            throw new IllegalStateException("creative server not started");
        }
        return base + path;
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty(PROPERTY);
    }

    /** A SIDE x SIDE PNG of one colour (truecolour, 8 bits a channel). */
    static byte[] png(int argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < SIDE; y++) {
                deflate.write(0); // no filter
                for (int x = 0; x < SIDE; x++) {
                    deflate.write(argb >> 16);
                    deflate.write(argb >> 8);
                    deflate.write(argb);
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(SIDE);
        h.writeInt(SIDE);
        h.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
