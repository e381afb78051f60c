/*
 * Stand-in for the analytics tracker server, which can't be had here. It takes the tracks that
 * AnalyticsManager posts through HttpUtils (a form POST to /api/json/track), records each one as
 * a line of the fields sent and answers 200; a track without a field that every track carries
 * gets 400, any other path 404.
 *
 * Start: java stubs/TrackerStub.java PORT [FILE]   (listens on 127.0.0.1; records to FILE, else stdout)
 * Point the SDK at it with the application meta-data Scheduler.Analytics.host = http://127.0.0.1:PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class TrackerStub {

    static final String[] FIELDS_OF_EVERY_TRACK = { "apiKey", "appId", "userId", "securityCode", "ts" };

    public static void main(String[] args) throws IOException {
        PrintStream out = args.length > 1 ? new PrintStream(new FileOutputStream(args[1], true), true, "UTF-8") : System.out;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, track(exchange, out)));
        server.start();
        System.err.println("tracker stand-in on http://127.0.0.1:" + args[0]);
    }

    static int track(HttpExchange exchange, PrintStream out) throws IOException {
        if (!"/api/json/track".equals(exchange.getRequestURI().getPath())) {
            return 404;
        }
        Map<String, String> fields = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        for (String field : FIELDS_OF_EVERY_TRACK) {
            if (!fields.containsKey(field)) {
                return 400;
            }
        }
        synchronized (out) {
            out.println(fields);
        }
        return 200;
    }

    static void answer(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
