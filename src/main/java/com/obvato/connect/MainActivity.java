/*
 * Runs the Bluetooth side of the app and hosts its screens. Startup lists the paired devices. From
 * there the app either connects out to the chosen one or listens for the camera to connect. Both
 * paths finish on their own background thread in runLink, which posts onConnected and then every
 * frame read from the link to the main thread. GPS assist starts from sendMessage: a
 * GpsAssistHelper gets its data through NetHelper and calls onGpsAssistData to write frames, while
 * each acknowledgement from the camera goes back to the helper through onPacket. UsbHelper handles
 * USB alongside this.
 */
package com.obvato.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obvato.api.BasePacket;
import com.obvato.api.GpsAssistHelper;
import com.obvato.connect.debug.CLog;
import com.obvato.connect.usb.UsbHelper;
import com.obvato.connect.views.ContourToast;
import com.obvato.net.NetHelper;
import com.obvato.utils.SharedPrefHelper;
import com.obvato.utils.api.actionbarcompat.ActionBarActivity;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends ActionBarActivity implements UsbHelper.UsbHelperCallback,
		GpsAssistHelper.GpsAssistCallback {

	public static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * The serial port profile, on which the camera is reached and connects.
	 */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * The command of GPS assist packets and of the camera's acknowledgements, and the message
	 * that starts (1) or cancels (2) GPS assist.
	 */
	static final int GPS_ASSIST = 509;

	private UsbHelper mUsbHelper;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Index-paired with the names shown in the device dialog, so setDevice maps a tapped row back
	 * to its device.
	 */
	private BluetoothDevice[] mDevices;
	/**
	 * The device to connect to; onConnected replaces it with the device actually linked, whose
	 * address keys the saved GPS assist date.
	 */
	private BluetoothDevice mDevice;
	BluetoothServerSocket mServerSocket;
	/**
	 * Set on the main thread in onConnected and written to by onGpsAssistData; closing it in
	 * onDestroy makes runLink's blocked read throw and ends that thread.
	 */
	private BluetoothSocket mSocket;
	private FullScreenDialogFragment mHelpDialog;
	/**
	 * Non-null only while a transfer runs; onPacket drops acknowledgements when it is null.
	 */
	private GpsAssistHelper mGpsAssistHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_controller);

		mUsbHelper = UsbHelper.createInstance(this);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			final FullScreenDialogFragment f = FullScreenDialogFragment.newInstance(R.string.app_name,
					R.string.bluetooth_not_available);
			f.setPositiveButtonListener(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					f.dismiss();
				}
			});
			f.show(getSupportFragmentManager(), FullScreenDialogFragment.TAG);
		} else {
			showDeviceChoice();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mUsbHelper.tryConnect();
	}

	@Override
	protected void onDestroy() {
		mUsbHelper.destroy(this);
		// Closing the sockets unblocks any accept or read on the background threads, which then
		// end through their IOException paths.
		close(mServerSocket);
		close(mSocket);
		super.onDestroy();
	}

	/**
	 * Shows the USB status screen once a camera's interface is claimed.
	 */
	@Override
	public void onConnectStart(UsbHelper helper) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, UsbHostFragment.newInstance(helper), UsbHostFragment.TAG);
		// Allowing state loss keeps the commit from throwing if the callback arrives after the
		// activity has saved its state.
		ft.commitAllowingStateLoss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The debug screen opens only when the debug_enabled resource is true; otherwise the item
		// goes to the default handling.
		if (item.getItemId() == R.id.menu_settings && getResources().getBoolean(R.bool.debug_enabled)) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, DebugFragment.newInstance(), DebugFragment.TAG);
			ft.addToBackStack(null);
			ft.commit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * @param enabled true shows the string as the title bar text
	 */
	public void setTitleBarText(boolean enabled, int stringId) {
		if (enabled) {
			TextView tv = (TextView) getActionBarHelper().setTitleView(R.layout.text_title_bar);
			tv.setText(stringId);
		}
	}

	/**
	 * @param what 509 (GPS assist): arg 1 starts it, 2 cancels it
	 */
	public void sendMessage(int what, int arg) {
		if (what == GPS_ASSIST && arg == 1) {
			// Each start makes a new helper, replacing any earlier one, and passes it to NetHelper
			// to fetch the data.
			mGpsAssistHelper = GpsAssistHelper.createInstance(this);
			NetHelper.createInstance(this).getGpsAssistData(mGpsAssistHelper);
		} else if (what == GPS_ASSIST && arg == 2) {
			mGpsAssistHelper.cancel();
		}
	}

	/**
	 * The paired devices, the first one chosen until a row is tapped.
	 */
	private void showDeviceChoice() {
		Set<BluetoothDevice> bonded = mBluetoothAdapter.getBondedDevices();
		// The array keeps the set's iteration order, and names[i] belongs to mDevices[i].
		mDevices = bonded.toArray(new BluetoothDevice[bonded.size()]);
		String[] names = new String[mDevices.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = mDevices[i].getName();
		}
		// The first device is preselected to match the selected index 0 given to the dialog. With
		// no paired devices mDevice is null, which a manual connect turns into a failure.
		mDevice = mDevices.length > 0 ? mDevices[0] : null;
		SelectDeviceDialogFragment.newInstance(names, 0, getString(R.string.bluetooth_dialog_title), null)
				.show(getSupportFragmentManager(), SelectDeviceDialogFragment.TAG);
	}

	public void setDevice(int position) {
		mDevice = mDevices[position];
	}

	/**
	 * Connects to the chosen camera; with none paired the connection fails at once.
	 */
	public void onManualConnectButtonClicked() {
		// Copied so the thread connects to the device chosen at click time, even if another row is
		// tapped in the meantime.
		final BluetoothDevice device = mDevice;
		if (device == null) {
			onConnectionFailed();
			return;
		}
		new Thread() {
			@Override
			public void run() {
				BluetoothSocket socket;
				try {
					socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
					// connect blocks, hence the thread. A failure is posted to the main thread
					// because onConnectionFailed shows a toast and a dialog.
					socket.connect();
				} catch (IOException e) {
					CLog.out(TAG, "connect", device.getAddress(), e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onConnectionFailed();
						}
					});
					return;
				}
				runLink(socket, device);
			}
		}.start();
	}

	/**
	 * Waits for the camera to connect, showing the connection help until it does.
	 */
	public void sendListenMessage() {
		try {
			mServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(TAG, SERIAL_PORT_UUID);
		} catch (IOException e) {
			CLog.out(TAG, "listen", e);
			onConnectionFailed();
			return;
		}
		mHelpDialog = CustomFullScreenDialogFragment.newInstance(R.string.bluetooth_dialog_help_title,
				R.string.bluetooth_dialog_message_one);
		mHelpDialog.setNegativeButtonListener(R.string.alertbuttoncancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing ends the wait: the waiting thread's accept fails
				close(mServerSocket);
				mHelpDialog.dismiss();
				mHelpDialog = null;
				showDeviceChoice();
			}
		});
		mHelpDialog.show(getSupportFragmentManager(), FullScreenDialogFragment.TAG);
		// A local copy, so the thread accepts on this socket even if a later call replaces
		// mServerSocket.
		final BluetoothServerSocket serverSocket = mServerSocket;
		new Thread() {
			@Override
			public void run() {
				BluetoothSocket socket;
				try {
					socket = serverSocket.accept();
					// Only one camera link is taken; closing the server socket does not close the
					// accepted socket.
					serverSocket.close();
				} catch (IOException e) {
					// Also reached when Cancel closes the server socket; the Cancel handler has
					// already brought back the device choice.
					CLog.out(TAG, "listen", e);
					return;
				}
				runLink(socket, socket.getRemoteDevice());
			}
		}.start();
	}

	private void onConnectionFailed() {
		ContourToast.showText(this, getString(R.string.errormsgconnectionfailed), Toast.LENGTH_LONG);
		showDeviceChoice();
	}

	/**
	 * Runs on the thread that made the link: shows the camera's screen, then hands each packet
	 * that the camera sends to the main thread until the link closes.
	 */
	private void runLink(final BluetoothSocket socket, final BluetoothDevice device) {
		// Posted before the first read. runOnUiThread from a background thread queues in order, so
		// onConnected always runs before any onPacket.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onConnected(socket, device);
			}
		});
		try {
			InputStream in = socket.getInputStream();
			while (true) {
				// Blocks until a whole frame arrives; an end of stream or a closed socket throws
				// and ends the loop.
				final BasePacket packet = BasePacket.read(in);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPacket(packet);
					}
				});
			}
		} catch (IOException e) {
			// Only logged; the screen stays as it was.
			CLog.out(TAG, "link closed", device.getAddress(), e);
		}
	}

	private void onConnected(BluetoothSocket socket, BluetoothDevice device) {
		mSocket = socket;
		mDevice = device;
		if (mHelpDialog != null) {
			mHelpDialog.dismiss();
			mHelpDialog = null;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, GpsAssistFragment.newInstance(device.getAddress()), GpsAssistFragment.TAG);
		ft.commitAllowingStateLoss();
	}

	/**
	 * A GPS assist acknowledgement carries the number of the packet that the camera took.
	 */
	private void onPacket(BasePacket packet) {
		if (packet.command == GPS_ASSIST && mGpsAssistHelper != null) {
			// The first two payload bytes form a big-endian unsigned number: bytes 0x01 and 0x2C
			// give 300.
			mGpsAssistHelper.sendNextGpsAssistChunk(((packet.payload[0] & 0xff) << 8) | (packet.payload[1] & 0xff));
		}
	}

	private GpsAssistFragment getGpsAssistFragment() {
		return (GpsAssistFragment) getSupportFragmentManager().findFragmentByTag(GpsAssistFragment.TAG);
	}

	@Override
	public void onTickGpsAssist(int current, int total) {
		getGpsAssistFragment().updateProgressBar(current, total);
	}

	@Override
	public void onGpsAssistData(byte[] data) {
		try {
			// Each chunk from the helper goes out as one frame with command 509, written and
			// flushed at once.
			new BasePacket(GPS_ASSIST, data).write(mSocket.getOutputStream());
		} catch (IOException e) {
			CLog.out(TAG, "onGpsAssistData", e);
			mGpsAssistHelper.cancel();
		}
	}

	@Override
	public void onGpsAssistComplete() {
		mGpsAssistHelper = null;
		// Stores when assist last finished, under the camera's address, in the pattern yyyy/MM/dd
		// kk:mm, where kk counts hours 1 to 24.
		SharedPrefHelper.setDeviceGpsAssistDate(this, mDevice.getAddress(),
				DateFormat.format("yyyy/MM/dd kk:mm", new Date()).toString());
		getGpsAssistFragment().onGpsAssistDone();
	}

	@Override
	public void onGpsAssistCancelled() {
		mGpsAssistHelper = null;
		getGpsAssistFragment().onGpsAssistFailed();
	}

	private static void close(Closeable c) {
		// Accepts null and only logs close errors, so onDestroy and Cancel can close sockets in
		// any state.
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			CLog.out(TAG, "close", e);
		}
	}
}
