package com.obvato.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.obvato.api.CameraInfo;
import com.obvato.connect.R;
import com.obvato.connect.debug.CLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NetHelper {	
	
	public static final String TAG = "NetHelper";
	public static final String URL_WEB_SERVER_PREPROD = "https://preproduction.obvato.com/%s";
	public static final String URL_WEB_SERVER_PRODUCTION = "https://obvato.com/%s";
	public static final String URL_GPS_ASSIST = "http://alp.u-blox.com/current_14d.alp";
	public static final String URL_VERSION_DATA = "http://contour.mobile.s3.amazonaws.com/fw-versions2.json";
	public static final String URL_VERSION_DATA_DEBUG = "http://contour.mobile.s3.amazonaws.com/fw-versions-debug2.json";

	final boolean mDebug;
	ConnectivityManager connMgr;

	/**
	 * Maps each running task to the callback that gets its result. Each request first cancels the
	 * earlier task for the same callback, so a callback has at most one live task.
	 */
	private HashMap<AsyncTask<?, ?, ?>, NetHelperCallback> mActiveTasks = new HashMap<AsyncTask<?,?,?>, NetHelperCallback>();
	
	/** NetHelper is a helper class which manages network access. */
	protected NetHelper(Context context) {
		connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This flag picks the preproduction server and the debug version file, and turns on most
		// logging.
		mDebug  = context.getResources().getBoolean(R.bool.debug_enabled);
	}
	
	/** Creates a fresh instance of NetHelper for use. */
	public static NetHelper createInstance(Context context) {
		return new NetHelper(context);
	}
	
	public boolean isNetworkAvailable() {
		
		NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
    //****************************
    // NetHelperCallbacks interfaces
    //****************************
    
	/**
	 * NetHelperCallback used as a base interface for passing in NetHelper classes in as parameters.
	 */
	public interface NetHelperCallback { }
	
	
	/**
	 * CuidExistsCallback callback used for requesting a ("CUID" which is an Id for a Contour camera) and to see
	 * if it exists on the server. 
	 */
	public interface CuidExistsCallback extends WebApiCallback {
		
		public void cuidExistsResponse(boolean responseOK);
	}	
	
	
	public interface WebApiCallback extends NetHelperCallback {
		/**
		 * onWebAPiComplete(false) if it failed and onWebApiComplete(true) if it succeeded.
		 * @param success - Whether the web API call failed or not.
		 */
		void onWebApiComplete(boolean success);
	}
	
	/**
	 * process request activities will implement this interface to listen for when the download of the latest version data has finished.
	 *
	 */
	public interface VersionInfoDownloadCallback extends NetHelperCallback{
		void onCameraVersionDownloaded(CameraInfo camData);
		void onCameraVersionDownloadedFailed();
	}
	
	/**
	 * process request activities will implement this interface to listen for when the download of the GPS assist data has finished.
	 *
	 */
	public interface GpsAssistDownloadCallback extends NetHelperCallback{
		void onGpsAssistDownloaded(byte[] data, int length);
		void onGpsAssistDownloadFailed();
	}
	
	//****************************
	// Fetching version/firmware data
	//****************************
	
	public void getVersioningData(VersionInfoDownloadCallback verCB) {
		
		cancelActiveTasks(verCB);
		final String url = mDebug ? URL_VERSION_DATA_DEBUG : URL_VERSION_DATA;
		
		DownloadVersionDataTask task = new DownloadVersionDataTask();
		// execute returns the task itself, so the map key is the same object that onPostExecute
		// later passes to removeTask.
		addTask(task.execute(new String[] { url }), verCB);
	}
	
	//****************************
	// Fetching GPS Assist data
	//****************************
	
	public void getGpsAssistData(GpsAssistDownloadCallback gpsAssistCB) {
		
		cancelActiveTasks(gpsAssistCB);
		
		DownloadGpsAssistTask task = new DownloadGpsAssistTask();
		addTask(task.execute(new String[] { URL_GPS_ASSIST }), gpsAssistCB);
	}
	
	//****************************
	// CUID helper methods
	//****************************
	
	/**
	 * Asks the web API whether the given camera id (CUID) exists on the server.
	 */
	public void sendCUIDExistsRequest(String cuid, CuidExistsCallback cuidCB) {
		
		cancelActiveTasks(cuidCB);
		
		CUIDExistsTask task = new CUIDExistsTask();
	
		// The CUID is put into the path as given, with no URL encoding.
		String url = getWebApiUrl("product_registrations/api_cuid_exists/" + cuid + ".json");
		
		addTask(task.execute(new String[] { url }), cuidCB);
	}
	
	private String getWebApiUrl(String requestEndpoint) {
		
		return String.format(mDebug ? URL_WEB_SERVER_PREPROD : URL_WEB_SERVER_PRODUCTION, requestEndpoint);
	}
	
	//****************************
	// Task Manipulation helper methods.
	//****************************	
	public void cancelActiveTasks() {
		
		Iterator<AsyncTask<?, ?, ?>> tasks = mActiveTasks.keySet().iterator();
		
		while (tasks.hasNext()) {
			AsyncTask<?, ?, ?> task = tasks.next();
			// Removing through the iterator before cancelling avoids
			// ConcurrentModificationException. The later onCancelled call to removeTask then finds
			// nothing.
			tasks.remove();
			task.cancel(true);
		}
	}
	
	protected void cancelActiveTasks(NetHelperCallback callback) {
		
		Iterator<AsyncTask<?, ?, ?>> tasks = mActiveTasks.keySet().iterator();
		while (tasks.hasNext()) {
			
			AsyncTask<?, ?, ?> taskKey = tasks.next();
			NetHelperCallback value    = mActiveTasks.get(taskKey);
			// The map is changed directly, so the loop must stop right after. Going on with this
			// iterator would throw ConcurrentModificationException. Only the first task found for
			// the callback is cancelled.
			if (value.equals(callback)) {
				mActiveTasks.remove(taskKey);
				taskKey.cancel(true);
				break;
			}
		}
	}
	
	protected void addTask(AsyncTask<?, ?, ?> task, NetHelperCallback callback) {
				
		mActiveTasks.put(task, callback);
	}
	
	protected NetHelperCallback removeTask(AsyncTask<?, ?, ?> task) {
		
		// Returns null if the task is no longer in the map. Each onPostExecute checks for that and
		// drops the result.
		return mActiveTasks.remove(task);
	}
		
    //****************************
    // Protected Tasks
    //****************************
    
    protected abstract class BaseNetTask extends AsyncTask<String, Void, Boolean> {
    	
		@Override
		protected Boolean doInBackground(String... urls) {
			
			try {
				
				String output = downloadUrl(urls[0]);
				// If cancelled during the download, the body is not parsed and the task counts as
				// failed.
				if (!isCancelled() )
				{
					parseData(output);
					return true;
				}
				
			} catch (IOException e) {
				// Network and JSON errors both end as false, which the onPostExecute methods
				// report as failure.
				Log.wtf(TAG, e);
			} catch (JSONException e) {
				Log.wtf(TAG, e);
			}
			
			return false;
		}
		
		@Override
		protected void onCancelled(Boolean result) {
			
			// After cancel, AsyncTask calls onCancelled on the UI thread instead of onPostExecute,
			// so the callback gets no result.
			if (mDebug) CLog.out(TAG, this.getClass().getSimpleName(), "onCancelled");
			
			/*
			 * If we cancel a task, remove it from the task list, so we can't rediscover it by accident.
			 */
			removeTask(this);
		};
		
		/**
		 * @return The response body from the web service as a latin String.
		 * @throws IOException
		 */
		protected String downloadUrl(String myurl) throws IOException {
		    
		    InputStream is = null;
		    int len = 500;
		        
		    try {
		       	URL url = new URL(myurl);
		    	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		        conn.setReadTimeout(10000 /* milliseconds */);
		        conn.setConnectTimeout(10000 /* milliseconds */);
		        conn.setRequestMethod("GET");
		        conn.setUseCaches(false);
		        conn.setDefaultUseCaches(false);
		        conn.setDoInput(true);
		        
		        // Starts the query
		        conn.connect();
		        // HttpURLConnection throws IOException from getInputStream for error statuses (400
		        // and up), so those fail the task here.
		        int response = conn.getResponseCode();
		        if (mDebug) CLog.out(TAG, "The response is: " + response);
		        is   = conn.getInputStream();
		
		        // Convert the InputStream into a string
		        return (String) handleInputStream(is, len);
		        
		    // Makes sure that the InputStream is closed after the app is
		    // finished using it.
		    } finally {
		        // The stream is closed even when reading throws.
		        if (is != null) {
		            is.close();
		        } 
		    }
		}
		
		public Object handleInputStream(InputStream is, int len) throws UnsupportedEncodingException, IOException {
			
	        return readToString(is, len);
	    }
		
	    /**
	     * Reads the whole stream as iso-8859-1 text, ending each line with a newline.
	     */
	    public String readToString(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
	    	
			// readLine drops line endings and one newline is added back per line. So "\r\n"
			// becomes "\n", and a last line without a newline gains one.
			BufferedReader r = new BufferedReader(new InputStreamReader(stream, "iso-8859-1"), 8);
	    	StringBuilder total = new StringBuilder();
	    	String line;
			while ((line = r.readLine()) != null) {
			    total.append(line + "\n");
			}
			
			return total.toString();
	    }
		
	    /**
	     * Receives the result from the downloadUrl method, should be in JSON format.
	     * @param data
	     * @throws JSONException
	     */
	    protected abstract void parseData(String data) throws JSONException;
    }
    
    //****************************
    // Private Tasks
    //****************************
    
	private class CUIDExistsTask extends BaseNetTask {

		/**
		 * Stays 0 unless parsed. Only a code of 1 counts as existing.
		 */
		private int foundCode;

        @Override
        protected void onPostExecute(Boolean success) {
        	
        	CuidExistsCallback cuidCB = (NetHelper.CuidExistsCallback) removeTask(this);
        	
            if (cuidCB == null) {
            	Log.e(TAG, "CuidExistsCallback is null");
            } else {
	            if (success) {
	            	cuidCB.onWebApiComplete(true);
	            	// onWebApiComplete always comes first. cuidExistsResponse is called only on
	            	// success.
	            	cuidCB.cuidExistsResponse( foundCode == 1 );
	            } else {
	            	cuidCB.onWebApiComplete(false);
	            } 
	        }
         }
		
		@Override
		protected void parseData(String data) throws JSONException {
			
			JSONObject jData = new JSONObject(data);
			// A missing "code" key throws JSONException, which makes the task fail.
			this.foundCode = Integer.parseInt(jData.getString("code"));
		}
	}
	
	/**
	 * This task extends AsyncTask directly because the body is binary, not text. It has its own
	 * download, read and cancel handling.
	 */
	private class DownloadGpsAssistTask extends AsyncTask<String, Void, Boolean> {

        byte[] mGpsAssistData;
        int mLength;
        
		@Override
		protected Boolean doInBackground(String... urls) {
			
			try {
				
				mGpsAssistData = downloadUrl(urls[0]);
				
				// Success needs the task not cancelled and a non-empty body.
				return !isCancelled() && mGpsAssistData != null && mGpsAssistData.length > 0 ;
				
			} catch (IOException e) {
				Log.wtf(TAG, e);
			}
			
			return false;
		}
		
		/**
		 * @return The raw response bytes from the web service.
		 * @throws IOException
		 */
		protected byte[] downloadUrl(String myurl) throws IOException {
		    
		    InputStream is = null;
		    int len = 500;
		        
		    try {
		       	URL url = new URL(myurl);
		    	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		        conn.setReadTimeout(10000 /* milliseconds */);
		        conn.setConnectTimeout(10000 /* milliseconds */);
		        conn.setRequestMethod("GET");
		        conn.setUseCaches(false);
		        conn.setDefaultUseCaches(false);
		        conn.setDoInput(true);
		        
		        // Starts the query
		        conn.connect();
		        int response = conn.getResponseCode();
		        CLog.out(TAG, "The response is: " + response);
		        is   = conn.getInputStream();
		
		        // Read the InputStream into a byte array
		        return (byte[]) handleInputStream(is, len);
		        
		    // Makes sure that the InputStream is closed after the app is
		    // finished using it.
		    } finally {
		        if (is != null) {
		            is.close();
		        } 
		    }
		}
		
		public Object handleInputStream(InputStream is, int len) throws UnsupportedEncodingException, IOException {
			
			byte[] data = readToBytes(is);
			// mLength is set as a side effect and always equals the array length.
			mLength 	= data.length;
			
	        return data;
	    }
		
        @Override
        protected void onPostExecute(Boolean success) {
        	
        	GpsAssistDownloadCallback gpsAssistCB = (GpsAssistDownloadCallback) removeTask(this);
        	
            if (gpsAssistCB == null) {
            	Log.e(TAG, "GpsAssistDownloadCallback is null");
            } else {
	            if (mDebug) CLog.out(TAG, "DownloadGpsAssistTask", "onPostExecute", "success: " + success);
	            
	            if (success) gpsAssistCB.onGpsAssistDownloaded(mGpsAssistData, mLength);
	            else 		 gpsAssistCB.onGpsAssistDownloadFailed();
            }
         }
        
        @Override
        protected void onCancelled(Boolean result) {
        	
        	if (mDebug) CLog.out(TAG, "DownloadGpsAssistTask", "onPostExecute", "onCancelled");
        	
        	/*
			 * If we cancel a task, remove it from the task list, so we can't rediscover it by accident.
			 */
			removeTask(this);
        };
		
	    public byte[] readToBytes(InputStream inputStream) throws IOException
	    {
	        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

	        int bufferSize = 1024;
	        byte[] buffer = new byte[bufferSize];

	        int len = 0;
	        // read returns -1 at end of stream. Only the len bytes actually read are copied.
	        while ((len = inputStream.read(buffer)) != -1) {
	            byteBuffer.write(buffer, 0, len);
	        }

	        return byteBuffer.toByteArray();
	    }
	}
	
	private class DownloadVersionDataTask extends BaseNetTask {
		
		/**
		 * One set of objects per task. parseData fills them on the worker thread and onPostExecute
		 * hands them out. On failure they may be partly filled but are never passed on.
		 */
		private CameraInfo gpsInfo 		= new CameraInfo(CameraInfo.MODEL_GPS);
		private CameraInfo cplusInfo 	= new CameraInfo(CameraInfo.MODEL_PLUS);
		private CameraInfo cplusTwoInfo = new CameraInfo(CameraInfo.MODEL_PLUS_2);
		
        @Override
        protected void onPostExecute(Boolean success) {
        	
        	VersionInfoDownloadCallback versionCB = (VersionInfoDownloadCallback) removeTask(this);
        	
            if (versionCB == null) {
            	Log.e(TAG, "VersionInfoDownloadCallback is null");
            } else {
	        	if (success) {
	        		// The callback gets one call per model, always in this order: GPS, Contour+,
	        		// Contour+2.
	        		versionCB.onCameraVersionDownloaded(gpsInfo);
	        		versionCB.onCameraVersionDownloaded(cplusInfo);
	        		versionCB.onCameraVersionDownloaded(cplusTwoInfo);
	        	} else {
	        		versionCB.onCameraVersionDownloadedFailed();
	        	}
            }
         }
		
		@Override
		protected void parseData(String data) throws JSONException {
			
			JSONObject jData = new JSONObject(data);
			// Expects {"versions": {"Contour GPS": {...}, "Contour+": {...}, "Contour+2": {...}}},
			// each entry with "major", "minor" and "build". Any missing key throws JSONException
			// and fails the whole download.
			jData = jData.getJSONObject("versions");
			
			JSONObject jGps 	= jData.getJSONObject("Contour GPS");
			JSONObject jCp 		= jData.getJSONObject("Contour+");
			JSONObject jCpTwo 	= jData.getJSONObject("Contour+2");
			
			gpsInfo.majorVersion 	= jGps.getInt("major");
			gpsInfo.minorVersion 	= jGps.getInt("minor");
			gpsInfo.buildVersion 	= jGps.getInt("build");
			
			cplusInfo.majorVersion 	= jCp.getInt("major");
			cplusInfo.minorVersion 	= jCp.getInt("minor");
			cplusInfo.buildVersion 	= jCp.getInt("build");
			
			cplusTwoInfo.majorVersion 	= jCpTwo.getInt("major");
			cplusTwoInfo.minorVersion 	= jCpTwo.getInt("minor");
			cplusTwoInfo.buildVersion 	= jCpTwo.getInt("build");
		}
	}
	
}
