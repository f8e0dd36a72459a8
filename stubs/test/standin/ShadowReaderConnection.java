/*
 * Part of the card reader stand-in: takes the place of UsbDeviceConnection's transfers, whose
 * Robolectric shadow cannot play a reader, and hands them to the StandInReader plugged in.
 * Bulk transfers go by the endpoint's direction; control transfers are the HID class requests
 * SET_REPORT (out) and GET_REPORT (in).
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {
	private static final int HID_GET_REPORT = 0x01, HID_SET_REPORT = 0x09;

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		// Never fails here, unlike the platform call.
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		// The timeout is ignored: with no report waiting this gives -1 at once, whereas the
		// platform waits up to timeout ms.
		if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
			return StandInReader.plugged.read(buffer, length);
		return StandInReader.plugged.write(buffer, length);
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
			int length, int timeout) {
		if ((requestType & UsbConstants.USB_DIR_IN) != 0)
			return request == HID_GET_REPORT ? StandInReader.plugged.read(buffer, length) : -1;
		return request == HID_SET_REPORT ? StandInReader.plugged.write(buffer, length) : -1;
	}
}
