// A stand-in for the USB camera: a device with a mass-storage interface that answers the app's
// link messages over Robolectric's USB connection streams.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.obvato.connect.usb.ContourUsbMassStorageDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A USB camera with one mass-storage interface (class 8, subclass 6, the given protocol; the app
 * claims protocol 80) and two bulk endpoints. Once the app claims the interface, it reads the
 * app's messages (24-byte little-endian header, then the data) and answers: CNXN with its serial,
 * OPEN with OKAY and the first of its lines as WRTE, each OKAY with the next line. Tests and
 * StartApp run with {@code @Config(shadows = UsbCamera.Connection.class)}, which hands it the
 * connection whose interface the app claims.
 */
public class UsbCamera {

	private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257;
	private static final int LOCAL_ID = 1;
	private static UsbCamera sAttached;
	private static int sDeviceCount;

	private final UsbDevice mDevice;
	private final String mSerial;
	private final ArrayDeque<String> mLines;
	private final CountDownLatch mAllLinesRead = new CountDownLatch(1);
	private int mPeerId;

	public UsbCamera(int protocol, String serial, String... lines) {
		mSerial = serial;
		mLines = new ArrayDeque<String>(Arrays.asList(lines));
		UsbInterface intf = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, protocol);
		intf.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0x80, 250);
		configuration.setInterfaces(new Parcelable[] {intf});
		mDevice = new UsbDevice.Builder("/dev/bus/usb/001/00" + ++sDeviceCount, ContourUsbMassStorageDevice.VENDOR_ID_2,
				ContourUsbMassStorageDevice.PROD_ID_CP2, 0, 0, 0, "Camera maker", "Camera", "1.0",
				new UsbConfiguration[] {configuration}, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return mSerial;
					}
				});
	}

	/**
	 * Plugs the camera in: the USB manager lists it (with permission) and USB_DEVICE_ATTACHED is
	 * broadcast.
	 */
	public void attach() {
		sAttached = this;
		shadowOf(usbManager()).addOrUpdateUsbDevice(mDevice, true);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
	}

	/**
	 * Unplugs the camera: gone from the USB manager's list, and USB_DEVICE_DETACHED is broadcast.
	 */
	public void detach() {
		shadowOf(usbManager()).removeUsbDevice(mDevice);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
	}

	/**
	 * Runs the main looper until the app has acknowledged the last line with OKAY (the app's
	 * main thread takes part in the exchange), or until the time is up.
	 */
	public boolean awaitLinesRead(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (mAllLinesRead.await(20, TimeUnit.MILLISECONDS)) {
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Reads the app's messages until the app releases the interface.
	 */
	private void serve(final ShadowUsbDeviceConnection connection) {
		Thread thread = new Thread("usb camera " + mSerial) {
			@Override
			public void run() {
				DataInputStream in = new DataInputStream(connection.getOutgoingDataStream());
				try {
					while (true) {
						ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
						in.readFully(header.array());
						byte[] data = new byte[header.getInt(12)];
						in.readFully(data);
						int sum = 0;
						for (byte b : data) {
							sum += b & 0xff;
						}
						int command = header.getInt(0);
						// A message whose checksum or magic is wrong is dropped.
						if (header.getInt(16) == sum && header.getInt(20) == ~command) {
							answer(connection, command, header.getInt(4));
						}
					}
				} catch (IOException | IllegalStateException e) {
					// the app released the interface
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void answer(ShadowUsbDeviceConnection connection, int command, int arg0) {
		if (command == CNXN) {
			send(connection, CNXN, 0x01000000, 4096, mSerial);
		} else if (command == OPEN) {
			mPeerId = arg0;
			send(connection, OKAY, LOCAL_ID, mPeerId, "");
		}
		if (command == OPEN || command == OKAY) {
			if (mLines.isEmpty()) {
				mAllLinesRead.countDown();
			} else {
				send(connection, WRTE, LOCAL_ID, mPeerId, mLines.remove());
			}
		}
	}

	private static void send(ShadowUsbDeviceConnection connection, int command, int arg0, int arg1, String text) {
		byte[] data = text.getBytes();
		int sum = 0;
		for (byte b : data) {
			sum += b & 0xff;
		}
		ByteBuffer message = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		message.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
		connection.writeIncomingData(message.array());
	}

	/**
	 * Robolectric's USB connection, which hands the connection to the attached camera when the
	 * app claims the camera's interface.
	 */
	@Implements(UsbDeviceConnection.class)
	public static class Connection extends ShadowUsbDeviceConnection {
		@Override
		@Implementation
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			boolean claimed = super.claimInterface(intf, force);
			if (sAttached != null && sAttached.mDevice.getInterface(0) == intf) {
				sAttached.serve(this);
			}
			return claimed;
		}
	}
}
