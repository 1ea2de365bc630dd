/*
 * Stand-in for the app's data server, which can't be reached here: a small HTTP server on the
 * loopback address that serves the catalog file it is given at the path the app asks for,
 * /cosmic/data/aliens2.json. It is read again at every request.
 *
 * Start it with: java stubs/DataServer.java PORT CATALOG_FILE
 * then point the app's data server setting at http://127.0.0.1:PORT/cosmic/data/aliens2.json
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class DataServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path catalog = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cosmic/data/aliens2.json", exchange -> {
            byte[] body = Files.readAllBytes(catalog);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Serving " + catalog + " on http://127.0.0.1:" + port + "/cosmic/data/aliens2.json");
    }
}
