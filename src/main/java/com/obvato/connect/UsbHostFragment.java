package com.obvato.connect;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvato.connect.usb.UsbHelper;
import com.obvato.connect.usb.UsbHelperBase;
import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class UsbHostFragment extends Fragment {
  public static final String TAG = "UsbHostFragment";
  TextView  mStatusTextView;
  ArrayList<String> mStatusLog = new ArrayList<String>();

  /**
   * Static constructor.
   *
   * @param usbHelper helper that receives this fragment's handler
   * @return new UsbHostFragment instance.
   */
  public static UsbHostFragment newInstance(UsbHelper usbHelper) {
    UsbHostFragment f = new UsbHostFragment();

    // set the handler in the helper
    usbHelper.setHandler(f.getHandler());

    return f;
  }

  /**
   * Each call returns a new handler; only the one passed to the helper in newInstance receives its
   * messages.
   */
  public Handler getHandler() {
    return new UsbHandler(this);
  }
  //Constructor.
  public UsbHostFragment() {
  }

  /*
   * 
   * Fragment override methods.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }  
  @Override
  public void onStart() {
    super.onStart();
    EasyTracker.getTracker().sendView(TAG);
  }
  @Override
  public void onResume() {
    super.onResume();
  }
  @Override
  public void onPause() {
    super.onPause();
  }
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    
    View v = inflater.inflate(R.layout.usbhost, container, false);
    
    // get the status text view
    mStatusTextView = (TextView) v.findViewById(R.id.usb_status_text);
    
    return v;
  }

  // add a status line and refresh the status text view
  public void setStatusText(String status) {
    appendStatusText(status);
    
    // check if the view is null
    if (mStatusTextView != null)
      mStatusTextView.setText(getStatusText());
  }
  
  // keeps only the last 20 status lines
  void appendStatusText(String status) {
    mStatusLog.add(status);
    // Caps the log at 20 entries by dropping the oldest, so the 21st add removes the first line.
    if (mStatusLog.size() > 20)
      mStatusLog.remove(0);
  }
  
  /**
   * Every line ends with a newline, including the last; an empty log gives an empty string.
   */
  String getStatusText() {
    StringBuilder text = new StringBuilder();
    Iterator<String> i = mStatusLog.iterator();
    while (i.hasNext()) {
      text.append(i.next());
      text.append('\n');
    }

    return text.toString();
  }
  
  /**
   * Static so the handler holds no implicit reference to the fragment; the weak reference lets the
   * fragment be collected while the helper still holds this handler.
   */
  public static class UsbHandler extends Handler {
    //Use the WeakReference
    WeakReference<UsbHostFragment> mRef;

    UsbHandler(UsbHostFragment ref) {
      mRef = new WeakReference<UsbHostFragment>(ref);
    }

    @Override
    public void handleMessage(Message msg)
    {
      UsbHostFragment ref = mRef.get();

      // Messages arriving after the fragment is collected, detached or while its activity is
      // finishing are dropped, so no view is touched past its lifetime.
      if (ref != null && ref.getActivity() != null && !ref.getActivity().isFinishing()) {
        switch (msg.what) {
          // A log message carries a status string in obj; other codes are ignored.
          case UsbHelperBase.MESSAGE_LOG:
            ref.setStatusText((String) msg.obj);
            break;
          default:
            break;
        }
      }
    }
  }
}
