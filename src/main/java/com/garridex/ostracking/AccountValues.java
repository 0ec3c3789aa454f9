package com.garridex.ostracking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * Entries in ACCOUNT_URLS and ACCOUNT_IDS are matched by position, so both arrays must keep the
 * same order and length.
 */
public class AccountValues {
    public static final String[] ACCOUNT_URLS = new String[] {
        "dev.service.example",
        "qa.service.example",
        "service.example",
    };
    
    private static final String[] ACCOUNT_IDS = new String[] {
        "UA-0000000-1",
        "UA-0000000-2",
        "UA-0000000-3",
    };
    
    private Context context;
    private SharedPreferences pref;
    private Intent serviceIntent;
    
    public AccountValues(Context context) {
        try {
            // Preferences are read through the com.garridex.ostracking package context so every caller
            // shares its "KoboAnalytics" store. If that package context cannot be made, the
            // caller's own store is used instead.
            this.context = context.createPackageContext("com.garridex.ostracking", 0);
        } catch (Exception ex) {
            Log.e("AccountValues", "Could not create shared context", ex);
            this.context = context;
        }    
        pref = this.context.getSharedPreferences("KoboAnalytics", Context.MODE_PRIVATE);
        serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("com.garridex.ostracking", "com.garridex.ostracking.ReportingService"));
    }
    
    public String getProductName() {
        return Build.PRODUCT
            + "/" 
            + Build.DEVICE;
    }
    
    public String getProductVersion() {        
        return Build.VERSION.RELEASE;
    }
    
    /**
     * Returns the account for Google Analytics
     */
    public String getAccountID() {
        return ACCOUNT_IDS[getAccountIndex()];
    }
    
    /**
     * Returns the index for the account ID/URL lists.
     */
    public int getAccountIndex() {
        // Without a stored "AccountID", "user" builds use index 2 and every other build type uses
        // index 0.
        int def = 0;
        if (Build.TYPE.equals("user"))
            def = 2;

        return pref.getInt("AccountID", def);
    }
}
