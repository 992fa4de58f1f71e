/*
 * Shows a single-choice dialog of the step's string choices, one radio row per entry, in the order
 * returned by ConverterHelper.getSortedChoices. Each row shows the entry's value and maps its
 * button back to the entry's key. The row whose key matches the stored answer, ignoring case,
 * starts checked. Clicks update the answer field, and the single OK button stores that key on the
 * step, asks the hosting HandlerActivity to refresh, and closes the dialog.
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

import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.HandlerActivity;
import com.velvenex.seltetra.utils.ListRadioGroup;
import com.seltetra.R;

import java.util.HashMap;
import java.util.Map;

public class DialogHandler_oneButton extends StepActionHandler{

	private int stepIndex;
    /**
     * Set to the stored answer each time the dialog opens, so OK without a click keeps it.
     */
    private String answer;


	public DialogHandler_oneButton(int index) {
		stepIndex = index;
	}

	@Override
	public void handleMessage(Message msg) {

		final Step step = Step.values()[stepIndex];

		// Map from choice key to display text, taken from the step's Answer, so the step must have
		// one.
		final HashMap<String, String> choices = step.getAnswer().getChoicesMap();

        final ListRadioGroup radioGroup = new ListRadioGroup();

        final Context context = getContext();

        if (context != null) {
			final Dialog myDialog = new Dialog(context);
			myDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout content = (LinearLayout) inflater.inflate(
					R.layout.popup_string_picker, null);
			myDialog.setContentView(content);

			RelativeLayout lastLayout = null;

			int i = 1;

			radioGroup.clear();
			// The cast means the step's stored answer must be a String.
			answer = step.isAnswered() ? (String) step.getActualAnswer() : null;
			final HashMap<RadioButton, String> answers = new HashMap<RadioButton, String>();

			RelativeLayout scrollContainer = (RelativeLayout) content
					.findViewById(R.id.rv_view);
			// Rows follow the sorted order and are stacked like a list, each one placed BELOW the
			// previous row's id.
			for (Map.Entry<String, String> choice : ConverterHelper
					.getSortedChoices(choices, step)) {
				RelativeLayout lineItemLayout = (RelativeLayout) inflater
						.inflate(R.layout.popup_sttring_line_item, null);

				LayoutParams relativeParams = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				if (lastLayout != null) {
					relativeParams.addRule(RelativeLayout.BELOW,
							lastLayout.getId());
				}

				TextView label = (TextView) lineItemLayout
						.findViewById(R.id.item_step_title);
				RadioButton button = (RadioButton) lineItemLayout
						.findViewById(R.id.rb_item);

				radioGroup.add(button);
				String choiceKey = choice.getKey();
				// The stored answer's row is checked.
				if (step.isAnswered()) {
					// This local shadows the answer field, so checking a row here does not change
					// the pending pick.
					String answer = (String) step.getActualAnswer();
					if (answer.equalsIgnoreCase(choiceKey)) {
						button.setChecked(true);
					}
				}
				answers.put(button, choiceKey);
				label.setText(choice.getValue());

				// Row ids run 1, 2, 3 and so on. They only need to be unique inside the scroll
				// container for the BELOW rules to work.
				lineItemLayout.setId(i++);
				scrollContainer.addView(lineItemLayout, relativeParams);
				lastLayout = lineItemLayout;
			}

			RelativeLayout buttons = (RelativeLayout) inflater.inflate(
					R.layout.popup_string_button, null);

			// buttons
			LayoutParams relativeParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// With no choices, the button block is added without any position rules.
			if (lastLayout != null) {
				relativeParams.addRule(RelativeLayout.BELOW,
						lastLayout.getId());
				relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT,
						lastLayout.getId());
			}

			LinearLayout container = (LinearLayout) content
					.findViewById(R.id.rv_buttons);
			container.addView(buttons, relativeParams);

			// Each click lets the ListRadioGroup keep a single row checked and looks up the
			// clicked button's key as the new pick.
			for (RadioButton rb : radioGroup.getButtonArray()) {
				rb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						radioGroup.onClick((RadioButton) v);
						answer = answers.get(v);
					}
				});
			}

			Button bt = (Button) buttons.findViewById(R.id.bt_ok);
			bt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					// Writes null if the step was unanswered and no row was clicked.
					step.setActualAnswer(answer);
					((HandlerActivity) context).notifyChanged();
					myDialog.dismiss();
				}

			});

			TextView title = (TextView) myDialog
					.findViewById(android.R.id.title);
			// Lets a long header wrap over several lines.
			title.setSingleLine(false);

			myDialog.setTitle(step.getHeaderText(getContext()));
			myDialog.setFeatureDrawableResource(
					android.view.Window.FEATURE_LEFT_ICON,
					R.drawable.icon_dialog_left);
			myDialog.show();
		}
	}
}
