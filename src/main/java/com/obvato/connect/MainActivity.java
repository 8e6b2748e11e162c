package com.obvato.connect;

import android.os.Bundle;
import android.widget.TextView;

import com.obvato.utils.api.actionbarcompat.ActionBarActivity;

public class MainActivity extends ActionBarActivity {

	public static final String TAG = MainActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_controller);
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
