/*
 * Forwards broadcasts with one of three tracking actions to ReportingService in the same package,
 * copying the whole intent so its extras reach the service; other actions are only logged.
 */
package com.garridex.ostracking;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("EventReceiver", "received intent "+intent);
        if (canHandleAction(intent.getAction())) {
            // The copy keeps action and extras, and only the target component changes.
            Intent serviceIntent = new Intent(intent);
            serviceIntent.setComponent(new ComponentName(context, ReportingService.class));
            context.startService(serviceIntent);
        }
    }
    
    private boolean canHandleAction(String action) {
        return "com.garridex.ostracking.ACTION_TRACK_EVENT".equals(action)
            || "com.garridex.ostracking.ACTION_TRACK_PAGEVIEW".equals(action)
            || "com.garridex.ostracking.ACTION_SET_CUSTOM_VAR".equals(action);
    }
}
