package com.dalvinia.testsupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small web server on 127.0.0.1 (free port) serving a few fixed html pages. A removed page
 * answers 404. Close it when done.
 */
public class LocalSite implements AutoCloseable {

    private final HttpServer _server;
    /**
     * Eight threads serve exchanges in parallel, so several virtual users are answered at once.
     */
    private final ExecutorService _executor = Executors.newFixedThreadPool(8);
    /**
     * Concurrent map, because remove() runs on the test thread while handler threads read it.
     */
    private final Map<String, byte[]> _pages = new ConcurrentHashMap<>();
    private final AtomicInteger _requests = new AtomicInteger();
    /**
     * Volatile, so handler threads see the flag once the test thread sets it.
     */
    private volatile boolean _close_connections;

    /** Serves each path (e.g. "/a.html") as a small page naming its path. */
    public LocalSite(String... paths) throws IOException {
        for (String path : paths) {
            _pages.put(path, ("<html><body>page " + path + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 picks a free port; backlog 0 leaves the system default.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", this::handle);
        _server.setExecutor(_executor);
        _server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Counted before the lookup, so 404 answers count too.
        _requests.incrementAndGet();
        // Only the path is looked up; a query such as "?x=1" still serves the page.
        byte[] body = _pages.get(exchange.getRequestURI().getPath());
        int status = 200;
        if (body == null) {
            status = 404;
            body = "<html><body>not found</body></html>".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        if (_close_connections)
            exchange.getResponseHeaders().set("Connection", "close");
        // The exact body length is sent, so the response carries a Content-Length.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The full URL of a path on this site, e.g. url("/a.html"). */
    public String url(String path) {
        // The port is read from the bound address, because port 0 was asked for.
        return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
    }

    /** Stops serving the page: it answers 404 from now on. */
    public void remove(String path) {
        _pages.remove(path);
    }

    /** From now on each response closes its connection ("Connection: close"). */
    public void closeConnections() {
        _close_connections = true;
    }

    /** Requests answered so far (pages and 404s). */
    public int getRequestCount() {
        return _requests.get();
    }

    @Override
    public void close() {
        // stop(0) does not wait for running exchanges; the pool's threads are then interrupted.
        _server.stop(0);
        _executor.shutdownNow();
    }
}
