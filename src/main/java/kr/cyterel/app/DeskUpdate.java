/*
 * Checks in the background whether a newer app version is published and, if so, offers a dialog
 * whose positive button opens the download URL. check starts a thread that fetches the version
 * JSON, compares it with the installed versionName through newer, and posts offer to the UI thread
 * only while the activity is still referenced. offer then skips an activity that is finishing.
 * Exceptions, non-200 replies and equal or older versions all end the check without a word.
 */
package kr.cyterel.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the service for the latest app version, for example {"version":"1.1","url":"https://…"},
 * and offers its download when it is newer than the installed one. Up to date or unreachable says
 * nothing.
 */
final class DeskUpdate {

    private static final String LATEST = MainActivity.API_BASE + "/app/version?platform=android";

    private DeskUpdate() {}

    static void check(MainActivity activity) {
        Context context = activity.getApplicationContext();
        // The activity is held weakly so the thread never keeps it alive; the application context
        // outlives it and serves the version lookup.
        WeakReference<MainActivity> host = new WeakReference<>(activity);
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(LATEST).openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                // Any status other than 200 ends the check here.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                JSONObject latest = new JSONObject(MainActivity.readText(connection.getInputStream()));
                // Missing fields become empty strings; an empty version splits to one part of
                // value 0, and 0 is never newer than any installed version.
                String version = latest.optString("version", "");
                String url = latest.optString("url", "");
                if (!newer(version, DeviceId.appVersion(context))) return;
                MainActivity shown = host.get();
                // If the activity was collected while the request ran, the offer is dropped.
                if (shown != null) shown.runOnUiThread(() -> offer(shown, version, url));
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "pm-update").start();
    }

    private static void offer(MainActivity activity, String version, String url) {
        // The reply can arrive after the user has left, so a finishing activity gets no dialog.
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
            .setTitle("새 버전이 있어요")
            .setMessage("앱 " + version + " 버전을 받아 설치해 주세요.")
            .setPositiveButton("받기", (dialog, which) -> {
                try {
                    // When no app can open the URL, the tap does nothing.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) { }
            })
            .setNegativeButton("나중에", null)
            .show();
    }

    /** Compares dotted numbers part by part, so "1.10" is newer than "1.9"; a missing part is 0. */
    private static boolean newer(String latest, String installed) {
        String[] left = latest.split("\\.");
        String[] right = installed.split("\\.");
        // Example: 1.10 against 1.9 compares 1 with 1, then 10 with 9, and returns true; 1.1
        // against 1.1.0 treats the missing third part as 0 and returns false.
        for (int index = 0; index < Math.max(left.length, right.length); index++) {
            int a = index < left.length ? number(left[index]) : 0;
            int b = index < right.length ? number(right[index]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    private static int number(String part) {
        // Non-digits are stripped, so "2-beta" counts as 2, "1b2" as 12 and "rc" as 0; a digit run
        // too long for int throws, which check's catch swallows.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
