package kr.cyterel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

import org.json.JSONObject;

/**
 * The app's preferences and the random id that names this tablet to the service. The id is made
 * once and kept in the preferences.
 */
final class DeviceId {

    private DeviceId() {}

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("pm_app", Context.MODE_PRIVATE);
    }

    static synchronized String ensure(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** The installed versionName, "" when it cannot be read. */
    static String appVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** For example {"deviceId":"…","platform":"android","model":"SM-X200","os":"14","appVersion":"1.0"}. */
    static String infoJson(Context context) {
        JSONObject out = new JSONObject();
        try {
            out.put("deviceId", ensure(context));
            out.put("platform", "android");
            out.put("model", Build.MODEL);
            out.put("os", Build.VERSION.RELEASE);
            out.put("appVersion", appVersion(context));
        } catch (Exception ignored) { }
        return out.toString();
    }
}
