package bruker.bio.apps.ml.backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves CommandHandler over HTTP on the loopback address, at the port given as the only argument.
 * The body of a POST is a CallContainer JSON and the reply one with status 200. An exception is
 * answered with status 500 and its text.
 */
public class MainServer {
    private static final Logger LOGGER = Logger.getLogger(MainServer.class.getName());

    private MainServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        LOGGER.log(Level.INFO, "Serving commands at {0}", server.getAddress());
    }

    /**
     * Starts the server; port 0 takes a free one, which getAddress of the result tells.
     */
    public static HttpServer start(int port) throws IOException {
        MLCommandHandler commandHandler = new CommandHandler();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String reply;
            try {
                reply = commandHandler.handleCommand(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                status = 500;
                reply = e.toString();
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
