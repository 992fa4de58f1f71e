/*
 * Shows a dialog with one radio row per MealType constant, each with a name, a subtitle and an
 * image loaded from a local resource through URLImageManager. handleMessage resets the mealType
 * field, pre-checks the row whose key matches the step's stored MealType, and updates the field as
 * rows are clicked. OK stores the field on the step, notifies the context only when it is a
 * HandlerActivity, and closes the dialog. Nothing is shown when no context was set.
 */
package com.velvenex.seltetra.models.handlers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.velvenex.seltetra.models.enums.MealType;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.HandlerActivity;
import com.velvenex.seltetra.utils.ListRadioGroup;
import com.velvenex.seltetra.utils.URLImageManager;
import com.seltetra.R;

import java.util.HashMap;

public class MealTypeHandler extends StepActionHandler{

	private int stepIndex;
    /**
     * Pending pick, shared between the row listeners and the OK listener.
     */
    private MealType mealType;

	public MealTypeHandler(int index) {
		stepIndex = index;
	}

	@Override
	public void handleMessage(Message msg) {
        // Reset on each message, so if no row matches the stored answer and none is clicked, OK
        // stores null.
        mealType = null;

		final Step step = Step.values()[stepIndex];
		// Rows follow the declaration order of the MealType enum.
		final MealType[] choices = MealType.values();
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
			final HashMap<RadioButton, MealType> answers = new HashMap<RadioButton, MealType>();

			RelativeLayout scrollContainer = (RelativeLayout) content
					.findViewById(R.id.rv_view);
			for (MealType choice : choices) {
				RelativeLayout lineItemLayout = (RelativeLayout) inflater
						.inflate(R.layout.popup_string_multiline_meals, null);

				LayoutParams relativeParams = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				// The first row gets no rule; each later row goes BELOW the previous one.
				if (lastLayout != null) {
					relativeParams.addRule(RelativeLayout.BELOW,
							lastLayout.getId());
				}

				TextView label = (TextView) lineItemLayout
						.findViewById(R.id.item_step_title);
				TextView sublabel = (TextView) lineItemLayout
						.findViewById(R.id.item_step_subtitle);

				RadioButton button = (RadioButton) lineItemLayout
						.findViewById(R.id.rb_item);

				radioGroup.add(button);
				// Read again on each pass. The cast means the step must hold a MealType or
				// nothing.
				MealType type = (MealType) step.getActualAnswer();
				ImageView imageView = (ImageView) lineItemLayout.findViewById(R.id.mealImageView);
				// Placeholder shown while the meal image loads, fetched once per row.
				Drawable placeholderDrawable = context.getResources().getDrawable(R.drawable.tmp_load);
				URLImageManager.getInstance().loadImageViewFromLocalResource(imageView, choice.getImage(), placeholderDrawable, context);
				if (type != null) {
					// Keys are matched ignoring case. The stored constant becomes the pending pick
					// and stays so unless a row is clicked.
					if (type.getKey().equalsIgnoreCase(choice.getKey())) {
						button.setChecked(true);
                        mealType = type;
					}
				}
				answers.put(button, choice);
				label.setText(choice.getName(getContext()));
				sublabel.setText(choice.getSubtitle(getContext()));

				// Ids 1 to n tie each row to the next row's BELOW rule. For example, with four
				// meal types the button block sits below id 4.
				lineItemLayout.setId(i++);
				scrollContainer.addView(lineItemLayout, relativeParams);
				lastLayout = lineItemLayout;
			}

			RelativeLayout buttons = (RelativeLayout) inflater.inflate(
					R.layout.popup_string_button, null);

			// buttons
			LayoutParams relativeParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			if (lastLayout != null) {
				relativeParams.addRule(RelativeLayout.BELOW,
						lastLayout.getId());
				relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT,
						lastLayout.getId());
			}

			LinearLayout container = (LinearLayout) content
					.findViewById(R.id.rv_buttons);
			container.addView(buttons, relativeParams);

			// Wired only after all rows exist. The group keeps a single button checked, and the
			// map gives back the clicked MealType.
			for (RadioButton rb : radioGroup.getButtonArray()) {
				rb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						radioGroup.onClick((RadioButton) v);
                        mealType = answers.get(v);
					}
				});
			}

			Button bt = (Button) buttons.findViewById(R.id.bt_ok);
			bt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					step.setActualAnswer(mealType);
					// The answer is stored either way; the refresh is sent only when the context
					// is a HandlerActivity.
					if (HandlerActivity.class.isAssignableFrom(context
							.getClass())) {
						((HandlerActivity) context).notifyChanged();
					}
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
