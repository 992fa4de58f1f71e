/*
 * Shows the meals planned for one selected day as a list, with a header holding the plan title and
 * day-back and day-forward buttons limited to the user's start and end dates. onCreate loads the
 * user data, sets the bounds, clamps the selected day and fills the list. populateAdapter asks the
 * Plan for that day's meals; when none come back it starts LoadingActivity for a result, and
 * onActivityResult then reads the MealPlan that LoadingActivity stored in AppModel. The day
 * buttons, the go-to-date dialog and a RESULT_OK return from MealActivity all go through updateUi,
 * and the selected day and its MealPlan are shared with other screens through the AppModel
 * singleton.
 */
package com.velvenex.seltetra.activities.manage;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.Meal;
import com.velvenex.seltetra.models.MealPlan;
import com.velvenex.seltetra.models.UserData;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.URLImageManager;
import com.velvenex.seltetra.views.DatePicker;
import com.seltetra.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends ListActivity {
    
    /** 
     * Public Static Methods 
     */
    
    public static Intent intentWithContext(Context context) {
        return new Intent(context, HomeActivity.class);
    }
    
    /**
     * Nested Classes
     */
    
    private class MealAdapter extends BaseAdapter {
        
        /**
         * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
         * lookups.
         */
        class ViewHolder {
            TextView item_title;
            TextView item_one_liner;
            ImageView item_image;
        }
        
        private final LayoutInflater mInflater;
        
        public MealAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
  
        @Override
        public int getCount() {
            // mealsArray stays null until populateAdapter runs with a plan, so a missing list
            // counts as zero rows instead of throwing.
            return (mealsArray != null) ? mealsArray.size() : 0;
        }
  
        @Override
        public Meal getItem(int position) {
            // Unlike getCount, this assumes mealsArray is set, which holds whenever getCount has
            // reported rows.
            return mealsArray.get(position);
        }
  
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            
            // A null convertView means there is no row to recycle, so a new row is inflated and
            // its holder attached; otherwise the holder stored earlier is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_for_meals, null);
                
                holder = new ViewHolder();
                holder.item_one_liner = (TextView) convertView.findViewById(R.id.item_one_liner);
                holder.item_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.item_image = (ImageView) convertView.findViewById(R.id.iv_meal);

                convertView.setTag(holder);
                
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            final Meal meal = getItem(position);
            
            // The title is parsed as HTML, so markup in it is rendered rather than shown as raw
            // text.
            holder.item_title.setText(Html.fromHtml(meal.getTitle()));
            holder.item_one_liner.setText(meal.getMealTimeTitle());
            
            // The thumbnail is keyed by the meal id in string form, and the tmp_load drawable is
            // passed in along with the target view.
            URLImageManager.getInstance().loadImageViewForMealThumbnailFromLocalResource(holder.item_image, Integer.toString(meal.getMealId()), 
                    HomeActivity.this.getResources().getDrawable(R.drawable.tmp_load), HomeActivity.this);
            
            // The listener is set again on every bind because a recycled row keeps its previous
            // listener. It reads mealsArray at click time, so it opens whatever meal sits at that
            // position then. Header rows don't shift this index, since the listener is on the row
            // and not on the ListView.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {            
                    startMealActivity(mealsArray.get(position));
                }
            });
            
           return convertView;
        }
    }
    
    /**
     * Member Fields
     */
    
    private static final int MEAL_ACTIVITY = 15;
    /**
     * Holds the meals of the selected day and is replaced by populateAdapter and by a successful
     * GET_MEAL_PLAN result; the adapter only sees a change after notifyDataSetChanged.
     */
    private ArrayList<Meal> mealsArray;
    private ProgressDialog pd;
    private TextView dateLabel;    
    /**
     * Starts as the present moment, which is what the expiry check in onCreate compares; only
     * later is it overwritten with the stored day.
     */
    private Calendar currentDate = Calendar.getInstance();
    /**
     * Both bounds keep the time of day of the user's end and start dates, or use the present
     * moment when a date is missing; refreshDateLabel compares neighbouring days against them.
     */
    private Calendar upperBound;
    private Calendar lowerBound;
    private ImageButton decreaseDate;
    private ImageButton increaseDate;
    private MealAdapter adapter;
    
    /**
     * Overrides
     */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_home_activity);
        UserData userData;
        AppModel appModel = AppModel.getInstance();
        userData = appModel.getUserData();
        
        // The fallback order is the user data already in AppModel, then the record with id 0, then
        // UserData.getInstance(). Whichever is found is stored back, so later
        // AppModel.getUserData() calls, such as the personal goal lookup below, see it.
        if (userData == null) {
            userData = UserData.getById(0L);
            if (userData == null) {
                userData = UserData.getInstance();
            }
            appModel.setUserData(userData);
        }
        
        Date startDate = userData.getStartDate();
        Date endDate = userData.getEndDate();
        
        lowerBound = Calendar.getInstance();
        lowerBound.setTime(startDate == null ? new Date() : startDate);
        
        upperBound = Calendar.getInstance();
        upperBound.setTime(endDate == null ? new Date() : endDate);
        
        // At this point currentDate still holds the present time, so the plan counts as expired
        // once now is past the end date.
        if(currentDate.after(upperBound)) {
            // immediate redirect to plan expired
            SKDYPApplication.beginActivityAndFinish(this, PlanExpiredActivity.intentWithContext(this));
        }
                
        // Header and footer are added before setListAdapter at the end of onCreate, because older
        // Android releases reject addHeaderView once an adapter is set. Passing false keeps both
        // from being selectable.
        ListView lv = getListView();
        View header = getLayoutInflater().inflate(R.layout.manage_home_activity_header, null);
        lv.addHeaderView(header, null, false);
        
        TextView planName = (TextView) header.findViewById(R.id.manage_plan_home_title);

        // Without a plan the title stays empty, as populateAdapter then shows no meals.
        if (AppModel.getInstance().getPlan() != null) {
            planName.setText(AppModel.getInstance().getPlan().getLongName(this));
        }
        
        decreaseDate = (ImageButton) header.findViewById(R.id.bt_decrease_date);
        decreaseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("event_home_click_datebackward");
                changeDateBy(-1);
            }
        });
        
        increaseDate = (ImageButton) header.findViewById(R.id.bt_increase_date);
        increaseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("event_home_click_dateforward");
                changeDateBy(1);
            }
        });
        
        View footer = getLayoutInflater().inflate(R.layout.blank_footer, null);
        lv.addFooterView(footer, null, false);
        
        dateLabel = (TextView) findViewById(R.id.date_label);
        
        currentDate.setTime(AppModel.getInstance().getCurrentDate());
        
        ConverterHelper.setDateToMidnight(currentDate);
        
        // Clamps the stored day. A day earlier than the start moves to the start. Otherwise any
        // day before the present moment, today included, becomes today at midnight, and a later
        // day is kept. For example, with the start on day 1, a stored day 3 viewed on day 5 shows
        // day 5, while a stored day 8 stays day 8.
        if(currentDate.before(lowerBound)) {
            currentDate.setTime(lowerBound.getTime());
            AppModel.getInstance().setCurrentDateForMeals(currentDate.getTime());
        }
        else if(currentDate.before(Calendar.getInstance())) {
            currentDate = ConverterHelper.setDateToMidnight(Calendar.getInstance());
            AppModel.getInstance().setCurrentDateForMeals(currentDate.getTime());
        }
                
        TextView tv_illGainDetail = (TextView) findViewById(R.id.tv_illGainDetail);
        
        // Relies on the user data placed into AppModel at the top; a missing goal shows as empty
        // text.
        String pGoal = AppModel.getInstance().getUserData().getPersonalGoal();
        if(pGoal == null) {
            pGoal = "";
        }
        tv_illGainDetail.setText(pGoal);
        
        // refreshDateLabel needs dateLabel and both date buttons assigned above. populateAdapter
        // may start LoadingActivity before the adapter exists, but that result only arrives after
        // onCreate has set the adapter.
        refreshDateLabel();
        
        populateAdapter();
        
        adapter = new MealAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("view_home");
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
    
    @Override
    protected void onResume() {
        // getParent() is cast to ManagePlanActivity, so this screen must run as a child activity
        // of ManagePlanActivity to show its info button.
        super.onResume();
 
        ((ManagePlanActivity) getParent()).showInfoButton();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        if (pd != null) {
            pd.dismiss();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // MEAL_ACTIVITY and LoadingActivity.GET_MEAL_PLAN are distinct request codes. Any result
        // other than RESULT_OK, such as RESULT_FAIL or a cancel, leaves the list as it is.
        if(requestCode == MEAL_ACTIVITY) {
            if(resultCode == Activity.RESULT_OK) {
                updateUi();
            }
        }
        else if(requestCode == LoadingActivity.GET_MEAL_PLAN) {
            if(resultCode == Activity.RESULT_OK) {
                currentDate = ConverterHelper.setDateToMidnight(currentDate);
                
                // Reads the plan LoadingActivity stored instead of calling populateAdapter, which
                // would start LoadingActivity again if the day still had no meals.
                MealPlan mealPlan = AppModel.getInstance().getCurrentMealPlan();
                mealsArray = (mealPlan != null) ? mealPlan.getMeals() : new ArrayList<Meal>();
                refreshDateLabel();
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.goto_date) {
            FlurryAgent.logEvent("event_home_menuitem_goto_date");
            showDatePickDialog();
        }
        else if(item.getItemId() == R.id.manage_plan) {
            FlurryAgent.logEvent("event_home_menuitem_updateplan");
            SKDYPApplication.beginActivity(this, UpdatePlanActivity.intentWithContext(this));
        }
        else if(item.getItemId() == R.id.my_plan) {
            FlurryAgent.logEvent("event_home_menuitem_aboutplan");
            SKDYPApplication.beginActivity(this, PlanSummaryActivity.intentWithContext(this));
        }
        
        // Returns true for every item, including ids not handled here.
        return true;
    }
    
    /**
     * Helper methods
     */
    
    private void showDatePickDialog() {
        
        View dialogView = getLayoutInflater().inflate(R.layout.date_dialog, null);       
        final Dialog dateDialog = new Dialog(this);
        // Window features must be requested before setContentView, which Android otherwise
        // rejects.
        dateDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dateDialog.setContentView(dialogView);
        
        RelativeLayout rl = (RelativeLayout) dateDialog.findViewById(R.id.date_container);
        
        UserData userData = AppModel.getInstance().getUserData();
        // The picker is built inside the dialog's date_container, limited to the user's start and
        // end dates, and starts at the selected day.
        final DatePicker datePicker = new DatePicker(this, rl, userData.getStartDate(), userData.getEndDate());
        datePicker.setValue(currentDate);
            
        Button bt = (Button) dialogView.findViewById(R.id.bt_ok);
        bt.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Only OK applies the chosen day; Cancel closes the dialog and leaves currentDate
                // untouched.
                HomeActivity.this.setDateFromDatePicker(datePicker.getValue());
                dateDialog.dismiss();
            }
        });
        
        Button bt1 = (Button) dialogView.findViewById(R.id.bt_cancel);
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dateDialog.dismiss();                
            }
        });
        
        dateDialog.setTitle(getString(R.string.home_gotodate));
        dateDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_dialog_left);
        dateDialog.show();
    }
    
    void startMealActivity(Meal meal) {
        Map<String, String> mealParams = new HashMap<String, String>();
        mealParams.put("meal_id", Integer.toString(meal.getMealId()));
        mealParams.put("meal_time", meal.getMealTimeTitle());
        FlurryAgent.logEvent("event_click_home_meal", mealParams);
        

        // The day is passed as the milliseconds of currentDate, which populateAdapter has set to
        // midnight. MEAL_ACTIVITY is the request code, so a RESULT_OK return rebuilds the list.
        SKDYPApplication.beginActivityForResult(this, MealActivity.intentWithContext(this, meal.getMealId(), meal.getMealTimeId(), currentDate.getTimeInMillis()), HomeActivity.MEAL_ACTIVITY);
    }
    
    private void populateAdapter() {

        // Normalises to midnight, so the lookup and any loading request use the day rather than a
        // time within it.
        currentDate = ConverterHelper.setDateToMidnight(currentDate);
        
        Plan plan = AppModel.getInstance().getPlan();
        
        // Without a plan, mealsArray is left unchanged (null on the first call), so the list shows
        // nothing.
        if(plan != null) {
           
            MealPlan mealPlan = plan.getMealsForDay(currentDate.getTime());
            AppModel.getInstance().setCurrentMealPlan(mealPlan);
            mealsArray = (mealPlan != null) ? mealPlan.getMeals() : new ArrayList<Meal>();
            // An empty or missing meal plan starts LoadingActivity. The day is formatted with
            // "MMMM d, y" in the default locale, and LoadingActivity turns that string back into a
            // Date with ConverterHelper.dateFromString.
            if(mealsArray.size() == 0) {
                SimpleDateFormat format = new SimpleDateFormat("MMMM d, y");
                SKDYPApplication.beginActivityForResult(this, LoadingActivity.intentWithContext(this, LoadingActivity.GET_MEAL_PLAN, format.format(currentDate.getTime())), LoadingActivity.GET_MEAL_PLAN);                
            }
        }
    }
    
    private void changeDateBy(int delta) {
        // Calendar.add carries over month and year ends, e.g. adding 1 to a month's last day gives
        // the next month's first day. The date bounds are kept only by refreshDateLabel hiding the
        // buttons.
        currentDate.add(Calendar.DATE, delta);
        updateUi();
    }
    
    /**
     * populateAdapter must run first, because it sets mealsArray and normalises currentDate before
     * the label is redrawn and the adapter reloads.
     */
    private void updateUi() {
        populateAdapter();
        refreshDateLabel();        
        adapter.notifyDataSetChanged();
    }
       
    private void setDateFromDatePicker(Date date) {
        currentDate.setTime(date);
        updateUi();
    }
    @Override
    public void onBackPressed() {
        SKDYPApplication.clearAllActivities();
        super.onBackPressed();
    }
    
    private void refreshDateLabel() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d");
        Date current = currentDate.getTime();
        // Also publishes the selected day to AppModel, so other screens read the same day; the
        // label shows the weekday, month name and day without a year.
        AppModel.getInstance().setCurrentDateForMeals(current);
        dateLabel.setText(dateFormat.format(current));
        
        Calendar tmpCalendar = Calendar.getInstance();
        tmpCalendar.setTime(current);
        
        // Forward hides when the next day would pass upperBound; adding -2 then moves the same
        // calendar to the previous day for the back check. For example, on day 10 at midnight with
        // an end of day 10 at 18:00, day 11 at midnight is after it, so forward disappears.
        tmpCalendar.add(Calendar.DATE, 1);
        if(tmpCalendar.after(upperBound)) {
            increaseDate.setVisibility(View.GONE);
        }
        else {
            increaseDate.setVisibility(View.VISIBLE);
        }

        tmpCalendar.add(Calendar.DATE, -2);
        
        if(tmpCalendar.before(lowerBound)) {
            decreaseDate.setVisibility(View.GONE);
        }
        else {
            decreaseDate.setVisibility(View.VISIBLE);
        }
    }
}
