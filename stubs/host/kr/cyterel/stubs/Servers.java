// Stand-in for the service's servers (web.pm-service.example, api.pm-service.example,
// match-server.example), which can't be had here: HTTPS on 127.0.0.1:443 with the certificate of
// the JVM's trust store, which link-resources.sh makes and pom.xml names with the hosts file that
// points those names here. It serves what a run gives it and keeps what is posted to it.
package kr.cyterel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
    private static Servers running;
    /** "https://host/path" to the bytes served there; the query is not part of the key. */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /** "https://host/path" and the body of each POST, in order. */
    private final List<String[]> posts = new CopyOnWriteArrayList<>();

    private Servers() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving on first use; later calls forget what was served and posted before. */
    public static synchronized Servers start() throws Exception {
        if (running == null) running = new Servers();
        running.served.clear();
        running.posts.clear();
        return running;
    }

    public Servers serve(String url, byte[] body) {
        served.put(url, body);
        return this;
    }

    public Servers serve(String url, String body) {
        return serve(url, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The bodies posted to url, oldest first. */
    public List<String> posted(String url) {
        List<String> out = new ArrayList<>();
        for (String[] post : posts) if (post[0].equals(url)) out.add(post[1]);
        return out;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String url = "https://" + host.replaceFirst(":\\d+$", "") + exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        try (InputStream input = exchange.getRequestBody()) {
            byte[] body = input.readAllBytes();
            if (post) posts.add(new String[] {url, new String(body, StandardCharsets.UTF_8)});
        }
        byte[] reply = served.get(url);
        exchange.sendResponseHeaders(reply != null || post ? 200 : 404, reply == null ? -1 : reply.length);
        if (reply != null) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(reply);
            }
        }
        exchange.close();
    }
}
