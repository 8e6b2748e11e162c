package com.obvato.connect;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.obvato.connect.usb.UsbHelper;
import com.obvato.utils.api.actionbarcompat.ActionBarActivity;

public class MainActivity extends ActionBarActivity implements UsbHelper.UsbHelperCallback {

	public static final String TAG = MainActivity.class.getSimpleName();

	private UsbHelper mUsbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_controller);

		mUsbHelper = UsbHelper.createInstance(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mUsbHelper.tryConnect();
	}

	@Override
	protected void onDestroy() {
		mUsbHelper.destroy(this);
		super.onDestroy();
	}

	/**
	 * Shows the USB status screen once a camera's interface is claimed.
	 */
	@Override
	public void onConnectStart(UsbHelper helper) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, UsbHostFragment.newInstance(helper), UsbHostFragment.TAG);
		ft.commitAllowingStateLoss();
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

	public void sendMessage(int what, int arg) {
	}

	public void setDevice(int position) {
	}

	public void onManualConnectButtonClicked() {
	}

	public void sendListenMessage() {
	}
}
