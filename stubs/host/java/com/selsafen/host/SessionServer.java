// Stand-in for the session server behind SessionApi, on loopback: it takes a POST of a JSON object
// to <base URL><action> and answers {"status":"success","msg":...,"data":{...}} made from what was
// posted, or {"status":"failure","msg":...,"data":{}} when the body is not a JSON object or has no
// session_key. It prints each request.
package com.selsafen.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class SessionServer {
    private final HttpServer server;
    private final PrintStream out;
    private final AtomicInteger open = new AtomicInteger();

    public SessionServer(PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** True while a request is being answered. */
    public boolean busy() {
        return open.get() > 0;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        open.incrementAndGet();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out.println("session server <- " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            JSONObject answer = new JSONObject();
            JSONObject posted = null;
            try {
                Object value = new org.json.JSONTokener(body).nextValue();
                posted = value instanceof JSONObject ? (JSONObject) value : null;
            } catch (Exception e) {
                posted = null;
            }
            String action = exchange.getRequestURI().getPath().substring(1);
            if (posted == null || !posted.has("session_key")) {
                answer.put("status", "failure").put("msg", "a JSON object with a session_key is required")
                        .put("data", new JSONObject());
            } else {
                posted.remove("session_key");
                answer.put("status", "success").put("msg", action + " received").put("data", posted);
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(bytes);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
            open.decrementAndGet();
        }
    }
}
