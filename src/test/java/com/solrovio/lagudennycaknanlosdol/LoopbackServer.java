package com.solrovio.lagudennycaknanlosdol;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A music host for tests: an HTTP server on loopback serving fixed bodies. */
final class LoopbackServer implements AutoCloseable {
    final HttpServer server;

    LoopbackServer(int port) throws IOException {
        // Port 0 takes any free port, read back in serve; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.start();
    }

    /** Serves body at path with the given status and content type; returns its URL. */
    String serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Content-Length is body.length; an empty body passes 0, which HttpServer takes as
            // chunked with no chunks.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Serves body in chunks: the first part at once, the rest when go is counted down. With go
     * null (or no go within 10 s) the connection is cut off after the first part.
     */
    String serveInParts(String path, String contentType, byte[] body, int firstPart, CountDownLatch go) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Length 0 makes the response chunked, so it can be sent in parts, and a throw below
            // ends it without its closing chunk, which the client sees as a broken transfer.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, firstPart);
            out.flush();
            try {
                if (go == null || !go.await(10, TimeUnit.SECONDS)) throw new IOException("cut off");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(body, firstPart, body.length - firstPart);
            out.close();
        });
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
