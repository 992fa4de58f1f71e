/*
 * Lists the meals linked to one shopping item, with how often each occurs in the chosen date span.
 * setData stores the item and the span, sets the header to the item title and rebuilds mMeals
 * through getRelatedMeals. getRelatedMeals asks DataProvider for each related meal's count and
 * keeps only meals that occur. The adapter draws each entry with a count line, which is hidden for
 * a one-day span, plus the meal title and thumbnail. Tapping a row opens that meal's screen, and
 * setData must come after onCreateView because it reads getView().
 */
package com.velvenex.seltetra.activities.manage.shoppinglist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvenex.seltetra.activities.manage.MealActivity;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.Meal;
import com.velvenex.seltetra.models.ShoppingItem;
import com.velvenex.seltetra.utils.URLImageManager;
import com.seltetra.R;

import java.util.ArrayList;
import java.util.Calendar;

public class RelatedMealsFragment extends Fragment{

    private MealAdapter mMealAdapter;

    private ShoppingItem mShoppingItem;
    /**
     * Rebuilt on every setData; the adapter reads it directly for both the row count and the row
     * contents.
     */
    private ArrayList<MealWithCount> mMeals;
    private Calendar mStartCalendar;
    private int mNumberOfDays;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.shoppinglist_related_meals_fragment, container, false);
        ((TextView) rootView.findViewById(R.id.tv_titleBar)).setText(R.string.shopping_meal_title);

        ListView lv_shoppingListMealList = (ListView) rootView.findViewById(R.id.lv_shoppingListMealList);

        View header = inflater.inflate(R.layout.shoppinglist_related_meals_fragment_header, null);
        View footer = inflater.inflate(R.layout.blank_footer, null);

        lv_shoppingListMealList.addHeaderView(header,null,false);
        lv_shoppingListMealList.addFooterView(footer,null,false);

        // Starts empty so the adapter reports no rows until setData runs.
        mMeals = new ArrayList<MealWithCount>();

        mMealAdapter = new MealAdapter(getActivity());
        lv_shoppingListMealList.setAdapter(mMealAdapter);

        return rootView;
    }


    public void setData(ShoppingItem shoppingItem, Calendar startCal, int numberOfDays){
        mShoppingItem = shoppingItem;
        mStartCalendar = startCal;
        mNumberOfDays = numberOfDays;

        TextView tv_headerTitle = (TextView) getView().findViewById(R.id.tv_headerTitle);
        tv_headerTitle.setText(Html.fromHtml(mShoppingItem.getTitle()));

        // The list is replaced rather than changed in place, so notifyDataSetChanged is needed for
        // the adapter to pick it up.
        mMeals = getRelatedMeals();
        mMealAdapter.notifyDataSetChanged();
    }




    private ArrayList<MealWithCount> getRelatedMeals() {
        ArrayList<MealWithCount> mealCounts = new ArrayList<MealWithCount>();
        // The related-meals map's values are copied into a list, so rows appear in the order the
        // map returns its values.
        ArrayList<Meal> relatedMeals = new ArrayList<Meal>(mShoppingItem.getRelatedMeals().values());
		for (Meal m : relatedMeals) {
			// One day spans the start day alone; the count's range ends mNumberOfDays days on.
			int count = DataProvider.getMealAmountForTimeSpan(m.getId(),mStartCalendar,mNumberOfDays == DateSelectorFragment.ONE_DAY ? 0 : mNumberOfDays);
			// Meals with a zero count in the span are dropped, so a meal linked to the item but
			// not planned in those days gets no row.
			if(count > 0){
                mealCounts.add(new MealWithCount(m, count));
            }
		}
        return mealCounts;
    }


    private class MealAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public MealAdapter(final Context context) {
            mInflater = LayoutInflater.from(context);

        }
		@Override
		public int getCount() {
			return mMeals.size();

		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches the three row views in the row's tag so recycled rows skip the findViewById
		 * lookups.
		 */
		class ViewHolder {
            TextView item_title;

            TextView item_one_liner;

            ImageView item_image;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_for_meals, null);

                holder = new ViewHolder();

                holder.item_title = (TextView)convertView.findViewById(R.id.tv_title);
                holder.item_one_liner =(TextView)convertView.findViewById(R.id.item_one_liner);
                holder.item_image = (ImageView) convertView.findViewById(R.id.iv_meal);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // In a one-day span the count line is hidden, because the span covers only the start
            // day.
            if(mNumberOfDays == DateSelectorFragment.ONE_DAY){
                holder.item_title.setVisibility(View.GONE);
            }else {

                holder.item_title.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder();

                int mealAmount = mMeals.get(position).getCount();

                // Picks the singular word for exactly one and the plural otherwise; for example, a
                // count of 3 gives the number 3, the plural word, and then the span phrase below.
                sb.append(mealAmount).append(mealAmount == 1 ? " " + getString(R.string.myprogress_time) + " ": " " + getString(R.string.myprogress_times) + " ");

                // Any span other than THIS_WEEK is labelled as the next two weeks.
                sb.append(mNumberOfDays == DateSelectorFragment.THIS_WEEK ?
                        getString(R.string.shopping_thisweek):
                        getString(R.string.shopping_next2weeks));

                holder.item_title.setText(sb.toString());
            }

            Meal meal = mMeals.get(position).getMeal();

            holder.item_one_liner.setText(Html.fromHtml(meal.getTitle()));

            // The thumbnail is loaded by meal id, with a placeholder drawable shown until the
            // image arrives.
            URLImageManager.getInstance().loadImageViewForMealThumbnailFromLocalResource(holder.item_image, Integer.toString(meal.getMealId()),getResources().getDrawable(R.drawable.tmp_load), getActivity());

            // Recycled rows can show a different position, so the click listener is set again on
            // every bind.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SKDYPApplication.beginActivity(getActivity(),MealActivity.intentWithContextOverrideMenu(getActivity(), mMeals.get(position).getMeal().getMealId()));
                }
            });

            return convertView;
		}


    }

    /**
     * Pairs a meal with its occurrence count in the chosen span, so the adapter reads both from
     * one entry.
     */
    private class MealWithCount{

        private Meal meal;
        private int count;

        public MealWithCount(Meal m, int c){

            meal = m;
            count = c;
        }

        public Meal getMeal() { return meal; }

        public int getCount() { return count; }
    }

}
