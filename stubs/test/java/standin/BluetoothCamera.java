// A stand-in for the camera at the other end of the Bluetooth link: a paired device that reads
// the frames the app sends (big-endian 2-byte command, 2-byte payload length, payload) and
// acknowledges each GPS assist packet (command 509) with its packet number, keeping the data.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

public class BluetoothCamera {

	public static final String NAME = "GPS model camera";
	public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public final BluetoothDevice device;
	/** The assist data of the packets received, in packet order. */
	public final ByteArrayOutputStream assistData = new ByteArrayOutputStream();
	private int mLastPacket;

	private BluetoothCamera(BluetoothDevice device) {
		this.device = device;
	}

	/**
	 * Pairs the camera with the phone, and answers on the link that the app opens to it.
	 */
	public static BluetoothCamera pair() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:1B:DC:00:50:09");
		shadowOf(device).setName(NAME);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothCamera camera = new BluetoothCamera(device);
		// Robolectric hands every RFCOMM client socket the same streams
		camera.answer(device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID));
		return camera;
	}

	/**
	 * Connects to the app that waits on the server socket, as the camera does at its button press.
	 */
	public void connectTo(BluetoothServerSocket serverSocket) {
		answer(shadowOf(serverSocket).deviceConnected(device));
	}

	private void answer(BluetoothSocket socket) {
		final DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		final DataOutputStream out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
		Thread t = new Thread("BluetoothCamera") {
			@Override
			public void run() {
				try {
					while (true) {
						int command = in.readUnsignedShort();
						byte[] payload = new byte[in.readUnsignedShort()];
						in.readFully(payload);
						if (command == 509) {
							onGpsAssistPacket(payload);
							out.write(new byte[] { 509 >> 8, (byte) 509, 0, 2, payload[0], payload[1] });
							out.flush();
						}
					}
				} catch (IOException e) {
					// the link is gone
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Packet number and total (2 bytes each), then the data; the last packet holds the date, which
	 * is not kept. A packet sent again is kept once.
	 */
	private synchronized void onGpsAssistPacket(byte[] payload) {
		int number = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
		int total = ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
		if (number == 1) {
			assistData.reset();
			mLastPacket = 0;
		}
		if (number != mLastPacket + 1) {
			return;
		}
		mLastPacket = number;
		if (number < total) {
			assistData.write(payload, 4, payload.length - 4);
		}
	}
}
