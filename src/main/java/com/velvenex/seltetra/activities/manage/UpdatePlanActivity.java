package com.velvenex.seltetra.activities.manage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.activities.PickerActivity;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.Meal2MealPlan;
import com.velvenex.seltetra.models.MealPlan;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.HandlerActivity;
import com.seltetra.R;

import java.util.ArrayList;

/**
 * The current plan's steps in edit mode: pickers change only the scratch answers. Done creates the
 * plan again on the service with the scratch answers and the goal, and commits them once it
 * succeeds; back leaves edit mode and the old answers stand.
 */
public class UpdatePlanActivity extends HandlerActivity {

    /**
     * Commits only through done: on success the scratch answers become the live ones, and back or
     * a failed save leaves the live answers as they were.
     */
    private Plan currentPlan;
    private EditText personalGoal;
    private Button doneBtn;

    public static Intent intentWithContext(Context context) {
        return new Intent(context, UpdatePlanActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Entering edit mode copies the live answers to scratch, so the pickers start from them.
        AppModel.setEditMode(true);

        currentPlan = AppModel.getInstance().getPlan();

        addLayoutWithCustomTitle(R.layout.manage_update_plan_activity, null);

        // The cast needs getSteps to return an ArrayList, or it throws ClassCastException.
        // valuesArray is set before the adapter below is built.
        valuesArray = (ArrayList<Step>) currentPlan.getSteps();

        ((TextView) findViewById(R.id.tv_titleBar)).setText(R.string.my_plan);
        ((TextView) findViewById(R.id.tv_headerTitle)).setText(R.string.update_plan_title);
        ((TextView) findViewById(R.id.tv_footer)).setText(currentPlan.getFooter(this));

        personalGoal = (EditText) findViewById(R.id.et_goal);
        personalGoal.setText(AppModel.getInstance().getUserData().getPersonalGoal());

        doneBtn = (Button) findViewById(R.id.bt_done);
        doneBtn.setOnClickListener(onDoneButtonClickListener());

        adapter = new StepAdapter(this);
        setListAdapter(adapter);

        // Must come after doneBtn is assigned above. On opening, done is enabled only if the
        // copied answers already complete the plan.
        checkForCompletion();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A session is opened on every start and closed in onStop, so each return to this screen
        // logs the view event again.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        FlurryAgent.logEvent("view_plan_update");
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void checkForCompletion() {
        // In edit mode the plan is complete when every scratch answer is.
        doneBtn.setEnabled(currentPlan.isComplete());
    }

    @Override
    public void startPickerActivity(Step step) {
        // PickerActivity reads its step from the top of the shared stack.
        SKDYPApplication.stepsStack.push(step);

        SKDYPApplication.beginActivity(this, PickerActivity.intentWithContext(this));
    }

    @Override
    protected View.OnClickListener onDoneButtonClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // The create calls read the answers while still in edit mode, so the scratch
                // answers are sent; the goal goes with them.
                currentPlan.setPersonalGoal(personalGoal.getText().toString());
                // The dialog is cancelable. Back hides it but does not stop the call, and the
                // handler still runs when the reply arrives.
                pd = ProgressDialog.show(UpdatePlanActivity.this, "", getString(R.string.personalize_saving), true, true);
                DataProvider.createPlan(currentPlan, createPlanCompleteHandler);
            }
        };
    }

    /**
     * Cancelling: leaving edit mode copies the live answers back over the scratch ones.
     */
    @Override
    public void onBackPressed() {
        // Edit mode is left before the activity finishes, so the screen shown next reads the live
        // answers.
        AppModel.setEditMode(false);
        super.onBackPressed();
    }

    /**
     * On success (what 1) commits the scratch answers, replaces the stored meal days with the new
     * plan's, as PersonalizePlanActivity stores a new plan, and reopens plan management on the
     * start date. On failure the screen stays in edit mode so done can be tried again.
     */
    private final Handler createPlanCompleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed whatever the reply. A failure changes nothing else.
            pd.dismiss();
            if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) {
                // Must precede setEditMode(false), which copies the live answers back over the
                // scratch ones. In the other order, the new answers would be lost.
                Step.copyFromScratch();
                AppModel.setEditMode(false);

                // The shopping tab checks this flag and drops every stored list built from the old
                // plan's meals.
                AppModel.getInstance().getUserData().setShoppingListNeedsReset(true);

                // The old plan's days would otherwise keep their meals next to the new ones.
                MealPlan.clearAll();
                Meal2MealPlan.clearAll();
                // Parsed only after both clears, so the store holds just the new plan's days.
                DataProvider.setupPlanData(msg.getData().getString(CallResult.MESSAGE_JSON));
                AppModel.getInstance().setCurrentDateForMeals(AppModel.getInstance().getUserData().getStartDate());
                AppModel.getInstance().getUserData().setPlanCreated();

                // Closes the old plan management screens along with the screen that opened this.
                SKDYPApplication.clearAllActivities();
                SKDYPApplication.beginActivityAndFinish(UpdatePlanActivity.this, ManagePlanActivity.intentWithContext(UpdatePlanActivity.this));
            }
        }
    };
}
