/*
 * Shows one friend's profile and lets the user motivate or remove that friend. setFriend stores
 * the friend, and updateUI fills the header, badge count and motivation header. updateUI runs
 * again from onStart, so a friend set before the view existed is shown once the view does exist.
 * The high-five and fire-up buttons and the remove confirmation each open a progress dialog held
 * in pd, start a DataProvider request and pass it a Handler, which dismisses pd when the reply
 * arrives. A successful removal clears the local friend table and goes back.
 */
package com.velvenex.seltetra.activities.manage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.Friend;
import com.velvenex.seltetra.utils.DatabaseHelper;
import com.seltetra.R;

public class FriendDetailFragment extends Fragment 
{
	/**
	 * Must be set before either button is tapped or removal is confirmed, since those handlers
	 * read its profile GUID.
	 */
	private Friend mFriend;
	
	/**
	 * Shared by all three requests: each new dialog replaces the reference, and the handlers
	 * dismiss whichever dialog is current.
	 */
	private ProgressDialog pd;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		View rootView = inflater.inflate(R.layout.manage_friend_detail_fragment, container, false);
		
		ImageView iv_highFive = (ImageView) rootView.findViewById(R.id.iv_highFive);
		iv_highFive.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// The dialog is cancelable, so the user can close it before the reply arrives; the
				// handler still calls dismiss on it later.
				pd = ProgressDialog.show(getActivity(), "", SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, true);
			    DataProvider.motivateFriend(motivateHandler, mFriend.getProfileGuid(), DataProvider.MOTIVATION_TYPE_HIGH_FIVE);		
			}
		});
		
		ImageView iv_fireUp = (ImageView) rootView.findViewById(R.id.iv_fireUp);
		iv_fireUp.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				pd = ProgressDialog.show(getActivity(), "", SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, true);
				DataProvider.motivateFriend(motivateHandler, mFriend.getProfileGuid(), DataProvider.MOTIVATION_TYPE_FIRE_UP);	
			}
		});
		
		return rootView;
	}
	
	/**
	 * Runs after the view exists, which covers a friend that setFriend stored while getView() was
	 * still null.
	 */
	@Override
    public void onStart() 
	{
        super.onStart();
        
        updateUI();
	}	
	
	/* 
	 * Asks for confirmation, then removes the friend.
	 */
	public void removeFriend()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.remove_friend_alert_message).setTitle(R.string.remove_friend_alert_title).setCancelable(false)
 	       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
 		   {
 	           public void onClick(DialogInterface dialog, int id) 
 	           {
					// pd is set before the request starts because removeFriendHandler dismisses it
					// when the reply comes.
					pd = ProgressDialog.show(getActivity(), "", SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, true);							
					DataProvider.removeFriend(removeFriendHandler, mFriend.getProfileGuid());
 	           }
 	       }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
 	       {
 	           public void onClick(DialogInterface dialog, int id) 
 	           {
 	                dialog.cancel();
 	           }
 	       });
 	       
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Dismisses the progress dialog on any reply, whatever msg.what holds.
	 */
	private final Handler motivateHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{	
			// getActivity() is null once the fragment is detached; a late reply is then dropped.
			if (getActivity() != null && !getActivity().isFinishing()) 
			{
				// the result is not shown to the user
				pd.dismiss();
			}
		}
	};
	
	private final Handler removeFriendHandler = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
            if (getActivity() != null && !getActivity().isFinishing()) 
            {
                pd.dismiss();                

                // Only success changes state; on any other result the dialog simply closes and the
                // screen stays.
                if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) 
                {
                	// Clears every row of the local friend table, then leaves this screen through
                	// the activity's back handling.
                	DatabaseHelper.getInstance().deleteAllInTable(Friend.TABLE_NAME);
					getActivity().onBackPressed();
                } 
            }
        }
    };
    
	public void setFriend(Friend friend)
	{
		mFriend = friend;
		
		updateUI();		
	}

	public Friend getFriend() 
	{
		return mFriend;
	}

	private void updateUI() 
	{
		View rootView = getView();
		// Both checks let updateUI run from setFriend before the view exists and from onStart
		// before a friend is set; in either case it does nothing.
		if(mFriend != null && rootView != null)
		{
			TextView tv_headerTitle = (TextView) rootView.findViewById(R.id.tv_headerTitle);
			tv_headerTitle.setText(mFriend.getName());
			
			TextView titleBar = (TextView) rootView.findViewById(R.id.tv_titleBar);
			titleBar.setText(R.string.my_friend);
			
			TextView tv_headerSubtitle = (TextView) rootView.findViewById(R.id.tv_headerSubtitle);			
			tv_headerSubtitle.setVisibility(View.VISIBLE);
			tv_headerSubtitle.setText(mFriend.getGoal());
			
			TextView tv_badgeAmount = (TextView) rootView.findViewById(R.id.tv_badgeAmount);
			// Shows the number of badge ids, so a list of three ids displays "3".
			tv_badgeAmount.setText(Integer.toString(mFriend.getBadges().size()));
			
			String motivationHeaderString = getString(R.string.motivation_header);
			
			TextView tv_motivationHeader = (TextView) rootView.findViewById(R.id.tv_motivationHeader);
			// The USERNAME token in the string resource becomes the friend's name plus "'s", and
			// the result is parsed as HTML so markup in the resource renders.
			tv_motivationHeader.setText(Html.fromHtml(motivationHeaderString.replace("USERNAME", mFriend.getName() + "'s")));			
		}		
	}
}
