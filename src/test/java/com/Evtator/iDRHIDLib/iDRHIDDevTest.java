/*
 * Exercises iDRHIDDev under Robolectric against a StandInReader, whose answers reach the library
 * through ShadowReaderConnection in place of real USB transfers. Each test first plugs in a reader
 * of one kind through open. It then sets what the SAM, ID card or Type A card on that reader
 * carries, and checks the return code and the fields the library fills in. Some tests also inspect
 * what the reader recorded, such as lights and lock, or set its failure switches, corruptAnswers
 * and unplugged.
 */
package com.Evtator.iDRHIDLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.pelderex.reader.USBReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.ShadowReaderConnection;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class iDRHIDDevTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final UsbManager manager = context.getSystemService(UsbManager.class);
	private final iDRHIDDev dev = new iDRHIDDev();
	private StandInReader reader;

	/** Plugs in a reader of that kind and opens it as an app does. */
	private int open(String kind) {
		reader = StandInReader.plugIn(context, kind);
		// The device is looked up by name in UsbManager's list rather than taken from
		// reader.device, so openDevice gets what an app's own enumeration would give it.
		UsbDevice found = manager.getDeviceList().get(reader.device.getDeviceName());
		return dev.openDevice(manager, found);
	}

	/**
	 * A citizen's card as the reader holds it: gender and nation are codes that ReadBaseMsg is
	 * expected to turn into words.
	 */
	private static StandInReader.IdCard chinaCard() {
		StandInReader.IdCard card = new StandInReader.IdCard();
		card.name = "张三";
		card.gender = "1";
		card.nation = "03";
		card.birthday = "19900102";
		card.address = "北京市海淀区中关村大街1号";
		card.id = "110108199001021234";
		card.agency = "北京市公安局海淀分局";
		card.expireStart = "20200101";
		card.expireEnd = "20400101";
		// Only three bytes, yet the photo still comes out 102 x 126, because Utils.decodeWlt
		// repeats the bytes to fill every pixel.
		card.photo = new byte[] {0x10, (byte) 0x80, (byte) 0xF0};
		return card;
	}

	@Test
	public void opensEachReaderKindReadsItsVersionAndClosesIt() {
		// Only the first four ReaderType constants are tried, and their names must be ones
		// StandInReader.plugIn knows, or it throws IllegalArgumentException.
		for (USBReader.ReaderType kind : Arrays.copyOf(USBReader.ReaderType.values(), 4)) {
			assertEquals(kind.name(), 0, open(kind.name()));
			assertTrue(dev.isConnected());
			byte[] ver = new byte[3];
			assertEquals(0, dev.typeAReadVersion(ver));
			assertArrayEquals(reader.version, ver);
			assertTrue(dev.closeDevice());
			assertFalse(dev.closeDevice());
		}
		UsbDevice other = StandInReader.makeDevice(0x1234, 0x5678, 2, 0x81, 0x02);
		assertEquals(-3, dev.openDevice(manager, other));
	}

	@Test
	public void readsSamStatusAndId() {
		open("USB");
		// The reader packs these as two little-endian shorts and three ints; 4000000000 does not
		// fit a signed int, so the expected text shows the library reads it back unsigned.
		reader.samId = new long[] {5, 1, 20240101, 123456789, 4000000000L};
		assertEquals(0, dev.GetSamStaus());
		iDRHIDDev.SamIDInfo sid = dev.new SamIDInfo();
		assertEquals(0, dev.GetSamId(sid));
		// The shorts print as two digits and the ints as ten, zero-padded, so 5 becomes 05 and
		// 123456789 becomes 0123456789.
		assertEquals("05.01-20240101-0123456789-4000000000", sid.samID);
	}

	@Test
	public void authenticatesOnlyWithACard() {
		open("USB");
		assertEquals(-1, dev.Authenticate());
		reader.idCard = chinaCard();
		assertEquals(0, dev.Authenticate());
	}

	/** Reads the card on the reader and checks the fields that every layout carries. */
	private iDRHIDDev.SecondIDInfo readCard(char type, String gender, String id) {
		iDRHIDDev.SecondIDInfo info = dev.new SecondIDInfo();
		assertEquals(0, dev.ReadBaseMsg(info));
		assertEquals(type, info.cardType);
		assertEquals("张三", info.name);
		// Gender is compared as words, not as the code set on the card, so each caller passes what
		// its layout should give.
		assertEquals(gender, info.gender);
		assertEquals(id, info.id);
		assertEquals("19900102", info.birthday);
		assertEquals("20200101", info.expireStart);
		assertEquals("20400101", info.expireEnd);
		return info;
	}

	@Test
	public void readsEachCardLayoutWithItsPhoto() {
		open("HID_INT");
		reader.idCard = chinaCard();
		iDRHIDDev.SecondIDInfo info = readCard('C', "男", "110108199001021234");
		assertEquals("回", info.folk);
		assertEquals("北京市海淀区中关村大街1号", info.address);
		assertEquals("北京市公安局海淀分局", info.agency);
		assertEquals(0, info.fingerPrint);
		assertEquals(102, info.photo.getWidth());
		assertEquals(126, info.photo.getHeight());
		// Utils.decodeWlt gives pixel i the grey of photo byte i mod 3, so pixel (1, 0), which is
		// index 1, takes 0x80.
		assertEquals(Color.rgb(0x80, 0x80, 0x80), info.photo.getPixel(1, 0));

		// The same card object becomes a foreign resident's card: its text is laid out in the 'I'
		// order, where the nation field holds a country code that comes back as folk.
		reader.idCard.type = 'I';
		reader.idCard.englishName = "SMITH";
		reader.idCard.gender = "2";
		reader.idCard.nation = "USA";
		reader.idCard.id = "USA110090010101";
		info = readCard('I', "女/F", "USA110090010101");
		assertEquals("SMITH", info.englishName);
		assertEquals("USA", info.folk);

		reader.idCard = chinaCard();
		reader.idCard.type = 'J';
		reader.idCard.id = "810000199001021234";
		reader.idCard.passportNum = "H12345678";
		reader.idCard.issuanceTimes = "02";
		info = readCard('J', "男", "810000199001021234");
		assertEquals("1", info.gender_code);
		assertEquals("北京市海淀区中关村大街1号", info.address);
		assertEquals("北京市公安局海淀分局", info.agency);
		assertEquals("H12345678", info.passportNum);
		assertEquals("02", info.issuanceTimes);
	}

	@Test
	public void readsTheFingerprint() {
		open("USB_OLDSAM");
		reader.idCard = chinaCard();
		// A buffer of 1024 bytes with only the last one set, so the whole-array check proves the
		// tail arrived too.
		reader.idCard.fingerprint = new byte[1024];
		reader.idCard.fingerprint[1023] = 0x5A;
		byte[] fp = new byte[1024];
		iDRHIDDev.SecondIDInfo info = dev.new SecondIDInfo();
		// The answer here is 1300 bytes (a 9-byte head, a 1290-byte body and one checksum byte),
		// so it spans 21 reports that the library must join.
		assertEquals(0, dev.ReadBaseFPMsg(info, fp));
		assertEquals(1024, info.fingerPrint);
		assertArrayEquals(reader.idCard.fingerprint, fp);
		assertEquals("张三", info.name);
	}

	@Test
	public void readsTheExtraAddresses() {
		open("USB");
		reader.idCard = chinaCard();
		reader.idCard.extraAddresses = new String[] {"上海市浦东新区1号", "广州市天河区2号"};
		iDRHIDDev.MoreAddrInfo more = dev.new MoreAddrInfo();
		assertEquals(2, dev.GetNewAppMsg(more));
		assertEquals("上海市浦东新区1号", more.addr0);
		assertEquals("广州市天河区2号", more.addr1);
		assertNull(more.addr2);
	}

	@Test
	public void readsTheIdCardCid() {
		open("HID_CTRL");
		reader.idCard = chinaCard();
		reader.idCard.cid = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
		byte[] cid = new byte[8];
		assertEquals(0, dev.getIDCardCID(cid));
		assertArrayEquals(reader.idCard.cid, cid);
	}

	@Test
	public void beepsAndLightsThenTurnsBothOff() throws Exception {
		open("USB");
		long start = SystemClock.uptimeMillis();
		// The call must last the whole 200 ms; the reader then holds state 0x03 (beeper 0x02 with
		// LED 0x01), followed by 0x00, which turns both off.
		assertEquals(0, dev.BeepLed(true, true, 200));
		assertTrue(SystemClock.uptimeMillis() - start >= 200);
		assertEquals(Arrays.asList((byte) 0x03, (byte) 0x00), reader.lights);
		// Once the reader is gone, BeepLed gives up with -1 instead of waiting for ever.
		reader.unplugged = true;
		// If BeepLed hangs, join gives up after 10 s with result[0] still 0, so the assertion
		// fails, and the daemon thread cannot keep the JVM running.
		int[] result = {0};
		Thread beep = new Thread(() -> result[0] = dev.BeepLed(true, true, 200));
		beep.setDaemon(true);
		beep.start();
		beep.join(10000);
		assertEquals(-1, result[0]);
	}

	@Test
	public void rejectsRepliesWithABadChecksum() {
		open("USB");
		reader.corruptAnswers = true;
		// A bad packet-head reply is expected as -3 and a bad 55 AA reply as -4, and the device
		// then counts as disconnected.
		assertEquals(-3, dev.GetSamStaus());
		assertEquals(-4, dev.typeAReadVersion(new byte[3]));
		assertFalse(dev.isConnected());
	}

	@Test
	public void refusesBuffersOver64Bytes() {
		USBReader usb = new USBReader();
		// The USBReader is never opened, so these 65-byte buffers, one byte over a 64-byte report,
		// are refused on size alone.
		assertEquals(USBReader.ERR_CODE_BUF_TOO_LONG, usb.send(new byte[65]));
		assertEquals(USBReader.ERR_CODE_BUF_TOO_LONG, usb.recv(new byte[65], true));
	}

	@Test
	public void findsEachTypeACardKind() {
		open("USB");
		assertEquals(-6, dev.typeAFindCard());
		reader.card = new StandInReader.TypeACard();
		// SAKs for Mifare 1K, CPU card, Mifare 4K and Ultralight, in the order typeAFindCard
		// numbers them 1 to 4.
		byte[] saks = {0x08, 0x20, 0x18, 0x00};
		for (int kind = 1; kind <= 4; kind++) {
			reader.card.sak = saks[kind - 1];
			assertEquals(kind, dev.typeAFindCard());
		}
	}

	@Test
	public void readsTheUidBothWaysAndTheSv() {
		open("HID_CTRL");
		reader.card = new StandInReader.TypeACard();
		reader.card.uid = new byte[] {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
		reader.card.sv = new byte[] {0x12, 0x34};
		byte[] uid = new byte[10];
		assertEquals(7, dev.typeAReadCID(uid));
		assertArrayEquals(reader.card.uid, Arrays.copyOf(uid, 7));
		byte[] cid = new byte[4];
		assertEquals(0, dev.getCIDByACardCMD(cid));
		assertArrayEquals(Arrays.copyOf(reader.card.uid, 4), cid);
		byte[] sv = new byte[2];
		assertEquals(0, dev.typeAReadSV(sv));
		assertArrayEquals(reader.card.sv, sv);
	}

	@Test
	public void writesAndReadsMifareClassicBlocksWithTheSectorKey() {
		open("USB_OLDSAM");
		reader.card = new StandInReader.TypeACard();
		byte[] key = {1, 2, 3, 4, 5, 6};
		reader.card.keys[5] = key;
		byte[] block = new byte[16];
		Arrays.fill(block, (byte) 0xA5);
		// Key type 0x61 is used to write and 0x60 to read; the StandInReader checks both against
		// the same sector key.
		assertEquals(0, dev.typeAWriteBlock((byte) 5, (byte) 2, (byte) 0x61, key, block));
		byte[] read = new byte[16];
		assertEquals(0, dev.typeAReadBlock((byte) 5, (byte) 2, (byte) 0x60, key, read));
		assertArrayEquals(block, read);
		assertEquals(-5, dev.typeAReadBlock((byte) 5, (byte) 2, (byte) 0x60, new byte[6], read));
		assertEquals(-100, dev.typeAReadBlock((byte) 16, (byte) 0, (byte) 0x60, key, read));
	}

	@Test
	public void writesAndReadsUltralightPages() {
		open("USB");
		reader.card = new StandInReader.TypeACard();
		reader.card.sak = 0x00;
		byte[] page = {9, 8, 7, 6};
		// A write stores one 4-byte page, while a read returns four pages, 16 bytes, starting from
		// the given page.
		assertEquals(0, dev.writeMifareUL((byte) 4, page));
		byte[] read = new byte[16];
		assertEquals(16, dev.readMifareUL((byte) 4, read));
		assertArrayEquals(page, Arrays.copyOf(read, 4));
		assertEquals(-10, dev.readMifareUL((byte) 0, read));
	}

	@Test
	public void exchangesApdusWithAnActiveCpuCard() {
		open("HID_INT");
		reader.card = new StandInReader.TypeACard();
		reader.card.sak = 0x20;
		assertEquals(0, dev.CPUCardActive());
		byte[] output = new byte[320];
		// A 20-byte APDU fits in one frame, but 261 bytes cannot fit in one 64-byte report, so it
		// must go as split frames that the StandInReader joins.
		for (int length : new int[] {20, 261}) {
			byte[] apdu = new byte[length];
			for (int i = 0; i < length; i++)
				apdu[i] = (byte) (i + 1);
			// The card echoes the APDU and appends 90 00, hence a result of length + 2.
			assertEquals(length + 2, dev.CPUCardAPDU(apdu, output));
			assertArrayEquals(apdu, Arrays.copyOf(output, length));
			assertEquals((byte) 0x90, output[length]);
		}
		assertEquals(-7, dev.CPUCardAPDU(new byte[262], output));
		assertEquals(0, dev.CPUCardDeactive());
		assertEquals(-5, dev.CPUCardAPDU(new byte[20], output));
	}

	@Test
	public void sendsTheLockTypeInFourBytes() {
		open("USB");
		assertEquals(0, dev.smartLockOpen(0x12345678, (byte) 1, (byte) 2));
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78, 1, 2}, reader.lock);
	}
}
