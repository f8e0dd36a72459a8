/*
 * Runs the whole sequence an app would use against a StandInReader loaded with one citizen's card:
 * open, SAM id, authenticate, read the base message and the extra addresses, save both card
 * pictures, beep, then close. It asserts nothing: each step's return code and result are printed,
 * and the pictures are written as PNG files under target.
 */
package example;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.Evtator.iDRHIDLib.iDRHIDDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import standin.ShadowReaderConnection;
import standin.StandInReader;

/**
 * Reads an ID card as an app does, from the stand-in reader of the kind that -Dreader= names
 * (USB, USB_OLDSAM, HID_CTRL or HID_INT; USB when none is named):
 * mvn -q test -Dtest=ReadIdCardExample -Dreader=HID_CTRL
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadIdCardExample {

	@Test
	public void readIdCard() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		// This must come before the device list is read, because next() on an empty list throws
		// NoSuchElementException.
		plugInReaderWithCard(context);

		// The app's part.
		UsbManager manager = context.getSystemService(UsbManager.class);
		UsbDevice usbDevice = manager.getDeviceList().values().iterator().next();
		iDRHIDDev dev = new iDRHIDDev();
		System.out.println("openDevice: " + dev.openDevice(manager, usbDevice));

		iDRHIDDev.SamIDInfo sam = dev.new SamIDInfo();
		// With the samId set below, this prints SAM id 05.01-20240101-0123456789-4000000000.
		System.out.println("GetSamId: " + dev.GetSamId(sam) + ", SAM id " + sam.samID);
		System.out.println("Authenticate: " + dev.Authenticate());

		iDRHIDDev.SecondIDInfo info = dev.new SecondIDInfo();
		System.out.println("ReadBaseMsg: " + dev.ReadBaseMsg(info));
		System.out.println(info.getFormatIDCardText());

		iDRHIDDev.MoreAddrInfo more = dev.new MoreAddrInfo();
		System.out.println("GetNewAppMsg: " + dev.GetNewAppMsg(more) + ", " + more.addr0 + ", " + more.addr1);

		// FileOutputStream throws when the target folder does not exist, as it may when the test
		// is run outside a Maven build.
		save(info.getIDCardBackPic(context), "target/idcard_back.png");
		save(info.getIDCardFrontPic(context), "target/idcard_front.png");

		System.out.println("BeepLed: " + dev.BeepLed(true, true, 100));
		System.out.println("closeDevice: " + dev.closeDevice());
	}

	private static void save(Bitmap picture, String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality of 100 is ignored; compress returns whether it wrote
			// the picture.
			System.out.println(path + ": " + picture.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
	}

	/** The reader on the desk: the stand-in, with a Chinese citizen's card on it. */
	private static void plugInReaderWithCard(Context context) {
		// Any other reader name makes plugIn throw IllegalArgumentException.
		StandInReader reader = StandInReader.plugIn(context, System.getProperty("reader", "USB"));
		reader.samId = new long[] {5, 1, 20240101, 123456789, 4000000000L};
		StandInReader.IdCard card = new StandInReader.IdCard();
		card.name = "张三";
		card.gender = "1";
		card.nation = "01";
		card.birthday = "19900102";
		card.address = "北京市海淀区中关村大街27号院3号楼";
		card.id = "110108199001021234";
		card.agency = "北京市公安局海淀分局";
		card.expireStart = "20200101";
		card.expireEnd = "20400101";
		card.photo = new byte[256];
		// Bytes 0 to 255, so the decoded photo is a grey ramp from black to white that repeats
		// every 256 pixels.
		for (int i = 0; i < card.photo.length; i++)
			card.photo[i] = (byte) i;
		card.extraAddresses = new String[] {"上海市浦东新区世纪大道1号", "广州市天河区天河路2号"};
		reader.idCard = card;
	}
}
