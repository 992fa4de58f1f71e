/*
 * Static help screen for the shopping list: it inflates its layout with no custom title and sets
 * the title bar and header text from string resources. An analytics session is started with one
 * view event in onStart and ended in onStop.
 */
package com.velvenex.seltetra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.seltetra.R;

public class InfoShoppingListActivity extends SKDYPBaseView {
	public static Intent intentWithContext(Context context){
		// The launch intent has no extras, since the screen shows only fixed text.
		return new Intent(context, InfoShoppingListActivity.class);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addLayoutWithCustomTitle(R.layout.activities_info_shopping_list_activity, null);
		 		
		TextView tv= (TextView) findViewById(R.id.tv_titleBar);
        tv.setText(R.string.shopping_title);
        
        tv = (TextView) findViewById(R.id.tv_headerTitle);
        tv.setText(R.string.about_shopping);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("view_shoppinglist_info");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
