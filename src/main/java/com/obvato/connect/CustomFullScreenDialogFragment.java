/*
 * A non-cancelable full-screen dialog that, while resumed, flips its root view's background
 * between two Bluetooth background drawables every 500 ms, and reports a screen view to analytics
 * when started. onResume starts the loop, and swapBackgrounds re-posts itself after each flip.
 * onPause removes the pending runnable, so no flip runs while paused.
 */
package com.obvato.connect;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvato.utils.api.AndroidUtils;
import com.google.analytics.tracking.android.EasyTracker;

public class CustomFullScreenDialogFragment extends FullScreenDialogFragment {

    // Members
    static Handler sHandler = new Handler();
    private View mView;
    private Drawable mBackgroundOne, mBackgroundTwo;

    /**
     * Posted on the static sHandler, which every instance shares; removeCallbacks with this
     * instance's runnable leaves other instances' pending swaps in place.
     */
    Runnable mSwapBackgroundRunner = new Runnable () {
        @Override
        public void run() {
            swapBackgrounds();
        }
    };

    /**
     * Hides the base class's static factory, so calls made through this class's name return the
     * blinking subclass.
     */
    public static FullScreenDialogFragment newInstance(int titleRes, int messageId) {
        return newCustomInstance(titleRes, messageId);
    }

    public static CustomFullScreenDialogFragment newCustomInstance(int titleRes, int messageId) {
        CustomFullScreenDialogFragment f = new CustomFullScreenDialogFragment();

        // Back presses and outside touches do not dismiss it; the owner has to dismiss it.
        f.setCancelable(false);

        // Supply input data as an argument
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("messageid", messageId);
        f.setArguments(args);

        return f;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        Resources r = getActivity().getResources();

        mBackgroundOne = r.getDrawable(R.drawable.bluetooth_background);
        mBackgroundTwo = r.getDrawable(R.drawable.bluetooth_background_gray);

        if (AndroidUtils.isJellybeanOrHigher()) {
            v.setBackground(mBackgroundOne);
        }
        else {
            v.setBackgroundDrawable(mBackgroundOne);
        }

        mView = v;

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getTracker().sendView(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        postDelayedBackgroundSwap();
    }

    @Override
    public void onPause() {
        super.onPause();
        sHandler.removeCallbacks(mSwapBackgroundRunner);
    }

    private void postDelayedBackgroundSwap() {
        // Removing first keeps at most one swap pending per instance, even if onResume runs again
        // before the last swap fired.
        sHandler.removeCallbacks(mSwapBackgroundRunner);
        sHandler.postDelayed(mSwapBackgroundRunner, 500);
    }

    @SuppressLint("NewApi")
	private void swapBackgrounds() {
        View v = mView;

        Drawable nextBackground;
        // Any background other than the gray drawable, including the first one set in
        // onCreateView, switches to the gray one.
        if (v.getBackground().equals(mBackgroundTwo)) {
            nextBackground = mBackgroundOne;
        }
        else {
            nextBackground = mBackgroundTwo;
        }

        if (AndroidUtils.isJellybeanOrHigher()) {
            v.setBackground(nextBackground);
        }
        else {
            v.setBackgroundDrawable(nextBackground);
        }

        postDelayedBackgroundSwap();
    }

}
