/*
 * Stand-in for the Android analytics tracker library and its analytics server, which can't be had
 * here. It keeps the session's account, the product and version and the custom variables, and
 * writes each page view and event as one hit line to the Android log under the tag
 * "GoogleAnalyticsTracker". It sends nothing over any network.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private final Map<Integer, String> customVars = new TreeMap<>();
    private String accountId;
    private String product;

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void setProductVersion(String product, String version) {
        this.product = product + "/" + version;
    }

    /**
     * dispatchPeriod and context are ignored here, whereas the real tracker uses the period to
     * send stored hits on a schedule.
     */
    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
    }

    public void trackPageView(String path) {
        hit("pageview " + path);
    }

    public void trackEvent(String category, String action, String label, int value) {
        hit(String.format("event %s %s %s %d", category, action, label, value));
    }

    public void setCustomVar(int index, String name, String value) {
        customVars.put(index, name + ":" + value);
    }

    public void setCustomVar(int index, String name, String value, int scope) {
        customVars.put(index, name + ":" + value + " scope " + scope);
    }

    public void stopSession() {
        accountId = null;
        product = null;
        customVars.clear();
    }

    private void hit(String fields) {
        Log.i("GoogleAnalyticsTracker", accountId + " " + product + " " + fields + " " + customVars);
    }
}
