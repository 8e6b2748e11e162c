/*
 * Lists one switch position's settings for the camera's model and passes edits to the host
 * activity. setSettings picks one of three row-key arrays and the label array paired with it by
 * index. It also points the shared CameraSettings at this fragment's switch, so the getters
 * without a switch argument read that switch. Each row key decides how its row looks: the four
 * header keys show a header label, picker rows show the value at the stored index, the microphone
 * row shows its level, and the beep and GPS rows show a check box.
 */
package com.obvato.connect;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obvato.api.CameraSettings;
import com.obvato.utils.MathUtils;
import com.obvato.utils.api.actionbarcompat.ActionBarActivity;

/**
 * Lists one switch position's settings for the camera's model, each with its current value.
 */
public class SettingsFragment extends ListFragment {

	public static final String TAG = SettingsFragment.class.getSimpleName();
	private static final String ARG_SWITCH_POS = "switch_pos";

	/**
	 * Row keys, paired by index with settings_items.
	 */
	private static final int[] INT_IDS = new int[] {
		R.integer.video_header_id,		R.integer.mode_id,
		R.integer.quality_id,			R.integer.photofrequency_id,
		R.integer.camera_header_id,		R.integer.metering_id,
		R.integer.whitebalance_id,		R.integer.advanced_header_id,
		R.integer.audio_header_id,		R.integer.microphone_id,
		R.integer.camera_beeps_id,		R.integer.cameragps_header_id,
		R.integer.gps_id,				R.integer.gpsupdaterate_id
	};

	/**
	 * Row keys of the GPS model, paired with settings_items_gps.
	 */
	private static final int[] INT_IDS_GPS = new int[] {
		R.integer.video_header_id,		R.integer.mode_id,
		R.integer.quality_id,			R.integer.photofrequency_id,
		R.integer.camera_header_id,		R.integer.metering_id,
		R.integer.advanced_header_id,
		R.integer.audio_header_id,		R.integer.microphone_id,
		R.integer.camera_beeps_id,		R.integer.cameragps_header_id,
		R.integer.gps_id,				R.integer.gpsupdaterate_id
	};

	/**
	 * Row keys of both Roam models, paired with settings_items_roam.
	 */
	private static final int[] INT_IDS_ROAM = new int[] {
		R.integer.video_header_id,		R.integer.mode_id,
		R.integer.quality_id,			R.integer.photofrequency_id,
		R.integer.camera_header_id,		R.integer.metering_id,
		R.integer.advanced_header_id,
		R.integer.audio_header_id,		R.integer.microphone_id,
		R.integer.camera_beeps_id
	};

	/**
	 * The host activity hands out the settings and takes the changes.
	 */
	public interface OnSettingsSelectedListener {
		/**
		 * Called once in onActivityCreated; the returned object is the one this fragment reads and
		 * whose switchPosition it sets.
		 */
		CameraSettings onSettingsLoad();
		/**
		 * @param values the values a picker offers, or null where the item has no list
		 */
		void onUpdateSettingsItem(int itemIntegerId, String title, String[] values);
		void onSendSettingsToCamera(CameraSettings cameraSettings);
		void onApplySettings();
	}

	OnSettingsSelectedListener mCallback;
	CameraSettings mSettings;
	/**
	 * 1 or 2, taken from the arguments and used for the title, the settings getters and the
	 * microphone row.
	 */
	private int mSwitchPos;
	/**
	 * mItemKeys and mLabels are paired by position; the adapter and the click handler read both at
	 * the same index.
	 */
	private int[] mItemKeys;
	private String[] mLabels;

	public static SettingsFragment newInstance(int switchPos) {
		SettingsFragment f = new SettingsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SWITCH_POS, switchPos);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement the listener, or this cast throws ClassCastException.
		mCallback = (OnSettingsSelectedListener) activity;
		mSwitchPos = getArguments().getInt(ARG_SWITCH_POS);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setSettings(mCallback.onSettingsLoad());
	}

	@Override
	public void onResume() {
		super.onResume();
		TextView titleView = (TextView) ((ActionBarActivity) getActivity()).getActionBarHelper()
				.setTitleView(R.layout.text_title_bar);
		// Models for which isRoamOrRoam2 is true share one title; the others show the switch
		// number through the format string, as with 2 for switch two.
		titleView.setText(mSettings.isRoamOrRoam2() ? getString(R.string.camera_settings)
				: String.format(getString(R.string.switchpositiontitle), mSwitchPos));
	}

	/**
	 * Points the settings at this fragment's switch and shows their values.
	 */
	public void setSettings(CameraSettings settings) {
		mSettings = settings;
		// Set before the adapter is built, because getSummary's getters read switchPosition. Each
		// call re-points the shared object, so the last fragment to call this decides which switch
		// the setters write.
		mSettings.switchPosition = (byte) mSwitchPos;
		Resources r = getActivity().getResources();
		if (settings.isRoamOrRoam2()) {
			mItemKeys = INT_IDS_ROAM;
			mLabels = r.getStringArray(R.array.settings_items_roam);
		} else if (settings.isContourGps()) {
			mItemKeys = INT_IDS_GPS;
			mLabels = r.getStringArray(R.array.settings_items_gps);
		} else {
			mItemKeys = INT_IDS;
			mLabels = r.getStringArray(R.array.settings_items);
		}
		setListAdapter(new SettingsAdapter());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter also disables header rows, but this check keeps a header click from reaching
		// the host.
		int itemKey = mItemKeys[position];
		if (!isHeader(itemKey)) {
			mCallback.onUpdateSettingsItem(itemKey, mLabels[position], getValues(itemKey));
		}
	}

	private static boolean isHeader(int itemKey) {
		return itemKey == R.integer.video_header_id || itemKey == R.integer.camera_header_id
				|| itemKey == R.integer.audio_header_id || itemKey == R.integer.cameragps_header_id;
	}

	/**
	 * @return the values that the item's picker offers for this model, null for items without a
	 *         list
	 */
	String[] getValues(int itemKey) {
		CameraSettings s = mSettings;
		int arrayId;
		switch (itemKey) {
		case R.integer.mode_id:
			// isContourPlusTwo and isRoamOne pick their own resolution lists, and every other
			// model uses the _plus lists; video format 1 is NTSC.
			if (s.isContourPlusTwo()) {
				arrayId = s.getVideoFormat() == 1 ? R.array.video_res_entries_ntsc : R.array.video_res_entries_pal;
			} else if (s.isRoamOne()) {
				arrayId = s.getVideoFormat() == 1 ? R.array.video_res_entries_ntsc_roam : R.array.video_res_entries_pal_roam;
			} else {
				arrayId = s.getVideoFormat() == 1 ? R.array.video_res_entries_ntsc_plus : R.array.video_res_entries_pal_plus;
			}
			break;
		case R.integer.quality_id:
			arrayId = s.isRoamOrRoam2() ? R.array.video_quality_entries_roam : R.array.video_quality_entries;
			break;
		case R.integer.photofrequency_id:
			arrayId = s.isContourPlusOne() ? R.array.photo_frequency_plus
					: (s.isRoamTwo() ? R.array.photo_frequency_roam_two : R.array.photo_frequency);
			break;
		case R.integer.metering_id:
			arrayId = R.array.metering_entries;
			break;
		case R.integer.whitebalance_id:
			arrayId = R.array.white_balance_entries;
			break;
		case R.integer.gpsupdaterate_id:
			// isContourGps and isContourPlusOne each have their own rate list; every other model
			// uses gps_rate_entries.
			arrayId = s.isContourGps() ? R.array.gps_rate_entries_gps
					: (s.isContourPlusOne() ? R.array.gps_rate_entries_plus : R.array.gps_rate_entries);
			break;
		default:
			// Rows without a picker, such as the microphone and the toggles, get null.
			return null;
		}
		return getActivity().getResources().getStringArray(arrayId);
	}

	/**
	 * @return the row's current value as text, null where the row shows none
	 */
	private String getSummary(int itemKey) {
		CameraSettings s = mSettings;
		int index;
		switch (itemKey) {
		case R.integer.mode_id:
			// These getters read switchPosition, which setSettings set to mSwitchPos.
			index = s.getVideoResIndex();
			break;
		case R.integer.quality_id:
			index = s.getQuality();
			break;
		case R.integer.photofrequency_id:
			// Photo mode is stored in seconds and mapped to a list position. On the
			// isContourPlusOne model, 10 seconds is position 2 of 3, 5, 10, 20, 30, 60.
			index = s.getPhotoModeIndex();
			break;
		case R.integer.metering_id:
			index = s.getMeteringMode();
			break;
		case R.integer.whitebalance_id:
			index = s.getWhiteBalance();
			break;
		case R.integer.gpsupdaterate_id:
			index = s.getGpsRateIndex();
			break;
		case R.integer.microphone_id:
			// Shown as the raw level, so the default of 40 reads 40.
			return String.valueOf(s.getInternalMic(mSwitchPos));
		default:
			return null;
		}
		String[] values = getValues(itemKey);
		// Every key that reaches here has a getValues case, so values is not null. The index is
		// clamped to the list, so a stored 9 against six entries shows the last one.
		return values[MathUtils.clamp(index, 0, values.length - 1)];
	}

	private class SettingsAdapter extends ArrayAdapter<String> {

		SettingsAdapter() {
			super(getActivity(), R.layout.list_item_text, R.id.text, mLabels);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			int itemKey = mItemKeys[position];
			boolean header = isHeader(itemKey);
			TextView headerText = (TextView) v.findViewById(R.id.header_text);
			headerText.setText(mLabels[position]);
			// A header shows its label in header_text and hides R.id.text; other rows do the
			// reverse.
			headerText.setVisibility(header ? View.VISIBLE : View.GONE);
			v.findViewById(R.id.text).setVisibility(header ? View.GONE : View.VISIBLE);

			String summary = getSummary(itemKey);
			TextView descText = (TextView) v.findViewById(R.id.settings_desc);
			descText.setText(summary);
			descText.setVisibility(summary != null ? View.VISIBLE : View.GONE);

			boolean toggle = itemKey == R.integer.camera_beeps_id || itemKey == R.integer.gps_id;
			CheckBox checkbox = (CheckBox) v.findViewById(R.id.settings_toggle);
			checkbox.setVisibility(toggle ? View.VISIBLE : View.GONE);
			// The checked state is set on every row, toggle or not, because list rows are reused
			// and would otherwise keep an earlier row's state.
			checkbox.setChecked(itemKey == R.integer.camera_beeps_id ? mSettings.getBeep() : mSettings.getGps());
			// settings_more appears only on rows that are neither a header nor a toggle.
			v.findViewById(R.id.settings_more).setVisibility(header || toggle ? View.GONE : View.VISIBLE);
			return v;
		}

		@Override
		public boolean isEnabled(int position) {
			return !isHeader(mItemKeys[position]);
		}
	}
}
