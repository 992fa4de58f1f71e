/*
 * Shared login logic: validates the email and password fields, sends them to
 * DataProvider.userLogin and handles the reply on a Handler. On success the reply's JSON fills the
 * AppModel user data, saves it and, depending on whether a meal plan came back, opens plan
 * management or plan selection. Subclasses must set the field and button references and call
 * checkForButtonEnable; performAction must run before any alert, because alerts are built from the
 * context of the view it stores. The field contents are saved and restored across instance-state
 * changes.
 */
package com.velvenex.seltetra.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.seltetra.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginBaseActivity extends SKDYPBaseView {
	/**
	 * Set by performAction; showGenericAlert and the failure branch of the handler take their
	 * dialog context from this view, so alerts shown before any login attempt would have none.
	 */
	protected View actualView;
	protected static final int DIALOG_OK = 0;
	protected EditText txtEmailLogin;
	protected EditText txtPasswordLogin;
	protected Button btn;
	/**
	 * Read by onBackPressed; subclasses set it from the intent extra named by OVERRIDE_BACK.
	 */
	protected boolean overrideBackButton = false;
	
	protected static String OVERRIDE_BACK = "overrideBackButton";
	
	@Override
	protected void onSaveInstanceState(Bundle icicle) {
	    super.onSaveInstanceState(icicle);
	    this.txtEmailLogin = (EditText) findViewById(R.id.txtEmailLogin);
	    // Both values are stored trimmed, so leading or trailing spaces typed by the user are lost
	    // when the screen is recreated.
	    icicle.putString("stxtEmailLogin", this.txtEmailLogin.getText().toString().trim());
	    this.txtPasswordLogin = (EditText) findViewById(R.id.txtPasswordLogin);
	    icicle.putString("stxtPasswordLogin", this.txtPasswordLogin.getText().toString().trim());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    String stxtEmailLogin = savedInstanceState.getString("stxtEmailLogin");
	    this.txtEmailLogin = (EditText) findViewById(R.id.txtEmailLogin);
	    // Setting the text fires any text watchers already attached, so the button state is
	    // refreshed as well.
	    this.txtEmailLogin.setText(stxtEmailLogin);
	    String stxtPasswordLogin = savedInstanceState.getString("stxtPasswordLogin");
	    this.txtPasswordLogin = (EditText) findViewById(R.id.txtPasswordLogin);
	    this.txtPasswordLogin.setText(stxtPasswordLogin);
	}
    
    protected void checkForButtonEnable() {
        btn.setEnabled(checkInputFormat());
    }	
    
    protected boolean checkInputFormat(){
    	// Only checks that both fields are non-empty; email format is checked separately in
    	// performAction.
    	return this.txtEmailLogin.getText().length() > 0 && this.txtPasswordLogin.getText().length() > 0;  
    }
	
	public void performAction(View v) {
		this.actualView = v;
		hideSoftKeyboard(this.actualView);
		
		String username = this.txtEmailLogin.getText().toString().trim();
		
		// Empty fields or a malformed address show the invalid-login alert, and no request is
		// sent.
		if(!checkInputFormat() || !ConverterHelper.isValidEmail(username)){
			showGenericAlert(getString(R.string.uh_oh), getString(R.string.loginbase_invalid));
			return;
		}
		else{
			String password = this.txtPasswordLogin.getText().toString().trim();
			
			// Indeterminate and cancelable; cancelling hides the dialog but the reply is still
			// handled.
			this.pd = ProgressDialog.show(this, "",  SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, true);
			
			// The username is trimmed before it is sent, and the password is trimmed as well, so
			// spaces at either end are never sent.
			DataProvider.userLogin(handler, username, password);
		}
	}
	
	public void onLoginPressed(View v) {
		performAction(v);
	}

	/**
	 * On User logged In, continue to plan selection screen
	 */
	public void continueToSelectPlan(){
		SKDYPApplication.beginActivity(LoginBaseActivity.this, PlanSelectorActivity.intentWithContext(LoginBaseActivity.this));
	}
	
	/**
	 * On User logged In, continue to manage plan screen
	 */
	public void continueToManagePlan(){
		SKDYPApplication.beginActivityAndFinish(LoginBaseActivity.this, ManagePlanActivity.intentWithContext(LoginBaseActivity.this));
	}
	
	@Override
	public void onBackPressed(){
		// With the override the task is only moved back, so this screen stays for the user's return.
		if(overrideBackButton){
			moveTaskToBack(true);
		}
		else{
			super.onBackPressed();
		}
    }
	
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A reply that arrives while the screen is finishing is ignored, including the
			// dismissal of the progress dialog.
			if(!LoginBaseActivity.this.isFinishing()){
			
				LoginBaseActivity.this.pd.dismiss();
			
				if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) {
					
					AppModel model = AppModel.getInstance();
					try {
						// The reply's JSON text is read from the message bundle under
						// CallResult.MESSAGE_JSON; text that does not parse goes to the catch
						// block.
						JSONObject json = new JSONObject(msg.getData().getString(CallResult.MESSAGE_JSON));
						// The user is flagged logged in before the fields are read; if a required
						// field is missing, the flag is cleared again and the failure shown.
						model.setUserLoggedin(true);
						
						// getInt and getString throw JSONException when ProfileId, ProfileGUID or
						// LastUpdateTimestamp is missing, so these three are required while the
						// name fields are optional.
						int profileId = json.getInt("ProfileId");
						String profileGuid = json.getString("ProfileGUID");
						Date lastUpdateDate = ConverterHelper.dateFromJSONDate(json.getString("LastUpdateTimestamp"));
						model.getUserData().setProfileId(profileId);
						model.getUserData().setProfileGuid(profileGuid);
						
						// isNull is also true when the key is absent, so a missing or null name
						// leaves the stored value unchanged.
						if(!json.isNull("FirstName")){
							String firstName = json.optString("FirstName");
							model.getUserData().setFirstName(firstName);
						}
						if(!json.isNull("LastName")){
							String lastName = json.optString("LastName");
							model.getUserData().setLastName(lastName);
						}
						model.getUserData().setLastSyncDate(lastUpdateDate);
						// The saved email comes from the text field, not from the server reply.
						model.getUserData().setEmail(LoginBaseActivity.this.txtEmailLogin.getText().toString().trim());
						model.getUserData().save();
						
						FlurryAgent.setUserId(Integer.toString(profileId));						
						
						// A reply with a MealPlan object is synced into local data first, so plan
						// management opens with it; without one the user is sent to choose a plan.
						JSONObject planJson = json.optJSONObject("MealPlan");
						if(planJson != null){
							DataProvider.syncUserData(json);
							continueToManagePlan();
						}
						else{
							continueToSelectPlan();
						}
					} catch (JSONException e1) {
						model.setUserLoggedin(false);
						showGenericAlert(getString(R.string.hmm), getString(R.string.loginbase_unableconnect));
					}
				} else {
					int icon = android.R.drawable.ic_dialog_alert; 
					
					//Failed, so alert
		
					AlertDialog.Builder alertbox = new AlertDialog.Builder(actualView.getContext());
					alertbox.setIcon(icon);
					Bundle data = msg.getData();
					
					// A bundle without this key yields false, so such failures are shown as
					// invalid credentials rather than a connection problem.
					boolean connectivityIssue = data.getBoolean("connectivityIssue");
					
					if(!connectivityIssue){
						alertbox.setTitle(getString(R.string.uh_oh));
						alertbox.setMessage(getString(R.string.loginbase_invalid));
					}
					else{
						alertbox.setTitle(getString(R.string.hmm));
						alertbox.setMessage(getString(R.string.loginbase_unableconnect));
					}
					
					alertbox.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							dialog.cancel();
						}
					});
		
					alertbox.show();
				}
			}
		}
	};
	
	/**
	 * Not used by any code in this file; it opens plan management whether or not the result
	 * succeeded, and loads plan data only on success.
	 */
	Handler createPlanCompleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) {
				DataProvider.setupPlanData(msg.getData().getString(CallResult.MESSAGE_JSON));
			}
			continueToManagePlan();
		}
	};
	
	protected void showGenericAlert(String title, String message){
		int icon = android.R.drawable.ic_dialog_alert; 
		
		// Depends on actualView being set by performAction first.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(actualView.getContext());
		alertbox.setIcon(icon);
		alertbox.setTitle(title);
		alertbox.setMessage(message);
		
		alertbox.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				dialog.cancel();
			}
		});

		alertbox.show();
	}
	
	public void btnRegisterPressed(View v){
		SKDYPApplication.beginActivity(this, new Intent(this, RegisterActivity.class));   	
    }
    
    public void btnForgotPasswordPressed(View v){
    	SKDYPApplication.beginActivity(this, new Intent(this, ForgotPasswordActivity.class));
    	// Called right after the start request for the forgot-password screen, so the keyboard is
    	// shown for its email field.
    	showKeyboard();
    }
    
    public void btnTermsPressed(View v){
    	SKDYPApplication.beginActivity(this, TermsOfUseActivity.intentWithContext(LoginBaseActivity.this));
	}

}
