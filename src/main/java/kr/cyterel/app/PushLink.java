/*
 * Registers the device's push token and receives data messages. sync blocks until the token is
 * ready, then posts the device id, token and platform as JSON and reads only the reply code.
 * onMessageReceived reads title, body and href from the data map. When MainActivity is resumed and
 * still referenced, it hands the note to the page on the UI thread and falls back to a system
 * notification if the page declines; otherwise it notifies at once. Tapping that notification
 * starts MainActivity with the href as its path extra.
 */
package kr.cyterel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Push messages. sync registers this tablet's push token with the service. A pushed message
 * (title, body, href, senderType) shows in the page while MainActivity is in front, else as a
 * system notification whose tap opens its path.
 */
public final class PushLink extends FirebaseMessagingService {

    private static final String REGISTER = MainActivity.API_BASE + "/push/register";
    private static final String CHANNEL = "pm_push";

    /** Posts {"deviceId","token","platform"}; runs on the caller's thread, never the UI thread. */
    static void sync(Context context) {
        HttpURLConnection connection = null;
        try {
            // Tasks.await blocks this thread until the token task ends and throws if it fails,
            // which ends sync through the catch below.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            JSONObject body = new JSONObject();
            body.put("deviceId", DeviceId.ensure(context));
            body.put("token", token);
            body.put("platform", "android");
            connection = (HttpURLConnection) new URL(REGISTER).openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the exchange; its value is not checked.
            connection.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body = data.get("body");
        String href = data.get("href");
        // Firebase calls this off the main thread, which is why the page call is posted with
        // runOnUiThread; the weak reference may already be cleared.
        WeakReference<MainActivity> ref = MainActivity.current;
        MainActivity host = ref == null ? null : ref.get();
        if (MainActivity.resumed && host != null) {
            host.runOnUiThread(() -> {
                // false from showLiveNote means the page did not take the note, so the same
                // message falls back to a system notification.
                if (!host.showLiveNote(title, body, href, data.get("senderType"))) notify(title, body, href);
            });
            return;
        }
        notify(title, body, href);
    }

    private void notify(String title, String body, String href) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one with an existing id does not add a second,
        // so it is done on every message.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "알림", NotificationManager.IMPORTANCE_HIGH));
        }
        // The millisecond clock cut to int is both the notification id and the PendingIntent
        // request code, so messages at different times keep separate entries and separate tap
        // extras.
        int id = (int) System.currentTimeMillis();
        // NEW_TASK is required to start an activity from a service context.
        Intent open = new Intent(this, MainActivity.class).putExtra("path", href)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent, and API 31 and
        // later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        PendingIntent tap = PendingIntent.getActivity(this, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A missing title falls back to a fixed app title; a null body just leaves the text empty.
        manager.notify(id, new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title == null ? "폰매칭" : title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build());
    }
}
