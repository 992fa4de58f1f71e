/*
 * Shows the steps of the current plan as a list, with a header of plan texts and a footer holding
 * a personal goal field. startPickerActivity pushes a step onto the application's step stack and
 * opens the picker, and the done button is enabled only while the plan reports itself complete.
 * Continuing leads to saving either directly or through a disclaimer dialog. Saving opens a login
 * dialog for a user who is not logged in, or otherwise creates the plan through DataProvider; the
 * plan handler stores the returned data and moves on to the manage screen.
 */
package com.velvenex.seltetra.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.HandlerActivity;
import com.velvenex.seltetra.views.LoginDialog;
import com.seltetra.R;

public class PersonalizePlanActivity extends HandlerActivity {
    /**
     * Key for the back-override flag, written by intentWithContext and read in onCreate.
     */
    private static final String OVERRIDE_BACK = "overrideBackButton";

    private AppModel model;
    private Plan currentPlan;
    private boolean overrideBackButton;
    private Button doneBtn;

    public static Intent intentWithContext(Context context) {
        return intentWithContext(context, false);
    }

    public static Intent intentWithContext(Context context, boolean overrideBackButton) {
        // Both overloads end here, so every intent they build carries the flag in its extras.
        Bundle icicle = new Bundle();
        icicle.putBoolean(OVERRIDE_BACK, overrideBackButton);

        Intent intent = new Intent(context, PersonalizePlanActivity.class);
        intent.putExtras(icicle);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        model = AppModel.getInstance();
        currentPlan = model.getPlan();

        addLayoutWithCustomTitle(R.layout.activities_personalize_plan_activity, null);

        // valuesArray is filled before the adapter is created below.
        valuesArray = currentPlan.getSteps();

        // Expects extras to be present, as both intentWithContext overloads always add them.
        overrideBackButton = getIntent().getExtras().getBoolean(OVERRIDE_BACK);

        ListView lv = getListView();
        View header = getLayoutInflater().inflate(R.layout.activities_personalize_plan_activity_header, null);
        // Header and footer are added as non-selectable views, and before setListAdapter, which
        // older ListView versions require.
        lv.addHeaderView(header, null, false);

        View footer = getLayoutInflater().inflate(R.layout.activities_personalize_plan_activity_footer, null);
        lv.addFooterView(footer, null, false);

        TextView title = (TextView) findViewById(R.id.tv_titleBar);
        title.setText(R.string.personalize_plan_title);

        EditText personalGoal = (EditText) footer.findViewById(R.id.et_goal);
        String goal = model.getUserData().getPersonalGoal();

        // A null or empty saved goal leaves the field as the layout defines it.
        if(goal != null && goal.length() > 0) {
            personalGoal.setText(goal);
        }

        adapter = new StepAdapter(this);
        setListAdapter(adapter);

        TextView tv = (TextView) findViewById(R.id.tv_headerTitle);
        tv.setText(currentPlan.getHeader(this));

        tv = (TextView) findViewById(R.id.tv_subheader);
        tv.setText(currentPlan.getSubHeader(this));

        tv = (TextView) findViewById(R.id.tv_footer);
        tv.setText(currentPlan.getFooter(this));

        doneBtn = (Button) findViewById(R.id.bt_done);

        // Runs after the button is found, so its first state reflects the plan as it stood on
        // entry.
        checkForCompletion();
    }

    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        FlurryAgent.logEvent("view_plan_personalize");
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    public void showDisclaimer(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.disclaimer_dialog);

        TextView content = (TextView) dialog.findViewById(R.id.tv_content);
        content.setText(getString(R.string.personalize_physiciandisclaimer));

        Button bt = (Button) dialog.findViewById(R.id.bt_ok);
        bt.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // Only the OK button goes on to saving; cancel just closes the dialog.
                prepareLogin();
            }
        });

        bt = (Button) dialog.findViewById(R.id.bt_cancel);
        bt.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The title view is fetched by its platform id so a long confirmation title can wrap over
        // several lines.
        TextView title = (TextView) dialog.findViewById(android.R.id.title);
        title.setSingleLine(false);
        dialog.setTitle(getString(R.string.personalize_confirm));

        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_dialog_alert);
        dialog.show();
    }

    protected void checkForCompletion() {
        AppModel appModel = AppModel.getInstance();

        // The button is enabled only when the plan reports itself complete; its label reads
        // show-plan for a logged-in user and continue otherwise.
        doneBtn.setEnabled(appModel.getPlan().isComplete());
        doneBtn.setText(appModel.isUserLoggedin() ? getString(R.string.personalize_showplan) : getString(R.string.personalize_plan_continue));
    }

    protected View.OnClickListener onDoneButtonClickListener() {
        return null;
    }

    public void startPickerActivity(Step step) {
        // The step goes onto the application-wide stack before the picker starts.
        SKDYPApplication.stepsStack.push(step);

        SKDYPApplication.beginActivity(this, PickerActivity.intentWithContext(this));
    }

    @Override
    public void onBackPressed() {
        // With the override set, back replaces this screen with the plan selector, using the
        // left-push animation, instead of returning to the previous activity.
        if (overrideBackButton) {
            SKDYPApplication.beginActivity(this, PlanSelectorActivity.intentWithContext(this));
            SKDYPApplication.finishActivity(this);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else {
            super.onBackPressed();
        }
    }

    private void prepareLogin() {
        Plan plan = model.getPlan();
        EditText ev = (EditText) findViewById(R.id.et_goal);
        // The goal text is copied into the plan before either branch, so both the login route and
        // the direct save carry it; findViewById reaches et_goal because the footer is attached to
        // the list.
        plan.setPersonalGoal(ev.getText().toString());

        if(!AppModel.getInstance().isUserLoggedin()) {
            LoginDialog dialog = new LoginDialog(this);
            dialog.show();
        } else {
            pd = ProgressDialog.show(this, "", getString(R.string.personalize_saving), true, true);
            DataProvider.createPlan(plan, createPlanCompleteHandler);
        }
    }

    public void onContinueButtonPressed(View v) {
        // One plan value skips the disclaimer; every other plan needs its OK before saving.
        if (model.getPlan() == Plan.SPECIAL_K_CHALLENGE) {
            prepareLogin();
        } else {
            showDisclaimer(v);
        }
    }

    private final Handler createPlanCompleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // On success the shopping list is flagged for reset, the returned plan JSON is stored,
            // meal dates start from the user's start date and the plan is marked created before
            // the manage screen replaces this one; other message values are ignored here.
            if(msg.what == DataProvider.DATA_LOAD_SUCCEEDED) {
                AppModel.getInstance().getUserData().setShoppingListNeedsReset(true);

                DataProvider.setupPlanData(msg.getData().getString(CallResult.MESSAGE_JSON));
                AppModel.getInstance().setCurrentDateForMeals(AppModel.getInstance().getUserData().getStartDate());
                AppModel.getInstance().getUserData().setPlanCreated();

                SKDYPApplication.beginActivityAndFinish(PersonalizePlanActivity.this, ManagePlanActivity.intentWithContext(PersonalizePlanActivity.this));
            }
        }
    };
}
