/*
 * Tests MainActivity. It covers which page loads for launch and notification intents, and what
 * onCreate sets up: the channel, the periodic job, the push topic and the permission request. It
 * also covers how clicked links are split between the WebView and outside apps, and that the menu
 * and the settings result reach AppUpdate. No site is served here, so update checks fail. start,
 * web, page and click are helpers that StartExample and the other tests also use.
 */
package mm.futurecode.sportsjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts MainActivity as the launcher does and waits for its automatic update check. */
    static ActivityController<MainActivity> start(String route) throws Exception {
        // Robolectric keeps this setting from test to test; the user has not allowed installs yet.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // The launcher intent gets a route extra only when one is given; setup() then runs the
        // activity through create, start and resume.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                route == null ? launch : launch.putExtra("route", route)).setup();
        // Waiting for the automatic update check means its dialog or toast is in place when start
        // returns.
        Host.await(() -> !AppUpdate.busy);
        return controller;
    }

    static WebView web(MainActivity activity) {
        // MainActivity's content view is its WebView, so it is the only child of the content
        // frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String page(ActivityController<MainActivity> controller) {
        // The address last passed to loadUrl, which is how open and onNewIntent choose the page.
        return shadowOf(web(controller.get())).getLastLoadedUrl();
    }

    @Test
    public void opensHomeOrATrustedRoute() throws Exception {
        assertEquals(Policy.HOME, page(start(null)));
        assertEquals(Policy.HOME + "match/7", page(start(Policy.HOME + "match/7")));
        // The test expects this address to fail Policy.trustedPage, so open falls back to the home
        // page.
        ActivityController<MainActivity> controller = start("https://journal.example/sports-journalx");
        assertEquals(Policy.HOME, page(controller));
        // A later intent goes through onNewIntent, which loads its route when trusted.
        controller.newIntent(new Intent().putExtra("route", Policy.HOME + "table"));
        assertEquals(Policy.HOME + "table", page(controller));
        // The same host over plain http is expected to be refused, so home is loaded.
        controller.newIntent(new Intent().putExtra("route", "http://journal.example/sports-journal/"));
        assertEquals(Policy.HOME, page(controller));
    }

    @Test
    public void startSetsUpChannelJobPushTopicAndPermission() throws Exception {
        MainActivity activity = start(null).get();
        assertEquals("football_daily", activity.getSystemService(NotificationManager.class).getNotificationChannels().get(0).getId());
        JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(7318);
        // The job must survive reboots and repeat every 15 minutes (15 × 60 × 1000 = 900000 ms).
        assertTrue(job.isPersisted() && job.getIntervalMillis() == 15 * 60 * 1000);
        // onCreate asks for notification permission when SDK_INT is 33 or more.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Firebase's queue of topic operations, kept under the context that Firebase first started
        // with in this JVM (Robolectric keeps Firebase's static state from test to test).
        SharedPreferences topics = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("com.google.android.gms.appid", 0);
        // The topic subscription is queued by Firebase in the background, so the test waits for
        // its entry to appear.
        Host.await(() -> topics.getString("topic_operation_queue", "").contains("S!football_daily"));
        // Host.await does not fail on timeout, so the entry is checked once more.
        assertTrue(topics.getString("topic_operation_queue", "").contains("S!football_daily"));
    }

    /**
     * A minimal main-frame GET with a gesture. MainActivity's client reads only getUrl from it.
     */
    static WebResourceRequest click(String address) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(address); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void trustedLinksStayInsideOthersOpenOutside() throws Exception {
        MainActivity activity = start(null).get();
        WebView web = web(activity);
        // false means the WebView keeps loading a trusted page itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, click(Policy.HOME + "news/1")));
        // true means the client took over and started an ACTION_VIEW for the link outside the app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, click("https://example.org/")));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/", outside.getDataString());
    }

    @Test
    public void menuRunsTheManualCheckAndReturningFromSettingsInstallsAgain() throws Exception {
        MainActivity activity = start(null).get();
        // clickMenuItem returns true because onOptionsItemSelected handled item 1. With no server,
        // the check ends in the failure toast.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        Host.await(() -> !AppUpdate.busy);
        assertEquals("Update စစ်မရပါ။ အင်တာနက်စစ်ပြီး ပြန်ကြိုးစားပါ။", ShadowToast.getTextOfLatestToast());
        // Calls onActivityResult directly with request 401. install then finds installs still not
        // allowed (start set that) and shows the permission dialog.
        activity.onActivityResult(401, 0, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update တင်ခွင့် ဖွင့်ရန်", shadowOf(dialog).getTitle());
    }
}
