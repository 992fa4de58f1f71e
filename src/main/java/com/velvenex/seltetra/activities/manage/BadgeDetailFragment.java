/*
 * Shows one badge's detail screen. onCreateView inflates the layout and sets the title bar with an
 * empty header. The host then calls setFriend to fill the header with a friend's name and goal,
 * and setBadge to show a badge image, name and description. setBadge picks the earned or unearned
 * image and name color. setBadgeAssetImage first decodes the image from the app's bundled badges
 * folder and falls back to a network load through setBadgeImage when the asset cannot be opened or
 * decoded. Both setters read getView(), so they must be called only after onCreateView has
 * returned a view.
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
import android.widget.TextView;

import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.Badge;
import com.velvenex.seltetra.models.Friend;
import com.velvenex.seltetra.utils.URLImageManager;
import com.seltetra.R;

import java.io.IOException;
import java.io.InputStream;

public class BadgeDetailFragment extends Fragment 
{
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		View rootView = inflater.inflate(R.layout.manage_badge_detail_fragment, container, false);
		
		TextView titleBar = (TextView) rootView.findViewById(R.id.tv_titleBar);
		titleBar.setText(R.string.badge_detail);
		
		AppModel.getInstance().getUserData();
		
		String username = "";
		
		TextView tv_headerTitle = (TextView) rootView.findViewById(R.id.tv_headerTitle);
		tv_headerTitle.setText(username);
		
		TextView tv_headerSubtitle = (TextView) rootView.findViewById(R.id.tv_headerSubtitle);
		tv_headerSubtitle.setVisibility(View.VISIBLE);
		tv_headerSubtitle.setText("");
		return rootView;
	}
	
	public void setFriend(Friend friend)
	{
		TextView tv_headerTitle = (TextView) getView().findViewById(R.id.tv_headerTitle);
		tv_headerTitle.setText(friend.getName());
		
		TextView tv_headerSubtitle = (TextView) getView().findViewById(R.id.tv_headerSubtitle);
		tv_headerSubtitle.setVisibility(View.VISIBLE);
		tv_headerSubtitle.setText(friend.getGoal());
	}
	
	public void setBadge(Badge badge, boolean isEarned)
	{
		ImageView img = (ImageView)getView().findViewById(R.id.badge_detail_img);
		TextView badgeText = (TextView)getView().findViewById(R.id.badge_detail_name);
		TextView badgeDetail = (TextView)getView().findViewById(R.id.badge_desc);
		// Only the name color depends on earned status; the description is black in both branches.
		if(isEarned){
			setBadgeAssetImage(img, badge.getEarnedImg());
			badgeText.setTextColor(Color.BLACK);
			badgeDetail.setTextColor(Color.BLACK);
		}
		else{
			setBadgeAssetImage(img, badge.getUnearnedImg());
			badgeText.setTextColor(0xffd2d2d1);
			badgeDetail.setTextColor(Color.BLACK);
		}
		badgeText.setText(badge.getName());
		badgeDetail.setText(badge.getDescription());
	}
	
	/************************************************
	 * IMAGE HELPER METHODS
	 ***********************************************/
	
	/* load the badge from the app's assets, else get it from the server */
	void setBadgeAssetImage(ImageView iv, String path)
	{
		AssetManager assets = getActivity().getAssets();
		// Declared outside the try so the finally block can close a stream that opened even when
		// decoding then failed.
		InputStream stream = null;
		try{
  	      	  // The path is relative to the assets root, so a path of "a.png" opens
  	      	  // "badges/a.png".
  	      	  stream = assets.open("badges/" + path);
  	      	  Bitmap original = BitmapFactory.decodeStream(stream);
	      	  iv.setImageBitmap(original);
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
        // The URL is plain concatenation of BADGE_IMAGES_URL and the same relative path used for
        // the asset, with no separator added, so the base must end where the path should begin.
        String fullUrl = String.format("%s%s", DataProvider.BADGE_IMAGES_URL, url);
        URLImageManager.getInstance().loadImageViewFromResource(img, fullUrl, getResources().getDrawable(R.drawable.empty_award), true, Bitmap.CompressFormat.PNG);
    }
}
