/*
 * Lets the user choose one of DataProvider's plans, stores the choice in AppModel and moves on to
 * personalising it, logging the view and the click to Flurry. Each plan button's tag holds its
 * index into planArray as a string. Back logs out and opens login, unless the intent carries the
 * override extra.
 */
package com.velvenex.seltetra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.enums.Plan;
import com.seltetra.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlanSelectorActivity extends SKDYPBaseView {


	/**
	 * Intent extra key; when true, Back behaves normally instead of logging out.
	 */
	private static final String OVERRIDE_BACK_BUTTON = "override";
	/**
	 * Button tags index into this list, so its order must match the layout.
	 */
	private final ArrayList<Plan> planArray = (ArrayList<Plan>)DataProvider.getPlans();
	private boolean overrideBackButton = false;

	public static Intent intentWithContext(Context context) {
		return new Intent(context, PlanSelectorActivity.class);
	}

	public static Intent intentWithContextAndOverrideBackButton(Context context) {
		Intent intent = new Intent(context, PlanSelectorActivity.class);
		intent.putExtra(OVERRIDE_BACK_BUTTON, true);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addLayoutWithCustomTitle(
				R.layout.activities_plan_selector_activity, null);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getBoolean(OVERRIDE_BACK_BUTTON)) {
			overrideBackButton = true;
		} 
		// Header title
		TextView tv = (TextView) this.findViewById(R.id.tv_headerTitle);
		tv.setText(R.string.choose_plan_header);

		// Title Bar Text
		tv = (TextView) this.findViewById(R.id.tv_titleBar);
		tv.setText(R.string.choose_plan);
	}

	/**
	 * The Flurry session runs from onStart to onStop, and each start logs a view event.
	 */
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("view_plan_select");
	}
	
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public void onClickPlan(View v) {
		// The tag must be a decimal string: "2" selects planArray.get(2), and a non-numeric tag
		// throws NumberFormatException.
		startPersonalizePlanActivity(Integer.parseInt((String) v.getTag()));
	} 

	public void startPersonalizePlanActivity(int index) {
		// Choosing a plan that differs from the stored one resets AppModel data first, so answers
		// do not carry over. Picking the same plan keeps them.
		if(AppModel.getInstance().getPlan() != planArray.get(index))
			AppModel.getInstance().resetData(); 
		AppModel.getInstance().setPlan(planArray.get(index));
				
		Map<String, String> planParams = new HashMap<String, String>();
		// Logged after setPlan, so the id is read once the new plan is stored.
		planParams.put("meal_id", Plan.getCurrentPlanId());
		FlurryAgent.logEvent("event_click_plan_select", planParams);		
		
		SKDYPApplication.beginActivity(this,
				PersonalizePlanActivity.intentWithContext(this));
	}
	
	public void onBackPressed() {
		// Without the override, Back logs out and opens login with its own back override set.
		if(!overrideBackButton){
			AppModel.logout();
			SKDYPApplication.beginActivity(this, LoginActivity.intentWithContextAndOverrideBackButton(this));
		}else{
			super.onBackPressed();
		}
	}

}
