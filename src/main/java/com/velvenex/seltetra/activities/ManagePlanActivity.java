/*
 * Hosts the main tabbed screen shown once a plan exists, and builds one of two layouts depending
 * on orientation. In portrait it adds a custom title and five tabs; in landscape it drops the
 * title, hosts only the progress tab and hides the tab bar. An accelerometer listener, registered
 * in onResume and removed in onPause, requests landscape while the progress tab is current and the
 * device is tipped onto its side. Pending tip and milestone messages from DataProvider become a
 * dialog and tab badges, and the info button's tag carries the current tab index to showInfo.
 */
package com.velvenex.seltetra.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.activities.manage.HomeActivity;
import com.velvenex.seltetra.activities.manage.feed.FeedTabActivity;
import com.velvenex.seltetra.activities.manage.profile.ProfileTabActivity;
import com.velvenex.seltetra.activities.manage.progress.ProgressTabActivity;
import com.velvenex.seltetra.activities.manage.shoppinglist.ShoppingListTabActivity;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.DYPMessage;
import com.velvenex.seltetra.utils.CustomTitleTabActivity;
import com.seltetra.R;

import java.util.ArrayList;

public class ManagePlanActivity extends CustomTitleTabActivity implements TabHost.OnTabChangeListener, SensorEventListener {
    private TabHost tabHost;

    public static Intent intentWithContext(Context context) {
    Intent intent = new Intent(context, ManagePlanActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers that are not themselves an activity start this
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private SensorManager mSensorManager;
    private Sensor mGravitySensor;

    /**
     * Tab tags also serve as view tags on each tab's indicator, which is how setBadgeAmount and
     * removeBadge find a tab's badge.
     */
    public static final String HOME_TAG = "HOME";
    public static final String PROGRESS_TAG = "Progress";
    public static final String SHOPPING_TAG = "Shopping";
    public static final String FEED_TAG = "Feed";
    public static final String PROFILE_TAG = "Profile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is read once here and decides both the title layout and which tabs are added
        // below.
        boolean screenInPortraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (screenInPortraitMode) {
            addLayoutWithCustomTitle(R.layout.activities_manage_plan_activity, "My Special K\u00d4\u00f8\u03a9");
        }
        else {
            // Window features must be requested before any content is set, so this comes ahead of
            // getTabHost and the tabs.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        tabHost = getTabHost(); // The activity TabHost
        tabHost.setOnTabChangedListener(this);

        if (screenInPortraitMode) {
            // Portrait order fixes the indexes 0 home, 1 progress, 2 shopping, 3 feed, 4 profile
            // that onTabChanged and showInfo switch on.
            addTabForIntent(HomeActivity.intentWithContext(this),                     HOME_TAG,         getResources().getDrawable(R.drawable.tab_icon_home));
            addTabForIntent(ProgressTabActivity.intentWithContext(this),              PROGRESS_TAG,     getResources().getDrawable(R.drawable.tab_icon_myprogress));
            addTabForIntent(ShoppingListTabActivity.intentWithContext(this),          SHOPPING_TAG,     getResources().getDrawable(R.drawable.tab_icon_shopping));
            addTabForIntent(FeedTabActivity.intentWithContext(this),                  FEED_TAG,         getResources().getDrawable(R.drawable.tab_icon_feed));
            addTabForIntent(ProfileTabActivity.intentWithContext(this),               PROFILE_TAG,      getResources().getDrawable(R.drawable.tab_icon_profile));
        } else {
            // In landscape the progress tab is the only tab, at index 0.
            addTabForIntent(ProgressTabActivity.intentWithContext(this),              PROGRESS_TAG,     getResources().getDrawable(R.drawable.tab_icon_myprogress));
        }

        tabHost.setCurrentTab(0);
        tabHost.getTabWidget().setVisibility(screenInPortraitMode ? View.VISIBLE : View.GONE);

        ArrayList<DYPMessage> activityMsgs = DataProvider.getMessagesByType(DYPMessage.MessageType.ACTIVITY);

        if (activityMsgs.size() > 0) {
            // Only the first activity message is shown; tapping OK deletes it, while closing the
            // dialog any other way leaves it in place to show on the next onCreate.
            final DYPMessage msg = activityMsgs.get(0);
            new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon_star)
                .setTitle(getString(R.string.manage_todaystip))
                .setMessage(msg.getText())
                .setPositiveButton(SKDYPApplication.getAppContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DataProvider.deleteMessage(msg);
                            dialog.dismiss();
                        }
                     }
                )
            .create().show();
        }

        ArrayList<DYPMessage> milestoneMsgs = DataProvider.getMessagesByType(DYPMessage.MessageType.MILESTONE);

        if (milestoneMsgs.size() > 0) {
            // The progress badge shows how many milestone messages are pending, so three pending
            // milestones display 3; it is set in both orientations because the progress tab exists
            // in both.
            setBadgeAmount(PROGRESS_TAG, milestoneMsgs.size());
        }

        int unreadCount = DataProvider.getUnreadBadgeCount();
        // The profile tab exists only in portrait, so the unread badge is skipped in landscape,
        // where no view carries that tag.
        if (unreadCount > 0 && screenInPortraitMode) {
            setBadgeAmount(PROFILE_TAG, unreadCount);
        }

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer reports acceleration in m/s², gravity included, which onSensorChanged
        // compares against 9.0.
        mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        FlurryAgent.logEvent("view_plan_manage");
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    private void addTabForIntent(Intent intent, String name, Drawable drawable) {
        tabHost.addTab(tabHost.newTabSpec(name).setIndicator(getTabView(name, drawable)).setContent(intent));
    }

    private RelativeLayout getTabView(String tag, Drawable tabDrawable){
        // Each indicator is inflated from tab_layout and tagged with the tab name so its badge
        // view can be found later.
        RelativeLayout viewHolder = (RelativeLayout) getLayoutInflater().inflate(R.layout.tab_layout, getTabWidget(), false);
        ImageView icon = (ImageView)viewHolder.findViewById(R.id.icon);
        icon.setImageDrawable(tabDrawable);
        viewHolder.setTag(tag);
        return viewHolder;
    }

    public void setBadgeAmount(String badgeTag, Integer amount) {
        // The tag must belong to a tab that was added; findViewWithTag returns null otherwise.
        TextView badge = (TextView)getTabWidget().findViewWithTag(badgeTag).findViewById(R.id.tab_badge_amt);
        badge.setText(amount.toString());
        badge.setVisibility(View.VISIBLE);
    }

    public void removeBadge(String badgeTag) {
        TextView badge = (TextView)getTabHost().findViewWithTag(badgeTag).findViewById(R.id.tab_badge_amt);
        badge.setText("");
        badge.setVisibility(View.GONE);
    }

    public void onTabChanged(String tabId) {
        // lblScreenTitle may be absent, for example in landscape where no custom title is added,
        // hence the null check.
        TextView tv = (TextView) findViewById(R.id.lblScreenTitle);

        if (tv != null) {
            tv.setText(getResources().getString(R.string.my_special_k));
        }

        String tabTag = getTabHost().getCurrentTabTag();

        // Indexes 2 and 4 match the portrait tab order; the hosted tab activity is fetched by its
        // tag and reset each time it becomes current.
        switch(tabHost.getCurrentTab()) {
            case 2: // Shopping
                ShoppingListTabActivity listActivity = (ShoppingListTabActivity) getLocalActivityManager().getActivity(tabTag);
                listActivity.reset();
                break;
            case 4: // Profile
                ProfileTabActivity profileActivity = (ProfileTabActivity) getLocalActivityManager().getActivity(tabTag);
                profileActivity.reset();
                break;
        }

        ImageView iv = (ImageView) findViewById(R.id.iv_info);

        if(iv != null) {
            // The index is stored as a string tag so showInfo can tell which tab's info screen to
            // open.
            iv.setTag(Integer.toString(tabHost.getCurrentTab()));
        }
    }

    public void showInfo(View v) {
        Intent intent = null;
        // Parses the index written by onTabChanged, so a tag of "3" opens the feed info screen.
        int i = Integer.parseInt((String) v.getTag());

        switch (i) {
            case 0: intent = InfoHomeActivity.intentWithContext(this);         break;
            case 1: intent = InfoProgressActivity.intentWithContext(this);     break;
            case 2: intent = InfoShoppingListActivity.intentWithContext(this); break;
            case 3: intent = InfoFeedActivity.intentWithContext(this);         break;
            case 4: intent = InfoProfileActivity.intentWithContext(this);      break;
        }
        SKDYPApplication.beginActivity(this, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        showInfoButton();
        // Sensor updates arrive only while the activity is in the foreground, matching the
        // unregister in onPause.
        mSensorManager.registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause(){
        super.onPause();
        hideInfoButton();
        mSensorManager.unregisterListener(this);
    }

    public void showInfoButton() {
        ImageView iv = (ImageView) findViewById(R.id.iv_info);

        if (iv != null) {
            iv.setVisibility(View.VISIBLE);
        }
    }

    public void hideInfoButton() {
        ImageView iv = (ImageView) findViewById(R.id.iv_info);

        if(iv != null) {
            iv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the progress tab reacts to tilt.
        if (tabHost.getCurrentTabTag().equals(PROGRESS_TAG)) {
            // inPortrait means the display is at its natural rotation, not that the configuration
            // is portrait.
            boolean inPortrait = getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0;

            // A values[0] above 9.0 means gravity lies mostly along the device's x axis, so the
            // device is on its side; a reading of 9.6 at rotation 0 requests landscape.
            if (event.values[0] > 9.0 && inPortrait) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (event.values[1] > 9.0 && !inPortrait) {
                // Held upright again while the display is still turned: the lock is released so
                // the portrait tabs come back.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }
}
