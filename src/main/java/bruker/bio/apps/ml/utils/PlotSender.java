/*
 * Posts JSON to a plot server on localhost port 5002. sendData wraps a name and a double array as
 * an object with "name" and "data" fields and sends it to /receive, and reset sends a fixed body
 * to /reset. Both go through sendToEndpoint, and both catch every exception, log a warning and
 * print the stack trace, so a failed or missing plot server never interrupts the caller.
 */
package bruker.bio.apps.ml.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides utility methods for plotting: named arrays are sent as JSON
 * to a plot server running on the local machine.
 */
public class PlotSender {

    private static final Logger LOGGER = Logger.getLogger(PlotSender.class.getName());

    public static final int PORT =  5002;
    public static final String ENDPOINT_RECEIVE = "/receive";
    public static final String ENDPOINT_RESET = "/reset";

    private PlotSender(){
        // Private constructor to prevent instantiation of this class
    }

    public static void sendData(String name, double[] values) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode objectNode = mapper.createObjectNode();
            objectNode.put("name", name);

            ArrayNode nodeArray = mapper.createArrayNode();
            for(double x : values) {
                nodeArray.add(x);
            }
            objectNode.set("data", nodeArray);

            // Serialized once to UTF-8 bytes so that sendToEndpoint can write the whole body in a
            // single call.
            byte[] input = mapper.writer().writeValueAsString(objectNode).getBytes(StandardCharsets.UTF_8);

            sendToEndpoint(ENDPOINT_RECEIVE, input);
        } catch(Exception e) {
            LOGGER.warning("Exception occured sending to plot server");
            e.printStackTrace();
        }
    }

    public static void reset() {
        try {
            sendToEndpoint(ENDPOINT_RESET, "{\"reset\": \"true\"}".getBytes(StandardCharsets.UTF_8));
        } catch(Exception e) {
            LOGGER.warning("Exception occured sending to plot server");
            e.printStackTrace();
        }
    }

    private static void sendToEndpoint(String endpoint, byte[] data) throws IOException {
        URL url = new URL(String.format("http://localhost:%d%s", PORT, endpoint));
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestProperty("Content-Type", "application/json; utf-8");
        con.setRequestProperty("Accept", "application/json; utf-8");
        con.setRequestMethod("POST");
        con.getOutputStream().write(data, 0, data.length);

        // getResponseCode completes the exchange and reads the status. Any status other than 200
        // only logs a warning and throws nothing.
        if(con.getResponseCode() == 200) {
            LOGGER.log(Level.INFO, "Successfully called endpoint >{0}< of PlotServer", endpoint);
        } else {
            LOGGER.warning("Error sending to plot server");
        }
    }
}
