/*
 * Runs an ADB host session over a USB interface to prepare a connected phone. It authenticates
 * with a stored RSA key, then runs shell commands to install a connector package, grant it
 * permissions, read battery and IMEI data, and then either launch the connector with those values
 * or start a factory reset. openSession and factoryReset each call connect first. All later work
 * goes through exec, which opens one ADB stream per command over the shared send and readMessage
 * framing. The endpoints, the localId counter and peerMax are shared state, and exec discards
 * messages for other streams, so commands on one instance must run one after another.
 */
package kr.cyterel.app;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

final class AdbLink {
    /**
     * Receives a short phase key ("auth", "installing", "opening" or "wiping") and the Korean text
     * to show for it.
     */
    interface Progress { void on(String phase, String msg); }
    /**
     * Result of a session. phase is "opened", "failed", "blocked" or "wiped", and opened is true
     * only for "opened".
     */
    static final class Outcome {
        final String phase; final String detail; final boolean opened;
        Outcome(String p, String d, boolean o) { phase = p; detail = d; opened = o; }
    }

    /**
     * ADB command words. Every header carries the word and its bitwise complement, which
     * readMessage checks.
     */
    private static final int A_CNXN = 0x4e584e43;
    private static final int A_AUTH = 0x48545541;
    private static final int A_OPEN = 0x4e45504f;
    private static final int A_OKAY = 0x59414b4f;
    private static final int A_CLSE = 0x45534c43;
    private static final int A_WRTE = 0x45545257;
    /** PKCS#1's DigestInfo head for a SHA-1 digest. */
    private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    /**
     * CONNECTOR and WIPE_ADMIN are component names inside this package, used by am start and dpm
     * set-device-owner.
     */
    private static final String PACKAGE = "kr.cyterel.connector";
    private static final String CONNECTOR = PACKAGE + "/.MainActivity";
    private static final String WIPE_ADMIN = PACKAGE + "/.WipeAdmin";
    /**
     * Granted one by one with pm grant. Output is not checked, so a grant the device rejects does
     * not stop the loop.
     */
    private static final String[] GRANTS = {
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_MEDIA_IMAGES",
            "android.permission.POST_NOTIFICATIONS",
            "android.permission.READ_EXTERNAL_STORAGE"
    };

    private final UsbDeviceConnection connection;
    private final UsbEndpoint inEp;
    private final UsbEndpoint outEp;
    private final Context context;
    /**
     * Last stream id handed out. exec increments it before each OPEN, so ids run 1, 2, 3 and so on
     * over the link's life.
     */
    private int localId;
    /**
     * Largest WRTE payload sent to the device. It starts at 4096, and connect replaces it with the
     * device's CNXN arg1 clamped to 4096..65536.
     */
    private int peerMax = 4096;
    /**
     * ADB-format public key text, NUL-terminated, sent in the second AUTH reply. ensureKey sets it
     * together with privateKey.
     */
    private byte[] publicKey;
    private PrivateKey privateKey;

    AdbLink(Context c, UsbDeviceConnection conn, UsbInterface adb) throws IOException {
        context = c;
        connection = conn;
        UsbEndpoint in = null, out = null;
        // Any endpoint that is not IN is taken as OUT, and if several share a direction, the last
        // one wins.
        for (int i = 0; i < adb.getEndpointCount(); i++) {
            UsbEndpoint ep = adb.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
        }
        if (in == null || out == null) throw new IOException("adb endpoints");
        inEp = in;
        outEp = out;
    }

    Outcome openSession(String url, byte[] apk, Progress progress) throws Exception {
        connect(progress);
        if (apk != null && apk.length > 0) {
            progress.on("installing", "커넥터를 설치하고 있어요.");
            // A failed install does not end the session; it goes on with whatever connector is
            // already on the phone.
            if (!install(apk).contains("Success")) {
                progress.on("opening", "설치된 커넥터로 권한과 배터리를 확인하고 있어요.");
            }
        }
        progress.on("opening", "권한을 허용하고 배터리를 읽고 있어요.");
        grantConnector();
        prepareDevice();
        BatteryDump.Sample sample = readBattery();
        // Passes shell as a callback so ScreenRead can run its own commands over this link. The
        // value it reports replaces sample.health only when it is not null.
        Integer health = ScreenRead.reportedHealth(
                ScreenRead.readEfficiency(this::shell));
        if (health != null) sample.health = health;
        String[] imeis = readImeis();
        String serial = "";
        try {
            // serial stays empty when the transport fails, and the launch command is still built
            // with it.
            serial = UsbLaunch.cleanSerial(exec("getprop ro.serialno", null, 8000));
        } catch (IOException ignored) {}
        progress.on("opening", batteryDetail(sample));
        String cmd = UsbLaunch.launchCommand(url, imeis, serial)
                + BatteryDump.args(sample);
        String out = exec(cmd, null, 20000);
        // Success is judged only from the text. Output containing "Error" or "Exception" fails,
        // while a launch that times out with no output still counts as opened.
        if (out.contains("Error") || out.contains("Exception")) {
            return new Outcome("failed",
                    "커넥터를 열지 못했어요. QR 검사로 진행해 주세요.", false);
        }
        return new Outcome("opened", "휴대폰에서 검사를 이어가 주세요.", true);
    }

    Outcome factoryReset(byte[] apk, Progress progress) throws Exception {
        connect(progress);
        // Any listed account blocks the reset before anything is installed. The sync settings
        // screen is opened so the user can sign out.
        String accounts = exec("dumpsys account", null, 20000);
        if (accounts.contains("Account {name=")) {
            exec("am start -a android.settings.SYNC_SETTINGS", null, 15000);
            return new Outcome("blocked",
                    "구글·삼성 계정을 로그아웃한 뒤 다시 초기화해 주세요.",
                    false);
        }
        if (apk != null && apk.length > 0) {
            progress.on("installing", "초기화에 필요한 커넥터를 설치하고 있어요.");
            // Unlike openSession, a failed install ends the reset here.
            if (!install(apk).contains("Success")) {
                return new Outcome("failed",
                        "커넥터를 설치하지 못했어요.", false);
            }
        }
        progress.on("wiping", "공장 초기화를 준비하고 있어요.");
        String setOwner = exec("dpm set-device-owner --user 0 " + WIPE_ADMIN, null, 30000);
        String policy = exec("dumpsys device_policy", null, 20000);
        // ScreenRead.ownerState classifies the dpm output and the policy dump. Only "accounts" and
        // "ready" are acted on; any other value falls through to the screen-driven path.
        String owner = ScreenRead.ownerState(setOwner, policy);
        if ("accounts".equals(owner)) {
            exec("am start -a android.settings.SYNC_SETTINGS", null, 15000);
            return new Outcome("blocked",
                    "구글·삼성 계정을 로그아웃한 뒤 다시 초기화해 주세요.",
                    false);
        }
        if ("ready".equals(owner)) {
            String started = exec(
                    "am start -n " + CONNECTOR + " --es pm_action wipe", null, 20000);
            // If starting the connector's wipe prints an error, control falls through to the
            // screen-driven path below.
            if (!started.contains("Error") && !started.contains("Exception")) {
                return new Outcome("wiped", "공장 초기화를 시작했어요.",
                        false);
            }
        }
        progress.on("wiping", "설정 화면에서 공장 초기화 버튼을 누르고 있어요.");
        // Drives the settings screen through shell. Only "wiped" and "locked" are told apart; any
        // other result ends as "failed".
        String fallback = ScreenRead.resetFromScreen(this::shell);
        if ("wiped".equals(fallback)) {
            return new Outcome("wiped", "공장 초기화를 시작했어요.",
                    false);
        }
        if ("locked".equals(fallback)) {
            return new Outcome("blocked",
                    "잠금 암호를 푼 뒤 다시 초기화해 주세요.", false);
        }
        return new Outcome("failed",
                "공장 초기화 버튼을 찾지 못했어요. 휴대폰 설정에서 초기화 화면을 확인해 주세요.",
                false);
    }

    /**
     * Adapter with no stdin, matching the command-and-timeout callback shape ScreenRead takes.
     */
    private String shell(String command, int timeout) throws IOException {
        return exec(command, null, timeout);
    }

    /**
     * Keeps the screen on and bright for the checks. Each setting is tried on its own, so one
     * failing transport call skips only that setting.
     */
    private void prepareDevice() {
        String[] commands = {
                "settings put system screen_off_timeout 600000",
                "settings put system screen_brightness_mode 0",
                "settings put system screen_brightness 255",
                "settings put global stay_on_while_plugged_in 7"
        };
        for (String command : commands) {
            try {
                exec(command, null, 8000);
            } catch (IOException ignored) {}
        }
    }

    /**
     * Gathers the output of five IMEI sources, joined by newlines, and leaves extraction to
     * UsbLaunch.imeisFrom. A source whose transport fails simply adds nothing.
     */
    private String[] readImeis() {
        StringBuilder raw = new StringBuilder();
        String[] commands = {
                "cmd phone get-imei 0",
                "cmd phone get-imei 1",
                "dumpsys iphonesubinfo",
                "service call iphonesubinfo 1",
                "service call iphonesubinfo 4"
        };
        for (String command : commands) {
            try {
                raw.append('\n').append(exec(command, null, 8000));
            } catch (IOException ignored) {}
        }
        return UsbLaunch.imeisFrom(raw.toString());
    }

    private void grantConnector() {
        for (String permission : GRANTS) {
            try {
                exec("pm grant " + PACKAGE + " " + permission, null, 8000);
            } catch (IOException ignored) {}
        }
        for (String operation : APPOPS) {
            try {
                exec("appops set " + PACKAGE + " " + operation + " allow", null, 8000);
            } catch (IOException ignored) {}
        }
        // SYSTEM_ALERT_WINDOW and WRITE_SETTINGS are also in APPOPS, so they are set through both
        // the appops and the cmd appops forms.
        for (String operation : new String[]{
                "SYSTEM_ALERT_WINDOW",
                "WRITE_SETTINGS"
        }) {
            try {
                exec("cmd appops set " + PACKAGE + " " + operation + " allow", null, 8000);
            } catch (IOException ignored) {}
        }
    }

    private static final String[] APPOPS = {
            "CAMERA",
            "RECORD_AUDIO",
            "COARSE_LOCATION",
            "FINE_LOCATION",
            "READ_PHONE_STATE",
            "READ_EXTERNAL_STORAGE",
            "POST_NOTIFICATION",
            "SYSTEM_ALERT_WINDOW",
            "WRITE_SETTINGS"
    };

    /**
     * Battery files under sysfs. Devices have only some of them, and readBattery skips the ones
     * that give no value.
     */
    private static final String[] BATTERY_FILES = {
            "/sys/class/power_supply/battery/capacity",
            "/sys/class/power_supply/battery/charge_full",
            "/sys/class/power_supply/battery/charge_full_design",
            "/sys/class/power_supply/battery/cycle_count",
            "/sys/class/power_supply/battery/temp",
            "/sys/class/power_supply/battery/voltage_now",
            "/sys/class/power_supply/bms/charge_full",
            "/sys/class/power_supply/bms/charge_full_design",
            "/sys/class/power_supply/battery/fg_fullcapnom",
            "/sys/class/power_supply/battery/fg_designcap"
    };

    private BatteryDump.Sample readBattery() {
        String dump = "";
        try {
            dump = exec("dumpsys battery", null, 12000);
        } catch (IOException ignored) {}
        StringBuilder sys = new StringBuilder();
        for (String path : BATTERY_FILES) {
            try {
                String value = exec("cat " + path, null, 4000).trim();
                int newline = value.indexOf('\n');
                // Only the first line of the output is kept as the value.
                if (newline >= 0) value = value.substring(0, newline).trim();
                // Shell errors come back in the same output stream, so text like "No such" or
                // "Permission denied" is dropped instead of being parsed as a value.
                if (value.isEmpty() || value.contains("No such")
                        || value.contains("Permission denied")) {
                    continue;
                }
                sys.append('@').append(path).append('\n').append(value).append('\n');
            } catch (IOException ignored) {}
        }
        return BatteryDump.parse(dump + "\n---SYS---\n" + sys);
    }

    private static String batteryDetail(BatteryDump.Sample sample) {
        if (sample.health != null) {
            return "배터리 효율 " + sample.health + "%를 확인했어요.";
        }
        return "배터리 효율 화면을 확인하고 있어요.";
    }

    /**
     * Streams the APK as stdin, with -S giving its byte count. cmd package is tried first, then pm
     * install. The pm output is returned unless it is empty, in which case the first attempt's
     * output is returned.
     */
    private String install(byte[] apk) throws IOException {
        String result = exec(
                "cmd package install -r -t -d -S " + apk.length, apk, 180000);
        if (result.contains("Success")) return result;
        String legacy = exec(
                "pm install -r -t -d -S " + apk.length, apk, 180000);
        return legacy.isEmpty() ? result : legacy;
    }

    private void connect(Progress progress) throws Exception {
        ensureKey();
        // Advertises 256 KiB as the largest payload accepted from the device, along with the shell
        // features requested.
        send(A_CNXN, 0x01000000, 256 * 1024,
                "host::features=cmd,shell_v2,abb_exec\0".getBytes(StandardCharsets.UTF_8));
        // The first reply must come within 8 seconds. Read timeouts are swallowed, and the loop
        // retries until the deadline passes.
        long deadline = System.currentTimeMillis() + 8000;
        boolean asked = false;
        while (System.currentTimeMillis() < deadline) {
            Message message;
            try {
                // Each read waits between 400 and 4000 ms. With 2500 ms left it waits 2500; with
                // 100 ms left it still waits 400.
                message = readMessage((int) Math.min(4000,
                        Math.max(400, deadline - System.currentTimeMillis())));
            } catch (IOException ignored) {
                continue;
            }
            if (message.command == A_CNXN) {
                // For example, an arg1 of 1 MiB becomes 65536, and 0 keeps the previous peerMax.
                if (message.arg1 > 0) peerMax = Math.min(65536, Math.max(4096, message.arg1));
                return;
            }
            // Only AUTH with arg0 1 (a token to sign) is handled; anything else before CNXN is
            // ignored.
            if (message.command != A_AUTH || message.arg0 != 1 || message.data == null) continue;
            progress.on("auth", "휴대폰에서 USB 디버깅 허용을 눌러 주세요.");
            // The first token gets a signature. If the device asks again, the key was not
            // accepted, so the public key is sent for the user to approve.
            if (!asked) {
                send(A_AUTH, 2, 0, sign(message.data));
                asked = true;
            } else {
                send(A_AUTH, 3, 0, publicKey);
            }
            // Each token extends the wait to 60 seconds, giving the user time to tap the prompt.
            deadline = System.currentTimeMillis() + 60000;
        }
        throw new IOException("adb auth");
    }

    /**
     * Opens a new stream for each command. Following ADB flow control, every OKAY from the peer
     * allows one WRTE, so stdin goes out one peerMax chunk per OKAY. The stream stays open after
     * it, because the install reads its -S byte count and prints its result after that. When the
     * deadline passes, this returns whatever output arrived without throwing. Messages for other
     * streams are discarded.
     */
    private String exec(String command, byte[] stdin, int timeout) throws IOException {
        localId += 1;
        int sourceId = localId;
        int destId = 0;
        int offset = 0;
        byte[] open = ("exec:" + command + "\0").getBytes(StandardCharsets.UTF_8);
        send(A_OPEN, sourceId, 0, open);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < deadline) {
            Message message;
            try {
                message = readMessage((int) Math.min(5000,
                        Math.max(300, deadline - System.currentTimeMillis())));
            } catch (IOException ignored) {
                continue;
            }
            // The first OKAY carries the device's stream id in arg0, and each later OKAY
            // acknowledges the previous WRTE. A 10000-byte APK with peerMax 4096 goes out as 4096,
            // 4096 and 1808 bytes over three OKAYs.
            if (message.command == A_OKAY && message.arg1 == sourceId) {
                destId = message.arg0;
                if (stdin != null && offset < stdin.length) {
                    int size = Math.min(peerMax, stdin.length - offset);
                    send(A_WRTE, sourceId, destId,
                            Arrays.copyOfRange(stdin, offset, offset + size));
                    offset += size;
                }
            } else if (message.command == A_WRTE && message.arg1 == sourceId) {
                if (message.data != null) output.write(message.data);
                // Every WRTE is acknowledged, because the device sends nothing more on the stream
                // until it gets this OKAY.
                send(A_OKAY, sourceId, message.arg0, null);
            } else if (message.command == A_CLSE && (message.arg1 == sourceId || message.arg0 == destId)) {
                break;
            }
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Loads the PKCS#8 key from "adb_pkcs8" in the app's files directory, or generates a 2048-bit
     * key and saves it, so the same public key is offered on every run. The cast requires a CRT
     * RSA key, which both paths produce here.
     */
    private void ensureKey() throws Exception {
        if (privateKey != null && publicKey != null) return;
        File file = new File(context.getFilesDir(), "adb_pkcs8");
        if (file.exists()) {
            privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(readFile(file)));
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            privateKey = generator.generateKeyPair().getPrivate();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(privateKey.getEncoded());
            }
        }
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
        RSAPublicKey publicHalf = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
        publicKey = encodePublicKey(publicHalf);
    }

    /** adbd takes its token as a SHA-1 digest already, so it is signed as is, behind SHA1_INFO. */
    private byte[] sign(byte[] token) throws Exception {
        Signature signature = Signature.getInstance("NONEwithRSA");
        signature.initSign(privateKey);
        signature.update(SHA1_INFO);
        signature.update(token);
        return signature.sign();
    }

    // ADB's RSA public key layout: word count, n0inv, modulus, R^2 mod n, exponent.
    private static byte[] encodePublicKey(RSAPublicKey key) {
        // 64 words of 4 bytes make 256 bytes, or 2048 bits, matching the generated key. The buffer
        // is 3*4 + 2*256 = 524 bytes.
        final int numWords = 64;
        final int numBytes = numWords * 4;
        BigInteger modulus = key.getModulus();
        BigInteger r32 = BigInteger.ZERO.setBit(32);
        // n0inv is -(n^-1) mod 2^32. intValue later keeps only its low 32 bits.
        BigInteger n0 = modulus.mod(r32).modInverse(r32).negate();
        // With R = 2^2048, rr is R^2 mod n.
        BigInteger rr = BigInteger.ONE.shiftLeft(2 * 2048).mod(modulus);
        ByteBuffer buffer = ByteBuffer.allocate(3 * 4 + 2 * numBytes)
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(numWords);
        buffer.putInt(n0.intValue());
        buffer.put(little(modulus, numBytes));
        buffer.put(little(rr, numBytes));
        // The exponent is written as the constant, not taken from the key, so the encoding matches
        // only keys whose public exponent is 65537.
        buffer.putInt(65537);
        // Encodes as Base64 without line breaks, then appends a space, a name tag and the NUL
        // terminator.
        return (Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
                + " cyterel@kiosk\0").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readFile(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = in.read(chunk)) >= 0) out.write(chunk, 0, count);
            return out.toByteArray();
        }
    }

    /**
     * Reverses big-endian two's-complement bytes into a fixed-size little-endian array. A 2048-bit
     * modulus gives 257 bytes with a leading zero; the 256 low bytes are copied and the sign byte
     * is dropped. Shorter values are zero-padded at the high end.
     */
    private static byte[] little(BigInteger value, int size) {
        byte[] raw = value.toByteArray();
        byte[] output = new byte[size];
        for (int index = 0, source = raw.length - 1; index < size && source >= 0; index += 1, source -= 1) {
            output[index] = raw[source];
        }
        return output;
    }

    /**
     * Sends a header of six little-endian ints, with the payload, if any, in a separate transfer.
     */
    private void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command);
        header.putInt(arg0);
        header.putInt(arg1);
        header.putInt(length);
        header.putInt(checksum(data));
        header.putInt(~command);
        writeAll(header.array());
        if (length > 0) writeAll(data);
    }

    /**
     * Sum of unsigned byte values, with overflow wrapping. Null data counts as 0.
     */
    private static int checksum(byte[] data) {
        if (data == null) return 0;
        int sum = 0;
        for (byte value : data) sum += value & 0xff;
        return sum;
    }

    /**
     * bulkTransfer may write only part of the data, so the loop resumes at offset. A result of
     * zero or less aborts.
     */
    private void writeAll(byte[] data) throws IOException {
        int offset = 0;
        while (offset < data.length) {
            int count = connection.bulkTransfer(outEp, data, offset,
                    data.length - offset, 5000);
            if (count <= 0) throw new IOException("adb write");
            offset += count;
        }
    }

    private Message readMessage(int timeout) throws IOException {
        byte[] header = readExact(24, timeout);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = buffer.getInt();
        int arg0 = buffer.getInt();
        int arg1 = buffer.getInt();
        int length = buffer.getInt();
        // The checksum field is read past and not checked.
        buffer.getInt();
        int magic = buffer.getInt();
        // Payloads over 1 MiB are rejected before any buffer is allocated.
        if (magic != ~command || length < 0 || length > 1024 * 1024) {
            throw new IOException("adb header");
        }
        // The payload read gets its own full timeout, so one message can take up to twice the
        // given timeout.
        return new Message(command, arg0, arg1, length == 0 ? null : readExact(length, timeout));
    }

    private byte[] readExact(int size, int timeout) throws IOException {
        byte[] output = new byte[size];
        int offset = 0;
        long deadline = System.currentTimeMillis() + timeout;
        while (offset < size) {
            // wait is at least 1 ms. Zero-byte transfers leave offset unchanged and keep looping
            // until the deadline throws.
            int wait = (int) Math.max(1, deadline - System.currentTimeMillis());
            if (System.currentTimeMillis() >= deadline) throw new IOException("adb read");
            int count = connection.bulkTransfer(inEp, output, offset, size - offset, wait);
            if (count < 0) throw new IOException("adb read");
            offset += count;
        }
        return output;
    }

    private static final class Message {
        final int command, arg0, arg1;
        final byte[] data;
        Message(int c, int a, int b, byte[] d) { command = c; arg0 = a; arg1 = b; data = d; }
    }
}
