/*
 * Gives tab screens a layout with an optional custom title bar whose label shows the screen's
 * title. It also sets the window to 32-bit RGBA format once attached. The start and stop overrides
 * only pass through to the superclass.
 */
package com.velvenex.seltetra.utils;

import android.app.TabActivity;
import android.graphics.PixelFormat;
import android.view.Window;
import android.widget.TextView;

import com.seltetra.R;

/**
 * 
 * @class CustomTitleTabActivity: 
 *  
 *        Base class for providing base custom title bar.
 *
 */

public abstract class CustomTitleTabActivity extends TabActivity {

	protected void addLayoutWithCustomTitle(int layout_id, String screenTitle)
	{
		// Android only accepts a window feature request before any content is set, so this call
		// must come before setContentView.
		boolean iscustomTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(layout_id);

		if (iscustomTitleSupported)
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
		
		TextView tv = (TextView) findViewById(R.id.lblScreenTitle);
		if (screenTitle != null)
			tv.setText(screenTitle);
	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
