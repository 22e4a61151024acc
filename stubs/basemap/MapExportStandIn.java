/*
 * Stand-in for the web map service that DevTools.gif asks for its basemap, written for this
 * project: that service cannot be reached from where the tests run. It is a small local HTTP
 * server that answers the map export request with a plain PNG of the width and height the request
 * asks for (its size=W,H parameter), filled with one colour. DevTools keeps its URL: a run is
 * pointed here through the JVM's http.proxyHost/http.proxyPort properties, so the request reaches
 * this server as a proxy request.
 */
package basemap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class MapExportStandIn {

	/** The colour of every basemap pixel. */
	public static final Color COLOR = new Color(0x40, 0x40, 0x40);

	private MapExportStandIn() {
	}

	/** Starts a server on the host, on a free port; its address gives the port. */
	public static HttpServer start(String host) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, 0), 0);
		server.createContext("/", MapExportStandIn::export);
		server.start();
		return server;
	}

	private static void export(HttpExchange exchange) throws IOException {
		int width = 0, height = 0;
		String query = exchange.getRequestURI().getQuery();
		if (exchange.getRequestURI().getPath().endsWith("/export") && query != null) {
			for (String param : query.split("&")) {
				if (param.startsWith("size=")) {
					String[] wh = param.substring(5).split(",");
					width = Integer.parseInt(wh[0].trim());
					height = Integer.parseInt(wh[1].trim());
				}
			}
		}
		if (width <= 0 || height <= 0) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(COLOR);
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		try (OutputStream body = exchange.getResponseBody()) {
			png.writeTo(body);
		}
	}
}
