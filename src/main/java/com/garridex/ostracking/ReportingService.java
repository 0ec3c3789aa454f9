/*
 * Runs a Google Analytics session for the life of the service. onCreate reads the product name, OS
 * release and account ID from AccountValues and starts the tracker. Each start command then
 * records a page view or an event, or sets a custom variable, depending on its action. onDestroy
 * stops the session. Intents missing required extras are dropped without error.
 */
package com.garridex.ostracking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ReportingService extends Service 
{
    /**
     * Set in onCreate, which the platform runs before any onStartCommand, so the handlers use it
     * without a null check.
     */
    private GoogleAnalyticsTracker tracker;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        AccountValues values = new AccountValues(this);
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setProductVersion(values.getProductName(), values.getProductVersion());
        tracker.startNewSession(values.getAccountID(), 60, this); // Init GA, 60 seconds period saving data.
        Log.i("ReportingService", "Starting session with account "+values.getAccountID());
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Log.i("ReportingService", "onDestroy");
        tracker.stopSession();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // The null check keeps getAction from being called on a missing intent.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.garridex.ostracking.ACTION_TRACK_PAGEVIEW".equals(action)) {
                trackPageView(intent);
            } else if ("com.garridex.ostracking.ACTION_TRACK_EVENT".equals(action)) {
                trackEvent(intent);
            } else if ("com.garridex.ostracking.ACTION_SET_CUSTOM_VAR".equals(action)) {
                setCustomVariable(intent);
            }
        }
        // If the process is killed, the system does not restart the service to redeliver work.
        return START_NOT_STICKY;
    }
    
    private void trackPageView(Intent intent) {
        String path = intent.getStringExtra("com.garridex.ostracking.EXTRA_PAGEVIEW");
        if (path != null) {
            tracker.trackPageView(path);
            Log.i("ReportingService", String.format("trackPageView(%s)", path));
        }
    }
    
    private void trackEvent(Intent intent) {
        String category = intent.getStringExtra("com.garridex.ostracking.EXTRA_EVENT_CATEGORY");
        String action = intent.getStringExtra("com.garridex.ostracking.EXTRA_EVENT_ACTION");
        String label = intent.getStringExtra("com.garridex.ostracking.EXTRA_EVENT_LABEL");
        // A missing value extra is reported as 0. Only category, action and label are required.
        int value = intent.getIntExtra("com.garridex.ostracking.EXTRA_EVENT_VALUE", 0);
        
        if (category != null && action != null && label != null) {
            tracker.trackEvent(category, action, label, value);
            Log.i("ReportingService", String.format("trackEvent(%s, %s, %s, %d)", category, action, label, value));
        }
    }
    
    private void setCustomVariable(Intent intent) {
        // Both int extras default to -1 when absent. The index must be 1 to 5, and a scope of -1
        // selects the three-argument call, which leaves scope to the tracker. For example, index 3
        // with no scope extra calls setCustomVar(3, name, value).
        int index = intent.getIntExtra("com.garridex.ostracking.EXTRA_VARIABLE_INDEX", -1);
        String name = intent.getStringExtra("com.garridex.ostracking.EXTRA_VARIABLE_NAME");
        String value = intent.getStringExtra("com.garridex.ostracking.EXTRA_VARIABLE_VALUE");
        int scope = intent.getIntExtra("com.garridex.ostracking.EXTRA_VARIABLE_SCOPE", -1);
        
        if (index >= 1 && index <= 5 && name != null && value != null) {
            if (scope == -1) {
                tracker.setCustomVar(index, name, value);
                Log.i("ReportingService", String.format("setCustomVar(%d, %s, %s)", index, name, value));
            } else {
                tracker.setCustomVar(index, name, value, scope);
                Log.i("ReportingService", String.format("setCustomVar(%d, %s, %s, %d)", index, name, value, scope));
            }
        }
    }
}
