package com.obvato.connect.usb;

/**
 * Our own USB -> CONTOUR implementation
 * 
 * @hide
 */
public class UsbContourSocket {
	private final UsbContourDevice mDevice;
	private final int mId;
	private int mPeerId;
	/** Set by the first OKAY, which may come before open() starts to wait. */
	private boolean mOkayReceived;

	public UsbContourSocket(UsbContourDevice device, int id) {
		mDevice = device;
		mId = id;
	}

	public int getId() {
		return mId;
	}

	/**
	 * Blocks the calling thread until handleMessage has received OKAY; it returns false if the
	 * write fails or the wait is interrupted.
	 */
	public boolean open(String destination) {
		boolean result = false;
		final UsbContourMessage message = new UsbContourMessage();
		// OPEN command
		message.set(1313165391, mId, 0, destination);

		if (message.write(mDevice)) {
			synchronized (this) {
				try {
					// There is no timeout, so a peer that never answers OKAY leaves this thread
					// waiting for good.
					while (!mOkayReceived) {
						wait();
					}
				} catch (InterruptedException e) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	public void handleMessage(UsbContourMessage message) {
		switch (message.getCommand()) {
		case 1497451343: // OKAY command
			// we never listen for responses
			// from writes, since so far they
			// always respond OKAY
			mPeerId = message.getArg0();
			synchronized (this) {
				mOkayReceived = true;
				notify();
			}
			break;
		case 1163154007: // WRTE command
			mDevice.log(message.getDataString());
			// Each WRTE is acknowledged with OKAY so the peer will send the next chunk.
			sendReady();
			break;
		default:
			break;
		}
	}

	private void sendReady() {
		UsbContourMessage message = new UsbContourMessage();
		// OKAY command
		message.set(1497451343, mId, mPeerId);
		message.write(mDevice);
	}
}
