package com.obvato.connect.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import com.obvato.connect.debug.CLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera's link over a claimed USB interface. Messages go out on the interface's bulk OUT
 * endpoint; a reader thread takes the camera's messages from its bulk IN endpoint.
 */
public class UsbContourDevice {

	public static final String TAG = UsbContourDevice.class.getSimpleName();

	// CNXN command
	private static final int CNXN = 0x4e584e43;

	public interface UsbContourDeviceCallback {
		void deviceOnline(UsbContourDevice device);
		void log(String msg);
	}

	private final UsbContourDeviceCallback mCallback;
	private final UsbDeviceConnection mConnection;
	private UsbEndpoint mEndpointIn;
	private UsbEndpoint mEndpointOut;
	private final UsbRequest mRequest = new UsbRequest();
	private final Map<Integer, UsbContourSocket> mSockets = new ConcurrentHashMap<Integer, UsbContourSocket>();
	/**
	 * UsbContourSocket.open waits for the camera's OKAY, so sockets are opened on this thread and
	 * not on the caller's.
	 */
	private final ExecutorService mOpenThread = Executors.newSingleThreadExecutor();
	private final Thread mReadThread = new Thread(TAG) {
		@Override
		public void run() {
			readMessages();
		}
	};
	private String mSerial;

	public UsbContourDevice(UsbContourDeviceCallback callback, UsbDeviceConnection connection, UsbInterface intf) {
		mCallback = callback;
		mConnection = connection;
		// Non-bulk endpoints are ignored. If there are several bulk endpoints in one direction,
		// the last one is kept.
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint endpoint = intf.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					mEndpointIn = endpoint;
				} else {
					mEndpointOut = endpoint;
				}
			}
		}
	}

	/**
	 * Starts the reader thread and sends CNXN; the camera's CNXN brings the device online.
	 */
	public void start() {
		// The request must be bound to the IN endpoint before the reader thread queues on it.
		mRequest.initialize(mConnection, mEndpointIn);
		// The reader is running before CNXN goes out, so the camera's reply has a reader waiting.
		// A Thread starts only once, so start() cannot be called twice.
		mReadThread.start();
		UsbContourMessage message = new UsbContourMessage();
		message.set(CNXN, 0x01000000, 4096, "host::");
		message.write(this);
	}

	/**
	 * Ends the reader thread and any socket still waiting to open.
	 */
	public void stop() {
		mReadThread.interrupt();
		// After shutdownNow the executor rejects new work, so openSocket throws
		// RejectedExecutionException after stop().
		mOpenThread.shutdownNow();
	}

	public String getSerial() {
		return mSerial;
	}

	/**
	 * Returns the new socket at once; it opens on a thread of its own.
	 */
	public UsbContourSocket openSocket(final String destination) {
		// Socket ids start at 1.
		final UsbContourSocket socket = new UsbContourSocket(this, mSockets.size() + 1);
		// The socket is registered before it opens so that the camera's reply, routed by arg1 in
		// readMessages, finds it.
		mSockets.put(socket.getId(), socket);
		mOpenThread.execute(new Runnable() {
			@Override
			public void run() {
				CLog.out(TAG, "openSocket", destination, socket.open(destination));
			}
		});
		return socket;
	}

	public void log(String msg) {
		mCallback.log(msg);
	}

	boolean write(byte[] bytes) {
		// A timeout of 0 waits without limit. The result is true only when every byte went out; a
		// short or failed transfer gives false.
		return mConnection.bulkTransfer(mEndpointOut, bytes, bytes.length, 0) == bytes.length;
	}

	/**
	 * Runs on the reader thread until a read fails: the connection closed or stop() was called.
	 * The camera's CNXN carries its serial; other messages go to the socket named by arg1.
	 */
	private void readMessages() {
		// The header holds command, arg0, arg1 and the data length at offsets 0, 4, 8 and 12.
		// Absolute gets are used, so the buffer position after the read does not matter.
		ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		while (read(header)) {
			ByteBuffer data = ByteBuffer.allocate(header.getInt(12));
			// A message with no data needs no second read.
			if (data.capacity() > 0 && !read(data)) {
				break;
			}
			UsbContourMessage message = new UsbContourMessage();
			message.set(header.getInt(0), header.getInt(4), header.getInt(8), new String(data.array()));
			// Messages are routed by arg1; a message whose socket is unknown is dropped.
			UsbContourSocket socket = mSockets.get(header.getInt(8));
			if (message.getCommand() == CNXN) {
				mSerial = message.getDataString();
				mCallback.deviceOnline(this);
			} else if (socket != null) {
				socket.handleMessage(message);
			}
		}
		// The request is closed only once the loop has ended and no read is pending on it.
		mRequest.close();
		CLog.out(TAG, "reader stopped");
	}

	private boolean read(ByteBuffer buffer) {
		// clear() lets one buffer serve every read. requestWait returns null when the wait fails,
		// and that ends the loop.
		buffer.clear();
		return mRequest.queue(buffer, buffer.capacity()) && mConnection.requestWait() != null;
	}
}
