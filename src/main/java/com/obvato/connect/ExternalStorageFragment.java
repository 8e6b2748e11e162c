/*
 * Shows a camera's settings as a tappable list while the camera is attached over USB, and sends
 * each tap to an editor or back to the host activity. In onActivityCreated the host supplies the
 * CameraSettings through the callback, and this has to come before the adapter is built, because
 * the adapter reads mSettings to pick which rows to show. The reset prompt and the two dialog
 * fragments change mSettings in place, push it back with onSyncCameraSettings and then call
 * reloadData, which rewrites the row descriptions. onResume builds the title from mSettings, so it
 * relies on onActivityCreated having run first.
 */
package com.obvato.connect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvato.api.CameraSettings;
import com.obvato.connect.debug.CLog;
import com.obvato.utils.ContourUtils;
import com.obvato.utils.MathUtils;
import com.obvato.utils.SysUtils;
import com.obvato.utils.api.AndroidUtils;
import com.obvato.utils.api.actionbarcompat.ActionBarActivity;

import java.util.HashMap;

public class ExternalStorageFragment extends ListFragment implements
		CompoundButton.OnCheckedChangeListener {

	public static final String TAG = ExternalStorageFragment.class.getSimpleName();

	/**
	 * The host activity, set in onAttach. Settings are loaded and synced back through it, and item
	 * taps are handed to it.
	 */
	ExternalStorageFragmentCallback mCallback;
	/**
	 * The settings on display. onActivityCreated and reloadSettings replace it, and the dialogs
	 * and the reset prompt change it in place; each loadData reads it again.
	 */
	CameraSettings mSettings;
	
	/**
	 * The host must implement this, or onAttach throws. It also inherits onUpdateSettingsItem,
	 * which onListItemClick uses for the video format and app info rows.
	 */
	public interface ExternalStorageFragmentCallback extends SettingsFragment.OnSettingsSelectedListener {
		CameraSettings onSettingsLoad();
		void onSyncCameraSettings(CameraSettings settings);
		void onUpdateSettingsSelected(int switchPosition);
	}
	
	public ExternalStorageFragment() {}
	
	public static ExternalStorageFragment newInstance() {
		return new ExternalStorageFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag onCreateOptionsMenu is never called, and the eject item never appears.
		setHasOptionsMenu(true);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// mSettings must already be loaded here. The host must be an ActionBarActivity, or the
		// cast below throws.
		String titleStr = String.format(getActivity().getString(R.string.camera_connected_to_usb), 
				ContourUtils.getCameraModel(getActivity(), mSettings.getCameraModel()));
		CLog.out(TAG, "onResume", "setting actionBarTitle", titleStr);
		TextView actionBarTitleView =  (TextView) ((ActionBarActivity) getActivity()).getActionBarHelper().setTitleView(R.layout.text_title_bar);
		actionBarTitleView.setText(titleStr);
	}
	
	
	 @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the callback fails at once, with its name in the message, rather than
			// later on the first tap.
			mCallback = (ExternalStorageFragmentCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ExternalStorageFragmentCallback");
		}
	}
	 
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only an ExternalStorageActivity host gets the eject item. For any other host the cast
		// fails, the exception is swallowed and no item is added.
		try {
			ExternalStorageActivity esa = (ExternalStorageActivity) getActivity();
			CLog.out(TAG, "onCreateOptionsMenu", "Activity" + esa.toString());
			inflater.inflate(R.menu.eject_camera, menu);
		} catch (ClassCastException e) {
			// do nothing
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The eject case reports the item as handled even when the cast fails and nothing is
		// ejected.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.eject_camera:
				try {
					ExternalStorageActivity esa = (ExternalStorageActivity) getActivity();
					CLog.out(TAG, "onOptionsItemSelected", "Activity" + esa.toString());
					esa.ejectCamera();
			} catch (ClassCastException e) {
				// do nothing
			}
			break;
		default: handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Resources r = getActivity().getResources();
		ListView lv = getListView();
		
		// Gingerbread and later get an overscroll footer drawable and a footer view. Older
		// versions get a black list background instead.
		if (AndroidUtils.isGingerbreadOrHigher()) {
			lv.setCacheColorHint(Color.BLACK);
			lv.setOverscrollFooter(r.getDrawable(R.drawable.list_footer_bg));
			LinearLayout footerView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_footer, null);
			lv.addFooterView(footerView);
			
		} else {
			lv.setCacheColorHint(Color.TRANSPARENT);
			lv.setBackgroundColor(Color.BLACK);
		}
		
		// This runs on both branches, so older versions also end up with a black cache hint rather
		// than transparent.
		lv.setCacheColorHint(Color.BLACK);
		lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
		lv.setDivider(r.getDrawable(R.drawable.list_divider));
		lv.setDividerHeight(SysUtils.getDimension(getActivity(), R.dimen.listview_divider_height));
		
		// Must come before the adapter is constructed, because its constructor reads mSettings to
		// choose the row set and to fill in descriptions.
		mSettings = mCallback.onSettingsLoad();
		
		ExternalStorageAdapter adapter = new ExternalStorageAdapter();
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		
		ExternalStorageAdapter ea = (ExternalStorageAdapter) this.getListAdapter();
		// getItem returns the row's R.integer resource key, not its position, so the branches
		// below compare keys.
		final int itemKey = (Integer) ea.getItem(position);
		CLog.out(TAG, "onListItemClick", itemKey, "is media file prefix?", 
				itemKey == R.integer.media_file_prefix_id, "position?", position);
		
		// In the Roam layouts the camera_settings row takes the place of the switch rows, so it
		// opens switch position 1 as well.
		if (itemKey == R.integer.switchposition_one_title_id || itemKey == R.integer.camera_settings_id) {
			mCallback.onUpdateSettingsSelected(1);
		} else if (itemKey == R.integer.switchposition_two_title_id ) {
			mCallback.onUpdateSettingsSelected(2);
		} else if (itemKey == R.integer.videoformat_id) {
			// The editor gets the row title and the video format choices; app info below passes
			// null choices instead.
			mCallback.onUpdateSettingsItem(itemKey, ea.getTitle(itemKey), 
					getActivity().getResources().getStringArray(R.array.video_format_entries));
		} else if (itemKey == R.integer.bt_timeout_id) {
			editBtTimeout();
		} else if (itemKey == R.integer.media_file_prefix_id) {
			editFilePrefix();
		} else if (itemKey == R.integer.resettodefaults_id) {
			String msg;
			// Roam and Roam2 cameras get their own reset message.
			if (mSettings.isRoamOrRoam2()) {
				msg = getString(R.string.settingsresetdefaultmsg_roam);
			} else {
				msg = getString(R.string.settingsresetdefaultmsg);
			}
			new AlertDialog.Builder(getActivity())
			.setMessage(msg)
			.setTitle(R.string.settingsresetdefaultalerttitle)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		            // The order matters: reset the values first, then send them to the host, then
		            // rebuild the row descriptions from the new values.
		            mSettings.resetToDefaultSettings();
					mCallback.onSyncCameraSettings(mSettings);
					reloadData(); 
		        }
		     })
			.setNegativeButton(getString(R.string.alertbuttoncancel), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		            dialog.dismiss(); 
		        }
		     })
			.create().show();	
		} else if (itemKey == R.integer.app_info_id) {
			mCallback.onUpdateSettingsItem(itemKey, ea.getTitle(itemKey), null);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
	}
	
	
	/**
	 * The dialog reaches this fragment as its target, which the fragment manager restores with it
	 * when the activity is recreated.
	 */
	private void editBtTimeout() {
		DialogFragment df = new BtTimeoutDialogFragment();
		df.setTargetFragment(this, 0);
		df.show(getFragmentManager(), "edit_bt_timeout");
	}
	
	/**
	 * A named static class, so that the fragment manager can create it again when the activity is
	 * recreated with the dialog open.
	 */
	public static class BtTimeoutDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog reads and writes the target fragment's mSettings directly, so that
			// fragment must have loaded its settings.
			final ExternalStorageFragment f = (ExternalStorageFragment) getTargetFragment();
			// Two digits at most, so the typed value lies between 0 and 99 before it is clamped.
			InputFilter[] inputFilters = new InputFilter[] {
					new InputFilter.LengthFilter(2)
			};
			
			final EditText et = new EditText(getActivity());
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setMaxLines(1);
			et.setFilters(inputFilters);
			et.setText(String.valueOf(f.mSettings.getBtTimeout()));
			
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.bt_timeout)
					.setView(et)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								// An empty field leaves the timeout as it was. A value such as 95
								// is clamped to 90.
								if (et.length() == 0) {
									return;
								}
								int btTimeoutValue = MathUtils.clamp(Integer.valueOf(et.getText().toString()), 0, 90);
								// Puts the clamped value back into the field, so 95 now shows as
								// 90.
								et.setText(String.valueOf(btTimeoutValue));
								// The order is: store the value, sync it to the host, then refresh
								// the list so the minutes summary shows the new value.
								f.mSettings.setBtTimeout(btTimeoutValue);
								f.mCallback.onSyncCameraSettings(f.mSettings);
								f.reloadData(); 
						}
					})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		}
	}
	
	private void editFilePrefix() {
		CLog.out(TAG, "editFilePrefix");
		DialogFragment df = new FilePrefixDialogFragment();
		df.setTargetFragment(this, 0);
		df.show(getFragmentManager(), "edit_file_prefix");
	}
	
	/**
	 * Named and static for the same reason as BtTimeoutDialogFragment.
	 */
	public static class FilePrefixDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ExternalStorageFragment f = (ExternalStorageFragment) getTargetFragment();
			// Input is upper-cased and capped at four characters, so typing "abcde" gives "ABCD".
			InputFilter[] inputFilters = new InputFilter[] {
					new InputFilter.LengthFilter(4),
					new InputFilter.AllCaps()
			};
			final EditText et = new EditText(getActivity());
			et.setMaxLines(1);
			et.setFilters(inputFilters);
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			et.setText(f.mSettings.getFilePrefix());
			
			
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.media_file_prefix)
					.setView(et)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Editable e = et.getText();
							// Text over four characters keeps the first four, for example "ABCDE"
							// becomes "ABCD". An empty field is stored as an empty prefix, whereas
							// the timeout dialog keeps the old value on empty input.
							if (e.length() > 4) {
								String prefix = e.subSequence(0, 4).toString();
								et.setText(prefix);
								f.mSettings.setFilePrefix(prefix);
							} else {
								f.mSettings.setFilePrefix(e.toString());
							}
							f.mCallback.onSyncCameraSettings(f.mSettings);
							f.reloadData(); 
						}
					})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		}
	}
	
	/**
	 * Call this only after onActivityCreated has set the adapter, because reloadData casts
	 * getListAdapter and uses it.
	 */
	public void reloadSettings(CameraSettings settings) {
		mSettings = settings;
		reloadData();
	}
	
	private void reloadData() {
		// Only the descriptions are rebuilt. The rows and their labels stay as the constructor set
		// them.
		ExternalStorageAdapter esa = (ExternalStorageAdapter) getListAdapter();
		esa.loadData();
		esa.notifyDataSetChanged();
	}
	
	/**
	 * Holds three maps. idMap pairs each row's resource key with a long id. labelMap and descMap
	 * are keyed by that long id.
	 */
	public class ExternalStorageAdapter extends BaseAdapter {

		
		/**
		 * Entry i pairs with entry i of the label and id resource arrays for standard cameras, so
		 * the order here must match those arrays.
		 */
		private final int[] INT_IDS = new int[] {
			
			R.integer.switch_positons_id,		R.integer.switchposition_one_title_id,
			R.integer.switchposition_two_title_id,		
			R.integer.globalsettings_id,		R.integer.videoformat_id,
			R.integer.bt_timeout_id,			R.integer.media_file_prefix_id,
			R.integer.resettodefaults_id,
			R.integer.app_info_id
		};

		/**
		 * The row keys for Roam cameras, paired by index with the Roam label and id arrays.
		 */
		private final int[] INT_IDS_ROAM = new int[] {
			R.integer.roam_header_id,			R.integer.videoformat_id,
			R.integer.camera_settings_id,			
			R.integer.misc_settings_id,
			R.integer.resettodefaults_id,
			R.integer.app_info_id
			
		};

		/**
		 * SparseArray keeps its keys in ascending order, so list positions follow the numeric
		 * order of the resource keys, not the order of the arrays above.
		 */
		private SparseArray<Long> idMap;
		private HashMap<Long, String> labelMap;
		/**
		 * A row shows its description line only if its long id has an entry here.
		 */
		private HashMap<Long, String> descMap;
		
		private LayoutInflater mInflater;

		public ExternalStorageAdapter() {
			idMap = new SparseArray<Long>();
			labelMap = new HashMap<Long, String>();
			descMap = new HashMap<Long, String>();
			
			Activity a = getActivity();
			Resources r = a.getResources();
			mInflater = a.getLayoutInflater();
			
			int storageItemlabelsResId, storageItemsIdentResId;
			int[] positionIds;
			// Roam one and Roam two use different labels but the same id array and row keys.
			if (mSettings.isRoamOne()) {
				storageItemlabelsResId = R.array.external_storage_settings_items_roam;
				storageItemsIdentResId = R.array.external_storage_settings_item_ids_roam;
				positionIds = INT_IDS_ROAM;
			} else if (mSettings.isRoamTwo()) {
				storageItemlabelsResId = R.array.external_storage_settings_items_roam_two;
				storageItemsIdentResId = R.array.external_storage_settings_item_ids_roam;
				positionIds = INT_IDS_ROAM;
			} else {
				storageItemlabelsResId = R.array.external_storage_settings_items;
				storageItemsIdentResId = R.array.external_storage_settings_item_ids;
				positionIds = INT_IDS;
			}
			String[] labels = r.getStringArray(storageItemlabelsResId);
			int[] intIds = r.getIntArray(storageItemsIdentResId);
			
			// The loop runs over the labels, so the id array and positionIds must be at least that
			// long, or indexing throws.
			for (int i = 0; i < labels.length; i++) {
				Long longid = (long) intIds[i];
				idMap.put(positionIds[i], longid);
				labelMap.put(longid, labels[i]);
			}
			// Description fill-in lives in loadData so that reloadData can repeat it after edits.
			loadData();
		}
		
		
		void loadData() {			
			CameraSettings settings = mSettings;
			Activity a = getActivity();
			Resources r = a.getResources();
			
			String vidResStr;
			String[] allVideoRes;
			
			// A video format of 1 picks the NTSC array, and any other value picks PAL. The
			// resolution index is clamped into range, so index 7 against a 5-entry array shows
			// entry 4.
			if (settings.isRoamOne()) {
				allVideoRes = r.getStringArray(settings.getVideoFormat() == 1 
						? R.array.video_res_entries_ntsc_roam : R.array.video_res_entries_pal_roam);
				vidResStr = allVideoRes[MathUtils.clamp(settings.getVideoResIndex(1), 0, allVideoRes.length - 1)];
				descMap.put(idMap.get(R.integer.camera_settings_id), vidResStr);
			} else if (settings.isRoamTwo()) {
				allVideoRes = r.getStringArray(settings.getVideoFormat() == 1 
						? R.array.video_res_entries_ntsc_plus : R.array.video_res_entries_pal_plus);
				vidResStr = allVideoRes[MathUtils.clamp(settings.getVideoResIndex(1), 0, allVideoRes.length - 1)];
				descMap.put(idMap.get(R.integer.camera_settings_id), vidResStr);
			} else {
				// Standard cameras get summaries for both switch positions plus the Bluetooth
				// timeout in minutes. Roam cameras get one resolution summary instead.
				loadSwitchSummary(settings, 2);
				loadSwitchSummary(settings, 1);
				
				descMap.put(idMap.get(R.integer.bt_timeout_id), String.format(r.getString(R.string.minutes), 
							settings.getBtTimeout()));
			}
			
			// A stored format outside the array is clamped to its nearest end, so a negative value
			// shows entry 0.
			String[] videoFormats = r.getStringArray(R.array.video_format_entries);
			String videoFormat = videoFormats[
			                                  MathUtils.clamp(settings.getVideoFormat(), 0, videoFormats.length - 1)];
			descMap.put(idMap.get(R.integer.videoformat_id), videoFormat);
			
			descMap.put(idMap.get(R.integer.media_file_prefix_id), settings.getFilePrefix());
		}
		
		/**
		 * Formats the switch label with its position number, then stores the result over the
		 * template. Any later call formats the already-formatted text.
		 */
		private void loadSwitchSummary(CameraSettings settings, int switchPos) {

			Resources r = getActivity().getResources();
			long swId = idMap.get(switchPos == 1 ? 
					R.integer.switchposition_one_title_id : R.integer.switchposition_two_title_id);
			String swLbl = labelMap.get(swId);
			swLbl = String.format(swLbl, switchPos);
			labelMap.put(swId, swLbl);
			String vidResStr;
			// Plus-two cameras use the short resolution arrays. Plus-one and any other model use
			// the short plus arrays.
			if (settings.isContourPlusTwo()) {
				String[] allVideoRes = r.getStringArray(settings.getVideoFormat() == 1 
						? R.array.short_video_res_entries_ntsc : R.array.short_video_res_entries_pal);
				vidResStr = allVideoRes[MathUtils.clamp(settings.getVideoResIndex(switchPos), 0, allVideoRes.length - 1)];
			} else if (settings.isContourPlusOne()) {
				String[] allVideoRes = r.getStringArray(settings.getVideoFormat() == 1 
						? R.array.short_video_res_entries_ntsc_plus : R.array.short_video_res_entries_pal_plus);
				vidResStr = allVideoRes[MathUtils.clamp(settings.getVideoResIndex(switchPos), 0, allVideoRes.length - 1)];
			} else {
				String[] allVideoRes = r.getStringArray(settings.getVideoFormat() == 1 
						? R.array.short_video_res_entries_ntsc_plus : R.array.short_video_res_entries_pal_plus);
				vidResStr = allVideoRes[MathUtils.clamp(settings.getVideoResIndex(switchPos), 0, allVideoRes.length - 1)];
			}

			String switchSummaryStr;
			// Only the photo resolution passes a third format argument, the photo mode; its
			// resolution string is expected to take it.
			if (settings.getVideoRes(switchPos) == CameraSettings.VIDEO_RES_PHOTO) {
				switchSummaryStr = String.format(vidResStr, 
						settings.getGps(switchPos) ? r.getString(R.string.on) : r.getString(R.string.off), 
								settings.getPhotoMode(switchPos));

			} else {
				switchSummaryStr = String.format(vidResStr, 
					settings.getGps(switchPos) ? r.getString(R.string.on) : r.getString(R.string.off));
			}
			descMap.put(swId, switchSummaryStr);
		}

		@Override
		public int getCount() {
			// One row per entry in idMap, headers included.
			return idMap.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the resource key, boxed as an Integer. onListItemClick and getView cast it
			// back.
			return idMap.keyAt(position);
		}

		@Override
		public long getItemId(int position) {
			// The long id from the resource array. It is the key into labelMap and descMap.
			return idMap.valueAt(position);
		}
		
		/**
		 * Takes a resource key, not a position.
		 */
		public String getTitle(int itemKey) {
			return labelMap.get(idMap.get(itemKey));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and caches its child views only the first time. Recycled rows reuse
			// the cached holder, so every field set below must be set on every call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_text, null);
				holder = new ViewHolder();

				holder.headerText = (TextView) convertView.findViewById(R.id.header_text);
				holder.standardText = (TextView) convertView.findViewById(R.id.text);
				holder.descText = (TextView) convertView.findViewById(R.id.settings_desc);
				holder.checkImg = (ImageView) convertView.findViewById(R.id.list_item_check);
				holder.moreImg = (ImageView) convertView.findViewById(R.id.settings_more);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.settings_toggle);
				// Each row's checkbox reports to the fragment's onCheckedChanged, which takes no
				// action.
				holder.checkbox.setOnCheckedChangeListener(ExternalStorageFragment.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.checkImg.setVisibility(View.GONE);

			long itemId = this.getItemId(position);
			Integer itemKey = (Integer) this.getItem(position);
			// Section header rows show their label in the header text view and hide the standard
			// one.
			if (itemKey == R.integer.globalsettings_id || itemKey == R.integer.switch_positons_id ||
					itemKey == R.integer.roam_header_id || itemKey == R.integer.misc_settings_id) {
				holder.headerText.setVisibility(View.VISIBLE);
				holder.standardText.setVisibility(View.GONE);
				holder.headerText.setText(labelMap.get(itemId));
			} else {
				holder.headerText.setVisibility(View.GONE);
				holder.standardText.setVisibility(View.VISIBLE);
				holder.standardText.setText(labelMap.get(itemId));
			}			
			if (descMap.containsKey(itemId)) {
				holder.descText.setVisibility(View.VISIBLE);
				holder.descText.setText(descMap.get(itemId));
			} else {
				holder.descText.setVisibility(View.GONE);
			}

			// These rows show a "more" arrow. Reset and app info also respond to taps in
			// onListItemClick but get no arrow.
			if (itemKey == R.integer.switchposition_one_title_id || 
					itemKey == R.integer.switchposition_two_title_id ||
					itemKey == R.integer.videoformat_id ||
					itemKey == R.integer.bt_timeout_id ||
					itemKey == R.integer.media_file_prefix_id ||
					itemKey == R.integer.camera_settings_id
					) {
				holder.moreImg.setVisibility(View.VISIBLE);
			} else {
				holder.moreImg.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Caches a row's child views so findViewById runs only when the row is first inflated.
		 */
		class ViewHolder {
			TextView headerText;
			TextView standardText;
			TextView descText;
			ImageView moreImg;
			CheckBox checkbox;
			ImageView checkImg;
		}
	}
}
