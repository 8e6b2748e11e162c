/*
 * A non-cancelable dialog fragment that shows a title and a message from string resources, with up
 * to three optional buttons. Callers register button listeners before the view is created.
 * onCreateView shows a button only if its listener is set, and clears the listener once it is
 * attached. onResume puts the title in the host's title bar, and onStart reports a screen view to
 * analytics.
 */
package com.obvato.connect;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class FullScreenDialogFragment extends DialogFragment {

	public static final String TAG = FullScreenDialogFragment.class.getSimpleName();

	TextView mMessage;
	int mTitle;
	boolean mTitleEnabled;
	
	Button mPositiveButton, mNeutralButton, mNegativeButton;
	/**
	 * Button text ids. They are read only when the matching listener is set.
	 */
	int mPosButtonTitleId = -1, mNeutralButtonTitleId = -1, mNegativeButtonTitleId = -1;
	View.OnClickListener mPositiveListener, mNeutralListener, mNegativeListener;
	
	public static FullScreenDialogFragment newInstance(int title, int messageId) {
		FullScreenDialogFragment f = new FullScreenDialogFragment();
		// Neither back nor a tap outside closes the dialog, so a button listener has to dismiss
		// it.
		f.setCancelable(false);
		Bundle args = new Bundle();
		args.putInt("title",title);
		args.putInt("messageid", messageId);
		f.setArguments(args);
		return f;
	}
	
	public FullScreenDialogFragment() {
		// The title is shown by default. setTitleEnabled(false) skips the title bar update in
		// onResume.
		mTitleEnabled = true;
	}
	
	public void setTitleEnabled(boolean enabled) {
		this.mTitleEnabled = enabled;
	}
	
	public void setPositiveButtonListener(int buttonTitleId, View.OnClickListener positiveListener) {
		mPosButtonTitleId = buttonTitleId;
		mPositiveListener = positiveListener;
	}
	
	public void setNeutralButtonListener(int buttonTitleId, View.OnClickListener neutralListener) {
		mNeutralButtonTitleId = buttonTitleId;
		mNeutralListener = neutralListener;
	}
	
	public void setNegativeButtonListener(int buttonTitleId, View.OnClickListener negativeListener) {
		mNegativeButtonTitleId = buttonTitleId;
		mNegativeListener = negativeListener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTitle = getArguments().getInt("title");
	    View v = inflater.inflate(R.layout.full_screen_dialog, container, false);
	    mPositiveButton = (Button) v.findViewById(R.id.positive_button);
	    mNeutralButton = (Button) v.findViewById(R.id.neutral_button);
	    mNegativeButton = (Button) v.findViewById(R.id.negative_button);
	    mMessage = (TextView) v.findViewById(R.id.message);
	    
	    if (mPositiveListener != null) {
	    	mPositiveButton.setOnClickListener(mPositiveListener);
	    	mPositiveButton.setText(mPosButtonTitleId);
	    	// Once used, the listener is cleared. If the view is created again, this button is
	    	// hidden, since listeners are not kept in the arguments.
	    	mPositiveListener = null;
	    } else {
	    	mPositiveButton.setVisibility(View.GONE);
	    }
	    
	    if (mNeutralListener != null) {
	    	mNeutralButton.setOnClickListener(mNeutralListener);
	    	mNeutralButton.setText(mNeutralButtonTitleId);
	    	mNeutralListener = null;
	    } else {
	    	mNeutralButton.setVisibility(View.GONE);
	    }
	    
	    if (mNegativeListener != null) {
	    	mNegativeButton.setOnClickListener(mNegativeListener);
	    	mNegativeButton.setText(mNegativeButtonTitleId);
	    	mNegativeListener = null;
	    } else {
	    	mNegativeButton.setVisibility(View.GONE);
	    }
	    
	    // The message is a string resource id, with -1 if the argument is missing.
	    mMessage.setText(getArguments().getInt("messageid", -1));
	    // Turns web addresses in the message into tappable links.
	    Linkify.addLinks(mMessage, Linkify.WEB_URLS);
	    return v;
	}
	   
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The host must be a MainActivity, or this cast throws.
		if (mTitleEnabled) {
			((MainActivity) getActivity()).setTitleBarText(true, mTitle);
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each time the dialog starts, a screen view is reported under this class name.
		EasyTracker.getTracker().sendView(TAG);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
