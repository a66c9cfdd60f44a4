/*
 * Shows a "more apps" screen filled from a remote JSON feed. onCreate picks a phone or tablet
 * layout, sets up the action bar and the shared image loader, then fetches the feed
 * asynchronously. The callback shows a promotion banner, a single featured app, a grid of up to
 * six more apps and a list of the rest. Package names and link targets from the feed are stored in
 * views' content descriptions, and the click handlers read them back to open the store, share or
 * follow the promotion.
 */
package com.mivinex.houseelevation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class appsternetworkActivity extends Activity {
	MyGridView grid;
	MyGridView allappsgrid;
	
	Activity cont;
	private  DatabaseHandler dbHelper;

	private ArrayList<HashMap<String, String>> featuredItemList;
	private ArrayList<HashMap<String, String>> rssItemList;
	AQuery aq;
	private DisplayMetrics metrics;

	/**
	 * Static, so one set of display options is shared by every instance; each onCreate rebuilds it
	 * before any image is loaded.
	 */
	private static DisplayImageOptions options;

	String TAG = "MoreApps";

	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Devices whose screen layout is large or xlarge get the landscape layout; all others get
		// the phone layout.
		if(isTablet(this)){	
			setContentView(R.layout.activity_appsternetwork_app_landscape);
		}else{
			setContentView(R.layout.activity_appsternetwork_app);
		}
		
		// Screen metrics are captured here so the feed callback can pick a featured image sized
		// for the screen density.
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay()
		.getMetrics(metrics);
		String url = "http://api.moreapps.example/1.2//banner/YOUR_APP_KEY/";
		Log.e(TAG, ""+url);
		dbHelper = new DatabaseHandler(this);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(0xff4dca56));
        // Looks up the platform's own action bar title view by name; if the id is 0 or the view is
        // absent, findViewById gives null and the colour change is skipped.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView titleView = (TextView) findViewById(titleId);
        if (titleView != null) {
            titleView.setTextColor(Color.WHITE);
        }
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(true);
        
        options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.tile_blank)
				.showImageForEmptyUri(R.drawable.loading)
				.showImageOnFail(R.drawable.noimage)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// Images are cached without a size limit under an "appcache" directory, with file names
		// made from hash codes.
		File cacheDir = StorageUtils.getOwnCacheDirectory(this, "appcache");
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.diskCache(new UnlimitedDiscCache(cacheDir))
		.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
		.build();
		
		// The loader is a process-wide singleton, so it must be initialised before the callback's
		// displayImage call uses it.
		ImageLoader.getInstance().init(config);
        
        grid = (MyGridView) findViewById(R.id.featureditemlisting);

		allappsgrid = (MyGridView) findViewById(R.id.itemlisting);

		featuredItemList = new ArrayList<HashMap<String, String>>();
		rssItemList = new ArrayList<HashMap<String, String>>();
		cont = this;
		aq = new AQuery(this);
		

		// The request runs asynchronously; the callback fills the views later, so nothing after
		// this line can rely on the lists being filled yet.
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				JSONObject jsonData; 
				JSONArray appjsonData = null;
				JSONArray promotionjsonData = null;
				// If "apps" is missing, the exception is thrown before "promotion" is read, so
				// both arrays stay null, just as when json itself is null.
				try {
					if (json != null) {
						appjsonData = json.getJSONArray("apps");
						promotionjsonData = json.getJSONArray("promotion");
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// Only the first promotion entry is used, and its target URL is kept in the
				// image's content description for promotionAction to open.
				if (promotionjsonData!=null) {
					
					aq.id(R.id.promotionGraphic).visible();
					ImageView promotionImg = (ImageView)findViewById(R.id.promotionGraphic);
					try {
						JSONObject promotionData = promotionjsonData.getJSONObject(0);
						promotionImg.setContentDescription(promotionData.getString("target_url"));
						ImageLoader.getInstance().displayImage("http://www.moreapps.example/app/"+promotionData.getString("image"), promotionImg, options);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					
					// With no promotion, the banner is removed and the full grid's margins are set
					// to 2, 0, 2 and 2 pixels to fill the space.
					aq.id(R.id.promotionGraphic).visibility(View.GONE);	
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)allappsgrid.getLayoutParams();
					params.setMargins(2, 0, 2, 2);
					allappsgrid.setLayoutParams(params);

			
				}
					
					
					
				// Entries are split by index. For example, ten apps give one featured app at index
				// 0, six grid items at indices 1 to 6, and three list items at indices 7 to 9.
				if (appjsonData != null) {
					for (int i = 0; i < appjsonData.length(); i++) {
						try {
							jsonData = appjsonData.getJSONObject(i);

							// first entry is the featured app, next six go to the featured grid, the rest to the full list
							if (i<1) {
								aq.id(R.id.featuredTitle).text(jsonData.getString("title"));
								aq.id(R.id.developerName).text(jsonData.getString("developer_name"));
								aq.id(R.id.appsize).text(jsonData.getString("size"));
								aq.id(R.id.textDescription).text(jsonData.getString("description"));
								aq.id(R.id.app_image).image("http://www.moreapps.example/app/"+jsonData.getString("logo"), true, true);

								// XXHIGH density gets the 480dpi image and XXXHIGH the 640dpi
								// image; every other density, including lower ones, gets the
								// 320dpi image.
								switch (metrics.densityDpi) {
								case DisplayMetrics.DENSITY_XXHIGH:
									aq.id(R.id.featuredGraphic).image("http://www.moreapps.example/app/480dpi_"+jsonData.getString("featuredimage"), true, true);
									break;
								case DisplayMetrics.DENSITY_XXXHIGH:
									aq.id(R.id.featuredGraphic).image("http://www.moreapps.example/app/640dpi_"+jsonData.getString("featuredimage"), true, true);
									break;
								default:
									aq.id(R.id.featuredGraphic).image("http://www.moreapps.example/app/320dpi_"+jsonData.getString("featuredimage"), true, true);
									break;
								}
								
								
								
								aq.id(R.id.featuredGraphic).visible();
								aq.id(R.id.app_image).visible();
								aq.id(R.id.openApp).visible();
								aq.id(R.id.titleDescription).visible();

								// The featured app's package is stored on three layouts, so the
								// open, share and store handlers can read it from whichever view
								// is tapped.
								LinearLayout featuredLayout = (LinearLayout) findViewById(R.id.LinearLayout1);
								featuredLayout.setContentDescription(jsonData.getString("package"));
								LinearLayout shareApp = (LinearLayout) findViewById(R.id.shareApp);
								shareApp.setContentDescription(jsonData.getString("package"));

								LinearLayout openStore = (LinearLayout) findViewById(R.id.openStore);
								openStore.setContentDescription(jsonData.getString("package"));

								
							}else if(i>0 && i<7){
								HashMap<String, String> map = new HashMap<String, String>();

								map.put("title", jsonData.getString("title"));
								map.put("description", jsonData.getString("description"));
								map.put("logo", jsonData.getString("logo"));
								map.put("developer_name", jsonData.getString("developer_name"));
								map.put("size", jsonData.getString("size"));
								map.put("package", jsonData.getString("package"));

								featuredItemList.add(map);
								
							}else{
								
								HashMap<String, String> map = new HashMap<String, String>();

								map.put("title", jsonData.getString("title"));
								map.put("description", jsonData.getString("description"));
								map.put("logo", jsonData.getString("logo"));
								map.put("developer_name", jsonData.getString("developer_name"));
								map.put("size", jsonData.getString("size"));
								map.put("package", jsonData.getString("package"));

								rssItemList.add(map);
							}

							

						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Fresh adapters wrap the two lists and are set on the grids after each
						// entry. If the apps array is empty, no adapter is ever set.
						CustomMoreAppsAdp featuredadapter = new CustomMoreAppsAdp(aq.getContext(),
								featuredItemList);
						CustomMoreAppsAdp adapter = new CustomMoreAppsAdp(aq.getContext(),
								rssItemList);
						grid.setAdapter(featuredadapter);
						allappsgrid.setAdapter(adapter);
					}
				} else {

					// With no apps array, the user is sent to a store search instead; if no app
					// can handle the URI, the exception is swallowed and the screen stays empty.
					Uri uri = Uri
							.parse("market://search?q=houseelevation");
					Intent myAppLinkToMarket = new Intent(
							Intent.ACTION_VIEW, uri);
					try {
						startActivity(myAppLinkToMarket);
					} catch (ActivityNotFoundException e) {

					}

				}
			}
		});

		final ScrollView sv = (ScrollView) findViewById(R.id.horizontalScrollView1);

		// keep the scroll view at its top once the layout is done
		ViewTreeObserver vto = sv.getViewTreeObserver();
		// The listener is never removed, so it runs after every layout pass, including those
		// caused by images and adapters loading. It scrolls to the view's top offset in its
		// parent, not to 0.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				sv.scrollTo(0, sv.getTop());
			}
		});

	}
	/**
	 * Masks out the size bits of the screen layout and compares them with LARGE and XLARGE, so
	 * normal and small screens return false.
	 */
	public boolean isTablet(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	/**
	 * The view's content description must hold a package name. The click is recorded with code "1"
	 * before the store details page opens; a missing store app is silently ignored.
	 */
	public void openStoreAction(View v) {
		Log.e(TAG, ""+v.getContentDescription().toString());
		dbHelper.gotClick(v.getContentDescription().toString(),"1");
		Uri uri = Uri.parse("market://details?id="
				+ v.getContentDescription());
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW,
				uri);
		try {
			startActivity(myAppLinkToMarket);
		} catch (ActivityNotFoundException e) {
		}
	}
	/**
	 * Records the click with code "5" and then offers a plain-text share. The message is built
	 * from the app name and a details link for the package.
	 */
	public void shareAppAction(View v) {
		Log.e(TAG, ""+v.getContentDescription().toString());
		dbHelper.gotClick(v.getContentDescription().toString(),"5");

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Download my recommended app of "+getString(R.string.app_name) +" at " + "http://play.google.com/store/apps/details?id="
				+ v.getContentDescription().toString());
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}
	
	/**
	 * Here the content description holds the promotion's target URL, not a package name. The click
	 * is recorded with code "3", and the empty-string concatenation turns the CharSequence into a
	 * String for parsing.
	 */
	public void promotionAction(View v) {
	
		dbHelper.gotClick(v.getContentDescription().toString(),"3");
		Uri uri = Uri.parse("" + v.getContentDescription());
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW,
				uri);
		// The BROWSABLE category limits the handling activities to those that accept links opened
		// from a browser.
		myAppLinkToMarket.addCategory(Intent.CATEGORY_BROWSABLE);
		try {
			startActivity(myAppLinkToMarket);
		} catch (ActivityNotFoundException e) {
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The home-as-up arrow enabled in onCreate acts like the back button instead of going to a
	    // parent activity.
	    case android.R.id.home:
	     
	        onBackPressed();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

}
