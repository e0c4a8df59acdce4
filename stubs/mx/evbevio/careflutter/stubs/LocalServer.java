/*
 * Stand-in for the events server (POST /api/event) and the panic server
 * (POST /rest/Alerta/alertaPost), which can't be had here: they push, mail and text other people.
 * A small HTTP server on 127.0.0.1 keeps each request body it received, by path, and answers a
 * Peticion JSON whose exito tells whether it could read the request (a JSON object for events, a
 * form for panic alerts). Point Valor.SERVICIOS and Valor.EVENTOS at url().
 */
package mx.evbevio.careflutter.stubs;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LocalServer {

    public static final String EVENT = "/api/event";
    public static final String PANIC = "/rest/Alerta/alertaPost";

    private final Map<String, BlockingQueue<String>> received = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(EVENT, this::handle);
        server.createContext(PANIC, this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The next body received on that path, or null when none comes within the time given. */
    public String take(String path, long timeoutMillis) throws InterruptedException {
        return bodies(path).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private BlockingQueue<String> bodies(String path) {
        return received.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean read;
        try {
            read = path.equals(EVENT) ? new JsonParser().parse(body).isJsonObject() : body.matches("[^=&]+=[^&]*(&[^=&]+=[^&]*)*");
        } catch (RuntimeException e) {
            read = false;
        }
        bodies(path).add(body);
        byte[] reply = ("{\"exito\":" + read + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
