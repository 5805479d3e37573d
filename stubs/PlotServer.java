// Stand-in for the plot server that utils.PlotSender posts to: the real one is a renderer outside
// this project. It listens on localhost:5002, answers 200 on /receive and /reset, and prints what it
// received instead of plotting it. Start it with: java stubs/PlotServer.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on localhost:5002. On /receive it prints the first name value and the count, minimum and
 * maximum of the first data array, both found by regular expressions. On /reset it prints reset.
 * Both reply 200 without a body.
 */
public class PlotServer {
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern DATA = Pattern.compile("\"data\"\\s*:\\s*\\[([^\\]]*)\\]");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 5002), 0);
        server.createContext("/receive", exchange -> {
            String body = read(exchange);
            Matcher name = NAME.matcher(body);
            Matcher data = DATA.matcher(body);
            DoubleSummaryStatistics values = data.find() && !data.group(1).isBlank()
                    ? Arrays.stream(data.group(1).split(",")).mapToDouble(v -> Double.parseDouble(v.trim())).summaryStatistics()
                    : new DoubleSummaryStatistics();
            System.out.printf("received %s: %d values, min %s, max %s%n", name.find() ? name.group(1) : "(no name)",
                    values.getCount(), values.getCount() > 0 ? values.getMin() : "-", values.getCount() > 0 ? values.getMax() : "-");
            answer(exchange);
        });
        server.createContext("/reset", exchange -> {
            read(exchange);
            System.out.println("reset");
            answer(exchange);
        });
        server.start();
        System.out.println("Plot server stand-in listening on localhost:5002");
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
