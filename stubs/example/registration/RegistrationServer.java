// Stand-in for the app's registration server, which can't be had here: a small working
// replacement on 127.0.0.1 port 80, where stubs/hosts points registration.example.
package example.registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Takes the app's form POSTs to /appdata/Global/GCMRegService.php and keeps each registration by
 * its regId, a later one replacing the earlier.
 */
public class RegistrationServer {
    private static final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** Starts the server once; later calls find it running. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/appdata/Global/GCMRegService.php", RegistrationServer::register);
            server.start();
        }
    }

    /** Stops the server; start brings it up again. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The registrations kept, by regId. */
    public static Map<String, Map<String, String>> registrations() {
        return registrations;
    }

    private static void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String field : body.split("&")) {
            String[] nameValue = field.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(nameValue[1], StandardCharsets.ISO_8859_1));
            }
        }
        String regId = form.get("regId");
        int status = 400;
        String answer = "regId missing";
        if (regId != null) {
            registrations.put(regId, form);
            System.out.println("Registration stored: " + form);
            status = 200;
            answer = "Stored regId " + regId + " for " + form.get("appname");
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
