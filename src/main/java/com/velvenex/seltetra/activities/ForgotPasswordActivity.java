/*
 * Collects an email address and asks the server, through DataProvider.passwordRemind, to send a
 * password reminder. A text watcher rechecks the field on each edit, and the send button stays
 * disabled while the field is empty. performAction trims the address, shows a progress dialog and
 * passes the handler to DataProvider. The handler closes the dialog and shows either a
 * confirmation, whose Continue button ends the screen, or a failure alert that leaves the user
 * here to retry. Coming back to this screen after it was stopped sends the user to the login
 * screen instead.
 */
package com.velvenex.seltetra.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.seltetra.R;

public class ForgotPasswordActivity extends SKDYPBaseView {
	/**
	 * Resolved once, when the class loads, through the application-wide context rather than
	 * through this activity's resources.
	 */
	private static final String TITLE = SKDYPApplication.getAppContext().getResources().getString(R.string.forgot_password_app_name);
	private Button btn;
	private EditText txtEmailLoginForgotPass;
	/**
	 * Assigned only in performAction, so it holds the trimmed address of the last request sent.
	 */
	private String userEmail;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayoutWithCustomTitle(R.layout.activities_forgot_password_activity, TITLE);
        
        btn = (Button) findViewById(R.id.btnNewPassword);
        
        txtEmailLoginForgotPass = (EditText) findViewById(R.id.txtEmailForgotPass);
        txtEmailLoginForgotPass.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkForButtonEnable();
			}});
        
        showKeyboardHideImplicit();
        // Sets the starting state, so an empty field begins with a disabled button.
        checkForButtonEnable();
        
        TextView tv = (TextView) findViewById(R.id.tv_headerTitle);
        tv.setText(R.string.forgot_password_title);
    }
    
    @Override
	public void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop, so each visible period of the
		// screen is one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("view_forgotpassword");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

    protected void checkForButtonEnable() {
        // Only the length is checked, so input of "  " enables the button even though
        // performAction trims it to "" before sending.
        btn.setEnabled(txtEmailLoginForgotPass.getText().length() > 0);
    }
    
    @Override
	public void onBackPressed(){
		// The keyboard is hidden before super finishes the screen so it does not stay open over
		// the previous one.
		hideSoftKeyboard();
		super.onBackPressed();
    }
    
    @Override
	protected void onRestart(){
		super.onRestart();
	    // The login screen is built with the back override set, so pressing back there moves the
	    // task to the background instead of returning here.
	    SKDYPApplication.beginActivityAndFinish(this, LoginActivity.intentWithContextAndOverrideBackButton(this));
    }
    
    public void onEmailNewPass(View v){
    	// Public and View-taking, so a layout can bind the button to it directly; all the work is
    	// in performAction.
    	performAction(v);
    }    

	@Override
	public void performAction(View v) {
		hideSoftKeyboard();
		this.userEmail = txtEmailLoginForgotPass.getText().toString().trim();
		
		// The dialog is indeterminate and cancelable; cancelling it does not stop the request, so
		// the handler still runs when the reply arrives.
		this.pd = ProgressDialog.show(this, "",  SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, true);
		DataProvider.passwordRemind(handler, this.userEmail);
	}
	
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The progress dialog is closed before the finishing check, so it never outlives a
			// screen that is going away.
			ForgotPasswordActivity.this.pd.dismiss();
			// A reply that arrives after the user left the screen shows no dialog.
			if (ForgotPasswordActivity.this.isFinishing()) {
				return;
			}
			
			int icon = 0; 
	
			// Any other result code is handled as a failure by the else branch.
			if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) {
				icon = android.R.drawable.ic_dialog_alert;
				
				AlertDialog.Builder alertbox = new AlertDialog.Builder(ForgotPasswordActivity.this);			
				alertbox.setIcon(icon);
				alertbox.setTitle(R.string.forgot_passsent);
				
				alertbox.setMessage(R.string.forgot_passmessage);
				
				alertbox.setNegativeButton(R.string.continue_btn,  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						// Continue both closes the dialog and ends the screen, since the reminder
						// has been sent.
						SKDYPApplication.finishActivity(ForgotPasswordActivity.this);
					}
				});
	
				alertbox.show();
			} else { //Failed, so alert
				icon = android.R.drawable.ic_dialog_alert;
				AlertDialog.Builder alertbox = new AlertDialog.Builder(ForgotPasswordActivity.this);
				
				alertbox.setIcon(icon);
				alertbox.setTitle(getString(R.string.uh_oh));
				alertbox.setMessage(getString(R.string.forgot_password_email_msg));
				alertbox.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {		
						dialog.cancel();
					}
				});
	
				alertbox.show();					
			}
		}

	};
	
	private void hideSoftKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
	
	    // The email field's window token identifies the window whose keyboard is hidden; flag 0
	    // applies no extra condition.
	    imm.hideSoftInputFromWindow(txtEmailLoginForgotPass.getWindowToken(), 0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        hideSoftKeyboard();
		    // Back finishes the screen here, and the event is still passed to super afterwards.
		    SKDYPApplication.finishActivity(this);
	    }

        return super.onKeyDown(keyCode, event);
	}
}
