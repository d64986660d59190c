/*
 * Runs a local HTTP server that records each request, holds it for any matching delays, and then
 * either answers with a set status or relays it to the target address and copies the answer back.
 * Tests fill the failures and delays maps and read the public lists while the server's handler
 * threads use them on every request, hence the concurrent collections. baseUrl gives the address
 * to hand to the app, and stop ends the server.
 */
package mobi.zennotix.persgroep.tvapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Sits between the app and the backend stand-in: records each request ("GET /path?query"), can
 * hold the requests of a path prefix for a while, and can answer a given status for paths that
 * start with a prefix.
 */
public class RecordingProxy {

    /**
     * requests, arrivals and acceptEncodings get an entry for every incoming request;
     * contentEncodings gets one only for requests that are relayed, not for those answered from
     * failures.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<Long> arrivals = new CopyOnWriteArrayList<>();
    public final List<String> acceptEncodings = new CopyOnWriteArrayList<>();
    public final List<String> contentEncodings = new CopyOnWriteArrayList<>();
    /**
     * Keys are path prefixes after /rest, such as /themes; values are the status to answer
     * (failures) or the milliseconds to hold (delays).
     */
    public final Map<String, Integer> failures = new ConcurrentHashMap<>();
    public final Map<String, Long> delays = new ConcurrentHashMap<>();
    private final String target;
    private final HttpServer server;

    public RecordingProxy(String targetBaseUrl) throws IOException {
        target = targetBaseUrl.substring(0, targetBaseUrl.length() - "/rest".length());
        // Port 0 lets the system pick a free port, which baseUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Four threads, so a request held by a delay doesn't stop up to three others from being
        // served.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::forward);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rest";
    }

    public void stop() {
        server.stop(0);
    }

    public long count(String pathPrefix) {
        // Strips the method and space, then matches /rest plus the prefix: "GET
        // /rest/themes/Sport" counts for /themes and /themes/Sport but not for /broadcasters.
        return requests.stream().filter(r -> r.substring(r.indexOf(' ') + 1).startsWith("/rest" + pathPrefix)).count();
    }

    private void forward(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        requests.add(exchange.getRequestMethod() + " " + path);
        arrivals.add(System.currentTimeMillis());
        acceptEncodings.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")));
        long delay = 0;
        // Every matching prefix adds its delay: /themes at 500 and /themes/Sport at 1000 hold
        // /rest/themes/Sport for 1500 ms.
        for (Map.Entry<String, Long> held : delays.entrySet()) {
            delay += path.startsWith("/rest" + held.getKey()) ? held.getValue() : 0;
        }
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // If several prefixes match, whichever the map yields first answers; a length of -1 sends
        // the status with no body.
        for (Map.Entry<String, Integer> failure : failures.entrySet()) {
            if (path.startsWith("/rest" + failure.getKey())) {
                exchange.sendResponseHeaders(failure.getValue(), -1);
                exchange.close();
                return;
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target + path).openConnection();
        connection.setRequestMethod(exchange.getRequestMethod());
        for (String header : new String[] {"Accept-Encoding", "Content-Type"}) {
            if (exchange.getRequestHeaders().containsKey(header)) {
                connection.setRequestProperty(header, exchange.getRequestHeaders().getFirst(header));
            }
        }
        if (exchange.getRequestMethod().equals("POST")) {
            connection.setDoOutput(true);
            try (InputStream in = exchange.getRequestBody(); OutputStream out = connection.getOutputStream()) {
                in.transferTo(out);
            }
        }
        int status = connection.getResponseCode();
        String encoding = connection.getHeaderField("Content-Encoding");
        contentEncodings.add(String.valueOf(encoding));
        if (encoding != null) {
            exchange.getResponseHeaders().set("Content-Encoding", encoding);
        }
        exchange.getResponseHeaders().set("Content-Type", String.valueOf(connection.getContentType()));
        // From status 400 on, the answer is in the error stream, which may be null and then gives
        // an empty body.
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            // -1 tells the server there is no body; otherwise the exact length is sent.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
