package com.obvato.connect.usb;

/**
 * A message on the camera's USB link.
 */
public class UsbContourMessage {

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
		return false;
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
