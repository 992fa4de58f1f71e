package com.velvenex.seltetra.activities.manage.shoppinglist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.Meal;
import com.velvenex.seltetra.models.MealPlan;
import com.velvenex.seltetra.models.ShoppingItem;
import com.velvenex.seltetra.models.ShoppingList;
import com.velvenex.seltetra.models.UserData;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.views.DatePicker;
import com.seltetra.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * First page of the shopping tab: a start day within the plan and a span of one day, this week or
 * the next two weeks. A span is shown from its stored list, which is built from the stored meal
 * days' ingredients the first time it is asked for, once the span's missing days are fetched.
 */
public class DateSelectorFragment extends Fragment {

    /**
     * Day counts for the three spans; RelatedMealsFragment labels exactly 6 as this week and any
     * other span above one day as the next two weeks.
     */
    static final int ONE_DAY = 1;
    static final int THIS_WEEK = 6;
    private static final int NEXT_TWO_WEEKS = 13;

    private DatePicker mDatePicker;
    /**
     * Starts at today's midnight. setStartCalendar may run before onCreateView, and its value is
     * then given to the picker when it is made.
     */
    private Calendar mStartCalendar = ConverterHelper.setDateToMidnight(Calendar.getInstance());
    private int mNumberOfDays = ONE_DAY;
    private ProgressDialog pd;

    /**
     * Stores the meal days fetched for the span, as LoadingActivity does, then shows its list. A
     * failed fetch stays on the dates, so no list is kept without those days.
     */
    private final Handler mealPlanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                pd.dismiss();
                if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) {
                    DataProvider.setupPlanData(msg.getData().getString(CallResult.MESSAGE_JSON));
                    showStoredShoppingList();
                } else {
                    Toast.makeText(activity, R.string.loginbase_unableconnect, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.shoppinglist_date_selector_fragment, container, false);
        ((TextView) rootView.findViewById(R.id.tv_titleBar)).setText(R.string.shopping_title);

        UserData userData = AppModel.getInstance().getUserData();
        // The picker is bounded by the plan's start and end dates.
        mDatePicker = new DatePicker(getActivity(), (ViewGroup) rootView.findViewById(R.id.rl_startDate), userData.getStartDate(), userData.getEndDate());
        mDatePicker.setValue(mStartCalendar);

        View.OnClickListener spanClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                // Any view other than the first two buttons counts as the next two weeks.
                showShoppingList(id == R.id.bt_oneDay ? ONE_DAY : id == R.id.bt_thisWeek ? THIS_WEEK : NEXT_TWO_WEEKS);
            }
        };
        rootView.findViewById(R.id.bt_oneDay).setOnClickListener(spanClickListener);
        rootView.findViewById(R.id.bt_thisWeek).setOnClickListener(spanClickListener);
        rootView.findViewById(R.id.bt_nextTwoWeeks).setOnClickListener(spanClickListener);

        return rootView;
    }

    public Calendar getStartCalendar() {
        return mStartCalendar;
    }

    public int getNumberOfDays() {
        return mNumberOfDays;
    }

    /**
     * Keeps the start inside the plan: a day before the plan starts becomes its first day, a day
     * after it ends its last day.
     */
    public void setStartCalendar(Calendar startCalendar) {
        UserData userData = AppModel.getInstance().getUserData();
        // Compares full timestamps and moves the value to midnight only afterwards. So the end
        // date at noon stays the end date, and its midnight is kept.
        if (startCalendar.getTime().before(userData.getStartDate())) {
            startCalendar.setTime(userData.getStartDate());
        } else if (startCalendar.getTime().after(userData.getEndDate())) {
            startCalendar.setTime(userData.getEndDate());
        }
        mStartCalendar = ConverterHelper.setDateToMidnight(startCalendar);
        if (mDatePicker != null) {
            mDatePicker.setValue(mStartCalendar);
        }
    }

    private void showShoppingList(int numberOfDays) {
        // The picker's day is what counts when a span is tapped, replacing any earlier
        // setStartCalendar.
        mStartCalendar = ConverterHelper.setDateToMidnight(mDatePicker.getCal());
        mNumberOfDays = numberOfDays;

        UserData userData = AppModel.getInstance().getUserData();
        // A new plan drops every stored list, with the items moved on hand, and starts afresh.
        if (userData.doesShoppingListNeedReset()) {
            ShoppingList.clearAll();
            userData.setShoppingListNeedsReset(false);
            userData.save();
        }

        // A stored list is shown as it is even if some of its days have no stored meals. The fetch
        // happens only when there is no list yet.
        if (ShoppingList.getShoppingList(mStartCalendar.getTime(), mNumberOfDays) == null && hasMissingDays()) {
            // Not cancelable, so the dates stay blocked until the reply arrives.
            pd = ProgressDialog.show(getActivity(), "", SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, false);
            DataProvider.getMealPlan(mealPlanHandler, mStartCalendar.getTime(), getSpanDays());
        } else {
            showStoredShoppingList();
        }
    }

    private void showStoredShoppingList() {
        if (ShoppingList.getShoppingList(mStartCalendar.getTime(), mNumberOfDays) == null) {
            // Built only the first time, so items later moved between sides keep their places.
            buildShoppingList().save();
        }

        ((ShoppingListTabActivity) getActivity()).showShoppingListDetail(ShoppingList.getShoppingList(mStartCalendar.getTime(), mNumberOfDays));
    }

    /**
     * The span is the one ListDetailFragment's header shows: the start day alone for one day, else
     * through mNumberOfDays days after it.
     */
    private int getSpanDays() {
        // Worked numbers: ONE_DAY gives 1 day, THIS_WEEK (6) gives 7 days, NEXT_TWO_WEEKS (13)
        // gives 14 days.
        return mNumberOfDays == ONE_DAY ? 1 : mNumberOfDays + 1;
    }

    /** Whether a day of the span has no stored meal day, as the login reply stores only some. */
    private boolean hasMissingDays() {
        // Cloned so that walking the days does not move mStartCalendar.
        Calendar day = (Calendar) mStartCalendar.clone();
        for (int i = 0; i < getSpanDays(); i++, day.add(Calendar.DATE, 1)) {
            if (MealPlan.mealPlanForDate(day.getTime()) == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every ingredient of the meals stored for the span, once each, all still to purchase; days
     * with no stored meals, such as days after the plan ends, add nothing.
     */
    private ShoppingList buildShoppingList() {
        ArrayList<ShoppingItem> items = new ArrayList<ShoppingItem>();
        Calendar day = (Calendar) mStartCalendar.clone();
        for (int i = 0; i < getSpanDays(); i++) {
            MealPlan mealPlan = MealPlan.mealPlanForDate(day.getTime());
            if (mealPlan != null) {
                for (Meal meal : mealPlan.getMeals()) {
                    for (ShoppingItem item : meal.getOrderedRelatedShoppingItems()) {
                        // Relies on ShoppingItem equality and keeps the first appearance, in meal
                        // order.
                        if (!items.contains(item)) {
                            items.add(item);
                        }
                    }
                }
            }
            day.add(Calendar.DATE, 1);
        }
        // Stored under mNumberOfDays, not the span's day count, matching the lookups above.
        return new ShoppingList(mStartCalendar.getTime(), mNumberOfDays, items, new ArrayList<ShoppingItem>());
    }
}
