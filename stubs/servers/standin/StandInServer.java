// Stands in for the remote web hosts the app talks to (licence checker, version page,
// APK download and playlist panel), answering as the app's local HTTP proxy.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    private final HttpServer server;
    private final ExecutorService executor;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer(port);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static Path dataFolder() {
        return Paths.get(System.getProperty("standin.data", "stubs/servers/data"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            body.readAllBytes();
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "";
        }
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        String path = exchange.getRequestURI().getPath();

        if (host.equals("checker.iptvprovider.example") || host.equals("checker.streamco.example")) {
            sendText(exchange, 403, "Licence not accepted");
        } else if (host.equals("android.streamco.example")) {
            String version = Files.readString(dataFolder().resolve("version.txt")).trim();
            String page = "<html><body>" + (version.isEmpty() ? "" : "<p id=\"version\">" + version + "</p>") + "</body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("apk.streamco.example") && path.equals("/updated.apk")) {
            byte[] apk = Files.readAllBytes(dataFolder().resolve("updated.apk"));
            send(exchange, 200, "application/vnd.android.package-archive", apk);
        } else if (path.equals("/embrach.php")) {
            handlePlaylist(exchange);
        } else {
            sendText(exchange, 404, "Not found");
        }
    }

    private void handlePlaylist(HttpExchange exchange) throws IOException {
        String connection = exchange.getRequestHeaders().getFirst("connction");
        if (connection == null || connection.isEmpty()) {
            sendText(exchange, 403, "Forbidden");
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String username = query.get("username");
        String password = query.get("password");
        for (String line : Files.readAllLines(dataFolder().resolve("accounts.txt"))) {
            if (line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t", -1);
            if (fields.length >= 3 && fields[0].equals(username) && fields[1].equals(password)) {
                byte[] playlist = Files.readAllBytes(dataFolder().resolve(fields[2]));
                send(exchange, 200, "audio/x-mpegurl", playlist);
                return;
            }
        }
        sendText(exchange, 403, "Unknown account");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals >= 0 ? pair.substring(0, equals) : pair;
            String value = equals >= 0 ? pair.substring(equals + 1) : "";
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("http.proxyPort", 18771);
        start(port);
        System.out.println("StandInServer listening on 127.0.0.1:" + port + ", data in " + dataFolder());
    }
}
