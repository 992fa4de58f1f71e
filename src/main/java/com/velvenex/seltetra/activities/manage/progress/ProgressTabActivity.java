/*
 * Hosts the progress tab, which limits logging to the user's plan window and edits one day's
 * weight, feeling and activity through pop-up dialogs. The constructor fixes the window's bounds:
 * the lower bound is the plan start, and the upper bound is today or the plan start, whichever is
 * later. Each dialog writes into the DailyProgress it is given and then hands it to
 * saveDailyProgress. That method always stores the record locally, and it sends it to the journal
 * service only once all three values are set. The reply arrives on saveHandler, which adds the
 * returned averages to the record stored in mCurrentlySavingDailyProgress. If the call fails,
 * showErrorMessage lets the user retry that same record.
 */
package com.velvenex.seltetra.activities.manage.progress;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.DYPMessage;
import com.velvenex.seltetra.models.DailyProgress;
import com.velvenex.seltetra.models.UserData;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.ListRadioGroup;
import com.velvenex.seltetra.views.WeightPicker;
import com.seltetra.R;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressTabActivity extends FragmentActivity {
	
    /**
     * Callers pass an implementation to be told after the weight is saved and the dialog is about
     * to close.
     */
    public interface WeightDialogListener {
    	public void onWeightSelected();
    }
    
    public interface FeelingDialogListener {
    	public void onFeelingSelected();
    }
    
    public interface ActivityDialogListener {
    	public void onActivitySelected();
    }
    
	public static Intent intentWithContext(Context context) {
        return new Intent(context, ProgressTabActivity.class);
	}


    private ProgressDialog progressDialog; 
    
    /**
     * Both the feeling and the activity dialogs use this group, and each clears it before adding
     * its own buttons.
     */
    private ListRadioGroup radioGroup;
    
    /**
     * Holds the record being saved, because saveHandler and the retry dialog both read it after
     * saveDailyProgress has returned.
     */
    private DailyProgress mCurrentlySavingDailyProgress;
    
    /**
     * Set to today at midnight in the constructor and compared with lowerBoundDate in onResume.
     */
    private Calendar cal = Calendar.getInstance();
    private Calendar lowerBoundDate;
    private Calendar upperBoundDate;
    
    /**
     * Receives the result of DataProvider.updateJournal on the UI thread. It dismisses the
     * progress dialog first, so the dialog must already exist, which saveDailyProgress_ ensures.
     * On success it copies the mood and activity averages from the reply JSON into the current
     * record and saves it again. Any failure or unparseable JSON shows the retry dialog.
     */
    private Handler saveHandler = new Handler() {		
        @Override
        public void handleMessage(Message msg) {
        	progressDialog.dismiss();
        	
	    	if(msg.what == DataProvider.DATA_LOAD_SUCCEEDED){
	        	try {
					final JSONObject json = new JSONObject(msg.getData().getString(CallResult.MESSAGE_JSON));
					// optInt yields 0 when the key is absent, so a reply without averages resets
					// them to 0 and does not fail.
					mCurrentlySavingDailyProgress.setAvgFeeling(json.optInt(DailyProgress.JSON_GEN_MOOD));
					mCurrentlySavingDailyProgress.setAvgActivity(json.optInt(DailyProgress.JSON_GEN_ACT));
					mCurrentlySavingDailyProgress.save();
					Toast.makeText(ProgressTabActivity.this, getString(R.string.myprogress_journalsaved), Toast.LENGTH_LONG).show();
	        	} catch (JSONException e) {
					e.printStackTrace();
					showErrorMessage();
				}
	     				
	    	}else{
	    		showErrorMessage();
	    	}	    	
        }
    };
    
    
    /**
     * Reads the user's plan start at construction time, so AppModel must already hold UserData
     * with a start date before this activity is created.
     */
    public ProgressTabActivity() {
		super();
		
		ConverterHelper.setDateToMidnight(cal);
		
		lowerBoundDate = (Calendar) cal.clone();
		upperBoundDate = (Calendar) cal.clone();

		Calendar currentSystemDate = ConverterHelper.setDateToMidnight(Calendar.getInstance());
		UserData userData = AppModel.getInstance().getUserData();
		Calendar planStartDate = Calendar.getInstance();
		planStartDate.setTime(userData.getStartDate());
		
		// data can be logged up to today, or up to the plan start date
		// if the plan has not started yet
		upperBoundDate = currentSystemDate.after(planStartDate) ? currentSystemDate
				: planStartDate;

		lowerBoundDate.setTime(userData.getStartDate());
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set up views
        
        setContentView(R.layout.progress_progress_tab_activity);
    	
    	radioGroup = new ListRadioGroup();
    	
    	((ManagePlanActivity)getParent()).removeBadge(ManagePlanActivity.PROGRESS_TAG);
    	
    	//show any possible MILESTONE messages.
        for (final DYPMessage msg : DataProvider.getMessagesByType(DYPMessage.MessageType.MILESTONE)) {
			displayMessage(msg);
		}    
    }

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("view_progress_summary");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	private void displayMessage(final DYPMessage msg){
		AlertDialog messageDialog = new AlertDialog.Builder(this)   	  	
			.setIcon(R.drawable.icon_star)
			.setTitle(getString(R.string.myprogress_inspiration))
			.setMessage(msg.getText())
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DataProvider.deleteMessage(msg);					
					dialog.dismiss();			
				}
			}).create();
		messageDialog.show();
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	View inc_progressInfo = findViewById(R.id.inc_progressInfo);
    	
    	if (inc_progressInfo != null) {
    		// When today is still before the plan start, the info panel explains why nothing can
    		// be logged yet. Otherwise the panel is hidden.
    		if (cal.before(lowerBoundDate)) {
    			inc_progressInfo.setVisibility(View.VISIBLE);
    		}
    		else {
    			inc_progressInfo.setVisibility(View.GONE);
    		}
    	}
    }

  @Override
  public void onBackPressed() {
	  // In landscape, the first back press only switches the screen to portrait, and a second
	  // press is needed to leave.
	  if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	  }
	  else {
		  super.onBackPressed();
	  }
  }
  
  
  
	/**
	 * Return the Date representation of the plan including
	 * the user's plan start date
	 */
	public Date getPlanStartDate() {
		return lowerBoundDate.getTime();
	}
	
	/**
	 * Return the Date representation of the plan including
	 * the current date or the plan start date, whichever is later
	 */
	public Date getPlanEndDate() {
		return upperBoundDate.getTime();
	}
	
	/**
	 * Return the Calendar representation of the plan including
	 * the current date or the plan start date, whichever is later
	 */
	public Calendar getPlanEndCalendar() {
		// Returns the field itself rather than a copy, so any change the caller makes moves the
		// upper bound for every later check.
		return upperBoundDate;
	}
	
	/**
	 * Check whether the selected Date falls within the plan date range.
	 */
	public boolean isDateInPlan(Date selectedDate) {
		// Both ends count as inside the range. A date exactly equal to the lower or upper bound
		// fails the strict after/before test, but the compareTo checks still return true.
		return (selectedDate.after(lowerBoundDate.getTime()) &&
				selectedDate.before(upperBoundDate.getTime())) ||
				(selectedDate.compareTo(lowerBoundDate.getTime()) == 0)
				|| (selectedDate.compareTo(upperBoundDate.getTime()) == 0);
	}
	
	/**
	 * True when at least one plan day lies before the given date, meaning the date is strictly
	 * after the plan start.
	 */
	public boolean hasDateInPlanBeforeDate(Date date) {
		return date.after(lowerBoundDate.getTime());
	}
	
	/**
	 * True when the given date is strictly before the upper bound, so a later plan day exists.
	 */
	public boolean hasDateInPlanAfterDate(Date date) {
		return date.before(upperBoundDate.getTime());
	}
  
	public void showWeightDialog(final DailyProgress dailyProgress, final WeightDialogListener listener) {
			
		LayoutInflater factory = getLayoutInflater();
		final View dialog = factory.inflate(R.layout.weight_dialog, null);
		final AlertDialog myDialog = new AlertDialog.Builder(this)
				.setView(dialog)
				.create();
		

		final WeightPicker weightPicker = new WeightPicker(this, (ViewGroup)dialog.findViewById(R.id.weight_container));
		int weight = dailyProgress.getWeight();
		// Picks a starting weight when the day has none. It tries the last weigh-in first, then
		// the weight the user answered during setup, then the picker default. For example, with no
		// weigh-in and an answer of 150, the picker starts at 150.
		if (weight <= 0) {
			final int lastWeight = DataProvider.getLastWeighIn();
			final Integer currentWeight = (Integer)Step.CURRENT_WEIGHT.getAnswer().getActualValue();
			if (lastWeight > 0) {
				weight = lastWeight;
			}
			else if (currentWeight != null && currentWeight > 0) {
				weight = ((Integer)Step.CURRENT_WEIGHT.getAnswer().getActualValue()).intValue();
			}
			else {
				weight = WeightPicker.DEFAULT_VALUE;
			}
		}
		weightPicker.setValue(weight);
		
		Button okButton = (Button)dialog.findViewById(R.id.bt_ok);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Only OK writes the picked weight into the record, so Cancel leaves the record
				// unchanged.
				dailyProgress.setWeight(weightPicker.getIntValue());
				saveDailyProgress(dailyProgress);
				if (listener != null) {
					listener.onWeightSelected();
				}
				myDialog.dismiss();
			}
		});
		Button cancelButton = (Button)dialog.findViewById(R.id.bt_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				myDialog.dismiss();
			}
		});

		myDialog.setTitle(getString(R.string.myprogress_selectweight));
		myDialog.setIcon(R.drawable.icon_dialog_left);
		
		myDialog.show();
	}
	
	
	
	public void showFeelingDialog(final DailyProgress dailyProgress, final FeelingDialogListener listener) {
		
	    LayoutInflater factory = getLayoutInflater();
	    // create popup panel 	
	    final View dialog = factory.inflate(R.layout.feeling_dialog, null);
		
		//create dialog & show it
		final AlertDialog myDialog = new AlertDialog.Builder(this)
		.setView(dialog)
		.create();
		
		// prepare the ListRadioGroup and add to popup panel
		radioGroup.clear();
		RadioButton rb;
		
		LinearLayout feelingHolder = (LinearLayout)dialog.findViewById(R.id.feeling_holder);
		
		// for each feeling value, add the label and radiobutton to radiogroup and
		// put in the feeling_holder container inside the dialog
		for (int i=0; i<DailyProgress.feelingStrings.length; i++) {
			final String feeling = DailyProgress.feelingStrings[i];
			View feelLabel = getLayoutInflater().inflate(R.layout.popup_item, null);
			TextView tv = (TextView)feelLabel.findViewById(R.id.popup_label);
			tv.setText(feeling);

			rb = (RadioButton)feelLabel.findViewById(R.id.popup_rb);
			
			feelingHolder.addView(feelLabel);		
			radioGroup.add(rb);
			
			// Set the value to tag
			rb.setTag(Integer.valueOf(i+1));
			
			// pass clicks to ListRadioGroup for management
			rb.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					radioGroup.onClick((RadioButton) v);
					// A click writes the value into the record right away, even before OK is
					// pressed. The record is saved only when OK is pressed.
					dailyProgress.setFeeling((Integer)v.getTag());
				}
			});
		}
		
		final Button okButton = (Button)dialog.findViewById(R.id.bt_ok);
		//set listener for ok button. save the selected daily progress with the value and navigate back.
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				saveDailyProgress(dailyProgress);
				if (listener != null) {
					listener.onFeelingSelected();
				}
				myDialog.dismiss();
			}
		});

		// set radio button state (if applicable) and show dialog
		if (dailyProgress.getFeeling() > 0) {
			// Maps the stored value back to a button index. For example, feeling 3 selects the
			// third button, at index 2.
			radioGroup.set(dailyProgress.getFeeling()-1);
		}
		
		myDialog.setTitle(getString(R.string.myprogress_feelingtoday));
		myDialog.setIcon(R.drawable.icon_dialog_left);
		
		myDialog.show();		
	}
	
	
	public void showActivityDialog(final DailyProgress dailyProgress, final ActivityDialogListener listener) {

	    LayoutInflater factory = getLayoutInflater();
	    // create popup panel 	
	    final View dialog = factory.inflate(R.layout.activity_dialog, null);
		
		//create dialog & show it
		final AlertDialog myDialog = new AlertDialog.Builder(this)
		.setView(dialog)
		.create();
		
		// prepare the ListRadioGroup and add to popup panel
		radioGroup.clear();
		
		RadioButton rb1 = (RadioButton) dialog.findViewById(R.id.rb_item1);
		// The buttons are tagged in reverse order, so the first item stores level 3 and the last
		// item stores level 1.
		rb1.setTag(Integer.valueOf(3));
		radioGroup.add(rb1);

		RadioButton rb2 = (RadioButton) dialog.findViewById(R.id.rb_item2);
		rb2.setTag(Integer.valueOf(2));
		radioGroup.add(rb2);
		
		RadioButton rb3 = (RadioButton) dialog.findViewById(R.id.rb_item3);
		rb3.setTag(Integer.valueOf(1));
		radioGroup.add(rb3);
		
		// rb3 is reused here as the loop variable. The loop gives every button in the group the
		// same click handler, which selects it and copies its tag into the record.
		for (RadioButton radioButton: radioGroup.getButtonArray()) {
			rb3 = radioButton;

			// pass clicks to ListRadioGroup for management
			rb3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					radioGroup.onClick((RadioButton) v);
					dailyProgress.setActivity((Integer)v.getTag());
				}
			});
		}
		
		final Button okButton = (Button)dialog.findViewById(R.id.bt_ok);
		// set listener for ok button. save the selected daily progress and close the dialog
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				saveDailyProgress(dailyProgress);				
				if (listener != null) {
					listener.onActivitySelected();
				}
				myDialog.dismiss();
			}
		});

		// set radio button state (if applicable) and show dialog		
		int level = dailyProgress.getActivity();
		
		if (level > 0) {
			int selectedIndex = -1;
			// Reverses the tagging order to find the button. Level 1 selects index 2, level 2
			// selects index 1, and level 3 selects index 0.
			switch (level) {
			case 1: selectedIndex = 2; break;
			case 2: selectedIndex = 1; break;
			case 3: selectedIndex = 0; break;
			}
			radioGroup.set(selectedIndex);
		}
			
		myDialog.setTitle(getString(R.string.myprogress_active));
		myDialog.setIcon(R.drawable.icon_dialog_left);
		
		myDialog.show();		
	}
	
	
    public void saveDailyProgress(DailyProgress dailyProgress) {
        mCurrentlySavingDailyProgress = dailyProgress;
    	saveDailyProgress_();
    }
    
    
    private void saveDailyProgress_() {
    	// The local save happens on every call, so a partly filled day is kept even when it is not
    	// yet sent.
    	mCurrentlySavingDailyProgress.save();
    	
    	// Only sync the journal once weight, feeling and activity are all set
		if (mCurrentlySavingDailyProgress.getWeight() > 0 && mCurrentlySavingDailyProgress.getFeeling() > 0 && mCurrentlySavingDailyProgress.getActivity() > 0) {
			// The progress dialog has no title, spins indefinitely, and can be cancelled by the
			// user. saveHandler dismisses it when the reply arrives.
			progressDialog = ProgressDialog.show(
				this, 
				"", 
				getString(R.string.personalize_saving), 
				true,
				true
			);
			DataProvider.updateJournal(
				saveHandler, 
				mCurrentlySavingDailyProgress.getDate(), 
				mCurrentlySavingDailyProgress.getWeight(), 
				mCurrentlySavingDailyProgress.getFeeling(), 
				mCurrentlySavingDailyProgress.getActivity()
			);
		}
    }	
    
    
 	private void showErrorMessage(){
 		AlertDialog myDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.myprogress_didntwork))
			.setMessage(getString(R.string.myprogress_saveagain))
			.setIcon(R.drawable.icon_dialog_alert)
			.setPositiveButton(getString(R.string.myprogress_tryagain), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Retries with mCurrentlySavingDailyProgress, which repeats the local save and
					// the journal call for the record that failed.
					saveDailyProgress_();
				}
			})
			.setNegativeButton(getString(R.string.myprogress_cancel), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
		
		myDialog.show();
	}
	
}
