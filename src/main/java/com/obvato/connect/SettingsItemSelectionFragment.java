/*
 * Shows a list of values for one setting and reports the tapped row to the host activity.
 * newInstance packs the switch position, item id, current position, values and title into the
 * arguments. onAttach casts the activity to the listener, onActivityCreated builds an adapter that
 * checks the current row, and onResume puts the title into the action bar. A tap hands the switch
 * position, item id and tapped row back through the listener; the fragment keeps no choice of its
 * own.
 */
package com.obvato.connect;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvato.utils.api.actionbarcompat.ActionBarActivity;

/**
 * Picks one value of a setting from a list; the current value has a check.
 */
public class SettingsItemSelectionFragment extends ListFragment {

	private static final String ARG_SWITCH_POS = "switch_pos";
	private static final String ARG_ITEM_ID = "item_id";
	private static final String ARG_POSITION = "position";
	private static final String ARG_ITEMS = "items";
	private static final String ARG_TITLE = "title";

	public interface OnSettingsItemSelectedListener {
		void onSettingsItemSelected(int switchPos, int itemIntegerId, int position);
	}

	/**
	 * Set in onAttach; the cast there throws ClassCastException if the activity does not implement
	 * the listener.
	 */
	OnSettingsItemSelectedListener mCallback;

	public static SettingsItemSelectionFragment newInstance(int switchPos, int itemIntegerId, int currentPosition,
			String[] items, String title) {
		SettingsItemSelectionFragment f = new SettingsItemSelectionFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SWITCH_POS, switchPos);
		args.putInt(ARG_ITEM_ID, itemIntegerId);
		args.putInt(ARG_POSITION, currentPosition);
		args.putStringArray(ARG_ITEMS, items);
		args.putString(ARG_TITLE, title);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (OnSettingsItemSelectedListener) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Read once and captured by the adapter, so a tap does not move the check; only a new
		// fragment with a new position does.
		final int currentPosition = getArguments().getInt(ARG_POSITION);
		setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item_text, R.id.text,
				getArguments().getStringArray(ARG_ITEMS)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// Rows are recycled, so the check is set both ways on every row, and GONE clears a
				// check left on a reused view. Example: currentPosition 2 shows the check on the
				// third row only.
				v.findViewById(R.id.list_item_check).setVisibility(position == currentPosition ? View.VISIBLE : View.GONE);
				return v;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		TextView titleView = (TextView) ((ActionBarActivity) getActivity()).getActionBarHelper()
				.setTitleView(R.layout.text_title_bar);
		titleView.setText(getArguments().getString(ARG_TITLE));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position is the index into the items array, e.g. 0 for the first value.
		mCallback.onSettingsItemSelected(getArguments().getInt(ARG_SWITCH_POS), getArguments().getInt(ARG_ITEM_ID), position);
	}
}
