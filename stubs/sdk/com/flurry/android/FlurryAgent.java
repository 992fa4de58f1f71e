/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): only the members the app
 * calls. It logs what it is given and sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "start session " + apiKey + " in " + context);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "end session in " + context);
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user " + userId);
    }
}
