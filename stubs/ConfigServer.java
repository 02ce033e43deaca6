// Stand-in for the app's config and stats server (Config.BASE, https://server.example/api), which
// can't be had here. Run from the project's root, as root (it binds 127.0.0.1:443):
//   java stubs/ConfigServer.java [config file, default stubs/appconfig.json]
// GET /api/appconfig answers with the file, read on each request (404 while it is missing);
// POST /api/stats prints each event's JSON body on a line. The key store stubs/server.p12
// (for server.example, password changeit) is also the app's trust store in the tests.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {
    public static void main(String[] args) throws Exception {
        Path config = Path.of(args.length > 0 ? args[0] : "stubs/appconfig.json");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/server.p12"))) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/appconfig", ex -> {
            byte[] body;
            int code = 200;
            try { body = Files.readAllBytes(config); }
            catch (NoSuchFileException e) { body = "no config".getBytes(); code = 404; }
            System.out.println("GET /api/appconfig " + code);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.createContext("/api/stats", ex -> {
            System.out.println(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        System.out.println("listening on https://server.example/api (127.0.0.1:443), config " + config);
    }
}
