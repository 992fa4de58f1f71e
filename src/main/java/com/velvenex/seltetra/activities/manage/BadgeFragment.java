/*
 * Shows a grid of every badge, either for the current user or, after setFriend, for a friend.
 * refreshBadgeList reloads the list from DataProvider, and updateBadgeDisplay rebuilds the grid in
 * rows of four inside badge_holder. mFriend decides how earned status is judged: by the friend's
 * badge id list when it is set, otherwise by each badge's own earned flag. Images come from the
 * bundled badges assets scaled to 120-pixel squares, with a network load as fallback. The grid
 * appears only once refreshBadgeList is called, and every method that reads getView() needs
 * onCreateView to have run.
 */
package com.velvenex.seltetra.activities.manage;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.Badge;
import com.velvenex.seltetra.models.Friend;
import com.velvenex.seltetra.utils.URLImageManager;
import com.seltetra.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BadgeFragment extends Fragment 
{
	/**
	 * Side length of the square thumbnail that setBadgeAssetImage scales each grid image to.
	 */
	private final static int BADGE_THUMB_SIZE = 120; // pixels
	
	/**
	 * Null until refreshBadgeList runs; while it is null, updateBadgeDisplay draws nothing.
	 */
	private ArrayList<Badge> mAllBadges;
	/**
	 * Stays null for the user's own badges; once set, it switches titles and the earned test to
	 * this friend.
	 */
	private Friend mFriend;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{				
		View rootView = inflater.inflate(R.layout.manage_badge_fragment, container, false);
		
		TextView titleBar = (TextView) rootView.findViewById(R.id.tv_titleBar);
		titleBar.setText(R.string.my_badges);
		
		AppModel.getInstance().getUserData();
		
		String username = "";
		
		TextView tv_headerTitle = (TextView) rootView.findViewById(R.id.tv_headerTitle);
		tv_headerTitle.setText(username);
		
		TextView tv_headerSubtitle = (TextView) rootView.findViewById(R.id.tv_headerSubtitle);
		tv_headerSubtitle.setVisibility(View.VISIBLE);
		tv_headerSubtitle.setText("");
		return rootView;
	}
	
	public void refreshBadgeList()
	{
		// Each call replaces the held list, so the grid is rebuilt from the newest DataProvider
		// result.
		mAllBadges = DataProvider.getAllBadges();
		updateBadgeDisplay();
	}
	
	public void setFriend(Friend friend)
	{		
		// Stored before the refresh below so that updateBadgeDisplay sees the friend when it picks
		// earned or unearned images.
		mFriend = friend;
		
		TextView titleBar = (TextView) getView().findViewById(R.id.tv_titleBar);
		titleBar.setText(R.string.friend_badges);

		TextView tv_headerTitle = (TextView) getView().findViewById(R.id.tv_headerTitle);
		tv_headerTitle.setText(mFriend.getName());
		
		TextView tv_headerSubtitle = (TextView) getView().findViewById(R.id.tv_headerSubtitle);
		tv_headerSubtitle.setVisibility(View.VISIBLE);
		tv_headerSubtitle.setText(mFriend.getGoal());
		
		refreshBadgeList();
	}
	
	public Friend getFriend()
	{
	    return mFriend;
	}
	
	/************************************************
	 * UTILITY METHODS
	 ***********************************************/
	
	private void updateBadgeDisplay()
	{
		if(mAllBadges != null)
		{
			// set 4 badges in every row
			final int BADGES_PER_ROW = 4;
			
			LinearLayout badgeHolder = (LinearLayout) getView().findViewById(R.id.badge_holder);
			// Cleared first so a repeated refresh replaces the rows instead of appending a second
			// copy of the grid.
			badgeHolder.removeAllViews();
			
			// Ceiling division: 10 badges give 10 / 4 = 2 with remainder 2, so 3 rows; 8 give
			// exactly 2; an empty list gives 0 rows and leaves the holder empty.
			int rows = mAllBadges.size() / BADGES_PER_ROW;
			if(mAllBadges.size() % BADGES_PER_ROW != 0){
				++rows;
			}
			
			for(int r = 0; r < rows; ++r){
				// A new LinearLayout is horizontal by default, so the badge views added to it sit
				// side by side.
				LinearLayout ll = new LinearLayout(getActivity());

				for(int c = 0; c < BADGES_PER_ROW; ++c){
					// Flat index of this cell. On the last row of 10 badges (r = 2), c = 0 and 1
					// give 8 and 9, and c = 2 gives 10, which ends the row early.
					int i = r * BADGES_PER_ROW + c;
					if(i < mAllBadges.size()){
						Badge b = mAllBadges.get(i);
						
						// Inflated without a parent, so badge_item's root layout attributes are
						// not applied as layout params; the row supplies defaults when the view is
						// added.
						View badgeView = getActivity().getLayoutInflater().inflate(R.layout.badge_item, null);
						
						TextView badgeTitle = (TextView) badgeView.findViewById(R.id.badge_name);
						badgeTitle.setText(b.getName());
						
						ImageView img = (ImageView) badgeView.findViewById(R.id.badge_img);
						img.setTag(b); // keep the badge with its image view
						
						if(mFriend != null)
						{
							// friend badge list display
							if(mFriend.getBadges().contains(Integer.toString(b.getId()))){
								
								setBadgeAssetImage(img, b.getEarnedImg(), true);
								badgeTitle.setTextColor(Color.BLACK);
							}
							else {

								setBadgeAssetImage(img, b.getUnearnedImg(), true);
								badgeTitle.setTextColor(0xffd2d2d1);
							}
						}
						else
						{
							// user's badge list
							if(b.getEarnedStatus()){
								
								setBadgeAssetImage(img, b.getEarnedImg(), true);
								badgeTitle.setTextColor(Color.BLACK);
							}
							else {
							    setBadgeAssetImage(img, b.getUnearnedImg(), true);
								badgeTitle.setTextColor(0xffd2d2d1);
							}
						}
						
						ll.addView(badgeView);
					}
					else{
						break;
					}
				}
				badgeHolder.addView(ll);
			}
		}
	}
	
	/************************************************
	 * IMAGE HELPER METHODS
	 ***********************************************/
	
	/* load the badge from the app's assets, else get it from the server */
	void setBadgeAssetImage(ImageView iv, String path, boolean thumb)
	{
		AssetManager assets = getActivity().getAssets();
		InputStream stream = null;
		try{
  	      	  stream = assets.open("badges/" + path);
  	      	  Bitmap original = BitmapFactory.decodeStream(stream);
  	      	  // Thumbnails are scaled to a fixed square with filtering, and the full-size decode
  	      	  // is recycled at once to free its pixel memory; an unscaled image is shown as
  	      	  // decoded.
  	      	  if(thumb){
  	      		  Bitmap scaled = Bitmap.createScaledBitmap(original, BADGE_THUMB_SIZE, BADGE_THUMB_SIZE, true);
	      		  iv.setImageBitmap(scaled);
	      		  original.recycle();
  	      	  }
  	      	  else{
	      		  iv.setImageBitmap(original);
  	      	  }
		} catch(OutOfMemoryError ome) { // asset not cached (embedded in the app)
			setBadgeImage(iv, path);
		} catch(IOException ioe) { // asset not cached (embedded in the app)
			setBadgeImage(iv, path);
		} finally {
			try {
				if(stream != null)
					stream.close();
			} catch(IOException ioe) {
			}
		}
	}
	
    private void setBadgeImage(ImageView img, String url){
        // Same URL rule as the asset path: BADGE_IMAGES_URL followed directly by the relative
        // path, with no separator inserted.
        String fullUrl = String.format("%s%s", DataProvider.BADGE_IMAGES_URL, url);
        URLImageManager.getInstance().loadImageViewFromResource(img, fullUrl, getResources().getDrawable(R.drawable.empty_award), true, Bitmap.CompressFormat.PNG);
    }
}
