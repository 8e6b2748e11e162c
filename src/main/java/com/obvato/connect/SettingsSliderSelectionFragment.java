/*
 * Builds one screen of sliders for a camera setting group and reports each slider's final value to
 * the host activity. newInstance stores the item id and the CameraSettings. onCreateView reads the
 * switch position from those settings and adds either the microphone sliders or the contrast,
 * exposure and sharpness sliders, each starting at the value for that switch. A slider updates its
 * value text while dragged, and it calls the listener only when the touch ends.
 */
package com.obvato.connect;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvato.api.CameraSettings;
import com.obvato.utils.api.actionbarcompat.ActionBarActivity;

/**
 * Sliders for the microphone levels, or for contrast, exposure and sharpness (advanced).
 */
public class SettingsSliderSelectionFragment extends Fragment {

	private static final String ARG_ITEM_ID = "item_id";
	private static final String ARG_SETTINGS = "settings";
	/**
	 * Slider maxima; a SeekBar runs from 0, so contrast takes 0 to 10.
	 */
	private static final int MAX_CONTRAST = 10;
	private static final int MAX_EXPOSURE = 8;
	private static final int MAX_SHARPNESS = 4;

	public interface OnSettingsSliderChangedListener {
		void onSettingsSliderChanged(int switchPos, int sliderItemId, int value);
		void onSettingsSliderCancelled(CameraSettings unchangedSettings);
	}

	/**
	 * Set in onAttach; the cast there throws ClassCastException if the activity does not implement
	 * the listener.
	 */
	OnSettingsSliderChangedListener mCallback;

	public static SettingsSliderSelectionFragment newInstance(int itemIntegerId, CameraSettings settings) {
		SettingsSliderSelectionFragment f = new SettingsSliderSelectionFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_ITEM_ID, itemIntegerId);
		args.putParcelable(ARG_SETTINGS, settings);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (OnSettingsSliderChangedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CameraSettings s = getArguments().getParcelable(ARG_SETTINGS);
		// Every slider on this screen reads and reports its value for this one switch position.
		int sw = s.switchPosition;
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		// The argument is compared with the resource id itself, so the caller must pass
		// R.integer.microphone_id to get the microphone screen; any other id gives the advanced
		// sliders.
		if (getArguments().getInt(ARG_ITEM_ID) == R.integer.microphone_id) {
			// Roam models have their own microphone maximum, and they alone get no external
			// microphone slider below.
			int maxMic = getResources().getInteger(s.isRoamOrRoam2() ? R.integer.max_mic_level_roam : R.integer.max_mic_level);
			addSlider(inflater, layout, sw, R.integer.microphone_internal_id, R.string.internalmic, maxMic, s.getInternalMic(sw));
			if (!s.isRoamOrRoam2()) {
				addSlider(inflater, layout, sw, R.integer.microphone_external_id, R.string.externalmic, maxMic, s.getExternalMic(sw));
			}
		} else {
			addSlider(inflater, layout, sw, R.integer.contrast_id, R.string.contrast, MAX_CONTRAST, s.getContrast(sw));
			addSlider(inflater, layout, sw, R.integer.exposure_id, R.string.exposure, MAX_EXPOSURE, s.getExposure(sw));
			addSlider(inflater, layout, sw, R.integer.sharpness_id, R.string.sharpness, MAX_SHARPNESS, s.getSharpness(sw));
		}
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		TextView titleView = (TextView) ((ActionBarActivity) getActivity()).getActionBarHelper()
				.setTitleView(R.layout.text_title_bar);
		// Uses the same id test as onCreateView, so the title always matches the sliders shown.
		titleView.setText(getArguments().getInt(ARG_ITEM_ID) == R.integer.microphone_id ? R.string.microphone : R.string.advanced);
	}

	/**
	 * Adds a slider whose value, once the user lets go of it, goes to the listener.
	 */
	private void addSlider(LayoutInflater inflater, LinearLayout layout, final int switchPos, final int sliderItemId,
			int titleId, int max, int value) {
		View v = inflater.inflate(R.layout.list_item_slider, layout, false);
		((TextView) v.findViewById(R.id.slider_title)).setText(titleId);
		final TextView valueText = (TextView) v.findViewById(R.id.slider_value);
		valueText.setText(String.valueOf(value));
		SeekBar seekBar = (SeekBar) v.findViewById(R.id.slider_seekbar);
		// The max is set before the progress because setProgress clamps to the current max: with
		// max 10, a value of 12 would show as 10.
		seekBar.setMax(max);
		seekBar.setProgress(value);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The listener is attached after setProgress, so the starting value is written
				// above; from here on, every change refreshes the text.
				valueText.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the release reports, so a drag from 2 to 7 makes one call, with 7, not one
				// call per step.
				mCallback.onSettingsSliderChanged(switchPos, sliderItemId, seekBar.getProgress());
			}
		});
		layout.addView(v);
	}
}
