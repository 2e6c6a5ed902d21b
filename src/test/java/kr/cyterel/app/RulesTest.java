/*
 * Checks the reading rules behind the USB jobs by feeding literal text to static methods of
 * BatteryDump, ScreenRead and UsbLaunch and comparing what comes back. Screen inputs are node XML
 * built by node, so each case sets a node's text, clickability and vertical place. No phone or
 * server takes part.
 */
package kr.cyterel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the USB jobs rest on: battery, screen, IMEI, serial and launch readings. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Prefix of each sysfs path in the part after the ---SYS--- line; the line after a path holds
     * that file's value.
     */
    static final String SUPPLY = "@/sys/class/power_supply/";

    @Test public void batteryDumpPrefersDumpsysAndTakesHealthFromTheFirstCapacityPair() {
        // Dumpsys gives level 64, so the sysfs capacity of 99 is ignored, and voltage_now 3987000
        // comes out as 3987. Health 90 is bms's 4500000 over 5000000, the first full and design
        // pair present; the fg pair would give 25.
        BatteryDump.Sample sample = BatteryDump.parse("  health: 2\n  level: 64\n  technology: Li-ion\n---SYS---\n"
            + SUPPLY + "battery/capacity\n99\n" + SUPPLY + "battery/voltage_now\n3987000\n"
            + SUPPLY + "battery/charge_full\n3100000\n" + SUPPLY + "bms/charge_full\n4500000\n"
            + SUPPLY + "bms/charge_full_design\n5000000\n" + SUPPLY + "battery/fg_fullcapnom\n1000\n"
            + SUPPLY + "battery/fg_designcap\n4000\n");
        assertEquals(Integer.valueOf(64), sample.level);
        assertEquals(Integer.valueOf(3987), sample.voltage);
        assertEquals(Integer.valueOf(90), sample.health);
        assertEquals(" --es pm_level 64 --es pm_voltage 3987 --es pm_health 90", BatteryDump.args(sample));

        // With no full and design pair, health stays null and dumpsys's health code 2 is not taken
        // as a percentage; temperature passes through unscaled as 250.
        BatteryDump.Sample unknown = BatteryDump.parse("  health: 2\n  temperature: 250\n");
        assertNull(unknown.health);
        assertEquals(" --es pm_temp 250", BatteryDump.args(unknown));
    }

    /**
     * Each node is 1080 wide and 100 tall from top, so its centre is x 540, y top+50.
     */
    static String node(String text, boolean clickable, int top) {
        return "<node text=\"" + text + "\" clickable=\"" + clickable + "\" bounds=\"[0," + top + "][1080," + (top + 100) + "]\"/>";
    }

    @Test public void efficiencyReadsLabeledCapacitiesOrHealthPercentsButNotChargeLevels() {
        // 3,800 over 4,500 mAh is 84.4%, giving 84; the commas are read as digit grouping.
        assertEquals(Integer.valueOf(84), ScreenRead.efficiency(node("완충 용량", false, 0) + node("3,800 mAh", false, 100)
            + node("설계 용량 4,500 mAh", false, 200)));
        // The 85% node is a charge level and is passed over; the 91% after the health label is
        // taken.
        assertEquals(Integer.valueOf(91), ScreenRead.efficiency(node("85% 남음", false, 0) + node("배터리 성능", false, 100)
            + node("91%", false, 200)));
        // English labels work too, and a labelled health percent wins over the capacity ratio,
        // which here would be 25.
        assertEquals(Integer.valueOf(77), ScreenRead.efficiency(node("Design capacity 4000 mAh", false, 0)
            + node("Full charge 1000 mAh", false, 100) + node("Battery health 77%", false, 200)));
        // Charge levels alone give null.
        assertNull(ScreenRead.efficiency(node("85% 남음", false, 0) + node("5%", false, 100)));
        // A reported health of 49 is rejected as null.
        assertNull(ScreenRead.reportedHealth(49));
    }

    @Test public void drillFindsTheBatteryInformationRow() {
        // The Battery information row is picked over the plain Battery row; its bounds
        // [0,300][1080,400] give the centre 540, 350.
        assertArrayEquals(new int[] {540, 350}, ScreenRead.drill(node("Battery", true, 0) + node("Battery information", true, 300)));
        // A matching row with empty bounds yields no point.
        assertNull(ScreenRead.drill("<node text=\"배터리 정보\" bounds=\"\"/>"));
    }

    @Test public void resetTapPrefersClickableLowButtonsAndStopsAtLocks() {
        // First step: the clickable row at top 300 is chosen, y 350; the non-clickable row and the
        // cancel row are passed over.
        ScreenRead.Tap first = ScreenRead.resetTap(node("Factory data reset", true, 300) + node("Factory reset info", false, 800)
            + node("Cancel reset", true, 1800), false);
        assertEquals("tap", first.kind);
        assertEquals(350, first.y);
        // Confirm step: the lower clickable row is explanatory text, so the delete button at top
        // 900 wins, y 950.
        ScreenRead.Tap confirm = ScreenRead.resetTap(node("This will reset your phone and remove apps", true, 1700)
            + node("Delete all data", true, 900), true);
        assertEquals(950, confirm.y);
        // A PIN prompt stops the job as locked even with a reset button showing; a screen with no
        // reset row gives none.
        assertEquals("locked", ScreenRead.resetTap(node("Enter your PIN", false, 0) + node("Reset", true, 500), true).kind);
        assertEquals("none", ScreenRead.resetTap(node("Wi-Fi", true, 0), false).kind);
    }

    @Test public void ownerStateReadsSuccessPolicyOrAccounts() {
        assertEquals("ready", ScreenRead.ownerState("Success: Device owner set to kr.cyterel.connector/.WipeAdmin", ""));
        // Despite an error from dpm, a device-owner record naming the connector package in the
        // second text counts as ready.
        assertEquals("ready", ScreenRead.ownerState("Error", "Device Owner:\n  admin=ComponentInfo{kr.cyterel.connector/x}"));
        assertEquals("accounts", ScreenRead.ownerState("Not allowed: there are already some accounts on the device", null));
        // Null output with another package as owner fails.
        assertEquals("failed", ScreenRead.ownerState(null, "Device Owner: com.other"));
    }

    @Test public void imeisAreLuhnCheckedDedupedAndAtMostTwo() {
        String parcel = "Result: Parcel(\n 0x00000000: 00000000 0000000f '4.9.0.1.5.4.2.0.3.2.3.7.5.1.8.')";
        // 490154203237518 appears in the parcel's dotted text and again after Device IMEI:, yet is
        // kept once; 123456789012345 fails the Luhn check; 352099001761481 would be a third and is
        // dropped.
        assertArrayEquals(new String[] {"490154203237518", "356938035643809"}, UsbLaunch.imeisFrom(parcel
            + "\nDevice IMEI:490154203237518\nimei 123456789012345\n356938035643809\n352099001761481"));
        // The digits are split across three hex dump rows; the quoted columns join into one IMEI.
        String lines = "Result: Parcel(\n  0x00000000: 00000000 0000000f 00350033 00390036 '........3.5.6.9.'\n"
            + "  0x00000010: 00380033 00330030 00360035 00330034 '3.8.0.3.5.6.4.3.'\n"
            + "  0x00000020: 00300038 00000039                   '8.0.9...        ')";
        assertArrayEquals(new String[] {"356938035643809"}, UsbLaunch.imeisFrom(lines));
        // Null output gives an empty array, not null.
        assertArrayEquals(new String[0], UsbLaunch.imeisFrom(null));
    }

    @Test public void serialIsTheFirstLineWhenPlausible() {
        // Leading blanks are trimmed and later lines ignored.
        assertEquals("R58N12ABCD", UsbLaunch.cleanSerial("  R58N12ABCD\nextra"));
        assertEquals("", UsbLaunch.cleanSerial("unknown"));
        // Both unknown and a short value with a hyphen come back empty.
        assertEquals("", UsbLaunch.cleanSerial("ab-12"));
    }

    @Test public void launchCommandQuotesAnEntryWithoutCode() {
        // An address without a /c/ code opens as a VIEW of itself. Its quote becomes '\'' inside
        // single quotes, pm_web keeps scheme, host and port, and with the first IMEI null only
        // pm_imei2 is sent.
        assertEquals("am start -n kr.cyterel.connector/.MainActivity -a android.intent.action.VIEW"
            + " -d 'http://shop.example:8080/c/x?n='\\''1' --es pm_web 'http://shop.example:8080' --es pm_imei2 356938035643809",
            UsbLaunch.launchCommand("http://shop.example:8080/c/x?n='1", new String[] {null, "356938035643809"}, null));
    }
}
