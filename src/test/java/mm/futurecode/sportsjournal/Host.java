package mm.futurecode.sportsjournal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.JournalServer;

/** What the device and the servers do around the app in the tests and the start example. */
final class Host {
    static final String APK_URL = "https://github.com/example-owner/example-app/releases/download/v2.0/journal-2.0.apk";

    /** A folder for stubs.JournalServer with the update's download, redirected as the release host does. */
    static Path site() throws Exception {
        Path site = Files.createTempDirectory("journal-site");
        Path release = site.resolve("github.com/example-owner/example-app/releases/download/v2.0");
        Files.createDirectories(release);
        Files.writeString(release.resolve("journal-2.0.apk.302"), "https://release-assets.githubusercontent.com/journal-2.0.apk");
        Files.createDirectories(site.resolve("release-assets.githubusercontent.com"));
        Files.copy(Path.of("target/update.apk"), site.resolve("release-assets.githubusercontent.com/journal-2.0.apk"));
        Files.createDirectories(site.resolve("journal.example/sports-journal/android"));
        return site;
    }

    /** Serves a new site() with stubs.JournalServer for one test. */
    static final class Served extends ExternalResource {
        Path site;
        private JournalServer server;

        @Override protected void before() throws Throwable { server = new JournalServer(site = site()); }
        @Override protected void after() { server.close(); }
    }

    static void publish(Path site, String file, JSONObject json) throws Exception {
        Files.writeString(site.resolve("journal.example/sports-journal/android/" + file), json.toString());
    }

    /** The release manifest of target/update.apk, as the server publishes it. */
    static JSONObject latest() throws Exception {
        return new JSONObject().put("packageName", "mm.futurecode.sportsjournal").put("versionCode", 2)
                .put("versionName", "2.0").put("apkUrl", APK_URL).put("releaseNotes", "ဇယားအသစ်")
                .put("sha256", Policy.hash(Files.readAllBytes(Path.of("target/update.apk"))));
    }

    /**
     * Makes the installed app report the certificate that signed target/update.apk. Robolectric
     * cannot collect an archive's certificates (Android's verifier needs Android's own
     * DirectByteBuffer), so the archive's parsed info is registered with that signer for the file
     * AppUpdate downloads to.
     */
    static void signWith(Context context) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("src/test/resources/signer.p12")) { keys.load(input, "signpass".toCharArray()); }
        Signature[] signer = { new Signature(keys.getCertificate("journal").getEncoded()) };
        ShadowPackageManager manager = shadowOf(context.getPackageManager());
        manager.getInternalMutablePackageInfo(context.getPackageName()).signatures = signer;
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo("target/update.apk", 0);
        archive.signatures = signer;
        manager.setPackageArchiveInfo(new File(context.getCacheDir(), "journal-update.part").getPath(), archive);
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 400; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
    }
}
