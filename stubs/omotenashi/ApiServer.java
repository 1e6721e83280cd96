/*
 * Stand-in for the push/measurement SDK's API server: a small HTTP server on 127.0.0.1 that keeps
 * every request it receives (method, path with query, headers, body) and answers each with "{}"
 * and the next status queued in `statuses`, or 200 when none is queued.
 */
package omotenashi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ApiServer implements AutoCloseable {
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    public final List<Received> received = new ArrayList<>();
    public final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
    private final HttpServer server;

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Received request = new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.getRequestHeaders().forEach((key, values) -> request.headers.put(key, values.get(0)));
            synchronized (received) {
                received.add(request);
                received.notifyAll();
            }
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            Integer status = statuses.poll();
            exchange.sendResponseHeaders(status == null ? 200 : status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** Waits up to timeoutMillis until count requests have arrived; false if they did not. */
    public boolean await(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (received.size() < count && System.currentTimeMillis() < end) {
                received.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return received.size() >= count;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
