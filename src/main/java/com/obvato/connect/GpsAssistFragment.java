/*
 * Screen that lets the user start or cancel a GPS assist run for one Bluetooth device, and shows
 * the run's progress and the date of the last update. Start and cancel clicks go to MainActivity
 * through sendMessage with GPS_ASSIST. Results come back through onGpsAssistDone,
 * onGpsAssistFailed and updateProgressBar. The mGpsAssistInProgress flag is shared by the click
 * handlers, onPause and setGpsAssistUiReady, and it decides whether the UI is reset or a cancel is
 * sent. The view fields are set only in onCreateView, so these callbacks need the view to exist
 * first.
 */
package com.obvato.connect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvato.connect.views.ContourToast;
import com.obvato.utils.SharedPrefHelper;
import com.obvato.utils.api.actionbarcompat.ActionBarActivity;
import com.google.analytics.tracking.android.EasyTracker;

public class GpsAssistFragment extends Fragment {

    public static final String TAG = "GpsAssistFragment"; //$NON-NLS-1$
    /**
     * Bundle key under which newInstance stores the device address that onCreate reads back.
     */
    private static final String ARG_DEV_ADDR = "arg_dev_addr"; //$NON-NLS-1$
    private TextView mStatusText;
    private ProgressBar mProgressBar;
    private Button mGpsAssistStartButton;
    private Button mGpsAssistCancelButton;
    /**
     * Address used to look up the stored assist date; it stays null when no arguments were set.
     */
    private String mBtAddr;
    /**
     * True from a start click until a done or failed callback resets the UI; a cancel click alone
     * leaves it set.
     */
    private boolean mGpsAssistInProgress = false;

    //create new instance of fragment
    public static GpsAssistFragment newInstance(String btAddress) {

        // Passing the address through arguments lets the framework hand it back when it recreates
        // the fragment.
        GpsAssistFragment f = new GpsAssistFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEV_ADDR, btAddress);
        f.setArguments(args);
        return f;
    }

    public void onGpsAssistDone() {//called when gps assist has completed successfully

        // Resets the buttons, the progress bar and the status text, but only if a run was marked
        // in progress.
        setGpsAssistUiReady();

        //toast
        ContourToast.showText(getActivity(), getActivity().getString(R.string.gps_update_successful), Toast.LENGTH_LONG);
    }

    public void onGpsAssistFailed() {
        setGpsAssistUiReady();
        //toast
        ContourToast.showText(getActivity(), getActivity().getString(R.string.gps_failed_to_update), Toast.LENGTH_LONG);
    }

    private void setGpsAssistUiReady() {
        // The guard makes a repeated done or failed call a no-op for the views, though each caller
        // still shows its toast.
        if (mGpsAssistInProgress) {
            mGpsAssistInProgress = false;
            mGpsAssistCancelButton.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mProgressBar.setProgress(0);
            // Re-enables the cancel button, which its own click handler disabled, so the next run
            // can be cancelled.
            mGpsAssistCancelButton.setEnabled(true);
            mGpsAssistStartButton.setEnabled(true);
            mGpsAssistStartButton.setVisibility(View.VISIBLE);
            showGpsLastUpdate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so mGpsAssistInProgress and mBtAddr
        // survive rotation.
        setRetainInstance(true);

        //get arguments
        Bundle b = getArguments();
        if (b != null) {
            mBtAddr = b.getString(ARG_DEV_ADDR);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getTracker().sendView(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();

        View actionBarTitleView = ((ActionBarActivity) getActivity()).getActionBarHelper().setTitleView(R.layout.text_title_bar);
        ((TextView) actionBarTitleView).setText(R.string.gpsassist);

        // Refreshes the last update text each time the screen resumes, so any date saved in the
        // meantime is picked up.
        showGpsLastUpdate();
    }

    @Override
    public void onPause() {
        // Leaving the screen during a run sends the same cancel request as the cancel button; the
        // flag is cleared only when a result callback arrives.
        if (mGpsAssistInProgress) {
            // cancel the running gps assist
            ((MainActivity) getActivity()).sendMessage(MainActivity.GPS_ASSIST, 2);
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gpsassist_frag, container, false);
        mStatusText = (TextView) v.findViewById(R.id.gpsa_status_text);
        mProgressBar = (ProgressBar) v.findViewById(R.id.gpsa_progress);

        mGpsAssistStartButton = ((Button) v.findViewById(R.id.gpsa_button));
        mGpsAssistStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set first so that onPause and setGpsAssistUiReady treat the run as active.
                mGpsAssistInProgress = true;
                v.setEnabled(false);
                v.setVisibility(View.INVISIBLE);
                mGpsAssistCancelButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                showLoadingMsg();
                // start gps assist
                ((MainActivity) getActivity()).sendMessage(MainActivity.GPS_ASSIST, 1);
            }
        });
        mGpsAssistCancelButton = ((Button) v.findViewById(R.id.gpsa_button_cancel));
        mGpsAssistCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to prevent repeated cancel requests; setGpsAssistUiReady enables it
                // again.
                v.setEnabled(false);
                // cancel gps assist
                ((MainActivity) getActivity()).sendMessage(MainActivity.GPS_ASSIST, 2);
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void updateProgressBar(int current, int total) {

        // The max is set before the progress because ProgressBar clamps progress to its max; for
        // current 3 and total 10 the bar shows 30 percent.
        if (mProgressBar.getMax() != total) {
            mProgressBar.setMax(total);
        }
        mProgressBar.setProgress(current);
    }

    void showGpsLastUpdate() {
        // Puts the date stored for mBtAddr into the format string resource.
        mStatusText.setText(String.format(getString(R.string.gpsassistlastupdate), SharedPrefHelper.getDeviceGpsAssistDate(getActivity(), mBtAddr)));
    }

    void showLoadingMsg() {
        mStatusText.setText(getString(R.string.statusmsgloading));
    }
}
