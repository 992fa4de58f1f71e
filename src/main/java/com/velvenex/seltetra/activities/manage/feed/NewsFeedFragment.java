/*
 * Shows a paged feed of entries fetched through DataProvider, with a page size of 15. Each
 * onResume calls refreshFeed, which resets the paging state, shows a progress dialog and requests
 * page 1. The scroll listener set up in onStart requests the following pages once the end of the
 * list comes into view. Every reply goes to newsFeedHandler, which appends entries to
 * mNewsEntries, sets the end-of-feed flag from TotalPages and clears the loading flag. The adapter
 * builds each row from that shared list and wires a share button that opens a Facebook feed
 * dialog, authorizing first when there is no valid session.
 */
package com.velvenex.seltetra.activities.manage.feed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.NewsEntry;
import com.seltetra.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedFragment extends Fragment {

	/**
	 * Shared list: the handler appends to it, refreshFeed empties it, and the adapter reads it in
	 * getCount and getView.
	 */
	private ArrayList<NewsEntry> mNewsEntries = new ArrayList<NewsEntry>();
	private ProgressDialog pd;
	private static final int ITEMS_PER_PAGE = 15;
	
	/**
	 * Last page requested. The scroll listener increments it before each request, and a failed
	 * reply decrements it.
	 */
	private int mCurrentPageLoaded;
	/**
	 * Set by the handler once mCurrentPageLoaded reaches TotalPages, which stops the scroll
	 * listener from requesting more.
	 */
	private boolean mHasReachedEndOfNewsFeed;
	/**
	 * Keeps at most one page request outstanding. It is set before each request and cleared by the
	 * handler.
	 */
	private boolean mIsLoadingEntries;
	
	/**
	 * Created in onStart, and refreshFeed calls it, so refreshFeed must not run before onStart.
	 */
	private NewsFeedAdapter mNewsAdapter;
	
	public NewsFeedFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.feed_news_feed_fragment, container, false);
		
		// Set header title text
		TextView titleBar = (TextView) rootView.findViewById(R.id.tv_titleBar);
		titleBar.setText(R.string.recent_entries);
		
		ListView newsList = (ListView) rootView.findViewById(R.id.list);
		
		// Add top shadow header
		View header = inflater.inflate(R.layout.shadow_header, null);
		// Header and footer are not selectable, but they are counted in onScroll's totalItemCount,
		// which is therefore the entry count plus 2.
		newsList.addHeaderView(header, null, false);
		
		// Add bottom shadow footer
		View footer = inflater.inflate(R.layout.shadow_footer, null);
		newsList.addFooterView(footer, null, false);
		
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The session started here is ended in onStop, pairing the two lifecycle callbacks.
		FlurryAgent.onStartSession(getActivity(), "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("view_feed_list");
		
		// A new adapter is made on each start, but it reads the same mNewsEntries, so entries kept
		// across stop and start still show.
		mNewsAdapter = new NewsFeedAdapter(getActivity());
		ListView newsList = (ListView) getView().findViewById(R.id.list);
		newsList.setAdapter(mNewsAdapter);
		newsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last row, the footer, is visible. Example: 10 entries give a total
				// of 12; first visible 5 with 7 visible gives 12 > 11, so it is true.
				boolean loadMore = (firstVisibleItem + visibleItemCount > totalItemCount - 1);
				if (totalItemCount > 0 && loadMore == true && !mIsLoadingEntries && !mHasReachedEndOfNewsFeed) {
					mIsLoadingEntries = true;
					// The pre-increment makes the request ask for the page after the last one
					// requested.
					DataProvider.getNewsFeed(newsFeedHandler, ++mCurrentPageLoaded, ITEMS_PER_PAGE);
				}
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Every resume reloads from page 1 and discards the entries already loaded.
		refreshFeed();
		
		View ll_firstTimeMessage = getView().findViewById(R.id.ll_firstTimeMessage);
		SKDYPApplication application = (SKDYPApplication) getActivity().getApplication();
		// The first-time message appears on the first visit only. The flag is stored at once, so
		// later resumes hide it.
		if (application.hasVisitedNewsFeed()) {
			ll_firstTimeMessage.setVisibility(View.GONE);
		} else {
			ll_firstTimeMessage.setVisibility(View.VISIBLE);
			application.setHasVisitedNewsFeed(true);
		}
	}

	public void refreshFeed() {
		
		// Reset values
		mHasReachedEndOfNewsFeed = false;
		mCurrentPageLoaded = 1;
		mNewsEntries.clear();
		// Notifying right after clear empties the list on screen instead of leaving old rows until
		// the reply arrives.
		mNewsAdapter.notifyDataSetChanged();
		
		this.pd = ProgressDialog.show(getActivity(), "", 
				SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, true);
		// Set before the request so that a scroll during the first load does not start a second
		// request.
		mIsLoadingEntries = true;
		DataProvider.getNewsFeed(newsFeedHandler, mCurrentPageLoaded, ITEMS_PER_PAGE);
	}
	
	private void shareNewsEntry(final NewsEntry newsEntry) {
		
		final SKDYPApplication application = (SKDYPApplication) getActivity().getApplication();
		final Facebook facebook = application.getFacebookAccount();
		
		// Without a valid session it authorizes first. Only onComplete saves the login and shares;
		// a cancel or an error drops the share without notice.
		if (facebook.isSessionValid()) {
			shareNewsEntry_(facebook, newsEntry);
		} else {
			facebook.authorize(getActivity(), new Facebook.DialogListener() {
        		
        		@Override
        		public void onComplete(Bundle values) {
        			application.saveFacebookLogin();
        			shareNewsEntry_(facebook, newsEntry);
        		}
        		
				@Override
				public void onCancel() {
				}

				@Override
				public void onError(DialogError e) {
				}

				@Override
				public void onFacebookError(FacebookError e) {
				}
        	});
		}
	}
	
	/**
	 * Fills the feed dialog with the entry message as name, a fixed link and caption and
	 * description strings from resources. A completed post logs an analytics event.
	 */
	private void shareNewsEntry_(Facebook facebook, NewsEntry newsEntry) {
		// Prepare status for sharing on Facebook
		Bundle params = new Bundle();
		params.putString("name", newsEntry.getMessage());
        params.putString("link", "http://www.brand.example");
        params.putString("caption", getActivity().getResources().getString(R.string.feed_facebook_caption));
        params.putString("description", getActivity().getResources().getString(R.string.facebook_description));
        
        facebook.dialog(getActivity(), "feed", params, new Facebook.DialogListener() {

			@Override
			public void onComplete(Bundle values) {
				FlurryAgent.logEvent("event_facebook_feed_post");
			}

			@Override
			public void onFacebookError(FacebookError e) {
			}

			@Override
			public void onError(DialogError e) {
			}

			@Override
			public void onCancel() {
			}
		});
	}
	
	/**
	 * Returns an HTML fragment that is appended after the message. A null date gives an empty font
	 * tag with no line break. Otherwise a line break is added, then a prefix. Under one hour old
	 * gives the just-now string, the same calendar year and day of year gives the today string,
	 * and any other date is formatted. Example: a post 90 minutes old from earlier today gets the
	 * today string, and one 30 minutes old gets just-now even if it fell before midnight.
	 */
	private String getRelativeString(Date relativeDate) {
		Date currentDate = new Date();
		Calendar currentCal = Calendar.getInstance();
		Calendar relativeCal = Calendar.getInstance();
		String relativeString;
		
		if (relativeDate == null) {
			relativeString = "<font color=\"" + "#37639B" + "\"></font>";
		} else {
			relativeCal.setTime(relativeDate);
			
			String prefix = "";
			
			// Posts from the last hour (the difference is in milliseconds) are "just now".
			if (currentDate.getTime() - relativeDate.getTime() < 3600 * 1000) {
				prefix = getActivity().getResources().getString(R.string.feed_justnow);
				
			} else if (currentCal.get(Calendar.YEAR) == relativeCal.get(Calendar.YEAR)
					&& currentCal.get(Calendar.DAY_OF_YEAR) == relativeCal.get(Calendar.DAY_OF_YEAR)) {
				prefix = getActivity().getResources().getString(R.string.feed_today);
				
			} else {
				// Month, day and year, without leading zeros on month or day.
				prefix = new SimpleDateFormat("M/d/y").format(relativeDate);
			}
			
			relativeString = "<br><font color=\"" + "#37639B" + "\">" + prefix + "</font>";
		}
		
	    return relativeString;
	}
	
	/**
	 * Handles replies to both the first-page request and the scroll-page requests.
	 */
	private final Handler newsFeedHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies arriving after the fragment has left its activity, or once the activity starts
			// finishing, are ignored, leaving the dialog and loading flag untouched.
			if (getActivity() != null && !getActivity().isFinishing()) {
				pd.dismiss();
				int state = msg.what;
				try {
					// 1 signals a successful call
					if (state == DataProvider.DATA_LOAD_SUCCEEDED) {
						JSONObject o = new JSONObject(msg.getData().getString(CallResult.MESSAGE_JSON));
						/* News feed entries fetched */
						JSONArray newsfeeds = o.getJSONArray("NewsFeeds");
						// Entries are appended in reply order with no duplicate check, so a page
						// delivered twice shows twice.
						if (newsfeeds.length() > 0) {
							for (int i=0, max=newsfeeds.length(); i<max ; i++) {
								NewsEntry ne = NewsEntry.fromJSON(newsfeeds.getJSONObject(i));
								mNewsEntries.add(ne);
							}
							mNewsAdapter.notifyDataSetChanged();
						}
						
						// Example: with TotalPages 3, the flag is set after page 3 loads. An empty
						// feed reporting 0 pages sets it after page 1, since 1 >= 0.
						int totalPages = o.getInt("TotalPages");
						if (mCurrentPageLoaded >= totalPages) {
							mHasReachedEndOfNewsFeed = true;
						} else {
							mHasReachedEndOfNewsFeed = false;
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
	 * Serves rows straight from mNewsEntries, so it shows whatever the handler and refreshFeed
	 * last left in that list.
	 */
	private class NewsFeedAdapter extends BaseAdapter {
		
		private final LayoutInflater mInflater;

		public NewsFeedAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return mNewsEntries.size();
		}

		public Object getItem(int position) {
			return mNewsEntries.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused, so no row
			// carries state from another position.
			View v = mInflater.inflate(R.layout.list_item_for_news_feed, null);
			final NewsEntry newsEntry = mNewsEntries.get(position);
			
			TextView titleTextView = (TextView) v.findViewById(R.id.item_title);
			titleTextView.setText(Html.fromHtml(newsEntry.getAuthorName()));  
			
			String locale = getResources().getConfiguration().locale.getLanguage();
			// In Spanish the author name of the user's own rows is replaced by this fixed text.
			if (locale.equals("es") && newsEntry.getIsSelf()) {
				titleTextView.setText("Tú"); 
			}
			  
			// Other users' names are coloured and clickable and open the friend detail by author
			// GUID, but only when the host is FeedTabActivity. The user's own rows stay plain.
			if (!newsEntry.getIsSelf()) {
				titleTextView.setTextColor(getActivity().getResources().getColor(R.color.pink_text_color));
				titleTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentActivity fa = getActivity();
						if (fa instanceof FeedTabActivity) {
							((FeedTabActivity)fa).showFriendDetail(newsEntry.getAuthorGuid());
						}
					}
				});
			}
			  
			Date postDate = newsEntry.getDatePosted();
			// Message and date are joined before parsing, so the date's leading line break puts it
			// on its own line under the message.
			Spanned messageSpan = Html.fromHtml(newsEntry.getMessage() + " " + getRelativeString(postDate));
			
			TextView messageTextView = (TextView) v.findViewById(R.id.item_message);
			messageTextView.setText(messageSpan);
			
			ImageButton shareBtn = (ImageButton) v.findViewById(R.id.bt_fbShare);
			// The share button shows only for entries flagged for sharing. Otherwise it is removed
			// from the layout.
			if (newsEntry.getFBShare()) {
				shareBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareNewsEntry(newsEntry);
					}
				});
				
			} else {
				shareBtn.setVisibility(View.GONE);
			}
			
			return v;
		}
	}
}
