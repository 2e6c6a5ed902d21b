package kr.cyterel.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values from and drives the Settings UI through uiautomator dumps:
 * battery efficiency and the on-screen factory reset flow.  The parsing
 * helpers are pure; the device calls go through {@link Shell}.
 */
final class ScreenRead {

    private ScreenRead() {}

    /** Runs a shell command with a timeout in milliseconds. */
    interface Shell {
        String run(String command, int timeoutMillis) throws IOException;
    }

    // --- device-owner readback ----------------------------------------------

    /** "ready" on success or a matching policy dump; "account" in the output ⇒ "accounts". */
    static String ownerState(String setOwner, String policy) {
        // A null set-device-owner output is treated as empty.
        String owner = setOwner == null ? "" : setOwner;
        String low = owner.toLowerCase(Locale.US);
        // The package name is matched case-sensitively, while "success" is matched in any case.
        if (owner.contains("kr.cyterel.connector") && low.contains("success")) return "ready";
        if (policy != null && OWNER.matcher(policy).find()) return "ready";
        // Checked only after both success paths fail.
        if (low.contains("account")) return "accounts";
        return "failed";
    }

    /** OEM self-report, accepted only within 50..100. */
    static Integer reportedHealth(Integer percent) {
        // Returns null for any value outside 50..100.
        return percent != null && percent >= 50 && percent <= 100 ? percent : null;
    }

    private static final Pattern NODE = Pattern.compile("<node\\b[^>]*>");
    private static final Pattern BOUNDS = Pattern.compile("\\[(\\d+),(\\d+)\\]\\[(\\d+),(\\d+)\\]");
    /**
     * Needs two or three digits, so "5%" is ignored and "100 %" is accepted.
     */
    private static final Pattern PERCENT = Pattern.compile("(\\d{2,3})\\s*%");
    private static final Pattern MAH = Pattern.compile("(\\d{3,5})");
    private static final Pattern OWNER = Pattern.compile(
            "Device Owner:\\s*(?:\\n\\s*)?(?:admin=ComponentInfo\\{)?kr\\.cyterel\\.connector");

    private static final String[] LEVEL_WORDS = {"남음", "잔량", "남은", "remaining", "사용 가능"};
    private static final String[] HEALTH_WORDS = {"성능", "효율", "수명", "최대 용량", "최대용량",
            "battery health", "maximum capacity", "soh", "성능 상태"};
    private static final String[] RESET_WORDS = {"모든 데이터 삭제", "모든 데이터 지우기",
            "휴대전화 초기화", "휴대폰 초기화", "기기 초기화", "공장 초기화", "erase all data",
            "delete all data", "factory data reset", "factory reset", "reset phone", "erase everything"};
    private static final String[] CONFIRM_WORDS = {"모두 삭제", "모든 데이터", "삭제", "지우기", "초기화",
            "erase", "delete", "reset"};
    private static final String[] SKIP_WORDS = {"취소", "cancel", "뒤로", "나중에", "not now"};
    private static final String[] LOCK_WORDS = {"비밀번호를 입력", "pin을 입력", "enter your pin",
            "패턴을 그려", "암호 입력", "비밀번호 입력"};

    static final class Node {
        String text = "";
        boolean clickable;
        /** Center of bounds; -1,-1 when unparsable. */
        int x = -1;
        int y = -1;
    }

    static final class Tap {
        final String kind;
        final int x;
        final int y;

        Tap(String kind, int x, int y) {
            this.kind = kind;
            this.x = x;
            this.y = y;
        }
    }

    private static List<Node> nodes(String xml) {
        List<Node> out = new ArrayList<>();
        if (xml == null) return out;
        Matcher element = NODE.matcher(xml);
        while (element.find()) {
            String tag = element.group();
            Node node = new Node();
            node.text = attr(tag, "text");
            // Falls back to content-desc, so icon-only buttons can still match by their
            // description.
            if (node.text.isEmpty()) node.text = attr(tag, "content-desc");
            node.clickable = "true".equals(attr(tag, "clickable"));
            Matcher box = BOUNDS.matcher(attr(tag, "bounds"));
            if (box.find()) {
                // Center of the bounds. For example, [0,100][1080,300] gives 540,200.
                node.x = (Integer.parseInt(box.group(1)) + Integer.parseInt(box.group(3))) / 2;
                node.y = (Integer.parseInt(box.group(2)) + Integer.parseInt(box.group(4))) / 2;
            }
            out.add(node);
        }
        return out;
    }

    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
        // Returns "" when the attribute is absent, which callers treat like empty text.
        return m.find() ? m.group(1) : "";
    }

    /**
     * Battery efficiency in percent: full charge ÷ design capacity when both
     * are labeled on screen, otherwise a 50..100 % value labeled (or
     * surrounded) as health rather than charge level.
     */
    static Integer efficiency(String dump) {
        List<Node> nodes = nodes(dump);
        List<String> texts = new ArrayList<>();
        for (Node n : nodes) if (!n.text.trim().isEmpty()) texts.add(n.text.trim());

        Integer design = labeledMah(texts, "설계", "design capacity", "design");
        Integer actual = labeledMah(texts, "완충 용량", "현재 용량", "full charge", "actual capacity");
        if (design != null && actual != null && design > 0) {
            // For example, full charge 3800 mAh and design 4500 mAh give 84.44, which rounds to
            // 84. A ratio outside 50..100 falls through to the percent scan below.
            int pct = (int) Math.round(actual * 100.0 / design);
            if (pct >= 50 && pct <= 100) return pct;
        }

        for (int i = 0; i < texts.size(); i++) {
            Matcher pct = PERCENT.matcher(texts.get(i));
            if (!pct.find()) continue;
            int value = Integer.parseInt(pct.group(1));
            if (value < 50 || value > 100) continue;
            String low = texts.get(i).toLowerCase(Locale.US);
            if (contains(low, HEALTH_WORDS)) return value;
            // A percentage labeled as remaining charge is skipped. Its neighbours are consulted
            // only when the text has neither kind of label.
            if (contains(low, LEVEL_WORDS)) continue;  // a charge level
            if ("health".equals(nearest(texts, i))) return value;
        }
        return null;
    }

    /**
     * Tap coordinates of a battery information / health row, or null when
     * no such row is on screen.
     */
    static int[] drill(String dump) {
        for (Node n : nodes(dump)) {
            // Nodes without parsable bounds cannot be tapped and are skipped.
            if (n.x < 0) continue;
            String low = n.text.toLowerCase(Locale.US);
            if (low.contains("배터리 정보") || low.contains("배터리 성능")
                    || low.contains("배터리 진단") || low.contains("battery information")
                    || low.contains("battery health") || low.contains("성능 상태")) return new int[]{n.x, n.y};
        }
        return null;
    }

    /**
     * Picks the factory-reset button on the current screen.  The first press
     * matches reset words, the following one confirmation words; the lowest
     * matching node wins, clickable ones first.  A lock screen answers
     * "locked", nothing found answers "none".
     */
    static Tap resetTap(String dump, boolean alreadyAsked) {
        List<Node> nodes = nodes(dump);
        StringBuilder all = new StringBuilder();
        for (Node n : nodes) all.append(n.text).append(' ');
        // The lock check runs on the text of all nodes joined together, so a PIN prompt anywhere
        // on screen stops the flow before any tap.
        if (contains(all.toString().toLowerCase(Locale.US), LOCK_WORDS)) return new Tap("locked", -1, -1);

        String[] wanted = alreadyAsked ? CONFIRM_WORDS : RESET_WORDS;
        Tap best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Node n : nodes) {
            String text = n.text.trim();
            String low = text.toLowerCase(Locale.US);
            // Skip words are checked before the wanted words, so a "cancel" button that also
            // mentions reset is never chosen.
            if (text.isEmpty() || n.x < 0 || contains(low, SKIP_WORDS)) continue;
            if (!contains(low, wanted)) continue;
            // When confirming, long informational sentences are skipped
            // unless they name the erase action itself.
            if (alreadyAsked
                    && text.length() > 24 && !(low.contains("모든")
                            || low.contains("erase") || low.contains("delete all"))) continue;
            // Clickable nodes get 100000 added, more than any screen's height, so they outrank plain
            // labels, and within the same clickability the node lowest on screen wins. For example,
            // a clickable node at y=300 scores 100300 and beats a label at y=2000.
            int score = n.y + (n.clickable ? 100000 : 0);
            if (score > bestScore) {
                bestScore = score;
                best = new Tap("tap", n.x, n.y);
            }
        }
        return best == null ? new Tap("none", -1, -1) : best;
    }

    // --- device orchestration -----------------------------------------------

    static Integer readEfficiency(Shell shell) {
        // Battery usage summary first, then the Settings activity, then the
        // Samsung battery activity.
        final String[] routes = {
                "am start -a android.intent.action.POWER_USAGE_SUMMARY",
                "am start -n com.android.settings/.Settings\\$PowerUsageSummaryActivity",
                "am start -n com.samsung.android.lool/"
                        + "com.samsung.android.sm.battery.ui.BatteryActivity"};
        for (String route : routes) {
            quietly(shell, route, 12_000);
            pause();
            String dump = dump(shell);
            Integer value = efficiency(dump);
            if (value != null) return value;
            // When no value is readable, one tap into a battery information row is tried before
            // moving on to the next route.
            int[] spot = drill(dump);
            if (spot != null) {
                quietly(shell, "input tap " + spot[0] + " " + spot[1], 8_000);
                pause();
                value = efficiency(dump(shell));
                if (value != null) return value;
            }
        }
        return null;
    }

    static String resetFromScreen(Shell shell) {
        final String[] routes = {
                "am start -n com.android.settings/.Settings\\$FactoryResetActivity",
                "am start -a android.settings.MASTER_CLEAR",
                "am start -n com.android.settings/.Settings -e "
                        + ":android:show_fragment com.android.settings.MasterClear"};
        boolean consentTapped = false;
        for (String route : routes) {
            quietly(shell, route, 12_000);
            pause();
            // Each route gets four reads, and swipes count as steps. A route therefore allows at
            // most two taps, with two swipes to spare.
            for (int step = 0; step < 4; step++) {
                Tap tap = resetTap(dump(shell), consentTapped);
                if ("locked".equals(tap.kind)) return "locked";
                if (!"tap".equals(tap.kind)) {
                    // No actionable node yet: maybe the button is below the
                    // fold.  Swipe up, then re-read.
                    quietly(shell, "input swipe 500 1600 500 500 300", 8_000);
                    pause();
                    continue;
                }
                quietly(shell, "input tap " + tap.x + " " + tap.y, 8_000);
                pause();
                // Returns only after a second tap. consentTapped carries over between routes, so a
                // first tap on one route can be confirmed on the next.
                if (consentTapped) return "wiped";  // the final confirmation
                consentTapped = true;
            }
        }
        return "missed";
    }

    private static String dump(Shell shell) {
        String xml = quietly(shell, "sh -c 'uiautomator dump /sdcard/pm-ui.xml "
                + ">/dev/null 2>&1; cat /sdcard/pm-ui.xml'", 20_000);
        // If the first path yields no hierarchy, the dump is retried under /data/local/tmp.
        if (xml.contains("<hierarchy") || xml.contains("<node")) return xml;
        return quietly(shell, "sh -c 'uiautomator dump /data/local/tmp/pm-ui.xml "
                + ">/dev/null 2>&1; cat /data/local/tmp/pm-ui.xml'", 20_000);
    }

    private static String quietly(Shell shell, String command, int timeout) {
        try {
            return shell.run(command, timeout);
        } catch (IOException e) {
            // A failed command reads as "". That parses to no nodes, so callers see "none" or null
            // instead of an exception.
            return "";
        }
    }

    private static void pause() {
        try {
            Thread.sleep(1_200);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting.
            Thread.currentThread().interrupt();
        }
    }

    /** First 800..20000 mAh number in a labeled text or the text right after it. */
    private static Integer labeledMah(List<String> texts, String... labels) {
        for (int i = 0; i < texts.size(); i++) {
            if (!contains(texts.get(i).toLowerCase(Locale.US), labels)) continue;
            // Looks in the label's own text and the one right after it, covering both "Design 4500
            // mAh" and a label with its value in the next node.
            for (int j = i; j <= i + 1 && j < texts.size(); j++) {
                // Commas are removed so "4,500 mAh" reads as 4500.
                String candidate = texts.get(j).toLowerCase(Locale.US).replace(",", "");
                Matcher m = MAH.matcher(candidate);
                while (m.find()) {
                    int value = Integer.parseInt(m.group(1));
                    // Numbers outside 800..20000 are skipped and the scan goes on to the next
                    // number in the same text.
                    if (value >= 800 && value <= 20_000) return value;
                }
            }
        }
        return null;
    }

    private static String nearest(List<String> texts, int index) {
        // Searches outward: index-1, index+1, index-2 and so on, up to three texts away. Texts
        // with both kinds of word or neither are passed over.
        for (int radius = 1; radius < 4; radius++) {
            for (int near : new int[]{index - radius, index + radius}) {
                if (near < 0 || near >= texts.size()) continue;
                String candidate = texts.get(near).toLowerCase(Locale.US);
                boolean health = contains(candidate, HEALTH_WORDS);
                boolean level = contains(candidate, LEVEL_WORDS);
                if (health && !level) return "health";
                if (level && !health) return "level";
            }
        }
        return "";
    }

    private static boolean contains(String haystack, String... needles) {
        for (String n : needles) if (haystack.contains(n)) return true;
        return false;
    }
}
