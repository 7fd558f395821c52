/*
 * Holds the app's fixed server addresses and small pure helpers. These give the current date in
 * the Asia/Yangon zone, SHA-256 hex digests, a notification decision test, and URL checks for
 * in-app pages and package downloads. The URL checks parse with URI and return false on any parse
 * failure instead of throwing.
 */
package mm.futurecode.sportsjournal;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;

public final class Policy {
    public static final String ORIGIN = "https://journal.example";
    public static final String HOME = ORIGIN + "/sports-journal/";
    public static final String MANIFEST = ORIGIN + "/sports-journal/android/latest.json";
    public static final String REPORT = ORIGIN + "/sports-journal/android/today.json";

    public static String today() {
        // Locale ROOT keeps ASCII digits, and the fixed zone makes the date match the one
        // PushService compares against, whatever the device zone is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT);
        format.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Yangon"));
        return format.format(new java.util.Date());
    }

    public static String hash(byte[] value) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte octet : MessageDigest.getInstance("SHA-256").digest(value))
            text.append(String.format(java.util.Locale.ROOT, "%02x", octet & 255));
        return text.toString();
    }

    public static String hash(String value) throws Exception { return hash(value.getBytes("UTF-8")); }

    /**
     * True only when enabled, the report was generated today, it has at least one item, and its
     * link is non-empty and differs from the last one seen; passing the same link as lastSeen
     * gives false.
     */
    public static boolean shouldNotify(String generated, String today, boolean enabled,
                                       int items, String link, String lastSeen) {
        return enabled && today.equals(generated) && items > 0
                && !link.isEmpty() && !link.equals(lastSeen);
    }

    /**
     * Requires HTTPS on the default port or 443 to the app host, with a path equal to
     * /sports-journal or below /sports-journal/, so /sports-journalx is rejected.
     */
    public static boolean trustedPage(String address) {
        try {
            java.net.URI url = new java.net.URI(address);
            return "https".equals(url.getScheme())
                    && "journal.example".equals(url.getHost())
                    && (url.getPort() == -1 || url.getPort() == 443)
                    && url.getPath() != null
                    && (url.getPath().equals("/sports-journal")
                    || url.getPath().startsWith("/sports-journal/"));
        } catch (Exception ignored) { return false; }
    }

    /**
     * An opaque URI has a null path; the exception from startsWith is caught and treated as false.
     */
    public static boolean trustedApk(String address) {
        try {
            java.net.URI uri = new java.net.URI(address);
            return "https".equals(uri.getScheme()) && "github.com".equals(uri.getHost())
                && uri.getPath().startsWith("/example-owner/example-app/releases/download/")
                && uri.getPath().endsWith(".apk");
        } catch (Exception ignored) { return false; }
    }
}
