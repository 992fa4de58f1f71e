/*
 * Loads a meal plan in the background while a progress dialog shows, then finishes with a result
 * code for the caller. Callers build the intent with intentWithContext. For GET_MEAL_PLAN,
 * onCreate parses the date and creates the worker, and onStart shows the dialog and starts it. The
 * worker reports to mealPlanHandler, which on success parses the JSON into plan data, stores the
 * day's MealPlan in AppModel and returns RESULT_OK, and otherwise returns RESULT_FAIL; dismissing
 * the dialog, pressing back or pausing interrupts the worker.
 */
package com.velvenex.seltetra.activities.manage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.MealPlan;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.utils.ActivityWithProgressDialog;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.seltetra.R;

import java.util.Date;

public class LoadingActivity extends ActivityWithProgressDialog {
    
    /** Public Static Fields */
    public static int RESULT_FAIL = 0x31;
    /**
     * Serves both as the action value in the intent and as the request code callers pass, so
     * HomeActivity matches its result against it.
     */
    public static int GET_MEAL_PLAN = 1;
    
    /** Private Static Fields */
    private static String DATE = "date";
    private static String ACTION = "action";
    
    /** Public Static Methods */
    public static Intent intentWithContext(Context context, int action, String date) {
        // The date travels as a formatted string and is parsed back in onCreate with
        // ConverterHelper.dateFromString.
        Bundle icicle = new Bundle();
        icicle.putString(DATE, date);
        icicle.putInt(ACTION, action);
        
        Intent intent = new Intent(context, LoadingActivity.class);
        intent.putExtras(icicle);
        return intent;
    }
    
    /** Member Fields */
    private Date currentDate;
    
    /** Handlers */    
    private final Handler mealPlanHandler = new Handler() {

        // The Handler is built with the no-argument constructor while the activity is created on
        // the main thread, so this runs on the main thread, where setResult and finishing may be
        // called.
        @Override
        public void handleMessage(Message msg) {           
          
            // Success needs both a DATA_LOAD_SUCCEEDED message and a Plan in AppModel after
            // setupPlanData; any other message, or a null plan, falls through to RESULT_FAIL.
            if(msg.what == DataProvider.DATA_LOAD_SUCCEEDED)  {
                Bundle data = msg.getData();
               
                String messageResult = data.getString(CallResult.MESSAGE_JSON);                
                DataProvider.setupPlanData(messageResult);
                
                Plan plan = AppModel.getInstance().getPlan();
                if(plan != null) {
                    // Uses the date parsed in onCreate, so the stored MealPlan is the one
                    // HomeActivity reads back in onActivityResult.
                    MealPlan mealPlan = plan.getMealsForDay(currentDate);
                    AppModel.getInstance().setCurrentMealPlan(mealPlan);
                    
                    setResult(RESULT_OK);                
                    SKDYPApplication.finishActivity(LoadingActivity.this);
                    return;
                }
            }

            setResult(RESULT_FAIL);
            SKDYPApplication.finishActivity(LoadingActivity.this); 
        }
    };
    
    private DataProvider.WorkerThread worker;
    
    /** Overrides */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.loading_activity);

        Bundle icicle = this.getIntent().getExtras();
        
        // Without extras there is no date or action, so the activity finishes at once with
        // RESULT_FAIL.
        if(icicle != null) {
            
            currentDate = ConverterHelper.dateFromString(icicle.getString(DATE));
            int action = icicle.getInt(ACTION);
            
            // For any other action, worker stays null and onStart shows the dialog without
            // starting anything.
            if(action == GET_MEAL_PLAN) {
                worker = DataProvider.getMealPlanWorkerThread(mealPlanHandler, currentDate, 7);            
            }
        }
        else {
            setResult(RESULT_FAIL);
            SKDYPApplication.finishActivity(this);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // The dialog is cancelable, and its dismiss listener routes to onBackPressed, so
        // cancelling it interrupts the worker and closes this screen.
        pd = ProgressDialog.show(LoadingActivity.this, "", SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, true);
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {            
            @Override
            public void onDismiss(DialogInterface dialog) {
                onBackPressed();
            }
        });
        
        if(worker != null) {
            worker.start();
        }
    }
    
    private void killWorker() {
        if(worker != null){
            worker.interruptWorker();
        }    
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Interrupting on pause stops the load whenever the screen leaves the foreground.
        killWorker();
    }
    
    @Override
    public void onBackPressed() {
        // Skips the default back handling and finishes without setting a result, so the caller
        // gets the default RESULT_CANCELED unless the handler already set one.
        killWorker();
        SKDYPApplication.finishActivity(this);
    }

}
