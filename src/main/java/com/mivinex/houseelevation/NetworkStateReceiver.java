/*
 * Pushes locally stored like counts to a remote Firebase store whenever connectivity becomes
 * available. On a connected broadcast, onReceive calls getListingfromDB, which walks every row of
 * records. For each row whose userLikes is not "0", it reads the remote value under that row's
 * serverId. If a value exists, it adds the local count in a transaction. After the transaction
 * completes without error, the pushed amount is subtracted from the local userLikes. The reads and
 * transactions finish asynchronously, after the loop has moved on.
 */
package com.mivinex.houseelevation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.firebase.client.ValueEventListener;

import java.util.HashMap;

public class NetworkStateReceiver extends BroadcastReceiver {

    DatabaseHandler dbHelper;
    /**
     * Reused for every row, so each row's values are copied into final locals before the listeners
     * capture them.
     */
    HashMap<String, String> map = new HashMap<String, String>();
    private String TAG = "NetworkState";
    Firebase ref;

    @Override
    public void onReceive(Context context, Intent intent) {
        dbHelper = new DatabaseHandler(context);
        Log.e("app","Network connectivity change");
        if(intent.getExtras()!=null) {
            // Only a CONNECTED state triggers the sync; other states, such as connecting or
            // disconnected, do nothing beyond logging.
            NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) {
                Log.e("app","Network "+ni.getTypeName()+" connected");
                getListingfromDB();
            }
        }
        // The extra defaults to false when absent, so only an explicit no-connectivity broadcast
        // is logged.
        if(intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
            Log.e("app","There's no network connectivity");
        }
    }
    public void getListingfromDB(){
        try {
            String q = "select * from records order by serverId DESC";
            Cursor cursor = dbHelper.query(q);
            if(cursor!=null){
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        map.put("userLikes", cursor.getString(cursor.getColumnIndex("userLikes")));
                        map.put("serverId", cursor.getString(cursor.getColumnIndex("serverId")));
                        final String serverId = map.get("serverId");
                        final String userLikes = map.get("userLikes");
                        // matches("0") needs the whole string to be "0", so any other value,
                        // including a negative count, is pushed. A null userLikes throws here, and
                        // the outer catch logs the exception and ends the walk.
                        if(userLikes.matches("0")){
                            //Do Not Update
                        }else{
                            ref=new Firebase("https://likes-store.example/"+serverId);
                            final Firebase recordRef = ref;

                            // Attach an listener to read the data at our posts reference
                            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    Log.e("List","ID"+serverId+"likes"+userLikes);
                                    Log.e(TAG, "firebase values" + snapshot.getValue());
                                    // The transaction only runs when the remote node already holds
                                    // a value. If the node is missing, nothing is pushed and the
                                    // local count is kept.
                                    if(snapshot!=null && snapshot.getValue()!=null){
                                        final Integer newCount = Integer.valueOf(snapshot.getValue().toString()) + Integer.valueOf(userLikes);
                                        Log.e(TAG, "Data saved" + newCount);
                                        recordRef.runTransaction(new Transaction.Handler() {
                                            @Override
                                            public Transaction.Result doTransaction(MutableData currentData) {
                                                Object count = currentData.getValue();
                                                // Adds the local count to whatever value the
                                                // transaction sees. newCount is used only if that
                                                // value is null. Example: remote 10 and userLikes 3
                                                // give newCount 13, and a transaction that sees 10
                                                // writes 13.
                                                currentData.setValue(count == null ? newCount : Long.valueOf(count.toString()) + Integer.valueOf(userLikes));
                                                return Transaction.success(currentData);
                                            }
                                            @Override
                                            public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot currentData) {
                                                if (firebaseError != null) {
                                                    Log.e(TAG, "Data could not be saved. " + firebaseError.getMessage());
                                                } else {
                                                    Log.e(TAG, "Data saved successfully.");
                                                    //Update SQLite
                                                    dbHelper.query("update records set userLikes = userLikes - " + DatabaseUtils.sqlEscapeString(userLikes) + " where serverId=" + DatabaseUtils.sqlEscapeString(serverId)).close();
                                                    Log.e(TAG, "userlikes--" + dbHelper.queryValue("SELECT userLikes FROM records WHERE serverId=" + DatabaseUtils.sqlEscapeString(serverId)));
                                                }
                                            }
                                        });
                                    }
                                }
                                @Override
                                public void onCancelled(FirebaseError firebaseError) {
                                }
                            });
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {Log.e(TAG, "Exception:" + e);}
    }
}
