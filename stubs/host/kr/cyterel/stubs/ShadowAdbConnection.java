// Part of the phone stand-in (Phone): the tablet's USB connection to it. Bulk OUT transfers go to
// the plugged Phone's adbd, bulk IN transfers come from it. robolectric.properties names it.
package kr.cyterel.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowAdbConnection {
    @Implementation
    protected boolean claimInterface(UsbInterface adb, boolean force) {
        return Phone.plugged != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface adb) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Phone phone = Phone.plugged;
        if (phone == null) return -1;
        return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
            ? phone.fromHost(buffer, offset, length)
            : phone.toHost(buffer, offset, length, timeout);
    }
}
