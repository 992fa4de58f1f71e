/*
 * Shows the expired plan's summary as a list, all read from the AppModel singleton: a header with
 * the plan name, one row per step of the current plan with its title and value, and a footer with
 * the user's personal goal. startPlanPressed opens the plan selector, and back clears every
 * activity and goes to login.
 */
package com.velvenex.seltetra.activities.manage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.activities.LoginActivity;
import com.velvenex.seltetra.activities.PlanSelectorActivity;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.CustomTitleListActivity;
import com.seltetra.R;

import java.util.ArrayList;

public class PlanExpiredActivity extends CustomTitleListActivity {

  /**
   * Resolved once, when the class is loaded, from the application context.
   */
  private static final String TITLE = SKDYPApplication.getAppContext().getResources().getString(R.string.your_plan);
  private ArrayList<Step> valuesArray;
  private SummaryAdapter adapter;

  public static Intent intentWithContext(Context context) {
    Intent intent = new Intent(context, PlanExpiredActivity.class);

    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addLayoutWithCustomTitle(R.layout.manage_plan_summary_expired_activity, TITLE);
    AppModel model = AppModel.getInstance();
    Plan currentPlan = model.getPlan();

    // INCLUDES HEADER AND FOOTER FOR THE ACTIVITY
    ListView lv = getListView();
    View header = getLayoutInflater().inflate(R.layout.manage_plan_summary_expired_activity_header, null);
    lv.addHeaderView(header);
    TextView headerTitle = (TextView) findViewById(R.id.tv_headerTitle);
    headerTitle.setText(R.string.plan_expired);

    // Title bar text
    TextView title = (TextView) findViewById(R.id.tv_titleBar);
    title.setText(R.string.your_plan);


    View footer = getLayoutInflater().inflate(R.layout.manage_plan_expired_activity_footer, null);
    lv.addFooterView(footer);
    // The adapter reads this field for its count and rows, so it is set before setListAdapter; the
    // cast assumes getSteps returns an ArrayList.
    valuesArray = (ArrayList<Step>) currentPlan.getSteps();
    adapter = new SummaryAdapter(this);

    setListAdapter(adapter);

    TextView tv_stepName = (TextView) header.findViewById(R.id.tv_stepName);
    tv_stepName.setText(currentPlan.getPlanName(this));

    TextView tv_curlyText = (TextView) footer.findViewById(R.id.tv_curlyText);
    tv_curlyText.setText(model.getUserData().getPersonalGoal());
  }

  @Override
  public void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    FlurryAgent.logEvent("view_plan_expired");
  }

  @Override
  public void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

  /**
   * Takes a View, so it can serve as a click handler; it opens the plan selector with its
   * back-button override.
   */
  public void startPlanPressed(View v) {
      SKDYPApplication.beginActivity(this, PlanSelectorActivity.intentWithContextAndOverrideBackButton(this));
  }

  @Override
  public void onBackPressed() {

    // Replaces the default back action: every activity is cleared through the application, then
    // login starts and this screen finishes.
    SKDYPApplication.clearAllActivities();

    SKDYPApplication.beginActivityAndFinish(this, LoginActivity.intentWithContextAndOverrideBackButton(this));
  }

  public class SummaryAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;

    public SummaryAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return valuesArray.size();
    }

    /**
     * Always null; rows read their data through getStep instead.
     */
    @Override
    public Object getItem(int position) {
      return null;
    }

    public Step getStep(int position) {
      return valuesArray.get(position);
    }

    @Override
    public long getItemId(int position) {
      // For example, position 3 gives id 2, and position 0 gives -1.
      return position - 1; // -1 for the header
    }

		/**
		 * Show the {@link Step}s from the plan on the screen.
		 */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A new row is inflated on every call and convertView is not reused; ListView offsets
      // positions past the header, so position indexes valuesArray directly.
      convertView = mInflater.inflate(R.layout.list_item_plansummary, null);

      ViewHolder holder = new ViewHolder();

      holder.item_title = (TextView) convertView.findViewById(R.id.item_stepQuestion);
      holder.item_one_liner = (TextView) convertView.findViewById(R.id.item_stepAnswer);
      holder.holder = (LinearLayout) convertView.findViewById(R.id.item_stepWrapper);

      convertView.setTag(holder);

      Step step = getStep(position);

      holder.item_title.setText(step.getTitle(PlanExpiredActivity.this));
      holder.item_one_liner.setText(step.getStringValue());

      return convertView;
    }

    class ViewHolder {
      TextView item_title;
      TextView item_one_liner;
      LinearLayout holder;
    }
  }
}
