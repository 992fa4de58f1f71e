package com.velvenex.seltetra.models.handlers;

import android.os.Message;

import com.velvenex.seltetra.models.enums.Step;

/**
 * 
 * @class TargetWeightLossResetHandler:
 * 
 *        The class provide functionality to clear target weight loss answer.
 */

public class TargetWeightLossResetHandler extends StepActionHandler {

	public TargetWeightLossResetHandler(int index) {
		
	}
	
	/**
	 * Any message clears the answer; msg.what is not checked.
	 */
	@Override
	public void handleMessage(Message msg) {
		// Clears only the stored target answer; the index passed to the constructor is never kept
		// or used.
		Step.TARGET_WEIGHT_LOSS.clearAnswer();
	}
}
