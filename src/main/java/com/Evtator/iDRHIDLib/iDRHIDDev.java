/*
 * Talks to a USB card reader through one shared Reader object, using two framed request/reply
 * protocols. The first protocol is built by sendFrame and parsed by recvFrame. It carries ID-card
 * and Sam commands as packetHead, a two-byte big-endian length, a payload and an XOR check byte,
 * and decodeBaseMsg turns identity replies into one of three UTF-16LE field layouts. The second
 * protocol is built by typeASendFrame and parsed by typeARecvFrame. It carries version,
 * contactless-card, APDU and lock commands with typeAHead, a one-byte length and an XOR check
 * byte. Most public commands send a request, reassemble the reply from 64-byte reports, test a
 * status or command byte, then copy or decode fields and return negative codes on failure.
 * openDevice opens the shared Reader and probes it with a version read; the other commands then
 * use that open Reader.
 */
package com.Evtator.iDRHIDLib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.pelderex.reader.ExtraAddress;
import com.pelderex.reader.IDCardInfo;
import com.pelderex.reader.Reader;
import com.pelderex.reader.USBReader;
import com.pelderex.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Each request's reply is read straight after it from the same Reader, so calls interleaved from
 * two threads on one instance could take each other's replies.
 */
public class iDRHIDDev {	
	public final static String version = "2.9";
	
	private static final String TAG = "iDRHIDDev";
	private static final String male = "男";
	private static final String female = "女";
	/**
	 * Size of one USB report: outgoing packets are built in a zero-filled buffer of this size and
	 * incoming data arrives in chunks of up to this many bytes. CPUCardAPDU derives its split
	 * threshold from it.
	 */
	private static final int reportSize = 64;
	private static final int maxRetryTimes = 3;
	/**
	 * Status byte expected as the third payload byte of most recvFrame replies; findIDCard expects
	 * 0x9f instead, and GetNewAppMsg also accepts 0x91.
	 */
	private static final byte resultOk = (byte) 0x90;

	/**
	 * Starts every sendFrame packet and every recvFrame reply; its five bytes put the two-byte
	 * length at offsets 5 and 6 and the payload at offset 7.
	 */
	private static final byte[] packetHead = {
		(byte)0xAA,(byte)0xAA,(byte)0xAA,(byte)0x96,(byte)0x69,
	};
	
	/**
	 * Starts every typeASendFrame packet and typeARecvFrame reply; the one-byte length follows at
	 * offset 2.
	 */
	private static final byte[] typeAHead = {
		(byte)0x55,(byte)0xAA,
	};
	
	private static final String male_foreign = "男/M";
	private static final String female_foreign = "女/F";
	
	/**
	 * The byte at this offset in the identity text selects the decoding layout; decodeBaseMsg does
	 * nothing when the text is 248 bytes or shorter.
	 */
	private static final int ID_CARD_TYPE_INDEX = 248;

	private static final byte ID_CARD_TYPE_FOREIGN = 73;
	private static final byte ID_CARD_TYPE_GAT = 74;
	private static final byte ID_CARD_TYPE_CHINA = 67;
	/**
	 * Lookup for the two-digit code read by RTN_DecodeBaseMsg_China: code n maps to entry n - 1,
	 * so code 1 gives the first entry.
	 */
	private static final String[] mStrNationList = {"汉","蒙古","回","藏","维吾尔","苗","彝","壮","布依","朝鲜","满","侗",
		"瑶","白","土家","哈尼","哈萨克","傣","黎","傈僳","佤","畲","高山","拉祜","水","东乡","纳西","景颇","柯尔克孜",
		"土","达斡尔","仫佬","羌","布朗","撒拉","毛南","仡佬","锡伯","阿昌","普米","塔吉克","怒","乌孜别克","俄罗斯","鄂温克",
		"德昂","保安","裕固","京","塔塔尔","独龙","鄂伦春","赫哲","门巴","珞巴","基诺","其他","其他","其他","其他","其他","其他",
		"其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他",
		"其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他",
		"芒人","摩梭人","革家人","穿青人","入籍","其他族"};
	
	/**
	 * Non-static inner class, like the two below, so callers create it through an instance, for
	 * example dev.new SamIDInfo().
	 */
	public class SamIDInfo {
		public String samID;	//模块编号
	}
	
	public class SecondIDInfo extends IDCardInfo {
	}
	
	public class MoreAddrInfo extends ExtraAddress {
	}
	
	/**
	 * Shared transport for every command; it is constructed as a USBReader and cast back to that
	 * type in openDevice and closeDevice.
	 */
	private Reader mReader;

	public iDRHIDDev() {
		mReader = new USBReader();
	}

	/**
	 * A non-zero open result is returned unchanged. A failed version read closes the device again
	 * and returns -5, so 0 means the reader answered one typeA command.
	 */
	public int openDevice(UsbManager manager, UsbDevice dev) {
		int ret = ((USBReader) mReader).open(manager, dev);
		if (ret != 0)
			return ret;
		
		byte[] ver = new byte[3];
		ret = typeAReadVersion(ver);
		if (ret < 0) {
			closeDevice();
			return -5;
		} else {
			Log.i(TAG, "-reader ver:" + ver[0] + "."+ver[1] + "." + ver[2]);
		}
		return 0;
	}

	public boolean closeDevice() {
		return ((USBReader) mReader).close();
	}

	/**
	 * Static, so the count that prefixes printBytesArr log lines is shared by all instances and
	 * grows by one per call.
	 */
	private static long mReadCardTimes = 0;
	private void printBytesArr(String tag, byte[] bytes) {
		String string = mReadCardTimes++ + " " + tag + " : "; 
		for(byte b : bytes) {
			string += String.format("%02x", b);
		}  
		Log.e(TAG, string);
	}
	/**
	 * XOR of count bytes starting at offset. When a packet's last byte equals the XOR of the bytes
	 * before it, the XOR over the whole range is zero, and that is the test both receive paths
	 * apply.
	 */
	private byte CalcCheckSum(byte[] data , int offset , int count)
	{
	    byte checkSum = 0;
	    for(int i=0;i<count;i++) {        
	        checkSum ^= data[offset + i];
	    }
	    return checkSum;
	}
	/**
	 * The frame must already end with its own check byte; it is copied after packetHead into one
	 * zero-filled 64-byte report and sent as a single write. Frames can be at most 59 bytes; every
	 * caller here passes five.
	 */
	private int sendFrame(byte[] frame) {
		ByteBuffer message = ByteBuffer.allocate(reportSize);
		//用户数据
		message.put(packetHead,0,packetHead.length);
		message.put(frame,0, frame.length);

		// A result below 1, meaning nothing was written or an error occurred, maps to -1.
		int res = mReader.send(message.array());
		if (res < 1)
			return -1;
		
		return 0;
	}

	/**
	 * Reassembles one reply into outFrame and returns its payload length. It returns -1 when a
	 * recv fails, -2 for a wrong head, a negative or oversized length, or data that would overrun
	 * the buffer, and -3 on a check mismatch. The buffer takes outFrame's size, so a 64-byte array
	 * accepts payloads up to 57 bytes (57 + 7 = 64).
	 */
	private int recvFrame(byte[] outFrame) {
		int readLen = 0;
		int bufLen = 0;
		ByteBuffer message = ByteBuffer.allocate(outFrame.length);
		
		byte[] oneFrame = new byte[reportSize];
		if ((readLen = mReader.recv(oneFrame, true)) < 0)
			return -1;
		if (readLen > message.capacity() - bufLen)
			return -2;
		
		System.arraycopy(oneFrame, 0, message.array(), bufLen, readLen);
		bufLen += readLen;

		byte[] head = new byte[packetHead.length];

		// Head and length are parsed from the first report alone; the loop below runs only after
		// the total size is known.
		message.order(ByteOrder.BIG_ENDIAN);
		message.get(head,0,head.length);
		ByteBuffer recvHead = ByteBuffer.wrap(head);
		ByteBuffer expectedHead = ByteBuffer.wrap(packetHead);
		
		//通信错误
		if(recvHead.compareTo(expectedHead) != 0)
			return -2;
		
		//获取应答包长度
		short len = message.getShort();
		//长度超出缓冲区
		if (len < 0 || len + 7 > message.capacity())
			return -2;
		//数据不完整
		while (bufLen < len + 7) {
			// Appends reports until the 5-byte head, the 2-byte length and len payload bytes are
			// all present. For example, len 100 needs 107 bytes, which is two reads if each
			// returns a full 64-byte report; bytes beyond len + 7 stay in the buffer unused.
			if ((readLen = mReader.recv(oneFrame, false)) < 0)
				return -1;
			if (readLen > message.capacity() - bufLen)
				return -2;
			System.arraycopy(oneFrame, 0, message.array(), bufLen, readLen);
			bufLen += readLen;
		}
		//校验
		byte checkSum = CalcCheckSum(message.array(), packetHead.length, len+2);
		//校验失败
		if(checkSum != 0) {
			// The check covers the two length bytes and the payload, starting at offset 5, so
			// packetHead itself is not part of the XOR.
			return -3;
		}

		// After the head and length were read the position is at offset 7, so outFrame receives
		// exactly the payload; the arraycopy calls above write the backing array without moving
		// the position.
		message.get(outFrame,0,len);
		return len;
	}

	/**
	 * Returns 0 only when the status byte is resultOk, -5 for any other status, -1 when sending
	 * fails and recvFrame's code when receiving fails.
	 */
	public int GetSamStaus() {
		byte[] message = new byte[5];
		byte[] output = new byte[64];
		int length = -1;
		message[0] = (byte) 0x00;
		message[1] = (byte) 0x03;
		message[2] = (byte) 0x11;
		message[3] = (byte) 0xff;
		// The last byte of each five-byte request makes the whole frame XOR to zero: 0x00 ^ 0x03 ^
		// 0x11 ^ 0xff = 0xed, and 0xed ^ 0xed = 0. The other five-byte requests follow the same
		// rule.
		message[4] = (byte) 0xed;

        if(sendFrame(message) < 0) return -1;

		if((length = recvFrame(output)) < 0) return length;

		ByteBuffer response = ByteBuffer.wrap(output);
		// The first two payload bytes are skipped; the status byte is the third.
		response.get();//len

		response.get();//len

		byte sw1 = response.get();
		if (sw1 != resultOk) {
			return -5;
		}  else
			return 0;
	};

	/**
	 * After the status byte, samID is built from two little-endian 16-bit values and three
	 * little-endian 32-bit values. Error codes are the same as in GetSamStaus.
	 */
	public int GetSamId(SamIDInfo sid) {
		byte[] message = new byte[5];
		byte[] output = new byte[64];
		int result = -1;
		message[0] = (byte) 0x00;
		message[1] = (byte) 0x03;
		message[2] = (byte) 0x12;
		message[3] = (byte) 0xff;
		message[4] = (byte) 0xee;

        if(sendFrame(message) < 0) return -1;

		if((result = recvFrame(output)) < 0) return result;

		ByteBuffer response = ByteBuffer.wrap(output);

		// Only this reply is read little-endian; the other parsers keep ByteBuffer's default
		// big-endian order.
		response.order(ByteOrder.LITTLE_ENDIAN);

		response.get();//len

		response.get();//len

		byte sw1;
		sw1 = response.get();
		if (sw1 != resultOk) {
			return -5;
		}

		short sbuf[] = new short[2];
		int	ibuf[] = new int[3];
		long lbuf[] = new long[3];

		sbuf[0] = response.getShort();
		sbuf[1] = response.getShort();
		ibuf[0] = response.getInt();
		ibuf[1] = response.getInt();
		ibuf[2] = response.getInt();
		lbuf[0] = ibuf[0];
		// Widens each 32-bit value to unsigned: a negative int gains 2^32, so -1 becomes
		// 4294967295, which %010d prints as ten digits.
		if (lbuf[0] < 0) lbuf[0] += 0xffffffffL  + 0x00000001 ;
		lbuf[1] = ibuf[1];
		if (lbuf[1] < 0) lbuf[1] += 0xffffffffL  + 0x00000001 ;
		lbuf[2] = ibuf[2];
		if (lbuf[2] < 0) lbuf[2] += 0xffffffffL  + 0x00000001 ;
		// For example, values 1, 2, 5, 6 and 7 give 01.02-00000005-0000000006-0000000007.
		sid.samID = String.format("%02d.%02d-%08d-%010d-%010d", sbuf[0], sbuf[1], lbuf[0], lbuf[1], lbuf[2]);
		return 0;
	};

	/**
	 * On status 0x9f, four bytes after the status byte are copied into cardSn and 0 is returned;
	 * any other status gives -5.
	 */
	private int findIDCard(byte[] cardSn) {
		byte[] message = new byte[5];
		byte[] output = new byte[64];
		int length = -1;
		message[0] = (byte) 0x00;
		message[1] = (byte) 0x03;
		message[2] = (byte) 0x20;
		message[3] = (byte) 0x01;
		message[4] = (byte) 0x22;

        if(sendFrame(message) < 0) return -1;

		if((length = recvFrame(output)) < 0) return length;

		ByteBuffer response = ByteBuffer.wrap(output);
		response.get();//len

		response.get();//len

		byte sw1 = response.get();
		if (sw1 != (byte) 0x9f) {
			return -5;
		}
		
		response.get(cardSn,0,4);
		
		return 0;
	}

	/**
	 * On resultOk, copies eight bytes after the status byte into cardInfo, which must hold at
	 * least eight bytes.
	 */
	private int selectIDCard(byte[] cardInfo) {
		byte[] message = new byte[5];
		byte[] output = new byte[64];
		int length = -1;
		message[0] = (byte) 0x00;
		message[1] = (byte) 0x03;
		message[2] = (byte) 0x20;
		message[3] = (byte) 0x02;
		message[4] = (byte) 0x21;

        if(sendFrame(message) < 0) return -1;

		if((length = recvFrame(output)) < 0) return length;

		ByteBuffer response = ByteBuffer.wrap(output);
		response.get();//len

		response.get();//len

		byte sw1 = response.get();
		if (sw1 != resultOk) {
			return -5;
		}

		response.get(cardInfo,0,8);

		return 0;
	}

	/**
	 * Runs selectIDCard only after findIDCard succeeds and discards the card data both return. Any
	 * failure of the first step becomes -1 and of the second -2, whatever the detailed code was.
	 */
	public int Authenticate() {
		byte cardSn[] = new byte[4];
		byte cardInfo[] = new byte[8];

		if(findIDCard(cardSn) < 0) return -1;

        if(selectIDCard(cardInfo) < 0) return -2;

		return 0;
	}

	/**
	 * The foreign and GAT type values pick their own decoders and any other value falls to the
	 * China layout. A null or too-short msg leaves sIDInfo untouched.
	 */
	private void decodeBaseMsg(byte[] msg,SecondIDInfo sIDInfo) {
		if (msg != null && msg.length > ID_CARD_TYPE_INDEX) {
			Log.e("TAG", "" + msg[ID_CARD_TYPE_INDEX]);
			if (msg[ID_CARD_TYPE_INDEX] == ID_CARD_TYPE_FOREIGN) {
				RTN_DecodeBaseMsg_Foreign(msg,sIDInfo);
			} else if(msg[ID_CARD_TYPE_INDEX] == ID_CARD_TYPE_GAT){
				RTN_DecodeBaseMsg_GAT(msg, sIDInfo);
			} else {
				RTN_DecodeBaseMsg_China(msg,sIDInfo);
			}
		}
	}

	/**
	 * Decodes a fixed 220-byte UTF-16LE layout: name 30 bytes, gender 2, nation code 4, birthday
	 * 16, address 70, number 36, agency 30, then two 16-byte dates. startIndex advances by each
	 * field's size, so resizing one field shifts every later one.
	 */
	private void RTN_DecodeBaseMsg_China(byte[] msg,SecondIDInfo sIDInfo) {
		String strTmp = "";
		short startIndex = 0;
		short dataLen = 30;
		try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
		String regex = "[\\s\u3000]";
		if (strTmp != null && !strTmp.isEmpty()) {
			strTmp = strTmp.replaceAll(regex, "");
			// indexOf(0) looks for a NUL character and drops everything from it onward. A NUL in
			// the first position leaves the string as it is.
			int ind = strTmp.indexOf(0);
			if (ind > 0) {
				strTmp = strTmp.substring(0, ind);
			}
		}
        sIDInfo.name = strTmp;  
        
        startIndex += dataLen;
        dataLen = 2;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
         // Only the character '1' gives male; any other character, padding included, gives female.
         if(strTmp.charAt(0) == '1'){
        	 sIDInfo.gender = new String(male); 
         }
         else{
        	 sIDInfo.gender = new String(female);
         }
        
        startIndex += dataLen;
        dataLen = 4;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
        // The two characters are parsed as a decimal number, so "01" gives 1.
        int iNation = Integer.parseInt(strTmp);
        
        // Codes 1 through mStrNationList.length - 1 pick entry code - 1; 0, negative codes and
        // larger codes fall back to the generic entry.
        if ((iNation >= 1) && (iNation < mStrNationList.length)) {
            sIDInfo.folk = new String(mStrNationList[iNation - 1]);
        } else {
            sIDInfo.folk = new String("其他");
        }
        
        startIndex += dataLen;
        dataLen = 16;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
        sIDInfo.birthday = new String(strTmp);
        
        startIndex += dataLen;
        dataLen = 70;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
       StringBuffer strBuilder_addr = new StringBuffer(strTmp);
       // Deletes spaces backwards from index 34, the last of the 35 characters in 70 bytes, and
       // stops at the first non-space. Index 0 is never removed and only ASCII spaces are trimmed,
       // so "AB" plus 33 spaces becomes "AB".
       if(strBuilder_addr.length()>= 35){
	       for (int k = 34;k > 0 ;k--){
	    	   if (strBuilder_addr.charAt(k) == ' '){
	    		   strBuilder_addr.deleteCharAt(k);
	    	   }
	    	   else{
	    		   break;
	    	   }
	       }
       }
       sIDInfo.address = strBuilder_addr.toString();
        
        startIndex += dataLen;
        dataLen = 36;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
        sIDInfo.id = new String(strTmp);
        
        startIndex += dataLen;
        dataLen = 30;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
        StringBuffer strBuilder_org = new StringBuffer(strTmp);
        // The same backward trim applied to the 15-character agency field, starting at index 14.
        if(strBuilder_org.length() >= 15){
	        for (int k = 14;k > 0 ;k--){
	        	   if (strBuilder_org.charAt(k) == ' '){
	        		   strBuilder_org.deleteCharAt(k);
	        	   }
	        	   else{
	        		   break;
	        	   }
	           }
        }
        sIDInfo.agency = strBuilder_org.toString();
        
        startIndex += dataLen;
        dataLen = 16;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
        sIDInfo.expireStart = new String(strTmp);
        
        startIndex += dataLen;
        dataLen = 16;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
        sIDInfo.expireEnd = new String(strTmp);

        
        // The type is set to the China value even when the selector byte held an unmatched value,
        // because decodeBaseMsg sends all such values here.
        sIDInfo.cardType = ID_CARD_TYPE_CHINA;	
				
	}

	/**
	 * Reads sequentially instead of tracking offsets: name 30, gender 2, a skipped 4-byte field,
	 * birthday 16, address 70, number 36, agency 30, two 16-byte dates, passport number 18,
	 * issuance count 4, a skipped 6-byte field and a final 2-byte type character. The fields
	 * before the type add up to 248 bytes, so cardType comes from bytes 248 and 249, the same
	 * bytes decodeBaseMsg tested.
	 */
	public static void RTN_DecodeBaseMsg_GAT(byte[] msg, SecondIDInfo sIDInfo) {
       ByteBuffer byteBuffer = (ByteBuffer) ByteBuffer.wrap(msg).limit(256);
		byte[] byteTmp = new byte[70];
		//姓名，长度15
		try {
			byteBuffer.get(byteTmp, 0, 30);
			sIDInfo.name = new String(byteTmp, 0, 30, "UTF-16LE").replaceAll("\\s+", "");
			byteBuffer.get(byteTmp, 0, 2);
			sIDInfo.gender_code =new String(byteTmp, 0,2, "UTF-16LE").trim();
			// After trim, only "1" gives male; every other value gives female.
			sIDInfo.gender = sIDInfo.gender_code.contentEquals("1")?male:female;
			byteBuffer.get(byteTmp, 0, 4);
			byteBuffer.get(byteTmp,0, 16);
           	sIDInfo.birthday = new String(byteTmp, 0,16, "UTF-16LE").trim();
           	byteBuffer.get(byteTmp, 0,70);
			sIDInfo.address = new String(byteTmp, 0, 70, "UTF-16LE").trim();
			byteBuffer.get(byteTmp, 0,36);
			sIDInfo.id = new String(byteTmp, 0, 36, "UTF-16LE").trim();
			byteBuffer.get(byteTmp,0,30);
			sIDInfo.agency = new String(byteTmp,0,30, "UTF-16LE").trim();
			byteBuffer.get(byteTmp,0, 16);
			sIDInfo.expireStart = new String(byteTmp,0, 16, "UTF-16LE").trim();
			byteBuffer.get(byteTmp, 0, 16);
			sIDInfo.expireEnd = new String(byteTmp,0, 16,"UTF-16LE").trim();
			byteBuffer.get(byteTmp, 0, 18);
			sIDInfo.passportNum = new String(byteTmp, 0,18, "UTF-16LE").trim();
			byteBuffer.get(byteTmp, 0, 4);
			sIDInfo.issuanceTimes = new String(byteTmp, 0,4, "UTF-16LE").trim();
			byteBuffer.get(byteTmp, 0, 6);
			byteBuffer.get(byteTmp, 0,2);
			// codePointAt(0) turns the two-byte character into a number: bytes 74 and 0 give 74,
			// matching ID_CARD_TYPE_GAT.
			sIDInfo.cardType = new String(byteTmp, 0,2, "UTF-16LE").trim().codePointAt(0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
    }
	
	/**
	 * Foreign layout: English name 120 bytes, gender 2, number 30, a 6-byte country or region code
	 * stored in folk, name 30, two 16-byte dates and a 16-byte birthday, 236 bytes in all.
	 */
	private void RTN_DecodeBaseMsg_Foreign(byte[] msg,SecondIDInfo sIDInfo) {
		String strTmp = "";
		short startIndex = 0;
		short dataLen = 120;
		try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
		String regex = "[\\s\u3000]";
		if (strTmp != null && !strTmp.isEmpty()) {
			strTmp = strTmp.replaceAll(regex, "");
			int ind = strTmp.indexOf(0);//查找NULL
			if (ind > 0) {
				strTmp = strTmp.substring(0, ind);
			}
		}
        sIDInfo.englishName = strTmp;
        
        startIndex += dataLen;
        dataLen = 2;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
         // '1' selects the bilingual male label; anything else selects the female one.
         if(strTmp.charAt(0) == '1'){
        	 sIDInfo.gender = new String(male_foreign); 
         }
         else{
        	 sIDInfo.gender = new String(female_foreign);
         }
        
        startIndex += dataLen;
        dataLen = 30;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
        sIDInfo.id = new String(strTmp);
        
        startIndex += dataLen;
        dataLen = 6;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
        //国家/地区代码处理
        String regex2 = "[\\s\u3000]";
		if (strTmp != null && !strTmp.isEmpty()) {
			strTmp = strTmp.replaceAll(regex2, "");
			int ind2 = strTmp.indexOf(0);//查找NULL
			if (ind2 > 0) {
				strTmp = strTmp.substring(0, ind2);
			}
		}
        sIDInfo.folk = strTmp;
        
        startIndex += dataLen;
        dataLen = 30;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
      //名字处理
        String regex3 = "[\\s\u3000]";
		if (strTmp != null && !strTmp.isEmpty()) {
			strTmp = strTmp.replaceAll(regex3, "");
			int ind3 = strTmp.indexOf(0);//查找NULL
			if (ind3 > 0) {
				strTmp = strTmp.substring(0, ind3);
			}
		}
		sIDInfo.name = strTmp;
        
        startIndex += dataLen;
        dataLen = 16;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
        sIDInfo.expireStart = new String(strTmp);
        
        startIndex += dataLen;
        dataLen = 16;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
        sIDInfo.expireEnd = new String(strTmp);
        
        startIndex += dataLen;
        dataLen = 16;
        try {
			  strTmp = new String(msg, startIndex, dataLen ,"UTF-16LE");//UNICODE homolog
          } catch (UnsupportedEncodingException e) {
               strTmp = "";
               e.printStackTrace();
           }
        sIDInfo.birthday = new String(strTmp);
        
        startIndex += dataLen;
        
        sIDInfo.cardType = ID_CARD_TYPE_FOREIGN; 
        
	}
	
	
	/**
	 * After the status byte, the reply holds two big-endian 16-bit lengths, then the text block,
	 * then the photo block. Returns -1 when sending fails, -2 for any receive error or
	 * inconsistent lengths, -3 for a bad status and 0 after decoding.
	 */
	public int ReadBaseMsg(SecondIDInfo sIDInfo) {
		byte[] message = new byte[5];
		// With this buffer size the reply payload can be at most 1337 bytes, because recvFrame
		// needs seven more bytes for head and length.
		byte[] output = new byte[1344];
		int length = -1;
		message[0] = (byte) 0x00;
		message[1] = (byte) 0x03;
		message[2] = (byte) 0x30;
		message[3] = (byte) 0x01;
		message[4] = (byte) 0x32;
        
        if(sendFrame(message) < 0) return -1;

		if((length = recvFrame(output)) < 0) return -2;

		ByteBuffer response = ByteBuffer.wrap(output);

		response.order(ByteOrder.BIG_ENDIAN);

		response.get();//len

		response.get();//len

		byte sw1 = response.get();
		if (sw1 != resultOk) {
			return -3;
		}

		short mlen = response.getShort();
		short plen = response.getShort();

		// Values above 32767 read back as negative shorts. Rejecting them here, together with
		// sizes that run past the buffer, happens before any array is allocated.
		if (mlen < 0 || plen < 0 || mlen + plen > response.remaining()) {
			return -2;
		}

		byte[] msg = new byte[mlen];
		byte[] photo = new byte[plen];
		
		response.get(msg,0,mlen);
		response.get(photo,0,plen); 
		
		// The text fields are filled only when msg is longer than 248 bytes; the photo is decoded
		// in any case.
		decodeBaseMsg(msg,sIDInfo);
		
		sIDInfo.photo = Utils.decodeWlt(photo);
		
		// Zero means no fingerprint bytes were read; ReadBaseFPMsg stores its actual byte count
		// here.
		sIDInfo.fingerPrint = 0;
		
		return 0;
	}
	
	/**
	 * Like ReadBaseMsg, with a third length for fingerprint bytes that are copied straight into
	 * fp. If fp is smaller than the reported count, -2 is returned before anything is copied.
	 */
	public int ReadBaseFPMsg(SecondIDInfo sIDInfo,byte[] fp) {
		byte[] message = new byte[5];
		byte[] output = new byte[2368];
		int length = -1;
		message[0] = (byte) 0x00;
		message[1] = (byte) 0x03;
		message[2] = (byte) 0x30;
		message[3] = (byte) 0x10;
		message[4] = (byte) 0x23;
        
        if(sendFrame(message) < 0) return -1;

		if((length = recvFrame(output)) < 0) return -2;

		ByteBuffer response = ByteBuffer.wrap(output);

		response.order(ByteOrder.BIG_ENDIAN);

		response.get();//len

		response.get();//len

		byte sw1 = response.get();
		if (sw1 != resultOk) {
			return -3;
		}

		short mlen = response.getShort();
		short plen = response.getShort();
		short flen = response.getShort();

		if (mlen < 0 || plen < 0 || flen < 0
				|| mlen + plen + flen > response.remaining() || flen > fp.length) {
			return -2;
		}

		byte[] msg = new byte[mlen];
		byte[] photo = new byte[plen];
		
		response.get(msg,0,mlen);
		response.get(photo,0,plen); 
		response.get(fp,0,flen); 
		
		decodeBaseMsg(msg,sIDInfo);
		
		sIDInfo.photo = Utils.decodeWlt(photo);
		
		sIDInfo.fingerPrint = flen;
		
		return 0;
	}
	
	//reads up to four additional addresses, 70 bytes each
	public int GetNewAppMsg(MoreAddrInfo mAddressInfo) {
		// Returns the number of addresses decoded, or -1, -2 or -5 when sending, receiving or the
		// status check fails. Fields for addresses the reply lacks keep their previous values.
		byte[] message = new byte[5];
		byte[] output = new byte[320];
		int length = -1;
		message[0] = (byte) 0x00;
		message[1] = (byte) 0x03;
		message[2] = (byte) 0x30;
		message[3] = (byte) 0x03;
		message[4] = (byte) 0x30;
		
		if (sendFrame(message) < 0)
			return -1;

		if ((length = recvFrame(output)) < 0)
			return -2;

		ByteBuffer response = ByteBuffer.wrap(output);

		response.order(ByteOrder.BIG_ENDIAN);

		response.get();// len

		response.get();// len

		byte sw1 = response.get();
		if (sw1 != resultOk &&  sw1 != (byte)0x91) {
			return -5;
		}

		// Four payload bytes are not address data. A 144-byte payload gives (144 - 4) / 70 = 2
		// addresses and any payload under 74 bytes gives 0; recvFrame limits the payload to 313
		// bytes here, so the count is at most 4.
		int addCount = (length - 4) / 70;
		byte[] msg = new byte[70 * 4];
		// Always reads 280 bytes starting right after the status byte; only the first addCount
		// slots are decoded.
		response.get(msg);

		for (int index = 0; index < addCount; index++) {
			String strTmp = "";
			try {
				strTmp = new String(msg, index * 70, 70, "UTF-16LE");//UNICODE homolog
			} catch (UnsupportedEncodingException e) {
				strTmp = "";
				e.printStackTrace();
			}
			StringBuffer strBuilder_newaddr = new StringBuffer(strTmp);
			if (strBuilder_newaddr.length() >= 35) {
				// The same backward trim of ASCII spaces from index 34 used for the main address.
				for (int k = 34; k > 0; k--) {
					if (strBuilder_newaddr.charAt(k) == ' ') {
						strBuilder_newaddr.deleteCharAt(k);
					} else {
						break;
					}
				}
			}

			switch (index) {
			case 0:// more new addr 1
				mAddressInfo.addr0 = strBuilder_newaddr.toString();
				break;
			case 1:// more new addr 2
				mAddressInfo.addr1 = strBuilder_newaddr.toString();
				break;
			case 2:// more new addr 3
				mAddressInfo.addr2 = strBuilder_newaddr.toString();
				break;
			case 3:// more new addr 4
				mAddressInfo.addr3 = strBuilder_newaddr.toString();
				break;
			default:// unkown type
				break;
			}
		}
		return addCount;
	}
	
	/**
	 * Builds the packet by hand instead of using sendFrame. Send results are ignored. Returns 0,
	 * or -1 when a reply does not come within 3000 ms.
	 */
	public int BeepLed(boolean beep,boolean led,int durTime) {
		byte[] message = new byte[reportSize];

        System.arraycopy(packetHead, 0, message, 0, packetHead.length);

        message[5] = (byte)0xC0;//手动
        message[6] = (byte)0xff;
        message[7] = (byte)0x00;
        // Bit 0x02 of byte 7 is set for beep and bit 0x01 for led, so both flags give 0x03.
        if(beep){
        	message[7]+= (byte)0x02;
        }
        if(led){
        	message[7]+= (byte)0x01;
        }
        // Unlike sendFrame packets, this check byte covers bytes 0 to 7, including packetHead.
        message[8] = CalcCheckSum(message,0,8);

        mReader.send(message);
        // The call blocks for durTime milliseconds between the on and off commands, plus the time
        // spent waiting for replies.
        SystemClock.sleep(durTime);
        
        byte[] outFrame = new byte[32];
        
        // Polls every 1 ms for up to 3000 ms until a reply arrives. This drains the first reply
        // before the off command is sent.
        long deadline = SystemClock.uptimeMillis() + 3000;
        while (true) {
            int ret = mReader.recv(outFrame, false);
            if( ret > 0){
            	break;
            }
            else if (SystemClock.uptimeMillis() > deadline) {
            	return -1;
            }
            else{
            	SystemClock.sleep(1);
            	continue;
            }
        }
        
        // 关蜂鸣
        message[7] = (byte) 0x0;
        // Clearing byte 7 and recomputing the check byte forms the off command; the head bytes are
        // still in message from the first send.
        message[8] = CalcCheckSum(message,0,8);
        mReader.send(message);

        // The reply to the off command is awaited the same way, with a fresh 3000 ms deadline.
        deadline = SystemClock.uptimeMillis() + 3000;
        while (true) {
            int ret = mReader.recv(outFrame, false);
            if( ret > 0){
            	break;
            }
            else if (SystemClock.uptimeMillis() > deadline) {
            	return -1;
            }
            else{
            	SystemClock.sleep(1);
            	continue;
            }
        }
        
		return 0;
	}

	
	
	/**
	 * frame[0] holds the frame length including itself, and exactly that many bytes are sent, then
	 * one XOR byte over typeAHead and the frame. For example, 04 30 ff ff becomes the two head
	 * bytes, those four bytes and a check byte: seven bytes in a zero-padded report. frame[0] can
	 * therefore be at most 61.
	 */
	private int typeASendFrame(byte[] frame) {
		ByteBuffer message = ByteBuffer.allocate(reportSize);
		
		message.put(typeAHead);
		message.put(frame,0, frame[0]);
		
		byte checksum  = CalcCheckSum(message.array(), 0, typeAHead.length + frame[0]);
		message.put(checksum);
		
		int res = mReader.send(message.array());
		// Only a negative send result counts as failure here, while sendFrame also rejects 0.
		if (res < 0)
			return -1;
		
		return 0;
	}

	/**
	 * Returns the bytes after the length byte, without the check byte, so len - 1 of them. A
	 * length byte of 6 means 9 bytes on the wire (2 head, 6, 1 check) and 5 bytes returned. It
	 * returns -2 when the first read fails, -3 for a wrong head, a zero or oversized length or an
	 * overrun, -1 when a later read fails and -4 on a check mismatch.
	 */
	private int typeARecvFrame(byte[] outFrame) {
		int readLen = 0;
		int bufLen = 0;
		ByteBuffer message = ByteBuffer.allocate(outFrame.length);
		
		byte[] oneFrame = new byte[reportSize];
		if ((readLen = mReader.recv(oneFrame, true)) < 0)
			return -2;
		if (readLen > message.capacity() - bufLen)
			return -3;
		
		System.arraycopy(oneFrame, 0, message.array(), bufLen, readLen);
		bufLen += readLen;

		byte[] head = new byte[typeAHead.length];

		message.get(head,0,head.length);
		ByteBuffer recvHead = ByteBuffer.wrap(head);
		ByteBuffer expectedHead = ByteBuffer.wrap(typeAHead);
		
		//通信错误
		if(recvHead.compareTo(expectedHead) != 0)
			return -3;
		
		//获取应答包长度
		int len = message.get() & 0xFF;
		//长度超出缓冲区
		if (len < 1 || len + 3 > message.capacity())
			return -3;
		//数据不完整
		while (bufLen < len + 3) {
			// Polls with a 1 ms pause until head, length-counted bytes and check byte are all
			// present, which is len + 3 bytes.
			SystemClock.sleep(1);
			if ((readLen = mReader.recv(oneFrame, false)) < 0)
				return -1;
			if (readLen > message.capacity() - bufLen)
				return -3;
			System.arraycopy(oneFrame, 0, message.array(), bufLen, readLen);
			bufLen += readLen;
		}
		
		//length byte 255: keep reading until no more data, then drop trailing zero padding
		if (len == 255) {
			// Reading stops after four consecutive negative recv results. Any non-negative result,
			// even 0 bytes, resets the counter.
			int noDataTimes = 0;
			while (true) {
				SystemClock.sleep(1);
				if ((readLen = mReader.recv(oneFrame, false)) < 0) {
					if (noDataTimes++ >= 3) {
						int zeroLen = 0;
						// The zero scan stops at offset 258 (2 head + 255 + 1), so bytes inside
						// the announced 255-byte range are never counted as padding.
						for (int i = bufLen - 1; i >= (typeAHead.length + 255 + 1); i--) {
							if (message.array()[i] == 0) {
								zeroLen++;
							} else {
								break;
							}
						}
						// len is recomputed so that len + 3 equals the unpadded byte count. With
						// 320 bytes buffered and 20 trailing zeros, len = 320 - 2 - 1 - 20 = 297,
						// the check covers 300 bytes and 296 bytes are returned.
						len = bufLen - typeAHead.length - 1 - zeroLen;
						break;
					}
				} else {
					noDataTimes = 0;
					if (readLen > message.capacity() - bufLen)
						return -3;
					System.arraycopy(oneFrame, 0, message.array(), bufLen, readLen);
					bufLen += readLen;
				}
			}
		}
		
		//校验
		byte checkSum = CalcCheckSum(message.array(), 0, len+3);
		//校验失败
		if(checkSum != 0) {
			return -4;
		}

		// After the head and length byte the position is at offset 3, so outFrame starts with the
		// first byte after the length.
		message.get(outFrame,0,len-1);
		return len-1;
	}
	
	/**
	 * On success, three version bytes from reply offset 2 go into ver and 0 is returned; -1 means
	 * sending failed and other negatives come from typeARecvFrame.
	 */
	public int typeAReadVersion(byte[] ver) {
		byte[] message = new byte[16];
		byte[] output = new byte[64];
		int result = -1;
		message[0] = (byte) 0x04;
		message[1] = (byte) 0x30;
		message[2] = (byte) 0xff;
		message[3] = (byte) 0xff;

        if(typeASendFrame(message) < 0) return -1;

		if((result = typeARecvFrame(output)) < 0) return result;

		// && binds tighter than ||, so the test reads (first byte neither 0x30 nor 0x14) or second
		// byte not 0xff; either case returns -5.
		if (output[0] != 0x30 && output[0] != 0x14 || output[1] != (byte) 0xff) {
			return -5;
		} else {
			System.arraycopy(output, 2, ver, 0, 3);
		}
		
		return 0;
	}

	
	/**
	 * On a 0x56 0xff reply, returns a value from 0 to 4 derived from the third byte. A 0x71 reply
	 * gives -6, any other reply -5, and transfer failures give their own codes.
	 */
	public int typeAFindCard() {
		byte[] message = new byte[16];
		byte[] output = new byte[64];
		int result = -1;
		message[0] = (byte) 0x04;
		message[1] = (byte) 0x01;
		message[2] = (byte) 0xff;
		message[3] = (byte) 0xff;

        if(typeASendFrame(message) < 0) 
        	return -1;
        
		if((result = typeARecvFrame(output)) < 0) 
			return result;
		
		if (output[0] == 0x56 && output[1] == (byte) 0xff) {
			int cardType = 0;
			// Exact matches are tested before the bit test: 0x00, 0x08 and 0x18 map to 4, 1 and 3,
			// any other value with bit 0x20 set (for example 0x20 or 0x28) maps to 2, and all
			// others map to 0.
			if( output[2] == (byte)0x00){ 
				cardType = 4;
			}else if( output[2] == (byte)0x08){ 
				cardType = 1;
			}else if( output[2] == (byte)0x18){ 
				cardType = 3;
			}else if( (output[2] & (byte)0x20) == (byte)0x20){ 
				cardType = 2;
			}else{ 
				cardType = 0;
			}
			return cardType;
		}
		else if (output[0] == 0x71) {
			return -6;
		}
		else {
			return -5;
		}
	}
	public int typeAReadCID(byte[] cid) {
		byte[] message = new byte[16];
		byte[] output = new byte[64];
		int result = -1;
		message[0] = (byte) 0x04;
		message[1] = (byte) 0x02;
		message[2] = (byte) 0xff;
		message[3] = (byte) 0xff;
		
        if(typeASendFrame(message) < 0) return -1;

		if((result = typeARecvFrame(output)) < 0) return result;

		// The count excludes the two leading reply bytes, so a 6-byte reply yields 4 bytes of cid;
		// -5 is returned if cid cannot hold them.
		int len = result - 2;
		if (output[0] == 0x02 && output[1] == (byte) 0xff) {
			if (len < 0 || len > cid.length) {
				return -5;
			}
			System.arraycopy(output, 2, cid, 0, len);
			return len;
		} else if (output[0] == 0x71) {
			return -6;
		} else {
			return -5;
		}
	}

	/**
	 * Uses the first-protocol request; getCIDByACardCMD is the typeA alternative.
	 */
	public int getIDCardCID(byte[] cid){
		return getCIDByBCardCMD(cid);
	}
	
	/**
	 * On resultOk, copies the eight bytes after the status byte into cid and returns 0. A bad
	 * status gives -5, and transfer failures give -1 or recvFrame's code.
	 */
	public int getCIDByBCardCMD(byte[] cid) {
		byte[] message = new byte[5];
		byte[] output = new byte[64];
		int result = -1;
		message[0] = (byte) 0x00;
		message[1] = (byte) 0x03;
		message[2] = (byte) 0x30;
		message[3] = (byte) 0x05;
		message[4] = (byte) 0x36;

        if(sendFrame(message) < 0) return -1;

		if((result = recvFrame(output)) < 0) return result;

		ByteBuffer response = ByteBuffer.wrap(output);
		response.get();//len

		response.get();//len

		byte sw1 = response.get();
		String str = "";
		// The reply is logged as hex before the status is checked, so failed replies appear in the
		// log too.
		for(int i =0;i < result;i++){
			str += String.format("%02x", output[i]);
		}
		Log.e(TAG, str);
		if (sw1 != resultOk) {
			return -5;
		}

		response.get(cid,0,8);
		
		return 0;
	}
	
	public int getCIDByACardCMD(byte[] cid) {
		byte[] message = new byte[16];
		byte[] output = new byte[64];
		int result = -1;
		message[0] = (byte) 0x04;
		message[1] = (byte) 0x36;
		message[2] = (byte) 0xff;
		message[3] = (byte) 0xff;

        if(typeASendFrame(message) < 0) return -1;

		if((result = typeARecvFrame(output)) < 0) return result;

		// Only the first reply byte is tested; a second byte other than 0xff is still accepted.
		if (output[0] == 0x36) {
			System.arraycopy(output, 2, cid, 0, 4);
			return 0;
		} else if (output[0] == 0x71) {
			return -6;
		} else {
			return -5;
		}
	}
	

	public int typeAReadSV(byte[] sv) {
		byte[] message = new byte[16];
		byte[] output = new byte[64];
		int result = -1;
		message[0] = (byte) 0x04;
		message[1] = (byte) 0x00;
		message[2] = (byte) 0xff;
		message[3] = (byte) 0xff;

        if(typeASendFrame(message) < 0) return -1;

		if((result = typeARecvFrame(output)) < 0) return result;

		// On a 0x00 0xff reply, two bytes from offset 2 go into sv.
		if (output[0] == 0x00 && output[1] == (byte) 0xff) {
			System.arraycopy(output, 2, sv, 0, 2);
			return 0;
		} else if (output[0] == 0x71) {
			return -6;
		} else {
			return -5;
		}
	}
	
	public int typeAReadBlock(byte sector,byte block,byte key_type,byte[] key,byte[] outin) {
		byte[] message = new byte[16];
		byte[] output = new byte[64];
		int result = -1;

		// Arguments are checked before any I/O: sector 0-15 (else -100), block 0-3 (else -101),
		// key_type 0x60 or 0x61 (else -102).
		if(sector < 0 || sector > 15) return -100;
		if(block < 0 || block > 3) return -101;
		if(key_type < 0x60 || key_type > 0x61) return -102;

		// The length byte 0x0C counts itself, the command, 0xff, sector, block, key type and six
		// key bytes, 12 in all; key must supply at least six bytes and outin receives 16 bytes.
		message[0] = (byte) 0x0C;
		message[1] = (byte) 0x03;
		message[2] = (byte) 0xff;
		message[3] = sector;
		message[4] = block;
		message[5] = key_type;
		System.arraycopy(key, 0, message, 6, 6);
        if(typeASendFrame(message) < 0) return -1;

		if((result = typeARecvFrame(output)) < 0) return result;

		if (output[0] == 0x03 && output[1] == (byte) 0xff) {
			System.arraycopy(output, 2, outin, 0, 16);
			return 0;
		} else if (output[0] == 0x71) {
			return -6;
		} else {
			return -5;
		}
	}
	
	public int typeAWriteBlock(byte sector,byte block,byte key_type,byte[] key,byte[] outin16Byte) {
		byte[] message = new byte[32];
		byte[] output = new byte[64];
		int result = -1;

		if(sector < 0 || sector > 15) return -100;
		if(block < 0 || block > 3) return -101;
		if(key_type < 0x60 || key_type > 0x61) return -102;

		// Same checks as typeAReadBlock; the 16 data bytes raise the length byte to 0x1C = 12 +
		// 16.
		message[0] = (byte) 0x1C;
		message[1] = (byte) 0x04;
		message[2] = (byte) 0xff;
		message[3] = sector;
		message[4] = block;
		message[5] = key_type;
		System.arraycopy(key, 0, message, 6, 6);
		System.arraycopy(outin16Byte, 0, message, 12, 16);
        if(typeASendFrame(message) < 0) return -1;

		if((result = typeARecvFrame(output)) < 0) return result;

		if (output[0] == 0x04 && output[1] == (byte) 0xff) {
			return 0;
		} else if (output[0] == 0x71) {
			return -6;
		} else {
			return -5;
		}
	}

	
	public int readMifareUL(byte page,byte[] data) {
		byte[] message = new byte[32];
		byte[] output = new byte[64];
		int result = -1;

		// Pages 1 to 254 are accepted; 0 and 255 return -10.
		if(page <= 0 || page >= 255) return -10;

		message[0] = (byte) 0x04;
		message[1] = (byte) 0x1B;
		message[2] = (byte) 0xff;
		message[3] = page;
        if((result = typeASendFrame(message)) < 0) return -1;

		if((result = typeARecvFrame(output)) < 0) return result;

		// One byte more than the two leading bytes is left out of the count, so a 19-byte reply
		// copies 16 bytes into data. Too-short or oversized data returns -6, the same code as an
		// unknown reply.
		int len = result - 3;
		if (output[0] == 0x56 && output[1] == (byte) 0xff) {
			if (len < 0 || len > data.length) {
				return -6;
			}
			System.arraycopy(output, 2, data, 0, len);
			return len;
		} 
		else if(output[0] == (byte)0x81 && output[1] == (byte) 0xff){
			// On a 0x81 0xff reply, the reply's third byte is handed back in data[0] along with
			// -5.
			data[0] = output[2];
			return -5;
		}
		else {
			return -6;
		}
	}
	
	public int writeMifareUL(byte page,byte[] indata) {
		byte[] message = new byte[32];
		byte[] output = new byte[64];
		int result = -1;

		if(page <= 0 || page >= 255) return -10;

		// The length byte 0x08 covers length, command, 0xff, page and the four bytes taken from
		// indata.
		message[0] = (byte) 0x08;
		message[1] = (byte) 0x1C;
		message[2] = (byte) 0xff;
		message[3] = page;
		message[4] = indata[0];
		message[5] = indata[1];
		message[6] = indata[2];
		message[7] = indata[3];
		
        if((result = typeASendFrame(message)) < 0) return -1;

		if((result = typeARecvFrame(output)) < 0) return result;

		if (output[0] == 0x56 && output[1] == (byte) 0xff) {
			return 0;
		} 
		else if(output[0] == (byte)0x81 && output[1] == (byte) 0xff){
			// On a 0x81 0xff reply, indata[0] is overwritten with the reply's third byte.
			indata[0] = output[2];
			return -5;
		}
		else {
			return -6;
		}
	}

	/**
	 * APDUs longer than this return -7 before anything is sent; at 261 bytes the split needs five
	 * frames (4 x 55 + 41).
	 */
	private final int MaxAPDULen = 261;
	/*******
	 * Sends an APDU to a CPU card; APDUs longer than one frame are split into 55-byte packages
	 */

	public int CPUCardAPDU(byte[] APDU,byte[] output) {

		if (APDU.length > MaxAPDULen) {
			return -7;
		}

		// 58 = 64 minus two head bytes, three frame bytes (length, 0x51, 0xff) and one check byte,
		// so up to 58 APDU bytes fit in one report.
		boolean isMutilPackagesSend = (APDU.length > (reportSize - 6));//分包
		int i = 0;
		int result = -1;

		byte[] message = new byte[64];
		byte[] oneFrame = new byte[output.length];
		
		if (isMutilPackagesSend) {

            // Split frames use six bytes for length, 0x51, frame index, total length high and low
            // and frame count, which leaves 55 APDU bytes per frame.
            int onceSendAPDULen = reportSize - 6 - 3;
            int len55FrameCount = APDU.length / onceSendAPDULen;
            int shortFrameLength = APDU.length % onceSendAPDULen;

            // A 130-byte APDU gives 2 full frames and 20 leftover bytes, so frameCount is 3, the
            // frames carry 55, 55 and 20 bytes with indices 1, 2 and 3, and the total length bytes
            // are 0 and 130.
            byte frameCount = (byte) (len55FrameCount + (shortFrameLength > 0?1:0));
            byte APDULenH = (byte) (APDU.length / 256);//高位
            byte APDULenL = (byte) (APDU.length % 256);//低位
            int frameIndex = 0x01;
            for (i = 0; i < frameCount; i++){
                int cpLen = onceSendAPDULen;
                if(i >= len55FrameCount) {
                    cpLen = shortFrameLength;
                }
                //设置包头
                message[0] = (byte) (cpLen + 6);
                message[1] = (byte) 0x51 ;
                message[2] = (byte) frameIndex++ ;
                message[3] = APDULenH ;
                message[4] = APDULenL ;
                message[5] = frameCount;
                // message is reused across frames; stale bytes beyond cpLen + 6 are not sent,
                // because typeASendFrame sends only message[0] bytes.
                System.arraycopy(APDU, i*onceSendAPDULen, message, 6, cpLen);

                if((result =  typeASendFrame(message)) < 0) return -1;

                // A 3 ms pause separates frames, and a single reply is read only after the last
                // frame.
                SystemClock.sleep(3);
            }
		} else {
			message[0] = (byte) (APDU.length + 3);
			message[1] = (byte) 0x51;
			message[2] = (byte) 0xff;
			System.arraycopy(APDU, 0, message, 3, APDU.length);
			if((result =  typeASendFrame(message)) < 0) return -1;
		}

		// oneFrame takes output's size, so output must be large enough for the whole response,
		// including responses that use typeARecvFrame's 255-length mode.
		if((result = typeARecvFrame(oneFrame)) < 0) return result;

		if (oneFrame[0] == 0x51 && oneFrame[1] == (byte) 0xff) {
			if (result < 2) {
				return -6;
			}
			// The two leading reply bytes are dropped and result - 2 response bytes go to output.
			System.arraycopy(oneFrame, 2, output, 0, result - 2);
			return result - 2;
		} else if (oneFrame[0] == (byte) 0x81 && oneFrame[1] == (byte) 0xff) {
			return -5;
		} else {
			return -6;
		}
	}

	/*******
	 * deactivate CPU card
	 */
	public int CPUCardDeactive() {
		byte[] message = new byte[32];
		byte[] output = new byte[64];
		int result = -1;

		message[0] = (byte) 0x04;
		message[1] = (byte) 0x52;
		message[2] = (byte) 0xff;
		message[3] = (byte) 0xff;

        if((result = typeASendFrame(message)) < 0) return -1;

		if((result = typeARecvFrame(output)) < 0) return result;

		// Returns 0 on a 0x56 0xff reply, -5 on 0x71 0xff and -6 otherwise; CPUCardActive and
		// smartLockOpen handle replies the same way.
		if (output[0] == 0x56 && output[1] == (byte) 0xff) {
			return 0;
		} else if (output[0] == (byte) 0x71 && output[1] == (byte) 0xff) {
			return -5;
		} else {
			return -6;
		}
	}
	
	/*******
	 * activate CPU card
	 */
	public int CPUCardActive() {
		byte[] message = new byte[32];
		byte[] output = new byte[64];
		int result = -1;

		message[0] = (byte) 0x04;
		message[1] = (byte) 0x53;
		message[2] = (byte) 0xff;
		message[3] = (byte) 0xff;

        if((result = typeASendFrame(message)) < 0) return -1;

		if((result = typeARecvFrame(output)) < 0) return result;

		if (output[0] == 0x56 && output[1] == (byte) 0xff) {
			return 0;
		} else if (output[0] == (byte) 0x71 && output[1] == (byte) 0xff) {
			return -5;
		} else {
			return -6;
		}
	}
	
	/*******
	 * 0xB0 lock command: 4 id bytes, then open mode and operate code
	 */
	public int smartLockOpen(int lockType,byte lockOpeMode,byte lockOpeCode){
		byte[] message = new byte[32];
		byte[] output = new byte[64];
		int result = -1;

		message[0] = (byte) 0x0A;
		message[1] = (byte) 0xB0;
		message[2] = (byte) 0xff;
		message[3] = 0x01;
		// lockType is split big-endian, so 0x01020304 becomes bytes 01 02 03 04 at offsets 4 to 7;
		// the length byte 0x0A counts all ten frame bytes.
		message[4] = (byte)(lockType >> 24 & 0xFF);
		message[5] = (byte)(lockType >> 16 & 0xFF);
		message[6] = (byte)(lockType >> 8 & 0xFF);
		message[7] = (byte)(lockType >> 0 & 0xFF);
		message[8] = lockOpeMode;
		message[9] = lockOpeCode;
		if((result = typeASendFrame(message)) < 0) return -1;

		if((result = typeARecvFrame(output)) < 0) return result;

		if (output[0] == 0x56 && output[1] == (byte) 0xff) {
			return 0;
		} else if (output[0] == (byte) 0x71 && output[1] == (byte) 0xff) {
			return -5;
		} else {
			return -6;
		}
	}

	public boolean isConnected() {
		byte[] v = new byte[3];
        // A real version request is sent, so the check costs one full round trip and consumes one
        // reply.
        if (typeAReadVersion(v) == 0) {
            return true;
        }

        return false;
	}
}
