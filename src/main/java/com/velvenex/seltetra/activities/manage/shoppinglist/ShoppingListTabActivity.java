/*
 * Hosts the shopping-list screens as ViewFlipper pages: the date selector, the list detail and the
 * related meals. The fragments drive the moves forward, because showShoppingListDetail and
 * showShoppingItemDetail pass the date fragment's start date and span into the target fragment
 * before flipping. Back moves one page toward the date page and leaves the activity only from
 * there. The options menu changes dates, opens the editor for a result that goes back to the
 * detail fragment's swapItems, or shares the to-purchase list by email. On resume the activity
 * returns to the date page when the shown list is no longer valid.
 */
package com.velvenex.seltetra.activities.manage.shoppinglist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.models.ShoppingItem;
import com.velvenex.seltetra.models.ShoppingList;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.seltetra.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ShoppingListTabActivity extends FragmentActivity {

    /**
     * Page indices must match the order of the ViewFlipper's children in the layout.
     */
    private static final int DATE_PAGE = 0;
    private static final int DETAIL_PAGE = 1;
    private static final int MEAL_DETAIL_PAGE = 2;

	private ViewFlipper viewFlipper;
    private DateSelectorFragment mShoppingListDateFragment;
    private ListDetailFragment mShoppingListDetailFragment;
    private RelatedMealsFragment mShoppingListMealFragment;
    private static int EDIT_REQUEST_CODE=1;

    public static Intent intentWithContext(final Context context) {
        return new Intent(context, ShoppingListTabActivity.class);
    }
	@Override
	 public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.shoppinglist_shopping_list_tab_activity);

		viewFlipper = (ViewFlipper)findViewById(R.id.vf_flip);
		
        mShoppingListDateFragment = (DateSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.frag_shoppingListDateFragment);
        mShoppingListDetailFragment = (ListDetailFragment) getSupportFragmentManager().findFragmentById(R.id.frag_shoppingListDetailFragment);
        mShoppingListMealFragment = (RelatedMealsFragment) getSupportFragmentManager().findFragmentById(R.id.frag_shoppingListMealFragment);

    }
	  @Override
	  protected void onStart() {
	    super.onStart();

	    // An analytics session opens here and closes in onStop, so each visible period is logged
	    // as one session.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    
	    FlurryAgent.logEvent("view_shoppinglist");
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	  }

    /**
     * Only the related-meals page steps back, to the list detail; the other two pages stay as they
     * are.
     */
    public void reset(){
        switch (viewFlipper.getDisplayedChild()){
            case MEAL_DETAIL_PAGE:
                viewFlipper.setDisplayedChild(DETAIL_PAGE);
                break;
            case DATE_PAGE:
            case DETAIL_PAGE:
                // do Nothing
                break;
        }
    }

	  @Override
	  public void onDetachedFromWindow() {
		  // An IllegalArgumentException thrown by the superclass during detach is caught, and the
		  // flipper is stopped instead of letting the exception propagate.
		  try { 
			  super.onDetachedFromWindow();
		  } 
		  catch (IllegalArgumentException e) { 
			  viewFlipper.stopFlipping();
		  } 
	  }
	/**
	 * Each back press moves one page back, and the activity's own back handling runs only from the
	 * date page.
	 */
	public void onBackPressed() {
		
		switch (viewFlipper.getDisplayedChild()){
			case DATE_PAGE:

				super.onBackPressed();
				break;
			case DETAIL_PAGE:
				viewFlipper.setDisplayedChild(DATE_PAGE);
				break;
            case MEAL_DETAIL_PAGE:
				viewFlipper.setDisplayedChild(DETAIL_PAGE);
				break;
		} 
		
	};
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        boolean rval = false;
        // The menu shows only on DETAIL_PAGE, and item 1 of the inflated menu is assumed to be the
        // edit item.
        if( DETAIL_PAGE == viewFlipper.getDisplayedChild() ) {
            MenuItem editMenuItem = menu.getItem(1);
            // The title depends on which tab of the detail fragment is checked at the moment the
            // menu is shown.
            editMenuItem.setTitle(mShoppingListDetailFragment.getEditMenuItemTitleResource());
            rval = true;
        }
        return rval;
    }	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.shopping_list_menu, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId()==R.id.it_change_dates){
			viewFlipper.setDisplayedChild(DATE_PAGE);
		} else
        if(item.getItemId()==R.id.it_edit_list){

            Intent editIntent = mShoppingListDetailFragment.getEditIntent();

            // The request code lets onActivityResult tell the editor's result apart from other
            // results.
            SKDYPApplication.beginActivityForResult(this, editIntent, EDIT_REQUEST_CODE);
		} else if (item.getItemId()==R.id.it_email_list){
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The body is a Spanned built from the detail fragment's HTML, and the chooser lets
            // the user pick which app sends it.
            emailIntent.setType("text/html");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.shopping_listfromplan));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(mShoppingListDetailFragment.getEmailString()));
            SKDYPApplication.beginActivity(this, Intent.createChooser(emailIntent, getString(R.string.shopping_email)));

		}
	    return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a move result from the editor is applied; other result codes, including a cancel,
        // leave the lists unchanged.
        if(EDIT_REQUEST_CODE == requestCode && EditShoppingListActivity.RESULT_MOVE == resultCode ){
            ArrayList<ShoppingItem> selectedItems = data.getParcelableArrayListExtra(EditShoppingListActivity.SELECTED_ITEMS);

            mShoppingListDetailFragment.swapItems(selectedItems);
        }
    }

    @Override
	 protected void onResume(){
		super.onResume();
        ((ManagePlanActivity)getParent()).showInfoButton();
		// Leaving the detail page when the list is stale, from an earlier day or needing a reset,
		// means an outdated list is not shown after resume.
		if(DETAIL_PAGE  == viewFlipper.getDisplayedChild() && !mShoppingListDetailFragment.hasValidShoppingList()){
			viewFlipper.setDisplayedChild(DATE_PAGE);
		}
		// This runs on every resume, so the date selector's start is reset to today at midnight.
		mShoppingListDateFragment.setStartCalendar(ConverterHelper.setDateToMidnight(Calendar.getInstance()));

	}

    public void showShoppingListDetail(ShoppingList shoppingList){

        // The detail fragment takes the date span from the date fragment at this moment, so its
        // header matches the selection that produced the list.
        mShoppingListDetailFragment.setData(shoppingList, mShoppingListDateFragment.getStartCalendar(), mShoppingListDateFragment.getNumberOfDays());

        viewFlipper.setDisplayedChild(DETAIL_PAGE);
    }

    public void showShoppingItemDetail(ShoppingItem shoppingItem){

        // The same start date and span are passed on so the meal counts cover the same days as the
        // list.
        mShoppingListMealFragment.setData(shoppingItem, mShoppingListDateFragment.getStartCalendar(), mShoppingListDateFragment.getNumberOfDays());

        viewFlipper.setDisplayedChild(MEAL_DETAIL_PAGE);
    }
}
