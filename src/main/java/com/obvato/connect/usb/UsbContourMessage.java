package com.obvato.connect.usb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A message on the camera's USB link: a 24-byte little-endian header (command, arg0, arg1, data
 * length, data checksum, magic) followed by the data.
 */
public class UsbContourMessage {

	/**
	 * A message is mutable; set() overwrites every field.
	 */
	private int mCommand, mArg0, mArg1;
	private String mData;

	public void set(int command, int arg0, int arg1, String data) {
		mCommand = command;
		mArg0 = arg0;
		mArg1 = arg1;
		mData = data;
	}

	public void set(int command, int arg0, int arg1) {
		set(command, arg0, arg1, null);
	}

	public boolean write(UsbContourDevice device) {
		// Null data is sent as a zero length with checksum 0.
		byte[] data = mData == null ? new byte[0] : mData.getBytes();
		// The checksum is the sum of the data bytes, each taken as unsigned.
		int checksum = 0;
		for (byte b : data) {
			// Each byte is masked to its unsigned value, so bytes 0x01 and 0xff add up to 256 and
			// not to 0.
			checksum += b & 0xff;
		}
		ByteBuffer buffer = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(mCommand).putInt(mArg0).putInt(mArg1).putInt(data.length).putInt(checksum)
				.putInt(mCommand ^ 0xffffffff).put(data);
		return device.write(buffer.array());
	}

	public int getCommand() {
		return mCommand;
	}

	public int getArg0() {
		return mArg0;
	}

	public String getDataString() {
		return mData;
	}
}
