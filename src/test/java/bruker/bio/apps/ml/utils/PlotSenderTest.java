/*
 * Starts a recording HttpServer on localhost at PlotSender.PORT that stores each request's path
 * and JSON body, calls PlotSender.sendData and then reset, and compares what arrived. Creating the
 * receiver throws if another process already holds that port.
 */
package bruker.bio.apps.ml.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * PlotSender's posts, as a receiver on localhost at PlotSender.PORT takes them.
 */
class PlotSenderTest {

    @Test
    void sendDataAndResetArriveAtTheirPaths() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The handler runs on a server thread while the test thread reads the lists, so they are
        // concurrent lists.
        List<String> paths = new CopyOnWriteArrayList<>();
        List<JsonNode> bodies = new CopyOnWriteArrayList<>();
        HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", PlotSender.PORT), 0);
        receiver.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            bodies.add(mapper.readTree(exchange.getRequestBody()));
            // A length of -1 sends 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        try {
            PlotSender.sendData("x", new double[]{1.5, -2});
            PlotSender.reset();
        } finally {
            // The receiver is stopped in finally so the port is freed even when a send throws.
            receiver.stop(0);
        }
        // The order is checked, so the two posts must arrive in the order they were made.
        assertEquals(List.of("/receive", "/reset"), paths);
        assertEquals(mapper.readTree("{\"name\": \"x\", \"data\": [1.5, -2.0]}"), bodies.get(0));
        // The reset body carries the text "true", not a boolean.
        assertEquals(mapper.readTree("{\"reset\": \"true\"}"), bodies.get(1));
    }
}
