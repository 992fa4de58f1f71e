/*
 * Shows the current step's choices as a list with a header and a footer, and uses the footer text
 * to give feedback on the weight plan. onCreate reads the step from SKDYPApplication, sends the
 * step's click handler, builds the list and then calls checkForCompletion. checkForCompletion
 * reads the plan from AppModel and the answers of other steps to choose a message, and for a
 * special-event plan it can also show an alert and clear the event date answer. The step's
 * completion handler runs on Back and on Done, but Done finishes the activity itself only when the
 * step has no such handler.
 */
package com.velvenex.seltetra.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.models.handlers.StepActionHandler;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.HandlerActivity;
import com.seltetra.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PickerActivity extends HandlerActivity {

	static public Intent intentWithContext(Context context) {
		return new Intent(context, PickerActivity.class);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The step is read first because the handler, the choices, the subheader text and
		// checkForCompletion all depend on it.
		currentStep = SKDYPApplication.getCurrentStep();
		// Passing null as the title leaves the title bar label as the layout sets it.
		addLayoutWithCustomTitle(R.layout.activities_picker_activity, null);
		StepActionHandler onClickHandler = currentStep.getHandler();
		// A step may have no click handler, and then nothing is sent.
		if (onClickHandler != null) {
			onClickHandler.sendMessage(this);
		}

		valuesArray = currentStep.getAnswer().getChoices();

		ListView lv = getListView();

		// add the header to the list
		View header = getLayoutInflater().inflate(
				R.layout.activities_picker_activity_header, null);
		// The header and footer are added as non-selectable, so tapping them never counts as
		// picking a choice, and both are added before setListAdapter.
		lv.addHeaderView(header, null, false);

		// add the footer to the list
		footer = (LinearLayout) getLayoutInflater().inflate(
				R.layout.activities_picker_activity_footer, null);
		lv.addFooterView(footer, null, false);

		TextView tv = (TextView) this.findViewById(R.id.tv_subheader);
		tv.setText(currentStep.getHeaderText(this));
		
		tv = (TextView) this.findViewById(R.id.tv_headerTitle);
		tv.setText(R.string.about_you);
		
		adapter = new StepAdapter(this);
		setListAdapter(adapter);
		
		// Runs after the footer is inflated because checkForCompletion writes into tv_footer_text.
		checkForCompletion();
	}

	@Override
	public void addLayoutWithCustomTitle(int layoutResID, String title) {

		// requestWindowFeature has to come before setContentView, or the platform throws; the
		// returned flag says whether the custom title can be installed.
		boolean iscustomTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(layoutResID);

		if (iscustomTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title_bar);
		}
		TextView tv = (TextView) this.findViewById(R.id.lblScreenTitle);
		// A null title leaves the label as it is.
		if (title != null)
			tv.setText(title);
	}

	public void onBackPressed() {
		// The completion handler is sent, and then the normal back behaviour follows whatever the
		// handler did.
		StepActionHandler completeHandler = currentStep.getOnCompleteHandler();
		if (completeHandler != null) {
			completeHandler.sendMessage(this);
		}
		super.onBackPressed();
	}

	/**
	 * Checks current weight minus weightLoss, together with height, against
	 * ConverterHelper.areValidWeightAndHeight. For example, a weight of 200 and a loss of 15 tests
	 * 185.0, since the subtraction is done in float.
	 */
	private boolean calculateBmi(float weightLoss) {
		return ConverterHelper.areValidWeightAndHeight(
				((Integer)Step.CURRENT_WEIGHT.getActualAnswer() - weightLoss),
				((Integer)Step.HEIGHT.getActualAnswer()));
	}

	/**
	 * Weight derived from the height answer alone; callers subtract it from current weight to get
	 * the loss needed.
	 */
	private float weightToAchieveBmi() {
		return ConverterHelper.weightToAchieveBmi((Integer)Step.HEIGHT.getActualAnswer());
	}

	private int oneTenth() {
		// The float result is truncated toward zero, so 18.7 becomes 18.
		return (int) ConverterHelper.oneTenthOfWeight((Integer)Step.CURRENT_WEIGHT.getAnswer().getActualValue());
	}

	private String getBmiMessage() {
		// The int target is widened to float for calculateBmi. If it passes, the message gets
		// ConverterHelper's day count for that target; if not, a fixed apology string is shown.
		int weightLoss = (Integer)Step.TARGET_WEIGHT_LOSS.getActualAnswer();
		if (calculateBmi(weightLoss)) {
			return String.format(
					getString(R.string.picker_daysmessage),
					ConverterHelper.getNumberOfDaysToLoseWeight((Integer)Step.TARGET_WEIGHT_LOSS.getActualAnswer()));
		} else {
			return getString(R.string.picker_sorry);
		}
	}

	private String getWeightLossMessage() {
		// The cast to int truncates the loss needed to reach the BMI weight, and the smaller of
		// that and one tenth of the weight is offered.
		int weightLossToAchieveBmi = (int) ((Integer) Step.CURRENT_WEIGHT.getAnswer().getActualValue()
				- weightToAchieveBmi());
		int minVal = Math.min(weightLossToAchieveBmi, oneTenth());
		// A minimum of 0 is shown as 1, and values below 2 take the singular label: 0 or 1 reads
		// as 1 lb, while 5 reads as 5 lbs.
		return String.format(getString(R.string.picker_losemessage),
				minVal == 0 ? 1 : minVal,
						minVal < 2 ? getString(R.string.picker_lb) : getString(R.string.picker_lbs));
	}

	protected void checkForCompletion(){
		Plan plan = AppModel.getInstance().getPlan();
		
		// Display subheader (footer) text for minimum weight loss and display valid weight & height values on client-side
		TextView tv_label = (TextView) findViewById(R.id.tv_footer_text);
		// Cleared first, so text from an earlier evaluation does not linger when no branch writes
		// a message.
		tv_label.setText("");
		
		if (plan == Plan.WEIGHT_GOAL) {
			// Missing or invalid weight and height show picker_weightheight. With no target yet
			// the suggested loss is shown; with a target, the day count or the apology.
			if(currentStep == Step.YOUR_GOAL_WEIGHT){			
				// Must provide Current Weight and Height
				if(Step.CURRENT_WEIGHT.isAnswered() && Step.HEIGHT.isAnswered()){
					if (!ConverterHelper.areValidWeightAndHeight(
							(Integer)Step.CURRENT_WEIGHT.getActualAnswer(), 
							(Integer)Step.HEIGHT.getActualAnswer())) {
						tv_label.setText(getString(R.string.picker_weightheight));
					}else if (!Step.TARGET_WEIGHT_LOSS.isAnswered()) {
						tv_label.setText(getWeightLossMessage());
					} else{
						tv_label.setText(getBmiMessage());
					}
				} else{
					tv_label.setText(getString(R.string.picker_weightheight));
				}
			}
		}else if(plan == Plan.SPECIAL_EVENT){
			if(currentStep == Step.YOUR_GOAL_EVENT){
				if(Step.CURRENT_WEIGHT.isAnswered() && Step.HEIGHT.isAnswered()){
					// With an event date, the whole days from now until that date drive the target
					// loss from ConverterHelper.calculateTargetWeightLoss.
					if(Step.EVENT_DATE.isAnswered()){
						String message = null;
						Calendar eventDate = Calendar.getInstance();
						eventDate.setTime((Date)Step.EVENT_DATE.getActualAnswer());
						int days = (int) ConverterHelper.daysBetween(
								Calendar.getInstance(), eventDate);
						float targetWeightLoss = ConverterHelper
						.calculateTargetWeightLoss(days);
						float weightLossToAchieveBmi = (Integer) Step.CURRENT_WEIGHT.getAnswer()
								.getActualValue() - weightToAchieveBmi();
						// A negative value means the current weight is already below the BMI
						// weight; that case shows the physician message and drops the date.
						if (weightLossToAchieveBmi >= 0) {
							// If the target reaches one tenth of body weight, or the reduced
							// weight fails the BMI check, an alert offers another date and the
							// chosen date is cleared, so the user must pick again.
							if (targetWeightLoss >= oneTenth()) {
								Calendar d = Calendar.getInstance();
								d.setTime(ConverterHelper
										.dateToSatisfyBothBmiAndWeightLoss(
												oneTenth(),
												weightLossToAchieveBmi));
								// The suggested date is moved one day past what ConverterHelper
								// returns.
								d.add(Calendar.DATE, 1);
								message = highWeightLossAlertMessage(d.getTime());

								Step.EVENT_DATE.clearAnswer();
							} else if (!calculateBmi(targetWeightLoss)) {
								Calendar d = Calendar.getInstance();
								d.setTime(ConverterHelper
										.dateToSatisfyBothBmiAndWeightLoss(
												oneTenth(),
												weightLossToAchieveBmi));
								d.add(Calendar.DATE, 1);
								message = bmiAlertMessage(d.getTime());

								Step.EVENT_DATE.clearAnswer();
							}
							if (message != null)
								showGenericAlert("Event date too far away",
										message);
							else {
								// Truncation would hide a small positive loss, so 0.4 is shown as
								// 1 lb and 2.7 as 2 lbs; a target of 0 or less writes no text.
								int twl = (int) targetWeightLoss;
								if (twl == 0 && targetWeightLoss > 0) {
									twl = 1;
								}
								if(twl > 0){
									tv_label.setText(String
											.format(getString(R.string.picker_weightlossmessage),
													twl,
													twl < 2 ? getString(R.string.picker_lb) : getString(R.string.picker_lbs)));
								}
							}
						} else {
							tv_label.setText(getString(R.string.picker_physicianmessage));
							Step.EVENT_DATE.clearAnswer();
						}
					}else{
						// Without an event date, only the validity of weight and height is
						// checked.
						if (!ConverterHelper.areValidWeightAndHeight(
								(Integer) Step.CURRENT_WEIGHT.getAnswer().getActualValue(),
								(Integer) Step.HEIGHT.getAnswer().getActualValue())) {
							tv_label.setText(getString(R.string.picker_physicianmessage));
						}
					}
				}
			}
		} else if(plan == Plan.MAINTAIN_WEIGHT){
			// For maintaining weight, only invalid weight and height on the full-stats step
			// produce a message.
			if(currentStep == Step.FULL_STATS){
				if(Step.CURRENT_WEIGHT.isAnswered() && Step.HEIGHT.isAnswered()){
					if (!ConverterHelper.areValidWeightAndHeight(
							(Integer)Step.CURRENT_WEIGHT.getActualAnswer(), 
							(Integer)Step.HEIGHT.getActualAnswer())) {
						tv_label.setText(getString(R.string.picker_physicianmessage));
					}
				}
			}
		}
	}

	/**
	 * Alert with a single OK button that only cancels the dialog, with no other effect.
	 */
	protected void showGenericAlert(String title, String msg) {
		int icon = android.R.drawable.ic_dialog_alert;
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setIcon(icon);
		alertbox.setTitle(title);
		alertbox.setMessage(msg);
		alertbox.setNegativeButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		alertbox.show();
	}

	private String bmiAlertMessage(Date date) {
		String message = getString(R.string.picker_bmimessage);
		// The date is written as the full month name, then the day and the year, in the default
		// locale, between two string resources.
		message += new SimpleDateFormat("MMMM d, yyyy").format(date);
		message += getString(R.string.picker_continue);
		return message;
	}

	private String highWeightLossAlertMessage(Date date) {
		String message = getString(R.string.picker_datemessage);
		message += new SimpleDateFormat("MMMM d, yyyy").format(date);
		message += getString(R.string.picker_continue);
		return message;
	}

	/**
	 * Does nothing, so this activity never opens a further picker.
	 */
	@Override
	public void startPickerActivity(Step option) {
		// NOP
	}

	@Override
	protected View.OnClickListener onDoneButtonClickListener() {

		// When the step has a completion handler, navigation is left to it; otherwise the activity
		// finishes through SKDYPApplication.
		return new View.OnClickListener() {
			public void onClick(View v) {

				StepActionHandler completeHandler = currentStep
						.getOnCompleteHandler();
				if (completeHandler != null) {
					completeHandler.sendMessage(PickerActivity.this);
				} else {
					SKDYPApplication.finishActivity(PickerActivity.this);
				}
			}
		};

	}

}
