/*
 * Drives the USB jobs end to end: the page's calls on bridge run against Phone, whose adbd answers
 * each shell command from a table set per test, while Servers serves the connector APK. After each
 * call the test polls usbStatus until the expected last phase shows, then checks the commands the
 * phone recorded. The phone is plugged in per test and unplugged after each, so its static plugged
 * slot never carries over.
 */
package kr.cyterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import kr.cyterel.stubs.Phone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The USB jobs, from MainActivity and the page's PMApp calls, against the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UsbTest extends Harness {
    /**
     * run serves APK at this address for the job to download.
     */
    static final String CONNECTOR = "https://match-server.example/api/connector/download/android";
    /**
     * Dumps and reads the screen in one shell; Phone answers with screen's XML, one output per
     * call in order, the last repeating.
     */
    static final String DUMP = "sh -c 'uiautomator dump /sdcard/pm-ui.xml >/dev/null 2>&1; cat /sdcard/pm-ui.xml'";
    /**
     * Its answer decides between the device-owner wipe and tapping through Settings.
     */
    static final String OWNER = "dpm set-device-owner --user 0 kr.cyterel.connector/.WipeAdmin";
    /**
     * 10000 zero bytes; the length goes after -S, so Phone takes exactly that many stdin bytes
     * before answering the install.
     */
    static final byte[] APK = new byte[10000];
    Phone phone = new Phone();

    @After public void unplug() {
        // Clears Phone.plugged so the next test starts with no phone on the cable.
        phone.unplug(app);
    }

    static String screen(String... nodes) {
        StringBuilder xml = new StringBuilder("<hierarchy>");
        for (int index = 0; index < nodes.length; index++) {
            // Every node is clickable and 200 below the last, so node index centres at x 540, y
            // index*200+50; index 1 gives 540, 250.
            xml.append("<node text=\"").append(nodes[index]).append("\" clickable=\"true\" bounds=\"[0,")
                .append(index * 200).append("][1080,").append(index * 200 + 100).append("]\"/>");
        }
        return xml.append("</hierarchy>").toString();
    }

    JSONObject status() throws Exception {
        return new JSONObject(bridge.usbStatus());
    }

    /** Plugs the phone in, makes the call and waits for the job's last word. */
    JSONObject run(Runnable call, String phase) throws Exception {
        servers.serve(CONNECTOR, APK);
        // The APK is streamed through stdin with its byte count after -S; Success is the reply to
        // that exact command.
        phone.answer("cmd package install -r -t -d -S " + APK.length, "Success");
        phone.plugIn(app, true);
        start();
        call.run();
        // Jobs finish asynchronously, so this polls the status text until the expected phase
        // shows.
        until(() -> bridge.usbStatus().contains("\"phase\":\"" + phase + "\""));
        return status();
    }

    @Test public void attachPermitAndDetachArePublished() throws Exception {
        start();
        // Plugged in without permission, the attach is pushed to the page's onPmUsb hook and the
        // phase waits for permission.
        phone.plugIn(app, false);
        assertTrue(script().startsWith("window.onPmUsb&&window.onPmUsb(JSON.parse("));
        assertEquals("permission", status().getString("phase"));
        assertEquals("android", status().getString("kind"));
        phone.permit(app);
        script();
        assertTrue(status().getBoolean("permitted"));
        phone.unplug(app);
        // The status travels as a string inside JSON.parse, so its quotes appear escaped.
        assertTrue(script().contains("\\\"connected\\\":false"));
        assertEquals(false, status().getBoolean("connected"));
    }

    @Test public void openOnPhoneInstallsReadsAndLaunchesTheConnector() throws Exception {
        // Sysfs would give 3800000 over 4000000, 95%, but the launch carries 88 from the screen's
        // percentage.
        phone.answer("dumpsys battery", "  status: 2\n  health: 2\n  level: 83\n  voltage: 4012\n  temperature: 301\n")
            .answer("cat /sys/class/power_supply/battery/charge_full", "3800000")
            .answer("cat /sys/class/power_supply/battery/charge_full_design", "4000000")
            .answer("cat /sys/class/power_supply/battery/cycle_count", "412")
            .answer(DUMP, screen("배터리 성능 상태", "최대 용량 88%"))
            .answer("cmd phone get-imei 0", "Device IMEI:490154203237518")
            .answer("cmd phone get-imei 1", "Device IMEI:356938035643809")
            .answer("getprop ro.serialno", "R58N12ABCD\n");
        // The /c/AB12CD address becomes the cyterel connect link plus pm_code.
        JSONObject done = run(() -> bridge.openOnPhone("https://web.pm-service.example/c/AB12CD"), "opened");
        assertTrue(done.getBoolean("opened"));
        // All 10000 APK bytes reached the install's stdin.
        assertEquals(APK.length, phone.installed().length);
        List<String> commands = phone.commands();
        assertTrue(commands.contains("pm grant kr.cyterel.connector android.permission.CAMERA"));
        assertTrue(commands.contains("settings put global stay_on_while_plugged_in 7"));
        String launch = "am start -n kr.cyterel.connector/.MainActivity -a android.intent.action.VIEW"
            + " -d 'cyterel://connect?code=AB12CD' --es pm_code AB12CD --es pm_prepared 1"
            + " --es pm_web 'https://web.pm-service.example' --es pm_imei 490154203237518"
            + " --es pm_imei2 356938035643809 --es pm_serial R58N12ABCD --es pm_level 83 --es pm_temp 301"
            + " --es pm_voltage 4012 --es pm_cycles 412 --es pm_health 88";
        assertEquals(launch, commands.get(commands.size() - 1));
        assertFalse(commands.contains("pm install -r -t -d -S " + APK.length));

        // The next session signs the phone's token with the key it allowed, so nobody is asked again.
        bridge.openOnPhone("https://web.pm-service.example/c/AB12CD");
        // Waits for a second launch after the first run's commands; Phone verifies the signed
        // token against the key it stored, so prompts stays at 1.
        until(() -> phone.commands().lastIndexOf(launch) >= commands.size());
        assertEquals(1, phone.prompts());
    }

    @Test public void openOnPhoneRefusesAnInvalidAddress() throws Exception {
        start();
        // A javascript: address fails before any command reaches the phone.
        bridge.openOnPhone("javascript:alert(1)");
        assertEquals("failed", status().getString("phase"));
        assertTrue(phone.commands().isEmpty());
    }

    @Test public void factoryResetIsBlockedWhileAnAccountIsSignedIn() throws Exception {
        // One signed-in account blocks the reset: the sync settings screen is opened and no dpm
        // command runs.
        phone.answer("dumpsys account", "Accounts: 1\n  Account {name=a@example.com, type=com.google}\n");
        run(() -> bridge.factoryReset(), "blocked");
        assertTrue(phone.commands().contains("am start -a android.settings.SYNC_SETTINGS"));
        assertTrue(phone.commands().stream().noneMatch(command -> command.startsWith("dpm")));
    }

    @Test public void factoryResetWipesThroughTheDeviceOwner() throws Exception {
        phone.answer(OWNER, "Success: Device owner set to package ComponentInfo{kr.cyterel.connector/kr.cyterel.connector.WipeAdmin}");
        run(() -> bridge.factoryReset(), "wiped");
        assertTrue(phone.commands().contains("am start -n kr.cyterel.connector/.MainActivity --es pm_action wipe"));
    }

    @Test public void factoryResetTapsThroughTheSettingsScreenOrStopsAtTheLock() throws Exception {
        phone.answer(OWNER, "java.lang.IllegalStateException: Not allowed to set the device owner")
            .answer(DUMP, screen("Factory data reset"), screen("Cancel", "Erase all data"));
        run(() -> bridge.factoryReset(), "wiped");
        assertTrue(phone.commands().contains("input tap 540 250"));

        // Replacing the dump answer with a PIN prompt makes the next run stop blocked with the
        // unlock message.
        phone.answer(DUMP, screen("Enter your PIN"));
        JSONObject locked = run(() -> bridge.factoryReset(), "blocked");
        assertEquals("잠금 암호를 푼 뒤 다시 초기화해 주세요.", locked.getString("detail"));
    }
}
