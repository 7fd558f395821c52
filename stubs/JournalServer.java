/*
 * Stand-in for the app's server https://journal.example and the release download hosts, which
 * cannot be reached here. It serves the files of one folder over HTTPS on port 443 of this
 * machine, one subfolder per host name (<folder>/journal.example/sports-journal/...), and answers
 * 302 with the Location written in a file named like the requested one plus ".302". The host
 * names reach it through stubs/hosts (-Djdk.net.hosts.file) and its certificate is trusted
 * through stubs/journal.p12 as the trust store (-Djavax.net.ssl.trustStore); see the README.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class JournalServer implements AutoCloseable {
    private final HttpsServer server;

    public JournalServer(Path folder) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/journal.p12")) { keys.load(input, "stubpass".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stubpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
    }

    private static void serve(Path folder, HttpExchange exchange) throws java.io.IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
        Path file = folder.resolve(host + exchange.getRequestURI().getPath()).normalize();
        Path redirect = Path.of(file + ".302");
        // Each answer closes its connection, so no kept-alive one outlives a stopped server.
        exchange.getResponseHeaders().set("Connection", "close");
        if (file.startsWith(folder) && Files.isRegularFile(redirect)) {
            exchange.getResponseHeaders().set("Location", Files.readString(redirect).trim());
            exchange.sendResponseHeaders(302, -1);
        } else if (file.startsWith(folder) && Files.isRegularFile(file)) {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    @Override public void close() { server.stop(0); }
}
