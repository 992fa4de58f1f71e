package com.velvenex.seltetra.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.enums.Step;
import com.seltetra.R;

import java.util.List;

/**
 * 
 *@class HandlerActivity: 
 *  
 *        Base class to provide step action handler i.e weight handler,height handler etc.
 *        
 */
public abstract class HandlerActivity extends CustomTitleListActivity {

	protected BaseAdapter adapter;

	protected List<Step> valuesArray;

	protected Step currentStep;

	protected LinearLayout footer;
	
	/**
	 * This method keeps the soft input hidden when the window gets focus.
	 *   
	 * @param savedInstanceState - Saved bundle.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Keeps the keyboard hidden so it does not cover the list when the screen opens.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Set the current context of application.
		AppModel.getInstance().setCurrentContext(this);
	}
	
	protected void onStart() {
		
		super.onStart();
	}
	
	protected void onStop() {
		
		super.onStop();
	}

	/**
	 * Called when user resume the activity. 
	 */
	public void onResume() {

		super.onResume();
		
		// Refreshes after returning from a picker, since answers may have changed while paused.
		notifyChanged();
	}

	/**
	 * To update the list items.
	 */
	public void notifyChanged() {

		// The adapter must be set by the subclass before onResume, or this throws
		// NullPointerException.
		adapter.notifyDataSetChanged();
		
		checkForCompletion();
	}

	/**
	 * Listener for done button
	 * @return aVIew.OnClickListener The View.OnClickListener for done button.
	 */
	protected abstract View.OnClickListener onDoneButtonClickListener();

	/**
	 * To check for completion after updation of any value.
	 */
	protected abstract void checkForCompletion();

	/**
	 * To start the picker activity of any item of list item.
	 * @param step The selected item.
 	 */
	public abstract void startPickerActivity(Step step);

	public class StepAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
				
		public StepAdapter(Context context) {

			mInflater = LayoutInflater.from(context);
		}		

		public int getCount() {
			return valuesArray.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a new row every time and ignores convertView, so every row is rebuilt on
			// each refresh.
			View view = mInflater.inflate(R.layout.list_item_for_personalize_plan, null);

			ViewHolder holder = new ViewHolder();
			
			holder.item_one_liner = (TextView) view
					.findViewById(R.id.item_one_liner);
			
			holder.item_title = (TextView) view.findViewById(R.id.item_title);
			
			view.setTag(holder);

			View bottomDivider = view.findViewById(R.id.bottomItemDiv);

			// Only the last row shows the bottom divider.
			bottomDivider.setVisibility(position == this.getCount() - 1 ? View.VISIBLE: View.GONE);

			final Step step = valuesArray.get(position);
			
			holder.item_title.setText(step.getTitle(HandlerActivity.this));

			// Unanswered values count as 0 and only feed the check below, which also requires both
			// steps to be answered.
			int weight = Step.CURRENT_WEIGHT.isAnswered() ? (Integer) Step.CURRENT_WEIGHT.getActualAnswer() : 0;
			int height = Step.HEIGHT.isAnswered() ? (Integer) Step.HEIGHT.getActualAnswer() : 0;
			// The target weight loss step is only enabled once a valid weight and height allow some weight loss
			boolean isEnable = (step != Step.TARGET_WEIGHT_LOSS
					|| (step == Step.TARGET_WEIGHT_LOSS
							&& (Step.CURRENT_WEIGHT.isAnswered()
									&& Step.HEIGHT.isAnswered()
									&& ConverterHelper.areValidWeightAndHeight(weight, height) && ConverterHelper
									.validRangeForWeightLoss(weight, height) > 0)));
			view.setEnabled(isEnable);
			
			TextView titleTextView = (TextView) view.findViewById(R.id.item_title);
			String title = titleTextView.getText().toString();
			// A disabled row still gets a click listener; the grey title is only a visual cue.
			titleTextView.setText(!isEnable ? Html.fromHtml(String.format("<font color=\"#CCCCCC\">%s</font>", title)) : title);
			holder.item_one_liner.setText(step.getStringValue());
			view.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					step.getHandler().sendMessage(HandlerActivity.this);
				}
			});
			
			return view;
		}

		class ViewHolder {
			TextView item_title;
			TextView item_one_liner;
			LinearLayout holder;
		}
	}
}
