/*
 * Builds Google Analytics trackers lazily and keeps one per TrackerName for the whole app process.
 */
package com.mivinex.houseelevation;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyApplication extends Application {
     
    // The following line should be changed to include the correct property id.
    private final String PROPERTY_ID = "UA-XXXXXXXX-X";
    public static int GENERAL_TRACKER = 0; 
     
     
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
     
     
    public HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
     
    public MyApplication() {
        super();
    }
    
    
       /**
        * The first request for a name creates a tracker for PROPERTY_ID and caches it;
        * synchronized keeps concurrent first calls from creating two trackers for one name.
        */
       public synchronized Tracker getTracker(TrackerName trackerId) {
         if (!mTrackers.containsKey(trackerId)) {
 
             GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
             Tracker t = analytics.newTracker(PROPERTY_ID);
             
             mTrackers.put(trackerId, t);
             
         }
         return mTrackers.get(trackerId);
    }
}
