/*
 * Polls a remote notification endpoint when the service starts with a network connection, and
 * turns the JSON reply into a system notification. onStartCommand creates the Config first,
 * because getListing reads stored values from it to build the request URL. The asynchronous
 * callback in getListing fills the shared title, description, appurl and type fields, then calls
 * addNotification, which reads them. After a notification is posted, the stored counter and
 * last-notification date move forward and the local database listing is refreshed.
 */
package com.mivinex.houseelevation;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class notificationService extends Service {
	/**
	 * title, description, appurl and type are written only by the getListing callback and read by
	 * addNotification, so they hold the values from the latest response.
	 */
	private String TAG = "Service",title, description, appurl="";
	private int type = 0, notifId = 0;
	private AQuery aq;
	private Config config;
	private DatabaseHandler dbHelper;
	
	@Override
	public IBinder onBind(Intent intent) {
		getListing();
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        config = new Config(getApplicationContext());
		if(isNetworkAvailable()){
            getListing();
		}
		// START_STICKY asks the system to recreate the service after it is killed, which runs the
		// network check and fetch again.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Tapping the notification opens SplashActivity with an "update" extra set to "true".
	 */
	private void addNotification() {
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setOngoing(false)
		    .setSmallIcon(R.drawable.ic_launcher)
		    .setContentTitle(title)
		    .setContentText(description)
		    .setStyle(new NotificationCompat.BigTextStyle().bigText(description));

		Intent notificationIntent = new Intent(this, SplashActivity.class);
		notificationIntent.putExtra("update", "true");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Falls back from the notification sound to the ringtone and then to the alarm when a
		// default is not set.
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (alarmSound == null) {
		    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE );
		    if(alarmSound == null) {
		        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		    }
		}
		
		// Type 2 adds an Install action that opens the store page for the package named in appurl.
		// Type 3 adds a Rate Us action for this app's own package. Any other type gets no action
		// button.
		switch (type) {
			case 2:
				Uri newAppuri = Uri.parse("market://details?id="+ appurl);
				Intent AppLinkToMarket = new Intent(Intent.ACTION_VIEW, newAppuri);
				PendingIntent newAppIntent = PendingIntent.getActivity(this,0, AppLinkToMarket,PendingIntent.FLAG_UPDATE_CURRENT);
				builder.addAction (android.R.drawable.stat_sys_download,"Install",newAppIntent);
				break;
			case 3:
				Uri uri = Uri.parse("market://details?id=" + getApplication().getPackageName());
				Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
				PendingIntent ratingIntent = PendingIntent.getActivity(this,0, myAppLinkToMarket,PendingIntent.FLAG_UPDATE_CURRENT);
				builder.addAction (android.R.drawable.btn_star_big_on,"Rate Us",ratingIntent);
				break;
		}
		builder.setSound(alarmSound);
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notifId field is used here, not the callback's local counter, so a later
		// notification with the same id replaces the earlier one.
		mNotificationManager.notify(notifId, builder.build());
	}

	public boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when no network is active, and that case counts as
	    // offline.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	public static boolean isAppRunning(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
		boolean isActivityFound = false;

		// Only the top activity of the first task in the returned list is compared with this
		// package.
		if (tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName())) {
			isActivityFound = true;
		}

		return isActivityFound;
	}
	
	/**
	 * Returns a lowercase two-letter ISO country code from the SIM, or else from the network
	 * unless the phone is CDMA. Otherwise, or on any exception, it returns null.
	 */
	public static String getUserCountry(Context context) {
	    try {
	        final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	        final String simCountry = tm.getSimCountryIso();
	        if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
	            return simCountry.toLowerCase(Locale.US);
	        }
	        else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) // network country is unreliable on CDMA
	        {
	            String networkCountry = tm.getNetworkCountryIso();
	            if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
	                return networkCountry.toLowerCase(Locale.US);
	            }
	        }
	    }
	    catch (Exception e) { }
	    return null;
	}
	
	public void getListing() {
		dbHelper= new DatabaseHandler(getApplicationContext());
		String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		// If lastNotification has not been stored yet, string concatenation puts the text "null"
		// into this path segment.
		String url = "https://api.notify-service.example/1.2/notification/YOUR_APP_KEY/"+android_id+"/"+config.getLocal("lastNotification")+"/";
		 Log.e(TAG, "Get notification "+url);
		 aq = new AQuery(getApplicationContext());
		 aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() 
	      		{
		            @Override
		            public void callback(String url, JSONObject json, AjaxStatus status) {
		               Log.e(TAG, "--" + json);
		              
		               Boolean addNotif=true;
		               String notifDate=null;
		               // The counter is stored as a string, and a missing value starts it at 0.
		               int notifId = config.getLocal("notificationID") == null ? 0 : Integer.valueOf(config.getLocal("notificationID"));
		               // Only objects with more than four keys are handled, which fits the five
		               // keys read below.
		               if (json != null && json.length() > 4) {
		            	   Log.e(TAG, "In Json");
		            	   
		               try {
		            		   title = json.getString("title");
		            		   description = json.getString("notification");
		            		   appurl=json.getString("url");
		            		   type=json.getInt("type");
		            		   notifDate = json.getString("create_on");
		            		   
		                  } catch (JSONException e) {
				             e.printStackTrace();
				             // A missing or mistyped key skips the notification, and the stored
				             // counter and date stay unchanged.
				             addNotif=false;
			                 }
		               	
		               Log.e(TAG, "Notification "+title+"x"+description);

	                   if (addNotif) {
		              	 addNotification();
		              	 // For example, a stored "3" becomes "4".
		              	 notifId++;
		              	 config.setLocal("notificationID", ""+notifId);
		              	 // The reply's create_on value becomes the date segment of the next
		              	 // request URL.
		              	 config.setLocal("lastNotification", notifDate);
		              	 dbHelper.getListingFromService("0");
	                   } 
		               }
	               	}
		});
	}
}
