/* Stand-in for the vendor's two servers (the suggestion API at www.app-backend.example and the theme
 * images at www.themes-host.example), which can't be had: a small local HTTP server that serves
 * them from the data files under stubs/vendor/data. The app keeps its own URLs; runs and tests reach
 * this server through the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>). */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class VendorServer implements HttpHandler {

    private final File dataDir;
    private HttpServer server;

    public VendorServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts on a free port of this machine and points the JVM's HTTP proxy at it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file;
        if (path.equals("/mobileAPI/index.php")) {
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            // One answer file for each method and app name; an unknown pair gets an error status.
            file = new File(dataDir, form.get("Method") + "_" + form.get("AppName") + ".json");
            if (!file.isFile()) {
                file = new File(dataDir, "error.json");
            }
        } else {
            file = new File(dataDir, path);
        }
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
