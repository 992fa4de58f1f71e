package com.velvenex.seltetra.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/**
 * 
 * This is a layout that intercepts the back key before the IME and forwards it to the registered activity
 * 
 */
public class KeyboardInterceptLayout extends LinearLayout {

	private static Activity activityContext;

	public KeyboardInterceptLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardInterceptLayout(Context context) {
		super(context);
	}

	/**
	 * Call this with the Searchable Activity
	 */
	public static void setSearchActivity(Activity searchActivity) {
		activityContext = searchActivity;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (activityContext != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			KeyEvent.DispatcherState state = getKeyDispatcherState();
			if (state != null) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
					state.startTracking(event, this);
					return true;
				}
				else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && state.isTracking(event)) {
					activityContext.onBackPressed();
					return true;
				}
			}
		}

		return super.dispatchKeyEventPreIme(event);
	}

}
