/*
 * Shows a dialog that lists every activity type from DataProvider as a radio row, so the user can
 * pick one for the step at stepIndex. When a message arrives, handleMessage builds the rows and
 * pre-checks the one whose key matches the step's stored answer. It then keeps the current pick in
 * the answer field as rows are clicked. OK writes that pick to the step, tells the hosting
 * HandlerActivity to refresh, and closes the dialog.
 */
package com.velvenex.seltetra.models.handlers;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.ActivityType;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.HandlerActivity;
import com.velvenex.seltetra.utils.ListRadioGroup;
import com.seltetra.R;

import java.util.HashMap;

public class ActivityTypeHandler extends StepActionHandler{

	private int stepIndex;
    /**
     * Current pick, shared by the row listeners and the OK listener of the open dialog.
     */
    private ActivityType answer;

	public ActivityTypeHandler(int index) {
		stepIndex = index;
	}

	@Override
	public void handleMessage(Message msg) {
        // Cleared first, so if no row matches the stored answer and none is clicked, OK writes
        // null.
        answer = null;

		// stepIndex is an ordinal into Step.values(), so it must lie between 0 and values().length
		// - 1.
		final Step step = Step.values()[stepIndex];
		final ActivityType[] choices = DataProvider.getAllActivities().toArray(new ActivityType[]{});
        final ListRadioGroup radioGroup = new ListRadioGroup();
        final Context context = getContext();
	    final Dialog myDialog = new Dialog(context);
	    myDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    LinearLayout content = (LinearLayout)inflater.inflate(R.layout.popup_string_picker, null);
	    myDialog.setContentView(content);

	    RelativeLayout lastLayout = null;

        int i = 1;

        radioGroup.clear();
        final HashMap<RadioButton, ActivityType> answers = new HashMap<RadioButton, ActivityType>();

        RelativeLayout scrollContainer = (RelativeLayout)content.findViewById(R.id.rv_view);
        // Rows are stacked by giving each one a RelativeLayout BELOW rule on the previous row's
        // id. The first row gets no rule and sits at the top.
        for(ActivityType choice : choices){
        	RelativeLayout lineItemLayout = (RelativeLayout)inflater.inflate(R.layout.popup_string_multiline, null);

        	LayoutParams relativeParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            if(lastLayout!=null){
            	relativeParams.addRule(RelativeLayout.BELOW, lastLayout.getId());
            }

        	TextView label = (TextView)lineItemLayout.findViewById(R.id.item_step_title);
            TextView sublabel = (TextView)lineItemLayout.findViewById(R.id.item_step_subtitle);

            RadioButton button = (RadioButton)lineItemLayout.findViewById(R.id.rb_item);

            radioGroup.add(button);
            // Keys are compared ignoring case. On a match, the stored object itself, not the
            // listed choice, becomes the pending answer.
            ActivityType type = (ActivityType) step.getActualAnswer();
            if(type!=null){
        		if(type.getKey().equalsIgnoreCase(choice.getKey())){
        			button.setChecked(true);
                    answer = type;
                }
        	}
            answers.put(button, choice);
            label.setText(choice.getName());
            sublabel.setText(choice.getSubtitle());

            // Ids start at 1 and go up by one per row, so the next row's BELOW rule and the button
            // block can refer to this row. For example, the third row gets id 3 and sits below id
            // 2.
            lineItemLayout.setId(i++);
            scrollContainer.addView(lineItemLayout, relativeParams);
            lastLayout = lineItemLayout;
        }

        RelativeLayout buttons = (RelativeLayout)inflater.inflate(R.layout.popup_string_button, null);

        //buttons
        LayoutParams relativeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // With an empty activity list no rule is added, and the button block keeps plain
        // WRAP_CONTENT params.
        if(lastLayout!=null){
        	relativeParams.addRule(RelativeLayout.BELOW, lastLayout.getId());
        	relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, lastLayout.getId());
        }

        LinearLayout container = (LinearLayout)content.findViewById(R.id.rv_buttons);
        container.addView(buttons, relativeParams);

        // Listeners are attached only after all rows exist. On a click, the shared ListRadioGroup
        // keeps a single button checked, and the map turns the clicked button back into its
        // ActivityType.
        for(RadioButton rb : radioGroup.getButtonArray()){
    		rb.setOnClickListener(
    				new View.OnClickListener() {
    					public void onClick(View v) {
    						radioGroup.onClick((RadioButton)v);
    						answer = answers.get(v);
    					}
    				});
    	}

        Button bt = (Button) buttons.findViewById(R.id.bt_ok);
        bt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
    			// The context is cast to HandlerActivity, so the message must have been sent with
    			// one.
    			step.setActualAnswer(answer);
    			((HandlerActivity)context).notifyChanged();
				myDialog.dismiss();
			}

		});

        // Lets a long step header wrap over several lines in the title view.
        TextView title = (TextView)myDialog.findViewById(android.R.id.title);
        title.setSingleLine(false);

    	myDialog.setTitle(step.getHeaderText(getContext()));
	    myDialog.setFeatureDrawableResource(android.view.Window.FEATURE_LEFT_ICON, R.drawable.icon_dialog_left);
	    myDialog.show();
	}

}
