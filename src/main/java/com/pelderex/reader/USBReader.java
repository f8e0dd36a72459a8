/*
 * Talks to a card reader through the Android USB host API and chooses the transfer style from the
 * device's VID/PID and endpoint count. open must succeed before send or recv, because it records
 * the reader type and keeps the claimed interface and connection that sendFrame and recvFrame use.
 * close releases both. send and recv cap buffers at 64 bytes and hand each frame to sendFrame or
 * recvFrame, which use bulk or HID control transfers depending on the type and log every buffer in
 * hex.
 */
package com.pelderex.reader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

public class USBReader implements Reader {

    /**
     * Set in open. USB is the first VID/PID pair with 2 endpoints and USB_OLDSAM the same pair
     * with 4. HID_CTRL is the second pair with 1 endpoint and HID_INT that pair with 2. Under
     * UNKNOWN no transfer case matches and frames return 0.
     */
    public enum ReaderType {
        USB,
        USB_OLDSAM,
        HID_CTRL,
        HID_INT,
        UNKNOWN;
    }

    private static final String TAG = "USBReader";

    /**
     * -99 lets callers tell an oversized buffer apart from a negative result returned by a
     * transfer.
     */
    public static final int ERR_CODE_BUF_TOO_LONG = -99;

    /**
     * send and recv reject larger buffers rather than split them.
     */
    private final int USB_REPORT_SIZE = 64; // 一次最多传输64字节

    private final int USB_VID = 0x0400;
    private final int USB_PID = 0xC35A;

    private final int HID_VID = 0x0425;
    private final int HID_PID = 0x8159;

    /**
     * Milliseconds, passed to every transfer.
     */
    private final int mSendTimeout = 1500;
    private final int mRecvTimeout = 3000;

    private UsbInterface mInterface;
    private UsbDeviceConnection mConnection;
    public ReaderType mReaderType = ReaderType.UNKNOWN;

    /**
     * open this class, open UsbDevice
     *
     * @param usbManager {UsbManager}
     * @param usbDevice  {UsbDevice}
     * @return 0 -- 打开成功;
     * -1 -- 传入的参数错误;
     * -2 -- interface数量不是一个, 该SDK只处理一个interface;
     * -3 -- 根据VID PID,识别不到相应的USB设备;
     * -4 -- 打开USBDevice失败, 可能是Claim Interface false或者open device false
     */
    public int open(UsbManager usbManager, UsbDevice usbDevice) {
        if (null == usbManager || null == usbDevice) {
            Log.e(TAG, "UsbManager(" + usbManager + "), " + "\r\nUsbDevice(" + usbDevice + ")");
            return -1;
        }

        final int interCount = usbDevice.getInterfaceCount();
        if (interCount != 1) {
            Log.e(TAG, "GetInterfaceCount error, count:" + interCount);
            return -2;
        }

        mInterface = usbDevice.getInterface(0);
        int vid = usbDevice.getVendorId();
        int pid = usbDevice.getProductId();

        final int edpCount = mInterface.getEndpointCount();
        // An unknown VID/PID returns -3. A known pair with any other endpoint count leaves
        // mReaderType unchanged, and the device is still opened.
        if (vid == USB_VID && pid == USB_PID) {
            if (edpCount == 2) mReaderType = ReaderType.USB;
            else if (edpCount == 4) mReaderType = ReaderType.USB_OLDSAM;
        } else if (vid == HID_VID && pid == HID_PID) {
            if (edpCount == 1) mReaderType = ReaderType.HID_CTRL;
            else if (edpCount == 2) mReaderType = ReaderType.HID_INT;
        } else {
            return -3;
        }

        UsbDeviceConnection conn = usbManager.openDevice(usbDevice);
        // claimInterface with force=true detaches a kernel driver bound to the interface. If the
        // claim fails, the opened connection is closed before -4 is returned.
        if (null == conn || !conn.claimInterface(mInterface, true)) {
            Log.e(TAG, "open FAIL");
            if (conn != null) conn.close();
            mConnection = null;
            return -4;
        } else {
            Log.d(TAG, "open SUCCESS");
            mConnection = conn;
            return 0;
        }
    }


    /**
     * close this class, release UsbDevice
     *
     * @return true -- 成功; false -- 失败;
     */
    public boolean close() {
        boolean ret = false;
        if (mConnection != null) {
            // Returns the releaseInterface result, or false when nothing is open. The connection
            // is closed and both fields cleared whatever the release returned, so any later
            // transfer needs a new open.
            ret = mConnection.releaseInterface(mInterface);
            mConnection.close();

            mInterface = null;
            mConnection = null;
        }
        return ret;
    }


    /**
     * synchronized on the instance so frames from different threads don't interleave on the
     * connection. Returns the transfer's byte count or its negative error.
     */
    private synchronized int sendFrame(byte[] data, boolean header) {
        int ret = 0;
        switch (mReaderType) {
            case USB : {
                // USB and HID_INT write to endpoint 1 and read from 0. USB_OLDSAM uses 1/0 for
                // header frames and 3/2 for all other frames.
                UsbEndpoint epOut = mInterface.getEndpoint(1);
                ret = mConnection.bulkTransfer(epOut, data, data.length, mSendTimeout);
                break;
            }
            case USB_OLDSAM: {
                UsbEndpoint epOut = mInterface.getEndpoint(header ? 1 : 3); // 帧头与数据使用不同端点发送
                ret = mConnection.bulkTransfer(epOut, data, data.length, mSendTimeout);
                break;
            }
            case HID_CTRL : {
                // HID class SET_REPORT (request 0x09) to the interface, with value 0x200 meaning
                // output report ID 0, sent over the control endpoint.
                ret = mConnection.controlTransfer(0x21, 0x09, 0x200, 0, data, data.length, mSendTimeout);
                break;
            }
            case HID_INT : {
                UsbEndpoint epOut = mInterface.getEndpoint(1);
                ret = mConnection.bulkTransfer(epOut, data, data.length, mSendTimeout);
                break;
            }
        }
        printBytesArr("send", data);
        return ret;
    }

    private synchronized int recvFrame(byte[] ack, boolean header) {
        int ret = 0;
        switch (mReaderType) {
            case USB : {
                UsbEndpoint epIn = mInterface.getEndpoint(0);
                ret = mConnection.bulkTransfer(epIn, ack, ack.length, mRecvTimeout);
                break;
            }
            case USB_OLDSAM : {
                UsbEndpoint epIn = mInterface.getEndpoint(header ? 0 : 2);
                ret = mConnection.bulkTransfer(epIn, ack, ack.length, mRecvTimeout);
                break;
            }
            case HID_CTRL : {
                // Pauses 1 ms before the first frame's GET_REPORT (request 0x01, value 0x100
                // meaning input report ID 0).
                if(header) SystemClock.sleep(1);
                ret = mConnection.controlTransfer(0xA1, 0x01, 0x100, 0, ack, ack.length, mRecvTimeout);
                break;
            }
            case HID_INT : {
                UsbEndpoint epIn = mInterface.getEndpoint(0);
                ret = mConnection.bulkTransfer(epIn, ack, ack.length, mRecvTimeout);
                break;
            }
        }
        // Logs the whole buffer, including bytes beyond what was received.
        printBytesArr("recv", ack);
        return ret;
    }


    @Override
    public int send(byte[] data) {
        /**
         * 发送失败,返回值为负数
         * 发送成功,返回值为发送的字节数
         */

        if (data.length > USB_REPORT_SIZE) return ERR_CODE_BUF_TOO_LONG;

        int sendCount = 0;
        // For the four-endpoint type, the first 7 bytes go alone as a header frame, so data must
        // hold at least 7 bytes. A short or failed header write returns that count at once.
        if (ReaderType.USB_OLDSAM.compareTo(mReaderType) == 0) { // 4 端口 旧版PSAM

            byte[] bytes = new byte[7];
            System.arraycopy(data, 0, bytes, 0, 7);
            int len = sendFrame(bytes, true);
            if (len < 7) return len;

            sendCount += 7;
        }

        // The remaining bytes go as one frame: all of data for other types, or what follows the
        // header. For example, a 20-byte packet sends 7 then 13 and returns 20; with exactly 7
        // bytes an empty frame is still sent.
        byte[] bytes = new byte[data.length - sendCount];
        System.arraycopy(data, sendCount, bytes, 0, bytes.length);
        int len = sendFrame(bytes, false);
        if (len < 0) return len;
        sendCount += len;

        return sendCount;
    }

    @Override
    public int recv(byte[] ack, boolean first) {
        /**
         * 接收成功,返回值为接收的字节数
         * 接收失败,返回值为负数
         */

        if (ack.length > USB_REPORT_SIZE) return ERR_CODE_BUF_TOO_LONG;

        // When first is true, a result of 0 or less is retried until three reads have been made,
        // when f reaches 3. Later frames get a single read, and first is also passed to recvFrame
        // as header.
        int f = 0;
        int recvCount = 0;
        do {
            recvCount = recvFrame(ack, first);
        } while (first && recvCount <= 0 && ++f <= 2);

        return recvCount;
    }

    /**
     * Static counter shared by every instance; it numbers log lines across all sends and receives.
     */
    private static long mReadCardTimes = 0;
    private void printBytesArr(String where, byte[] bytes) {
        String str = (mReadCardTimes++) + " " + where + " : ";
        for (byte b : bytes) {
            str += String.format("%02x", b);
        }
        Log.e(TAG, str);
    }

}
