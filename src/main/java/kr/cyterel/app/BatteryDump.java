package kr.cyterel.app;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the battery of a phone from AdbLink's input: the output of {@code dumpsys battery}, then a
 * {@code ---SYS---} line, then for each readable sysfs file an {@code @path} line and its value.
 */
final class BatteryDump {

    private static final String SYS = "---SYS---";
    private static final String SUPPLY = "/sys/class/power_supply/";
    /** Full charge and design capacity files, in the order they are trusted. */
    private static final String[][] CAPACITY_PAIRS = {
            {"battery/charge_full", "battery/charge_full_design"},
            {"bms/charge_full", "bms/charge_full_design"},
            {"battery/fg_fullcapnom", "battery/fg_designcap"}
    };

    private BatteryDump() {}

    static final class Sample {
        Integer level;
        /** Tenths of a degree Celsius, as dumpsys gives it. */
        Integer temperature;
        /** Millivolts. */
        Integer voltage;
        Integer cycles;
        /** Full charge over design capacity in percent; null when unknown. */
        Integer health;
    }

    /**
     * dumpsys values win; sysfs fills the ones it lacks. The {@code health:} line of dumpsys is a
     * status code, not a percent, so health comes from a sysfs capacity pair alone.
     */
    static Sample parse(String text) {
        String all = text == null ? "" : text;
        int split = all.indexOf(SYS);
        Map<String, Long> dump = values(split < 0 ? all : all.substring(0, split));
        Map<String, Long> sys = new HashMap<>();
        if (split >= 0) {
            String path = null;
            for (String line : all.substring(split + SYS.length()).split("\n")) {
                line = line.trim();
                if (line.startsWith("@")) {
                    path = line.substring(1).replace(SUPPLY, "");
                } else if (path != null && line.matches("-?\\d+")) {
                    sys.put(path, Long.parseLong(line));
                    path = null;
                }
            }
        }
        Sample sample = new Sample();
        sample.level = pick(dump.get("level"), sys.get("battery/capacity"), 1);
        sample.temperature = pick(dump.get("temperature"), sys.get("battery/temp"), 1);
        sample.voltage = pick(dump.get("voltage"), sys.get("battery/voltage_now"), 1000);
        sample.cycles = pick(dump.get("cycle count"), sys.get("battery/cycle_count"), 1);
        for (String[] pair : CAPACITY_PAIRS) {
            Long full = sys.get(pair[0]);
            Long design = sys.get(pair[1]);
            if (full != null && design != null && full > 0 && design > 0) {
                sample.health = (int) Math.round(full * 100.0 / design);
                break;
            }
        }
        return sample;
    }

    /** The known fields as launch extras, for example " --es pm_level 85 --es pm_health 91". */
    static String args(Sample sample) {
        StringBuilder out = new StringBuilder();
        append(out, "pm_level", sample.level);
        append(out, "pm_temp", sample.temperature);
        append(out, "pm_voltage", sample.voltage);
        append(out, "pm_cycles", sample.cycles);
        append(out, "pm_health", sample.health);
        return out.toString();
    }

    /** "key: number" lines, keyed in lower case. */
    private static Map<String, Long> values(String dump) {
        Map<String, Long> out = new HashMap<>();
        for (String line : dump.split("\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String value = line.substring(colon + 1).trim();
            if (value.matches("-?\\d+")) {
                out.put(line.substring(0, colon).trim().toLowerCase(Locale.US), Long.parseLong(value));
            }
        }
        return out;
    }

    /** The dumpsys value, else the sysfs value divided into the dumpsys unit. */
    private static Integer pick(Long dump, Long sys, int divisor) {
        if (dump != null) return dump.intValue();
        return sys == null ? null : (int) (sys / divisor);
    }

    private static void append(StringBuilder out, String name, Integer value) {
        if (value != null) out.append(" --es ").append(name).append(' ').append(value);
    }
}
