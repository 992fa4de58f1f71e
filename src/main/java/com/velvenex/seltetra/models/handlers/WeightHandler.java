package com.velvenex.seltetra.models.handlers;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.HandlerActivity;
import com.velvenex.seltetra.views.WeightPicker;
import com.seltetra.R;

/**
 *
 * @class WeightHandler:
 * 
 * The class provide functionality to pick a weight as the answer of a step.
 */

public class WeightHandler extends StepActionHandler {

	//The step index.
	private int stepIndex;

	/**
	 * The constructor to initialize  the object
	 * 
	 * @param index the index of the step
	 */
	public WeightHandler(int index) {
		this.stepIndex=index;
	}

	@Override
	public void handleMessage(Message msg) {

		final Step step = Step.values()[stepIndex];
		
		final Context context = getContext();
		
		// Without a context no dialog can be built, so the message is silently ignored.
		if ( context != null) {
			final Dialog myDialog = new Dialog(context);
		
			// The left icon feature must be requested before setContentView, or the window refuses
			// it.
			myDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			
			myDialog.setContentView(R.layout.weight_dialog);
			
			//Getting the relative layout
			RelativeLayout rl=(RelativeLayout)myDialog.findViewById(R.id.weight_container);
			
			final WeightPicker weightPicker = new WeightPicker(context, rl);
	
			//If the step is answered already.
			if(step.isAnswered()) {
				// The cast assumes this step's stored answer is an Integer; any other type throws
				// ClassCastException here.
				weightPicker.setValue((Integer)step.getActualAnswer());
			}
			
			//Getting the placeh holder for ok button
			Button bt=(Button) myDialog.findViewById(R.id.bt_ok);
			
			//Adding the listener
			bt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//Storing the picked value as the answer
					step.setActualAnswer(weightPicker.getValue());
					
					//Clearing target weight loss answer
					Step.TARGET_WEIGHT_LOSS.clearAnswer();
					
					((HandlerActivity) context).notifyChanged();

					myDialog.dismiss();
				}
			});
			//Getting the placeholder for cancel button
			Button bt1=(Button) myDialog.findViewById(R.id.bt_cancel);

			//Adding the listener for the cancel button
			bt1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					myDialog.dismiss();
				}
			});

			TextView title = (TextView)myDialog.findViewById(android.R.id.title);
			
			// Lets long step headers wrap in the dialog title instead of being cut to one line.
			title.setSingleLine(false);
			
			myDialog.setTitle(step.getHeaderText(getContext()));

			myDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_dialog_left);	
			myDialog.show();
		};
	}
}
