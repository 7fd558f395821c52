/*
 * Opens HTTP connections for the app after checking each URL against fixed allow-lists. open
 * serves JSON requests to a single host over HTTPS, and json reads such a response into a
 * JSONObject under a size cap. download serves package files, follows redirects manually so each
 * hop passes trustedDownload, and returns a connection whose 200 body the caller reads and
 * disconnects. Automatic redirect following is off in both paths.
 */
package mm.futurecode.sportsjournal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class Net {
    /**
     * Throws before connecting when the scheme is not HTTPS or the host is not the one allowed
     * name; the returned connection has not connected yet.
     */
    public static HttpURLConnection open(String address) throws Exception {
        URL url = new URL(address);
        if (!"https".equals(url.getProtocol())
                || !"journal.example".equals(url.getHost()))
            throw new IOException("Untrusted server");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "ExampleSportsJournal/1.0 Android");
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    /**
     * Allows HTTPS with no user info on the default port or 443, to the app host, to a fixed
     * release-download path ending in .apk, or to two asset-storage hosts; any parse error gives
     * false.
     */
    public static boolean trustedDownload(String address) {
        try {
            java.net.URI url = new java.net.URI(address);
            String host = url.getHost(), path = url.getPath();
            return "https".equals(url.getScheme()) && url.getRawUserInfo() == null
                    && (url.getPort() == -1 || url.getPort() == 443)
                    && ("journal.example".equals(host)
                    || "github.com".equals(host) && path != null
                    && path.startsWith("/example-owner/example-app/releases/download/")
                    && path.endsWith(".apk")
                    || "release-assets.githubusercontent.com".equals(host)
                    || "objects.githubusercontent.com".equals(host));
        } catch (Exception ignored) { return false; }
    }

    public static HttpURLConnection download(String address) throws Exception {
        // Redirects are followed by hand so every hop is checked against the trusted hosts
        for (int redirect = 0; redirect < 6; redirect++) {
            if (!trustedDownload(address)) throw new IOException("Untrusted download server");
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "ExampleJournal Android");
            int response = connection.getResponseCode();
            if (response == 200) return connection;
            // The Location header is read before the connection is released.
            String next = connection.getHeaderField("Location");
            connection.disconnect();
            if (response != 301 && response != 302 && response != 303 && response != 307 && response != 308)
                throw new IOException("Download response " + response);
            if (next == null) throw new IOException("Missing download redirect");
            // Resolves a relative Location against the current address, so a path-only value keeps
            // the current host; the next pass checks the result.
            address = new URL(new URL(address), next).toString();
        }
        throw new IOException("Too many download redirects");
    }

    /**
     * Any status other than 200 throws; the body is read in 8 KiB chunks, and the finally block
     * disconnects in every case.
     */
    public static JSONObject json(String address) throws Exception {
        HttpURLConnection connection = open(address);
        try {
            if (connection.getResponseCode() != 200)
                throw new IOException("Server response " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checks for interruption between chunks, so a stopped job thread gives up
                    // with an InterruptedIOException.
                    if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
                    bytes.write(buffer, 0, read);
                    // The check follows each write, so the buffer can reach up to 4,008,192 bytes
                    // before the throw.
                    if (bytes.size() > 4_000_000) throw new IOException("Report too large");
                }
                // Decodes the bytes as UTF-8 before parsing.
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
}
