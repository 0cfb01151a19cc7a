// Stand-in for the app's two servers, which can't be had here: the store's JSON service and the
// version service, with the icon and APK files they point at, all on 127.0.0.1. JDK only:
//   java stubs/StoreStub.java [port] [version_code]
// GET api/store                     DataResponse built from stubs/catalog.csv, URLs back to here
// GET api/apks/version/winca_store  {"flavors":{"winca_store":FlavorInfo}}; version_code from the
//                                   second argument (default 1, the app's own: no update)
// GET files/<name>                  a file of stubs/files/
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public class StoreStub {
    static final Path HOME = Path.of(System.getProperty("user.dir"), "stubs");
    static String base;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8445;
        int versionCode = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        base = "http://127.0.0.1:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/store", exchange -> send(exchange, 200, "application/json", store()));
        server.createContext("/api/apks/version/winca_store", exchange -> send(exchange, 200, "application/json", version(versionCode)));
        server.createContext("/files/", exchange -> {
            Path file = HOME.resolve("files").resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(file)) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("StoreStub on " + base + " (version_code " + versionCode + ")");
    }

    static byte[] store() throws IOException {
        List<String> items = new ArrayList<>();
        List<String> lines = Files.readAllLines(HOME.resolve("catalog.csv"), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(";");
            items.add("{\"name\":" + quote(f[0]) + ",\"subtitle\":" + quote(f[1])
                    + ",\"img\":" + quote(base + "files/" + f[2])
                    + ",\"files\":[{\"url\":" + quote(base + "files/" + f[3]) + "}]}");
        }
        String json = "{\"status\":true,\"message\":\"ok\",\"data\":[" + String.join(",", items) + "]}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] version(int versionCode) throws IOException {
        byte[] apk = Files.readAllBytes(HOME.resolve("files/winca_store.apk"));
        String hash;
        try {
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        String json = "{\"flavors\":{\"winca_store\":{\"apk\":" + quote(base + "files/winca_store.apk")
                + ",\"hash\":" + quote(hash) + ",\"hash_type\":\"sha256\",\"version\":" + quote(versionCode + ".0")
                + ",\"version_code\":" + versionCode + "}}}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
    }
}
