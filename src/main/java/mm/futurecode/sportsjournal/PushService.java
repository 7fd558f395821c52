/*
 * Receives push messages on a subscribed topic and turns valid morning or evening messages dated
 * today into at most one notification per slot per day. onNewToken resubscribes to the topic. A
 * message is dropped when its slot or date fails the check, when notification permission or app
 * notifications are off, or when its title or body is missing or too long. An untrusted route is
 * replaced by the home page.
 */
package mm.futurecode.sportsjournal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class PushService extends FirebaseMessagingService {
    public static void subscribe(Context context) {
        // The topic name comes from a string resource.
        FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.push_topic));
    }

    @Override public void onNewToken(String token) { subscribe(this); }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String slot = data.get("slot"), date = data.get("date"), route = data.get("route");
        // date must equal Policy.today(), the current Asia/Yangon date, so a message that arrives
        // after local midnight is ignored.
        if (!("morning".equals(slot) || "evening".equals(slot)) || !Policy.today().equals(date)) return;
        // A missing route also fails the check and falls back to the home page.
        if (!Policy.trustedPage(route)) route = Policy.HOME;
        // On API 33 and later, posting needs the runtime permission; without it the message is
        // ignored and not marked seen.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
            return;

        // Each slot is shown at most once per day
        SharedPreferences memory = getSharedPreferences("push_seen", MODE_PRIVATE);
        // Joining date and slot keeps morning and evening of the same day tracked separately.
        String key = date + ":" + slot;
        // The lock makes the seen check and the later mark one step within this process, so two
        // deliveries for the same slot cannot both notify.
        synchronized (PushService.class) {
            if (memory.getBoolean(key, false)) return;
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (!manager.areNotificationsEnabled()) return;
            ContentNotifier.channels(this);
            Intent open = new Intent(this, MainActivity.class)
                    .putExtra("route", route)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 201 or 202 keeps the morning and evening PendingIntents distinct;
            // FLAG_UPDATE_CURRENT puts the new route extra on a reused one.
            PendingIntent destination = PendingIntent.getActivity(this,
                    "morning".equals(slot) ? 201 : 202, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            String title = data.get("title"), body = data.get("body");
            // Invalid text returns before the key is stored, so a later valid message for the same
            // slot can still show.
            if (title == null || title.isEmpty() || title.length() > 120
                    || body == null || body.isEmpty() || body.length() > 500) return;
            Notification notice = new Notification.Builder(this, "football_daily")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(destination)
                    .setAutoCancel(true)
                    .build();
            // Reusing ID 201 or 202 replaces any notification still shown for that slot.
            manager.notify("morning".equals(slot) ? 201 : 202, notice);
            // The slot is marked seen only after notify has been called.
            memory.edit().putBoolean(key, true).apply();
        }
    }
}
