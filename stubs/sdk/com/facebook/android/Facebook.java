/*
 * Stand-in for the Facebook Android SDK's Facebook class, a sign-in and sharing service that is not
 * rebuilt here: only the members the app calls. It keeps the token and expiry it is given,
 * authorize signs in locally (a token, an expiry ahead) and dialog logs the action and its
 * parameters; both answer onComplete.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class Facebook {
    private static final String TAG = "Facebook";
    private static final long SESSION_LENGTH_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private final String mAppId;
    private String mAccessToken;
    private long mAccessExpires;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
        mAppId = appId;
    }

    /** A session is valid with a token whose expiry is unset (0) or still ahead. */
    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    /**
     * Unlike the SDK, which shows a sign-in dialog and answers later, this calls onComplete before
     * returning and never fails.
     */
    public void authorize(Activity activity, DialogListener listener) {
        mAccessToken = mAppId + "-" + UUID.randomUUID();
        mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH_MILLIS;
        Log.i(TAG, "signed in locally for " + activity);
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", String.valueOf(SESSION_LENGTH_MILLIS / 1000));
        listener.onComplete(values);
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Log.i(TAG, "dialog " + action + " " + parameters);
        listener.onComplete(new Bundle());
    }
}
