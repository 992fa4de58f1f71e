/*
 * Builds a multiple-choice list from the items passed in the intent, one row per item in the same
 * order, so a ticked row's position is also its index in mItems. The button's text comes from the
 * intent too and also picks the screen title. Pressing the button maps the ticked positions back
 * to items and returns them under SELECTED_ITEMS with RESULT_MOVE.
 */
package com.velvenex.seltetra.activities.manage.shoppinglist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.models.ShoppingItem;
import com.velvenex.seltetra.utils.CustomTitleListActivity;
import com.seltetra.R;

import java.util.ArrayList;

/**
 * Lists one side of a shopping list with a tick box per item; the button returns the ticked items
 * to ShoppingListTabActivity, which moves them to the other side.
 */
public class EditShoppingListActivity extends CustomTitleListActivity {

    /**
     * Callers pass one of these as the button title; only MOVE_TO_ON_HAND_TITLE shows the
     * items-to-purchase title, and any other text shows the on-hand title.
     */
    public static final String MOVE_TO_ON_HAND_TITLE = "Move to On Hand";
    public static final String MOVE_TO_TO_PURCHASE_TITLE = "Move to To Purchase";

    /**
     * Intent extra keys shared only by intentWithContext and onCreate.
     */
    private static final String ITEMS = "items";
    private static final String BUTTON_TITLE = "buttonTitle";
    /** The key ShoppingListTabActivity reads the ticked items from. */
    static final String SELECTED_ITEMS = "SELECTED_MEALS_ARRAY";
    /** The result code ShoppingListTabActivity acts on. */
    static final int RESULT_MOVE = 1;

    private ArrayList<ShoppingItem> mItems;

    public static Intent intentWithContext(Context context, ArrayList<ShoppingItem> items, String buttonTitle) {
        Intent intent = new Intent(context, EditShoppingListActivity.class);
        intent.putParcelableArrayListExtra(ITEMS, items);
        intent.putExtra(BUTTON_TITLE, buttonTitle);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addLayoutWithCustomTitle(R.layout.shoppinglist_edit_shopping_list_activity, null);

        String buttonTitle = getIntent().getStringExtra(BUTTON_TITLE);
        ((TextView) findViewById(R.id.tv_titleBar)).setText(MOVE_TO_ON_HAND_TITLE.equals(buttonTitle) ? R.string.edit_items_to_purchase : R.string.edit_items_on_hand);

        // The titles list is filled in this order, which keeps list positions equal to mItems
        // indexes.
        mItems = getIntent().getParcelableArrayListExtra(ITEMS);
        ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
        for (ShoppingItem item : mItems) {
            // Titles may hold HTML markup, which is rendered rather than shown as text.
            titles.add(Html.fromHtml(item.getTitle()));
        }
        // Without multiple choice mode the list would keep no ticked positions to read.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_multiple_choice, titles));

        Button moveButton = (Button) findViewById(R.id.bt_move);
        moveButton.setText(buttonTitle);
        moveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ticked positions are read in list order, so the items keep their order on the
                // other side.
                ArrayList<ShoppingItem> selected = new ArrayList<ShoppingItem>();
                SparseBooleanArray checked = getListView().getCheckedItemPositions();
                for (int i = 0; i < mItems.size(); i++) {
                    // A position never ticked reads as false, so an untouched list still returns
                    // RESULT_MOVE with an empty list.
                    if (checked.get(i)) {
                        selected.add(mItems.get(i));
                    }
                }
                Intent data = new Intent();
                data.putParcelableArrayListExtra(SELECTED_ITEMS, selected);
                setResult(RESULT_MOVE, data);
                SKDYPApplication.finishActivity(EditShoppingListActivity.this);
            }
        });
    }
}
