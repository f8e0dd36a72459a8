/*
 * Holds the fields read from an identity card and turns them into display text or card images.
 * getFormatIDCardText builds a multi-line label whose layout depends on cardType. The two picture
 * methods each load a background from app assets, copy it into a mutable bitmap and draw onto it
 * at fixed pixel positions. getIDCardBackPic draws the photo, the personal fields and the ID
 * number, and getIDCardFrontPic draws the agency and the validity dates. The text and
 * getIDCardBackPic both break the address into three lines through spliteAddress. getIDCardBackPic
 * calls methods on photo, name and birthday directly, so those fields must be set before it runs.
 */
package com.pelderex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;

public class IDCardInfo {
    /**
     * Type codes compared with cardType. 'C' selects the layout with a three-line address and
     * agency. 'I' adds englishName and shows folk under a nationality label. 'J' adds the gender
     * code, the passport number and the issuance count.
     */
    private static final byte ID_CARD_TYPE_CHINA = 'C';
    private static final byte ID_CARD_TYPE_FOREIGN = 'I';
    private static final byte ID_CARD_TYPE_GAT = 'J';

	public String name;
	public String gender;
	public String gender_code;
	public String folk;
	public String birthday;
	/**
	 * address and agency default to the empty string, so spliteAddress and drawText receive a
	 * string rather than null when they are not set.
	 */
	public String address = "";
	public String id;
	public String agency = "";
	public String expireStart;
	public String expireEnd;
	public Bitmap photo;

	/**
	 * Holds one of the three type bytes widened to int; any other value makes getFormatIDCardText
	 * return an empty string.
	 */
	public int cardType = ID_CARD_TYPE_CHINA;
	/**
	 * Empty by default; getIDCardBackPic draws it on every call, above the name.
	 */
	public String englishName = "";
	public String passportNum;
	public String issuanceTimes;

	public int fingerPrint;

	/**
	 * 身份证信息格式化后用于显示
	 */
	public String getFormatIDCardText() {
		String info = "";
		if (cardType == ID_CARD_TYPE_CHINA) {
			info += "姓    名：" + name;
			info += "\n性    别：" + gender;
			info += "\n名    族：" + folk;
			info += "\n生    日：" + birthday;
			String[] addrs = spliteAddress(address);
			info += "\n住    址：" + addrs[0];
			info += "\n                 " + addrs[1];
			info += "\n                 " + addrs[2];
			info += "\n身份证号：" + id;
			info += "\n发证机关：" + agency;
			info += "\n有效日期：" + expireStart + "-" + expireEnd;
		} else if (cardType == ID_CARD_TYPE_FOREIGN) {
			info += "姓    名：" + englishName + "    " + name;
			info += "\n性    别：" + gender;
			info += "\n国    籍：" + folk;
			info += "\n生    日：" + birthday;
			info += "\n身份证号：" + id;
			info += "\n有效日期：" + expireStart + "-" + expireEnd;
		} else if (cardType == ID_CARD_TYPE_GAT) {
			info += "姓     名：" + name;
			info += "\n性别代码：" + gender_code + "\t\t性别：" + gender;
			info += "\n生    日：" + birthday;
			info += "\n住    址：" + address;
			info += "\n身份证号：" + id;
			info += "\n签发机关：" + agency;
			info += "\n有效日期：" + expireStart + "-" + expireEnd;
			info += "\n通行证号码：" + passportNum;
			info += "\n签发次数：" + issuanceTimes;
		}
		return info;
	}

	/**
	 * 根据身份证信息生成身份证正面图片
	 * 
	 * @param context
	 * @return 身份证正面图片
	 */
	public Bitmap getIDCardBackPic(Context context) {
		InputStream bgIStream = null;
		Bitmap bmpBackBg = null;
		try {
			// On IOException bmpBackBg stays null and the check below returns null. Copying to
			// ARGB_8888 as mutable is needed because Canvas and setPixel both require a mutable
			// bitmap.
			bgIStream = context.getAssets().open("jldz_idcard_bg_back.png");
			bmpBackBg = BitmapFactory.decodeStream(bgIStream).copy(Bitmap.Config.ARGB_8888, true);
			bgIStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (bmpBackBg == null)
			return null;
		Canvas canvas = new Canvas(bmpBackBg);
		Paint paint = new Paint();

		// Edits a mutable copy so the photo field is left unchanged; the copy is recycled once it
		// has been drawn.
		Bitmap picture = photo.copy(Bitmap.Config.ARGB_8888, true);
		int mBitmapWidth = picture.getWidth();// 获取照片宽度
		int mBitmapHeight = picture.getHeight();
		// 照片中接近白色的像素替换为背景图对应位置的像素
		for (int i = 0; i < mBitmapHeight; i++) {
			for (int j = 0; j < mBitmapWidth; j++) {
				int color = picture.getPixel(j, i);
				int r = Color.red(color);
				int g = Color.green(color);
				int b = Color.blue(color);
				// A pixel with all three channels above 245 takes the background pixel at offset
				// (215, 20), the spot the photo is drawn at, so the photo's white backdrop shows
				// the card background. The background must therefore be at least photo width + 215
				// by photo height + 20 pixels.
				if (r > 245 && g > 245 && b > 245) {
					picture.setPixel(j, i, bmpBackBg.getPixel(j + 215, i + 20));
				}
			}
		}
		canvas.drawBitmap(picture, 215, 20, paint);

		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		int nameLen = name.length();
		// Names longer than 11 characters shrink the font by one point per character beyond 10.
		// For example, 14 characters give 16 - 4 = 12, while 11 or fewer keep 16.
		int textSize = nameLen > 11 ? 16 - (nameLen - 10) : 16;
		paint.setTextSize(textSize);
		canvas.drawText(englishName, 62, 28, paint);
		canvas.drawText(name, 62, 46, paint);
		paint.setTextSize(13);
		canvas.drawText(gender, 62, 70, paint);
		canvas.drawText(folk, 146, 70, paint);
		// birthday needs at least 8 characters. Characters 0-3, 4-5 and 6-7 are drawn at x 62, 130
		// and 172.
		canvas.drawText(birthday.substring(0, 4), 62, 94, paint);
		canvas.drawText(birthday.substring(4, 6), 130, 94, paint);
		canvas.drawText(birthday.substring(6, 8), 172, 94, paint);
		String[] addr = spliteAddress(address);
		canvas.drawText(addr[0], 62, 118, paint);
		canvas.drawText(addr[1], 62, 136, paint);
		canvas.drawText(addr[2], 62, 154, paint);
		paint.setTextSize(16);
		paint.setStrokeWidth(1.5f);
		canvas.drawText(id, 118, 182, paint);
		picture.recycle();
		return bmpBackBg;
	}

	/**
	 * 根据身份证信息生成身份证反面图片
	 * 
	 * @param context
	 * @return 身份证反面图片
	 */
	public Bitmap getIDCardFrontPic(Context context) {
		InputStream bgIStream = null;
		Bitmap bmpFrontBg = null;
		try {
			bgIStream = context.getAssets().open("jldz_idcard_bg_front.png");
			bmpFrontBg = BitmapFactory.decodeStream(bgIStream).copy(Bitmap.Config.ARGB_8888, true);
			bgIStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (bmpFrontBg == null)
			return null;
		Canvas canvas = new Canvas(bmpFrontBg);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextSize(15);
		canvas.drawText(agency, 125, 156, paint);
		// Both dates pass through fomateDate, so 20200101 and 20300101 are drawn as
		// 2020.01.01-2030.01.01.
		canvas.drawText(fomateDate(expireStart) + "-" + fomateDate(expireEnd), 125, 182, paint);
		return bmpFrontBg;
	}

	/**
	 * 格式化日期 format by yyyy.mm.dd
	 * 
	 * @param date
	 */
	private String fomateDate(String date) {
		// Strings under 5 characters come back unchanged. Otherwise the last four characters
		// become two dot-separated pairs after whatever precedes them, so "20240315" gives
		// "2024.03.15".
		if (date.length() < 5)
			return date;
		int last = date.length();
		return date.substring(0, last - 4) + "." + date.substring(last - 4, last - 2) + "." + date.substring(last - 2, last);
	}

	/**
	 * Pads with spaces to at least 35 characters, takes 11 characters for each of two lines and
	 * puts the rest, however long, in the third. When a line's 11th character is a digit, the
	 * digits that follow are appended so a number stays whole. For example, if characters 0-10 end
	 * in "1" and are followed by "23号", line one ends "123" and line two starts at index 13.
	 */
	private String[] spliteAddress(String address) {
		String addr = String.format("%-35s", address);
		String arr[] = new String[3];
		arr[0] = addr.substring(0, 11);
		int index = arr[0].length();
		if (Character.isDigit(addr.charAt(index - 1))) {
			for (; Character.isDigit(addr.charAt(index));) {
				arr[0] += addr.charAt(index++);
			}
		}

		// The first argument reads index before index += 11 runs, so this takes the next 11
		// characters and moves index past them.
		arr[1] = addr.substring(index, index += 11);
		if (Character.isDigit(addr.charAt(index - 1))) {
			for (; Character.isDigit(addr.charAt(index));) {
				arr[1] += addr.charAt(index++);
			}
		}

		int len = addr.length() - index;
		if (len > 0)
			arr[2] = addr.substring(index, index + len);
		return arr;
	}
}
