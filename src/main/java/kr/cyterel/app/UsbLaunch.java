/*
 * Builds the shell launch for the connector app from values read over ADB. It pulls up to two
 * distinct 15-digit identifiers that pass a Luhn check out of command output and normalizes a
 * serial. It then assembles an `am start` command carrying them as string extras. Quoted groups in
 * parcel-style output are searched before plain 15-digit runs.
 */
package kr.cyterel.app;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UsbLaunch {

    private static final String CONNECTOR =
        "kr.cyterel.connector/.MainActivity";
    /**
     * QUOTED captures text between single quotes; PLAIN captures exactly 15 digits with no digit
     * on either side.
     */
    private static final Pattern QUOTED = Pattern.compile("'([^']*)'");
    private static final Pattern PLAIN = Pattern.compile("(?<!\\d)(\\d{15})(?!\\d)");

    private UsbLaunch() {}

    static String[] imeisFrom(String output) {
        List<String> found = new ArrayList<>();
        String text = output == null ? "" : output;
        Matcher quoted = QUOTED.matcher(text);
        // A parcel dump prints one quoted group per line, so a group that ends a line is joined with
        // the next one.
        StringBuilder parcel = new StringBuilder();
        while (quoted.find() && found.size() < 2) {
            // Dots inside a group are dropped before its digits are tested.
            parcel.append(quoted.group(1).replace(".", ""));
            take(parcel.toString(), found);
            // quoted.end() points just past the closing quote; the buffer carries over only when a
            // newline follows there.
            if (!text.startsWith("\n", quoted.end())) parcel.setLength(0);
        }
        Matcher plain = PLAIN.matcher(text);
        while (plain.find() && found.size() < 2) {
            add(plain.group(1), found);
        }
        return found.toArray(new String[0]);
    }

    /**
     * Keeps the trimmed first line and returns it only if it has 6–20 ASCII letters or digits and
     * is not "unknown" in any case; otherwise returns "". For example, "R58M12ABCDE\n" becomes
     * "R58M12ABCDE".
     */
    static String cleanSerial(String raw) {
        String value = raw == null ? "" : raw.trim();
        int newline = value.indexOf('\n');
        if (newline >= 0) value = value.substring(0, newline).trim();
        if (!value.matches("[A-Za-z0-9]{6,20}") || "unknown".equalsIgnoreCase(value)) {
            return "";
        }
        return value;
    }

    static String launchCommand(String entry, String[] imeis, String serial) {
        Uri uri = Uri.parse(entry == null ? "" : entry);
        List<String> segments = uri.getPathSegments();
        String code = "";
        if (segments.size() >= 2 && "c".equals(segments.get(0))
                && segments.get(1).matches("[A-Za-z0-9]{4,12}")) {
            code = segments.get(1);
        }
        String web = "";
        if (uri.getScheme() != null && uri.getHost() != null
                && (uri.getScheme().equals("https") || uri.getScheme().equals("http"))) {
            web = uri.getScheme() + "://" + uri.getHost()
                + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        }
        String target = code.isEmpty()
            ? (entry == null ? "" : entry)
            : "cyterel://connect?code=" + code;
        StringBuilder command = new StringBuilder();
        command.append("am start -n ").append(CONNECTOR)
            .append(" -a android.intent.action.VIEW")
            .append(" -d ").append(quoted(target));
        if (!code.isEmpty()) {
            command.append(" --es pm_code ").append(code)
                .append(" --es pm_prepared 1");
        }
        if (!web.isEmpty()) {
            command.append(" --es pm_web ").append(quoted(web));
        }
        if (imeis != null && imeis.length > 0 && imeis[0] != null) {
            command.append(" --es pm_imei ").append(imeis[0]);
        }
        if (imeis != null && imeis.length > 1 && imeis[1] != null) {
            command.append(" --es pm_imei2 ").append(imeis[1]);
        }
        if (serial != null && !serial.isEmpty()) {
            command.append(" --es pm_serial ").append(serial);
        }
        return command.toString();
    }

    /**
     * Shell single-quoting: each embedded ' becomes '\'' (close, escaped quote, reopen), so it's
     * becomes 'it'\''s'.
     */
    private static String quoted(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Tests all the digits as one number first. If that fails, it slides a 15-digit window across
     * them and adds each window that passes, stopping at two.
     */
    private static void take(String value, List<String> found) {
        String digits = value.replaceAll("\\D", "");
        if (luhn(digits)) {
            add(digits, found);
            return;
        }
        for (int index = 0; index + 15 <= digits.length() && found.size() < 2; index++) {
            String candidate = digits.substring(index, index + 15);
            if (luhn(candidate)) {
                add(candidate, found);
            }
        }
    }

    /**
     * Re-checks the Luhn sum, skips duplicates and caps the list at two entries.
     */
    private static void add(String value, List<String> found) {
        if (luhn(value) && !found.contains(value) && found.size() < 2) {
            found.add(value);
        }
    }

    /**
     * Doubles the digits at odd indices and subtracts 9 when the result is over 9. For example,
     * 490154203237518 sums to 60 and passes.
     */
    private static boolean luhn(String value) {
        if (value == null || value.length() != 15) return false;
        int sum = 0;
        for (int index = 0; index < 15; index++) {
            char character = value.charAt(index);
            if (character < '0' || character > '9') return false;
            int digit = character - '0';
            if (index % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
