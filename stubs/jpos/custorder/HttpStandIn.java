package jpos.custorder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Base of the local stand-ins for the outside services of the order classes (AusPost's shipping service, the
 * tax lookup service): a small HTTP server on 127.0.0.1 that hands each request to handle().
 */
public abstract class HttpStandIn {

    protected final Gson gson = new Gson();
    private final HttpServer server;

    protected HttpStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            synchronized (this) {
                handle(exchange);
            }
        });
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected JsonObject read(HttpExchange exchange) {
        return gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
    }

    protected void reply(HttpExchange exchange, int status, Object json) throws IOException {
        reply(exchange, status, "application/json; charset=UTF-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    protected void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
