/*
 * Sets up process-wide state when the app starts and exposes it through static helpers and
 * instance methods. onCreate publishes the application context, starts the crash-reporting
 * session, and loads stored user data into the shared AppModel, plus the saved plan when one is
 * recorded. It then fills a static font table from assets and opens the private preference file
 * that later methods read and write. Static helpers launch and finish activities while tracking
 * the ones that should close together, and instance methods persist the Facebook session and
 * first-visit flags.
 */
package com.velvenex.seltetra.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.android.Facebook;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.UserData;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;
import com.seltetra.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class SKDYPApplication extends Application{
	public static final String AppName = "SelteTra";
	public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";

	private final AppModel appModel = AppModel.getInstance();
	private Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

    private static final String HAS_VISITED_NEWS_FEED_KEY = "HAS_VISITED_NEWS_FEED_KEY";
    private static final String HAS_VISITED_PROGRESS_KEY = "HAS_VISITED_PROGRESS_KEY";
    private boolean mHasVisitedNewsFeed;
    private SharedPreferences mPrefs;
        
	public static final String CAECILIR  = "Caecilir";
	public static final String CAECILIR_LIGHT  = "Caecilir_Light";
	public static final String CAECILIR_ITALIC  = "Caecilir_Italic";
	public static final String CAECILIR_BOLD  = "Caecilir_Bold";
	public static final String CAECILIR_BOLD_ITALIC = "Caecilir_Bold_Italic";
	public static final String AVENIR_BOOK  = "Avenir_Book";
	public static final String AVENIR_BOOK_OBLIQUE  = "Avenir_Book_Oblique";
	public static final String AVENIR_LIGHT  = "Avenir_Light";
	public static final String AVENIR_LIGHT_OBLIQUE  = "Avenir_Light_Oblique";
	public static final String AVENIR_MEDIUM  = "Avenir_Medium";
	public static final String AVENIR_HEAVY  = "Avenir_Heavy";
	/**
	 * Filled once in onCreate and read through getTypeFace; looking up a name that was never put
	 * here returns null.
	 */
	public static HashMap<String, Typeface> typefaceByFontName = new HashMap<String, Typeface>();
	
	public static final String ACTIVITY = "activity";
	public static final String REGISTRY = "registry";
	public static final String LOGIN = "login";
	
	public static boolean isUsingWebServices = true;
	/**
	 * Set at the start of onCreate, so getAppContext returns null before the application has been
	 * created.
	 */
	public static Context Context = null;
	/**
	 * Navigation steps; getCurrentStep reads the top, so at least one step must be pushed before
	 * it is called.
	 */
	public static Stack<Step> stepsStack = new Stack<Step>();
	/**
	 * Holds activities launched through beginActivity or beginActivityForResult so
	 * clearAllActivities can finish them together; the AndFinish variants never add their caller.
	 */
	private static ArrayList<Activity> activitiesStack = new ArrayList<Activity>();
		
	public void onCreate(){
		super.onCreate();
		
		// Assigned first, before the model loading below, so static access to the context works
		// from here on.
		Context = getApplicationContext();

		BugSenseHandler.initAndStartSession(Context, getResources().getString(R.string.bugsense_key));
		
		UserData userData = UserData.getById(0);
		// No stored user row yet, so fall back to the shared UserData instance.
		if (userData == null)
		{
			userData = UserData.getInstance();
		}

		appModel.setUserData(userData);
		
		Resources resources = getResources(); 
		
		//Loading all fonts
		typefaceByFontName.put(CAECILIR, 
				Typeface.createFromAsset(getAssets(), resources.getString(R.string.caecilir_font)));
		typefaceByFontName.put(CAECILIR_LIGHT, 
				Typeface.createFromAsset(getAssets(), resources.getString(R.string.caecilir_light_font)));
		typefaceByFontName.put(CAECILIR_ITALIC, 
				Typeface.createFromAsset(getAssets(), resources.getString(R.string.caecilir_italic_font)));
		typefaceByFontName.put(CAECILIR_BOLD, 
				Typeface.createFromAsset(getAssets(), resources.getString(R.string.caecilir_bold_font)));
		typefaceByFontName.put(CAECILIR_BOLD_ITALIC, 
				Typeface.createFromAsset(getAssets(), resources.getString(R.string.caecilir_bold_italic_font)));
		typefaceByFontName.put(AVENIR_BOOK, 
				Typeface.createFromAsset(getAssets(), resources.getString(R.string.avenir_book_font)));
		typefaceByFontName.put(AVENIR_BOOK_OBLIQUE, 
				Typeface.createFromAsset(getAssets(), resources.getString(R.string.avenir_book_oblique_font)));
		typefaceByFontName.put(AVENIR_LIGHT, 
				Typeface.createFromAsset(getAssets(), resources.getString(R.string.avenir_light)));
		typefaceByFontName.put(AVENIR_LIGHT_OBLIQUE, 
				Typeface.createFromAsset(getAssets(), resources.getString(R.string.avenir_light_oblique)));
		typefaceByFontName.put(AVENIR_MEDIUM, 
				Typeface.createFromAsset(getAssets(), resources.getString(R.string.avenir_medium)));
		typefaceByFontName.put(AVENIR_HEAVY, 
				Typeface.createFromAsset(getAssets(), resources.getString(R.string.avenir_heavy)));

        int dbPlanId = appModel.getUserData().getPlanId();
        // A plan id of -1 means no plan is stored; any other value is an index into Plan.values(),
        // so it must be a valid ordinal, e.g. 0 selects the first declared plan.
        if (dbPlanId != -1)
        {
            Plan currentPlan = Plan.values()[dbPlanId];
            appModel.setPlan(currentPlan);
            // Runs after the plan is set on the model, loading that plan's stored answers.
            currentPlan.getAnswersFromDb();
        }
        
        // Opened last, so the preference-backed methods below must not run before onCreate
        // finishes; the Facebook session and both visited flags share this file.
        mPrefs = getSharedPreferences("Kellogs", MODE_PRIVATE);
	}

    public static Typeface getTypeFace(String fontName){
    	return typefaceByFontName.get(fontName);
    }
    
    public static Context getAppContext()
    {
    	return SKDYPApplication.Context;
    }

    public static Step getCurrentStep()
    {
    	// Reads the top without popping it; on an empty stack get(-1) throws.
    	return stepsStack.get(stepsStack.size()-1);
    }
    
    public static void beginActivity(Activity activity, Intent intent)
    {
    	activitiesStack.add(activity);
    	activity.startActivity(intent);
    }
    
    /**
     * The caller finishes straight away, so it is not added to the tracked list.
     */
    public static void beginActivityAndFinish(Activity activity, Intent intent)
    {
    	activity.startActivity(intent);
    	activity.finish();
    }
    
    public static void beginActivityForResult(Activity activity, Intent intent, int requestCode)
    {
    	activitiesStack.add(activity);
    	activity.startActivityForResult(intent, requestCode);
    }
    
    public static void beginActivityForResultAndFinish(Activity activity, Intent intent, int requestCode)
    {
    	activity.startActivityForResult(intent, requestCode);
    	activity.finish();
    }
    
    public static void finishActivity(Activity activity)
    {
    	// A null activity is ignored; an untracked one is still finished, only the removal is
    	// skipped.
    	if(activity != null)
    	{
    		if(activitiesStack.contains(activity))
    		{
    			activitiesStack.remove(activity);
    		}
    		activity.finish();
    	}
    }
    
    public static void clearAllActivities()
    {
    	for(Activity activity : activitiesStack)
    	{
    		if(activity != null)
    		{
    			activity.finish();
    		}
    	}
    	// Emptied after the loop rather than during it, since removing from the list while
    	// iterating it would throw.
    	activitiesStack.clear();
    }
    
    public Facebook getFacebookAccount() {
    	// Saved values are restored only when the in-memory session is not valid; a missing token
    	// leaves the token unset, and an expiry of 0 means none was stored.
    	if(!mFacebook.isSessionValid())
    	{
            // Restore a previously saved session from preferences
            String access_token = mPrefs.getString("access_token", null);
            if (access_token != null) {
                    mFacebook.setAccessToken(access_token);
            }
            long expires = mPrefs.getLong("access_expires", 0);
            if (0 != expires) {
                    mFacebook.setAccessExpires(expires);
            }
    	}
        return mFacebook;
    }
    
    public void saveFacebookLogin()
    {
        // Stores the current token and expiry under the keys getFacebookAccount restores from;
        // commit writes synchronously.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("access_token", mFacebook.getAccessToken());
        editor.putLong("access_expires", mFacebook.getAccessExpires());
        editor.commit();
    }

    public void clearFacebookLogin()
    {
	    // Removing both keys means a later getFacebookAccount call on an invalid session restores
	    // nothing.
	    SharedPreferences.Editor editor = mPrefs.edit();
	    editor.remove("access_token");
	    editor.remove("access_expires");
	    editor.commit();
    }
    
    public boolean hasVisitedNewsFeed()
    {
    	// False until setHasVisitedNewsFeed stores a value.
    	return mPrefs.getBoolean(HAS_VISITED_NEWS_FEED_KEY, false);
    }

    public void setHasVisitedNewsFeed(boolean hasVisitedNewsFeed)
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(HAS_VISITED_NEWS_FEED_KEY, hasVisitedNewsFeed);
        editor.commit();
    }

    public boolean hasVisitedProgress()
    {
        // False until setHasVisitedProgress stores a value.
        return mPrefs.getBoolean(HAS_VISITED_PROGRESS_KEY, false);
    }

    public void setHasVisitedProgress(boolean hasVisitedProgress)
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(HAS_VISITED_PROGRESS_KEY, hasVisitedProgress);
        editor.commit();
    }
}
