/*
 * Checks a remote release manifest for a newer build of the running app, offers it in a dialog,
 * downloads the package to the cache directory, verifies it and hands it to the system installer.
 * check runs latest on a worker thread and posts the result to the UI thread. Accepting the dialog
 * calls download, which writes a partial file on another thread, runs verify, renames the file to
 * its final name and then calls install. The static busy flag is set before a check and cleared on
 * the UI thread, so overlapping checks are dropped. install reads the same cache file name that
 * download writes.
 */
package mm.futurecode.sportsjournal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONObject;

public final class AppUpdate {
    /**
     * Set while a check is in flight and cleared on the UI thread once its result or failure is
     * handled; a second check call in that window returns at once.
     */
    static boolean busy;
    /**
     * Uses the long version code on API 28 and later and the int field before that, so both
     * branches compare as long.
     */
    static long version(PackageInfo info) { return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; }
    /**
     * Returns the manifest only when it names this package and a higher version code, for example
     * installed 41 and manifest 42. Returns null for an equal or lower code or for another
     * package. Does network I/O, so callers run it off the main thread as check does.
     */
    public static JSONObject latest(Context c) throws Exception {
        JSONObject latest = Net.json(Policy.MANIFEST);
        PackageInfo installed = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        if (!c.getPackageName().equals(latest.optString("packageName")) || latest.optLong("versionCode") <= version(installed))
            return null;
        // Validation comes after the version test, so a malformed entry only throws when it would
        // actually be offered: a disallowed package URL, a digest that is not 64 hex characters,
        // or an empty version name.
        if (!Policy.trustedApk(latest.optString("apkUrl")) || !latest.optString("sha256").matches("[a-fA-F0-9]{64}") || latest.optString("versionName").isEmpty())
            throw new IOException("Invalid update information");
        return latest;
    }

    /**
     * manual decides whether the up-to-date and failure outcomes show a message; automatic runs
     * stay silent and are throttled below.
     */
    public static void check(MainActivity activity, boolean manual) {
        if (busy) return;
        busy = true;
        new Thread(() -> {
            try {
                JSONObject latest = latest(activity);
                activity.runOnUiThread(() -> {
                    busy = false;
                    // The activity may have closed while the network call ran, and showing a
                    // dialog on it would fail, so the result is dropped.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (latest == null) {
                        if (manual) activity.msg("နောက်ဆုံး App ဗားရှင်းကို အသုံးပြုနေပါတယ်။");
                        return;
                    }
                    long latestCode = latest.optLong("versionCode");
                    SharedPreferences memory = activity.getSharedPreferences("update_prompt", Context.MODE_PRIVATE);
                    long now = System.currentTimeMillis();
                    // Automatic checks show the same version at most once every six hours
                    if (!manual && memory.getLong("version", 0) == latestCode
                            && now - memory.getLong("shown", 0) < 6L * 60L * 60L * 1000L) return;
                    // Recorded before the dialog appears, so choosing the negative button still
                    // starts the six-hour quiet period for this version.
                    memory.edit().putLong("version", latestCode).putLong("shown", now).apply();
                    new AlertDialog.Builder(activity)
                        .setTitle("App Update " + latest.optString("versionName"))
                        .setMessage("ဂိုးဇုံ အားကစားဂျာနယ် ဗားရှင်းအသစ် ရပါပြီ။\n\n"
                            + latest.optString("releaseNotes", "")
                            + "\n\nUpdate နှိပ်ပြီး Download ယူနိုင်ပါသည်။ Android Install ခလုတ်ကို အတည်ပြုပေးပါ။")
                        .setPositiveButton("Update လုပ်မယ်", (d, w) -> download(activity, latest))
                        .setNegativeButton("နောက်မှ", null)
                        .show();
                });
            } catch (Exception e) {
                // Any failure, including a rejected manifest, clears busy so later checks can run;
                // only manual checks report it.
                activity.runOnUiThread(() -> { busy = false; if (manual) activity.msg("Update စစ်မရပါ။ အင်တာနက်စစ်ပြီး ပြန်ကြိုးစားပါ။"); });
            }
        }, "AppVersion").start();
    }

    /**
     * On API 28 and later prefers the signers from signingInfo; falls back to the older signatures
     * array when signingInfo is absent or on earlier versions.
     */
    static Signature[] certificates(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 && info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : info.signatures;
    }
    /**
     * Throws unless all of these hold: the file matches the manifest digest, compared ignoring
     * case; the archive parses as this package with exactly the manifest's version code; that code
     * exceeds the installed one; and its signers match the installed signers.
     */
    @SuppressWarnings("deprecation")
    static void verify(Context context, File apk, JSONObject manifest) throws Exception {
        String actual = Policy.hash(java.nio.file.Files.readAllBytes(apk.toPath()));
        if (!actual.equalsIgnoreCase(manifest.getString("sha256"))) throw new IOException("Update checksum mismatch");
        // GET_SIGNATURES fills the older field and GET_SIGNING_CERTIFICATES fills signingInfo on
        // API 28 and later, which is what certificates reads.
        int flags = PackageManager.GET_SIGNATURES | (Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0);
        PackageManager pm = context.getPackageManager();
        PackageInfo update = pm.getPackageArchiveInfo(apk.getPath(), flags);
        PackageInfo current = pm.getPackageInfo(context.getPackageName(), flags);
        if (update == null || !context.getPackageName().equals(update.packageName)
                || version(update) != manifest.getLong("versionCode") || version(update) <= version(current))
            throw new IOException("Unexpected app version");
        // The downloaded APK must be signed by exactly the installed app's signers
        Signature[] updateSigners = certificates(update), installedSigners = certificates(current);
        // A null on either side is rejected; the lengths must match and each update signer must
        // appear among the installed ones.
        if (updateSigners == null || installedSigners == null || updateSigners.length != installedSigners.length)
            throw new IOException("Signing key mismatch");
        for (Signature signed : updateSigners)
            if (!Arrays.asList(installedSigners).contains(signed)) throw new IOException("Signing key mismatch");
    }

    /**
     * Writes to a .part file first and renames it to the final name only after verify succeeds, so
     * install never finds an unchecked file under that name; on any failure the partial file is
     * deleted.
     */
    static void download(MainActivity activity, JSONObject manifest) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Update Download လုပ်နေပါတယ်…");
        // The dialog stays up until the worker thread dismisses it on success or failure.
        progress.setCancelable(false);
        progress.show();
        new Thread(() -> {
            File temporary = new File(activity.getCacheDir(), "journal-update.part");
            File apk = new File(activity.getCacheDir(), "journal-update.apk");
            try {
                // Net.download follows redirects itself and returns an open connection only once a
                // 200 response arrives.
                HttpURLConnection connection = Net.download(manifest.getString("apkUrl"));
                try {
                    if (connection.getResponseCode() != 200) throw new IOException("Download failed");
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(temporary)) {
                        byte[] buffer = new byte[16 * 1024]; int total = 0, read;
                        while ((read = input.read(buffer)) != -1) {
                            // Aborts once more than 80,000,000 bytes have arrived; with full 16
                            // KiB reads, the 4,883rd read brings the total to 80,003,072 and
                            // throws.
                            total += read; if (total > 80_000_000) throw new IOException("App size limit");
                            output.write(buffer, 0, read);
                        }
                    }
                } finally { connection.disconnect(); }
                // Runs after try-with-resources has closed the output stream and the connection is
                // released, so the digest covers the complete file.
                verify(activity, temporary, manifest);
                // An older download under the final name must be removed before the rename; if it
                // cannot be removed, the update stops instead of installing the stale file.
                if (apk.exists() && !apk.delete()) throw new IOException("Old download locked");
                if (!temporary.renameTo(apk)) throw new IOException("Cannot save update");
                // Install proceeds only while the activity is alive; otherwise the verified file
                // stays in the cache for a later install call.
                activity.runOnUiThread(() -> { if (!activity.isFinishing()) { progress.dismiss(); install(activity); } });
            } catch (Exception e) {
                temporary.delete();
                // The signing failure is picked out by its exception message so the user gets a
                // specific warning; all other failures share one generic message.
                activity.runOnUiThread(() -> { if (!activity.isFinishing()) { progress.dismiss(); activity.msg(e.getMessage() != null && e.getMessage().contains("Signing key mismatch") ? "ဖုန်းထဲက App နှင့် update ၏ signing key မတူပါ။ App ကို မဖျက်မီ မူလ version ကို စစ်ဆေးပါ။" : "Update Download မပြီးပါ။ အင်တာနက်နှင့် download ဖိုင်ကို စစ်ပြီး ပြန်ကြိုးစားပါ။"); } });
            }
        }, "DownloadUpdate").start();
    }

    /**
     * Without install permission, sends the user to this app's unknown-sources settings with
     * request code 401 and returns; another call is needed to continue once permission is granted.
     */
    public static void install(MainActivity activity) {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                .setTitle("Update တင်ခွင့် ဖွင့်ရန်")
                .setMessage("Settings ထဲမှာ Allow from this source ကို ဖွင့်ပြီး App ထဲ ပြန်လာပါ။")
                .setPositiveButton("Settings ဖွင့်မယ်", (d, w) -> activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), 401))
                .setNegativeButton("နောက်မှ", null)
                .show();
            return;
        }
        File apk = new File(activity.getCacheDir(), "journal-update.apk");
        // Returns silently when no verified file has been saved.
        if (!apk.exists()) return;
        Uri address = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(address, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI is passed both as data with the read-grant flag and as clip data, so the
        // installer receives read access to it.
        intent.setClipData(ClipData.newRawUri("App update", address));
        try { activity.startActivity(intent); }
        catch (Exception e) { activity.msg("Installer ကို ဖွင့်မရပါ။"); }
    }
}
