/*
 * Shows a paged friend list fetched through DataProvider, with a ViewFlipper switching between the
 * list and a no-friends page. refreshFriendsList resets paging and requests page 1, and nothing in
 * this class calls it, so its caller must do so after onStart has created the adapter. The scroll
 * listener requests the following pages. friendHandler appends each friend to mFriends and saves
 * it locally, then picks the flipper child and title and sets the end flag from TotalPages. Rows
 * open the friend detail in the host activity.
 */
package com.velvenex.seltetra.activities.manage.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.Friend;
import com.velvenex.seltetra.utils.DatabaseHelper;
import com.seltetra.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListFragment extends Fragment {

	private static final int ITEMS_PER_PAGE = 15;
	/**
	 * Indexes of the ViewFlipper children, which must match the order of the children in the
	 * layout.
	 */
	private static final int FRIEND_LIST_PAGE = 0;
	private static final int NO_FRIEND_PAGE = 1;
	
	private ArrayList<Friend> mFriends = new ArrayList<Friend>();
	private ProgressDialog pd;
	
	/**
	 * Last page requested. It is incremented before each scroll request and decremented when a
	 * reply reports failure.
	 */
	private int mCurrentPageLoaded;
	private boolean mHasReachedEndOfFriendList;
	/**
	 * Keeps at most one request outstanding. It is set before each request and cleared on every
	 * reply.
	 */
	private boolean mIsLoadingEntries;
	
	private FriendAdapter mFriendAdapter;
	private ViewFlipper mFriendListViewFlipper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.profile_friend_list_fragment, container, false);
		
		mFriendListViewFlipper = (ViewFlipper) rootView.findViewById(R.id.vf_friendList);
		
		// Set header title text
		TextView headerTitle = (TextView) rootView.findViewById(R.id.tv_headerTitle);
		headerTitle.setText(R.string.no_friends_header);
		
		ListView friendsList = (ListView) rootView.findViewById(R.id.lv_friendsList);
		
		// Add top shadow header
		View header = inflater.inflate(R.layout.shadow_header, null);
		friendsList.addHeaderView(header, null, false);
		
		// Add bottom shadow footer
		View footer = inflater.inflate(R.layout.shadow_footer, null);
		friendsList.addFooterView(footer, null, false);
		
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		mFriendAdapter = new FriendAdapter(getActivity());
		ListView lv_friendsList = (ListView) getView().findViewById(R.id.lv_friendsList);
		lv_friendsList.setAdapter(mFriendAdapter);
		lv_friendsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True once the footer is visible. Header and footer make totalItemCount the
				// friend count plus 2.
				boolean loadMore = (firstVisibleItem + visibleItemCount > totalItemCount - 1);
				if (totalItemCount > 0 && loadMore == true && !mIsLoadingEntries && !mHasReachedEndOfFriendList) {
					mIsLoadingEntries = true;
					DataProvider.getFriendList(friendHandler, ++mCurrentPageLoaded, ITEMS_PER_PAGE);
				}
			}
		});
	}

	public void refreshFriendsList() {
		
		// Reset values
		mHasReachedEndOfFriendList = false;
		mCurrentPageLoaded = 1;
		mFriends.clear();
		mFriendAdapter.notifyDataSetChanged();
		// Set before the request so that a scroll during the first load does not start a second
		// one.
		mIsLoadingEntries = true;
		
		this.pd = ProgressDialog.show(getActivity(), "", 
				SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, true);
		
		DataProvider.getFriendList(friendHandler, mCurrentPageLoaded, ITEMS_PER_PAGE);
	}
	
	private final Handler friendHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				// pd is assigned only in refreshFriendsList, so a reply can arrive while it is
				// still null.
				if (pd != null) {
					pd.dismiss();
				}
				int state = msg.what;
				try {
					// 1 signals a successful call
					if (state == DataProvider.DATA_LOAD_SUCCEEDED) {
						JSONObject o = new JSONObject(msg.getData().getString(CallResult.MESSAGE_JSON));
						/* Friends fetched */
						JSONArray friends = o.getJSONArray("Friends");
						int titleID;
						// Decided for each reply: a later page with no friends flips to the
						// no-friends page even when earlier pages added friends.
						if (friends.length() > 0) {
							// For bulk insert to the local database for performance
							SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
							// Every save in the loop joins one transaction. It is ended even when an
							// error breaks out of the loop, and then rolled back.
							db.beginTransaction();
							try {
								for (int i=0, max=friends.length(); i<max ; i++) {
									Friend friend = Friend.fromJSON(friends.getJSONObject(i));
									mFriends.add(friend);
									friend.save();
								}
								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}
							mFriendAdapter.notifyDataSetChanged();
							// Shift to the Friend list ViewFlipper
							mFriendListViewFlipper.setDisplayedChild(FRIEND_LIST_PAGE);
							titleID = R.string.friends_title;
						} else {
							mFriendListViewFlipper.setDisplayedChild(NO_FRIEND_PAGE);
							titleID = R.string.no_friends_title;
						}
						
						// The title bar is looked up on each reply and shows either the friends
						// title or the no-friends title.
						TextView titleTextView = (TextView) getView().findViewById(R.id.tv_titleBar);
						titleTextView.setText(titleID);
						
						// Example: with TotalPages 2, the flag is set after page 2. With 0 pages
						// it is set after page 1.
						int totalPages = o.getInt("TotalPages");
						if (mCurrentPageLoaded >= totalPages) {
							mHasReachedEndOfFriendList = true;
						} else {
							mHasReachedEndOfFriendList = false;
						}
					} else {
						// The page asked for did not load, so the next scroll asks for it again.
						mCurrentPageLoaded--;
					}
				} catch (JSONException e) {
				}
				// Cleared on every reply, failed or unreadable too, so scrolling can ask again.
				mIsLoadingEntries = false;
			}
		}
	};
	
	/**
	 * Serves rows straight from mFriends, which the handler fills and refreshFriendsList empties.
	 */
	private class FriendAdapter extends BaseAdapter {
		
		private final LayoutInflater mInflater;

		public FriendAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return mFriends.size();
		}

		public Object getItem(int position) {
			return mFriends.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused.
			View v = mInflater.inflate(R.layout.list_item_for_friend_list, null);
			final Friend friend = mFriends.get(position);
			
			TextView titleTextView = (TextView) v.findViewById(R.id.item_title);
			titleTextView.setText(Html.fromHtml(friend.getName()));  
			
			TextView messageTextView = (TextView) v.findViewById(R.id.item_message);
			messageTextView.setText(Html.fromHtml(friend.getGoal()));
			
			// Clicking the whole row passes the Friend object to the detail view, but only when
			// the host is ProfileTabActivity.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentActivity fa = getActivity();
					if (fa instanceof ProfileTabActivity) {
						((ProfileTabActivity)fa).showFriendDetail(friend);
					}
				}
			});
			return v;
		}
	}
}
