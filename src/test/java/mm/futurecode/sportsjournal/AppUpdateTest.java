/*
 * Tests the update flow against the folder that JournalServer serves. The automatic check on start
 * offers version 2.0, pressing Update downloads and verifies the archive, and the install
 * permission dialog sends the user to settings. Returning with permission starts the installer on
 * UpdateProvider's URI. The other tests spoil the digest, the signer, the version or the link, and
 * check the six-hour gap between offers. press, manualCheck and updateUntilSettings are shared
 * with StartExample; they drive the latest dialog and wait through Host.await for AppUpdate.busy
 * or for a dialog to change.
 */
package mm.futurecode.sportsjournal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public final Host.Served served = new Host.Served();

    /**
     * Runs after the rule has started the server. It gives the downloaded journal-update.part the
     * same signer as the installed app, so the signer check passes unless a test changes the
     * installed signer afterwards.
     */
    @Before
    public void setUp() throws Exception { Host.signWith(app); }

    /** Presses the latest dialog's positive button and waits until the given state. */
    static void press(java.util.function.BooleanSupplier until) throws Exception {
        // Needs an AlertDialog to be showing; the click runs that button's listener at once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Host.await returns quietly after ten seconds even if the state never comes, so callers
        // assert the outcome themselves.
        Host.await(until);
    }

    static void manualCheck(MainActivity activity) throws Exception {
        // Menu item 1 is the one onOptionsItemSelected sends to AppUpdate.check(this, true), the
        // manual check that also reports "up to date" and failures by toast.
        shadowOf(activity).clickMenuItem(1);
        Host.await(() -> !AppUpdate.busy);
    }

    /** Presses Update, waits for the install permission dialog and presses its Settings button. */
    static Intent updateUntilSettings(MainActivity activity) throws Exception {
        // The first press starts the download and verification. When they finish, the latest
        // dialog becomes the install permission one, whose positive button reads "Settings…". That
        // happens because start set canRequestPackageInstalls to false.
        press(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().startsWith("Settings"));
        // Drops the activities started so far, so the intent read below is the one the Settings
        // button starts.
        shadowOf(activity).clearNextStartedActivities();
        // The Settings button starts its activity during the click itself, so one idle of the
        // looper is enough.
        press(() -> true);
        // The caller hands this intent back through receiveResult, so the activity receives the
        // request code it used.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void newerVersionIsOfferedDownloadedVerifiedAndInstalledAfterPermission() throws Exception {
        Host.publish(served.site, "latest.json", Host.latest());
        MainActivity activity = MainActivityTest.start(null).get();
        assertEquals("App Update 2.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Intent settings = updateUntilSettings(activity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Allows installs before returning from settings. onActivityResult gets request 401 and
        // calls AppUpdate.install again, which now starts the installer instead of asking.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, 0, null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The authority is the package name plus ".updates", the one UpdateProvider answers on its
        // /update.apk path.
        assertEquals("content://mm.futurecode.sportsjournal.updates/update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(installer.getData()));
        try (InputStream apk = app.getContentResolver().openInputStream(installer.getData())) {
            // The bytes read through the provider must equal the built archive, so the cached copy
            // is the verified download unchanged.
            assertArrayEquals(Files.readAllBytes(Path.of("target/update.apk")), apk.readAllBytes());
        }
    }

    @Test
    public void badDigestOrSignerIsRefusedAndThePartFileDeleted() throws Exception {
        // Replaces the published sha256 with a value the test expects to be refused. Pressing
        // Update must then end in the download failure toast with no part file left.
        Host.publish(served.site, "latest.json", Host.latest().put("sha256", "0".repeat(64)));
        MainActivity activity = MainActivityTest.start(null).get();
        press(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Update Download မပြီးပါ။ အင်တာနက်နှင့် download ဖိုင်ကို စစ်ပြီး ပြန်ကြိုးစားပါ။", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getCacheDir(), "journal-update.part").exists());
        Host.publish(served.site, "latest.json", Host.latest());
        // Gives the installed app another certificate, so the downloaded archive, still signed as
        // signWith set it, no longer matches.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0102") };
        manualCheck(activity);
        // The count is 2 because the digest failure's toast is still counted; the new one is the
        // signing key message.
        press(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("ဖုန်းထဲက App နှင့် update ၏ signing key မတူပါ။ App ကို မဖျက်မီ မူလ version ကို စစ်ဆေးပါ။", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getCacheDir(), "journal-update.part").exists());
        // After a signer mismatch, neither the partial download nor a finished apk may remain in
        // the cache.
        assertFalse(new File(activity.getCacheDir(), "journal-update.apk").exists());
    }

    @Test
    public void noOfferForAnOlderVersionABadLinkOrTheSameVersionWithinSixHours() throws Exception {
        // versionCode 1 is expected to count as no newer release, so the manual check only reports
        // the up-to-date toast.
        Host.publish(served.site, "latest.json", Host.latest().put("versionCode", 1));
        MainActivity activity = MainActivityTest.start(null).get();
        manualCheck(activity);
        assertEquals("နောက်ဆုံး App ဗားရှင်းကို အသုံးပြုနေပါတယ်။", ShadowToast.getTextOfLatestToast());
        // An apkUrl on another host is expected to fail the check with the same toast as a network
        // error. Neither check may open a dialog, which the next line checks.
        Host.publish(served.site, "latest.json", Host.latest().put("apkUrl", "https://example.org/example-owner/journal.apk"));
        manualCheck(activity);
        assertEquals("Update စစ်မရပါ။ အင်တာနက်စစ်ပြီး ပြန်ကြိုးစားပါ။", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Host.publish(served.site, "latest.json", Host.latest());
        // The first start after a valid manifest offers the update and records when the offer was
        // shown.
        MainActivityTest.start(null);
        AlertDialog offered = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App Update 2.0", shadowOf(offered).getTitle());
        // A second start within six hours shows no new dialog, so the latest one is still the same
        // object.
        MainActivityTest.start(null);
        assertSame(offered, ShadowAlertDialog.getLatestAlertDialog());
        // Moves the recorded "shown" time seven hours back, past the six-hour gap, so the next
        // start offers again. commit writes at once, before that start reads it.
        app.getSharedPreferences("update_prompt", 0).edit().putLong("shown", System.currentTimeMillis() - 7 * 3600_000L).commit();
        MainActivityTest.start(null);
        assertNotSame(offered, ShadowAlertDialog.getLatestAlertDialog());
    }
}
