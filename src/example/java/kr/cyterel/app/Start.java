/*
 * Runs the app once under Robolectric and prints what it did. It registers canned responses for
 * the site settings, the splash image, the version check and an APK download, and scripts the
 * output a Phone gives for a few shell commands. It then launches MainActivity and prints the
 * loaded URL, the last script, and the bridge's info and permissions. It waits for the update
 * dialog and prints the splash width. Only with the phone property set does it call openOnPhone,
 * wait for a final USB phase and print the commands the phone ran.
 */
package kr.cyterel.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import kr.cyterel.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: Robolectric, as Android would, launches MainActivity with the
 * launcher intent (Harness.start) while the server stand-in serves, and this prints what the app
 * did. With -Dphone=true the phone stand-in is plugged in and the page's PMApp.openOnPhone call
 * runs on it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends Harness {
    @Test public void run() throws Exception {
        // Zero bytes whose length is spliced into the scripted install command below, so the
        // download and the expected command agree on size.
        byte[] apk = new byte[4096];
        servers
            .serve("https://api.pm-service.example/api/system/site", "{\"splashUrl\":\"/img/splash.png\"}")
            .serve("https://web.pm-service.example/img/splash.png", png(320, 480))
            .serve("https://api.pm-service.example/api/app/version", "{\"version\":\"1.1\",\"url\":\"https://web.pm-service.example/app.apk\"}")
            .serve("https://match-server.example/api/connector/download/android", apk);
        // Each answer pairs a shell command with the text the phone returns; the battery text uses
        // the key: number lines that BatteryDump reads.
        Phone phone = new Phone()
            .answer("cmd package install -r -t -d -S " + apk.length, "Success")
            .answer("dumpsys battery", "  level: 76\n  voltage: 3951\n  temperature: 288\n")
            .answer("cmd phone get-imei 0", "Device IMEI:356938035643809")
            .answer("getprop ro.serialno", "R58N12ABCD");
        // Boolean.getBoolean reads a JVM system property, so this needs -Dphone=true and not an
        // environment variable.
        if (Boolean.getBoolean("phone")) phone.plugIn(app, true);

        start();
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("script: " + shadowOf(web).getLastEvaluatedJavascript());
        System.out.println("PMApp.info(): " + bridge.info());
        System.out.println("PMApp.permissions(): " + bridge.permissions());
        // Child 0 of the root is the WebView, as Harness.start takes it, and child 1 is the splash
        // image.
        ImageView splashView = (ImageView) root().getChildAt(1);
        // Up to 100 rounds of 50 ms, about five seconds; the update dialog is posted from a
        // background thread, so each round sleeps and then idles the main looper.
        for (int wait = 0; wait < 100 && ShadowDialog.getLatestDialog() == null; wait++) idle();
        // A served 320 by 480 image replaces the bundled splash, so 320 shows that the site fetch
        // got through.
        System.out.println("splash width: " + ((BitmapDrawable) splashView.getDrawable()).getBitmap().getWidth());
        System.out.println("update offered: " + (ShadowDialog.getLatestDialog() != null));
        if (!Boolean.getBoolean("phone")) return;
        bridge.openOnPhone("https://web.pm-service.example/c/DEMO42");
        // Up to 400 rounds, about 20 seconds, until the status JSON reports one of the phases
        // opened, failed, noapk or auth.
        for (int wait = 0; wait < 400 && !bridge.usbStatus().matches(".*\"phase\":\"(opened|failed|noapk|auth)\".*"); wait++) idle();
        System.out.println("PMApp.usbStatus(): " + bridge.usbStatus());
        System.out.println("the phone ran " + phone.commands().size() + " commands, the last: "
            + phone.commands().get(phone.commands().size() - 1));
    }

    /**
     * The sleep gives background threads real time, and idling then runs whatever they posted to
     * the paused main looper.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
