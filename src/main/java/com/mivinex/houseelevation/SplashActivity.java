/*
 * Shows the launch screen, prepares shared services, and then routes to the next screen after a
 * delay. onCreate counts local records. With no records and a network available, it shows a wait
 * message, starts a fetch with getListingFromService("0") and waits 9 seconds. With records
 * present, it waits 6 seconds. With neither, it shows a no-internet dialog and queues nothing.
 * Intent extras from notifications can clear the offlineCategories setting or choose a record to
 * open. The delayed STOPSPLASH message makes the handler open kalmadetail or LandingActivity and
 * then finish. A registration request keyed by the device id stores remote settings in Config.
 */
package com.mivinex.houseelevation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SplashActivity extends Activity {

	private static final int STOPSPLASH = 0;
	private long SPLASHTIME = 6000;
	private Config config;
	Context context;
	DatabaseHandler dbHelper;
	AQuery aq;
	private String TAG;
	private boolean byNotification=false;
	private String ItemId;
	private String Category=null;
	
	@Override
	/** create the splash activity */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		dbHelper=new DatabaseHandler(getApplicationContext());
		context=this;
		aq = new AQuery(context);
		config=new Config(this);
		Cursor cursor=dbHelper.query("Select * FROM records");

		if(cursor.getCount()==0 && dbHelper.isNetworkAvailable()){
			TextView waitText=(TextView) findViewById(R.id.wi8);
			waitText.setVisibility(View.VISIBLE);
			// The longer delay gives the first listing fetch time to fill the empty records table
			// before the next screen opens.
			SPLASHTIME=9000;
				dbHelper.getListingFromService("0");
            splashHandler.sendMessageDelayed(splashmsg, SPLASHTIME);
		}else{
			if(cursor.getCount()!=0){
					splashHandler.sendMessageDelayed(splashmsg, SPLASHTIME);
			}else{
					showNoInternetDialog();
			}
		}
		cursor.close();
		// what already defaults to 0, which equals STOPSPLASH, and the same Message object is
		// delivered later, so setting it after queuing still has an effect.
		splashmsg.what =STOPSPLASH;
		dbHelper.fireVal();
		Bundle extras=getIntent().getExtras();
		if(extras!=null){
			if(extras.getString("update")!=null){
				config.setLocal("offlineCategories","");
		    }
			// A record target is used only when both itemID and category are present; otherwise
			// the handler opens LandingActivity.
			if(extras.getString("itemID")!=null && extras.getString("category")!=null){
				ItemId = extras.getString("itemID");
				Category=extras.getString("category");
				byNotification=true;
		    }
		}

		File cacheDir = StorageUtils.getOwnCacheDirectory(this, "mivinex");
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			    .diskCache(new UnlimitedDiscCache(cacheDir))
			    .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
			    .build();
		ImageLoader.getInstance().init(config);
		// ANDROID_ID serves as the device identifier in the registration URL.
		String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		asyncJson(device_id);
	}
	
	/** Handler for the splash screen transition event. */
	@SuppressLint("HandlerLeak")
	private Handler splashHandler = new Handler() {
		/**
		 * When the splash screen transition event received, the splash
		 * screen activity is closed and the main part of the application
		 * is opened.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:
				if(ItemId!=null){
					 Intent i = new Intent(context,kalmadetail.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 i.putExtra("itemID", ItemId);
					 i.putExtra("category", Category);
					 // kalmadetail receives noparent "1" only on this path, which is entered from
					 // a notification tap.
					 i.putExtra("noparent", "1");
					 context.startActivity(i);
				}else{
					Intent i = new Intent(context,LandingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
				((Activity)context).finish();
				break;
			}
			super.handleMessage(msg);
		}
	};
	Message splashmsg=new Message();

	@Override
	protected void onDestroy() {
		// Removing the pending message means that leaving the splash before the delay ends
		// launches no further screen.
		splashHandler.removeMessages(STOPSPLASH);
		super.onDestroy();
	}
	public void showNoInternetDialog() {
		AlertDialog.Builder alertD= new AlertDialog.Builder(this);
	      alertD.setIcon(android.R.drawable.ic_dialog_alert);
	      alertD.setTitle(R.string.app_name);
	      alertD.setMessage(R.string.no_internet_connection);
	      alertD.setPositiveButton("Close", new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
		  SplashActivity.this.finish();
	      } });
	      Log.e(TAG,"Show offline "+config.getLocal("offlinemode"));
	      alertD.setNeutralButton("Setting", new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int id) {
	    	  try     {
	    		  // If no activity handles the settings intent, the exception is swallowed and the
	    		  // splash stays open.
	    		  startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)); 
	    		  finish();
	    		  }catch(ActivityNotFoundException e){
	    	   }	   
	      } });
	      alertD.show();
	}
	public void asyncJson(String deviceId){
		String url="http://auth2.contenthost.example/register/APP_KEY_PLACEHOLDER/"+deviceId+"/";
		Log.e(TAG,url);
		  aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {  
			  
		         @Override
		       
				public void callback(String url, JSONObject json, AjaxStatus status) {
			  // No response when the request fails
			  if (json == null) {
				// On failure the Config values from earlier runs stay in place, so imageurl can
				// remain unset, and the messaging service then falls back to its default host.
				return;
			  }
			  try {
				Log.e(TAG,"RR----"+json.getString("hostingserver"));
				config.setLocal("admobFooter",json.getString("pocket_1"));
				config.setLocal("admobFullscreen",json.getString("pocket_2"));
				config.setLocal("GCMProjectId",json.getString("GCMProjectId"));
				config.setLocal("GCMServerKey",json.getString("GCMServerKey"));
				config.setLocal("screenshotLocked",json.getString("screenshot"));
				config.setLocal("latestVersion",json.getString("ver"));
				// MyFirebaseMessagingService reads this value and appends "img/" to build
				// notification image addresses.
				config.setLocal("imageurl",json.getString("hostingserver"));
			  } catch (JSONException e) {
					e.printStackTrace();
				}
		         }  
		         
		     });  
	}
}
