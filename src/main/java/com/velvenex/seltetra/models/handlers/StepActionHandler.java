/*
 * Base class for step handlers. sendMessage stores the context, then posts an empty message so
 * that handleMessage runs on this handler's thread.
 */
package com.velvenex.seltetra.models.handlers;

import android.content.Context;
import android.os.Handler;

public abstract class StepActionHandler extends Handler{

    private Context context;

    public Context getContext() {
        return context;
    }

    public void sendMessage(Context context){
        this.context = context;
        this.sendEmptyMessage(0);
    }
}
