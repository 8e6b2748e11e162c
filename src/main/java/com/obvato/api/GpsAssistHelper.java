/*
 * Splits a downloaded GPS assist blob into numbered packets and hands them one at a time to a
 * GpsAssistCallback. It moves to the next packet only when the receiver acknowledges the current
 * packet number through sendNextGpsAssistChunk(int). onGpsAssistDownloaded starts a run, which
 * ends with one extra packet carrying the local date and time, followed by onGpsAssistComplete. A
 * handler polls every 5 s and cancels the run if no packet went out in the last 5 s. Cancellation
 * reaches the callback as onGpsAssistCancelled, posted through that handler; current, total and
 * the last-send time are the state these paths share.
 */
package com.obvato.api;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import com.obvato.connect.debug.CLog;
import com.obvato.net.NetHelper;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class GpsAssistHelper implements NetHelper.GpsAssistDownloadCallback {

    public static String TAG = "GpsAssistHelper";
    /**
     * Largest payload per packet in bytes; each packet also carries a 4-byte header in front of
     * it.
     */
    public static final int GPS_ASSIST_PACKET_SIZE = 100;

    private static final int MSG_GPSA_CANCELLED = 1;
    private static final int MSG_GPSA_TIMEOUT_CHECK = 2;

    /**
     * Built with Handler's no-argument form while createInstance runs, so its messages are handled
     * on the thread that called createInstance, which must have a Looper.
     */
    private GpsaHandler mHandler = new GpsaHandler(this);

    private GpsAssistCallback mCommsCallback;
    byte[] mGpsAssistData;
    /**
     * current is the 1-based number of the packet being sent, and total counts every packet
     * including the date packet; onTickGpsAssist reports current - 1 as the number acknowledged so
     * far.
     */
    int dataLen, current = 1, total = 0;
    long gpsAssistChunkTimeInterval = 0, gpsAssistLastChunkSentTime;
    boolean mCancelled = false;
    boolean mDebug = false;

    public static interface GpsAssistCallback {

        void onTickGpsAssist(int current, int total);
        void onGpsAssistData(byte[] data);
        void onGpsAssistComplete();
        void onGpsAssistCancelled();

    }

    public static GpsAssistHelper createInstance(GpsAssistCallback callback) {
        GpsAssistHelper gah = new GpsAssistHelper();
        gah.mCommsCallback = callback;
        return gah;
    }

    public void setDebugEnabled(boolean enabled) {
        mDebug = enabled;
    }

    /**
     * Only the first call has an effect, and the callback is told later on the handler's thread,
     * not inside this call.
     */
    public void cancel() {
        if (!mCancelled) {
            mCancelled = true;
            Message.obtain(mHandler, MSG_GPSA_CANCELLED).sendToTarget();
        }
    }

    public void onGpsAssistDownloaded(byte[] gpsAssistData, int dataLen) {

        if (mDebug) CLog.out(TAG, "onGpsAssistDownloaded", dataLen);

        // Save the assist data and its length
        this.mGpsAssistData = gpsAssistData;
        this.dataLen = dataLen;

        // Data chunks plus one final packet carrying the date
        current = 1;
        // Example: 250 bytes give 2 full chunks, 1 chunk for the leftover 50 and 1 date packet, so
        // total is 4; 200 bytes give 2 + 0 + 1 = 3; 0 bytes give total 1, so the first send is
        // already the date packet.
        total = (dataLen / GPS_ASSIST_PACKET_SIZE) + ((dataLen % GPS_ASSIST_PACKET_SIZE == 0) ? 0 : 1) + 1;
        gpsAssistLastChunkSentTime = Calendar.getInstance().getTimeInMillis();

        // Start timeout message
        mHandler.sendEmptyMessageDelayed(MSG_GPSA_TIMEOUT_CHECK, 5000);

        // Initiate the first chunk
        sendNextGpsAssistChunk();

    }

    public void onGpsAssistDownloadFailed() {
        if (mDebug)  CLog.out(TAG, "onGpsAssistDownloadFailed");
        mCommsCallback.onGpsAssistCancelled();
    }

    /**
     * Acknowledgement entry point: the run advances only when packetNumber matches the packet just
     * sent, while any other number, such as a repeat, sends the current packet again.
     */
    public void sendNextGpsAssistChunk(int packetNumber) {

        if (mDebug)  CLog.out(TAG, "sendNextGpsAssistChunk", current, packetNumber);

        if (current == packetNumber) {
            ++current;
        }

        sendNextGpsAssistChunk();

    }

    private long getChunkTimeInterval() {
        gpsAssistChunkTimeInterval = Calendar.getInstance().getTimeInMillis() - gpsAssistLastChunkSentTime;
        return gpsAssistChunkTimeInterval;
    }

    /**
     * Sends the packet numbered current: the date packet plus completion when current equals
     * total, a data slice when it is lower, nothing when it is higher. Unless cancelled, it then
     * restamps the last-send time, which restarts the timeout window.
     */
    private void sendNextGpsAssistChunk() {

        if (mCancelled) return;

        // Report progress
        mCommsCallback.onTickGpsAssist(current - 1, total);

        if (current == total) {

            String agpsDate = DateFormat.format("yyyy/MM/dd kk:mm", new Date()).toString();
            byte[] gpsDateBytes = agpsDate.getBytes(Charset.forName("UTF-8"));

            int dataLen = gpsDateBytes.length;
            byte[] array1and2 = new byte[dataLen + 4];
            // Header: current and total as big-endian 16-bit values, so counts above 65535 wrap;
            // for example, total 4 is written as 0x00, 0x04.
            array1and2[0] = (byte)((current >> 8) & 0xff);
            array1and2[1] = (byte)(current & 0xff);
            array1and2[2] = (byte)((total >> 8) & 0xff);
            array1and2[3] = (byte)(total & 0xff);

            System.arraycopy(gpsDateBytes, 0, array1and2, 4, dataLen);

            mCommsCallback.onGpsAssistData(array1and2);
            // The run is over, so the timeout check must not cancel it later.
            mHandler.removeMessages(MSG_GPSA_TIMEOUT_CHECK);
            mCommsCallback.onGpsAssistComplete();

        }
        else if (current < total) {

            // It's a regular position
            int gpsa_pkt_size = GPS_ASSIST_PACKET_SIZE;

            // If it's the last chunk then calculate the remaining bytes
            if (current == total - 1 && dataLen % GPS_ASSIST_PACKET_SIZE != 0) {
                // Example with 250 bytes: packet 3 is the last data packet and takes 250 % 100 =
                // 50 bytes from offset 200; with 200 bytes, packet 2 stays a full 100.
                gpsa_pkt_size = dataLen % GPS_ASSIST_PACKET_SIZE;
            }

            // Construct the next packet to send
            int start = (current-1) * GPS_ASSIST_PACKET_SIZE;
            byte[] dataArray = Arrays.copyOfRange(mGpsAssistData, start, start + gpsa_pkt_size);

            int dataLen = dataArray.length;
            byte[] array1and2 = new byte[dataLen + 4];
            array1and2[0] = (byte)((current >> 8) & 0xff);
            array1and2[1] = (byte)(current & 0xff);
            array1and2[2] = (byte)((total >> 8) & 0xff);
            array1and2[3] = (byte)(total & 0xff);

            System.arraycopy(dataArray, 0, array1and2, 4, dataLen);

            // Send the chunk
            mCommsCallback.onGpsAssistData(array1and2);

        }

        // Reset the lastChunkSentTime now that it's sent
        gpsAssistLastChunkSentTime = Calendar.getInstance().getTimeInMillis();

    }

    public static class GpsaHandler extends Handler {

        /**
         * Weak, so queued messages do not keep the helper alive; messages that arrive after it is
         * collected are dropped.
         */
        WeakReference<GpsAssistHelper> mRef;

        GpsaHandler(GpsAssistHelper gah) {
            mRef = new WeakReference<GpsAssistHelper>(gah);
        }

        @Override
        public void handleMessage(Message msg) {
            GpsAssistHelper gah = mRef.get();
            if (gah != null) {
                switch (msg.what) {

                    case MSG_GPSA_TIMEOUT_CHECK:
                        long chunkTimeInterval = gah.getChunkTimeInterval();
                        if (gah.mDebug)  CLog.out(TAG, "GpsaHandler", "MSG_GPSA_TIMEOUT_CHECK", chunkTimeInterval);

                        // Integer division: 4999 ms gives 4 and re-arms the check, while 5000 ms
                        // gives 5 and cancels.
                        if (((chunkTimeInterval / 1000) >= 5)) {
                            if (gah.mDebug)  CLog.out(TAG, "GpsaHandler", "CANCELLING GPSA DUE TO TIME OUT");
                            gah.cancel();
                        }
                        else {
                            // The check re-arms itself every 5 s for as long as packets keep
                            // flowing, and stops after a timeout or once the run is complete.
                            sendEmptyMessageDelayed(MSG_GPSA_TIMEOUT_CHECK, 5000);
                        }
                        break;

                    case MSG_GPSA_CANCELLED:
                        if (gah.mDebug)  CLog.out(TAG, "GpsaHandler", "MSG_GPSA_CANCELLED");
                        gah.mCommsCallback.onGpsAssistCancelled();
                        break;

                }
            }
        }
    }

}
