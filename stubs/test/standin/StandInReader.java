/*
 * Stand-in for the USB card reader, a device these machines lack. It plugs a UsbDevice of one of
 * the four kinds that USBReader tells apart into the app's UsbManager, and answers the 64-byte
 * reports that reach it through ShadowReaderConnection in the reader's two frame formats: the
 * packet-head format (AA AA AA 96 69) for the SAM module and ID cards, and the 55 AA format for
 * the reader itself, Type A cards and the lock. What the SAM and the cards on the reader carry is
 * set by whoever uses it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInReader {
	private static final int REPORT_SIZE = 64;
	private static final byte[] PACKET_HEAD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
	private static final int BULK = 2, INTERRUPT = 3, IN = 0x80;
	private static final byte[] FF = {(byte) 0xFF};

	/** The reader that ShadowReaderConnection talks to: the one plugged in last. */
	static StandInReader plugged;

	public final UsbDevice device;
	public byte[] version = {1, 2, 3};
	/** The SAM id's numbers: two shorts, then three unsigned ints. */
	public long[] samId = new long[5];
	/** The ID card on the reader, or null. */
	public IdCard idCard;
	/** The Type A card on the reader, or null. */
	public TypeACard card;
	/** What the last lock command carried: four lockType bytes, the open mode and the operate code. */
	public byte[] lock;
	/** The state byte of each manual beeper and LED command, in order: 0x02 beeper, 0x01 LED. */
	public final List<Byte> lights = new ArrayList<>();
	/** When set, every answer goes out with a wrong checksum. */
	public boolean corruptAnswers;
	/** When set, the reader is gone and every transfer fails. */
	public boolean unplugged;

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final ArrayDeque<byte[]> reports = new ArrayDeque<>();
	private final ByteArrayOutputStream apdu = new ByteArrayOutputStream();

	public static class IdCard {
		/** 'C' Chinese citizen, 'I' foreign resident, 'J' Hong Kong, Macau or Taiwan resident. */
		public char type = 'C';
		/** gender is a code, "1" for male; nation is a two-digit code, or a country code on an 'I' card. */
		public String name = "", englishName = "", gender = "1", nation = "", birthday = "", address = "",
				id = "", agency = "", expireStart = "", expireEnd = "", passportNum = "", issuanceTimes = "";
		public byte[] photo = new byte[0], fingerprint = new byte[0], cid = new byte[8];
		public String[] extraAddresses = {};

		/** The 256 text bytes: each field UTF-16LE, padded with spaces, the type letter at byte 248. */
		byte[] text() {
			ByteBuffer b = ByteBuffer.allocate(256);
			if (type == 'I') {
				put(b, englishName, 60, gender, 1, id, 15, nation, 3, name, 15, expireStart, 8, expireEnd, 8, birthday, 8);
			} else {
				put(b, name, 15, gender, 1, nation, 2, birthday, 8, address, 35, id, 18, agency, 15,
						expireStart, 8, expireEnd, 8, passportNum, 9, issuanceTimes, 2);
			}
			b.position(248);
			put(b, String.valueOf(type), 1);
			return b.array();
		}
	}

	public static class TypeACard {
		/** 0x08 Mifare 1K, 0x18 Mifare 4K, 0x00 Ultralight, 0x20 CPU card. */
		public byte sak = 0x08;
		public byte[] uid = {1, 2, 3, 4}, sv = {0, 0};
		/** Mifare Classic: 16 sectors of 4 blocks, and each sector's key. */
		public byte[][] blocks = new byte[64][16], keys = new byte[16][];
		/** Ultralight: 16 pages of 4 bytes. */
		public byte[] pages = new byte[64];
		/** Whether a CPU card has been activated. */
		public boolean active;

		public TypeACard() {
			for (int i = 0; i < keys.length; i++)
				keys[i] = new byte[] {-1, -1, -1, -1, -1, -1};
		}
	}

	/** Field, length in characters, field, length, ... */
	private static void put(ByteBuffer b, Object... fields) {
		for (int i = 0; i < fields.length; i += 2) {
			int chars = (Integer) fields[i + 1];
			String padded = String.format("%-" + chars + "s", fields[i]).substring(0, chars);
			b.put(padded.getBytes(StandardCharsets.UTF_16LE));
		}
	}

	private StandInReader(UsbDevice device) {
		this.device = device;
	}

	/** Plugs in a reader of the kind named by USBReader.ReaderType's name, with permission granted. */
	public static StandInReader plugIn(Context context, String kind) {
		UsbDevice device;
		switch (kind) {
			case "USB": device = makeDevice(0x0400, 0xC35A, BULK, IN | 1, 2); break;
			case "USB_OLDSAM": device = makeDevice(0x0400, 0xC35A, BULK, IN | 1, 1, IN | 2, 2); break;
			case "HID_CTRL": device = makeDevice(0x0425, 0x8159, INTERRUPT, IN | 1); break;
			case "HID_INT": device = makeDevice(0x0425, 0x8159, INTERRUPT, IN | 1, 2); break;
			default: throw new IllegalArgumentException(kind);
		}
		shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		plugged = new StandInReader(device);
		return plugged;
	}

	/** A device with one interface that holds the given endpoint addresses (bit 0x80 = IN). */
	public static UsbDevice makeDevice(int vid, int pid, int endpointType, int... addresses) {
		UsbEndpoint[] endpoints = new UsbEndpoint[addresses.length];
		for (int i = 0; i < addresses.length; i++)
			endpoints[i] = new UsbEndpoint(addresses[i], endpointType, REPORT_SIZE, 1);
		UsbInterface intf = new UsbInterface(0, 0, "reader", 3, 0, 0);
		intf.setEndpoints(endpoints);
		UsbConfiguration config = new UsbConfiguration(1, "reader", 0x80, 50);
		config.setInterfaces(new UsbInterface[] {intf});
		return new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "maker", "reader", "1.0",
				new UsbConfiguration[] {config}, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
	}

	/** An OUT transfer: its bytes join the report being received, which is answered once whole. */
	int write(byte[] data, int length) {
		if (unplugged)
			return -1;
		received.write(data, 0, length);
		if (received.size() >= REPORT_SIZE) {
			byte[] report = received.toByteArray();
			received.reset();
			answer(report);
		}
		return length;
	}

	/** An IN transfer: the next report of the answer, or -1, as a timeout, when none is waiting. */
	int read(byte[] buffer, int length) {
		byte[] report = reports.poll();
		if (report == null || unplugged)
			return -1;
		int count = Math.min(length, report.length);
		System.arraycopy(report, 0, buffer, 0, count);
		return count;
	}

	private void answer(byte[] r) {
		if (r[0] == 0x55 && r[1] == (byte) 0xAA) {
			int len = r[2] & 0xFF;
			byte[] data = xor(r, 0, len + 3) != 0 ? join(0x81, FF) : typeA(Arrays.copyOfRange(r, 3, len + 2));
			if (data == null)
				return; // a split APDU's frame before its last
			// A length byte counts itself and the data; an answer too long for it gives 255.
			send(new byte[] {0x55, (byte) 0xAA, (byte) Math.min(data.length + 1, 255)}, data, 0);
		} else if (Arrays.equals(Arrays.copyOf(r, 5), PACKET_HEAD)) {
			int len = (r[5] & 0xFF) << 8 | r[6] & 0xFF;
			byte[] body;
			if (r[5] == (byte) 0xC0 && r[6] == (byte) 0xFF) { // manual beeper and LED, checked from the head
				body = xor(r, 0, 9) != 0 ? join(0x10) : beepLed(r[7]);
			} else {
				body = len < 3 || len + 7 > REPORT_SIZE || xor(r, 5, len + 2) != 0 ? join(0x10)
						: sam(r[7] & 0xFF, r[8] & 0xFF);
			}
			// The length, then two zero status bytes before the body, and the checksum after it.
			send(ByteBuffer.allocate(9).put(PACKET_HEAD).putShort((short) (body.length + 3)).array(), body, 5);
		}
	}

	/** Queues head + body + checksum (the XOR from checkFrom on) in zero-padded 64-byte reports. */
	private void send(byte[] head, byte[] body, int checkFrom) {
		byte[] frame = Arrays.copyOf(head, head.length + body.length + 1);
		System.arraycopy(body, 0, frame, head.length, body.length);
		frame[frame.length - 1] = (byte) (xor(frame, checkFrom, frame.length - 1 - checkFrom) ^ (corruptAnswers ? 1 : 0));
		for (int i = 0; i < frame.length; i += REPORT_SIZE)
			reports.add(Arrays.copyOfRange(frame, i, i + REPORT_SIZE));
	}

	private static byte xor(byte[] data, int offset, int count) {
		byte x = 0;
		for (int i = offset; i < offset + count; i++)
			x ^= data[i];
		return x;
	}

	/** The byte first (a status or a command code), then the parts. */
	private static byte[] join(int first, byte[]... data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(first);
		for (byte[] d : data)
			out.write(d, 0, d.length);
		return out.toByteArray();
	}

	private byte[] beepLed(byte state) {
		lights.add(state);
		return join(0x90);
	}

	/** The packet-head commands: the SAM module's own and the ID card's. */
	private byte[] sam(int cmd, int param) {
		if (cmd == 0x11 && param == 0xFF)
			return join(0x90);
		if (cmd == 0x12 && param == 0xFF) {
			ByteBuffer id = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			id.putShort((short) samId[0]).putShort((short) samId[1]);
			id.putInt((int) samId[2]).putInt((int) samId[3]).putInt((int) samId[4]);
			return join(0x90, id.array());
		}
		if (idCard == null)
			return join(cmd == 0x20 && param == 0x01 ? 0x80 : 0x41);
		if (cmd == 0x20 && param == 0x01)
			return join(0x9F, new byte[4]);
		if (cmd == 0x20 && param == 0x02)
			return join(0x90, new byte[8]);
		if (cmd == 0x30 && (param == 0x01 || param == 0x10)) {
			byte[] text = idCard.text();
			boolean withFp = param == 0x10;
			ByteBuffer lengths = ByteBuffer.allocate(withFp ? 6 : 4);
			lengths.putShort((short) text.length).putShort((short) idCard.photo.length);
			if (withFp)
				lengths.putShort((short) idCard.fingerprint.length);
			return join(0x90, lengths.array(), text, idCard.photo, withFp ? idCard.fingerprint : new byte[0]);
		}
		if (cmd == 0x30 && param == 0x03) {
			ByteBuffer addresses = ByteBuffer.allocate(70 * idCard.extraAddresses.length);
			for (String address : idCard.extraAddresses)
				put(addresses, address, 35);
			return join(0x90, addresses.array());
		}
		if (cmd == 0x30 && param == 0x05)
			return join(0x90, idCard.cid);
		return join(0x21);
	}

	/**
	 * The 55 AA commands: data is the command and its parameters; the answer is the data to send
	 * back, the command or a code, then 0xFF when it succeeds. null: no answer yet.
	 */
	private byte[] typeA(byte[] data) {
		int cmd = data[0] & 0xFF;
		if (cmd == 0x30)
			return join(0x30, FF, version);
		if (cmd == 0xB0) {
			lock = Arrays.copyOfRange(data, 3, 9);
			return join(0x56, FF);
		}
		if (card == null)
			return join(0x71, FF);
		switch (cmd) {
			case 0x01: return join(0x56, FF, new byte[] {card.sak});
			case 0x02: return join(0x02, FF, card.uid);
			case 0x36: return join(0x36, FF, Arrays.copyOf(card.uid, 4));
			case 0x00: return join(0x00, FF, card.sv);
			case 0x03: case 0x04: {
				if (!Arrays.equals(Arrays.copyOfRange(data, 5, 11), card.keys[data[2]]))
					return join(0x81, FF);
				byte[] block = card.blocks[data[2] * 4 + data[3]];
				if (cmd == 0x03)
					return join(0x03, FF, block);
				System.arraycopy(data, 11, block, 0, 16);
				return join(0x04, FF);
			}
			case 0x1B: {
				byte[] pages = new byte[17]; // four pages from the given one, then a status byte
				for (int i = 0; i < 16; i++)
					pages[i] = card.pages[((data[2] & 0xFF) * 4 + i) % card.pages.length];
				return join(0x56, FF, pages);
			}
			case 0x1C: {
				int page = data[2] & 0xFF;
				if (page * 4 >= card.pages.length)
					return join(0x81, FF, new byte[] {0});
				System.arraycopy(data, 3, card.pages, page * 4, 4);
				return join(0x56, FF);
			}
			case 0x53: case 0x52:
				card.active = cmd == 0x53;
				return join(0x56, FF);
			case 0x51: {
				// One frame: 51 FF and the APDU. Split: 51, index from 1, total length high and
				// low, frame count, then its part of the APDU.
				boolean split = data[1] != (byte) 0xFF;
				if (!split || data[1] == 1)
					apdu.reset();
				apdu.write(data, split ? 5 : 2, data.length - (split ? 5 : 2));
				if (split && data[1] < data[4])
					return null;
				if (!card.active || split && apdu.size() != ((data[2] & 0xFF) << 8 | data[3] & 0xFF))
					return join(0x81, FF);
				return join(0x51, FF, apdu.toByteArray(), new byte[] {(byte) 0x90, 0x00});
			}
		}
		return join(0x81, FF);
	}
}
