/*
 * Checks the stored birthday against AppModel's minimum age when a message arrives. If the user is
 * too young, it clears the birthday and shows an alert with AppModel's age text. The check always
 * reads Step.BIRTHDAY, whatever stepIndex was given.
 */
package com.velvenex.seltetra.models.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.models.Answer;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.seltetra.R;

import java.util.Date;

public class BirthDateHandler extends StepActionHandler {

    private int stepIndex;

	public BirthDateHandler(int index) {
		stepIndex = index;
	}

	@Override
	public void handleMessage(Message msg) {

		Context context = getContext();
		if (context != null) {

			Answer birthAnswer = Step.BIRTHDAY.getAnswer();
			// Nothing happens when there is no answered birthday.
			if(birthAnswer!=null && birthAnswer.isAnswered()){
				Date answer = (Date) birthAnswer.getActualValue();
				if (ConverterHelper.getAge(answer) < AppModel.getInstance().getMinimumAge()) {
					int icon = android.R.drawable.ic_dialog_alert;
					AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
					alertbox.setIcon(icon);
					alertbox.setMessage(AppModel.getInstance().getAgeCopy());

					alertbox.setNegativeButton(SKDYPApplication.getAppContext().getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

					// The answer is cleared before the alert is shown, so it is gone even when the
					// alert is skipped because the activity is finishing.
					Step.BIRTHDAY.clearAnswer();
					// The context must be an Activity, and no alert is shown on one that is
					// already finishing.
					if (!((Activity) context).isFinishing()) {
						alertbox.show();
					}
				}
			}
		}
	}

}
