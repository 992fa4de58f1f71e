/*
 * Opens the host HandlerActivity's picker screen for the step at stepIndex instead of a dialog.
 * Nothing happens when no context has been set.
 */
package com.velvenex.seltetra.models.handlers;

import android.content.Context;
import android.os.Message;

import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.HandlerActivity;

public class CompoundStepHandler extends StepActionHandler{

	private int stepIndex;

	public CompoundStepHandler(int index) {
		stepIndex = index;
	}

	@Override
	public void handleMessage(Message msg) {
		Step step = Step.values()[stepIndex];
		Context context = getContext();
		if (context != null) {
			((HandlerActivity) context).startPickerActivity(step);
		}
    }

}
