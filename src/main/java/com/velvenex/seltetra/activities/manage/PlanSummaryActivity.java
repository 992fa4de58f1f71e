/*
 * Shows the current plan as a list of its steps, with a header carrying the plan name and a footer
 * carrying the user's personal goal. onCreate reads the plan once from the AppModel singleton and
 * stores its step list in valuesArray, and the inner adapter reads that field directly for its row
 * count and row contents. The options menu offers an edit item that opens the update-plan screen
 * and closes this one. onStart and onStop open and close an analytics session around each visible
 * period.
 */
package com.velvenex.seltetra.activities.manage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.CustomTitleListActivity;
import com.seltetra.R;

import java.util.ArrayList;

public class PlanSummaryActivity extends CustomTitleListActivity {

	public static Intent intentWithContext(Context c) {
		return new Intent(c, PlanSummaryActivity.class);
	}
	private SummaryAdapter adapter;
	
	private ArrayList<Step> valuesArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Installs the screen layout under the shared custom title bar provided by
		// CustomTitleListActivity.
		addLayoutWithCustomTitle(R.layout.manage_plan_summary_expired_activity,
				null);

		AppModel model = AppModel.getInstance();
		Plan currentPlan = model.getPlan();

		ListView lv = getListView();
		View header = getLayoutInflater().inflate(
				R.layout.manage_plan_summary_expired_activity_header, null);
		// Header and footer are attached before setListAdapter, because older ListView versions
		// reject addHeaderView once an adapter is set.
		lv.addHeaderView(header);
		((TextView) findViewById(R.id.tv_headerTitle)).setText(R.string.update_plan_title);
		((TextView) findViewById(R.id.tv_titleBar) ).setText(R.string.my_plan);
		View footer = getLayoutInflater().inflate(
				R.layout.manage_plan_summary_activity_footer, null);
		lv.addFooterView(footer);
		// Must be assigned before the adapter is created and set, since SummaryAdapter.getCount
		// reads valuesArray as soon as the list asks for rows.
		this.valuesArray   = (ArrayList<Step>) currentPlan.getSteps();
		adapter = new SummaryAdapter(this);
		setListAdapter(adapter);

		TextView tv_planName = (TextView) header.findViewById(R.id.tv_stepName);
		tv_planName.setText(currentPlan.getPlanName(this));

		TextView tv_illGainDetail = (TextView) footer
				.findViewById(R.id.tv_illGainDetail);

		tv_illGainDetail.setText(AppModel.getInstance().getUserData()
				.getPersonalGoal());
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("view_plan_summary");

	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.plan_summary_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When the user clicks on the edit icon, take them to the update
		// plan activity
		if (item.getItemId() == R.id.edit_plan) {
			// The summary screen is finished as the update screen starts, so back navigation from
			// there does not return here.
			SKDYPApplication.beginActivityAndFinish(this,
					UpdatePlanActivity.intentWithContext(this));
		}
		// Returns true for every item, so the menu event is treated as handled even when it is not
		// the edit item.
		return true;
	}

	/**
	 * Adapter positions 0 to size-1 map one-to-one onto valuesArray; the ListView accounts for the
	 * added header and footer itself.
	 */
	public class SummaryAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;

		public SummaryAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			
		}
		public int getCount() {
			return valuesArray.size();
		}
		public Step getStep(int position) {
			return valuesArray.get(position);
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a fresh row on each call, then fills the question text from the step's localized
		 * title and the answer text from its string value.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View layout = mInflater.inflate(R.layout.list_item_plansummary,
					null);

			ViewHolder holder = new ViewHolder();

			holder.item_title = (TextView) layout
					.findViewById(R.id.item_stepQuestion);
			holder.item_one_liner = (TextView) layout
					.findViewById(R.id.item_stepAnswer);
			holder.holder = (LinearLayout)layout.findViewById(R.id.item_stepWrapper);
			layout.setTag(holder);

			Step thisPlanStep = getStep(position);
			holder.item_title
					.setText(thisPlanStep.getTitle(PlanSummaryActivity.this));
			holder.item_one_liner.setText(thisPlanStep.getStringValue());

			return layout;
		}

		class ViewHolder {
			TextView item_title;
			TextView item_one_liner;
			LinearLayout holder;
		}
	}
}
