/*
 * Runs the start screen: on creation it sets up ads, an update prompt, a one-time notification
 * dialog, a delayed staggered reveal of the menu buttons and a fetch of a featured-app banner.
 * Menu taps either start the share or more-apps screens or open a category. A category whose id is
 * already in the stored offlineCategories list opens HomeActivity at once; otherwise a listing
 * download starts and a progress dialog is shown. feedCallback finishes that path, so it relies on
 * currentCategory and ringProgressDialog having been set by the tap handler first.
 */
package com.mivinex.houseelevation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.firebase.client.Firebase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LandingActivity extends Activity  {
	AQuery aq;
	private String AppPackage = null;
	/**
	 * Row id of the notification being shown, kept in a field so the dialog's OK listener can mark
	 * that row later.
	 */
	private int newAppNotificationId = 0;
	AdView adView = null; 
	/**
	 * Category id of the last tapped button, shared between the tap handlers and feedCallback.
	 */
	private int currentCategory;
	ProgressDialog ringProgressDialog ;
	private Config config;
	private DatabaseHandler dbHandler;
	private DisplayMetrics metrics;
	private String TAG;
	private AlphaAnimation buttonAnimation;
	AnimationSet growAndShrink;
	GoogleCloudMessaging gcm;
	String regid;
	/**
	 * Static reference to the latest created instance; onDestroy clears it only if it still points
	 * at this instance, so an older instance being destroyed cannot wipe a newer one.
	 */
	static LandingActivity classRef = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);
		Firebase.setAndroidContext(this);
		dbHandler = new DatabaseHandler(this);
		config = new Config(this);
		aq= new AQuery(this);
		classRef = this;
		buttonAnimation =   new AlphaAnimation(1F, 0.8f);
		// Both scales pivot on the view's centre (0.5 relative to self); grow runs 0 to 200 ms up
		// to 105% and shrink starts at 200 ms, giving one 400 ms pulse.
		ScaleAnimation grow = new ScaleAnimation(1, 1.05f, 1, 1.05f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		grow.setDuration(200);
		ScaleAnimation shrink = new ScaleAnimation(1.05f, 1, 1.05f,1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		shrink.setDuration(200);
		shrink.setStartOffset(200);
		growAndShrink = new AnimationSet(true);
		growAndShrink.setInterpolator(new LinearInterpolator());
		growAndShrink.addAnimation(grow);
		growAndShrink.addAnimation(shrink);
		
		if(dbHandler.isNetworkAvailable()){
			ringProgressDialog = ProgressDialog.show(this, null,"Please wait ...", true);
			ringProgressDialog.dismiss();
			//initialize ads

			initAds();
			if (config.getLocal("GCMProjectId") != null) {
	        }
        }
		metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		
		try {
			
	        // versionCode is compared as a float against the stored latestVersion, e.g. installed
	        // 12 and stored "13" gives 12 < 13.0, so the update prompt appears; with no stored
	        // value nothing is compared.
	        float curVer = this.getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionCode;
	        if(config.getLocal("latestVersion") != null && curVer < Float.valueOf(config.getLocal("latestVersion")))
	        {
	        	
	        	Log.e(TAG,"Please, Update new version is available!");
				showUpdateApp();	
	        }
		} catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
		}
		
		   // After 800 ms the button children are revealed: the loop stops before the last child,
		   // and odd indexes bounce in from the left while even ones bounce in from the right; the
		   // featured banner request is sent only after that.
		   Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		         public void run() { 
		             
		          	LinearLayout ll = (LinearLayout) findViewById(R.id.buttonLayout);
		          
		          	int childcount = ll.getChildCount();

		          	for (int i=0; i < childcount - 1; i++){
		          		View v = ll.getChildAt(i);
		          		v.setVisibility(View.VISIBLE); 
		          		if(i % 2 == 1){
		          			YoYo.with(Techniques.BounceInLeft).duration(1000).playOn(v);
		          		}else
		          		{
		          			YoYo.with(Techniques.BounceInRight).duration(1000).playOn(v);
		          		}
		          	}
		          	
		      		getFeaturedApp();
		         } 
		    }, 800); 
		

		 // Get tracker.
	    Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	    // Set screen name.
	    t.setScreenName("Landing");
	    // Send a screen view.
	    t.send(new HitBuilders.AppViewBuilder().build());
	    // Runs after the tracker hit, so the notification dialog opens on top of the freshly set
	    // up screen.
	    showNewApp();

	}
		
	/**
	 * Reads at most one notification row with showed=0, using column 0 as id, 1 as title, 3 as
	 * description and 4 as package name.
	 */
	private void showNewApp()
	{
		String AppName = null;
		String AppDetail = null;
		Cursor c = dbHandler.query("select * from notifications where showed=0 limit 1");
		Log.e(TAG,"Unread notifications:" +c.getCount());
		if (c != null && c.getCount()>=1) {
		    Log.e(TAG, "title:"+c.getString(1));
		    Log.e(TAG, "Desc:"+c.getString(3));
		    Log.e(TAG, "Link:"+c.getString(4));
		    newAppNotificationId = c.getInt(0);
		    
		    AppName = c.getString(1);
		    AppDetail = c.getString(3);
		    AppPackage = c.getString(4);
		    new AlertDialog.Builder(this)
    		.setTitle(AppName)
    		.setMessage(AppDetail)
    		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    			// Only the OK button sets showed to 1; dismissing the dialog any other way leaves
    			// the row unshown, so it is offered again the next time the activity is created.
    			public void onClick(DialogInterface dialog, int id) {
    				Log.e(TAG,"got click on OK?");
    				 // User clicked OK button
    				 ContentValues insertmap = new ContentValues();
			    		insertmap.put("showed",1);
			    		dbHandler.update("notifications",insertmap,"_id="+newAppNotificationId);
			    		
			    		Uri uri = Uri.parse("market://details?id="+ AppPackage);
			    		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
			    		// With no app to handle the market: URI, the exception is swallowed and
			    		// nothing opens, although the row is already marked as shown.
			    		try {
			    			startActivity(myAppLinkToMarket); 
			    		} catch (ActivityNotFoundException e) {
			    		}
    			}
    		}).show();
		}
		c.close();
	}
	
	public void getGCMRegId(String fcmToken)
    {
    }
	/**
	 * Prefers the SIM's two-letter country code, then the network's code on phones that are not
	 * CDMA, and lower-cases it with Locale.US, e.g. "IN" becomes "in"; any failure or missing code
	 * gives null.
	 */
	public static String getUserCountry(Context context) {
	    try {
	        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        final String simCountry = tm.getSimCountryIso();
	        if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
	            return simCountry.toLowerCase(Locale.US);
	        }
	        else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
	            String networkCountry = tm.getNetworkCountryIso();
	            if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
	                return networkCountry.toLowerCase(Locale.US);
	            }
	        }
	    }
	    catch (Exception e) { }
	    return null;
	}
	
	
	/**
	 * The Quick Update button opens this app's own store page; the later button only closes the
	 * dialog.
	 */
	public void showUpdateApp()
	{
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.app_name)
		.setMessage(R.string.update_available)
		.setPositiveButton("Quick Update", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK button
				//navigate to app in store
				Uri uri = Uri.parse("market://details?id="+ getApplication().getPackageName());
				Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
				startActivity(myAppLinkToMarket); 
				} catch (ActivityNotFoundException e) {
				}

			}
		})
		.setNegativeButton(R.string.later, null)
		.show();

	}
	
	
	/**
	 * Inflates the popup layout at full width and wrapped height, centred over the landing page;
	 * any failure is only printed.
	 */
	public void showFullscreen()
	{
		try {
              
              RelativeLayout sView = (RelativeLayout) findViewById(R.id.landingPage);
              LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
              View popupView = layoutInflater.inflate(R.layout.popup, null); 
              final PopupWindow popupWindow = new PopupWindow(
                      popupView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                      popupWindow.showAtLocation(sView, Gravity.CENTER, 0, 0);
		} catch (Exception e) {
              e.printStackTrace();
        }
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The dialog appears only while offline and only when offlinemode is stored as exactly
		// "false"; a missing value or "true" suppresses it.
		if(!dbHandler.isNetworkAvailable())
		{
			if(config.getLocal("offlinemode") != null && config.getLocal("offlinemode").matches("false"))
			{
				showNoInternetDialog();
			}
		}
		
	}


	/**
	 * Asks the promotion service for a featured app and, on success, loads its banner into the
	 * FeaturedApp button and stores its package name for openAppFunc.
	 */
	private void getFeaturedApp()
	{
		
		String url = "http://api.promo-network.example/1.2/featuredbanner/YOUR_APP_KEY/";
		Log.e(TAG,url);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
			public void callback(String url, JSONObject json, AjaxStatus status) {
					JSONArray appjsonData = null;

					if(json == null)
					{
						return;
					}

					try {
						// If the "apps" array is missing, appjsonData stays null and the banner
						// stays hidden.
						appjsonData =json.getJSONArray("apps");
					json.getJSONArray("promotion");
					} catch (JSONException e1) {

					e1.printStackTrace();
					}

					if(json != null && appjsonData != null)
					{
							try {

							JSONObject jsonData = appjsonData.getJSONObject(0);
							
							
							Log.e(TAG,"DPI"+metrics.densityDpi);

							// The banner file name gets a density prefix for high (240), xx-high
							// (480) and xxx-high (640) screens; every other density, including
							// xhigh, loads the unprefixed file. The two true flags turn on
							// AQuery's memory and file caching.
							switch(metrics.densityDpi)
							{
								case DisplayMetrics.DENSITY_HIGH:
									aq.id(R.id.FeaturedApp).image("http://www.promo-network.example/app/240dpi_"+jsonData.getString("banner"), true, true);
								break;
								case DisplayMetrics.DENSITY_XXHIGH:
									aq.id(R.id.FeaturedApp).image("http://www.promo-network.example/app/480dpi_"+jsonData.getString("banner"), true, true);
								break;
								case DisplayMetrics.DENSITY_XXXHIGH:
									aq.id(R.id.FeaturedApp).image("http://www.promo-network.example/app/640dpi_"+jsonData.getString("banner"), true, true);
								break;
								default:
									aq.id(R.id.FeaturedApp).image("http://www.promo-network.example/app/"+jsonData.getString("banner"), true, true);
								break;
							}
			               
			              
							ImageButton featuredLayout = (ImageButton) findViewById(R.id.FeaturedApp);
					
							// The package name is kept in the content description, which is where
							// openAppFunc reads it back on tap.
							featuredLayout.setContentDescription(jsonData.getString("package"));
					
								aq.id(R.id.FeaturedApp).visible();
						
								YoYo.with(Techniques.BounceInDown).duration(1000).playOn(findViewById(R.id.FeaturedApp));
			            } catch (JSONException e) {
			            	e.printStackTrace();
			            }

					}
				}
		};
		
		aq.ajax(url, JSONObject.class, cb);
	}

	
	/**
	 * Close finishes the activity and Setting opens wireless settings then finishes. The Offline
	 * Mode button is added only when offlinemode is "false" and stores "true", which stops
	 * onResume from showing this dialog again until feedCallback resets it.
	 */
	public void showNoInternetDialog() {
		AlertDialog.Builder alertD = new AlertDialog.Builder(this);
		alertD.setIcon(android.R.drawable.ic_dialog_alert);
		alertD.setTitle(R.string.app_name);
		alertD.setMessage(R.string.no_internet_connection);

		alertD.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		Log.e(TAG, "Show offline "+config.getLocal("offlinemode"));
		if(config.getLocal("offlinemode") != null && config.getLocal("offlinemode").matches("false"))
		{
			Log.e(TAG, "Got there!");
			alertD.setNegativeButton("Offline Mode", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					config.setLocal("offlinemode", "true");
					dialog.dismiss();

					}
				});
		}
		alertD.setNeutralButton("Setting", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				 finish();
				} catch (ActivityNotFoundException e) {
				}

				}
		});
		alertD.show();
	}


	/**
	 * Reads the package name from the tapped view's content description, logs the click through
	 * dbHandler, then opens that package's store page.
	 */
	public void openAppFunc(View v) {
		
		dbHandler.gotClick(v.getContentDescription().toString(),"2");
		Uri uri = Uri.parse("market://details?id="+ v.getContentDescription());
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
		startActivity(myAppLinkToMarket); 
		} catch (ActivityNotFoundException e) {
		}
	}

	public void activityActions(View v)   {
		v.startAnimation(growAndShrink);

		// Buttons other than share and more carry their category id as content description text; a
		// non-numeric value makes Integer.valueOf throw.
		switch (v.getId()) {

			case R.id.btnShare:
			dbHandler.gotClick(getApplication().getPackageName(),"5");
	        	Intent sendIntent = new Intent();
			    sendIntent.setAction(Intent.ACTION_SEND);
			    sendIntent.putExtra(Intent.EXTRA_TEXT, "Download my recommended app of "+getString(R.string.app_name)+" at http://play.google.com/store/apps/details?id="+getApplication().getPackageName());
			    sendIntent.setType("text/plain");
			    startActivity(sendIntent);
		    break;
	    	case R.id.btnMore:
	    		if(dbHandler.isNetworkAvailable())
				{
			    	Intent moreIntent = new Intent(getApplicationContext(), appsternetworkActivity.class);
			    	startActivity(moreIntent);
				}
				else
				{
				   	Toast.makeText(getApplicationContext(), "Sorry, Internet is required.", Toast.LENGTH_SHORT).show();
				}
	    	break;
		    default:
			    Boolean OfflineAvailable = false;
			    currentCategory =  Integer.valueOf(v.getContentDescription().toString());
	    		if(config.getLocal("offlineCategories") != null)
				{
			    	String[] oldData = config.getLocal("offlineCategories").split(",");
					Log.e(TAG, "Offline Categories : "+oldData[0]);
					
					for(int b = 0; b < oldData.length; b++)
					{
						// matches treats the id as a whole-string pattern, so with
						// offlineCategories "3,17" category 17 matches but 7 does not.
						if(oldData[b].matches(""+currentCategory))
						{
							OfflineAvailable = true;
						}
					}
				}
				// Category 0 always opens HomeActivity directly, whatever the offline list holds.
				if(!OfflineAvailable && currentCategory != 0)
				{
					dbHandler.getListingFromService(String.valueOf(currentCategory));
					ringProgressDialog = ProgressDialog.show(this, null,"Please wait ...", true);
				}else
				{
					Intent navIntent = new Intent(getApplicationContext(), HomeActivity.class);
					navIntent.putExtra("catId", currentCategory);
					startActivity(navIntent);
				}
		    break;
		}
	}

	/**
	 * Follows the same offline check as the category branch of activityActions, but the
	 * HomeActivity intent also carries ltFlag set to 1.
	 */
	public void latestAction(View v)   {
		v.startAnimation(growAndShrink);
		switch (v.getId()) {

		    default:
		    Boolean OfflineAvailable = false;
		    currentCategory =  Integer.valueOf(v.getContentDescription().toString());

			if(config.getLocal("offlineCategories") != null)
			{
		    	String[] oldData = config.getLocal("offlineCategories").split(",");

				Log.e(TAG, "Offline Categories : "+oldData[0]);
				
				for(int b = 0; b < oldData.length; b++)
				{
					if(oldData[b].matches(""+currentCategory))
					{
						OfflineAvailable = true;
					}
				}
			}
			if(!OfflineAvailable && currentCategory != 0)
			{
				dbHandler.getListingFromService(String.valueOf(currentCategory));
				ringProgressDialog = ProgressDialog.show(this, null,"Please wait ...", true);
			}else
			{
				Intent navIntent = new Intent(getApplicationContext(), HomeActivity.class);
				navIntent.putExtra("catId", currentCategory);
				navIntent.putExtra("ltFlag", 1);
				
				startActivity(navIntent);
			}
	    break;
		}
	}
	/**
	 * Adds currentCategory to the comma-separated offlineCategories list if it is absent, e.g.
	 * "3,17" with category 9 becomes "3,17,9"; when it is present the rebuilt text ends with a
	 * comma ("3,17,"), which split drops on the next read. Then it closes the progress dialog,
	 * resets offlinemode to "false" and opens HomeActivity.
	 */
	public void feedCallback()
	{
		Log.e("CAl","Received Callback");
		String finalString;
		if(config.getLocal("offlineCategories") != null)
		{
	    	String[] oldData = config.getLocal("offlineCategories").split(",");
		
			Log.e(TAG, "Offline Categories : "+oldData[0]);
			StringBuilder sb = new StringBuilder();
			Boolean MatchFound = false;
			for(int b = 0; b < oldData.length; b++)
			{
				if(oldData[b].matches(""+currentCategory))
				{
					 MatchFound = true;
				}
				sb.append(oldData[b]).append(",");
			}
			if(MatchFound)
			{
				finalString = sb.toString();
			}else
			{
				finalString = sb.toString()+currentCategory;
			}
			
		}else
		{
			finalString = ""+currentCategory;
		}
		config.setLocal("offlineCategories", finalString);
		// ringProgressDialog must already hold the dialog shown by a tap handler, or this call
		// fails.
		ringProgressDialog.dismiss();
		Intent navIntent = new Intent(getApplicationContext(), HomeActivity.class);
		navIntent.putExtra("catId", currentCategory);
		config.setLocal("offlinemode", "false");
		startActivity(navIntent);
	}
	private void initAds()
	{
		// The stored admobFooter value is the ad unit id; with none stored, no ad view is created
		// and onDestroy skips destroy.
		if(config.getLocal("admobFooter") != null)
		{
			LinearLayout ll = (LinearLayout) findViewById(R.id.ad);
			adView = new AdView(this);
			adView.setAdUnitId(config.getLocal("admobFooter"));
			adView.setAdSize(AdSize.SMART_BANNER);
			AdRequest adRequest = new AdRequest.Builder().build();

			if(adView.getAdSize() != null || adView.getAdUnitId() != null) 
			adView.loadAd(adRequest);
			ll.addView(adView);
		}
	}

	@Override
	public void onDestroy() {
		if(adView != null)
			adView.destroy();
		if(classRef == this)
			classRef = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true and replaced with a quit prompt. Yes closes the
		// activity and, when this is the task root and Config.CLEAR_CACHE is set, asks AQuery to
		// trim its file cache to 2,000,000 bytes once it grows past 3,000,000.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.app_name)
			.setMessage(R.string.really_quit)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
					// trim the image cache when the last activity is closed
					if(isTaskRoot() && Config.CLEAR_CACHE)
					{
						long triggerSize = 3000000;
						long targetSize = 2000000;
						AQUtility.cleanCacheAsync(getApplicationContext(), triggerSize, targetSize);
					}
				}
			})
			.setNeutralButton("Rate Us!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Uri uri = Uri.parse("market://details?id="+ getApplication().getPackageName());
					Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
					try {
					startActivity(myAppLinkToMarket); 
					} catch (ActivityNotFoundException e) {
					}
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
