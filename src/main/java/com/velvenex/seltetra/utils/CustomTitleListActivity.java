package com.velvenex.seltetra.utils;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.view.Window;
import android.widget.TextView;

import com.seltetra.R;

/**
 * 
 * @class CustomTitleListActivity:
 * 
 *        Base list activity with the custom title bar and a progress dialog for service calls.
 */
public abstract class CustomTitleListActivity extends ListActivity {

	protected ProgressDialog pd;

	protected void addLayoutWithCustomTitle(int layout_id, String screenTitle) {
		// Window features must be requested before setContentView.
		boolean iscustomTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(layout_id);

		// When the feature is refused, title_bar is not used. lblScreenTitle must then be in
		// layout_id itself, or findViewById returns null.
		if (iscustomTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}

		// A null title keeps the layout's own text.
		TextView tv = (TextView) findViewById(R.id.lblScreenTitle);
		if (screenTitle != null)
			tv.setText(screenTitle);
	}
}
