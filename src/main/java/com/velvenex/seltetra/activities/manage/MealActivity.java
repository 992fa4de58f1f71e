/*
 * Shows one meal's detail, either as three pages (summary, ingredients, preparation) switched by
 * tab buttons, or as a single description page for meals where isSelteTra() is true. The meal is
 * read from local storage by id; when that lookup finds nothing, it is fetched from the network,
 * and the reply handler rewrites key names, parses, stamps, saves and then displays it. The intent
 * factories set extras that decide whether an options menu appears and whether that menu offers
 * swapping the meal or selecting it. Swapping starts another screen for a result, and selecting
 * returns the meal id to the caller; both results end this activity.
 */
package com.velvenex.seltetra.activities.manage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.activities.SKDYPBaseView;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.Meal;
import com.velvenex.seltetra.models.ShoppingItem;
import com.velvenex.seltetra.utils.ClickSpan;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.URLImageManager;
import com.seltetra.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MealActivity extends SKDYPBaseView {
  /**
   * Extra keys shared by the intent factories and onCreate; any key that is absent reads back in
   * onCreate as 0, false or null.
   */
  private static final String MEAL_KEY = "MEAL";
  private static final String SHOW_MENU = "showMenu";
  private static final String SHOW_SWAP_MENU = "showSwapMenu";
  private static final String MEAL_TYPE_ID = "mealTypeId";
  private static final String MEAL_POSITION = "mealPosition";
  private static final String MEAL_TYPE = "mealType";

  private static final String MEAL_DATE = "mealDate";

  /**
   * Request code for the swap screen, matched in onActivityResult.
   */
  private static final int SWAP_MEAL = 0;

  private Button mealBtn;
  private Button ingredientsBtn;
  private Button prepareBtn;
  private ViewFlipper flipper;
  private ViewFlipper mainFlipper;

  /**
   * Only a positive mMealId triggers a lookup or fetch; otherwise mMeal stays null and the screen
   * shows no meal data.
   */
  private int mMealId;
  private int mMealTypeId;
  private int mMealPosition;
  private String mMealType;
  private long mMealDate;

  /**
   * onCreate recomputes showMenu. showSwapMenu picks the menu resource when showMenu is true.
   */
  private boolean showMenu = true;
  private boolean showSwapMenu;
  /**
   * Set by loadMealData, together with hiding the prepare button, when the meal has no
   * instructions.
   */
  private boolean noInstruction = false;
  /**
   * Stays null until a stored or fetched meal is available; menu actions are ignored while it is
   * null.
   */
  private Meal mMeal;

  /**
   * Opens the meal with the swap menu; the date is passed on to the swap screen. The meal time
   * picks the meal's stored copy for that time (0 for any).
   */
  public static Intent intentWithContext(Context context, Integer mealId, int mealTimeId, long mealDate) {
    Intent intent = new Intent(context, MealActivity.class);
    intent.putExtra(MEAL_KEY, mealId);
    intent.putExtra(SHOW_MENU, true);
    intent.putExtra(SHOW_SWAP_MENU, true);
    intent.putExtra(MEAL_POSITION, mealTimeId);
    intent.putExtra(MEAL_DATE, mealDate);

    return intent;
  }

  /**
   * Opens the meal with the select menu instead of the swap menu; the type id, position and type
   * go to the network fetch and are stamped onto a fetched meal.
   */
  public static Intent intentWithContextShowSelectMenu(Context context, Integer mealId, Integer mealTypeId,
                                                       Integer mealPosition, String mealType) {
    Intent intent = new Intent(context, MealActivity.class);
    intent.putExtra(MEAL_KEY, mealId);
    intent.putExtra(SHOW_MENU, true);
    intent.putExtra(SHOW_SWAP_MENU, false);
    intent.putExtra(MEAL_TYPE_ID, mealTypeId);
    intent.putExtra(MEAL_POSITION, mealPosition);
    intent.putExtra(MEAL_TYPE, mealType);

    return intent;
  }

  /**
   * Reuses intentWithContext with meal time 0 (any stored copy) and date 0, then turns the menu
   * off, so onCreateOptionsMenu inflates nothing and returns false.
   */
  public static Intent intentWithContextOverrideMenu(Context context, Integer mealId) {
    Intent intent = intentWithContext(context, mealId, 0, 0L);
    intent.putExtra(SHOW_MENU, false);
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addLayoutWithCustomTitle(R.layout.manage_meal_activity, null);

    TextView headerTitle = (TextView) findViewById(R.id.tv_headerTitle);
    headerTitle.setText(R.string.meal_detail_title);

    Bundle extras = getIntent().getExtras();

    // With no extras at all the menu shows; with extras it shows only if SHOW_MENU was set true,
    // because a missing key reads false.
    showMenu = (extras == null || extras.getBoolean(SHOW_MENU));

    if (extras != null) {
      showSwapMenu = extras.getBoolean(SHOW_SWAP_MENU);
    }

    flipper = (ViewFlipper) findViewById(R.id.meal_flipper);
    // ViewFlipper hides non-displayed pages as GONE, so with this off the flipper sizes itself to
    // the shown page only.
    flipper.setMeasureAllChildren(false);
    mainFlipper = (ViewFlipper) findViewById(R.id.main_flipper);

    mealBtn = (Button) findViewById(R.id.mealBtn);
    ingredientsBtn = (Button) findViewById(R.id.ingredientsBtn);
    prepareBtn = (Button) findViewById(R.id.prepareBtn);

    if (extras != null) {
      mMealId = extras.getInt(MEAL_KEY);
      mMealTypeId = extras.getInt(MEAL_TYPE_ID);
      mMealPosition = extras.getInt(MEAL_POSITION);
      mMealType = extras.getString(MEAL_TYPE);
      mMealDate = extras.getLong(MEAL_DATE);
    }

    // Zero or a negative id skips both the lookup and the fetch.
    if (mMealId > 0) {
      try {
        // The same meal may be stored for several meal times; a position picks its copy.
        mMeal = mMealPosition > 0 ? Meal.getByMealIdAndMealTime(mMealId, mMealPosition) : Meal.getByMealId(mMealId);
      } catch (CursorIndexOutOfBoundsException e) {
        // A lookup that throws leaves mMeal null, so it falls back to the one network fetch
        // below, as a null lookup does; loadMealData runs again when the reply arrives.
      }
      if (mMeal == null) {
        getMeal();
      }
    }
    // Runs even while a fetch is pending; with mMeal null it draws nothing, and mealHandler calls
    // it again once the meal arrives.
    loadMealData();

    mealBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        setPage(0);
      }
    });

    ingredientsBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        setPage(1);
      }
    });

    prepareBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        setPage(2);
      }
    });
    // Starts on the first page so the button styles match the displayed child.
    setPage(0);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Each start opens an analytics session and logs a view event; onStop closes the session.
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    // log Flurry
    FlurryAgent.logEvent("view_meal");
  }

  @Override
  public void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }


  @Override
  public void onDetachedFromWindow() {
    // An IllegalArgumentException thrown by the superclass on detach is swallowed, and the inner
    // flipper's automatic flipping is stopped instead.
    try
    {
      super.onDetachedFromWindow();
    }
    catch (IllegalArgumentException e)
    {
      flipper.stopFlipping();
    }

  }

  /**
   * Shows a cancelable, indeterminate progress dialog in the inherited pd field, then asks
   * DataProvider for the meal; mealHandler receives the reply and dismisses the dialog.
   */
  private void getMeal() {
    pd = ProgressDialog.show(this, "", SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait),
        true, true);
    DataProvider.getMealDetail(mealHandler, mMealId, mMealTypeId, mMealPosition);
  }

  /**
   * Bound to the looper of the thread that builds the activity, so handleMessage runs there and
   * can touch views.
   */
  private Handler mealHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      // Dismissed before checking the result, so the dialog closes on success and on failure
      // alike.
      pd.dismiss();

      if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) {
        try {
          String mealJson = msg.getData().getString(CallResult.MESSAGE_JSON);
          // Each replace is a plain substring swap over the whole reply text, applied in order to
          // the previous result, so every occurrence is renamed, not only keys; for example a key
          // "MealTitle" becomes "Title" before Meal.fromJSON reads it.
          mealJson = mealJson.replace("MealId", "id");
          mealJson = mealJson.replace("MealTitle", "Title");
          mealJson = mealJson.replace("CaloriesCount", "TotalCalories");
          mealJson = mealJson.replace("Name", "ItemName");
          mealJson = mealJson.replace("Quantity", "UnitQuantity");

          JSONObject data = new JSONObject(mealJson);
          mMeal = Meal.fromJSON(data);
          // Type, type id and meal time come from the intent extras, so the saved copy carries the
          // same meal time that a later lookup by position uses.
          mMeal.setMealType(mMealType);
          mMeal.setMealTypeId(mMealTypeId);
          mMeal.setMealTimeId(mMealPosition);

          // Saved locally so a later onCreate with the same id and position finds it without a
          // fetch.
          mMeal.save();

          loadMealData();

        } catch (JSONException e) {
          // A JSON parse error gets the same retry dialog as a failed call, unless finishing.
          if (!isFinishing()) {
            displayError();
          }
        }

      } else if (!isFinishing()) {
        displayError();
      }
    }
  };

  /**
   * Try Again repeats getMeal's steps with a new progress dialog and the same handler, so a
   * failure can be retried until it succeeds or the user cancels; Cancel only closes the dialog
   * and leaves the screen empty.
   */
  private void displayError() {
    new AlertDialog.Builder(this)
        .setTitle("Hmm...")
        .setMessage(("Unable to connect. Please try again."))
        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            pd = ProgressDialog.show(MealActivity.this, "", SKDYPApplication.getAppContext().getResources()
                .getString(R.string.please_wait), true, true);
            DataProvider.getMealDetail(mealHandler, mMealId, mMealTypeId, mMealPosition);
          }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Check which request we're responding to
    if (requestCode == SWAP_MEAL && resultCode == RESULT_OK) {
      setResult(RESULT_OK);
      SKDYPApplication.finishActivity(this);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // Returning false from here means no menu is shown.
    if (showMenu) {
      inflater.inflate(showSwapMenu ? R.menu.meal_menu : R.menu.meal_select_menu, menu);
    }
    return showMenu;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Until the meal has loaded there is nothing to swap or select.
    if (mMeal == null) {
      return true;
    }
    // Swap sends the meal's getId value and the date from the intent to SwapMealActivity, started
    // for a result under SWAP_MEAL.
    if (itemId == R.id.it_swap_meal) {
      Intent intent = new Intent(this, SwapMealActivity.class);
      intent.putExtra(SwapMealActivity.SWAP_MEAL_ID, Integer.valueOf(mMeal.getId()));
      intent.putExtra(SwapMealActivity.SWAP_MEAL_DATE, mMealDate);
      SKDYPApplication.beginActivityForResult(this, intent, SWAP_MEAL);

    } else if (itemId == R.id.select_meal) {

      Intent i = new Intent();

      // Select returns getMealId, not getId, under the same SWAP_MEAL_ID key, then finishes with
      // RESULT_OK.
      i.putExtra(SwapMealActivity.SWAP_MEAL_ID, mMeal.getMealId());

      setResult(RESULT_OK, i);
      SKDYPApplication.finishActivity(this);
    }
    return true;
  }

  /**
   * Page 0, 1 and 2 match the flipper's child order and the meal, ingredients and prepare buttons;
   * the chosen button gets the selected background, white text and a dark shadow, the others grey
   * text and no shadow, and any other value changes the child but leaves the buttons as they are.
   */
  private void setPage(int page) {
    flipper.setDisplayedChild(page);
    switch (page) {
      case 0:
        mealBtn.setBackgroundResource(R.drawable.new_flipper_button_selected);
        mealBtn.setTextColor(getResources().getColor(android.R.color.white));
        mealBtn.setShadowLayer(1, 0f, -1f, getResources().getColor(android.R.color.black));
        
        ingredientsBtn.setBackgroundResource(R.drawable.new_flipper_button_unselected);
        ingredientsBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        ingredientsBtn.setShadowLayer(0, 0f, 0f, 0);
        
        prepareBtn.setBackgroundResource(R.drawable.new_flipper_button_unselected);
        prepareBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        prepareBtn.setShadowLayer(0, 0f, 0f, 0);
        break;
      case 1:
        mealBtn.setBackgroundResource(R.drawable.new_flipper_button_unselected);
        mealBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        mealBtn.setShadowLayer(0, 0f, 0f, 0);
        
        ingredientsBtn.setBackgroundResource(R.drawable.new_flipper_button_selected);
        ingredientsBtn.setTextColor(getResources().getColor(android.R.color.white));
        ingredientsBtn.setShadowLayer(1, 0f, -1f, getResources().getColor(android.R.color.black));
        
        prepareBtn.setBackgroundResource(R.drawable.new_flipper_button_unselected);
        prepareBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        prepareBtn.setShadowLayer(0, 0f, 0f, 0);
        break;
      case 2:
        mealBtn.setBackgroundResource(R.drawable.new_flipper_button_unselected);
        mealBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        mealBtn.setShadowLayer(0, 0f, 0f, 0);
        
        ingredientsBtn.setBackgroundResource(R.drawable.new_flipper_button_unselected);
        ingredientsBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        ingredientsBtn.setShadowLayer(0, 0f, 0f, 0);
        
        prepareBtn.setBackgroundResource(R.drawable.new_flipper_button_selected);
        prepareBtn.setTextColor(getResources().getColor(android.R.color.white));
        prepareBtn.setShadowLayer(1, 0f, -1f, getResources().getColor(android.R.color.black));
        
        break;
    }
  }

  /**
   * Fills the recipe_how_to format string with the title first and the instructions second.
   */
  private String recipeDescriptionHTMLString(Meal meal) {
    String html = String.format(getString(R.string.recipe_how_to), meal.getTitle(),
        meal.getInstructions());
    return replaceEntities(html);
  }

  /**
   * Builds a centred bold title and then one list item per ingredient, in the order
   * getOrderedRelatedShoppingItems gives; titles go in unescaped, and an empty list yields just
   * the title and an empty list.
   */
  private String ingredientDescriptionHTMLString(Meal meal) {
    StringBuilder builder = new StringBuilder();
    builder.append("<p style=\"background-color:#F8F5F5\">");
    builder.append(String.format("<p style=\"text-align:center\"><b>%s</b></p><ul>", meal.getTitle()));

    ArrayList<ShoppingItem> ingredients = meal.getOrderedRelatedShoppingItems();

    for (ShoppingItem ingredient : ingredients) {
      builder.append(String.format("<li>%s</li>", ingredient.getTitle()));
    }

    builder.append("</p>");

    String html = builder.toString();
    
    return replaceEntities(html);
  }

  /**
   * The description page is the meal's description text as stored, with only the entity
   * substitutions applied.
   */
  private String detailPage(Meal meal) {
    String strMeal = meal.getIngredientSelteTraProductDescription();

    return replaceEntities(strMeal);
  }

  /**
   * "&#10;" in the text becomes "<br />" so line breaks show in the WebView.
   */
  private String replaceEntities(String str) {
    // Each call works on the previous call's output; the first three use regex replaceAll and the
    // rest use literal replace.
    return str.replaceAll("\u00d4\u00f8\u03a9", "&#174;").replaceAll("\u00d4\u00f8\u03a9", "&#x2122;")
        .replaceAll("\u00d4\u00f8\u03a9", "&#146;").replace("&#10;", "<br />")
        .replace("\u00d4\u00f8\u03a9", "&#147;").replace("\u00d4\u00f8\u03a9", "&#148;")
        .replace("\u00d4\u00f8\u03a9", "&#151;").replace("\u00d4\u00f8\u03a9", "&#150;")
        .replace("\u00d4\u00f8\u03a9", "&#133;").replace("\u00d4\u00f8\u03a9", "&#176;")
        .replace("\u00d4\u00f8\u03a9", "&#233;")
        .replace("\u221a\u2265", "&#243;");
  }

  /**
   * Makes the phrase "See nutritional information" in the TextView tappable; a tap opens the site
   * path built from the meal's detail URL with ACTION_VIEW, and a null URL makes the tap do
   * nothing.
   */
  private void clickifyMethod(TextView tv, final String url)
  {
    ConverterHelper.clickify(tv, "See nutritional information", new ClickSpan.OnClickListener() {

      @Override
      public void onClick() {
        if (url != null) {
          Intent viewIntent = new Intent(Intent.ACTION_VIEW,
              Uri.parse(String.format("http://www.brand-site.example/%s", url)));
          SKDYPApplication.beginActivity(MealActivity.this, viewIntent);
        }
      }
    });
  }

  /**
   * Does nothing while mMeal is null; otherwise main flipper child 1 is filled for meals where
   * isSelteTra() is true and child 0 for all others, and each branch fills only its own page's
   * views.
   */
  private void loadMealData() {

    if (mMeal != null) {

      ImageView imageView;
      TextView titleBar = (TextView) findViewById(R.id.tv_titleBar);
      mainFlipper.setDisplayedChild(mMeal.isSelteTra() ? 1 : 0);
      if (!mMeal.isSelteTra()) {
        TextView tv_meal_name = (TextView) findViewById(R.id.tv_meal_name);
        tv_meal_name.setText(Html.fromHtml(mMeal.getTitle()));

        TextView tv_meal_cal = (TextView) findViewById(R.id.tv_meal_cal);
        // Concatenation here and String.format in the other branch give the same text, for example
        // 450 becomes "450 kcal.".
        tv_meal_cal.setText(mMeal.getKCal() + " kcal.");
        imageView = (ImageView) findViewById(R.id.iv_meal);

        WebView ingredients = (WebView) findViewById(R.id.ll_ingredients);
        setTextToWebView(ingredients, ingredientDescriptionHTMLString(mMeal));
        

        WebView prepare = (WebView) findViewById(R.id.ll_prepare);
        setTextToWebView(prepare, recipeDescriptionHTMLString(mMeal));
      } else {
        TextView tv_meal_name = (TextView) findViewById(R.id.tv_meal_name_sk);
        tv_meal_name.setText(Html.fromHtml(mMeal.getTitle()));

        TextView tv_meal_cal = (TextView) findViewById(R.id.tv_meal_cal2);
        tv_meal_cal.setText(String.format("%d kcal.", mMeal.getKCal()));
        imageView = (ImageView) findViewById(R.id.iv_meal_sk);

        WebView description = (WebView) findViewById(R.id.ll_description_sk);
        setTextToWebView(description, detailPage(mMeal));

        TextView tv_link = (TextView) findViewById(R.id.tv_link);
        clickifyMethod(tv_link, mMeal.getDetailPageUrl());
      }

      // The title bar shows the meal time title for both layouts.
      titleBar.setText(mMeal.getMealTimeTitle());

      if (imageView != null) {
        try {
          // Looks for a bundled image keyed by the meal id as text (meal 12 gives "12"), showing
          // the tmp_load placeholder meanwhile; the NotFoundException path downloads the large
          // image as JPEG instead.
          URLImageManager.getInstance().loadImageViewForMealFromLocalResource(imageView,
              Integer.toString(mMeal.getMealId()), getResources()
              .getDrawable(R.drawable.tmp_load), this);

        } catch (Resources.NotFoundException e) {
          // no bundled image for this meal, load it online
          URLImageManager.getInstance().loadImageViewFromResource(imageView,
              "http://www.brand-site.example/" + mMeal.getLargeImage(),
              getResources().getDrawable(R.drawable.tmp_load), true, Bitmap.CompressFormat.JPEG);
        }
      }

      String ms = mMeal.getInstructions();

      // Null or empty instructions hide the prepare button, so page 2 cannot be reached from the
      // buttons; this check runs for both layouts.
      if (ms == null || ms.equals("")) {
        noInstruction = true;
        prepareBtn.setVisibility(View.GONE);
      }
    }   
  }
  
  private void setTextToWebView(WebView view,String s) {
    view.setBackgroundColor(Color.TRANSPARENT);
    // Text is wrapped in a dark grey font tag; the zero background colour makes the WebView
    // transparent.
    // Loaded with a base URL, so '#' and '%' in the page are read as text, not as URL syntax.
    view.loadDataWithBaseURL(null, "<font color=\"#363636\">" + s + "</font>", "text/html", "UTF-8", null);
  }
}
