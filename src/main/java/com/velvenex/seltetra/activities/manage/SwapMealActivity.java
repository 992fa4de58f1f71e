/*
 * Lets the user replace one meal with another of the same type and meal time. onCreate reads the
 * meal id and date from the intent extras, shows the progress dialog and requests swap candidates;
 * swapMealsHandler fills the list, leaving out the meal being replaced. Typing in the search box
 * or tapping the search icon filters the titles. A candidate chosen through the swap icon and
 * confirmation dialog, or returned with RESULT_OK from the detail screen, sets mNewMealId and
 * calls swapMeal. swapHandler then updates the local plan and may download the meal plan through
 * getMealsHandler before finishing with RESULT_OK. The progress dialog pd is shown by each request
 * and dismissed when its reply is handled.
 */
package com.velvenex.seltetra.activities.manage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.activities.SKDYPBaseView;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.Meal;
import com.velvenex.seltetra.models.MealPlan;
import com.velvenex.seltetra.models.SwapMeal;
import com.velvenex.seltetra.utils.DatabaseHelper;
import com.seltetra.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwapMealActivity extends SKDYPBaseView {

	/**
	 * Extra key used both for the incoming meal to replace and for the chosen meal id returned by
	 * the detail screen in onActivityResult.
	 */
	public static final String SWAP_MEAL_ID = "swapMealId";
	/**
	 * Extra key for the meal date, passed as epoch milliseconds and read with getLong.
	 */
	public static final String SWAP_MEAL_DATE = "swapMealDate";


	/**
	 * Request code that ties the detail screen's result to onActivityResult.
	 */
	private static final int VIEW_MEAL_DETAIL = 1;

	private SearchResultAdapter mAdapter;
	
	private Meal mSwapMeal;
	private Date mSwapMealDate;
	/**
	 * Set by a row's swap icon or by the detail screen's result; read by swapMeal and by
	 * swapHandler when it looks the meal up locally.
	 */
	private int mNewMealId;
	/**
	 * Header label showing how many candidates are listed; rewritten after loading and after each
	 * filter pass.
	 */
	private TextView resultsLabel;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addLayoutWithCustomTitle(R.layout.manage_swap_meal_activity, null);
		ListView filterListView = (ListView) findViewById(R.id.lv_filter_meal);
		View header = getLayoutInflater().inflate(
				R.layout.manage_swap_meal_activity_header, null);
		filterListView.addHeaderView(header, null, false);
		View footer = getLayoutInflater().inflate(
				R.layout.manage_swap_meal_activity_footer, null);
		filterListView.addFooterView(footer, null, false);
		resultsLabel = (TextView) findViewById(R.id.tv_headerTitle);
		EditText mealName = (EditText) findViewById(R.id.et_search);
		mealName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke starts a new filter pass.
				filterSearch(s.toString());
			}
		});

		Bundle extras = getIntent().getExtras();
		// Bundle.getInt yields 0 when the extra is absent, so callers must supply both extras.
		this.mSwapMeal = Meal.getById(extras.getInt(SWAP_MEAL_ID));
		mSwapMealDate = new Date(extras.getLong(SWAP_MEAL_DATE));
		pd = ProgressDialog.show(SwapMealActivity.this, "", SKDYPApplication
				.getAppContext().getResources().getString(R.string.please_wait),
				true, true);
		// The reply reaches swapMealsHandler through the main thread's message queue, so it cannot
		// be handled before onCreate returns and mAdapter is set just below.
		DataProvider.getSwapMeals(swapMealsHandler, mSwapMeal.getMealTypeId(),
				mSwapMeal.getMealTimeId(), mSwapMeal.getSwapTag());

		this.mAdapter = new SearchResultAdapter(SwapMealActivity.this, null);
		filterListView.setAdapter(mAdapter);
		// The adapter has no list yet, so this shows a count of 0 until swapMealsHandler replaces
		// the text.
		resultsLabel.setText(String.format(getString(R.string.swap_itemsavailable), mAdapter.getCount(), mSwapMeal.getMealTimeTitle()));

		ImageView iv = (ImageView) findViewById(R.id.iv_search);
		iv.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				EditText et = (EditText) findViewById(R.id.et_search);
				String s = et.getText().toString();
				filterSearch(s);
			}
		});
		
		filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns null for an index past the end of the list, hence the null check
				// before opening the detail screen.
				SwapMeal m = (SwapMeal) mAdapter.getItem(position-1);//minus 1 for the header
				if(m!=null)
				{
					// The detail screen's answer comes back through onActivityResult with request
					// code VIEW_MEAL_DETAIL.
					SKDYPApplication.beginActivityForResult(SwapMealActivity.this,
							MealActivity.intentWithContextShowSelectMenu(SwapMealActivity.this,m.getId(),mSwapMeal.getMealTypeId(),mSwapMeal.getMealTimeId(),mSwapMeal.getMealTimeTitle()),
							VIEW_MEAL_DETAIL);
				}
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("view_meal_swap");

	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an accepted choice triggers the swap; a cancelled detail screen leaves this screen
		// unchanged.
		if (requestCode == VIEW_MEAL_DETAIL && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			this.mNewMealId = extras.getInt(SWAP_MEAL_ID);
			swapMeal();
		}
	}

	private void filterSearch(String filter) {
		Map<String, String> mealParams = new HashMap<String, String>();
		// Only the analytics parameter is trimmed; the filter below receives the raw text, spaces
		// included.
		mealParams.put("search_term", filter.trim());
		FlurryAgent.logEvent("event_meal_swap_filter", mealParams);
		// Filtering runs asynchronously, and the list and label change later in
		// SearchFilter.publishResults.
		mAdapter.getFilter().filter(filter);
	}

	/**
	 * Handles the candidate list reply: parses the "meals" array, drops the meal being replaced
	 * and hands the rest to the adapter. A parse failure or failed load shows the retry dialog.
	 */
	private Handler swapMealsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) {
				try {
					JSONObject json = new JSONObject(msg.getData().getString(
							CallResult.MESSAGE_JSON));
					JSONArray mealsJson = json.getJSONArray("meals");
					ArrayList<SwapMeal> meals = new ArrayList<SwapMeal>();
					for (int i = 0; i < mealsJson.length(); i++) {
						SwapMeal temp = SwapMeal.fromJson(mealsJson
								.getJSONObject(i));
						// A candidate is kept only when its id differs from the current meal's
						// meal id; for example, with meal id 42, a candidate with id 42 is left
						// out.
						if (temp.getId() != mSwapMeal.getMealId())
							meals.add(temp);
					}

					mAdapter.setMeals(meals);
					resultsLabel
							.setText(mAdapter.getCount()
									+ " "
									+ getString(R.string.swap_availableitems)
									+ " " + mSwapMeal.getMealTimeTitle());
				} catch (JSONException e) {
					displayError(getString(R.string.loginbase_unableconnect));
				}

			} else {
				displayError(getString(R.string.loginbase_unableconnect));
			}
		}
	};

	/**
	 * Handles the server's answer to the swap. On success it updates the current plan locally when
	 * the new meal exists in the local store, then either downloads the meal plan, finishes
	 * directly, or deletes the current plan when the meal is not stored locally. On failure the
	 * retry dialog re-requests the candidate list rather than the swap.
	 */
	private final Handler swapHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			
				if (message.what == DataProvider.DATA_LOAD_SUCCEEDED) {
					Meal newMeal = Meal.getByMealIdAndMealTime(mNewMealId, mSwapMeal.getMealTimeId());
					
					if (newMeal != null && newMeal.getId() != 0) {
						//set the meal for the current meal plan for the new tracked meal
						DataProvider.swapMeals(
								mSwapMeal,
								AppModel.getInstance().getCurrentMealPlan(),
								newMeal.getId());
					}
					
					// Looked up again after the local swap above; a missing or untagged meal
					// decides which branch follows.
					Meal nwMeal = Meal.getByMealIdAndMealTime(mNewMealId, mSwapMeal.getMealTimeId());
					if (nwMeal != null)
					{
						//check if the meal plan has been downloaded.
						if (nwMeal.getSwapTag() == null || nwMeal.getSwapTag().length() == 0)
						{
							//meal plan has not yet been downloaded, so download it
							DataProvider.getMealPlan(getMealsHandler, mSwapMealDate, 1);
						}
						else
						{
							// In this branch no download follows, so the dialog is dismissed here
							// before finishing.
							pd.dismiss();
							finishActivity();
						}
					}
					else
					{
						//new meal is not stored locally, so drop the current meal plan
						MealPlan mealPlan = AppModel.getInstance().getCurrentMealPlan();
						if(mealPlan!=null)
						{
							// Removes both the plan row and its meal links, using the current
							// plan's id.
							MealPlan.delete(MealPlan.TABLE_NAME,mealPlan.getId());
							MealPlan.deleteMeal2MealPlan(mealPlan.getId());
						}

						pd.dismiss();
						finishActivity();
					}

				} else {
					pd.dismiss();
					displayError(getString(R.string.swap_unableswap));
				}
			
		}
	};

	
	/**
	 * Handles the meal plan download that swapHandler starts when the new meal has no swap tag,
	 * and finishes the screen with RESULT_OK once every day is stored.
	 */
	private final Handler getMealsHandler = new Handler() {
		public void handleMessage(Message message) {
			pd.dismiss();
			if (message.what == DataProvider.DATA_LOAD_SUCCEEDED) {
				try {
					// All plan days are saved in one transaction, so a partial download is never
					// committed; the transaction is ended however the saving stops.
					JSONObject json = new JSONObject(message.getData()
							.getString(CallResult.MESSAGE_JSON));
					JSONArray mealPlanDays = json.getJSONArray("MealPlanDays");
					SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
					db.beginTransaction();
					try {
						for(int i = 0; i < mealPlanDays.length(); i++){
							MealPlan mealPlan = MealPlan.fromJSON(mealPlanDays.getJSONObject(i));
							// fromJSON gives null for a day it cannot read; no day is then kept.
							if (mealPlan == null) {
								// Throwing skips setTransactionSuccessful, so the finally block
								// rolls back, and the outer catch then shows the error dialog.
								throw new JSONException("Unreadable meal plan day " + i);
							}
							mealPlan.save();
						}

						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					// Reached only after a committed save, so the caller sees RESULT_OK only when
					// the plan is stored.
					finishActivity();
				} catch (JSONException e) {
					e.printStackTrace();
					displayError(getString(R.string.loginbase_unableconnect));
				}

			} else {
				displayError(getString(R.string.loginbase_unableconnect));
			}
		}
	};

	private void finishActivity() {
		// RESULT_OK tells the caller that the swap went through.
		setResult(RESULT_OK);
		SKDYPApplication.finishActivity(SwapMealActivity.this);
	}

	private void displayError(String message) {

		// Showing a dialog on an activity that is finishing can fail because its window is going
		// away, so nothing is shown in that case.
		if (!this.isFinishing()) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.hmm))
					.setMessage(message)
					.setPositiveButton(getString(R.string.swap_tryagain),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									pd = ProgressDialog.show(
											SwapMealActivity.this,
											"",
											SKDYPApplication
													.getAppContext()
													.getResources()
													.getString(
															R.string.please_wait),
											true, true);
									// Retry always reloads the candidate list through
									// swapMealsHandler, whichever request failed.
									DataProvider.getSwapMeals(
											swapMealsHandler, mSwapMeal
													.getMealTypeId(), mSwapMeal
													.getMealTimeId(), mSwapMeal
													.getSwapTag());
								}
							})
					.setNegativeButton(getString(R.string.swap_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	/** Calls the DataProviders method to swap the meal. */
	private void swapMeal() {
		pd = ProgressDialog.show(SwapMealActivity.this, "", SKDYPApplication
				.getAppContext().getResources().getString(R.string.please_wait),
				true, true);
		
		MealPlan mealPlan = AppModel.getInstance().getCurrentMealPlan();
		// Uses the current plan's date, or the present moment when no plan is loaded.
		Date date = mealPlan != null ? mealPlan.getDate() : new Date();
		
		DataProvider.swapMeals(swapHandler, mSwapMeal.getMealId(),
				mNewMealId, mSwapMeal.getDietPlanItemId(), date);

		// Set as soon as the request is sent, before swapHandler learns whether the swap
		// succeeded.
		AppModel.getInstance().getUserData().setShoppingListNeedsReset(true);
	}

	/** The dialog to ask for confirmation for the swap */
	private void showSwapDialog() {
		// mNewMealId is already set by the row's swap icon, so OK only needs to call swapMeal.
		final Dialog myDialog = new Dialog(this);
		myDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		myDialog.setTitle(getString(R.string.swap_makingsure));
		myDialog.setContentView(R.layout.swap_meal_dialog);
		Button bt = (Button) myDialog.findViewById(R.id.bt_ok);
		bt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				swapMeal();
				myDialog.dismiss();
			}
		});
		Button bt1 = (Button) myDialog.findViewById(R.id.bt_cancel);
		bt1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		myDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_alert);
		myDialog.show();
	}

	/**
	 * mealArray holds the rows currently shown; mOriginalValues is the full candidate list as it
	 * stood at the first filter pass, and every later pass searches it.
	 */
	private class SearchResultAdapter extends BaseAdapter {

		private final Object mLock = new Object();
		private final LayoutInflater mInflater;
		ArrayList<SwapMeal> mealArray;
		private List<SwapMeal> mOriginalValues;
		private Filter mFilter;

		public SearchResultAdapter(Context context, ArrayList<SwapMeal> meals) {
			mInflater = LayoutInflater.from(context);
			this.mealArray = meals;
		}

		public void setMeals(ArrayList<SwapMeal> meals) {
			this.mealArray = meals;
			notifyDataSetChanged();
		}

		public int getCount() {
			// Before the candidate list arrives mealArray is null, so the list is empty.
			return mealArray != null?mealArray.size():0;
		}

		public Object getItem(int position) {
			// An index at or past the end yields null instead of an exception.
			return mealArray != null && mealArray.size() > position? mealArray.get(position):null;
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView item_title;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so the title view is looked up only
			// when a row is first inflated.
			if (convertView == null) {
				
				convertView = mInflater.inflate(
						R.layout.list_item_for_swapping_meals,null);

				holder = new ViewHolder();
				holder.item_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.item_title.setText(Html.fromHtml(mealArray.get(position)
					.getTitle()));
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_swap);
			// The listener is set on every bind because a recycled row may now show a different
			// position.
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads mealArray at click time, so the id comes from the list currently
					// shown, filtered or not.
					mNewMealId = mealArray.get(position).getId();
					showSwapDialog();

				}
			});

			return convertView;
		}

		public Filter getFilter() {
			// One SearchFilter is created lazily and reused, so successive passes share the same
			// filter.
			if (mFilter == null) {
				mFilter = new SearchFilter();
			}
			return mFilter;
		}

		private class SearchFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();

				// Taken once, so later passes search the full list instead of narrowing an already
				// filtered one.
				if (mOriginalValues == null) {
					synchronized (mLock) {
						mOriginalValues = new ArrayList<SwapMeal>(mealArray);
					}
				}

				if (prefix == null || prefix.length() == 0) {
					synchronized (mLock) {
						ArrayList<SwapMeal> list = new ArrayList<SwapMeal>(
								mOriginalValues);
						results.values = list;
						results.count = list.size();
					}
				} else {
					// Matching is a case-insensitive substring test, not a prefix test; for
					// example "chick" matches "Grilled Chicken".
					String prefixString = prefix.toString().toLowerCase();

					final List<SwapMeal> values = mOriginalValues;
					final int count = values.size();

					final ArrayList<SwapMeal> newValues = new ArrayList<SwapMeal>(count);
					

					for (SwapMeal value : values) {
						String title = value.getTitle().toLowerCase();
						if (title != null && title.contains(prefixString))
							newValues.add(value);

					}

					results.values = newValues;
					results.count = newValues.size();
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the main thread, replacing the shown list with the filtered one.
				mealArray = (ArrayList<SwapMeal>) results.values;
				// An empty query gets the plain count label; otherwise the label names the count
				// and the search text.
				if (constraint == null || constraint.length() == 0)
					resultsLabel
							.setText(mAdapter.getCount()
									+ " "
									+ getString(R.string.swap_availableitems)
									+ " " + mSwapMeal.getMealTimeTitle());
				else
					resultsLabel.setText(String.format(getString(R.string.swap_itemsavailable_for), results.count, constraint));

				// With zero matches the views are invalidated instead of merely refreshed.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}

	}

}
