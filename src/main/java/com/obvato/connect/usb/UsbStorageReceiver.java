package com.obvato.connect.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvato.connect.ExternalStorageActivity;
import com.obvato.connect.debug.CLog;

import java.io.File;

public class UsbStorageReceiver extends BroadcastReceiver {

	public static final String TAG = UsbStorageReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		CLog.out(TAG, "onReceive", intent, intent.getAction());

		// Assumes every broadcast carries an action; a null action would throw here.
		if (intent.getAction().equals(Intent.ACTION_MEDIA_CHECKING)) {
			CLog.out(TAG, "updateExternalStorageState", "ACTION_MEDIA_CHECKING", intent.getData());
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			CLog.out(TAG, "updateExternalStorageState", "MEDIA_MOUNTED", intent.getData());
			// The activity opens only if the mounted volume holds the defaults file.
			if (isContourCameraMounted(intent.getData().getPath())) {
				Intent i = new Intent(context, ExternalStorageActivity.class);
				// Needed because a receiver's Context is not an Activity and cannot start an
				// activity in an existing task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Always pass data to found ui
				i.setData(intent.getData());
				context.startActivity(i);

			}

		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
			CLog.out(TAG, "updateExternalStorageState", "ACTION_MEDIA_EJECT", intent.getData());
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {

		}
	}

	/**
	 * Checks file system for the usb match
	 * 
	 * @param path
	 * @return attempts to find the usb path with the default file there and if we find it that
	 *         should be enough to go forward.
	 */
	public boolean isContourCameraMounted(String path) {
		// A trailing slash is appended; listFiles returns null when the path is not a readable
		// directory, and that counts as not mounted.
		File mountDirectory = new File(path + "/");
		File[] files = mountDirectory.listFiles(ContourExtStoreHelper.FW_RTC_DEFAULTS_FILTER);
		return files != null && files.length > 0;
	}
}
