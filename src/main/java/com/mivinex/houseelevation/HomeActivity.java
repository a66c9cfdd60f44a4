/*
 * Shows a grid of records read from the local database, chosen by the "ltFlag" and "catId" intent
 * extras: one category, latest first, or most liked first. getListingfromDB appends rows to
 * rssItemList and rebuilds the adapter; when the query finds no rows, getListingFromService
 * fetches the remote feed, upserts it through DatabaseHandler and, if anything new was inserted,
 * reads the database again. It also sets up an optional footer banner, a screen-view hit on the
 * app tracker and an offline notice.
 */
package com.mivinex.houseelevation;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.firebase.client.Firebase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity implements AbsListView.OnScrollListener{

	private AQuery aq;
	private DatabaseHandler dbHelper;
	private String TAG="ULS";
	private SharedPreferences pref;
	GridView listView;
	AdView adView;
	/**
	 * Raised in onScrollStateChanged each time scrolling stops with the last item visible.
	 */
	private int currentPage = 0;
	private final int pagelimit = 1500;
	/**
	 * 1 selects the latest-first listing; any other value falls back to the most-liked listing
	 * when no category is set.
	 */
	public Integer ltFlag;
	public Integer ltFlag2;
	private boolean showFavourite = false;
	/**
	 * A positive value restricts the listing to that category and overrides ltFlag in the query.
	 */
	public Integer categoryId = 0;
	CustomListingAdp adapter;
	Parcelable state;
	Tracker mTracker;
	private Config config;
	// ArrayList for Listview 
	private ArrayList<HashMap<String, String>> rssItemList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Firebase.setAndroidContext(this);
		// Portrait and landscape use different layouts, but both must contain the itemlisting grid
		// and the ad container.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.app_home_tile);
		} else {
			setContentView(R.layout.app_home_tile_landscape);
		}
		dbHelper = new DatabaseHandler(getApplicationContext());
		config = new Config(this);
		listView = (GridView) findViewById(R.id.itemlisting);
		aq = new AQuery(this);
		File ext = Environment.getExternalStorageDirectory();
		File cacheDir = new File(ext, "mivinex");
		AQUtility.setCacheDir(cacheDir);
		pref = getApplicationContext().getSharedPreferences("mivinex", Context.MODE_PRIVATE); 
		Intent i = getIntent();

		if( i.hasExtra("ltFlag")) {
			ltFlag = i.getIntExtra("ltFlag", 0);
		}else {
			ltFlag = 0;
		}
		if( i.hasExtra("catId")) {
			categoryId = i.getIntExtra("catId", 0);
		}else {
			categoryId = 0;
		}

		// ltFlag 1 wins over any category for the title; categories 510, 511 and 512 have fixed
		// titles, and other categories keep the default title.
		if(ltFlag == 1) {
			getActionBar().setTitle("Latest");
		} else if(ltFlag == 0 && categoryId == 0) {
			getActionBar().setTitle("Popular");
		} else if(categoryId == 512) {
			getActionBar().setTitle("Contouring");
		} else if(categoryId == 510) {
			getActionBar().setTitle("Eyes");
		} else if(categoryId == 511) {
			getActionBar().setTitle("Lips");
		}

		// Must exist before getListingfromDB, whose paging offset is the current list size.
		rssItemList = new ArrayList<HashMap<String, String>>();
		getListingfromDB();
		initAds();
		MyApplication application = (MyApplication) getApplication();
		Tracker t = application.getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Home");
		t.send(new HitBuilders.AppViewBuilder().build());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if(!isMyServiceRunning()){
			startService(new Intent(this, notificationService.class));
		}
		if(!dbHelper.isNetworkAvailable()){
			Toast.makeText(getApplicationContext(), "Application running in "+"Offline mode", Toast.LENGTH_LONG).show();
		}
		// Forces the permanent-menu-key flag off through reflection so the menu shows as overflow
		// in the action bar; any failure is ignored.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {}
	}

	// Method to check if notification service is running
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (notificationService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	private void initAds(){
		// The banner is built only when Config holds a footer ad unit id.
		if(config.getLocal("admobFooter") !=null){
			LinearLayout ll = (LinearLayout) findViewById(R.id.ad);
			adView = new AdView(this);
			adView.setAdUnitId(config.getLocal("admobFooter"));
			adView.setAdSize(AdSize.SMART_BANNER);
			AdRequest adRequest = new AdRequest.Builder()
			.build();
			if(adView.getAdSize()!=null || adView.getAdUnitId()!=null){
				Log.e(TAG, "Banner Requested");
				adView.loadAd(adRequest);
			}else{
				Log.e(TAG, "AdSize"+adView.getAdSize()+" & getAdUnitId:"+adView.getAdUnitId());
			}
			ll.addView(adView);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws the grid from the current list when returning to the screen.
		if(adapter!=null){
		  adapter.notifyDataSetChanged();
		}
		if(adView!=null){
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		if(adView!=null){
			adView.pause();
		}
		super.onPause();
	}

	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
		if(adView!=null){
			adView.destroy();
		}
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.homemenu,menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {			
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}


	public void getListingfromDB() {
		try{
			int startIndex;
			// The offset is the number of rows already loaded: with 51 rows in the list, "limit
			// 51,51" reads rows 52 to 102.
			if(rssItemList == null) {
				startIndex = 0;
			}else {
				startIndex = rssItemList.size();
			}
			String q;
			// Category listings have no limit, so the whole category is loaded at once.
			if(categoryId > 0) {
				q = "select * from records where textlong <>'' AND category=" + categoryId + " order by serverId DESC";
			} else if(categoryId==0 && ltFlag==1){
				q = "select * from records where textlong <> '' AND _id <> '' order by serverId DESC limit " + startIndex + ",51";
				Log.e("-----ltflag latest", String.valueOf(ltFlag));
			} else {
				q = "select * from records where textlong <> '' AND _id <> '' order by likes DESC limit " + startIndex + ",51";
				Log.e("-----ltflag likes", String.valueOf(ltFlag));
			}
			Log.e(TAG, "query "+q);
			Cursor cursor = dbHelper.query(q);
			HashMap<String, String> map;
			if (cursor != null) {
				if(cursor.getCount() > 0) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						map = new HashMap<String, String>();
						map.put("_id",cursor.getString(cursor.getColumnIndex("_id")));
						map.put("favourite",cursor.getString(cursor.getColumnIndex("favourite")));
						map.put("category",cursor.getString(cursor.getColumnIndex("category")));
						map.put("title",cursor.getString(cursor.getColumnIndex("title")));
						map.put("serverId",cursor.getString(cursor.getColumnIndex("serverId")));
						// The textlong column is exposed to the adapter under the "image" key.
						map.put("image",cursor.getString(cursor.getColumnIndex("textlong")));
						map.put("likes",cursor.getString(cursor.getColumnIndex("likes")));
						rssItemList.add(map);
					} 

					// The scroll position is saved and restored around setAdapter so replacing the
					// adapter does not jump back to the top.
					state = listView.onSaveInstanceState();
					adapter = new CustomListingAdp(aq.getContext(), rssItemList, categoryId, ltFlag);
					listView.setAdapter(adapter);
					listView.setOnScrollListener(this);
					listView.onRestoreInstanceState(state);	
				} else {
					// An empty result starts a remote fetch; that fetch calls back into this
					// method only when it inserted rows.
					getListingFromService();
				}
				cursor.close();
			}
		}catch (Exception e) {}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (view.getLastVisiblePosition() >= view.getCount() - 1) {
				currentPage++;
				// Category listings are loaded whole; the others read their next 51 rows.
				if(categoryId == 0) {
					getListingfromDB();
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	public void getListingFromService() {
		// A fresh handler and AQuery bound to the application context are used for the request.
		dbHelper = new DatabaseHandler(getApplicationContext());
		int minId = 25;
		String url = "http://api.feeds.example/1.2/feedRecords.php?a=YOUR_APP_KEY&min=" + minId;
		aq = new AQuery(getApplicationContext());
		aq.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
			@Override
			public void callback(String url, JSONArray json, AjaxStatus status) {
				Boolean newData = false;
				if (json != null) {
					// Replacing the list resets the paging offset to 0, so the reload after new
					// data starts from the first row.
					rssItemList = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < json.length(); i++) {
						try {
							JSONArray items = json.getJSONObject(i).getJSONArray("item");
							for (int a = 0; a < items.length(); a++) {
								JSONObject json_itemdata = items.getJSONObject(a);
								ContentValues map = new ContentValues();
								map.put("serverId",json_itemdata.getString("id"));
								map.put("title", json_itemdata.getString("title"));
								map.put("textlong",json_itemdata.getString("text"));
								map.put("category",json_itemdata.getString("category"));
								map.put("seq", json_itemdata.getString("seq"));
								try {
									Cursor existing=dbHelper.query("select _id from records where serverId="+DatabaseUtils.sqlEscapeString(json_itemdata.getString("id")));
									if(existing.getCount()== 0) {
										dbHelper.insert("records", map);
										// Only inserts count as new data; a response made only of
										// updates does not reload, which also keeps an empty
										// database from fetching again in a loop.
										newData = true;
									} else {
										dbHelper.update("records", map,"serverId="+DatabaseUtils.sqlEscapeString(map.getAsString("serverId")));
									}
									existing.close();
								} catch (Exception e) {
								}
							}								
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if(newData) {
						getListingfromDB();						
					}
				}
			}
		});
	}
}
