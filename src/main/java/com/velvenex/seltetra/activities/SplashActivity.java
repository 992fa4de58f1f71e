/*
 * Starts the app by showing a wait dialog and firing two independent server requests whose replies
 * arrive on handlers. The program-info reply fills the list of critical messages and stores
 * program info in AppModel. The message chain then shows one alert per message, and each button
 * re-enters the chain until the list is empty. Only then does it route to the next screen from the
 * login and plan state. The content reply saves badges and emotion, activity and event types, and
 * it never starts navigation.
 */
package com.velvenex.seltetra.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.ActivityType;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.Badge;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.EmotionType;
import com.velvenex.seltetra.models.EventType;
import com.velvenex.seltetra.utils.ActivityWithProgressDialog;
import com.seltetra.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends ActivityWithProgressDialog {

	// message vars
	private ArrayList<CritComm> criticalMessages;

	private boolean isUpdateAvailable = false;

	protected int splashTime = 2000;

	/**
	 * Picks the next screen from login and plan state. Logged out with a plan goes to
	 * personalizing it, and logged out without one goes to login. Logged in without a plan goes to
	 * plan selection, logged in with an incomplete plan goes to personalizing, and logged in with
	 * a complete plan goes to managing it.
	 */
	private void finishSplash() {
        AppModel appModel = AppModel.getInstance();

        Intent intent;

		if (!appModel.isUserLoggedin()) {
            if (appModel.getPlan() != null) {
                intent = PersonalizePlanActivity.intentWithContext(this, true);
			} else {
                intent = LoginActivity.intentWithContextAndOverrideBackButton(this);
			}
		} else {
            if (appModel.getPlan() == null) {
                intent = PlanSelectorActivity.intentWithContext(this);
			} else {
                if (!appModel.getPlan().isComplete()) {
                    intent = PersonalizePlanActivity.intentWithContext(this, true);
				} else {
                    intent = ManagePlanActivity.intentWithContext(this);
				}
			}
		}
		SKDYPApplication.beginActivityAndFinish(this, intent);
	}

	/**
	 * A null or empty list means no messages remain, either because none came back, all were
	 * shown, or the load failed before parsing.
	 */
	private void checkForCriticalMessagesAndFinishSplash() {
		if(criticalMessages == null || criticalMessages.size() == 0)
		{
			// Always false, since the response handler sets it to false on
			// both the success and failure paths.
			if(isUpdateAvailable)
			{
				// Set alert message
                AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();
                mAlertDialog.setTitle(getString(R.string.splash_appupdate));
                mAlertDialog.setMessage(getString(R.string.splash_newversion));
                mAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.splash_update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAlertDialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(android.net.Uri.parse("market://details?id=" + getPackageName()));
                        SKDYPApplication.beginActivity(SplashActivity.this, intent);
                    }
                });
                mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.splash_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAlertDialog.dismiss();
                        finishSplash();
                    }
                });
                mAlertDialog.show();
			}
			else
			{
				finishSplash();
			}
		}
		else
		{
			// grab first critical message
			AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();
			mAlertDialog.setTitle(R.string.splash_attention);
			mAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);

			// Removing the head before showing it makes each pass show the next message; with
			// three messages, three dialogs appear in turn and the fourth call finds the list
			// empty and moves on.
			CritComm critComm = criticalMessages.remove(0);

			// Set alert message
			mAlertDialog.setMessage(critComm.getMsg());
			mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    FlurryAgent.logEvent("event_click_critical_communication_skip");
                    mAlertDialog.dismiss();
                    // Re-entering shows the next message or, once none remain, leaves the splash.
                    checkForCriticalMessagesAndFinishSplash();
                }
			});
			mAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.splash_readmore), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    FlurryAgent.logEvent("event_click_critical_communication_view");
                    mAlertDialog.dismiss();
                    // The next step starts before the browser opens, so the following dialog or
                    // the next screen is already under way when the link is viewed.
                    checkForCriticalMessagesAndFinishSplash();
                    // critComm is the message removed for this dialog and captured by the
                    // listener, so its link is still reachable after removal.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(critComm.getUrl()));
                    startActivity(intent);
                }
			});

			mAlertDialog.show();
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		RelativeLayout root = (RelativeLayout) getLayoutInflater().inflate(R.layout.activities_splash_activity,null);
		setContentView(root);

        // pd is the inherited progress dialog; the program-info handler dismisses it once a reply
        // has been handled.
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.please_wait));
        pd.show();

		ProgressBar progressBar = new ProgressBar(SplashActivity.this, null, android.R.attr.progressBarStyleSmall);
		root.addView(progressBar);

		// Handles the program-info reply on the thread that created it. On success it parses
		// messages and program info; otherwise it shows an error alert whose OK still walks the
		// message chain toward the next screen.
		Handler finishGetProgramInfo = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == DataProvider.DATA_LOAD_SUCCEEDED) {
					Bundle data = message.getData();
					// With no data bundle nothing is parsed and no next step is started; only the
					// wait dialog closes.
					if (data != null) {
						String dataString = data.getString(CallResult.MESSAGE_JSON);
						
				        try {
                            JSONObject dataObj = new JSONObject(dataString);
					        // A missing CritCommMessages key throws JSONException, which skips all
					        // of the parsing below, program info included; the reply is then
					        // handled as a failed call.
					        JSONArray jsonArray = dataObj.getJSONArray("CritCommMessages");
					        // A fresh list replaces any earlier one, so each successful reply
					        // starts the chain from its own messages.
					        criticalMessages = new ArrayList<CritComm>();
					        for(int i=0; i<jsonArray.length(); ++i)
					        {
					        	JSONObject critCommJson = jsonArray.getJSONObject(i);
					        	// Both keys must be present in every entry; one missing key throws
					        	// and sends the whole reply down the failure path.
					        	criticalMessages.add(new CritComm(critCommJson.getString("shortMsg"), critCommJson.getString("detMsgURL")));
					        }
                            
                            isUpdateAvailable = false;
                            
							int thisVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
							dataObj.optJSONObject("AppVersion");
                            
                            // The program object sits three levels down, and a missing level
                            // throws JSONException like any other parse error.
                            JSONObject program = dataObj.getJSONObject("ProgramInfoResult")
                                                        .getJSONObject("ResultPackets")
                                                        .getJSONObject("Program");
                            
                            AppModel model = AppModel.getInstance();
                            
                            model.setProgramInfo(program.getString("AgeCopy"),
                                                 program.getInt("MinimumAge"),
                                                 program.getString("TermsAndConditions"));
						} catch (JSONException e) {
							// Re-sends an empty message to this same handler so the reply is
							// handled again in a later pass; return skips the pd.dismiss below,
							// leaving it to that pass.
							sendEmptyMessage(0);
							return;
						} catch (PackageManager.NameNotFoundException e) {
							// A failed package lookup only skips the program info; messages parsed
							// before it are still shown.
							isUpdateAvailable = false;
						}
                        
                        checkForCriticalMessagesAndFinishSplash();
					}
				} else {
                    AlertDialog mAlertDialog = new AlertDialog.Builder(SplashActivity.this).create();
                    mAlertDialog.setTitle(R.string.splash_connect_error);
                    mAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                    // Set alert message
                    mAlertDialog.setMessage(getString(R.string.splash_connect_error_msg));
                    // OK still proceeds, so a failed connection ends at the next screen rather
                    // than stalling on the splash.
                    mAlertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            mAlertDialog.dismiss();
                            checkForCriticalMessagesAndFinishSplash();
                        }
                    });

                    mAlertDialog.show();
				}
                            
                pd.dismiss();
            }
		};

		// The two requests are not ordered against each other, so content may arrive before or
		// after the splash has moved on.
		DataProvider.getProgramInfo(finishGetProgramInfo);

        // Refreshes the locally saved reference data. Parsing stops at the first missing array,
        // and arrays handled before that point stay saved.
        DataProvider.getContent(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) {
                    Bundle data = msg.getData();
                    String messageJSON = data.getString(CallResult.MESSAGE_JSON);
                    try {
                        JSONObject obj = new JSONObject(messageJSON);
                        if (obj != null) {
                            JSONArray badgesJS = obj.getJSONArray("Badges");
                            ArrayList<Badge> existingBadges = DataProvider.getAllBadges();
                            for (int i=0; i<badgesJS.length(); i++) {
                                Badge badge = Badge.fromJSON(badgesJS.getJSONObject(i));
                                // A badge already saved keeps its read status across refreshes; a
                                // badge new to the reply keeps whatever status fromJSON gave it.
                                Badge foundBadge = Badge.getBadgeInArray(existingBadges, badge.getId());
                                if (foundBadge != null) {
                                    badge.setReadStatus(foundBadge.getReadStatus());
                                }
                                badge.save();
                            }
                            JSONArray feelingsJS = obj.getJSONArray("Emotions");
                            for (int i=0; i<feelingsJS.length(); i++) {
                                EmotionType emotionType = EmotionType.fromJSON(feelingsJS.getJSONObject(i));
                                emotionType.save();
                            }
                            JSONArray activitiesJS = obj.getJSONArray("PalTypes");
                            for (int i=0; i<activitiesJS.length(); i++) {
                                ActivityType activityType = ActivityType.fromJSON(activitiesJS.getJSONObject(i));
                                activityType.save();
                            }
                            JSONArray eventsJS = obj.getJSONArray("EventTypes");
                            for (int i=0; i<eventsJS.length(); i++) {
                                EventType eventType = EventType.fromJSON(eventsJS.getJSONObject(i));
                                eventType.save();
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure is only printed, and no retry or alert follows.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
		// Flurry
		FlurryAgent.onStartSession(SplashActivity.this, "FLURRY_API_KEY");
		
		FlurryAgent.logEvent("view_splashscreen");
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
		// Flurry
		FlurryAgent.onEndSession(SplashActivity.this);
    }

    /**
     * Holds one critical message: its short text for the alert and the link opened by the
     * read-more button.
     */
    private class CritComm
    {
    	private String msg;
    	private String url;
    	
    	public CritComm(String msg, String url)
    	{
    		this.msg = msg;
    		this.url = url;
    	}
    	
    	public String getMsg() { 
    		return msg;
    	}

    	public String getUrl() {
    		return url;
    	}
    }    
}
