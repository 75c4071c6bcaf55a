/*
 * Obtains a push registration ID from GoogleCloudMessaging for one sender ID and keeps it in two
 * places: the mRegistrationId field, and a private SharedPreferences file named after the calling
 * activity's simple class name, saved together with the app's version code. registerOnPushes tries
 * the field first, then the saved ID, which it discards if the version code has changed. Only if
 * both are empty does it register on an AsyncTask worker, which saves the new ID before success is
 * reported on the main thread. isAlreadyRegistered runs the same lookups without the version
 * check.
 */
package com.torromex.sqba;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.sqba.helpers.StringHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class PushManager {

	/**
	 * Preference key for the saved ID, shared by the read in getRegistrationId and the write in
	 * storeRegistrationId.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Key for the version code saved beside the ID; if it differs from the running version, the
	 * saved ID counts as absent when the version check is on.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * In-memory copy of the ID. Once it is non-empty, both entry points return without reading
	 * preferences or the network. It is also assigned from the worker thread in
	 * registerInBackground.
	 */
	private String mRegistrationId;
	private String mSenderId = null;
	
	/**
	 * Created lazily on the worker thread during the first background registration and reused
	 * afterwards.
	 */
	private GoogleCloudMessaging gcm;
	
	public final static String EXTRA_MESSAGE = "message";
	
	private final static String TAG = "PushManager";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	PushManager(String pushAppId){
		mSenderId = pushAppId;
	}
	
	/**
	 * The version check is off here, so an ID saved by an older app version still counts as
	 * registered, while registerOnPushes would register again.
	 */
	boolean isAlreadyRegistered(Activity activity){
		if(!StringHelper.isNullOrEmpty(mRegistrationId))
			return true;
		
		String regId = getRegistrationId(activity, false);
		return !StringHelper.isNullOrEmpty(regId);
	}
	
	/**
	 * callback may be null. A cached or still-valid saved ID is reported synchronously on the
	 * calling thread; otherwise the answer comes later from the background task.
	 */
	void registerOnPushes(final Activity activity, final AnswerBlock<String> callback){
		if (!StringHelper.isNullOrEmpty(mRegistrationId)) {
            if(callback != null)
				callback.onSuccess(mRegistrationId);
            return;
        }
		
		final String regId = getRegistrationId(activity, true);
		
		if(!StringHelper.isNullOrEmpty(regId)){
			// Caching the saved ID lets later calls skip the preference read.
			mRegistrationId = regId;
			if(callback != null)
				callback.onSuccess(mRegistrationId);
		}else
			registerInBackground(
					activity.getClass().getSimpleName(),
					activity.getApplicationContext(), 
					new AnswerBlock<String>() {

						@Override
						public void onSuccess(String registration_id) {
							if(callback != null)
								callback.onSuccess(registration_id);
						}

						@Override
						public void onFail(Exception e) {
							if(callback != null)
								callback.onFail(e);
						}
					}
			);		
	}
	
	/**
	 * Returns the saved ID or an empty string, never null. Each activity class has its own
	 * preference file, so different activity classes keep separate IDs.
	 */
	private String getRegistrationId(Activity activity, boolean checkAppVersion) {
        final Context context = activity.getApplicationContext();
        final String activitySimpleName = activity.getClass().getSimpleName();
        final SharedPreferences prefs = getGcmPreferences(activitySimpleName, context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        

        // Check if app was updated; if so, the stored registration ID is discarded.
        if(checkAppVersion){
        	// The Integer.MIN_VALUE default means an ID saved without a version does not match an
        	// ordinary version code, so it is treated as stale.
        	final int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        	final int currentVersion = getAppVersion(context);
        	if (registeredVersion != currentVersion) {
        		Log.i(TAG, "App version changed.");
        		return "";
        	}
        }
        
        return registrationId;
	}
	
	private SharedPreferences getGcmPreferences(String activitySimpleName, Context context) {
        return context.getSharedPreferences(activitySimpleName, Context.MODE_PRIVATE);
	}
	
	/**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception as unchecked, so a failed lookup aborts
            // getRegistrationId or storeRegistrationId instead of returning a value.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	
	private void registerInBackground(final String activitySimpleName, 
			                          final Context context, 
			                          final AnswerBlock<String> callback) {
	    // Registration blocks on the network, so it runs in doInBackground, and onPostExecute
	    // reports success on the main thread; onFail, by contrast, is called directly from the
	    // worker thread.
	    new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				
	            try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(context);
	                }
	                
	                try{
		                // A NullPointerException thrown here is reported as a "No GCM" failure and
		                // ends the task without saving anything.
		                mRegistrationId = gcm.register(mSenderId);	                
	                }catch(NullPointerException nullPExc){
	                	if(callback != null)
	                		callback.onFail(new Exception("No GCM"));
	                	
	                	return "Device not registered, No GCM.";
	                }
	                
	                msg = "Device registered, registration ID=" + mRegistrationId;
	                
	                // Saves under the same activity name used for lookups, so the next
	                // getRegistrationId for that activity class finds this ID.
	                storeRegistrationId(activitySimpleName, context, mRegistrationId);
	            } catch (IOException ex) {
	            	ex.printStackTrace();
	            	if(callback != null)
	            		callback.onFail(ex);
	            }
	            
	            return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// Success is decided by the field, not by msg; after a failure the field keeps its
				// previous value, so onSuccess follows only if it was already non-empty.
				if(callback != null && !StringHelper.isNullOrEmpty(mRegistrationId))
            		callback.onSuccess(mRegistrationId);
			}
	    	
	    }.execute(null, null, null);
	}
	
	/**
     * Stores the registration ID and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param activitySimpleName activity simple name for saving.
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(String activitySimpleName, Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(activitySimpleName, context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PushManager.PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; it runs here on the AsyncTask worker thread, so the main
        // thread does not wait on it.
        editor.commit();
    }
}
