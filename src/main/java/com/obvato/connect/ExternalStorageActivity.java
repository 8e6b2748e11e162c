/*
 * Lets the user view and edit camera settings kept on a mounted external storage device, whose
 * mount Uri comes from saved state or else from the launch intent. onCreate builds a
 * ContourUsbMassStorageDevice through ContourExtStoreHelper, loads its CameraSettings, writes them
 * back with createRtcFile, may start a GPS assist download, and shows ExternalStorageFragment. The
 * settings fragments call back into updateSettings, which edits the one CameraSettings object held
 * by mContourDevice and hands it to onSyncCameraSettings for writing. The helper then reports
 * through onSaveRtcComplete, which undoes the loading state on the UI thread. A media broadcast
 * receiver and a mount-path check in onResume close the activity once the device's files are gone.
 */
package com.obvato.connect;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obvato.api.CameraSettings;
import com.obvato.connect.debug.CLog;
import com.obvato.connect.usb.ContourExtStoreHelper;
import com.obvato.connect.usb.ContourUsbMassStorageDevice;
import com.obvato.connect.views.ContourToast;
import com.obvato.net.NetHelper;
import com.obvato.utils.api.AndroidUtils;
import com.obvato.utils.api.actionbarcompat.ActionBarActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

public class ExternalStorageActivity extends ActionBarActivity
    implements ContourExtStoreHelper.ExtStoreCallback,
          ExternalStorageFragment.ExternalStorageFragmentCallback,
          SettingsFragment.OnSettingsSelectedListener,
          SettingsItemSelectionFragment.OnSettingsItemSelectedListener,
          SettingsSliderSelectionFragment.OnSettingsSliderChangedListener
{
    /**
     * Bundle key under which onSaveInstanceState stores mMountPathUri so that a recreated activity
     * reopens the same device.
     */
    private static final String EXTRA_MOUNTH_PATH_URI = "extra_mounth_path_uri";
    public static final String TAG = ExternalStorageActivity.class.getSimpleName();
    private boolean mDebug;
    private NetHelper mNethelper;
    ContourExtStoreHelper mExternStorageHelper;
    private Uri mMountPathUri;
    /**
     * True only when settings came from loadSettingsFromDefaultRtcFile; the first
     * onSaveRtcComplete clears it.
     */
    private boolean mNeedsRtcFile = false;
    /**
     * Shared by every callback; its CameraSettings is the single instance that all settings
     * screens read and modify.
     */
    private ContourUsbMassStorageDevice mContourDevice;
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        
        // Setup google analytics
        EasyTracker.getInstance().setContext(this);
        
        // Also gates the extra logging in onDestroy, setTitleBarText and resetTitleBarText.
        mDebug = getResources().getBoolean(R.bool.debug_enabled);
        FragmentManager.enableDebugLogging(mDebug);
        
        setContentView(R.layout.main_controller);
        
        /*
         * Check for extra path intent
         */
        if(savedInstanceState != null) {
            // A saved Uri takes precedence, so the intent data is only consulted on first launch
            // or when nothing was saved.
            mMountPathUri = savedInstanceState.getParcelable(EXTRA_MOUNTH_PATH_URI);
        }
        
        if( mMountPathUri == null ) {
            mMountPathUri = getIntent().getData();
            if(mMountPathUri == null) {
                CLog.out(TAG, "onCreate", "No intent mount path data, cancelling activity launch");
                // The return is required because everything below dereferences the Uri;
                // mExternStorageHelper and mContourDevice stay null on this path.
                finish();
                // the attached intent is invalid, return out the activity
                return;
            }
        }

        /*
         * configure storage helper
         */
        mExternStorageHelper = new ContourExtStoreHelper(this);
        mContourDevice = mExternStorageHelper.createDeviceAtPath(mMountPathUri);
        // USB host scanning only runs on API level 12 or higher.
        if(AndroidUtils.isHoneycombMr1OrHigher()) {
            mExternStorageHelper.scanForUsbHostDevice(this, mContourDevice);
        }
        
        // Either branch fills the device's CameraSettings; only the default branch marks that an
        // rtc file still has to be written.
        if(mExternStorageHelper.hasRtcFile(mContourDevice)) {
            mExternStorageHelper.loadSettingsFromRtcFile(mContourDevice);
        }
        else {
            mExternStorageHelper.loadSettingsFromDefaultRtcFile(mContourDevice);
            mNeedsRtcFile = true;
        }
                
        // Null settings means neither load produced anything, so the else branch reports the
        // error, starts MainActivity and finishes.
        if( mContourDevice.getCameraSettings() != null )
        {
            // Written right away in both the loaded and default cases; the result arrives later in
            // onSaveRtcComplete.
            mExternStorageHelper.createRtcFile(mContourDevice);
            mNethelper = NetHelper.createInstance(this);

            // GPS assist data is fetched only when isRoamOrRoam2 is false and the network is
            // available; the download is asynchronous and a failure is only logged.
            if(!mContourDevice.getCameraSettings().isRoamOrRoam2()) {
                if(mNethelper.isNetworkAvailable()) {
                    mNethelper.getGpsAssistData(new NetHelper.GpsAssistDownloadCallback() {

                        @Override
                        public void onGpsAssistDownloaded(byte[] gpsAssistData, int len) {
                            CLog.out(TAG, "onGpsAssistDownloaded", len);
                            // The helper writes the downloaded bytes to the device and reports the
                            // outcome through onSaveGpsAssistComplete.
                            mExternStorageHelper.createGpsAssistFile(mContourDevice, gpsAssistData);
                        }

                        @Override
                        public void onGpsAssistDownloadFailed() {
                            CLog.out(TAG, "onGpsAssistDownloadFailed");
                        }
                    });
                }
                else {
                    CLog.out(TAG, "Network is unavailable, cannot get GPS assist data");
                }
            }
            
            // Only added on first creation; after recreation the FragmentManager restores the
            // existing fragment, and adding it again would stack a duplicate under the same tag.
            if( savedInstanceState == null )
            {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                
                Fragment newFragment = ExternalStorageFragment.newInstance();
                ft.add(R.id.fragment_container, newFragment, ExternalStorageFragment.TAG);
                // Allowing state loss lets the commit go through even if the state has already
                // been saved, at the cost of possibly losing this transaction.
                ft.commitAllowingStateLoss();
            }
        }
        else {
            ContourToast.showText(this, "Error reading the camera SD Card", Toast.LENGTH_LONG);
            // relaunch the main activity
            Intent i = new Intent(this, MainActivity.class);
            // NEW_TASK makes MainActivity start as its own task while this activity finishes.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        CLog.out(TAG, "onStart");
        
        // log the phone model on google analytics when USB is connected
        String phone = Build.MANUFACTURER + " " + Build.MODEL;
        EasyTracker.getInstance().activityStart(this);
        CLog.out(TAG, "onStart",  "Send usb connected to google analytics.  Phone: " + phone);
        // The manufacturer and model string is the event label and -1L the value; activityStart
        // must run first so the tracker is bound to this activity.
        EasyTracker.getTracker().sendEvent(Constants.GA_CATEGORY_USB_CONNECTION, Constants.GA_ACTION_USB_CONNECTED, phone, -1L);
        
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        CLog.out(TAG, "onStop");
        
        // Pairs with activityStart in onStart.
        EasyTracker.getInstance().activityStop(this);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        CLog.out(TAG, "onResume");
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: data Uri, and a filter with no data scheme would match
        // none of them.
        intentFilter.addDataScheme("file");
        // Registered here and unregistered in onPause, so storage events are only handled while
        // the activity is in the foreground.
        registerReceiver(mStorageReceiver, intentFilter);
     
        // Catches a device that was removed while the activity was paused and the receiver was not
        // registered.
        boolean deviceMounted = checkMountPath();
        CLog.out(TAG, "Mount path valid?", deviceMounted);
        if( !deviceMounted )
        {
            finish();
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceiver(mStorageReceiver);
    }
    
    final BroadcastReceiver mStorageReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            Uri intentData = intent.getData();
            
            // EJECT and BAD_REMOVAL are delivered but ignored; any UNMOUNTED event finishes the
            // activity, whichever path it names, after the helper drops that path.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
            {
                mExternStorageHelper.removeMountPath(intentData);
                finish();
            }
            
        }};
    @Override
    protected void onDestroy() {
        if(mDebug)
            CLog.out(TAG, "onDestroy");
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the device Uri across recreation; onCreate reads it back before falling back to
        // the intent.
        outState.putParcelable(EXTRA_MOUNTH_PATH_URI, mMountPathUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void debugString(String msg)
    {
        
    }

    /**
     * Completion callback for createRtcFile, reached from onCreate and from onSyncCameraSettings.
     */
    @Override
    public void onSaveRtcComplete(final boolean success)
    {
        final ExternalStorageActivity activity = this;
        // Everything below touches views and fragments, so it is posted to the UI thread instead
        // of running on the caller's thread.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run()
            {
                resetTitleBarText();
                popFragmentIfNeeded();
                setSettingsActionLoadingEnabled(false);
                // Fewer than one back stack entry means only the root ExternalStorageFragment is
                // showing, so the settings action is shown closed.
                if( getSupportFragmentManager().getBackStackEntryCount() < 1 )
                    setSettingsActionClosed(true);
                else
                    setSettingsActionClosed(false);
                
                // The first save after a default load clears the flag; in both branches a failed
                // write shows the error toast and finishes.
                if( mNeedsRtcFile )
                {
                    mNeedsRtcFile = false;
                    
                    if( !success )
                    {
                        ContourToast.showText(activity, "Error reading the camera SD Card", Toast.LENGTH_LONG);
                        finish();
                    }
                }
                else if( !success )
                {
                    ContourToast.showText(activity, "Error reading the camera SD Card", Toast.LENGTH_LONG);
                    finish();
                }
            }
        });
    }
    
    /**
     * Only logs the result; a failed GPS assist write does not affect the activity.
     */
    @Override
    public void onSaveGpsAssistComplete(boolean success) {
        if(success) {
            CLog.out(TAG, "onSaveGpsAssistComplete", "success");
        }
        else {
            CLog.out(TAG, "onSaveGpsAssistComplete", "failure");
        }
    }
    
    /**
     * The positive button finishes the activity and the negative one just dismisses the dialog.
     */
    public void ejectCamera( ) 
    {
        String msg = getString( R.string.howto_eject_camera_msg );
        
        new AlertDialog.Builder( this ).setMessage( msg ).
            setTitle( R.string.howto_eject_camera ).setPositiveButton(
                getString( R.string.quit_app ), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        finish();
                    }
                } ).setNegativeButton(
                        getString( R.string.alertbuttoncancel ), new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        dialog.dismiss();
                    }
                } ).create().show();
    }
    
    @Override
    public CameraSettings onSettingsLoad()
    {
        // Returns the shared instance, so a fragment that edits it is editing the device's
        // settings directly.
        return mContourDevice.getCameraSettings();
    }
    
    @Override
    public void onSyncCameraSettings(CameraSettings cameraSettings)
    {
        // The loading title and spinner stay up until onSaveRtcComplete resets them.
        setTitleBarText(R.string.statusmsgloading);
        setSettingsActionLoadingEnabled(true);
        // With updateSettings this is normally the same object that is already stored; other
        // callers can pass a replacement.
        mContourDevice.setCameraSettings(cameraSettings);
        mExternStorageHelper.createRtcFile(mContourDevice);
    }
    
    @Override
    public void onUpdateSettingsSelected(int switchPos)
    {
        FragmentManager fm = getSupportFragmentManager();
        
        Fragment f = SettingsFragment.newInstance( switchPos );
        FragmentTransaction ft = fm.beginTransaction();
        // Replacing and adding to the back stack lets Back return to the previous screen.
        ft.replace( R.id.fragment_container, f, 
                SettingsFragment.class.getSimpleName() );
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);
        ft.commit();
    }
    
    /**
     * Works out the current index for the tapped item and chooses a screen. Microphone and
     * advanced open the slider fragment, beeps and GPS toggle at once, app info opens
     * AppInfoFragment, and every other id falls through to the list fragment. For example,
     * quality_id with getQuality() returning 2 opens the list with currentItemPosition 2, while an
     * unmatched id keeps 0.
     */
    @Override
    public void onUpdateSettingsItem(int itemIntegerId, String title, String[] values)
    {
        CameraSettings settings = mContourDevice.getCameraSettings();
        int currentItemPosition = 0;
        
        switch(itemIntegerId)
        {
        case R.integer.videoformat_id:
            currentItemPosition = settings.getVideoFormat();
            break;
        case R.integer.mode_id:
            currentItemPosition = settings.getVideoResIndex();
            break;
        case R.integer.quality_id:
            currentItemPosition = settings.getQuality();
            break;
        case R.integer.photofrequency_id:
            currentItemPosition = settings.getPhotoModeIndex();
            break;
        case R.integer.metering_id:
            currentItemPosition = settings.getMeteringMode();
            break;
        case R.integer.whitebalance_id:
            currentItemPosition = settings.getWhiteBalance();
            break;
        case R.integer.microphone_id:
        case R.integer.advanced_header_id:
        {
            SettingsSliderSelectionFragment f = SettingsSliderSelectionFragment.newInstance(itemIntegerId, settings);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction frt = fm.beginTransaction();
            frt.replace(R.id.fragment_container, f, SettingsSliderSelectionFragment.class.getSimpleName());
            frt.addToBackStack(null);
            frt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            frt.commit();
        }
            return;
        case R.integer.camera_beeps_id:
            // currentItemPosition is still 0 here, but updateSettings flips the beep flag and
            // ignores the position.
            updateSettings(settings.switchPosition, itemIntegerId, currentItemPosition);
            return;
        case R.integer.gps_id:
            updateSettings(settings.switchPosition, itemIntegerId, currentItemPosition);
            return;
        case R.integer.gpsupdaterate_id:
            currentItemPosition = settings.getGpsRateIndex();
            break;
        case R.integer.app_info_id:
            loadAppInfoFragment();
            return;
        }
        
        // When values is null no list screen is opened and the tap has no effect.
        if(values != null)
        {
            SettingsItemSelectionFragment f = SettingsItemSelectionFragment.newInstance(settings.switchPosition, itemIntegerId, currentItemPosition, values, title);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction frt = fm.beginTransaction();
            frt.replace(R.id.fragment_container, f, SettingsItemSelectionFragment.class.getSimpleName());
            frt.addToBackStack(null);
            frt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            frt.commit();
        }
    }
    
    private void loadAppInfoFragment() {
        // Receives the device object itself rather than only its settings.
        Fragment appInfoFragment = AppInfoFragment.newInstance(mContourDevice);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction frt = fm.beginTransaction();
        frt.replace(R.id.fragment_container, appInfoFragment, "AppInfoFragment");
        frt.addToBackStack(null);
        frt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        frt.commit();
    }
    
    /**
     * No-op; settings for this device are written through onSyncCameraSettings instead.
     */
    @Override
    public void onSendSettingsToCamera(CameraSettings cameraSettings)
    {
        
    }

    @Override
    public void onApplySettings()
    {
        
    }
    
    @Override
    public void onSettingsItemSelected(int switchPos, int categoryPosition, int itemPosition)
    {
        // List and slider selections both funnel into updateSettings.
        updateSettings(switchPos, categoryPosition, itemPosition);
    }
    
    @Override
    public void onSettingsSliderChanged(int switchPos, int categoryPos, int itemPosition)
    {
        updateSettings(switchPos, categoryPos, itemPosition);
    }
    
    /**
     * Edits the shared settings, writes them, then pushes them to the settings and storage
     * fragments if those are in the manager. The beep and GPS cases flip the current value and
     * ignore itemPosition. An unmatched category changes only switchPosition but is still written.
     */
    private void updateSettings(int switchPos, int categoryPosition, int itemPosition) {
        CLog.out(TAG, "updateSettings", switchPos, categoryPosition, itemPosition);
        CameraSettings cameraSettings = mContourDevice.getCameraSettings();
        // The cast keeps the low eight bits, so 1 stays 1 while 200 would become -56.
        cameraSettings.switchPosition = (byte)switchPos;
        
        switch(categoryPosition)
        {
        case R.integer.videoformat_id:
            cameraSettings.setVideoFormat(itemPosition);
            break;
        case R.integer.mode_id:
            cameraSettings.setVideoResByIndex(itemPosition);
            break;
        case R.integer.quality_id:
            cameraSettings.setQuality(itemPosition);
            break;
        case R.integer.photofrequency_id:
            cameraSettings.setPhotoModeByIndex(itemPosition);
            break;
        case R.integer.metering_id:
            cameraSettings.setMeteringMode(itemPosition);
            break;
        case R.integer.whitebalance_id:
            // Like the gps rate and external mic setters, this takes a byte cast of the index.
            cameraSettings.setWhiteBalance((byte)itemPosition);
            break;
        case R.integer.camera_beeps_id:
            boolean currentBeep = cameraSettings.getBeep();
            cameraSettings.setBeep(currentBeep ? false : true);
            break;
        case R.integer.gps_id:
            boolean currentGps = cameraSettings.getGps();
            cameraSettings.setGps(currentGps ? false : true);
            break;
        case R.integer.gpsupdaterate_id:
            cameraSettings.setGpsRate((byte)itemPosition);
            break;
        case R.integer.microphone_internal_id:
            cameraSettings.setInternalMic(itemPosition);
            break;
        case R.integer.microphone_external_id:
            cameraSettings.setExternalMic((byte)itemPosition);
            break;
        case R.integer.contrast_id:
            cameraSettings.setContrast(itemPosition);
            break;
        case R.integer.exposure_id:
            cameraSettings.setExposure(itemPosition);
            break;
        case R.integer.sharpness_id:
            cameraSettings.setSharpness(itemPosition);
            break;
        }
        
        // Writes first, then refreshes any fragment still in the manager so it shows the new
        // values.
        onSyncCameraSettings(cameraSettings);
        FragmentManager fm = getSupportFragmentManager();
        Fragment settingsFr = fm.findFragmentByTag(SettingsFragment.class.getSimpleName());
        if(settingsFr != null)
        {
            ((SettingsFragment)settingsFr).setSettings(cameraSettings);
        }
        
        Fragment storageFr = fm.findFragmentByTag(ExternalStorageFragment.TAG);
        if(storageFr != null)
        {
            ((ExternalStorageFragment)storageFr).reloadSettings(cameraSettings);
        }
    }
    
    @Override
    public void onSettingsSliderCancelled(CameraSettings unchangedSettings)
    {
        
    }
    
    /**
     * Title view in place before the loading title was shown; null means nothing is saved.
     */
    private View mLastTitleView;
    
    public void setTitleBarText(int stringId){
        if( mDebug )
            CLog.out(TAG, "setTitleBarText", mLastTitleView, getString(stringId));
        // Captured only when nothing is saved, so repeated calls before a reset keep the original
        // title rather than the loading view.
        if( mLastTitleView == null )
            mLastTitleView = getActionBarHelper().getTitleView();
        TextView tv = (TextView)getActionBarHelper().setTitleView(R.layout.text_title_bar);
        tv.setText(stringId);
    }
    
    public void resetTitleBarText(){
        if( mDebug )
            CLog.out(TAG, "resetTitleBarText", mLastTitleView, mLastTitleView != null && mLastTitleView instanceof TextView ? ((TextView)mLastTitleView).getText() : "");
        // Restores whatever was saved, then clears the field so the next setTitleBarText captures
        // a fresh view.
        getActionBarHelper().setTitleView(mLastTitleView);
        mLastTitleView = null;
    }
    
    public void popFragmentIfNeeded()
    {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag( SettingsItemSelectionFragment.class.getSimpleName() );
        CLog.out(TAG, "popFragmentIfNeeded", f == null ? "null" : "" + f.isAdded() + f.isVisible());
        // Pops only when the list selection screen is added and visible, so a save returns from
        // that list to the settings screen.
        if( f != null && f.isAdded() && f.isVisible() )
            fm.popBackStack();
    }
 
    /**
     * The device counts as mounted when its directory lists at least one file accepted by
     * FW_RTC_DEFAULTS_FILTER.
     */
    private boolean checkMountPath() {
        File mountDirectory = new File(mContourDevice.getMountPath() + "/");
        File[] files = mountDirectory.listFiles(ContourExtStoreHelper.FW_RTC_DEFAULTS_FILTER);
        
        // listFiles returns null when the path is not a readable directory, which is treated the
        // same as an empty match.
        return files != null && files.length > 0;
    }
}
