/*
 * Shows a swipeable pager of full-screen images read from the local records table, opened at the
 * row whose _id came in the launch intent, and lets the user like or share the image on screen.
 * onCreate sets window flags, animations, the image loader and ads, then getListingfromDB runs one
 * of three queries and hands the resulting list of maps to TouchImageAdapter. Each page follows a
 * remote like counter and copies it into the local table, or falls back to local counts when
 * offline. The adapter reaches back through its context for the database helper, the shared
 * animation and interstitials, and uses the static config and options, so onCreate must run before
 * any page is built.
 */
package com.mivinex.houseelevation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class kalmadetail extends Activity {
    private static final String TAG = "Detail Page";
    public Context context;
    AQuery aq;
    ExtendedViewPager mViewPager;
    Cursor cursor;
    String ltFlag;
    private SQLiteDatabase db;
    private DatabaseHandler dbHelper;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private ArrayList<HashMap<String, String>> rssItemList;
    private String itemId;
    private String categoryId;
    /**
     * Set true when the intent carries any "noparent" extra, whatever its value; onKeyDown then
     * sends the back key to LandingActivity instead of the previous screen.
     */
    private boolean noparent = false;
    TouchImageAdapter adapter;
    public String pos;
    public Boolean landScape;
    private InterstitialAd interstitial;
    /**
     * Static so the nested static adapter can read the image base URL from it; it is replaced on
     * every onCreate.
     */
    private static Config config;
    private String url = "";
    /**
     * Holds the last bitmap any page finished loading, not necessarily the page on screen.
     */
    private static Bitmap shareBitmap;
    private AlphaAnimation buttonAnimation;
    AnimationSet growAndShrink;
    public int like_count = 0;
    private AdView adView;
    /**
     * Static for the same reason as config: the adapter passes these options to every displayImage
     * call.
     */
    private static DisplayImageOptions options;

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Firebase.setAndroidContext(this);
        config = new Config(this);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The screen is locked when the stored value is missing or is exactly "1", so locking is
        // the default; matches() compares the whole string, so "01" or "1 " unlocks.
        if (config.getLocal("screenshotLocked") == null || config.getLocal("screenshotLocked").matches("1")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // FLAG_SECURE keeps the window out of screenshots and screen recordings.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
            Log.e(TAG, "Screenshot Locked");
        } else {
            Log.e(TAG, "Screenshot UnLocked");
        }

        // The layout follows the orientation at creation time, and landScape records which one was
        // used.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.storydetail);
            landScape = false;
        } else {
            setContentView(R.layout.storydetail_landscape);
            landScape = true;
        }

        buttonAnimation = new AlphaAnimation(1F, 0.8F);
        // grow scales to 105% about the view's centre in 200 ms, and shrink starts at a 200 ms
        // offset, so the pair forms one 400 ms pulse that returns to normal size.
        ScaleAnimation grow = new ScaleAnimation(1F, 1.05F, 1F, 1.05F,
                Animation.RELATIVE_TO_SELF, .5F, Animation.RELATIVE_TO_SELF,
                .5F);
        grow.setDuration(200);
        ScaleAnimation shrink = new ScaleAnimation(1.05F, 1F, 1.05F, 1F,
                Animation.RELATIVE_TO_SELF, .5F, Animation.RELATIVE_TO_SELF,
                .5F);
        shrink.setDuration(200);
        shrink.setStartOffset(200);
        growAndShrink = new AnimationSet(true);
        growAndShrink.setInterpolator(new LinearInterpolator());
        growAndShrink.addAnimation(grow);
        growAndShrink.addAnimation(shrink);
        dbHelper = new DatabaseHandler(getApplicationContext());
        rssItemList = new ArrayList<>();
        pref = getSharedPreferences("mivinex", Context.MODE_PRIVATE);
        editor = pref.edit();
        aq = new AQuery(getApplicationContext());
        // RGB_565 stores 2 bytes per pixel instead of 4, which halves bitmap memory for the large
        // page images; results are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.tile_blank)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.noimage).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The share code later finds files in this disk cache by URL, so sharing works only for
        // images that a page has already downloaded.
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "mivinex");

        // This local config shadows the static Config field and is used only to set up the image
        // loader.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this).diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .build();
        ImageLoader.getInstance().init(config);

        // Must follow setContentView, because initAds looks up the R.id.ad container in the
        // layout.
        initAds();

        Intent intent = getIntent();

        Firebase rref = new Firebase("https://your-firebase-app.firebaseio.com/");
        // A one-shot read of the database root; once it answers, the root is marked to stay synced
        // so later reads can work from the local copy.
        rref.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                //Keeping Data Synced
                Firebase ref = new Firebase("https://your-firebase-app.firebaseio.com/");
                ref.keepSynced(true);
                Log.e(TAG, "firebase values" + snapshot.getValue());
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

        // itemID chooses the starting page, while category and ltFlag choose the query; if either
        // of the latter is null, the matches() call throws, the catch in getListingfromDB logs it,
        // and no pager is set up.
        itemId = intent.getStringExtra("itemID");
        categoryId = intent.getStringExtra("category");
        ltFlag = intent.getStringExtra("ltFlag");
        if (intent.getStringExtra("noparent") != null) {
            noparent = true;
        }
        getListingfromDB();

        // The analytics screen name includes the item id, e.g. "Page No : (42)".
        Tracker t = ((MyApplication) getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Page No : (" + itemId + ")");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    //Admob footer
    private void initAds() {
        // The footer banner appears only when an ad unit id is stored under admobFooter.
        if (config.getLocal("admobFooter") != null) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.ad);
            adView = new AdView(this);
            adView.setAdUnitId(config.getLocal("admobFooter"));
            adView.setAdSize(AdSize.SMART_BANNER);
            AdRequest adRequest = new AdRequest.Builder().build();

            if ((adView.getAdSize() != null) || (adView.getAdUnitId() != null)) {
                adView.loadAd(adRequest);
            }

            // The banner view is added to the layout even before the ad has loaded.
            ll.addView(adView);
        }
    }

    //Admob interstitial
    public void showInterstitial() {

        // Each call builds a fresh interstitial, and onAdLoaded shows it straight away, so the ad
        // appears as soon as loading finishes.
        if (config.getLocal("admobFullscreen") != null) {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(config.getLocal("admobFullscreen"));

            interstitial.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "onAdLoaded");
                    displayInterstitial();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    String message = String.format(
                            "onAdFailedToLoad (%s)",
                            getErrorReason(errorCode)
                    );
                    Log.d(TAG, message);
                }
            });

            AdRequest adRequestInt = new AdRequest.Builder().build();
            if (interstitial.getAdUnitId() != null) {
                interstitial.loadAd(adRequestInt);
            }
        }
    }

    /**
     * Turns an AdMob error code into text for the log; any code not listed gives an empty string.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }

    /**
     * Shows the ad only when loading has finished; otherwise it just logs and does nothing.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
            Log.e(TAG, "Show Ad");
        } else {
            Log.e(TAG, "Show Not ready");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //Bookmark the story and return to the page
    @Override
    public void onBackPressed() {
        // Saves the _id of the page on screen under lastBookmark; commit() writes it
        // synchronously, so the value is stored before the activity closes.
        HashMap<String, String> shareitem = new HashMap<>();
        if (mViewPager != null) {
            shareitem = rssItemList.get(mViewPager.getCurrentItem());
            //Bookmarking Story
            editor.putString("lastBookmark", shareitem.get("_id"));
            editor.commit();
            //Bookmarking completed
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    //Storage Permission
    public boolean isStoragePermissionGranted() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {

                Log.v(TAG, "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, so its length is checked
        // before the first entry is read.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
            //resume tasks needing this permission
            storagePermissionGranted = true;
        }
    }

    boolean storagePermissionGranted = false;

    //For Share
    public void on_share(View v) {

        // Receives the tapped view, which then plays the pulse animation before the current page's
        // image is shared.
        Log.e(TAG, "i am in");
        // test for permission
        if (isStoragePermissionGranted()) {
            // permission already granted
            {
                v.startAnimation(growAndShrink);

                File file;
                HashMap<String, String> shareitem = new HashMap<>();
                if (mViewPager != null) {
                    shareitem = rssItemList.get(mViewPager.getCurrentItem());
                }
                if (config.getLocal("imageurl") != null) {
                    url = config.getLocal("imageurl") + "img/"
                            + shareitem.get("image");
                } else {
                    url = "http://www.media-host.example/img/"
                            + shareitem.get("image");
                }
                // Only files that are already cached are shared; when there is none, the method
                // returns without a message.
                file = ImageLoader.getInstance().getDiskCache().get(url);
                if (file == null || !file.exists()) {
                    return;
                }
                Bitmap sharebitmap = BitmapFactory.decodeFile(file.getPath());
                // insertImage copies the bitmap into the shared media store and returns a content
                // URI string, which the chooser passes to the receiving app.
                String path = MediaStore.Images.Media.insertImage(
                        this.getContentResolver(), sharebitmap,
                        "Image Description", null);

                Intent sharingIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                Uri screenshotUri = Uri.parse(path);
                sharingIntent.setType("image/*");
                // The app name goes along as text, next to the image stream.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getResources().getString(R.string.app_name));
                sharingIntent
                        .putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
                startActivity(Intent.createChooser(sharingIntent, "Share image using"));
            }
        }
    }

    /**
     * The sharePage item follows the same path as on_share but does not check the permission, run
     * the animation or add the text extra.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a pager the map is empty, so the image name is null and the URL ends in
        // "img/null", which is never in the cache and so returns early.
        HashMap<String, String> shareitem = new HashMap<>();
        if (mViewPager != null) {
            shareitem = rssItemList.get(mViewPager.getCurrentItem());
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.sharePage:
                File file;
                if (config.getLocal("imageurl") != null) {
                    url = config.getLocal("imageurl") + "img/"
                            + shareitem.get("image");
                } else {
                    url = "http://www.media-host.example/img/"
                            + shareitem.get("image");
                }
                file = ImageLoader.getInstance().getDiskCache().get(url);
                if (file == null || !file.exists()) {
                    // Returns true even when nothing was shared, so the menu event counts as
                    // handled.
                    return true;
                }
                Bitmap sharebitmap = BitmapFactory.decodeFile(file.getPath());
                String path = MediaStore.Images.Media.insertImage(
                        this.getContentResolver(), sharebitmap,
                        "Image Description", null);

                Intent sharingIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                Uri screenshotUri = Uri.parse(path);
                sharingIntent.setType("image/*");
                sharingIntent
                        .putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
                startActivity(Intent.createChooser(sharingIntent, "Share image using"));

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //fetching content for the page from database.
    @SuppressLint("Recycle")
    public void getListingfromDB() {
        // Fills rssItemList from the local database and builds the pager; all failures are caught
        // and logged, so the activity stays open with no pages.
        String query = null;
        int initial = 0, defaultPage = 0;
        try {
            // The offset is the number of items already loaded, 0 on the first call; "limit 0,51"
            // in SQLite means skip 0 rows and return at most 51.
            int startIndex = rssItemList == null ? 0 : rssItemList
                    .size();
            cursor = null;
            Log.e(TAG, "i am category " + categoryId);
            // Category "0" with ltFlag "1" lists the newest rows by serverId, "0" with "0" lists
            // the most liked, and any other category lists all of its rows with no limit.
            if (categoryId.matches("0") && ltFlag.matches("1")) {
                query = "select * from records where textlong <> '' AND _id <> '' order by serverId DESC limit "
                        + startIndex + ",51";
                Log.e("-----ltflag latest", "" + ltFlag);
            } else if (categoryId.matches("0") && ltFlag.matches("0")) {

                Log.e(TAG, "i am running likes " + query);
                query = "select * from records where textlong <> '' AND _id <> '' order by likes DESC limit "
                        + startIndex + ",51";
            } else {

                Log.e(TAG, "i am also running " + query);
                // sqlLiteral quotes and escapes the category id, so it is compared as a string
                // literal.
                query = "select * from records where textlong <>'' AND category="
                        + sqlLiteral(categoryId) + " order by serverId DESC";
            }

            cursor = dbHelper.query(query);

            // A null or empty result returns before the pager is set up, so mViewPager stays null;
            // the back and share code check for that, and finally still closes the cursor.
            if (cursor == null) {
                return;
            } else if (cursor.getCount() < 1) {
                return;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                HashMap<String, String> temp = new HashMap<>();
                temp.put("_id",
                        cursor.getString(cursor.getColumnIndex("_id")));
                temp.put("favourite",
                        cursor.getString(cursor.getColumnIndex("favourite")));
                temp.put("title",
                        cursor.getString(cursor.getColumnIndex("title")));
                // The textlong column supplies the image file name that is appended to the image
                // base URL.
                temp.put("image", cursor.getString(cursor.getColumnIndex("textlong")));
                temp.put("serverId", cursor.getString(cursor.getColumnIndex("serverId")));

                // defaultPage ends as the index of the row whose _id matches itemId, e.g. a match
                // on the third row gives page 2; with no match, the pager opens on page 0.
                if (itemId.matches(cursor.getString(cursor.getColumnIndex("_id")))) {
                    defaultPage = initial;
                }

                rssItemList.add(temp);
                cursor.moveToNext();
                initial++;
            }
            // The adapter keeps a reference to this same list rather than a copy.
            adapter = new TouchImageAdapter(this, rssItemList);

            mViewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
            mViewPager.setAdapter(adapter);

            mViewPager.setCurrentItem(defaultPage);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        } finally {
            // The cursor is closed on every path, including early returns and exceptions, because
            // finally always runs.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the like listeners of the pages still attached; pages that were removed earlier
        // were already detached in destroyItem.
        if (mViewPager != null) {
            for (int i = 0; i < mViewPager.getChildCount(); i++) {
                adapter.stopLikes(mViewPager.getChildAt(i));
            }
        }
        super.onDestroy();
    }

    /**
     * Null becomes the SQL keyword NULL; any other value is turned into a single-quoted literal
     * with inner quotes doubled, e.g. O'Neil becomes 'O''Neil' and 42 becomes '42'.
     */
    private static String sqlLiteral(Object value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value.toString());
    }

    //Return to the landing screen when opened without a parent
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a launch without a parent is intercepted: it starts LandingActivity in a new task
        // and closes this screen, returning true so the key is marked as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && noparent) {
            Intent intent = new Intent(this, LandingActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds one page per list entry, with a zoomable image, a spinner and a like button and
     * counter; it relies on the context being a kalmadetail.
     */
    static class TouchImageAdapter extends PagerAdapter {
        Context context;
        String url;
        AQuery aq;
        public String curr_pos;
        ImageLoader imageUIL = ImageLoader.getInstance();
        NetworkStateReceiver networkState;
        private LayoutInflater inflater;
        public ArrayList<HashMap<String, String>> data;
        /**
         * Counts the pages built over the adapter's life, including pages built ahead off screen,
         * and drives the interstitial trigger.
         */
        int pgViewCount = 0;

        public TouchImageAdapter(Activity context, ArrayList<HashMap<String, String>> values) {
            this.context = context;
            data = values;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {

            imageUIL.init(ImageLoaderConfiguration
                    .createDefault(context));
            // The counter climbs to 11, then resets to 0 and requests an interstitial, so an ad is
            // asked for on every 11th page built.
            pgViewCount++;
            if (pgViewCount > 10) {
                pgViewCount = 0;
                ((kalmadetail) context).showInterstitial();
            }

            HashMap<String, String> item = data.get(position);

            View imageLayout = inflater.inflate(R.layout.detail_item, container,
                    false);

            // This check runs only when assertions are enabled.
            assert imageLayout != null;
            final TouchImageView imageView = (TouchImageView) imageLayout
                    .findViewById(R.id.image);
            final ImageView likeBtn = (ImageView) imageLayout
                    .findViewById(R.id.likebtn);
            final TextView likeview = (TextView) imageLayout
                    .findViewById(R.id.likeview);
            final ProgressBar spinner = (ProgressBar) imageLayout
                    .findViewById(R.id.loading);

            // The row's serverId is stored as the like button's content description; the listeners
            // read it back from there as the node key and the SQL key.
            likeBtn.setContentDescription(item.get("serverId"));
            // The remote counter lives at root + serverId + "/likes", e.g. serverId 17 maps to the
            // node 17/likes.
            Firebase ref = new Firebase(
                    "https://your-firebase-app.firebaseio.com/" + likeBtn.getContentDescription() + "/likes");
            ref.keepSynced(true);


            if (config.getLocal("imageurl") != null) {
                url = config.getLocal("imageurl") + "img/" + item.get("image");
            } else {
                url = "http://www.media-host.example/img/" + item.get("image");
            }

            Log.e(TAG, "img url:" + url);

            //LIKES Set
            if (((kalmadetail) context).dbHelper.isNetworkAvailable()) {
                // The listener handle goes in the button's tag and the ref in the page's tag, so
                // stopLikes can find both and detach the listener.
                likeBtn.setTag(ref.addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        Log.e(TAG, "firebase values" + snapshot.getValue());
                        // Every remote change updates the label and is copied into the local likes
                        // column; the cursor from the update is closed at once because it returns
                        // no rows.
                        if (snapshot != null && snapshot.getValue() != null) {
                            likeview.setText(snapshot.getValue().toString() + " likes");
                            ((kalmadetail) context).dbHelper
                                    .query("update records set likes = "
                                            + sqlLiteral(snapshot.getValue()) + " where serverId=" + sqlLiteral(likeBtn.getContentDescription())).close();
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        System.out.println("The read failed: " + firebaseError.getMessage());
                    }
                }));
                imageLayout.setTag(ref);

            } else {
                // The label shows whatever queryValue returns for the sum, followed by " likes".
                likeview.setText((((kalmadetail) context).dbHelper
                        .queryValue("SELECT likes+userLikes FROM records WHERE serverId=" + sqlLiteral(likeBtn.getContentDescription())))
                        + " likes");
            }

            likeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Connectivity is checked again on each tap, not just when the page was built,
                    // so a page can switch between online and offline counting.
                    if (((kalmadetail) context).dbHelper.isNetworkAvailable()) {
                        {
                            Firebase ref = new Firebase("https://your-firebase-app.firebaseio.com/" + v.getContentDescription() + "/likes");
                            ref.keepSynced(true);

                            ref.addListenerForSingleValueEvent(new ValueEventListener() {

                                @Override
                                public void onDataChange(final DataSnapshot snapshot) {
                                    Firebase ref = new Firebase("https://your-firebase-app.firebaseio.com/" + likeBtn.getContentDescription() + "/likes");
                                    ref.keepSynced(true);

                                    //PUSHING THE DATA
                                    Log.e(TAG, "firebase values" + snapshot.getValue());
                                    if (snapshot != null && snapshot.getValue() != null) {

                                        // newCount is the value just read plus one, e.g. 7 gives
                                        // 8; it is used only if the node turns out to be empty
                                        // inside the transaction.
                                        final int newCount = Integer.valueOf(snapshot.getValue().toString()) + 1;
                                        ref.runTransaction(new Transaction.Handler() {
                                            @Override
                                            public Transaction.Result doTransaction(MutableData currentData) {
                                                // The transaction adds one to the value the server
                                                // holds when it runs, so likes that happen at the
                                                // same time are not lost.
                                                Object count = currentData.getValue();
                                                currentData.setValue(count == null ? newCount : Long.valueOf(count.toString()) + 1);
                                                return Transaction.success(currentData);
                                            }

                                            @Override
                                            public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot currentData) {
                                                if (firebaseError != null) {
                                                    Log.e(TAG, "Data could not be saved. " + firebaseError.getMessage());
                                                } else {
                                                    // After a successful write, the value the
                                                    // transaction stored is copied into the local likes
                                                    // column so offline counts start from it.
                                                    Log.e(TAG, "Data saved successfully.");
                                                    ((kalmadetail) context).dbHelper
                                                            .query("update records set likes = "
                                                                    + sqlLiteral(currentData.getValue()) + " where serverId=" + sqlLiteral(likeBtn.getContentDescription())).close();
                                                }
                                            }
                                        });

                                    } else {
                                        // When the node has no value yet, the first like sets it
                                        // to 1 directly and then mirrors 1 into the local table.
                                        ref.setValue(1, new Firebase.CompletionListener() {
                                            @Override
                                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                                if (firebaseError != null) {
                                                    Log.e(TAG, "Data could not be saved. " + firebaseError.getMessage());
                                                } else {
                                                    Log.e(TAG, "Data saved successfully.");
                                                    //SAVING THE DATA TO LOCAL STORAGE
                                                    ((kalmadetail) context).dbHelper
                                                            .query("update records set likes = 1 where serverId=" + sqlLiteral(likeBtn.getContentDescription())).close();

                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onCancelled(FirebaseError firebaseError) {
                                    System.out.println("The read failed: " + firebaseError.getMessage());
                                }
                            });

                        }
                    } else {
                        ((kalmadetail) context).dbHelper
                                .query("update records set userLikes = userLikes+1 where serverId=" + sqlLiteral(v.getContentDescription())).close();
                        // Offline taps go into userLikes, kept apart from the synced likes column,
                        // and the label is re-read as their sum, e.g. likes 8 and userLikes 2
                        // shows "10 likes".
                        likeview.setText((((kalmadetail) context).dbHelper
                                .queryValue("SELECT likes+userLikes FROM records WHERE serverId=" + sqlLiteral(likeBtn.getContentDescription())))
                                + " likes");
                    }
                    // The pulse animation plays on every tap, whether or not the like was counted
                    // remotely.
                    v.startAnimation(((kalmadetail) context).growAndShrink);
                }
            });


            // The spinner is shown while loading and hidden on success or failure; on success the
            // image is also scrolled to its top-left corner.
            imageUIL.displayImage(url, imageView, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            spinner.setVisibility(View.GONE);
                            shareBitmap = loadedImage;
                            imageView.setScrollPosition(0, 0); // (x=0, y=0) - top
                        }
                    });


            // The page is added to the container and returned as the pager's key object, which
            // isViewFromObject compares by identity.
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching the listener before removing the view stops remote updates from writing to
            // a page that is no longer shown.
            stopLikes((View) object);
            container.removeView((View) object);
        }

        //Stop following the page's like count
        void stopLikes(View page) {
            // Offline pages never got a tag, so they are skipped; the listener handle is read from
            // the like button inside the page.
            if (page.getTag() != null) {
                ((Firebase) page.getTag()).removeEventListener((ValueEventListener) page.findViewById(R.id.likebtn).getTag());
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Groups a page's image view and progress bar.
     */
    static class ViewHolder {
        TouchImageView imageView;
        ProgressBar progressBar;
    }

}
