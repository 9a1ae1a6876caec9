/*
 * Wraps the JDK's built-in HTTP server, bound to loopback. The constructor starts it. serve
 * registers one context per path, answering 200 with a fixed content type and body. url builds an
 * address using the port that was actually bound, and stop shuts the server down.
 */
package galvetor.com;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An HTTP server on 127.0.0.1 that serves fixed bodies, for the start and the tests. A path under
 * /slow/ sends its body a byte at a time.
 */
final class LocalServer {
    final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back.
        this(0);
    }

    LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    LocalServer serve(final String path, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body length is known in advance, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (byte b : body) {
                    out.write(b);
                    // A /slow/ path flushes after every byte and then waits 20 ms, so a 50-byte
                    // body takes about a second.
                    if (path.startsWith("/slow/")) {
                        out.flush();
                        Thread.sleep(20);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // Returns this so several serve calls can be chained.
        return this;
    }

    void stop() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
