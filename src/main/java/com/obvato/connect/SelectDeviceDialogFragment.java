/*
 * Non-cancelable dialog that lists device names so the user can pick one and connect. Item taps go
 * straight to MainActivity.setDevice, and OK calls onManualConnectButtonClicked. The other button
 * slot holds either a neutral button supplied through setNeutralButtonListener or a cancel button.
 * Names, starting position, title and message travel in the arguments bundle built by newInstance
 * and are read back in onCreateView. onStart then checks the starting row and puts the title in
 * the action bar.
 */
package com.obvato.connect;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvato.utils.SysUtils;
import com.obvato.utils.api.AndroidUtils;
import com.obvato.utils.api.actionbarcompat.ActionBarActivity;
import com.google.analytics.tracking.android.EasyTracker;

public class SelectDeviceDialogFragment extends DialogFragment {

    public static final String TAG = SelectDeviceDialogFragment.class.getSimpleName();
    private ListView mListView;
    /**
     * Row checked in onStart; it comes from the arguments and is not updated by item taps.
     */
    private int mPosition;
    String mTitle;
    /**
     * Resource id for the neutral button text; it stays -1 until setNeutralButtonListener is
     * called.
     */
    int mNeutralButtonTitleId=-1;
    View.OnClickListener mNeutralListener;

    public static SelectDeviceDialogFragment newInstance(String[] names, int position, String title, String message) {
        SelectDeviceDialogFragment frag = new SelectDeviceDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("names", names);
        args.putInt("position", position);
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);
        // Back presses and outside taps don't close the dialog; here only the cancel and OK
        // handlers call dismiss.
        frag.setCancelable(false);
        return frag;
    }

    /**
     * Has an effect only if called before the view is created, and the listener is used for one
     * view creation only.
     */
    public void setNeutralButtonListener(int buttonTitleId, View.OnClickListener neutralListener){
        mNeutralButtonTitleId = buttonTitleId;
        mNeutralListener = neutralListener;
    }

    @Override
    @SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mTitle = getArguments().getString("title");
        mPosition = getArguments().getInt("position");

        View v = inflater.inflate(R.layout.message_list_dialog, container, false);
        String[] deviceNames = getArguments().getStringArray("names");
        ListView lv = (ListView) v.findViewById(R.id.list);
        lv.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.contour_simple_list_item, deviceNames));
        // Single choice mode lets onStart mark the current device with setItemChecked.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Each tap selects that device in MainActivity at once, without waiting for OK.
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                ((MainActivity) getActivity()).setDevice(position);
            }
        });
        // On Gingerbread or higher, a footer view and an overscroll footer drawable are added;
        // older versions get a plain black list background instead.
        if (AndroidUtils.isGingerbreadOrHigher()) {
            lv.setOverscrollFooter(getActivity().getResources().getDrawable(R.drawable.list_footer_bg));
            LinearLayout footerView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_footer, null);
            lv.addFooterView(footerView);
        } else {
            lv.setBackgroundColor(Color.BLACK);
        }
        lv.setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider));
        lv.setDividerHeight(SysUtils.getDimension(getActivity(), R.dimen.listview_divider_height));
        mListView = lv;

        String message = getArguments().getString("message");
        TextView tv = (TextView) v.findViewById(R.id.message);
        // A null message hides the text view completely instead of leaving it empty.
        if (message != null) {
            tv.setText(message);
        } else {
            tv.setVisibility(View.GONE);
        }
        Button b = (Button)v.findViewById(R.id.neutral_button);
        // With a neutral listener, the negative button is left as the layout defines it; otherwise
        // the neutral button is hidden and the negative button becomes a cancel button.
        if(mNeutralListener!=null){
            b.setOnClickListener(mNeutralListener);
            b.setText(mNeutralButtonTitleId);
            // Cleared after use, so a later view creation, such as after a configuration change,
            // falls back to the cancel button.
            mNeutralListener=null;
        }else{
            b.setVisibility(View.GONE);
            b = (Button)v.findViewById(R.id.negative_button);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).sendListenMessage();
                    dismiss();
                    ((MainActivity) getActivity()).setTitleBarText(true, R.string.connectionhelptitle);
                }
            });
            b.setText(android.R.string.cancel);
        }
        // b is reused for the OK button, which is set up the same way in both branches.
        b = (Button)v.findViewById(R.id.positive_button);
        b.setText(android.R.string.ok);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).onManualConnectButtonClicked();
                dismiss();
            }
        });
        
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getTracker().sendView(TAG);
        // Checks the row passed as position; the list is null if no view was created.
        if(mListView!=null) {
            mListView.setItemChecked(mPosition, true);
        }
        // Replaces the action bar title with the title from the arguments each time the dialog
        // starts.
        TextView actionBarTitleView = (TextView) ((ActionBarActivity) getActivity()).getActionBarHelper().setTitleView(R.layout.text_title_bar);
        actionBarTitleView.setText(mTitle);
    }
}
