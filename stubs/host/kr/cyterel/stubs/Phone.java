// Stand-in for a phone with USB debugging on, plugged into the tablet, which can't be had here: a
// UsbDevice with the ADB interface (vendor class, subclass 0x42, protocol 1, bulk IN and OUT),
// attached through Robolectric's UsbManager, and a small adbd that ShadowAdbConnection carries the
// bulk transfers to. It asks for the tablet's key as adbd does (a token to sign, else the public
// key, which the phone's user allows once), answers each shell command from the table a run gives
// it, takes an install's stdin, installs for a moment before it answers, and keeps the commands it
// ran.
package kr.cyterel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Phone {
    private static final int CNXN = 0x4e584e43;
    private static final int AUTH = 0x48545541;
    private static final int OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f;
    private static final int CLSE = 0x45534c43;
    private static final int WRTE = 0x45545257;
    private static final Pattern STDIN = Pattern.compile(" -S (\\d+)$");
    /** PKCS#1's DigestInfo head for SHA-1: adbd takes its 20-byte token as that digest. */
    private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    /** The phone on the cable, if any; ShadowAdbConnection talks to it. */
    static volatile Phone plugged;

    public final UsbDevice device;
    private final Map<String, List<String>> table = new HashMap<>();
    private final List<String> commands = new ArrayList<>();
    private final List<PublicKey> trusted = new ArrayList<>();
    private byte[] token;
    private int prompts;
    private final ByteArrayOutputStream installed = new ByteArrayOutputStream();
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private int lastStream;
    /** The stream that takes stdin: its ids, command and the bytes still to come. */
    private int stdinLocal;
    private int stdinRemote;
    private String stdinCommand;
    private long stdinLeft;
    /** When the install that took all its stdin prints its result; 0 when none is running. */
    private long installDone;

    public Phone() {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface adb = new UsbInterface(0, 0, "ADB Interface", UsbConstants.USB_CLASS_VENDOR_SPEC, 0x42, 1);
        adb.setEndpoints(new UsbEndpoint[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "adb", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[] {adb});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04E8, 0x6860, 0, 0, 0, "Phone", "Phone",
            "1.0", new UsbConfiguration[] {configuration}, "R58N", false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() {
                @Override public String getSerial(String packageName) {
                    return "R58N";
                }
            });
    }

    /** Outputs of command in order; the last one repeats. A command not in the table prints "". */
    public Phone answer(String command, String... outputs) {
        table.put(command, new ArrayList<>(Arrays.asList(outputs)));
        return this;
    }

    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** How often the phone's user was asked to allow the tablet's key. */
    public synchronized int prompts() {
        return prompts;
    }

    /** The bytes of the last install's stdin. */
    public synchronized byte[] installed() {
        return installed.toByteArray();
    }

    public void plugIn(Context context, boolean permitted) {
        plugged = this;
        shadowOf(manager(context)).addOrUpdateUsbDevice(device, permitted);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The tablet's user taps allow in the USB permission dialog. */
    public void permit(Context context) {
        shadowOf(manager(context)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(context.getPackageName() + ".USB_PERMISSION")
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    public void unplug(Context context) {
        plugged = null;
        shadowOf(manager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbManager manager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** A bulk OUT transfer: whole messages are answered as they arrive. */
    synchronized int fromHost(byte[] data, int offset, int length) {
        fromHost.write(data, offset, length);
        byte[] all = fromHost.toByteArray();
        int used = 0;
        while (all.length - used >= 24) {
            ByteBuffer header = ByteBuffer.wrap(all, used, 24).order(ByteOrder.LITTLE_ENDIAN);
            int command = header.getInt();
            int arg0 = header.getInt();
            header.getInt();
            int size = header.getInt();
            if (all.length - used - 24 < size) break;
            receive(command, arg0, Arrays.copyOfRange(all, used + 24, used + 24 + size));
            used += 24 + size;
        }
        fromHost.reset();
        fromHost.write(all, used, all.length - used);
        notifyAll();
        return length;
    }

    /** A bulk IN transfer: waits up to timeout for the phone's bytes, -1 when none came. */
    synchronized int toHost(byte[] data, int offset, int length, int timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        while (toHost.size() == 0) {
            if (installDone > 0 && System.currentTimeMillis() >= installDone) {
                installDone = 0;
                finish(stdinRemote, stdinLocal, stdinCommand);
                continue;
            }
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0) return -1;
            try {
                wait(installDone > 0 ? Math.max(1, Math.min(wait, installDone - System.currentTimeMillis())) : wait);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        byte[] all = toHost.toByteArray();
        int count = Math.min(length, all.length);
        System.arraycopy(all, 0, data, offset, count);
        toHost.reset();
        toHost.write(all, count, all.length - count);
        return count;
    }

    private void receive(int command, int arg0, byte[] data) {
        if (command == CNXN || command == AUTH && arg0 == 2 && !trusts(data)) {
            token = new byte[20];
            new SecureRandom().nextBytes(token);
            send(AUTH, 1, 0, token);
        } else if (command == AUTH) {
            // A signature that one of the allowed keys verifies, or a public key that the user allows.
            if (arg0 == 3) {
                trusted.add(publicKey(data));
                prompts++;
            }
            send(CNXN, 0x01000000, 256 * 1024, "device::ro.product.model=Phone;\0".getBytes(StandardCharsets.UTF_8));
        } else if (command == OPEN) {
            String text = new String(data, StandardCharsets.UTF_8).replace("\0", "");
            String shell = text.startsWith("exec:") ? text.substring(5) : text;
            commands.add(shell);
            int remote = ++lastStream;
            send(OKAY, remote, arg0, null);
            Matcher stdin = STDIN.matcher(shell);
            if (stdin.find() && Long.parseLong(stdin.group(1)) > 0) {
                installed.reset();
                stdinLocal = arg0;
                stdinRemote = remote;
                stdinCommand = shell;
                stdinLeft = Long.parseLong(stdin.group(1));
            } else {
                finish(remote, arg0, shell);
            }
        } else if (command == WRTE && arg0 == stdinLocal && stdinLeft > 0) {
            installed.write(data, 0, data.length);
            stdinLeft -= data.length;
            send(OKAY, stdinRemote, stdinLocal, null);
            if (stdinLeft <= 0) installDone = System.currentTimeMillis() + 200;
        } else if (command == CLSE && arg0 == stdinLocal && installDone > 0) {
            // Closing the stream ends the install's shell before it prints its result.
            installDone = 0;
            send(CLSE, stdinRemote, stdinLocal, null);
        }
    }

    private boolean trusts(byte[] signed) {
        for (PublicKey key : trusted) {
            try {
                Signature check = Signature.getInstance("NONEwithRSA");
                check.initVerify(key);
                check.update(SHA1_INFO);
                check.update(token);
                if (check.verify(signed)) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /** ADB's key text: base64 of word count, n0inv, little-endian modulus, R^2 and exponent, then a name. */
    private static PublicKey publicKey(byte[] text) {
        String base64 = new String(text, StandardCharsets.UTF_8).split(" ")[0];
        ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
        int bytes = key.getInt() * 4;
        byte[] modulus = new byte[bytes];
        for (int index = 0; index < bytes; index++) modulus[bytes - 1 - index] = key.get(8 + index);
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus),
                BigInteger.valueOf(key.getInt(8 + 2 * bytes))));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Prints the command's next output and closes its stream. */
    private void finish(int remote, int local, String shell) {
        List<String> outputs = table.get(shell);
        String output = outputs == null || outputs.isEmpty() ? "" : outputs.size() > 1 ? outputs.remove(0) : outputs.get(0);
        if (!output.isEmpty()) send(WRTE, remote, local, output.getBytes(StandardCharsets.UTF_8));
        send(CLSE, remote, local, null);
    }

    private void send(int command, int arg0, int arg1, byte[] data) {
        int size = data == null ? 0 : data.length;
        int sum = 0;
        for (int index = 0; index < size; index++) sum += data[index] & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(size).putInt(sum).putInt(~command);
        toHost.write(header.array(), 0, 24);
        if (size > 0) toHost.write(data, 0, size);
    }
}
