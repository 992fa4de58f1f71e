package com.velvenex.seltetra.activities.manage.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.activities.manage.BadgeDetailFragment;
import com.velvenex.seltetra.activities.manage.BadgeFragment;
import com.velvenex.seltetra.activities.manage.FriendDetailFragment;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.Badge;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.Friend;
import com.seltetra.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts four pages in a ViewFlipper, the user's badges with the friend list, a friend's detail,
 * that friend's badges and one badge's detail, whose child indexes must match the constants below.
 */
public class ProfileTabActivity extends FragmentActivity {

    private static final int PROFILE_PAGE = 0;
    private static final int FRIEND_DETAIL_PAGE = 1;
    private static final int FRIEND_BADGES_PAGE = 2;
    private static final int BADGE_DETAIL_PAGE = 3;

    private ViewFlipper viewFlipper;
    private BadgeFragment mBadgeFragment;
    private FriendListFragment mFriendListFragment;
    private FriendDetailFragment mFriendDetailFragment;
    private BadgeFragment mFriendBadgeFragment;
    private BadgeDetailFragment mBadgeDetailFragment;
    /** The badge list the badge detail was opened from, the user's or the friend's. */
    private int mBadgeDetailBackPage;

    public static Intent intentWithContext(final Context context) {
        return new Intent(context, ProfileTabActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_profile_tab_activity);

        viewFlipper = (ViewFlipper) findViewById(R.id.vf_flip);

        mBadgeFragment = (BadgeFragment) getSupportFragmentManager().findFragmentById(R.id.frag_badgeFragment);
        mFriendListFragment = (FriendListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_friendListFragment);
        mFriendDetailFragment = (FriendDetailFragment) getSupportFragmentManager().findFragmentById(R.id.frag_friendDetailFragment);
        mFriendBadgeFragment = (BadgeFragment) getSupportFragmentManager().findFragmentById(R.id.frag_friendBadgeFragment);
        mBadgeDetailFragment = (BadgeDetailFragment) getSupportFragmentManager().findFragmentById(R.id.frag_badgeDetailFragment);

        // The friend's badge count opens the friend's badges.
        mFriendDetailFragment.getView().findViewById(R.id.tv_badgeAmount).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The friend is set before the taps are listened to, since a refresh replaces the
                // rows and drops their listeners.
                mFriendBadgeFragment.setFriend(mFriendDetailFragment.getFriend());
                listenToBadges(mFriendBadgeFragment);
                viewFlipper.setDisplayedChild(FRIEND_BADGES_PAGE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((ManagePlanActivity) getParent()).showInfoButton();

        // Runs on every resume, so the friend list and the earned badges are fetched again each
        // time the tab shows.
        mFriendListFragment.refreshFriendsList();
        DataProvider.getUserBadges(userBadgesHandler);
    }

    public void reset() {
        // Returns straight to the profile from any page. mBadgeDetailBackPage is left as it is.
        viewFlipper.setDisplayedChild(PROFILE_PAGE);
    }

    /**
     * Back steps from a badge to the list it came from, from the friend's badges to the friend,
     * and from the friend to the profile, and leaves the activity only from the profile.
     */
    @Override
    public void onBackPressed() {
        // Indexes other than the four pages fall through and do nothing.
        switch (viewFlipper.getDisplayedChild()) {
            case PROFILE_PAGE:
                super.onBackPressed();
                break;
            case FRIEND_DETAIL_PAGE:
                viewFlipper.setDisplayedChild(PROFILE_PAGE);
                // The friend may have just been removed, so the list is read again.
                mFriendListFragment.refreshFriendsList();
                break;
            case FRIEND_BADGES_PAGE:
                viewFlipper.setDisplayedChild(FRIEND_DETAIL_PAGE);
                break;
            case BADGE_DETAIL_PAGE:
                // Only showBadgeDetail sets this value, to PROFILE_PAGE or FRIEND_BADGES_PAGE, the
                // pages whose badge taps lead here.
                viewFlipper.setDisplayedChild(mBadgeDetailBackPage);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.friend_detail_menu, menu);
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
        return true;
    }

    public void showFriendDetail(Friend friend) {
        mFriendDetailFragment.setFriend(friend);
        viewFlipper.setDisplayedChild(FRIEND_DETAIL_PAGE);
    }

    /**
     * A friend's badge is earned when the friend's badge ids hold it; the user's own badges show
     * no header, as the user's badge list does.
     */
    private void showBadgeDetail(Badge badge) {
        // Read before the flip below, which would otherwise make the displayed child
        // BADGE_DETAIL_PAGE.
        mBadgeDetailBackPage = viewFlipper.getDisplayedChild();
        if (mBadgeDetailBackPage == FRIEND_BADGES_PAGE) {
            Friend friend = mFriendBadgeFragment.getFriend();
            mBadgeDetailFragment.setFriend(friend);
            // The friend's badge ids are strings, so an int id such as 7 is matched as "7".
            mBadgeDetailFragment.setBadge(badge, friend.getBadges().contains(Integer.toString(badge.getId())));
        } else {
            ((TextView) mBadgeDetailFragment.getView().findViewById(R.id.tv_headerTitle)).setText("");
            ((TextView) mBadgeDetailFragment.getView().findViewById(R.id.tv_headerSubtitle)).setText("");
            mBadgeDetailFragment.setBadge(badge, badge.getEarnedStatus());
        }
        viewFlipper.setDisplayedChild(BADGE_DETAIL_PAGE);
    }

    /**
     * BadgeFragment rebuilds its rows on every refresh and tags each image with its badge, so the
     * taps are listened to again after each refresh.
     */
    private void listenToBadges(BadgeFragment badgeFragment) {
        View.OnClickListener badgeClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                showBadgeDetail((Badge) v.getTag());
            }
        };
        // Expects badge_holder to hold only ViewGroup rows and every cell to contain a badge_img.
        // Anything else throws.
        ViewGroup badgeHolder = (ViewGroup) badgeFragment.getView().findViewById(R.id.badge_holder);
        for (int r = 0; r < badgeHolder.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) badgeHolder.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                row.getChildAt(c).findViewById(R.id.badge_img).setOnClickListener(badgeClickListener);
            }
        }
    }

    /**
     * A what of 1 carries the user's earned badges under "Badges", which are marked earned on the
     * stored badges; either way the stored badges are then shown, and being seen they all count
     * as read, so the profile tab's count goes.
     */
    private final Handler userBadgesHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) {
                    try {
                        JSONArray badgesJson = new JSONObject(msg.getData().getString(CallResult.MESSAGE_JSON)).getJSONArray("Badges");
                        ArrayList<Badge> allBadges = DataProvider.getAllBadges();
                        for (int i = 0; i < badgesJson.length(); i++) {
                            Badge badge = Badge.getBadgeInArray(allBadges, Badge.fromJSON(badgesJson.getJSONObject(i)).getId());
                            // Ids with no stored badge are skipped, and badges already earned are
                            // not written again.
                            if (badge != null && !badge.getEarnedStatus()) {
                                badge.setEarnedStatus(true);
                                badge.update();
                            }
                        }
                    } catch (JSONException e) {
                    }
                }

                // Runs on success and on failure alike. The taps are listened to again because the
                // refresh rebuilt the rows.
                mBadgeFragment.refreshBadgeList();
                listenToBadges(mBadgeFragment);

                // Runs even when the fetch failed, so the tab's count always goes once the profile
                // is shown.
                for (Badge badge : DataProvider.getUnreadUserBadges()) {
                    badge.setReadStatus(true);
                    badge.update();
                }
                ((ManagePlanActivity) getParent()).removeBadge(ManagePlanActivity.PROFILE_TAG);
            }
        }
    };
}
