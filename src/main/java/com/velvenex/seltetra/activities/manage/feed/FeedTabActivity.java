package com.velvenex.seltetra.activities.manage.feed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ViewFlipper;

import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.activities.manage.FriendDetailFragment;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.Friend;
import com.seltetra.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts two pages in a ViewFlipper, the news feed and a friend's detail, whose child indexes must
 * match the constants below.
 */
public class FeedTabActivity extends FragmentActivity {

    private static final int FEED_PAGE = 0;
    private static final int FRIEND_DETAIL_PAGE = 1;

    private ViewFlipper viewFlipper;
    private FriendDetailFragment mFriendDetailFragment;
    private ProgressDialog pd;

    public static Intent intentWithContext(final Context context) {
        return new Intent(context, FeedTabActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feed_feed_tab_activity);

        viewFlipper = (ViewFlipper) findViewById(R.id.vf_flip);

        mFriendDetailFragment = (FriendDetailFragment) getSupportFragmentManager().findFragmentById(R.id.frag_friendDetailFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((ManagePlanActivity) getParent()).showInfoButton();
    }

    /**
     * Back steps from the friend's detail to the feed, and leaves the activity only from the feed.
     */
    @Override
    public void onBackPressed() {
        if (viewFlipper.getDisplayedChild() == FEED_PAGE) {
            super.onBackPressed();
        } else {
            viewFlipper.setDisplayedChild(FEED_PAGE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.friend_detail_menu, menu);
        // The menu is inflated once. onPrepareOptionsMenu decides each time whether it shows.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu, with its remove item, shows only on the friend's detail.
        return viewFlipper.getDisplayedChild() == FRIEND_DETAIL_PAGE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.it_remove_friend) {
            mFriendDetailFragment.removeFriend();
        }
        // Every item reports as handled, not only the remove item.
        return true;
    }

    /**
     * Fetches the author of a feed entry from the service and shows the detail once it arrives.
     */
    public void showFriendDetail(String guid) {
        // Cancelable: back hides the dialog, but the fetch goes on and may still flip to the
        // detail when it returns.
        pd = ProgressDialog.show(this, "", SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, true);
        DataProvider.getFriendInfo(friendInfoHandler, guid);
    }

    /**
     * A what of 1 carries the friend as the reply's JSON; any other reply leaves the feed shown.
     */
    private final Handler friendInfoHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Replies that arrive once the activity is finishing are ignored.
            if (!isFinishing()) {
                pd.dismiss();
                if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) {
                    try {
                        // Any reply that is not valid JSON leaves the feed page shown.
                        Friend friend = Friend.fromJSON(new JSONObject(msg.getData().getString(CallResult.MESSAGE_JSON)));
                        mFriendDetailFragment.setFriend(friend);
                        viewFlipper.setDisplayedChild(FRIEND_DETAIL_PAGE);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    };
}
