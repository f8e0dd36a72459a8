/*
 * Checks IDCardInfo's output from its fields: the text that getFormatIDCardText lays out for each
 * card type letter, and the 340 x 216 back and front pictures drawn from the fields and the photo.
 * NATIVE graphics mode makes Robolectric really draw, so single pixels can be sampled and boxes
 * searched for ink.
 */
package com.pelderex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IDCardInfoTest {
	/**
	 * Background colours the two pictures are expected to show wherever nothing is drawn.
	 */
	private static final int BACK_BG = Color.rgb(0xE6, 0xF0, 0xFA);
	private static final int FRONT_BG = Color.rgb(0xFA, 0xF0, 0xDC);

	private static IDCardInfo card() {
		IDCardInfo info = new IDCardInfo();
		info.name = "张三";
		info.gender = "男";
		info.gender_code = "1";
		info.folk = "汉";
		info.birthday = "19900102";
		info.address = "北京市海淀区中关村1234号院5号楼";
		info.id = "110108199001021234";
		info.agency = "北京市公安局海淀分局";
		info.expireStart = "20200101";
		info.expireEnd = "20400101";
		return info;
	}

	@Test
	public void formatsTextForEachCardLayout() {
		IDCardInfo info = card();
		assertEquals("姓    名：张三\n性    别：男\n名    族：汉\n生    日：19900102"
				+ "\n住    址：北京市海淀区中关村1234" // a number is not split across lines
				+ "\n                 号院5号楼      "
				+ "\n                            "
				+ "\n身份证号：110108199001021234\n发证机关：北京市公安局海淀分局\n有效日期：20200101-20400101",
				info.getFormatIDCardText());

		info.cardType = 'I';
		info.englishName = "SMITH";
		info.folk = "USA";
		assertEquals("姓    名：SMITH    张三\n性    别：男\n国    籍：USA\n生    日：19900102"
				+ "\n身份证号：110108199001021234\n有效日期：20200101-20400101", info.getFormatIDCardText());

		info.cardType = 'J';
		info.passportNum = "H12345678";
		info.issuanceTimes = "01";
		assertEquals("姓     名：张三\n性别代码：1\t\t性别：男\n生    日：19900102"
				+ "\n住    址：北京市海淀区中关村1234号院5号楼\n身份证号：110108199001021234"
				+ "\n签发机关：北京市公安局海淀分局\n有效日期：20200101-20400101\n通行证号码：H12345678\n签发次数：01",
				info.getFormatIDCardText());

		// A type letter that no layout knows gives empty text.
		info.cardType = 'X';
		assertEquals("", info.getFormatIDCardText());
	}

	@Test
	public void drawsBothPicturesOverTheBackgrounds() {
		IDCardInfo info = card();
		int[] pixels = new int[102 * 126];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = i < 102 * 60 ? Color.WHITE : Color.DKGRAY; // white top, dark bottom
		info.photo = Bitmap.createBitmap(pixels, 102, 126, Bitmap.Config.ARGB_8888);

		Bitmap back = info.getIDCardBackPic(RuntimeEnvironment.getApplication());
		assertEquals(340, back.getWidth());
		assertEquals(216, back.getHeight());
		// The photo is expected at (215, 20) on the back picture: its white top shows as the
		// background there, while its dark bottom is kept.
		assertEquals(BACK_BG, back.getPixel(215 + 50, 20 + 10));
		assertEquals(Color.DKGRAY, back.getPixel(215 + 50, 20 + 100));
		// Text is only checked for having been drawn somewhere inside its box, not for its glyphs.
		assertTrue(inked(back, 62, 30, 120, 48, BACK_BG)); // the name
		assertTrue(inked(back, 118, 166, 300, 184, BACK_BG)); // the id number
		// Drawing the back picture must leave info.photo itself unchanged.
		assertEquals(Color.WHITE, info.photo.getPixel(50, 10));

		Bitmap front = info.getIDCardFrontPic(RuntimeEnvironment.getApplication());
		assertEquals(340, front.getWidth());
		assertEquals(216, front.getHeight());
		assertEquals(FRONT_BG, front.getPixel(20, 20));
		assertTrue(inked(front, 125, 140, 300, 158, FRONT_BG)); // the agency
		assertTrue(inked(front, 125, 168, 300, 184, FRONT_BG)); // the dates
	}

	/** Whether any pixel in the box differs from the background. */
	private static boolean inked(Bitmap bmp, int left, int top, int right, int bottom, int bg) {
		// The scan stops at the first differing pixel; a box with left >= right or top >= bottom
		// has no pixels and gives false.
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
				if (bmp.getPixel(x, y) != bg)
					return true;
		return false;
	}
}
