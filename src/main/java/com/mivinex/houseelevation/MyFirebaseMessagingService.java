/*
 * Turns incoming push data messages into a single system notification, optionally with a
 * downloaded picture. onMessageReceived passes each data payload to downloadImage. For types 1 and
 * 3, downloadImage posts the notification directly. For other types it resolves the large_icon
 * address, loads it asynchronously and posts the notification with the bitmap, or with null if
 * loading fails. sendNotification chooses the style, sound and tap action from the numeric "type"
 * value, and types 2 and 5 also write to the local database. Every post reuses NOTIFICATION_ID, so
 * each new message replaces the previous notification.
 */
package com.mivinex.houseelevation;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Passed to every notify call, so only one notification from this service is visible at a time
     * and a newer message overwrites the older one.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    DatabaseHandler dbHelper;

    Config config;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both helpers are rebuilt from the application context for each message before any code
        // that reads them runs; sendNotification rebuilds config again and, for type 2, dbHelper
        // too.
        config=new Config(getApplicationContext());
        dbHelper= new DatabaseHandler(getApplicationContext());

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            try {
                Log.e(TAG, "Message data payload: " + remoteMessage.getData());
                downloadImage(remoteMessage.getData());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
    /**
     * Expects a "type" key in the payload. Types other than 1 and 3 also need "large_icon",
     * because its contains checks run before the image loads.
     */
    private void downloadImage(final Map<String, String> extras) throws JSONException {
        // Types 1 and 3 are text-only; the others load the large icon first
        if(extras.get("type").matches("3") || extras.get("type").matches("1")){
            sendNotification(extras,null);
        }else{
            String largeIcon = extras.get("large_icon");
            // A bare file name is turned into an address using the stored imageurl setting plus
            // "img/", or the fixed default host when that setting is absent. For example,
            // large_icon "a.png" with imageurl "X/" becomes "X/img/a.png". Values that already
            // contain a scheme are used as they are.
            if(!largeIcon.contains("http://") && !largeIcon.contains("https://")){
                if(config.getLocal("imageurl")!=null){
                    largeIcon=config.getLocal("imageurl")+"img/"+extras.get("large_icon");
                }else{
                    largeIcon="http://www.contenthost.example/img/"+extras.get("large_icon");
                }
            }
            // This local configuration hides the Config field within the else branch.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
            ImageLoader imageloader = ImageLoader.getInstance();
            imageloader.init(config);
            // loadImage returns at once, and the notification is posted later from the listener.
            // Both completion paths call sendNotification, so a failed download still produces a
            // notification, only without the picture.
            imageloader.loadImage(largeIcon, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    try {
                        sendNotification(extras, loadedImage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e(TAG, "Notification Downloaded.");
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    try {
                        sendNotification(extras, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Create and show a notification built from the received FCM data.
     *
     * @param extras FCM data payload received.
     * @param bmp large picture for the notification, or null.
     */
    private void sendNotification(Map<String, String> extras, Bitmap bmp) throws JSONException {
        // iconUrl is derived the same way as in downloadImage, except that the prefix is always
        // added; here it is only logged.
        Log.e(TAG,"Xtrs:"+extras);
        config=new Config(getApplicationContext());
        String iconUrl = "";
        if(config.getLocal("imageurl")!=null){
            iconUrl = config.getLocal("imageurl")+"img/"+extras.get("large_icon");
        }else{
            iconUrl = "http://www.contenthost.example/img/"+extras.get("large_icon");
        }

        Log.e(TAG,"Large icon:"+iconUrl);
        String appurl = extras.get("app_url");
        // "type" must be a decimal integer string. Otherwise Integer.valueOf throws
        // NumberFormatException, which onMessageReceived does not catch because it only handles
        // JSONException.
        final int type = Integer.valueOf(extras.get("type"));
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Default tap target: the splash screen with "update"="true", which makes SplashActivity
        // clear the offlineCategories setting.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SplashActivity.class).putExtra("update","true"), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(extras.get("title"))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentText(extras.get("text"));
        // Tries the notification sound first, then the ringtone, then the alarm. If all three are
        // null, setSound receives null.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
        }
        // Type 4 and any value not listed fall to default, which behaves like type 1.
        switch (type) {
            case 1:
                //normal
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.get("text")));
                mBuilder.setContentIntent(contentIntent);
                break;
            case 2:
                // Type 2 records the message in the notifications table with showed=0 before
                // posting. A failed insert is only logged, and the notification is still shown.
                ContentValues insertmap = new ContentValues();
                insertmap.put("title", extras.get("title"));
                insertmap.put("type", Integer.valueOf(extras.get("type")));
                insertmap.put("text", extras.get("text"));
                insertmap.put("app_url", extras.get("app_url"));
                insertmap.put("large_icon", extras.get("large_icon"));
                insertmap.put("showed", 0);
                try{
                    Log.e(TAG, "Log new app record");
                    dbHelper=new DatabaseHandler(this);
                    dbHelper.insert("notifications",insertmap);
                }catch (Exception e){
                    Log.e(TAG,"Exception:"+e);
                }
                // bmp is null here when the image failed to load.
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp).setBigContentTitle(extras.get("title")).setSummaryText(extras.get("text")));
                // For type 2, app_url carries a package name that is put into a market details URI
                // for both the Install action and the tap action.
                Uri newAppuri = Uri.parse("market://details?id="+appurl);
                Intent AppLinkToMarket = new Intent(Intent.ACTION_VIEW, newAppuri);
                // Request code 0 with FLAG_UPDATE_CURRENT updates an existing matching
                // PendingIntent in place rather than creating a second one.
                PendingIntent newAppIntent = PendingIntent.getActivity(this, 0, AppLinkToMarket, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(android.R.drawable.stat_sys_download, "Install", newAppIntent);
                mBuilder.setContentIntent(newAppIntent);
                break;
            case 3:
                //rating
                String myAppPackageName=getApplication().getPackageName();
                Uri uri = Uri.parse("market://details?id="+myAppPackageName);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                PendingIntent ratingIntent = PendingIntent.getActivity(this, 0, myAppLinkToMarket, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(android.R.drawable.btn_star_big_on, "Rate Us",ratingIntent);
                mBuilder.setContentIntent(contentIntent);
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.get("text")));
                break;
            case 5:
                // Type 5 treats app_url as a JSON object with id, title, text, category and seq,
                // and upserts it into records keyed by serverId. No match means insert, and the
                // returned row id becomes itemID. A match means an update, and the existing _id is
                // used; for example, id "42" stored as _id 7 gives itemID "7". If parsing fails,
                // itemID stays null and CategoryID stays "", and the intent carries those values.
                String itemID=null;
                String CategoryID="";
                Log.e(TAG,"Record : "+appurl);
                try {
                    JSONObject jsonObj = new JSONObject(appurl);
                    ContentValues map = new ContentValues();
                    map.put("serverId", jsonObj.getString("id"));
                    map.put("title", jsonObj.getString("title"));
                    map.put("textlong", jsonObj.getString("text"));
                    map.put("category", jsonObj.getString("category"));
                    map.put("seq", jsonObj.getString("seq"));
                    CategoryID=jsonObj.getString("category");
                    Log.e(TAG,"Noti Data:"+ map.toString());
                    try{
                        // sqlEscapeString wraps the id in quotes, so it is compared as a string
                        // literal.
                        Cursor cursor = dbHelper.query("select _id from records where serverId="+DatabaseUtils.sqlEscapeString(jsonObj.getString("id")));
                        if(cursor.getCount()==0){
                            itemID = String.valueOf(dbHelper.insert("records",map));
                            Log.e(TAG,"Insert of "+itemID+" & Cat : "+CategoryID);
                        }else{
                            cursor.moveToFirst();
                            itemID = String.valueOf(cursor.getInt(0));
                            dbHelper.update("records",map,"serverId="+DatabaseUtils.sqlEscapeString(map.getAsString("serverId")));
                            Log.e(TAG,"Update of "+itemID+" & Cat : "+CategoryID);
                        }
                        cursor.close();
                    }catch(Exception e){
                        Log.e(TAG,"Exception---------:"+e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e(TAG,CategoryID+" x "+itemID);
                Intent recordIntent;
                // When the app is on screen the detail screen opens directly. Otherwise the splash
                // screen receives the same extras and forwards them to kalmadetail after its
                // delay.
                if(isAppInForeground(this)){
                    recordIntent = new Intent(this, kalmadetail.class);
                    recordIntent.putExtra("itemID", itemID);
                    recordIntent.putExtra("category", CategoryID);
                }else{
                    recordIntent = new Intent(this, SplashActivity.class);
                    recordIntent.putExtra("itemID", itemID);
                    recordIntent.putExtra("category", CategoryID);
                }
                // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this intent, so the
                // new itemID and category are not replaced by older extras.
                PendingIntent recordPendingIntent = PendingIntent.getActivity(this, 0,recordIntent,PendingIntent.FLAG_CANCEL_CURRENT);

                if(bmp==null){
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(extras.get("title")).setSummaryText(extras.get("text")));
                }else{
                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp).setBigContentTitle(extras.get("title")).setSummaryText(extras.get("text")));
                }
                mBuilder.setContentIntent(recordPendingIntent);
                break;
            default:
                //normal
                mBuilder.setContentIntent(contentIntent);
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.get("text")));
                break;
        }
        mBuilder.setSound(alarmSound);
        // Tapping the notification dismisses it.
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    /**
     * Compares the package of the top activity in the most recent running task with this app's
     * package. An empty task list counts as not in the foreground.
     */
    public static boolean isAppInForeground(Context context) {
        List<ActivityManager.RunningTaskInfo> task = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        if (task.isEmpty()) {
            return false;
        }
        return task.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName());
    }

}
