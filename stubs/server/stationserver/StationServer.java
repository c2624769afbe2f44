// Stand-in for the station server, which can't be had here: see README.
// It serves config.json (the app config with its texts), stations.json (the stations and the
// popups, "{base}" standing for its own address) and stream.mp3 (the stations' stream) from this
// folder, and keeps each request it gets, with the body of the posted logs and e-mails.
// Run from the project's root: java stubs/server/stationserver/StationServer.java PORT
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StationServer {

    /** Each request, as "METHOD /path body". */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    private static final Path DATA = Path.of("stubs/server/stationserver");
    private static final Map<String, String> FILES = Map.of("/config", "config.json", "/stations", "stations.json", "/stream", "stream.mp3");

    /** Starts the server on 127.0.0.1 (port 0: a free one) and gives its address. */
    public static String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> answer(exchange, base));
        server.start();
        return base + "/";
    }

    private static void answer(HttpExchange exchange, String base) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        RECEIVED.add(exchange.getRequestMethod() + " " + path + " " + body);
        byte[] response = "ok".getBytes(StandardCharsets.UTF_8);
        int status = 200;
        if (exchange.getRequestMethod().equals("GET")) {
            String file = FILES.get(path);
            if (file == null) {
                status = 404;
            } else if (file.endsWith(".json")) {
                response = Files.readString(DATA.resolve(file)).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            } else {
                response = Files.readAllBytes(DATA.resolve(file));
            }
        }
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Station server at " + start(Integer.parseInt(args[0])));
    }
}
