/*
 * Shows a target weight loss picker in the weight dialog layout for the step at stepIndex, seeded
 * from the stored Integer answer when there is one. OK stores the picked value, asks the
 * HandlerActivity host to refresh, and closes the dialog. Cancel closes it and leaves the step
 * untouched, and nothing is shown when no context was set.
 */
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
import com.velvenex.seltetra.views.TargetWeightLossPicker;
import com.seltetra.R;

public class TargetLossHandler extends StepActionHandler{

	private int stepIndex;

	public TargetLossHandler(int index) {
		stepIndex = index;
	}

	@Override
	public void handleMessage(Message msg) {

		final Step step = Step.values()[stepIndex];
		final Context context = getContext();

		if (context != null) {
			final Dialog myDialog = new Dialog(context);
			myDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			myDialog.setContentView(R.layout.weight_dialog);

			final RelativeLayout rl = (RelativeLayout) myDialog.findViewById(R.id.weight_container);
			// The picker draws itself into weight_container of the shared weight layout.
			final TargetWeightLossPicker targetLossPicker = new TargetWeightLossPicker(context, rl);

			if(step.isAnswered()){
				// Without a stored answer, the picker keeps its own starting value.
				targetLossPicker.setValue((Integer)step.getActualAnswer());
			}

			Button bt = (Button) myDialog.findViewById(R.id.bt_ok);
	        bt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					// HeightHandler clears this answer whenever a height is saved, so the value
					// written here can be reset later.
					step.setActualAnswer(targetLossPicker.getValue());
					((HandlerActivity) context).notifyChanged();
					myDialog.dismiss();
				}

			});

	        Button bt1 = (Button) myDialog.findViewById(R.id.bt_cancel);
	        bt1.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					myDialog.dismiss();
				}

			});

			TextView title = (TextView) myDialog.findViewById(android.R.id.title);
			// Lets a long header wrap over several lines.
			title.setSingleLine(false);

			myDialog.setTitle(step.getHeaderText(getContext()));
			myDialog.setFeatureDrawableResource(android.view.Window.FEATURE_LEFT_ICON,
					R.drawable.icon_dialog_left);
			myDialog.show();
		}
	}

}
