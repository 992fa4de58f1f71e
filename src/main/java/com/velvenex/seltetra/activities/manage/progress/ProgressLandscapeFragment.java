/*
 * Shows one seven-day window of a plan's daily entries on a chart and lets the user page through
 * the plan a week at a time. Each resume or week change calls refreshData, which shows a wait
 * dialog and asks DataProvider for the window's journals. journalsHandler saves what comes back,
 * and updateUI then reads the same seven days back and passes them to the chart view keyed by
 * date. currentCalendar marks the window's first day, and the paging methods keep the window
 * inside the plan's start and end dates. A tap on a chart cell inside the plan opens one of the
 * host activity's edit dialogs, and each dialog's callback redraws the chart.
 */
package com.velvenex.seltetra.activities.manage.progress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.DailyProgress;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.views.ProgressChartView;
import com.seltetra.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for displaying Weekly Summary Chart
 */
public class ProgressLandscapeFragment extends Fragment
{
	/**
	 * Receives the reply to getJournalsForRange. On success it saves each parsed entry. updateUI
	 * runs whether the load succeeded, failed or hit bad JSON, so the chart falls back to whatever
	 * entries were already stored. A JSONException ends the loop early, but entries saved before
	 * the bad one stay saved.
	 */
	private Handler journalsHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Activity activity = getActivity();

			// Touching the UI after the activity has gone or is finishing is skipped, because
			// getActivity and the views may no longer be usable.
			if (activity != null && !activity.isFinishing())
			{
				if (pd != null)
				{
					pd.dismiss();
				}

				if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) // success
				{
					try
					{
						// The reply is a JSON array string stored under CallResult.MESSAGE_JSON,
						// with one object per entry.
						JSONArray responseTree = new JSONArray(msg.getData().getString(CallResult.MESSAGE_JSON));

						for (int i = 0; i < responseTree.length(); i++)
						{
							JSONObject jsonNode = responseTree.getJSONObject(i);

							DailyProgress tempDP = DailyProgress.fromJSON(jsonNode);

							// fromJSON can return null for an object it cannot use, and such
							// objects are skipped.
							if (tempDP != null)
							{
								tempDP.save(); // always save over local data
							}
						}
					}
					catch (JSONException e)
					{ // unable to process response

					}
				}

				// update UI
				updateUI();
			}
		}
	};

	/**
	 * Draws the seven days and reports taps and swipes through the listener set in onCreateView.
	 */
	private ProgressChartView progressChartView;

	/** text view displays the chart title with the current month */
	private TextView currentDateChartText;
	/** button to show next week */
	private ImageButton increaseDateChartButton;
	/** button to show previous week */
	private ImageButton decreaseDateChartButton;

	/**
	 * Midnight of the window's first day. Every range in this class ends six days later, so it
	 * always spans seven days.
	 */
	private Calendar currentCalendar;
	/**
	 * The wait dialog from the latest refreshData call. The handler dismisses it.
	 */
	private ProgressDialog pd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.progress_progress_landscape_fragment, container, false);

		increaseDateChartButton = (ImageButton) rootView.findViewById(R.id.bt_increase_date_chart);
		increaseDateChartButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ProgressLandscapeFragment.this.nextWeek();
			}
		});

		decreaseDateChartButton = (ImageButton) rootView.findViewById(R.id.bt_decrease_date_chart);
		decreaseDateChartButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ProgressLandscapeFragment.this.previousWeek();
			}
		});

		// The host must be a ProgressTabActivity, because plan dates and the edit dialogs come
		// from it.
		final ProgressTabActivity activity = (ProgressTabActivity)getActivity();

		progressChartView = (ProgressChartView) rootView.findViewById(R.id.progressChartView);
		progressChartView.setProgressChartViewClickListener(new ProgressChartView.ProgressChartViewTouchListener()
		{

			@Override
			public void weightClicked(Date date, DailyProgress dailyProgress)
			{

				if (activity.isDateInPlan(date))
				{
					if (dailyProgress == null)
					{
						// A day with no entry gets a new entry for that date, with -1 in its three
						// numeric fields, so the dialog always has an object to edit.
						dailyProgress = new DailyProgress(-1, -1, -1, date);
					}
					activity.showWeightDialog(dailyProgress, new ProgressTabActivity.WeightDialogListener()
					{
						@Override
						public void onWeightSelected()
						{
							updateUI();
						}
					});
				}
			}

			@Override
			public void feelingClicked(Date date, DailyProgress dailyProgress)
			{
				if (activity.isDateInPlan(date))
				{
					if (dailyProgress == null)
					{
						dailyProgress = new DailyProgress(-1, -1, -1, date);
					}

					activity.showFeelingDialog(dailyProgress, new ProgressTabActivity.FeelingDialogListener()
					{
						@Override
						public void onFeelingSelected()
						{
							updateUI();
						}
					});
				}
			}

			@Override
			public void activityClicked(Date date, DailyProgress dailyProgress)
			{
				if (activity.isDateInPlan(date))
				{
					if (dailyProgress == null)
					{
						dailyProgress = new DailyProgress(-1, -1, -1, date);
					}
					activity.showActivityDialog(dailyProgress, new ProgressTabActivity.ActivityDialogListener()
					{
						@Override
						public void onActivitySelected()
						{
							updateUI();
						}
					});
				}
			}

			@Override
			public void swipeLeft()
			{
				// Tests the window's last day, the same test updateUI uses to show the next
				// button, so a swipe moves only when the button would be visible.
				Calendar cal = (Calendar)currentCalendar.clone();
				cal.add(Calendar.DATE, 6);

				if (activity.hasDateInPlanAfterDate(cal.getTime()))
				{
					nextWeek();
				}
			}

			@Override
			public void swipeRight()
			{
				// Mirrors the previous-button test in updateUI, which checks for plan dates before
				// the window's first day.
				if (activity.hasDateInPlanBeforeDate(currentCalendar.getTime()))
				{
					previousWeek();
				}
			}


		});

		currentDateChartText = (TextView) rootView.findViewById(R.id.date_label_chart);

		// By default the window ends today. For example, if today is the 10th, it spans the 4th to
		// the 10th, unless the plan starts later.
		currentCalendar = ConverterHelper.setDateToMidnight(Calendar.getInstance());
		currentCalendar.add(Calendar.DAY_OF_MONTH, -6);

		// if start date of plan is later than default,
		// start the chart at the plan's start date
		if (currentCalendar.getTime().before(activity.getPlanStartDate()))
		{
			currentCalendar.setTime(activity.getPlanStartDate());
		}

		return rootView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Each onStart opens an analytics session that the matching onStop closes.
		FlurryAgent.onStartSession(getActivity(), "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("view_progress_summary_graph");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Data is reloaded on every resume, so edits made elsewhere appear when the user returns.
		refreshData();
	}

	/**
	 * Switches chart to next week
	 */
	private void nextWeek()
	{
		// For example, a window starting on the 4th moves to the 11th–17th. If the plan ends on
		// the 14th, the check below pulls the window back to the 8th–14th, so its last day is the
		// plan's end.
		currentCalendar.add(Calendar.DAY_OF_MONTH, 7);

		ProgressTabActivity activity = (ProgressTabActivity)getActivity();

		Calendar cal = (Calendar)currentCalendar.clone();
		cal.add(Calendar.DATE, 6);

		if (cal.getTime().after(activity.getPlanEndDate()))
		{
			currentCalendar.setTime(activity.getPlanEndDate());
			currentCalendar.add(Calendar.DATE, -6);
		}

		refreshData();
	}

	/**
	 * Switches chart to previous week
	 */
	private void previousWeek()
	{
		currentCalendar.add(Calendar.DAY_OF_MONTH, -7);

		ProgressTabActivity activity = (ProgressTabActivity)getActivity();

		// Moving back seven days can pass the plan start. In that case the window starts on the
		// start date, so the week can overlap the one just shown.
		if (currentCalendar.getTime().before(activity.getPlanStartDate()))
		{
			currentCalendar.setTime(activity.getPlanStartDate());
		}
		refreshData();
	}

	/**
	 * Refresh data
	 */
	private void refreshData()
	{
		// The inclusive end date is six days after currentCalendar.
		Calendar endCal = (Calendar) currentCalendar.clone();
		endCal.add(Calendar.DAY_OF_MONTH, 6);

		// The dialog is indeterminate and cancelable. Each call replaces pd with a new dialog.
		pd = ProgressDialog.show(getActivity(), "",
				SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, true);
		DataProvider.getJournalsForRange(journalsHandler, currentCalendar.getTime(), endCal.getTime());
	}

	private void updateUI()
	{
		Calendar toDateCal = (Calendar)currentCalendar.clone();
		toDateCal.add(Calendar.DAY_OF_MONTH, 6);
		// Reads back the entries for the same seven days, including any the handler just saved.
		ArrayList<DailyProgress> dailyProgress = DataProvider.dailyProgressForRange(currentCalendar.getTime(), toDateCal.getTime());

		ProgressTabActivity activity = (ProgressTabActivity)getActivity();

		// update visible days for weight-feeling chart
		// 1 - show the next button
		if (activity.hasDateInPlanAfterDate(toDateCal.getTime()))
		{
			increaseDateChartButton.setVisibility(View.VISIBLE);
		}
		else
		{
			increaseDateChartButton.setVisibility(View.INVISIBLE);
		}

		// 2 - show the previous button
		if (activity.hasDateInPlanBeforeDate(currentCalendar.getTime()))
		{
			decreaseDateChartButton.setVisibility(View.VISIBLE);
		}
		else
		{
			decreaseDateChartButton.setVisibility(View.INVISIBLE);
		}

		// Entries are keyed by their date. If two entries share a date, the later one in the list
		// wins.
		HashMap<Date, DailyProgress> dateProgressMap = new HashMap<Date, DailyProgress>();
		for (DailyProgress dProgress : dailyProgress)
		{
			dateProgressMap.put(dProgress.getDate(), dProgress);
		}

		progressChartView.setData(currentCalendar, dateProgressMap, activity.getPlanEndCalendar());

		// Update Title dates
		updateTitleDates(currentCalendar);
		// The title names the month and year of the window's first day, so a week that spans two
		// months shows the earlier month.
		currentDateChartText.setText(Html.fromHtml(getString(R.string.progress_summary) + " "
				+ chartDateFormat.format(currentCalendar.getTime()) + "</b>"));

	}

	/**
	 * Labels the seven day columns in M/d form, one day apart. For example, a start of March 4
	 * gives 3/4 through 3/10. It needs getView to be non-null, so it must run only after
	 * onCreateView.
	 */
	private void updateTitleDates(Calendar c_startDate)
	{
		SimpleDateFormat mDateFormat = new SimpleDateFormat("M/d");
		Calendar c_currentDate = (Calendar)c_startDate.clone();

		TextView tv_dateLabel1 = (TextView)getView().findViewById(R.id.tv_dateLabel1);
		tv_dateLabel1.setText(mDateFormat.format(c_currentDate.getTime()));
		c_currentDate.add(Calendar.DATE, 1);
		TextView tv_dateLabel2 = (TextView)getView().findViewById(R.id.tv_dateLabel2);
		tv_dateLabel2.setText(mDateFormat.format(c_currentDate.getTime()));
		c_currentDate.add(Calendar.DATE, 1);
		TextView tv_dateLabel3 = (TextView)getView().findViewById(R.id.tv_dateLabel3);
		tv_dateLabel3.setText(mDateFormat.format(c_currentDate.getTime()));
		c_currentDate.add(Calendar.DATE, 1);
		TextView tv_dateLabel4 = (TextView)getView().findViewById(R.id.tv_dateLabel4);
		tv_dateLabel4.setText(mDateFormat.format(c_currentDate.getTime()));
		c_currentDate.add(Calendar.DATE, 1);
		TextView tv_dateLabel5 = (TextView)getView().findViewById(R.id.tv_dateLabel5);
		tv_dateLabel5.setText(mDateFormat.format(c_currentDate.getTime()));
		c_currentDate.add(Calendar.DATE, 1);
		TextView tv_dateLabel6 = (TextView)getView().findViewById(R.id.tv_dateLabel6);
		tv_dateLabel6.setText(mDateFormat.format(c_currentDate.getTime()));
		c_currentDate.add(Calendar.DATE, 1);
		TextView tv_dateLabel7 = (TextView)getView().findViewById(R.id.tv_dateLabel7);
		tv_dateLabel7.setText(mDateFormat.format(c_currentDate.getTime()));
		c_currentDate.add(Calendar.DATE, 1);

	}

	/**
	 * Full month name followed by the four-digit year, used only in the chart title.
	 */
	private final SimpleDateFormat chartDateFormat = new SimpleDateFormat("MMMM yyyy");

}
