/*
 * Static facade over one lazily created instance, driven by a Unity-hosted activity. Initialize
 * stores the activity, Unity player and icon values, creates the billing connection and push
 * manager, and binds the in-app billing service. Most public calls first check isInitialized and
 * then either throw SQBANotInitializedException or report failure through their callback, before
 * forwarding to the billing connection, the push manager or platform services. getPathByFileName
 * keeps a JSON config file in app storage; the file is seeded from a raw resource and replaced
 * from the network when a remote index lists a different version. Local notifications are
 * scheduled and cancelled as AlarmManager broadcasts to AlarmReciever, keyed by caller ids, and
 * onDestroy unbinds the service and clears the instance.
 */
package com.torromex.sqba;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.torromex.sqba.exception.SQBANotInitializedException;
import com.torromex.sqba.helpers.FileHelper;
import com.torromex.sqba.helpers.StringHelper;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class SQBAManager {
	
	static final String TAG = "SQBAManager";
	static final String PREFS_NAME = "sqba_prefs";
	
	/**
	 * Remote index read by GetConfigInfo; its JSON holds current_version plus one download URL per
	 * config file name.
	 */
	private static final String CONFIG_INFO_URL = "https://config.example/app-android/dr.json";
	private static final String SQBA_NOT_INIT_ERROR_MESS = "SQBAManager is not initialized.";

	/**
	 * Single notification id handed to every scheduled alarm and cancelled in
	 * removeAllLocalNotifications; the alarms themselves are told apart by the caller's id.
	 */
	private static final int NOTIFICATION_ID = 101;
	
	/**
	 * Values for repeatInterval in AddLocalNotifications; any other value schedules a one-shot
	 * alarm, the same as REPEAT_INTERVAL_NONE.
	 */
	public static final int REPEAT_INTERVAL_NONE =  0;
	public static final int REPEAT_INTERVAL_DAY  =  1;
	public static final int REPEAT_INTERVAL_WEEK =  2;
	
	/**
	 * Both downloads allow up to 3000 ms to connect and 3000 ms for each blocking read, and they
	 * run on whatever thread called in.
	 */
	private static final int CONNECTION_TIMEOUT_MILLIS = 3000;
	private static final int READ_TIMEOUT_MILLIS = 3000;

	/**
	 * Sole instance: null before Initialize and after onDestroy. Every static method reaches state
	 * through it.
	 */
	private static SQBAManager _mInstance = null;
	
	private Activity mActivity = null;
	private UnityPlayer mUnityPlayer = null;
	
	private InAppServiceConnection mInAppConnection = null;
	
	private PushManager mPushManager = null;
	
	private int mNotificationSmallIcon;
	private int mNotificationLargeIcon;
	
	/**
	 * Remote index parsed by GetConfigInfo and kept for the instance's lifetime; it stays null
	 * until a download succeeds.
	 */
	private JSONObject mConfigs;
	private int mDefaultId;
	private int mLevelsId;
	
	/**
	 * A second call while an instance exists is ignored, arguments included; onDestroy must run
	 * first to re-initialize.
	 */
	public static void Initialize(Activity activity,
								  UnityPlayer unityPlayer,
			            		  String publicKey,
			            		  String pushAppId,
			            		  int smallIconId,
			            		  int largeIconId,
			            		  int defaultId,
			            		  int levelsId){
		
		if(_mInstance == null)
			_mInstance = new SQBAManager(activity, publicKey, unityPlayer, pushAppId, smallIconId, largeIconId, defaultId, levelsId);
	}
	
	/**
	 * The constructor always sets mInAppConnection, so this is true from a completed Initialize
	 * until onDestroy, even if binding the billing service failed.
	 */
	public static boolean isInitialized(){
		return _mInstance != null && _mInstance.mInAppConnection != null;
	}
	
	private SQBAManager(Activity activity,
						String publicKey,
			            UnityPlayer unityPlayer,
			            String pushAppId,
			            int smallIconId,
			            int largeIconId,
			            int defaultId,
			            int levelsId){
		// Throwing here aborts Initialize and leaves _mInstance null.
		if(activity == null)
			throw new NullPointerException("Context must be not a null");
		
		mUnityPlayer = unityPlayer;
		mActivity = activity;

		mInAppConnection = new InAppServiceConnection(publicKey);
		mPushManager = new PushManager(pushAppId);
		
		mNotificationSmallIcon = smallIconId;
		mNotificationLargeIcon = largeIconId;
		
		mDefaultId = defaultId;
		mLevelsId = levelsId;
	
		// setPackage makes the service intent explicit to the store app's package, because
		// bindService rejects implicit service intents on current platform levels.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		
		// A refused bind or a SecurityException is only logged; construction still completes.
		try {
            boolean bindResult = activity.bindService(serviceIntent, mInAppConnection, Context.BIND_AUTO_CREATE);
            if (bindResult) {
            	Log.i(TAG, "In App Service Binding succesfull.");
            } else {
                Log.e(TAG, "Could not bind to the MarketBillingService.");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Could not bind to the MarketBillingService", e);
        }
	}
	
	/**
	 * A null callback throws. Otherwise every answer goes through callback, and onFail comes only
	 * from the not-initialized check or an IOException while creating the file; once the file
	 * exists, later failures still end in onSuccess with the local path. All steps run on the
	 * calling thread, including up to two network downloads.
	 */
	public static void getPathByFileName(String fileName, final AnswerBlock<String> callback){
		if(callback == null)
			throw new NullPointerException("Callback must be not a null.");
		
		if(! isInitialized()){
			callback.onFail(
					new SQBANotInitializedException(SQBA_NOT_INIT_ERROR_MESS)
			);
			return;
		}
		
		final Context context = _mInstance.mActivity.getApplicationContext();
		
		File outFile = new File(_mInstance.mActivity.getFilesDir(), fileName);
		
		boolean answered = false;
		boolean fileJustCreated = false;
		JSONObject localConfig = null;
		try{
			// True only when the file was just copied from the raw resource of the same name; this
			// decides below whether a parse error triggers a retry.
			fileJustCreated = CreateFileIfNotExist(outFile, context);
			try{
				localConfig = CreateJSONObjectFromFile(outFile);
			}catch(Exception ex){
				ex.printStackTrace();
				
				// A pre-existing file that no longer parses is deleted and the method runs again.
				// Once the delete succeeds, that second run copies a fresh file, sees
				// fileJustCreated as true and does not recurse further.
				if(!fileJustCreated){
					outFile.delete();
					getPathByFileName(fileName, callback);
					return;
				}
				
				// A freshly copied file that still fails to parse is marked answered; localConfig
				// stays null and the caller will get this path anyway.
				answered = true;
			}
			
			try {
				// The return value is unused; the call only fills _mInstance.mConfigs. If it fails
				// while answered is false, execution continues with mConfigs null, and the
				// exception this causes below also ends in onSuccess.
				GetConfigInfo();								
			} catch (Exception e) {
				if(answered){
					callback.onSuccess(outFile.getAbsolutePath());
					return;
				}
			}
			
			try{
				Log.i(TAG, "Try to get versions.");
				
				// Example: remote current_version "5" and local version "4" differ, so the file is
				// replaced, while equal strings keep the local file. A null localConfig or
				// mConfigs throws here and lands in the catch below.
				String srcVersion = _mInstance.mConfigs.getString("current_version");
				String dstVersion = localConfig.getString("version");
				
				Log.i(TAG, "Versions readed successfully.");
				
				if(dstVersion != null && srcVersion != null && !dstVersion.equals(srcVersion)){
					try {
						// On success the returned file has the same path and holds the downloaded
						// content.
						outFile = DownloadNewConfig(outFile);
					} catch (Exception e) {
						if(answered)
							callback.onSuccess(outFile.getAbsolutePath());
						else
							callback.onSuccess(outFile.getAbsolutePath());
						
						return;
					}
				}
			}catch (Exception e){
				Log.i(TAG, "Versions readed with exception.");
				e.printStackTrace();
				
				if(answered)
					callback.onSuccess(outFile.getAbsolutePath());
				else
					callback.onSuccess(outFile.getAbsolutePath());
				
				return;
			}
	
			// Reached when the versions match or the download replaced the file.
			callback.onSuccess(outFile.getAbsolutePath());
		}catch(IOException ex){
			callback.onFail(ex);
		}
	}
	
	/**
	 * Returns whether it copied. If no raw resource has that name, getIdentifier returns 0, and
	 * that id is passed on to FileHelper.CopyFileFromResources as it is.
	 */
	private static boolean CreateFileIfNotExist(File fileToExtract, Context context) throws IOException{
		if(!fileToExtract.exists()){
			int resId = context.getResources().getIdentifier(fileToExtract.getName(), "raw", context.getPackageName());
			FileHelper.CopyFileFromResources(resId, fileToExtract, context);
			return true;
		}
		
		return false;
	}
	
	private static JSONObject CreateJSONObjectFromFile(File jsonFile) throws IOException, JSONException{
		try{
			return StringHelper.toJsonObject(jsonFile);
		}catch(Exception ex){
			throw ex;
		}
	}
	
	/**
	 * Downloads and parses the index only while mConfigs is null, so after one success later calls
	 * return the cached object with no network access. Any failure is logged and rethrown, leaving
	 * mConfigs null so the next call retries. Requires _mInstance to be non-null.
	 */
	private static JSONObject GetConfigInfo() throws IOException, JSONException{
		
		if(_mInstance.mConfigs == null){
			BufferedReader br = null;
			try{
				Log.i(TAG, "Try download info.");
				
				URL configUrl = new URL(CONFIG_INFO_URL);
				HttpURLConnection conn = (HttpURLConnection) configUrl.openConnection();
				conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
				conn.setReadTimeout(READ_TIMEOUT_MILLIS);
				
				br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			    
			    StringBuilder configsDataSB = new StringBuilder();
			    String configsLine;
			    while ((configsLine = br.readLine()) != null) {
			    	configsDataSB.append(configsLine);
			    }
	    
			    _mInstance.mConfigs = new JSONObject(configsDataSB.toString());
			    
			    Log.i(TAG, "Info downloaded succesfull.");
			}catch (Exception e){
				Log.e(TAG, "Info downloaded with exception.", e);
				
				throw e;
			}finally{
				// Runs whether or not the download succeeded; if close itself throws, that
				// exception replaces any earlier one.
				if(br != null)
					br.close();
			}
		}
		
		return _mInstance.mConfigs;
	}
	
	/**
	 * Downloads the URL that the index lists under the file's own name into a temp file, then
	 * swaps it in. Example: for levels.json the index key is "levels.json" and the temp file is
	 * temp-levels.json in the files directory. A failed request or a missing key throws before the
	 * original is touched, so the old file stays.
	 */
	private static File DownloadNewConfig(File fileToUpdate) throws IOException, JSONException{
		
		InputStream is = null;
		OutputStream os = null;
		
		File tempConfigFile = null;
		
		try{
		    Log.i(TAG, "Try to update file.");
		    
			String tempConfigFileName = String.format("temp-%s", fileToUpdate.getName());
			tempConfigFile = new File(_mInstance.mActivity.getFilesDir(), tempConfigFileName);
			
			// Removes a leftover temp file from an earlier run, so createNewFile starts from an
			// empty file.
			if(tempConfigFile.exists())
				tempConfigFile.delete();
			
			tempConfigFile.createNewFile();
					
			String configName = fileToUpdate.getName();
			String configUrlStr = _mInstance.mConfigs.getString(configName);
			
			URL configUrl = new URL(configUrlStr);
			HttpURLConnection conn = (HttpURLConnection) configUrl.openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
			conn.setReadTimeout(READ_TIMEOUT_MILLIS);	
			
		    is = conn.getInputStream();
		    os = new FileOutputStream(tempConfigFile);
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = is.read(buf)) != -1) {
		        os.write(buf, 0, len);
		    }
		    
		    Log.i(TAG, "Updating file successfull.");
		    
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Failures from flush and close are printed, not rethrown.
			if(os != null){
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Deleting the old file first frees its name for renameTo, which moves the downloaded
		// content into place.
		if(fileToUpdate.exists())
			fileToUpdate.delete();
			
		tempConfigFile.renameTo(fileToUpdate);
		
		return fileToUpdate;
	}
	
	/**
	 * A null callback is tolerated; prices come back through callback from the billing connection.
	 */
	public static void getItemsPrice(ArrayList<String> skuList, Context context, AnswerBlock<ArrayList<PurshaseItem>> callback) {		
		if(! isInitialized()){
			if(callback != null)
				callback.onFail(
					new SQBANotInitializedException("SQBAManager is not initialized")
				);
			return;
		}
		
		_mInstance.mInAppConnection.getAvailablePurshaseItems(skuList, context, callback);
	}

	/**
	 * Unlike getItemsPrice, an uninitialized manager throws here instead of calling the callback.
	 */
	public static void buyInApp(String purshaseId, Activity activity, CancelableAnswerBlock<String> callback) throws SQBANotInitializedException {
		if(! isInitialized())
			throw new SQBANotInitializedException(SQBA_NOT_INIT_ERROR_MESS);
			
		_mInstance.mInAppConnection.purchaseItem(purshaseId, activity, callback);
	}
	
	/**
	 * Forwards only results the billing connection recognises by request code; other results, and
	 * every result before initialization, are dropped silently.
	 */
	public static void onActivityResult(int requestCode, int responseCode, Intent data, Context context) {
		if(isInitialized() && _mInstance.mInAppConnection.isResultForInAppBilling(requestCode))
			_mInstance.mInAppConnection.proccessInAppBilling(requestCode, responseCode, data, context);		
	}
	
	/**
	 * Consumes owned purchases with no callback; nothing happens before initialization.
	 */
	static void consumeAll(Context context){
		if(isInitialized())
			_mInstance.mInAppConnection.consumeAll(context, null);
	}
	
	public static void registerForPushes(AnswerBlock<String> callback) throws SQBANotInitializedException {
		if(! isInitialized())
			throw new SQBANotInitializedException(SQBA_NOT_INIT_ERROR_MESS);
		
		// Uses the activity given to Initialize, so the push ID is saved under that activity's
		// class name.
		_mInstance.mPushManager.registerOnPushes(_mInstance.mActivity, callback);
	}
	
	public static boolean isAlreadyRegisterPushes() throws SQBANotInitializedException{
		if(! isInitialized())
			throw new SQBANotInitializedException(SQBA_NOT_INIT_ERROR_MESS);
		
		return _mInstance.mPushManager.isAlreadyRegistered(_mInstance.mActivity);
	}
	
	public static void openRateWindow(String appId) throws SQBANotInitializedException{
		if(! isInitialized())
			throw new SQBANotInitializedException(SQBA_NOT_INIT_ERROR_MESS);
		
		// Tries the store app's market scheme first; if no activity handles it, it opens the
		// store's web page instead.
		Uri uri = Uri.parse("market://details?id=" + appId);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		
		try {
			_mInstance.mActivity.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			_mInstance.mActivity.startActivity(
					new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + appId)
					)
			);
		}
	}
	
	public static void sendMailMessage(String gmailAddress, String topic, String textBody) throws SQBANotInitializedException{
		if(! isInitialized())
			throw new SQBANotInitializedException(SQBA_NOT_INIT_ERROR_MESS);
		
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setData(Uri.parse("mailto:"));
		// The chooser offers apps that handle the send intent; when none can start, a short toast
		// built from the library's string resources is shown.
		i.setType("plain/text");
		i.putExtra(Intent.EXTRA_EMAIL  , new String[]{gmailAddress});
		i.putExtra(Intent.EXTRA_SUBJECT, topic);
        i.putExtra(Intent.EXTRA_TEXT, textBody);
        try {
        	_mInstance.mActivity.startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(_mInstance.mActivity, torromex.com.sqba.R.string.no_mail_clients, Toast.LENGTH_SHORT).show();
        }
	}
	
	public static void showSystemAlert(String title, String message) throws SQBANotInitializedException{
		if(! isInitialized())
			throw new SQBANotInitializedException(SQBA_NOT_INIT_ERROR_MESS);
		
		// Built and shown on the calling thread, unlike closeApplicationRequest, which posts its
		// dialog to the UI thread.
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(_mInstance.mActivity);
		dlgAlert.setMessage(message);
		dlgAlert.setTitle(title);
		
		dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	        	   dialog.dismiss();
	           }
		});
		
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}
	
    public static void closeApplicationRequest(final String title,  
    										   final String message,  
    										   final String okButtonMess,
    										   final String cancelButtonMess) throws SQBANotInitializedException{
        
    	if(! isInitialized())
			throw new SQBANotInitializedException(SQBA_NOT_INIT_ERROR_MESS);
    	
    	// The dialog is created inside runOnUiThread, so callers need not be on the UI thread.
    	_mInstance.mActivity.runOnUiThread(new Runnable() {
           public void run() {
        	   AlertDialog.Builder builder = new AlertDialog.Builder(_mInstance.mActivity);
               builder.setMessage(message)
              	   .setTitle(title)
                   .setPositiveButton(
                		   okButtonMess,
                      new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                        	 // OK finishes the host activity; the negative button has no listener
                        	 // and only dismisses the dialog.
                        	 _mInstance.mActivity.finish();
                         }
                      }
                   )
                   .setNegativeButton(
                	   cancelButtonMess, null
                   )
                   .setCancelable(true);

               builder.show();
	       }
	    });
	}
	
	/**
	 * after is in seconds from now, and repeatInterval takes one of the REPEAT_INTERVAL constants.
	 */
	public static void AddLocalNotifications(int id, int after, String contentText, String contentTitle, String contentTicker, int repeatInterval) throws SQBANotInitializedException{
		if(! isInitialized())
			throw new SQBANotInitializedException(SQBA_NOT_INIT_ERROR_MESS);
		
		Log.i(TAG, String.format("add notification. id = %d", id));
		AddRepeatingLocalNotification(id, after, contentText, contentTitle, contentTicker, repeatInterval);
	}
	
	private static void AddRepeatingLocalNotification(int id,
            								int after,
            								String contentText,
            								String contentTitle,
            								String contentTicker,
            								int repeatInterval
    ) throws SQBANotInitializedException{
		if(! isInitialized())
			throw new SQBANotInitializedException(SQBA_NOT_INIT_ERROR_MESS);
		
		final Context context = _mInstance.mActivity.getApplicationContext(); 

		// Create alarm manager
		AlarmManager am = (AlarmManager) _mInstance.mActivity.getSystemService(Context.ALARM_SERVICE);
		
		// Create intent for the alarm receiver with the notification data
		Intent update = new Intent(context, AlarmReciever.class);
		
		update.putExtra(AlarmReciever.ID_KEY, id);
		update.putExtra(AlarmReciever.NOTIFICATION_ID_KEY, NOTIFICATION_ID);
		update.putExtra(AlarmReciever.CONTENT_TEXT_KEY, contentText);
		update.putExtra(AlarmReciever.CONTENT_TITLE_KEY, contentTitle);
		update.putExtra(AlarmReciever.CONTENT_TICKER_KEY, contentTicker);
		update.putExtra(AlarmReciever.SMALL_ICON_KEY, _mInstance.mNotificationSmallIcon);
		update.putExtra(AlarmReciever.LARGE_ICON_KEY, _mInstance.mNotificationLargeIcon);
	
		// Using id as the request code with FLAG_UPDATE_CURRENT means scheduling the same id again
		// reuses this PendingIntent with fresh extras, and the new alarm replaces the earlier one;
		// distinct ids give independent alarms.
		PendingIntent serviceIntent = PendingIntent.getBroadcast(context, id, update, PendingIntent.FLAG_UPDATE_CURRENT);
			
		//Calculate specific time
		Calendar timeOfAlarm = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		
		timeOfAlarm.add(Calendar.SECOND, after);
		
		// Example: after = -60 gives a time one minute ago, so the alarm moves to that clock time
		// tomorrow, about 23 h 59 min ahead; future times are kept as they are.
		if(timeOfAlarm.before(now))
			timeOfAlarm.add(Calendar.DATE, 1);
		
		boolean repeat = false;
		long interval = 0;

		switch (repeatInterval) {
		case REPEAT_INTERVAL_DAY:
			repeat = true;
			interval = AlarmManager.INTERVAL_DAY;
			break;
		case REPEAT_INTERVAL_WEEK:
			repeat = true;
			// 7 × 86,400,000 ms = 604,800,000 ms, one week.
			interval = 7*AlarmManager.INTERVAL_DAY;
			break;
		case REPEAT_INTERVAL_NONE:
		default:
			break;
		}
		
		Log.i(TAG, "Calendar event date = " + timeOfAlarm.getTime());
		
		// RTC_WAKEUP uses wall-clock time and wakes the device; repeating alarms keep firing until
		// removeAllLocalNotifications cancels their id.
		if(repeat)
			am.setRepeating(AlarmManager.RTC_WAKEUP, timeOfAlarm.getTimeInMillis(), interval, serviceIntent);
		else
			am.set(AlarmManager.RTC_WAKEUP, timeOfAlarm.getTimeInMillis(), serviceIntent);
	}
	
	
	public static void removeAllLocalNotifications(int[] allNotificationIds) throws SQBANotInitializedException{
		if(! isInitialized())
			throw new SQBANotInitializedException(SQBA_NOT_INIT_ERROR_MESS);
		
		NotificationManager mgr = (NotificationManager) _mInstance.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted under the shared NOTIFICATION_ID before cancelling the
		// alarms.
		mgr.cancel(NOTIFICATION_ID);
		
		//Cancel alarms
        Context context = _mInstance.mActivity.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // With a null array, only the posted notification is cleared.
        if(allNotificationIds != null)
            for(int i = 0; i < allNotificationIds.length; i++){
                // Same intent as used when the alarm was scheduled
                Intent updateServiceIntent = new Intent(context, AlarmReciever.class);
	
                // Rebuilds an intent with the same component and request code that
                // AddRepeatingLocalNotification used. Extras are not part of PendingIntent
                // matching, so this matches the scheduled alarm.
                PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, allNotificationIds[i], updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
                try{
                    alarmManager.cancel(pendingUpdateIntent);
                }catch (Exception e){
                    Log.e("SQBAManager", "AlarmManager update was not canceled. " + e.toString());
                }
        }
	}
	
	/**
	 * Clearing the singleton after unbinding makes later calls report not initialized and lets
	 * Initialize build a new instance. A null context throws only while initialized.
	 */
	public static void onDestroy(Context context){
		if(isInitialized()){
			if (context == null) {
				throw new IllegalArgumentException("Context must be not a null");
			}
		
			context.unbindService(_mInstance.mInAppConnection);
			_mInstance = null;
		}
	}
	
	/**
	 * Hands the stored Unity player and activity to the connector; does nothing if the manager is
	 * not initialized or connector is null.
	 */
	public static void initializeConnector(UnitySQBAConnector connector){
		if(isInitialized()){
			if(connector != null)
				connector.setConnectorData(_mInstance.mUnityPlayer, _mInstance.mActivity);
		}
	}

	/**
	 * Consumes owned items once the billing service connects. It dereferences _mInstance directly,
	 * so it expects an existing instance.
	 */
	static void onServiceConnected() {
		SQBAManager.consumeAll(_mInstance.mActivity);
	}
}
