/*
 * Shows a four-row list that pairs each label from the app_info_items array with a value: the
 * app's version name, the camera firmware version, the camera name and the model name. The camera
 * comes in as a Parcelable argument, and its CameraSettings supply the name and the CameraInfo
 * fields.
 */
package com.obvato.connect;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvato.api.CameraInfo;
import com.obvato.api.CameraSettings;
import com.obvato.connect.usb.ContourUsbMassStorageDevice;
import com.obvato.utils.ContourUtils;
import com.obvato.utils.api.actionbarcompat.ActionBarActivity;

/**
 * The app's version, and the camera's firmware version, name and model.
 */
public class AppInfoFragment extends ListFragment {

	private static final String ARG_DEVICE = "device";

	/**
	 * The device travels in the arguments bundle, so a re-created fragment reads it back in
	 * onActivityCreated.
	 */
	public static AppInfoFragment newInstance(ContourUsbMassStorageDevice device) {
		AppInfoFragment f = new AppInfoFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_DEVICE, device);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ContourUsbMassStorageDevice device = getArguments().getParcelable(ARG_DEVICE);
		CameraSettings settings = device.getCameraSettings();
		CameraInfo info = settings.getCameraInfo();
		String appVersion;
		try {
			appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version row is left blank rather than failing.
			appVersion = "";
		}
		// getView indexes this array by row position, so its order must match app_info_items, and
		// a label array longer than four entries would index past its end. Version parts 2, 1 and
		// 15 read V2.1.15.
		final String[] values = new String[] {
				appVersion,
				"V" + info.majorVersion + "." + info.minorVersion + "." + info.buildVersion,
				settings.getCameraName(),
				ContourUtils.getCameraModel(getActivity(), info.modelNumber)
		};
		setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item_text, R.id.text,
				getResources().getStringArray(R.array.app_info_items)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView descText = (TextView) v.findViewById(R.id.settings_desc);
				descText.setText(values[position]);
				descText.setVisibility(View.VISIBLE);
				return v;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		TextView titleView = (TextView) ((ActionBarActivity) getActivity()).getActionBarHelper()
				.setTitleView(R.layout.text_title_bar);
		titleView.setText(R.string.app_info_title);
	}
}
