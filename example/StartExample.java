/*
 * The README's start example: Robolectric starts the app from its manifest as Android would,
 * stubs.JournalServer serves a folder in place of the app's server and the release host, and
 * what the user would see is printed as the user goes through each job.
 */
package mm.futurecode.sportsjournal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs with Robolectric, so the manifest's JournalApp, MainActivity, UpdateProvider and services
 * are what the printed steps exercise.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * The rule makes a fresh site folder and starts JournalServer on it before the test and stops
     * it after. served.site is only set once the rule has run, so it is used inside the test.
     */
    @Rule public final Host.Served served = new Host.Served();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notices = app.getSystemService(NotificationManager.class);

    private void show(String what, Object text) { System.out.println(what + ": " + text); }

    /**
     * Reads the notification posted under this id and prints its title, its text and the route
     * extra of the intent it opens; a notification must already exist under that id.
     */
    private void showNotice(int id) {
        Notification notice = shadowOf(notices).getNotification(id);
        show("Notification", notice.extras.getString(Notification.EXTRA_TITLE) + " / " + notice.extras.getString(Notification.EXTRA_TEXT)
                + " -> " + shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("route"));
    }

    @Test
    public void start() throws Exception {
        // Both files are published before the activity starts, because onCreate runs the automatic
        // update check at once and the job later reads today.json.
        Host.publish(served.site, "latest.json", Host.latest());
        Host.publish(served.site, "today.json", JournalJobTest.report(Policy.today(), 2, Policy.HOME + "today"));
        // Done before start, so the installed app and the downloaded archive report the same
        // certificate and verification passes.
        Host.signWith(app);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // start waits until AppUpdate is no longer busy, so the update offer dialog is already the
        // latest one read below.
        ActivityController<MainActivity> controller = MainActivityTest.start(null);
        MainActivity activity = controller.get();
        show("WebView", MainActivityTest.page(controller));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        show("Dialog", shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        // Presses Update, waits for the install permission dialog and presses Settings; the intent
        // returned is the settings screen started for a result.
        Intent settings = AppUpdateTest.updateUntilSettings(activity);
        show("Dialog", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        show("Opens", settings.getAction() + " " + settings.getDataString());
        // The user allows installs in settings; receiveResult then delivers request 401, and
        // AppUpdate.install starts the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, 0, null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        // Opens the installer's content URI through UpdateProvider to print the size of the
        // verified archive it serves.
        try (InputStream apk = app.getContentResolver().openInputStream(installer.getData())) {
            show("Installer", installer.getDataString() + " " + installer.getType() + ", " + apk.readAllBytes().length + " bytes");
        }

        // An evening push message delivered through Firebase's receiver; the notification is
        // posted later on the main looper, hence the wait.
        PushServiceTest.deliver(app, PushServiceTest.message("evening", Policy.today(), Policy.HOME + "match/3", "ညနေခင်း ပွဲရလဒ်", "ရန်ကုန် ၂ - ၁ မန္တလေး"));
        Host.await(() -> shadowOf(notices).getNotification(202) != null);
        showNotice(202);
        // Handing the notification's saved intent to newIntent acts like tapping it: onNewIntent
        // loads its route when trusted.
        controller.newIntent(shadowOf(shadowOf(notices).getNotification(202).contentIntent).getSavedIntent());
        show("WebView", MainActivityTest.page(controller));

        // Today's two-item report is turned into notification 203 by one run of the job.
        JournalJobTest.run(app);
        showNotice(203);
    }
}
