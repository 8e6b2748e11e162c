/*
 * A debug settings list whose only enabled row starts a background search for a USB-mounted camera
 * through ContourExtStoreHelper's search helper. A tap shows a loading dialog, records the task in
 * a static weak reference and runs FileSearchTask. Its result comes back through
 * onFileSearchTaskComplete, which replaces the loading dialog with a result dialog, or shows a
 * toast when nothing was found. The static sTaskInProgress flag allows one search at a time across
 * fragment instances and is cleared on completion or when the loading dialog is cancelled; pausing
 * the fragment tells the search helper to stop.
 */
package com.obvato.connect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvato.connect.debug.CLog;
import com.obvato.connect.usb.ContourExtStoreHelper;
import com.obvato.connect.views.ContourToast;
import com.obvato.utils.SysUtils;
import com.obvato.utils.api.AndroidUtils;
import com.obvato.utils.api.actionbarcompat.ActionBarActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class DebugFragment extends ListFragment implements CompoundButton.OnCheckedChangeListener {
	
	public static final String TAG = "DebugFragment";
	
	/**
	 * Set when a search starts and cleared by onFileSearchTaskComplete or by cancelling the
	 * loading dialog; while it is set, further taps start nothing.
	 */
	static boolean sTaskInProgress = false;
	
	/**
	 * The latest search, static like the flag: only its result is shown, so a search that was
	 * cancelled before another started ends quietly.
	 */
	private static WeakReference<FileSearchTask> sFileSearchTaskRef;
	
	public static DebugFragment newInstance() {
		return new DebugFragment();
	}
	
	public DebugFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getArguments();
		
		// The adapter is an inner class that reads getActivity() in its constructor, so it can
		// only be built once the fragment is attached, as it is by onCreate.
		DebugFragmentAdapter adapter = new DebugFragmentAdapter();
		setListAdapter(adapter);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Done here rather than in onCreate because getListView needs the fragment's view to
		// exist.
		setupListView();
				
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Set the title view
		TextView actionBarTitleView = (TextView) ((ActionBarActivity) getActivity()).getActionBarHelper()
		        .setTitleView(R.layout.text_title_bar);
		// The host activity has to be both an ActionBarActivity, for the title view set above, and
		// a MainActivity, for the call below; otherwise the casts throw ClassCastException.
		actionBarTitleView.setText(getActivity().getString(R.string.debug_action_bar_title));
		
		((MainActivity) getActivity()).setSettingsActionClosed(true);
		
	}
	
	@SuppressLint("NewApi")
	private void setupListView() {
		
		Resources r = getActivity().getResources();
		ListView lv = getListView();
		
		LinearLayout footerView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.list_footer, null);
		lv.addFooterView(footerView);
		// setOverscrollFooter exists only from API level 9, hence the version check.
		if (AndroidUtils.isGingerbreadOrHigher()) {
			lv.setOverscrollFooter(r.getDrawable(R.drawable.list_footer_bg));
		}
		lv.setCacheColorHint(Color.BLACK);
		lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
		lv.setDivider(r.getDrawable(R.drawable.list_divider));
		lv.setDividerHeight(SysUtils.getDimension(getActivity(), R.dimen.listview_divider_height));
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The AsyncTask itself is not cancelled, so it still reaches onPostExecute once the search
		// call returns.
		cancelAnyFileSearchTask();
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		DebugFragmentAdapter listAdapter = (DebugFragmentAdapter)getListAdapter();
		// getItem returns the row's R.integer key, so the clicked row is matched against resource
		// ids, not positions.
		int cmdVal = (Integer) listAdapter.getItem(position);
		
		if (cmdVal == R.integer.debug_item_find_rtc_file_id) {
			doFileSearchTask();
		}
	}
	
	private void doFileSearchTask() {
		
		if (sTaskInProgress == false) {
			
			// We're creating a new task so set flag to true
			sTaskInProgress = true;
			
			DialogFragment newFragment = SearchLoadingDialogFragment.newInstance();
			newFragment.show(getFragmentManager(), "dialog");
			// Any earlier search is told to stop before the new task takes over
			// sFileSearchTaskRef, so an older task that still finishes is ignored by
			// onPostExecute.
			cancelAnyFileSearchTask();
			
			FileSearchTask task = new FileSearchTask();
			sFileSearchTaskRef = new WeakReference<FileSearchTask>(task);
			task.execute();
			
		}
		
	}
	
	private void cancelAnyFileSearchTask() {
		
		CLog.out(TAG, "cancelAnyFileSearchTask");
		
		ContourExtStoreHelper.getSearchHelper().setSearchCancelled(true);
	}
	
	/**
	 * The loading dialog and the result dialog both use the tag "dialog", so dismissal looks up
	 * whatever dialog holds that tag now. The screen may have paused and saved its state by now,
	 * so the dialogs change with state loss allowed.
	 */
	private void onFileSearchTaskComplete(Uri uri) {
		
		// Once the screen has closed or rotated this fragment has left its activity and has no
		// dialogs to change.
		if (!isAdded()) {
			sTaskInProgress = false;
			return;
		}
		
		Fragment f = getFragmentManager().findFragmentByTag("dialog");
		if (f != null) {
			getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
		}
		
		// False here after the loading dialog was cancelled: the dialog is removed above, but
		// neither a result nor a toast is shown.
		if (sTaskInProgress) {
			// Reset the task progress flag as we have now finished
			sTaskInProgress = false;
			
			CLog.out(TAG, "onPostExecute", uri != null ? uri : "uri is null");
			
			if (uri != null) {
				DialogFragment newFragment = SearchResultDialogFragment.newInstance(uri);
				getFragmentManager().beginTransaction().add(newFragment, "dialog").commitAllowingStateLoss();
			}
			else {
				ContourToast.showText(getActivity(), "No mounted cameras found", Toast.LENGTH_LONG);
			}
		}
		
	}
	
	public class DebugFragmentAdapter extends BaseAdapter {
		
		/**
		 * Row keys, paired by index with R.array.debug_fragment_list_items and
		 * debug_fragment_list_ids; those arrays must not be longer than this one.
		 */
		private final int[] INT_IDS = new int[] {
				R.integer.blank_header_id,
				R.integer.debug_item_find_rtc_file_id,
				R.integer.debug_item_use_ums_emulation,
				R.integer.debug_item_show_camera_output,
				R.integer.debug_item_show_bt_connection_info,
				R.integer.debug_item_use_preprod_server_id
		};
		
		/**
		 * Maps each row key to its long id, and labelMap, descMap and valuesMap are keyed by that
		 * id. SparseArray keeps its keys sorted, so rows appear in ascending resource-id order,
		 * not in the order of INT_IDS.
		 */
		private SparseArray<Long> idMap = new SparseArray<Long>();
		private HashMap<Long, String> labelMap = new HashMap<Long, String>();
		private HashMap<Long, String> descMap = new HashMap<Long, String>();
		private HashMap<Long, String[]> valuesMap = new HashMap<Long, String[]>();
		
		private LayoutInflater mInflater;
		
		public DebugFragmentAdapter() {
			
			// Get our parent activity
			Activity a = getActivity();
			Resources r = a.getResources();
			mInflater = a.getLayoutInflater();
			
			String[] labels = r.getStringArray(R.array.debug_fragment_list_items);
			int[] intIds = r.getIntArray(R.array.debug_fragment_list_ids);
			
			for (int i = 0; i < labels.length; i++) {
				// Example: for i = 1, the find-file key INT_IDS[1] maps to intIds[1] as a Long,
				// and that Long maps to labels[1].
				Long longid = (long)intIds[i];
				idMap.put(INT_IDS[i], longid);
				labelMap.put(longid, labels[i]);
			}
			
			loadData();
			
		}
		
		void loadData() {
			
		}
		
		@Override
		public int getCount() {
			return idMap.size();
		}
		
		@Override
		public Object getItem(int position) {
			return idMap.keyAt(position);
		}
		
		@Override
		public long getItemId(int position) {
			return idMap.valueAt(position);
		}
		
		public String getTitle(int itemKey) {
			Long valueId = idMap.get(itemKey);
			// An unknown key yields a null id, and labelMap then returns null, since no entry is
			// stored under a null key.
			return labelMap.get(valueId);
		}
		
		public String[] getValues(int itemKey) {
			Long valueId = idMap.get(itemKey);
			return valueId == null ? null : valuesMap.get(valueId);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// ViewHolder caches the child views on the row's tag, so findViewById runs only when a
			// row is first inflated, not when a recycled row is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_text, null);
				
				holder = new ViewHolder();
				
				holder.headerText = (TextView)convertView.findViewById(R.id.header_text);
				holder.standardText = (TextView)convertView.findViewById(R.id.text);
				holder.descText = (TextView)convertView.findViewById(R.id.settings_desc);
				holder.checkImg = (ImageView)convertView.findViewById(R.id.list_item_check);
				holder.moreImg = (ImageView)convertView.findViewById(R.id.settings_more);
				holder.checkbox = (CheckBox)convertView.findViewById(R.id.settings_toggle);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			long itemId = getItemId(position);
			Integer itemKey = (Integer)getItem(position);
			
			// Rows with an entry in descMap show that text; all others hide the description view.
			if (descMap.containsKey(itemId)) {
				holder.descText.setVisibility(View.VISIBLE);
				holder.descText.setText(descMap.get(itemId));
			} else {
				holder.descText.setVisibility(View.GONE);
			}
			
			// The header row shows only headerText; every other row shows standardText plus either
			// the arrow image or the checkbox.
			if (itemKey == R.integer.blank_header_id) {
				holder.headerText.setVisibility(View.VISIBLE);
				holder.standardText.setVisibility(View.GONE);
				holder.headerText.setText(labelMap.get(itemId));
			} else {
				
				holder.headerText.setVisibility(View.GONE);
				holder.standardText.setVisibility(View.VISIBLE);
				holder.standardText.setText(labelMap.get(itemId));
				
				// Only the find-file row is enabled and shows the arrow; the checkbox rows are
				// drawn disabled.
				if (itemKey == R.integer.debug_item_find_rtc_file_id) {
					holder.checkbox.setVisibility(View.GONE);
					holder.moreImg.setVisibility(View.VISIBLE);
					holder.setEnabled(true);
				}
				else {
					holder.checkbox.setVisibility(View.VISIBLE);
					holder.moreImg.setVisibility(View.GONE);
					holder.setEnabled(false);
				}
				
			}
			
			return convertView;
		}
		
		class ViewHolder {
			TextView headerText;
			ImageView checkImg;
			TextView standardText;
			TextView descText;
			ImageView moreImg;
			CheckBox checkbox;
			
			void setEnabled(boolean enabled) {
				headerText.setEnabled(enabled);
				standardText.setEnabled(enabled);
				descText.setEnabled(enabled);
				checkImg.setEnabled(enabled);
				moreImg.setEnabled(enabled);
				checkbox.setEnabled(enabled);
			}
			
		}
	}
	
	
	private class FileSearchTask extends AsyncTask<Void, Void, Uri> {
		
		@Override
		protected Uri doInBackground(Void... params) {
			return ContourExtStoreHelper.getSearchHelper().fullSearchForMountedCamera();
		}
		
		@Override
		protected void onPostExecute(Uri result) {
			// Only the most recently started task reports its result; earlier tasks finish without
			// touching the UI.
			if (sFileSearchTaskRef.get() == this) {
				onFileSearchTaskComplete(result);
			}
		}
		
	}
	
	
	public static class SearchLoadingDialogFragment extends DialogFragment {
	    
	    public static SearchLoadingDialogFragment newInstance() {
	    	return new SearchLoadingDialogFragment();
	    }
	    
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        return ProgressDialog.show(getActivity(), "Please Wait", "Searching for usb connected camera...");
	    }
	    
	    /**
	     * A back press on the progress dialog stops the search and clears the flag, so the later
	     * completion only removes the dialog, and a new search may start.
	     */
	    @Override
	    public void onCancel(DialogInterface dialog) {
	    	ContourToast.showText(getActivity(), "Cancelling Search", Toast.LENGTH_LONG);
	    	ContourExtStoreHelper.getSearchHelper().setSearchCancelled(true);
	    	DebugFragment.sTaskInProgress = false;
	    }
	    
	}
	
	
	public static class SearchResultDialogFragment extends DialogFragment {
		
	    public static SearchResultDialogFragment newInstance(Uri resultUri) {
	    	SearchResultDialogFragment frag = new SearchResultDialogFragment();
	    	
	        Bundle args = new Bundle();
	        // The URI travels in the arguments so it survives the fragment being recreated;
	        // onCreateDialog reads it back under the same "uri" key.
	        args.putParcelable("uri", resultUri);
	        frag.setArguments(args);
	        
	        return frag;
	    }
	    
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	Uri resultUri = getArguments().getParcelable("uri");
	    	
	        return new AlertDialog.Builder(getActivity())
	                .setTitle("Possible Camera Found")
	                .setMessage(resultUri.getPath())
	                .create();
	    }
	    
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
	}
	
}
