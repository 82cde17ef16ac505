/*
 * WmsServer: a plain WMS stand-in for the map's ESZR WMS base layer (the real GeoServer cannot be
 * had), for development and tests. JDK only. It is not a WMS: it draws no map data.
 *   Run:   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.WmsServer
 *          -Dexec.args="8090"      (then set the map settings wmsHost 127.0.0.1, wmsPort 8090)
 *   Tests: WmsServer s = WmsServer.start(0); ... s.getPort(), s.lastQuery() ... s.stop();
 *
 * CONTRACT: a GET with request=GetMap (any path, parameter names in any case) answers 200 with an
 * image/png of WIDTH x HEIGHT pixels (default 256) in one green colour; anything else answers 400.
 * The app asks http://{wmsHost}:{wmsPort}/geoserver/ESZRMAP/wms?service=WMS&version=1.1.0
 * &request=GetMap&layers=teri_ett&...&WIDTH=256&HEIGHT=256&bbox=west,south,east,north.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class WmsServer {

    /** The colour of every answered image. */
    public static final int COLOR = 0xff4caf50;

    private final HttpServer http;
    private volatile String lastQuery;

    private WmsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static WmsServer start(int port) {
        try {
            return new WmsServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        WmsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("WmsServer stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The query string of the last GetMap, or null. */
    public String lastQuery() {
        return lastQuery;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body;
        if ("GET".equals(exchange.getRequestMethod()) && "GetMap".equalsIgnoreCase(params.get("request"))) {
            lastQuery = query;
            BufferedImage image = new BufferedImage(Integer.parseInt(params.getOrDefault("width", "256")),
                    Integer.parseInt(params.getOrDefault("height", "256")), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(COLOR, true));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
        } else {
            body = "Only GetMap is served".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
