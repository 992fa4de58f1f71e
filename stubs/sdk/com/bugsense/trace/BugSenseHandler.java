/*
 * Stand-in for the BugSense crash-reporting SDK (com.bugsense.trace.BugSenseHandler): only the
 * member the app calls. It logs the session start and sends nothing.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {
    private BugSenseHandler() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i("BugSenseHandler", "crash reporting session " + apiKey + " in " + context);
    }
}
