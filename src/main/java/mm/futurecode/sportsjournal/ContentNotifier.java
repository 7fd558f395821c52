/*
 * Creates the app's notification channel, and checks today's report for the background job: a
 * report generated today with items and a link not seen before gives one notification that opens
 * the link in MainActivity. check throws on network or parse failures so the job retries.
 */
package mm.futurecode.sportsjournal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

public final class ContentNotifier {
    public static void channels(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "football_daily", "နေ့စဉ် ဘောလုံးသတင်း", NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static void check(Context context) throws Exception {
        JSONObject report = Net.json(Policy.REPORT);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        boolean enabled = manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED);
        SharedPreferences memory = context.getSharedPreferences("report_seen", Context.MODE_PRIVATE);
        String link = report.getString("link");
        if (!Policy.shouldNotify(report.getString("generated"), Policy.today(), enabled,
                report.getJSONArray("items").length(), link, memory.getString("link", null))) return;
        channels(context);
        Intent open = new Intent(context, MainActivity.class)
                .putExtra("route", Policy.trustedPage(link) ? link : Policy.HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        manager.notify(203, new Notification.Builder(context, "football_daily")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(report.getString("title"))
                .setContentIntent(PendingIntent.getActivity(context, 203, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build());
        memory.edit().putString("link", link).apply();
    }
}
