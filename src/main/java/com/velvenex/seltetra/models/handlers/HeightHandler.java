/*
 * Shows a height picker in the weight dialog layout for the step at stepIndex, prefilled with the
 * stored Integer answer when there is one. OK saves the picker's value, clears the target weight
 * loss answer, asks the HandlerActivity host to refresh, and closes the dialog. Cancel closes it
 * without changes, and nothing is shown when no context was set.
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
import com.velvenex.seltetra.views.HeightPicker;
import com.seltetra.R;

public class HeightHandler extends StepActionHandler{

	private int stepIndex;

	public HeightHandler(int index) {
		stepIndex = index;
	}

	@Override
	public void handleMessage(Message msg) {

		final Step step = Step.values()[stepIndex];
		final Context context = getContext();

		if (context != null) {
			final Dialog myDialog = new Dialog(context);
			myDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			// Reuses the weight dialog layout; the picker builds itself inside weight_container.
			myDialog.setContentView(R.layout.weight_dialog);

			final RelativeLayout rl = (RelativeLayout) myDialog.findViewById(R.id.weight_container);
			final HeightPicker heightPicker = new HeightPicker(context, rl);

			if(step.isAnswered()){
				heightPicker.setValue((Integer)step.getActualAnswer());
			}

			Button bt = (Button) myDialog.findViewById(R.id.bt_ok);
	        bt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					step.setActualAnswer(heightPicker.getValue());
					// Any stored target loss is dropped whenever a height is saved, so that step
					// has to be answered again.
					Step.TARGET_WEIGHT_LOSS.clearAnswer();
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
