/*
 * Shows one day's weight, feeling and activity journal entry in portrait, with arrow buttons and a
 * date picker that move the selected day within the plan, and three summary icons built from the
 * plan type and recent averages. The selected day is held in currentCalendar. refreshData shows
 * the locally stored entry at once, or a wait dialog if there is none, then asks DataProvider for
 * the journals three days either side. journalsHandler saves what comes back and shows the day's
 * entry again. Every display path ends in updateUI, and the entry dialogs belong to the hosting
 * ProgressTabActivity, whose callbacks call updateUI again.
 */
package com.velvenex.seltetra.activities.manage.progress;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.activities.manage.progress.ProgressTabActivity.ActivityDialogListener;
import com.velvenex.seltetra.activities.manage.progress.ProgressTabActivity.FeelingDialogListener;
import com.velvenex.seltetra.activities.manage.progress.ProgressTabActivity.WeightDialogListener;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.ActivityType;
import com.velvenex.seltetra.models.Answer;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.DailyProgress;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.views.DatePicker;
import com.seltetra.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class ProgressPortraitFragment extends Fragment {
	private ImageButton decreaseDate;
	/**
	 * Entry for currentCalendar. It is null when nothing is stored, and it is replaced by a blank
	 * entry the first time one of the three entry buttons is tapped.
	 */
	private DailyProgress currentDailyProgress;
	/**
	 * Selected day, kept at midnight. It is only created in onCreateView, so refreshData, updateUI
	 * and setDateBar depend on onCreateView having run first.
	 */
	private Calendar currentCalendar;
	private ImageButton increaseDate;
	/**
	 * Set by refreshData only when no local entry exists, and dismissed when the journal reply
	 * arrives.
	 */
	private ProgressDialog pd;
	
	/**
	 * Handles the reply to getJournalsForRange. The activity check skips all work once the
	 * fragment is detached or its activity is finishing, because getActivity() and the views would
	 * then be unusable. On success each JSON object becomes a DailyProgress and is saved. A
	 * JSONException is swallowed, so a bad reply keeps whatever was already stored.
	 */
	private Handler journalsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				if (pd != null)
					pd.dismiss();
				if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) {
					try {
						JSONArray jsonResultSet = new JSONArray(msg.getData().getString(CallResult.MESSAGE_JSON));
						for(int i = 0; i < jsonResultSet.length(); i++) {
							DailyProgress temp = DailyProgress.fromJSON(jsonResultSet.getJSONObject(i));
							if(temp != null)
								temp.save();
						}					
					} catch (JSONException e) { }
				}
				// Runs on success and failure alike and reads currentCalendar at reply time. If
				// the user has moved to another day meanwhile, that newer day is the one shown.
				ProgressPortraitFragment.this.setDailyProgress(DataProvider.dailyProgressForDate(currentCalendar.getTime()));
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.progress_progress_portrait_fragment, container, false);
		
		// Set up the header
		((TextView) rootView.findViewById(R.id.tv_titleBar)).setText(R.string.progress);
		((TextView) rootView.findViewById(R.id.tv_headerTitle)).setText(R.string.my_progress_title);
		TextView tv_headerSubtitle = (TextView)  rootView.findViewById(R.id.tv_headerSubtitle);
		tv_headerSubtitle.setVisibility(View.VISIBLE);
		tv_headerSubtitle.setText(R.string.my_progress_subtitle);
		
		increaseDate = (ImageButton) rootView.findViewById(R.id.bt_increase_date);
		// The arrows move one day at a time. setDateBar hides them at the edges of the plan.
		increaseDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeDate(1);
			}
		});
		decreaseDate = (ImageButton) rootView.findViewById(R.id.bt_decrease_date);
		decreaseDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeDate(-1);
			}
		});
		
		ImageView chartButton = (ImageView) rootView.findViewById(R.id.progressSummaryImage);
		chartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only requests landscape orientation; this fragment opens nothing itself.
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		});
		
		// Assumes the host is a ProgressTabActivity; any other host makes this cast throw when the
		// view is created.
		final ProgressTabActivity activity = (ProgressTabActivity)getActivity();
		
		View button = rootView.findViewById(R.id.bt_weight_view);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The blank entry for the selected date uses -1 for the first three values so the
				// dialog has an object to work on. updateUI shows values of zero or less as empty
				// text.
				if(currentDailyProgress == null)
					currentDailyProgress = new DailyProgress(-1,-1,-1, currentCalendar.getTime());
				// The listener gets no value back, so updateUI can only show a change that was
				// made on the object passed in here.
				activity.showWeightDialog(currentDailyProgress, new WeightDialogListener() {
					@Override
					public void onWeightSelected() {
						updateUI();
					}					
				});
			}			
		});
		
		button = rootView.findViewById(R.id.bt_feeling_view);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(currentDailyProgress == null)
					currentDailyProgress = new DailyProgress(-1,-1,-1, currentCalendar.getTime());
				activity.showFeelingDialog(currentDailyProgress, new FeelingDialogListener() {
					@Override
					public void onFeelingSelected() {
						updateUI();				
					}
				});
			}			
		});
		
		button = rootView.findViewById(R.id.bt_activity_view);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(currentDailyProgress == null)
					currentDailyProgress = new DailyProgress(-1,-1,-1, currentCalendar.getTime());
				activity.showActivityDialog(currentDailyProgress, new ActivityDialogListener() {
					@Override
					public void onActivitySelected() {
						updateUI();
					}
				});
			}			
		});

		// Starts on today at midnight. This must come before setDateBar, which formats this
		// calendar.
		currentCalendar = ConverterHelper.setDateToMidnight(Calendar.getInstance());
		setDateBar((TextView) rootView.findViewById(R.id.date_label));
		
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the go-to-date item does not
		// appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Opens an analytics session that onStop closes, so the two calls stay paired with the
		// fragment's visible lifetime.
		FlurryAgent.onStartSession(getActivity(), "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("view_progress_summary_portrait");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		/* Verify if we're seeing progress for the 1st time */
        refreshData();
		
		// refreshData runs on every resume, so returning to the screen reloads the selected day.
		final SKDYPApplication application = (SKDYPApplication) getActivity().getApplication();
		
		// The flag is set right after show, not when OK is tapped. The alert therefore appears
		// only once, even if the user leaves without tapping OK.
		if(!application.hasVisitedProgress()) {
			final AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getString(R.string.myprogress_alert_title));
			alertDialog.setMessage(getString(R.string.myprogress_alert_message));
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}});
			alertDialog.show();
			application.setHasVisitedProgress(true);
		}
		
	}
		
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		inflater.inflate(R.menu.my_progress_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.goto_date)
			showDatePickDialog();
		// Returns true for every item, including ones it does not handle.
		return true;
	}
	
	private void showDatePickDialog() {
		final ProgressTabActivity activity = ((ProgressTabActivity) getActivity());
		final View dialogView = activity.getLayoutInflater().inflate(R.layout.date_dialog, null);
		final Dialog dateDialog = new Dialog(activity);
		dateDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dateDialog.setContentView(dialogView);
		final RelativeLayout dateContainer = (RelativeLayout) dateDialog.findViewById(R.id.date_container);		
		// The picker is limited to the plan's start and end dates and opens on the current day.
		final DatePicker datePicker = new DatePicker(activity, dateContainer, activity.getPlanStartDate(), activity.getPlanEndDate());
		datePicker.setValue(currentCalendar);
		Button okButton = (Button) dialogView.findViewById(R.id.bt_ok);
		okButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// setCalendar moves this value to midnight and reloads, so the time part of the
				// chosen date does not matter.
				setCalendar(datePicker.getCal());
				dateDialog.dismiss();
			}
		});
		
		Button cancelButton = (Button) dialogView.findViewById(R.id.bt_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				dateDialog.dismiss();
			}
		});
		dateDialog.setTitle(getString(R.string.home_gotodate));
		dateDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_dialog_left);
		dateDialog.show();
	}
	
	private void setCalendar(Calendar calendar) {
		// The picker's calendar object itself becomes the current one. Later arrow taps then
		// change that same object.
		this.currentCalendar = calendar;
		ConverterHelper.setDateToMidnight(this.currentCalendar);
		refreshData();
	}
	
	private void changeDate(int v) {
		// Calendar.add carries over into the month and year. For example, Jan 31 plus 1 gives Feb
		// 1.
		currentCalendar.add(Calendar.DATE, v);
		refreshData();
	}

	private void refreshData() {
		// Stored data is shown straight away when present. The remote fetch below runs in both
		// cases.
		final DailyProgress dp = DataProvider.dailyProgressForDate(currentCalendar.getTime());
		if (dp != null) {
			setDailyProgress(dp);
		} else {
			// The dialog is indeterminate and can be cancelled. Cancelling only closes the dialog;
			// the request still completes and the handler still runs.
			pd = ProgressDialog.show(getActivity(), "", SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, true);
		}
        // A selected day of Mar 10 fetches Mar 7 to Mar 13, so the days one arrow tap away are
        // stored as well.
        Calendar start = (Calendar) currentCalendar.clone();
        start.add(Calendar.DATE, -3);
        Calendar end = (Calendar) currentCalendar.clone();
        end.add(Calendar.DATE, 3);
		DataProvider.getJournalsForRange(journalsHandler, start.getTime(), end.getTime());
	}	
	
	private void setDailyProgress(DailyProgress dp) {
		currentDailyProgress = dp;
		updateUI();
	}
	
	private void updateUI() {
		// Clears the three entry texts first, so values from the previously shown day do not
		// remain when the new entry lacks them.
		setDateBar((TextView) getView().findViewById(R.id.date_label));
		((TextView)getView().findViewById(R.id.bt_weight)).setText("");
		((TextView)getView().findViewById(R.id.bt_feeling)).setText("");
		((TextView)getView().findViewById(R.id.bt_activity)).setText("");
		
		// Zero means no average; setActivityIcon and setFeelingIcon then draw their inactive
		// icons.
		int avgActivity = 0, avgFeeling = 0;
		if(currentDailyProgress != null) {
			final TextView weightText = (TextView)getView().findViewById(R.id.bt_weight);
			if(currentDailyProgress.getWeight() > 0)
				weightText.setText(Integer.toString(currentDailyProgress.getWeight()) + " " + getString(R.string.picker_lbs));
			
			final TextView feelingText = (TextView)getView().findViewById(R.id.bt_feeling);
			if(currentDailyProgress.getFeeling() > 0)
				feelingText.setText(DailyProgress.getFeelingString(currentDailyProgress.getFeeling()));
			
			final TextView activityText = (TextView)getView().findViewById(R.id.bt_activity);
			if(currentDailyProgress.getActivity() > 0)
				activityText.setText(ActivityType.getById(currentDailyProgress.getActivity()).getProgressString());
			
			if(currentDailyProgress.getAvgActivity() > 0) {
				avgActivity = currentDailyProgress.getAvgActivity();
			}
			if(currentDailyProgress.getAvgFeeling() > 0) {
				avgFeeling = currentDailyProgress.getAvgFeeling();
			}
		}
		// If either average is missing, both are taken from the latest entry. For example,
		// avgActivity 3 with avgFeeling 0 has both replaced by lastEntry's values. If there is no
		// lastEntry, the missing one stays at zero.
		if(avgActivity == 0 || avgFeeling == 0) {
			final DailyProgress lastEntry = DataProvider.getLatestDailyProgress(currentCalendar.getTime(), true);
			if(lastEntry != null) {
				avgActivity = lastEntry.getAvgActivity();
				avgFeeling = lastEntry.getAvgFeeling();			
			}
		}
		setActivityIcon(avgActivity);
		setFeelingIcon(avgFeeling);
		setWeightIcon();
	}
	    
	private void setDateBar(TextView dateLabel) {
		// The pattern gives text such as "Tuesday, March 10" in the default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM dd");
		dateLabel.setText(dateFormat.format(currentCalendar.getTime()));
		
		final ProgressTabActivity activity = (ProgressTabActivity) getActivity(); 
		// INVISIBLE rather than GONE keeps the date bar's layout fixed when an arrow is hidden.
		increaseDate.setVisibility(activity.hasDateInPlanAfterDate(currentCalendar.getTime()) ? View.VISIBLE : View.INVISIBLE);
		decreaseDate.setVisibility(activity.hasDateInPlanBeforeDate(currentCalendar.getTime()) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Resets the value, text and background first. A plan with no case below keeps that cleared
	 * state.
	 */
	public void setWeightIcon() {
		final View background = getView().findViewById(R.id.summary_weight);
		TextView tvValue = (TextView) getView().findViewById(R.id.tv_weight_value);
		TextView tvCopy = (TextView) getView().findViewById(R.id.tv_weight_text);
		
		tvValue.setText("");
		tvCopy.setText("");
		background.setBackgroundResource(R.drawable.new_current_progress_icon);
		
		final Plan p = AppModel.getInstance().getPlan();
		final Calendar startCal = Calendar.getInstance();
		startCal.setTime(((ProgressTabActivity)getActivity()).getPlanStartDate());
		Long daysOnPlan;
		
		switch(p) {
		case SPECIAL_K_CHALLENGE: case MAINTAIN_WEIGHT:
			// Adds 1 so the day count starts at 1 rather than 0. If daysBetween returns 2 for Mar
			// 1 to Mar 3, Mar 3 shows as day 3.
			daysOnPlan = ConverterHelper.daysBetween(startCal, currentCalendar) + 1;
			tvValue.setText(Long.toString(daysOnPlan));
			tvCopy.setText("");
			break;
		case SPECIAL_EVENT:
			final Calendar endCal = Calendar.getInstance();
			endCal.setTime(((ProgressTabActivity)getActivity()).getPlanEndDate());
			// Days left is the total span minus the days elapsed. With start Mar 1, end Mar 31 and
			// current Mar 10, and daysBetween giving 30 and 9, it shows 21. Unlike the day counter
			// above, nothing is added here.
			daysOnPlan = ConverterHelper.daysBetween(startCal, currentCalendar);
			final long totalNumOfDays = ConverterHelper.daysBetween(startCal, endCal);
			final Integer daysLeftOnPlan = (int) (totalNumOfDays - daysOnPlan);
			tvValue.setText(daysLeftOnPlan.toString());
			tvCopy.setText(String.format(getString(R.string.myprogress_daysleft), totalNumOfDays));
			break;
		case WEIGHT_GOAL:

			// Uses the shown day's weight, or else the weight from getLatestDailyProgress called
			// with false.
			int weight = 0;
			if(currentDailyProgress != null)
				weight = currentDailyProgress.getWeight();
			if(weight <= 0) {
				final DailyProgress lastEntry = DataProvider.getLatestDailyProgress(currentCalendar.getTime(), false);
				if(lastEntry != null)
					weight = lastEntry.getWeight();
			}			
			if(weight > 0) {
				final Answer answer = Step.CURRENT_WEIGHT.getAnswer();
				Integer startWeight = 0, goalWeight = 0;
				if(answer != null)
					startWeight = Integer.valueOf(answer.getStepValue());
				// A start of 180 and current 172 gives 8. A weight gain gives a negative number.
				final Integer weightLost = startWeight - weight;
				tvCopy.setOnClickListener(null);
				tvCopy.setTextColor(0xFF4D4D49);
				tvValue.setText(weightLost.toString());
				tvCopy.setText(getString(R.string.myprogress_lbslost));
			} else {
				// With no weight anywhere, the icon goes inactive and both texts stay empty.
				background.setBackgroundResource(R.drawable.icon_weight_inactive);				
			}
			break;
		}			
	}
	
	public void setFeelingIcon(int value) {
		final View background = getView().findViewById(R.id.summary_feeling);
		TextView tvValue = (TextView) getView().findViewById(R.id.tv_feeling_value);
		// Any value except zero shows the active icon, including values below zero.
		if(value != 0) {
			background.setBackgroundResource(R.drawable.new_feelings_icon);
			tvValue.setText(DailyProgress.getFeelingString(value));
		
			int count = 0;
			Calendar temp;
			// The window is the current day and the six days before it, seven days in all. The
			// count is of entries whose feeling equals the shown average.
			temp = (Calendar) currentCalendar.clone();
			temp.add(Calendar.DATE, -6);
			final ArrayList<DailyProgress> journalEntries = DataProvider.dailyProgressForRange(temp.getTime(), currentCalendar.getTime());
			for(DailyProgress dp : journalEntries) {
				if(dp.getFeeling() == value)
					count++;
			}
			
			final Calendar startCal = Calendar.getInstance();
			startCal.setTime(((ProgressTabActivity)getActivity()).getPlanStartDate());
			Long planDays = ConverterHelper.daysBetween(startCal, currentCalendar);
			// Caps the period at 7 days, otherwise uses the days elapsed plus 1. For example, 2
			// days into the plan gives 3.
			planDays = planDays >= 7 ? 7 : planDays + 1;
			final StringBuilder sb = new StringBuilder();
			sb.append(count);
			sb.append(count > 1 ? getString(R.string.myprogress_times) : getString(R.string.myprogress_time));
			sb.append(getString(R.string.myprogress_inthelast));
			sb.append(planDays);
			sb.append(planDays > 1 ? getString(R.string.myprogress_days) : getString(R.string.myprogress_day));
		} else {
			background.setBackgroundResource(R.drawable.icon_feeling_inactive);
			tvValue.setText("");
		}
	}
	
	public void setActivityIcon(int value) {
		final View background = getView().findViewById(R.id.summary_activity);
		TextView tvValue = (TextView) getView().findViewById(R.id.tv_activity_value);
		// A value that is not zero is passed to ActivityType.getById, and its result is used
		// without a null check.
		if(value != 0) {
			background.setBackgroundResource(R.drawable.new_exercise_icon);
			tvValue.setText(ActivityType.getById(value).getProgressString());
		} else {
			background.setBackgroundResource(R.drawable.icon_activity_inactive);
			tvValue.setText("");			
		}
	}
}
