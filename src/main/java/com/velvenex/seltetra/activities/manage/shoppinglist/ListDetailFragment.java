/*
 * Shows one shopping list split into two tabs, items still to purchase and items on hand, in a
 * single ListView whose adapter draws whichever list selectedArray points at. onCreateView builds
 * the header with the two toggle tabs and their count labels and starts with empty lists. setData
 * then puts in the lists from a ShoppingList and selects the to-purchase tab. Tapping a row, or
 * calling swapItems after the edit screen returns, moves items between the two lists, saves the
 * ShoppingList, refreshes the counts and redraws. The adapter tells the tabs apart by comparing
 * references, so selectedArray must point at shoppingArray or cartArray itself.
 */
package com.velvenex.seltetra.activities.manage.shoppinglist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.ShoppingItem;
import com.velvenex.seltetra.models.ShoppingList;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.seltetra.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class ListDetailFragment extends Fragment{

    private ShoppingAdapter mShoppingAdapter;
	private ToggleButton itemsToPurchaseButton;
	private TextView itemsToPurchaseTitle;
	private ToggleButton itemsOnHandButton;
	private TextView itemsOnHandTitle;
	private TextView tv_tapToMove;
	/**
	 * selectedArray is the list the adapter currently shows; getView and the row click handler
	 * compare it by reference (==) with shoppingArray and cartArray to decide which way a tapped
	 * item moves.
	 */
	private ArrayList<ShoppingItem> selectedArray, shoppingArray;
	private TextView mItemsToPurchaseCountTextView;
	private TextView mItemsOnHandCountTextView;
	/**
	 * Items on hand, shown when the on-hand tab is checked; rows in this tab show a check mark.
	 */
	private ArrayList<ShoppingItem> cartArray;
    private ShoppingList mShoppingList;

    /**
     * Start date and span from the date selector, used only to build the header's date-range text.
     */
    private Calendar mStartCalendar;
    private int mNumberOfDays;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
	  
		View rootView = inflater.inflate(R.layout.shoppinglist_list_detail_fragment, container, false);
        
        ListView lv_shoppingListDetail = (ListView) rootView.findViewById(R.id.lv_shoppingListDetail);
        
    	View header = inflater.inflate(R.layout.shoppinglist_list_detail_fragment_header, null);
    	View footer = inflater.inflate(R.layout.blank_footer, null);
    	
    	
    	lv_shoppingListDetail.addHeaderView(header,null,false);
    	lv_shoppingListDetail.addFooterView(footer,null,false);
    	
    	tv_tapToMove = (TextView) header.findViewById(R.id.tv_tapToMove);
    	
    	itemsToPurchaseButton = (ToggleButton) header.findViewById(R.id.items_to_purchase);
    	itemsToPurchaseTitle = (TextView) header.findViewById(R.id.tv_itemsToPurchaseTitle);
    	itemsOnHandButton = (ToggleButton) header.findViewById(R.id.items_on_hand);
    	itemsOnHandTitle = (TextView) header.findViewById(R.id.tv_itemsOnHandTitle);
    	mItemsToPurchaseCountTextView = (TextView) header.findViewById(R.id.items_to_purchase_count);
    	mItemsOnHandCountTextView = (TextView) header.findViewById(R.id.items_on_hand_count);

    	
    	View.OnClickListener tabClickListener = new View.OnClickListener() {
    		public void onClick(View v) {
    			updateTabs(v);
    		}
    	};	

    	itemsToPurchaseButton.setOnClickListener(tabClickListener);
    	itemsOnHandButton.setOnClickListener(tabClickListener);
    	
        // Empty lists let getCount return 0 until setData supplies the real lists, and
        // selectedArray starts on the to-purchase list to match the default tab.
        cartArray = new ArrayList<ShoppingItem>();
        shoppingArray = new ArrayList<ShoppingItem>();
        
        selectedArray = shoppingArray;
                
        mShoppingAdapter = new ShoppingAdapter(getActivity());
        lv_shoppingListDetail.setAdapter(mShoppingAdapter);
        
        return rootView;
    }


	public boolean hasValidShoppingList(){
		// ensure that the shopping list exists, is from today and does not need a reset
		Calendar currentCal = ConverterHelper.setDateToMidnight(Calendar.getInstance());
		// Date.equals compares exact milliseconds, so the stored list date must be today at
		// 00:00:00.000; any time-of-day part in the stored date makes this false.
		return currentCal.getTime().equals(mShoppingList.getDate()) && ShoppingList.hasShoppingList(mShoppingList.getId()) && !AppModel.getInstance().getUserData().doesShoppingListNeedReset();
	}
    
    /**
     * Must run after onCreateView, because it reads the header views and getView(). It keeps the
     * lists returned by the ShoppingList getters, and later moves change those lists before
     * mShoppingList.save() is called.
     */
    public void setData(ShoppingList shoppingList, Calendar startCalendar, int numberOfDays){
        mShoppingList = shoppingList;
        shoppingArray = shoppingList.getItemsToPurchase();
        cartArray = shoppingList.getItemsOnHand();
        
        selectedArray = shoppingArray;
        updateShoppingListCounts();
        mShoppingAdapter.notifyDataSetChanged();
        // Passing the to-purchase button always returns the view to that tab, whichever tab was
        // showing before.
        updateTabs(itemsToPurchaseButton);
        // mStartCalendar and mNumberOfDays are set before getDateRangeText, which reads them.
        mStartCalendar = startCalendar;
        mNumberOfDays = numberOfDays;

        TextView tv_headerTitle = (TextView) getView().findViewById(R.id.tv_headerTitle);
        
        tv_headerTitle.setText(getDateRangeText());
    }
    
    public int getEditMenuItemTitleResource() {
    	// Returns a string resource id, not text, for the caller to use as the edit menu item's
    	// title.
    	return itemsToPurchaseButton.isChecked() ? R.string.edit_items_to_purchase : R.string.edit_items_on_hand;
    }
    
    /**
     * Sends the checked tab's list to the edit screen together with the title for the button that
     * moves items the other way, so the result can be passed back to swapItems.
     */
    public Intent getEditIntent(){
    	ArrayList<ShoppingItem> editList = null;
    	String buttonTitle = null;
    	if( itemsToPurchaseButton.isChecked()) {
    		editList = shoppingArray;
    		buttonTitle = EditShoppingListActivity.MOVE_TO_ON_HAND_TITLE;
    	}
    	else if( itemsOnHandButton.isChecked() ) {
    		editList = cartArray;
    		buttonTitle = EditShoppingListActivity.MOVE_TO_TO_PURCHASE_TITLE;
    	}
    	return EditShoppingListActivity.intentWithContext(getActivity(), editList, buttonTitle);
    }
    
    /**
     * The direction follows the tab that is checked now, which is the tab getEditIntent used when
     * it opened the editor. removeAll matches items with equals(), so items that come back from
     * the editor are found only if ShoppingItem.equals recognises them.
     */
    public void swapItems(ArrayList<ShoppingItem> selectedItems) {
    	if( itemsToPurchaseButton.isChecked() ) {
    		shoppingArray.removeAll(selectedItems);
    		cartArray.addAll(selectedItems);
    	}
    	else if( itemsOnHandButton.isChecked() ) {
    		cartArray.removeAll(selectedItems);
    		shoppingArray.addAll(selectedItems);
    	}
    	mShoppingList.save();
    	updateShoppingListCounts();
        mShoppingAdapter.notifyDataSetChanged();    	
    }

    /**
     * Dates are formatted in the default locale as full month name, two-digit day and four-digit
     * year. For example, with a start on day 1 and mNumberOfDays 7, the end is day 8, or the
     * plan's end date from user data if that comes earlier.
     */
    private String getDateRangeText(){

        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");

        String s;

        if(mNumberOfDays == DateSelectorFragment.ONE_DAY){
            s = sdf.format(mStartCalendar.getTime());
        } else {


            // Cloning keeps the add() below from moving mStartCalendar, which the header shares
            // with the date selector.
            Calendar future = (Calendar)mStartCalendar.clone();
            future.add(Calendar.DATE, mNumberOfDays);

            Date endDate = AppModel.getInstance().getUserData().getEndDate();

            if(future.getTime().after(endDate)){

                future.setTime(endDate);
            }

            String sep = " - ";

            s = sdf.format(mStartCalendar.getTime()) + sep + sdf.format(future.getTime());
        }

        return s;
    }

    

    
	/**
	 * A ToggleButton flips its own state when clicked, so clicking the tab that is already checked
	 * would uncheck it. Setting both states from v keeps exactly one tab checked. It also switches
	 * selectedArray, highlights the active title in white with a shadow, greys out the other
	 * title, and changes the hint text to match.
	 */
	private void updateTabs(View v) {
    	itemsToPurchaseButton.setChecked(v == itemsToPurchaseButton);
    	itemsOnHandButton.setChecked(v == itemsOnHandButton);

    	if( itemsToPurchaseButton.isChecked() ) {
    		selectedArray = shoppingArray;
    		itemsToPurchaseTitle.setTextColor(getResources().getColor(android.R.color.white));
    		itemsToPurchaseTitle.setShadowLayer(1, 0f, -1f, getResources().getColor(android.R.color.black));
    		itemsOnHandTitle.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
    		itemsOnHandTitle.setShadowLayer(0, 0, 0, 0);
    		tv_tapToMove.setText(getResources().getString(R.string.tap_to_move_to_on_hand));
    	}
    	else if( itemsOnHandButton.isChecked() ) {
    		selectedArray = cartArray;
    		itemsToPurchaseTitle.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
    		itemsToPurchaseTitle.setShadowLayer(0, 0, 0, 0);
    		itemsOnHandTitle.setTextColor(getResources().getColor(android.R.color.white));
    		itemsOnHandTitle.setShadowLayer(1, 0f, -1f, getResources().getColor(android.R.color.black));
    		tv_tapToMove.setText(getResources().getString(R.string.tap_to_move_to_to_purchase));
    	}

        // The adapter reads selectedArray on every call, so this redraw is what shows the newly
        // selected list.
        mShoppingAdapter.notifyDataSetChanged();
    }

	/**
	 * Builds an HTML body for the email: the heading string, then for each to-purchase item a
	 * bullet entity, its title and a paragraph tag. Items on hand are left out. The activity
	 * passes the result through Html.fromHtml.
	 */
	public String getEmailString(){
		StringBuilder sb = new StringBuilder(getString(R.string.shopping_planlist));
		
		for (Iterator<ShoppingItem> itr = shoppingArray.iterator(); itr.hasNext();) {
            ShoppingItem si = itr.next();
            
            sb.append("&bull; ");
            sb.append(si.getTitle() + "<p>");
            
        }
		return sb.toString();
	}

    
    private void updateShoppingListCounts() {
    	mItemsToPurchaseCountTextView.setText(Integer.toString(shoppingArray.size()));
    	mItemsOnHandCountTextView.setText(Integer.toString(cartArray.size()));
    }
    
    /**
     * Adapter over selectedArray. Each row shows the item title, a check mark only in the on-hand
     * tab, an arrow that opens the item's related meals, and a full-row button that moves the item
     * to the other list.
     */
    private class ShoppingAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public ShoppingAdapter(final Context context) {
            mInflater = LayoutInflater.from(context);

        }
		@Override
		public int getCount() {
			return selectedArray.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call, so the click listeners below always capture
			// the current position.
			View view = mInflater.inflate(R.layout.list_item_for_shopping_list, null);

        	TextView item_title = (TextView)view.findViewById(R.id.item_title);
        	
        	// Titles may contain HTML markup, so they are rendered through Html.fromHtml rather
        	// than set as plain text.
        	item_title.setText(Html.fromHtml(selectedArray.get(position).getTitle()));
        	
        	ImageView iv = (ImageView)view.findViewById(R.id.check1);
        	
        	// hide the check mark for items to purchase, show it for items on hand
        	if( selectedArray == shoppingArray) {
        		iv.setVisibility(View.GONE);
        	}
        	else if( selectedArray == cartArray ) {
        		iv.setVisibility(View.VISIBLE);
        	}      		        			
        			
		    ImageButton arrowButton = (ImageButton)view.findViewById(R.id.arrow);		       
		
		    arrowButton.setOnClickListener(new View.OnClickListener() {
		
		    	public void onClick(View v) {
		    	    // The cast requires the host activity to be ShoppingListTabActivity, which
		    	    // flips to the related-meals page.
		    	    ShoppingListTabActivity shoppingListActivity = (ShoppingListTabActivity) getActivity();
                    shoppingListActivity.showShoppingItemDetail(selectedArray.get(position));
		
		         }
		    });
		
		    Button b_shoppingItemBackground = (Button)view.findViewById(R.id.b_shoppingItemBackground);		       

		    b_shoppingItemBackground.setOnClickListener(new View.OnClickListener(){

		        public void onClick(View v) {
		        	// Removes the item at the captured position and appends it to the other list.
		        	// For example, tapping row 2 with counts 5 and 3 moves that item to the end of
		        	// the on-hand list and gives 4 and 4. The redraw below rebuilds all rows so
		        	// the captured positions stay current.
		        	if( selectedArray == shoppingArray) {
		        		ShoppingItem sh = shoppingArray.remove(position);
		        		cartArray.add(sh);
		        	}
		        	else if( selectedArray == cartArray ) {
		        		ShoppingItem sh = cartArray.remove(position);
		        		shoppingArray.add(sh);
		        	}        	
                    mShoppingList.save();
                    updateShoppingListCounts();
		            mShoppingAdapter.notifyDataSetChanged();
		        }


		    });

		    return view;
		}


    }

}
