/*
 * Keeps a local SQLite store of records and notifications and fills the records table from two
 * remote sources: a JSON feed fetched with AQuery and a one-time Firebase snapshot of like counts.
 * Both sync paths upsert rows keyed by serverId, using query to test for an existing row and then
 * insert or update. After each feed object is stored, a message is posted to a main-looper Handler
 * that calls LandingActivity.feedCallback when the context is that activity. It also offers raw
 * query helpers, a network check and a HEAD request that reports a click.
 */
package com.mivinex.houseelevation;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "mivinex";
	private static final int DATABASE_VERSION = 1;
	private static final String TAG = "Database Handler"; 
	private static final int CALLBACK=0;
	Context _context;
	AQuery aq;
	/**
	 * Runs on the main looper, so feedCallback is called on the UI thread; any other context type
	 * ignores the message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler callbackHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CALLBACK:
				// The simple class name is tested instead of using instanceof; a subclass of
				// LandingActivity with another name would get no callback.
				if(_context.getClass().getSimpleName().matches("LandingActivity")){
					((LandingActivity) _context).feedCallback();
                }
			}
			super.handleMessage(msg);
		}
	};
	private Config config;
	/**
	 * The context is kept for the Handler callback, Config, the network check and the device id,
	 * so the Handler can only cast it when it really is a LandingActivity.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		_context = context;
		config = new Config(_context);
		Firebase.setAndroidContext(context);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// serverId is the key that both sync paths match on to decide between insert and update;
		// favourite, userLikes, upload and likes start at 0 when not given.
		String recordstableSQl = "CREATE TABLE IF NOT EXISTS \"records\" (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ,\"serverId\" INTEGER , \"seq\" INTEGER , \"title\" VARCHAR DEFAULT 255, \"textlong\" VARCHAR DEFAULT 255, \"category\" INTEGER, \"favourite\" INTEGER DEFAULT 0, \"userLikes\" INTEGER DEFAULT 0, \"upload\" INTEGER DEFAULT 0, \"likes\" INTEGER DEFAULT 0, \"created_on\" DATETIME DEFAULT (current_date))";
		String notificationtableSQl = "CREATE TABLE IF NOT EXISTS \"notifications\" (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ,\"title\" VARCHAR DEFAULT 255, \"type\" INTEGER , \"text\" VARCHAR DEFAULT 255, \"app_url\" VARCHAR DEFAULT 255, \"large_icon\" VARCHAR DEFAULT 255, \"showed\" INTEGER , \"created_on\" DATETIME DEFAULT (current_date))";
		db.execSQL(recordstableSQl);
		db.execSQL(notificationtableSQl);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS records");
		// Create tables again
		onCreate(db);
	}
	public long insert(String tablename, ContentValues values) {
		return getWritableDatabase().insert(tablename, null, values);
	}
	public long update(String tablename, ContentValues values, String criteria) {
		return getWritableDatabase().update(tablename, values, criteria, null);
	}
	/**
	 * Returns the first column of the first row as text, so the query is expected to select a
	 * single value.
	 */
	public String queryValue(String query) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, null);
		} catch (Exception e) {
		}
		cursor.moveToFirst();		
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}
	public String likesValue(String query) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, null);
		} catch (Exception e) {
		}
		cursor.moveToFirst();		
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}
	public boolean deleteRow(String table, String key, String rowId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(table, key + "=" + rowId, null);
		return false;
	}
	/**
	 * Reads the Firebase root once; each child's key becomes serverId and its "likes" value
	 * replaces the local like count.
	 */
	public void fireVal(){
		Firebase ref = new Firebase("https://your-firebase-app.firebaseio.com/");
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				Cursor existing = null;
				// An empty or missing snapshot does nothing.
				if(dataSnapshot!=null &&dataSnapshot.getValue()!=null){					
					for(DataSnapshot record : dataSnapshot.getChildren()){
						ContentValues fireMap = new ContentValues();
						fireMap.put("serverId", record.getKey());
						for(DataSnapshot child : record.getChildren()){
							// Only the "likes" child triggers a write, so a child without it
							// leaves the table untouched for that serverId.
							if(child.getKey().equals("likes")){
								Log.e(TAG, " Child key "+child.getKey()+" Parent Key "+record.getKey()+" child value "+child.getValue());
								fireMap.put("likes", Integer.valueOf(child.getValue().toString()));
								try {
									// query has already moved to the first row, so reading likes
									// in the update branch needs no moveToFirst.
									existing=query("select _id,likes from records where serverId="+DatabaseUtils.sqlEscapeString(record.getKey()));
							        if(existing.getCount()==0){
										Log.e(TAG, "Insert");
							        	insert("records",fireMap);
							        }else{
										Log.e(TAG, "update "+existing.getString(existing.getColumnIndex("likes"))+"");
							        	// The update sets only serverId and likes; title, text and
							        	// category of an existing row are kept.
							        	update("records", fireMap, "serverId="+DatabaseUtils.sqlEscapeString(fireMap.getAsString("serverId")));
							        }
							        existing.close();
								}catch (Exception e) {
									Log.e(TAG, ""+e.getMessage());
								}
							}
						}Log.e(TAG, "----Fire Map----"+fireMap.get("serverId")+"----"+fireMap.get("likes"));													
					}				
				}
			}
			@Override
			public void onCancelled(FirebaseError firebaseError) {				
				Log.e(TAG, "fire--- values "+firebaseError.getMessage());
			}
		});
	}
	
	/**
	 * Moves the cursor to its first row before returning, so callers can read a single row at once
	 * or check getCount for existence.
	 */
	public Cursor query(String query) {
		Log.e(TAG, "DB Helper-Executing Query: " + query);
		Cursor cursor = null;
        try{
		cursor = getWritableDatabase().rawQuery(query, null);
        }catch (Exception e) {Log.e(TAG, "DB Helper-Found SQL Error: " + query);}
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Builds the path from the device's ANDROID_ID, the package and the type, and sends a HEAD
	 * request whose status code is only printed; the connection is always released in finally.
	 */
	public void gotClick(String packageName, String type) {
		String device_id = Settings.Secure.getString(_context.getContentResolver(),Settings.Secure.ANDROID_ID);
		String _url = "http://api.feeds.example/1.2/click/YOUR_APP_KEY"
				+ "/" + device_id + "/" + packageName+ "/" + type + "/";

		HttpURLConnection connection = null;
		try {
			URL u = new URL(_url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestMethod("HEAD");
			int code = connection.getResponseCode();
			System.out.println(code + "");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // True only when an active network exists and reports itself connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Category "0" always uses the fixed feed base; any other category uses the base stored under
	 * "imageurl" when Config has one, for example category "5" becomes that base plus
	 * "appfeed/…/5/".
	 */
	public void getListingFromService(String Cat) {
		String url = null;
		if(Cat.matches("0")) {
			url = "http://api.feeds.example/1.2/appfeed/YOUR_APP_KEY/" + Cat + "/";
			Log.e(TAG, "Zero Category "+url);
		}else {
			if(config.getLocal("imageurl") !=null){
				url = config.getLocal("imageurl") + "appfeed/YOUR_APP_KEY/" + Cat + "/";
			}else{
				url = "http://api.feeds.example/1.2/appfeed/YOUR_APP_KEY"
						+ "/" + Cat + "/";
			}
		}
		Log.e(TAG, "Get feed from " + url);
		aq = new AQuery(_context);
		aq.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
			@Override
			public void callback(String url, JSONArray json, AjaxStatus status) {

				// A null array (a failed request) leaves the table and the callback untouched.
				if (json != null) {
					for (int i = 0; i < json.length(); i++){
						try {
							// The response is an array of objects, each holding an "item" array of
							// records with id, title, text, category and seq.
							JSONArray items = json.getJSONObject(i).getJSONArray(
									"item");
							for (int a = 0; a < items.length(); a++) {
								JSONObject json_itemdata = items.getJSONObject(a);
								ContentValues map = new ContentValues();
								map.put("serverId",json_itemdata.getString("id"));
								map.put("title", json_itemdata.getString("title"));
								map.put("textlong",json_itemdata.getString("text"));
								map.put("category",json_itemdata.getString("category"));
								map.put("seq", json_itemdata.getString("seq"));
								try {
									// Existing rows are matched by escaped serverId; a match is
									// updated in place, so likes and favourite survive a refresh.
									Cursor existing=query("select _id,likes from records where serverId="+DatabaseUtils.sqlEscapeString(json_itemdata.getString("id")));
									if(existing.getCount()== 0){
										Log.e(TAG, "insert");
										insert("records", map);
									}else{
										Log.e(TAG, "update "+existing.getString(existing.getColumnIndex("likes")));
										update("records", map,"serverId="+DatabaseUtils.sqlEscapeString(map.getAsString("serverId")));
									}
									existing.close();
								} catch (Exception e) {
								}
							}	
							// One CALLBACK message is sent per feed object after its items are
							// stored, so a response with three objects makes LandingActivity
							// refresh three times.
							Message msg = new Message();
							msg.what = CALLBACK;
							callbackHandler.sendMessage(msg);							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	
}
