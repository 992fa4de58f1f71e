/*
 * Shows a date picker dialog for the step at stepIndex and seeds it with a default date, then with
 * the stored Date if the step is answered. OK writes the picker's value to the step, refreshes the
 * context when it is a HandlerActivity, and closes the dialog; Cancel only closes it. The
 * restrictData flag is passed to the DatePicker for every step except EVENT_DATE.
 */
package com.velvenex.seltetra.models.handlers;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.HandlerActivity;
import com.velvenex.seltetra.views.DatePicker;
import com.seltetra.R;

import java.util.Calendar;
import java.util.Date;

public class DateHandler extends StepActionHandler{

	private int stepIndex;
	/**
	 * Defaults to true through the one-argument constructor.
	 */
	private boolean restrictData;

	public DateHandler(int index) {
		this(index, true);
	}

	public DateHandler(int index, boolean restrictData) {
		stepIndex = index;
		this.restrictData = restrictData;
	}

	@Override
	public void handleMessage(Message msg) {

		final Step step = Step.values()[stepIndex];
		final Context context = getContext();

		if (context != null) {
			final Dialog myDialog = new Dialog(context);
			myDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			RelativeLayout content = (RelativeLayout) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.date_dialog, null);
			myDialog.setContentView(content);

			final RelativeLayout rl = (RelativeLayout) myDialog
					.findViewById(R.id.date_container);
			final DatePicker datePicker;
			Calendar cal = Calendar.getInstance();

			// The birthday starts at today minus the minimum age. For example, a minimum of 18
			// gives the same day and month 18 years back.
			if (step == Step.BIRTHDAY) {
				datePicker = new DatePicker(context, rl, restrictData);
				cal.add(Calendar.YEAR, -AppModel.getInstance().getMinimumAge());
				datePicker.setValue(cal);
			} else if (step == Step.EVENT_DATE) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
				datePicker = new DatePicker(context, rl, cal.getTime(), null);
				datePicker.setValue(cal.getTime());
			}else {
				datePicker = new DatePicker(context, rl, restrictData);
				cal.add(Calendar.DAY_OF_MONTH, 1);
				datePicker.setValue(cal);
			}

			// A stored answer overrides the default and must be a Date.
			if (step.isAnswered()) {
				datePicker.setValue((Date) step.getActualAnswer());
			}

			Button bt = (Button) myDialog.findViewById(R.id.bt_ok);
			bt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					step.setActualAnswer(datePicker.getValue());
					if (HandlerActivity.class.isAssignableFrom(context
							.getClass())) {
						((HandlerActivity) context).notifyChanged();
					}

					myDialog.dismiss();
				}

			});

			Button bt1 = (Button) myDialog.findViewById(R.id.bt_cancel);
			bt1.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					myDialog.dismiss();
				}

			});

			TextView title = (TextView) myDialog
					.findViewById(android.R.id.title);
			title.setSingleLine(false);

			myDialog.setTitle(step.getHeaderText(getContext()));
			myDialog.setFeatureDrawableResource(
					android.view.Window.FEATURE_LEFT_ICON,
					R.drawable.icon_dialog_left);
			myDialog.show();
		}
	}

}
