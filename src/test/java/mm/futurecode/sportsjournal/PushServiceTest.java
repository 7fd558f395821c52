/*
 * Tests PushService in two ways: deliver sends a broadcast through Firebase's receiver, which
 * binds to a created PushService, while receive calls onMessageReceived directly. The tests check
 * that a morning message posts notification 201 opening MainActivity on its route. They check that
 * bad dates, slots, titles or bodies, and disabled or denied notifications, post nothing. They
 * also check that a second evening message on the same day is dropped while an untrusted route
 * opens home. message builds the intent both paths use.
 */
package mm.futurecode.sportsjournal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Before
    public void allowNotifications() { shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS"); }

    /**
     * The message id joins all the fields, so different test messages get different ids.
     */
    static Intent message(String slot, String date, String route, String title, String body) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", slot + date + title + body)
                .putExtra("slot", slot).putExtra("date", date).putExtra("title", title).putExtra("body", body);
        // The route extra is left out when route is null, so such messages carry no route at all.
        return route == null ? intent : intent.putExtra("route", route);
    }

    /**
     * Delivers the message as Google Play services does: a broadcast to Firebase's receiver, which
     * binds to the service; Robolectric hands it the binder of the created PushService.
     */
    static void deliver(Application app, Intent message) {
        // The MESSAGING_EVENT action is the one Firebase uses to reach the app's messaging
        // service.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // When Firebase's receiver binds to PushService, Robolectric hands it this created
        // service's binder, since no real binding happens here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class),
                Robolectric.buildService(PushService.class, event).create().get().onBind(event));
        // The explicit class name sends the broadcast straight to Firebase's receiver in the
        // merged manifest.
        app.sendBroadcast(message.setClassName(app, "com.google.firebase.iid.FirebaseInstanceIdReceiver"));
    }

    @Test
    public void morningMessageBecomesANotificationOpeningItsRoute() throws Exception {
        deliver(app, message("morning", Policy.today(), Policy.HOME + "match/9", "မနက်ခင်း", "သတင်း"));
        // The notification is posted after the broadcast and binding are processed, so the looper
        // is run until it appears.
        Host.await(() -> shadowOf(manager).size() > 0);
        Notification notice = shadowOf(manager).getNotification(201);
        assertEquals("မနက်ခင်း", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("သတင်း", notice.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Policy.HOME + "match/9", open.getStringExtra("route"));
    }

    private void receive(Intent message) {
        // Builds the RemoteMessage from the intent's extras, skipping the broadcast path.
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(message.getExtras()));
    }

    @Test
    public void invalidMessagesGiveNoNotification() {
        // Each of these must be refused: a past date, the slot "noon", an empty title, a
        // 501-character body and a 121-character title.
        receive(message("morning", "2001-01-01", null, "t", "b"));
        receive(message("noon", Policy.today(), null, "t", "b"));
        receive(message("morning", Policy.today(), null, "", "b"));
        receive(message("morning", Policy.today(), null, "t", "b".repeat(501)));
        receive(message("morning", Policy.today(), null, "t".repeat(121), "b"));
        // Refused while notifications are turned off, then while the permission is denied; neither
        // may post anything.
        shadowOf(manager).setNotificationsEnabled(false);
        receive(message("evening", Policy.today(), null, "t", "b"));
        shadowOf(manager).setNotificationsEnabled(true);
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        receive(message("evening", Policy.today(), null, "t", "b"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void oneNotificationPerSlotPerDayAndUntrustedRoutesOpenHome() {
        // The first evening message today wins even with an untrusted host, whose route is
        // replaced by home; the second one in the same slot and day is dropped.
        receive(message("evening", Policy.today(), "https://journal.example.evil/sports-journal/", "first", "b"));
        receive(message("evening", Policy.today(), Policy.HOME, "second", "b"));
        assertEquals(1, shadowOf(manager).size());
        Notification notice = shadowOf(manager).getNotification(202);
        assertEquals("first", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Policy.HOME, shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("route"));
    }
}
