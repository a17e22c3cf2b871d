/*
 * Stand-in for the Dragon API, the ERP's REST service that serves the lookup tables, which
 * can't be had here. GET /tablas/{name} answers that table's rows, the JSON array kept in the
 * data file {name}.json of its folder, and 404 for a table it does not hold.
 * Arguments: [port, 8082] [data folder, stubs/dragonapi/tablas].
 */
package dragonapi;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DragonApiStub {

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/tablas/", exchange -> {
			File table = new File(folder, exchange.getRequestURI().getPath().substring("/tablas/".length()) + ".json");
			boolean held = table.isFile();
			byte[] rows = held ? Files.readAllBytes(table.toPath()) : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(held ? 200 : 404, rows.length > 0 ? rows.length : -1);
			exchange.getResponseBody().write(rows);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8082,
				new File(args.length > 1 ? args[1] : "stubs/dragonapi/tablas"));
	}
}
