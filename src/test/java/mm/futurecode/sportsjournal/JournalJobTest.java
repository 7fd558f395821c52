/*
 * Tests JournalJob, which reads today.json from the served site and posts a notification. run
 * schedules the job, checks that JobScheduler holds it under id 7318, then builds the service and
 * calls onStartJob directly, waiting until the job reports it is finished. The tests check one
 * notification per day for today's report, none for another day or an empty list, and a reschedule
 * request when the file is missing or lacks its fields. report is shared with StartExample.
 */
package mm.futurecode.sportsjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class JournalJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    @Rule public final Host.Served served = new Host.Served();

    @Before
    public void setUp() throws Exception { shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS"); }

    /**
     * Builds a report of the shape the job reads. For example, items 3 gives the array "match 0",
     * "match 1", "match 2", alongside the date, link and title.
     */
    static JSONObject report(String generated, int items, String link) throws Exception {
        JSONArray list = new JSONArray();
        for (int item = 0; item < items; item++) list.put("match " + item);
        return new JSONObject().put("generated", generated).put("items", list).put("link", link).put("title", "ယနေ့ ပွဲစဉ်");
    }

    /** Runs the scheduled job once as JobScheduler would and waits for it to finish. */
    static ShadowJobService run(Application app) throws Exception {
        JournalJob.schedule(app);
        assertEquals(JournalJob.class.getName(), app.getSystemService(JobScheduler.class).getPendingJob(7318).getService().getClassName());
        JournalJob job = Robolectric.buildService(JournalJob.class).create().get();
        // Called as JobScheduler would call it, but with no JobParameters.
        job.onStartJob(null);
        // The job finishes off the main thread, so the looper is run until jobFinished has been
        // called.
        Host.await(() -> shadowOf(job).getIsJobFinished());
        return shadowOf(job);
    }

    @Test
    public void todaysReportGivesOneNotificationOpeningItsLink() throws Exception {
        Host.publish(served.site, "today.json", report(Policy.today(), 3, Policy.HOME + "today"));
        // A good report finishes without asking for a reschedule.
        assertFalse(run(app).getIsRescheduleNeeded());
        Notification notice = shadowOf(manager).getNotification(203);
        assertEquals("football_daily", notice.getChannelId());
        assertEquals("ယနေ့ ပွဲစဉ်", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Policy.HOME + "today", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("route"));
        // After cancelAll, a second run on the same report must post nothing, so one day's report
        // notifies only once.
        manager.cancelAll();
        run(app);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void reportOfAnotherDayOrWithoutItemsGivesNone() throws Exception {
        // A report dated on a past day, and then today's report with zero items, must both leave
        // no notification.
        Host.publish(served.site, "today.json", report("2001-01-01", 3, Policy.HOME + "old"));
        run(app);
        Host.publish(served.site, "today.json", report(Policy.today(), 0, Policy.HOME + "empty"));
        run(app);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void serverFailureAsksForARetry() throws Exception {
        // With no today.json published the server answers 404, and the job must ask to be run
        // again.
        assertTrue(run(app).getIsRescheduleNeeded());
        // A report holding only the date, without items or link, also counts as a failure to
        // retry.
        Host.publish(served.site, "today.json", new JSONObject().put("generated", Policy.today()));
        assertTrue(run(app).getIsRescheduleNeeded());
    }
}
