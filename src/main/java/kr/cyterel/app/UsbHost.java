/*
 * Tracks one attached USB device for the activity and runs at most one "open" or "wipe" job on it
 * at a time, on a background thread. Attach, detach and permission broadcasts, plus a main-looper
 * poll every 1200 ms, update `device` and call kick(). kick() starts the pending request only when
 * a device is present and permitted. A request that arrives while a job runs is parked in the
 * queued fields and promoted when that job ends. Each state change is written as JSON to lastJson
 * and pushed to the activity through deliverUsb.
 */
package kr.cyterel.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UsbHost {

    /**
     * isAccessory compares against these vendor and product ids; APPLE_VENDOR sends a device down
     * the iPhone-only path in runJob, remember and classify.
     */
    private static final int ACCESSORY_VENDOR = 0x18D1;
    private static final int ACCESSORY_PRODUCT = 0x2D00;
    private static final int ACCESSORY_ADB = 0x2D01;
    private static final int APPLE_VENDOR = 0x05AC;
    /**
     * The connector APK is downloaded from here before each job; runJob still calls AdbLink when
     * the download yields null.
     */
    private static final String CONNECTOR = "https://match-server.example/api/connector/download/android";

    /**
     * Guards working and the pending and queued request fields, which the main thread and the
     * "pm-usb" worker both touch.
     */
    private final Object gate = new Object();

    private final MainActivity activity;
    private final UsbManager manager;
    private final String permissionAction;
    private boolean registered;
    private UsbDevice device;
    /**
     * pendingUrl and pendingKind hold the request waiting for kick(); an empty pendingKind means
     * nothing is waiting.
     */
    private String pendingUrl = "";
    private String pendingKind = "";
    /**
     * True while a worker runs runJob; kick() will not start a second worker while it is set.
     */
    private boolean working;
    /**
     * Holds the latest request made while a job runs; a newer one overwrites it, so at most one
     * request waits behind the running job.
     */
    private String queuedKind = "";
    private String queuedUrl = "";
    private final Handler poll = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the worker thread writes it through publish and statusJson may read it from
     * another thread; the initial value reports nothing connected.
     */
    private volatile String lastJson =
        "{\"connected\":false,\"aoa\":false,\"permitted\":false,\"opened\":false,\"phase\":\"\",\"detail\":\"\",\"kind\":\"\"}";
    /**
     * Set by classify to "iphone", "android", "unknown" or "", and copied into every published
     * snapshot.
     */
    private String deviceKind = "";
    UsbHost(MainActivity activity) {
        this.activity = activity;
        manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        permissionAction = activity.getPackageName() + ".USB_PERMISSION";
    }

    /**
     * The registered flag keeps the receiver from being registered twice. From API 33 the overload
     * with an export flag is used. The method then looks for an already-attached device,
     * publishes, and restarts the poll; removing the callback first means repeated calls leave a
     * single poll chain.
     */
    void start() {
        if (manager == null) return;
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(permissionAction);
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
            registered = true;
        }
        scan();
        publish();
        poll.removeCallbacks(look);
        poll.postDelayed(look, 1200);
    }

    /**
     * The poll is stopped even when the receiver was never registered; an unregister failure is
     * swallowed and the flag is still cleared, so a later start registers again.
     */
    void stop() {
        poll.removeCallbacks(look);
        if (!registered) return;
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception ignored) {}
        registered = false;
    }

    String statusJson() {
        return lastJson;
    }

    /**
     * Re-sends the cached snapshot without rebuilding it.
     */
    void publish() {
        activity.deliverUsb(lastJson);
    }

    /**
     * An invalid URL is reported with phase "failed" and leaves any pending request untouched.
     */
    void openOnPhone(String url) {
        if (!validUrl(url)) {
            publish(device != null, false, permitted(),
                "연결 주소가 올바르지 않아요.", false, "failed");
            return;
        }
        request("open", url);
    }

    /**
     * The URL is empty because runJob uses it only for "open" jobs.
     */
    void factoryReset() {
        request("wipe", "");
    }

    /**
     * If no device is known yet, a scan runs first so that kick() has a target. While a job runs,
     * the request goes to the queued slot; otherwise it goes to the pending slot and kick() tries
     * to start it at once.
     */
    private void request(String kind, String url) {
        if (device == null) scan();
        synchronized (gate) {
            if (working) {
                queuedKind = kind;
                queuedUrl = url;
                return;
            }
            pendingKind = kind;
            pendingUrl = url;
        }
        kick();
    }

    /**
     * All checks and the handoff happen under gate, so the poll, the receiver and a finishing
     * worker cannot all start workers. When permission is missing, pendingKind stays set, so the
     * permission broadcast or the poll can kick again. Copying device into attached gives the
     * worker a fixed device even if a detach later nulls the field.
     */
    private void kick() {
        final String kind;
        final String url;
        final UsbDevice attached;
        synchronized (gate) {
            if (working || pendingKind.isEmpty()) return;
            if (device == null) scan();
            if (device == null) {
                publish(false, false, false, "케이블을 꽂아 주세요.", false, "");
                return;
            }
            if (!permitted()) {
                requestPermission(device);
                publish(true, false, false,
                    "태블릿에서 USB 허용을 눌러 주세요.", false, "permission");
                return;
            }
            working = true;
            kind = pendingKind;
            url = pendingUrl;
            pendingKind = "";
            attached = device;
        }
        // The finally block resets working even if runJob throws. It then promotes any queued
        // request to pending and kicks again, so queued jobs run one after another.
        new Thread(() -> {
            try {
                runJob(attached, kind, url);
            } finally {
                String next = "";
                String nextUrl = "";
                synchronized (gate) {
                    working = false;
                    if (!queuedKind.isEmpty()) {
                        next = queuedKind;
                        nextUrl = queuedUrl;
                        pendingKind = next;
                        pendingUrl = nextUrl;
                        queuedKind = "";
                        queuedUrl = "";
                    }
                }
                if (!next.isEmpty()) kick();
            }
        }, "pm-usb").start();
    }

    /**
     * Runs on the worker thread. It classifies the device, handles iPhones with a message only,
     * and handles a missing ADB interface. Otherwise it claims the interface with force, downloads
     * the APK and runs the AdbLink operation for the kind, publishing each progress phase as it
     * arrives.
     */
    private void runJob(UsbDevice attached, String kind, String url) {
        classify(attached);
        if (attached.getVendorId() == APPLE_VENDOR) {
            publish(true, false, true,
                "아이폰이 연결됐어요. 검사는 QR로 이어가고, 초기화는 아이폰에서 직접 합니다.",
                false, "iphone");
            return;
        }
        UsbInterface adb = adbInterface(attached);
        if (adb == null) {
            // Keep the job pending so it runs once debugging is allowed.
            synchronized (gate) {
                // The request is restored only if no newer one took the pending slot in the
                // meantime.
                if (pendingKind.isEmpty()) {
                    pendingKind = kind;
                    pendingUrl = url;
                }
            }
            if (isAccessory(attached)) {
                publish(true, false, true,
                    "휴대폰에 뜬 다른 앱은 닫아 주세요. 케이블을 뽑았다가 다시 꽂고 USB 디버깅 허용을 눌러 주세요.",
                    false, "role");
                return;
            }
            publish(true, false, true,
                "USB 디버깅 허용을 눌러 주세요. 다른 앱이 뜨면 닫아 주세요.",
                false, "nodebug");
            return;
        }
        // A null connection or a failed claim ends the job; a connection that did open is closed
        // first.
        UsbDeviceConnection connection = manager.openDevice(attached);
        if (connection == null || !connection.claimInterface(adb, true)) {
            if (connection != null) {
                connection.close();
            }
            publish(true, false, true,
                "USB 장치를 열지 못했어요.", false, "failed");
            return;
        }
        try {
            AdbLink link = new AdbLink(activity, connection, adb);
            byte[] apk = download(CONNECTOR);
            AdbLink.Progress progress = (phase, detail) ->
                publish(true, false, true, detail, false, phase);
            AdbLink.Outcome result = "wipe".equals(kind)
                ? link.factoryReset(apk, progress)
                : link.openSession(url, apk, progress);
            // A missing APK replaces AdbLink's own result with "noapk" unless the result opened,
            // wiped or was blocked; for example, if download returned null and openSession did not
            // open, "noapk" is published.
            boolean missingApk = apk == null || apk.length == 0;
            if (missingApk && !result.opened
                && !"wiped".equals(result.phase)
                && !"blocked".equals(result.phase)) {
                publish(true, false, true,
                    "서버에 커넥터 앱이 없습니다. 관리자의 커넥터 설정에서 APK를 올려 주세요.",
                    false, "noapk");
                return;
            }
            publish(true, false, true,
                result.detail, result.opened, result.phase);
        } catch (Exception failure) {
            // Only an exception whose message is exactly "adb auth" maps to phase "auth"; every
            // other failure maps to "failed".
            boolean auth = "adb auth".equals(failure.getMessage());
            publish(true, false, true, auth ? "휴대폰에서 USB 디버깅 허용을 눌러 주세요."
                : "휴대폰과 통신하지 못했어요. 케이블을 확인하고 다시 시도해 주세요.", false, auth ? "auth" : "failed");
        } finally {
            // Errors from releaseInterface are ignored so that close() still runs.
            try {
                connection.releaseInterface(adb);
            } catch (Exception ignored) {}
            connection.close();
        }
    }

    /**
     * Accepts only http and https addresses, with an 8 s connect timeout and a 120 s read timeout.
     * A non-2xx status, an empty body, an oversized body or any exception returns null, so callers
     * treat null as no APK.
     */
    private byte[] download(String address) {
        if (address == null || !(address.startsWith("https://") || address.startsWith("http://"))) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(120000);
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                return null;
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                // The cap is 120 * 1024 * 1024 = 125,829,120 bytes; it is checked after each
                // write, so the buffer can pass it by at most one 8192-byte chunk.
                if (output.size() > 120 * 1024 * 1024) {
                    return null;
                }
            }
            input.close();
            return output.size() == 0 ? null : output.toByteArray();
        } catch (Exception failure) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Picks the first interesting device that exposes an ADB interface, or the last interesting
     * one if none does. When nothing interesting is attached, device is left unchanged; only a
     * detach clears it.
     */
    private void scan() {
        if (manager == null) return;
        UsbDevice found = null;
        for (UsbDevice usb : manager.getDeviceList().values()) {
            if (!interesting(usb)) continue;
            found = usb;
            if (adbInterface(usb) != null) break;
        }
        if (found != null) {
            device = found;
            classify(found);
        }
    }

    /**
     * Handles a new attach. iPhones only publish a message; other devices ask for permission when
     * needed, and when already permitted, any pending job is kicked.
     */
    private void remember(UsbDevice usb) {
        device = usb;
        classify(usb);
        if (usb.getVendorId() == APPLE_VENDOR) {
            publish(true, false, true,
                "아이폰이 연결됐어요. 검사는 QR로 이어가고, 초기화는 아이폰에서 직접 합니다.",
                false, "iphone");
            return;
        }
        boolean allowed = permitted();
        if (!allowed) {
            requestPermission(usb);
        }
        publish(true, false, allowed,
            allowed ? "안드로이드가 연결됐어요." : "태블릿에서 USB 허용을 눌러 주세요.",
            false, allowed ? "" : "permission");
        if (allowed) kick();
    }

    /**
     * The result comes back as a permissionAction broadcast to this package. On API 31+ the
     * PendingIntent is mutable so the system can add the device and grant extras. Request code 0
     * with FLAG_UPDATE_CURRENT reuses one PendingIntent across requests.
     */
    private void requestPermission(UsbDevice usb) {
        if (manager == null) return;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
        PendingIntent intent = PendingIntent.getBroadcast(
            activity, 0, new Intent(permissionAction).setPackage(activity.getPackageName()), flags);
        manager.requestPermission(usb, intent);
    }

    /**
     * Checks the current device field, not the device being handled by the caller.
     */
    private boolean permitted() {
        return manager != null && device != null && manager.hasPermission(device);
    }

    /**
     * Checks in order: null gives "", APPLE_VENDOR gives "iphone", an ADB interface gives
     * "android", and anything else gives "unknown".
     */
    private void classify(UsbDevice usb) {
        if (usb == null) deviceKind = "";
        else if (usb.getVendorId() == APPLE_VENDOR) deviceKind = "iphone";
        else if (adbInterface(usb) != null) deviceKind = "android";
        else deviceKind = "unknown";
    }

    /**
     * Hubs are always rejected and any device with an ADB interface is accepted. Other devices
     * pass unless their device-level class is HID, mass storage, printer, audio or video, so a
     * class declared per interface passes.
     */
    private boolean interesting(UsbDevice usb) {
        if (usb == null || usb.getDeviceClass() == UsbConstants.USB_CLASS_HUB) return false;
        if (adbInterface(usb) != null) return true;
        int cls = usb.getDeviceClass();
        return cls != UsbConstants.USB_CLASS_HID
            && cls != UsbConstants.USB_CLASS_MASS_STORAGE
            && cls != UsbConstants.USB_CLASS_PRINTER
            && cls != UsbConstants.USB_CLASS_AUDIO
            && cls != UsbConstants.USB_CLASS_VIDEO;
    }

    private boolean isAccessory(UsbDevice usb) {
        return usb.getVendorId() == ACCESSORY_VENDOR
            && (usb.getProductId() == ACCESSORY_PRODUCT
                || usb.getProductId() == ACCESSORY_ADB);
    }

    // ADB interface: vendor-specific class, subclass 0x42, protocol 1.
    private static UsbInterface adbInterface(UsbDevice usb) {
        for (int i = 0; i < usb.getInterfaceCount(); i++) {
            UsbInterface iface = usb.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                && iface.getInterfaceSubclass() == 0x42
                && iface.getInterfaceProtocol() == 0x01) return iface;
        }
        return null;
    }

    private static boolean validUrl(String url) {
        return url != null && (url.startsWith("https://") || url.startsWith("http://"))
            && url.length() <= 240 && !url.contains(" ") && !url.contains("\"");
    }

    /**
     * API 33 added the typed getParcelableExtra overload; older versions use the untyped one.
     */
    private static UsbDevice deviceOf(Intent intent) {
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        }
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    /**
     * Compares only the ids that UsbManager assigns to attached devices.
     */
    private boolean same(UsbDevice left, UsbDevice right) {
        return left.getDeviceId() == right.getDeviceId();
    }

    private void publish(boolean connected, boolean aoa, boolean permitted,
                         String detail, boolean opened, String phase) {
        try {
            JSONObject json = new JSONObject();
            json.put("connected", connected);
            json.put("aoa", aoa);
            json.put("permitted", permitted);
            json.put("opened", opened);
            json.put("phase", phase == null ? "" : phase);
            json.put("detail", detail == null ? "" : detail);
            json.put("kind", deviceKind == null ? "" : deviceKind);
            lastJson = json.toString();
        } catch (Exception ignored) {
            return;
        }
        activity.deliverUsb(lastJson);
    }

    /**
     * A detach for a different device is ignored. A detach for the current device, or one without
     * a device extra, clears device and the pending request but not a running job or the queued
     * slot. A permission grant adopts the granted device and kicks; a denial publishes "failed".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            String action = intent.getAction();
            UsbDevice usb = deviceOf(intent);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (device != null && usb != null && !same(device, usb)) return;
                synchronized (gate) {
                    device = null;
                    pendingUrl = "";
                    pendingKind = "";
                }
                deviceKind = "";
                publish(false, false, false, "", false, "");
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (interesting(usb)) remember(usb);
            } else if (permissionAction.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usb != null) {
                    device = usb;
                    publish(true, false, true, "", false, "");
                    kick();
                } else {
                    publish(usb != null, false, false,
                        "태블릿에서 USB 허용을 눌러 주세요.", false, "failed");
                }
            }
        }
    };

    /**
     * Rescans and kicks when the current device has an ADB interface and permission, which picks
     * up debugging being allowed after a "nodebug" or "role" result. kick() returns at once if
     * nothing is pending or a job is running. The runnable reschedules itself until stop() removes
     * it.
     */
    private final Runnable look = new Runnable() {
        @Override
        public void run() {
            scan();
            if (device != null && adbInterface(device) != null && permitted()) {
                kick();
            }
            poll.postDelayed(this, 1200);
        }
    };
}
