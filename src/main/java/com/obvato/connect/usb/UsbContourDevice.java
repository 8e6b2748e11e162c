package com.obvato.connect.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

/**
 * The camera's link over a claimed USB interface.
 */
public class UsbContourDevice {

	public interface UsbContourDeviceCallback {
		void deviceOnline(UsbContourDevice device);
		void log(String msg);
	}

	private final UsbContourDeviceCallback mCallback;
	private String mSerial;

	public UsbContourDevice(UsbContourDeviceCallback callback, UsbDeviceConnection connection, UsbInterface intf) {
		mCallback = callback;
	}

	public void start() {
	}

	public void stop() {
	}

	public String getSerial() {
		return mSerial;
	}

	public UsbContourSocket openSocket(String destination) {
		return null;
	}

	public void log(String msg) {
		mCallback.log(msg);
	}
}
