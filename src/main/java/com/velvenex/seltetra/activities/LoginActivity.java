/*
 * Login screen that wires the shared login logic of LoginBaseActivity to its own layout. The
 * intent factories decide whether back leaves the app in the background or closes the screen, and
 * onCreate reads that choice from the extras. One text watcher on both fields re-evaluates the
 * login button after each edit. The manage-plan button opens plan selection without logging in.
 */
package com.velvenex.seltetra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.seltetra.R;

public class LoginActivity extends LoginBaseActivity implements TextView.OnEditorActionListener { 
    
    public static Intent intentWithContext(Context context){
    	Intent i = new Intent(context, LoginActivity.class);
    	// Plain launch: back behaves normally and closes the screen.
    	i.putExtra(OVERRIDE_BACK, false);
		return i;
    }
    
    public static Intent intentWithContext(Context context,boolean override){
    	Intent i = new Intent(context, LoginActivity.class);
    	i.putExtra(OVERRIDE_BACK, override);
		return i;
    }
    
    public static Intent intentWithContextAndOverrideBackButton(Context context){
    	// Used when the login screen replaces another one, for example on return to the
    	// forgot-password screen, so back cannot reveal a screen that is already gone.
    	return intentWithContext(context, true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayoutWithCustomTitle(R.layout.activities_login_activity, getResources().getString(R.string.login_title_bar));
        
        TextView tv = (TextView) findViewById(R.id.tv_headerTitle);
        // The header string is parsed as HTML, so markup in the resource is rendered as styled
        // text.
        tv.setText(Html.fromHtml(getString(R.string.login_title)));
        
        Bundle extras = getIntent().getExtras();
		
		// A launch without extras leaves the override off.
		overrideBackButton = (extras != null) ? extras.getBoolean(OVERRIDE_BACK) : false;
        
        this.txtEmailLogin = (EditText) findViewById(R.id.txtEmailLogin); 
        this.txtPasswordLogin = (EditText) findViewById(R.id.txtPasswordLogin);
        this.btn = (Button) findViewById(R.id.btnLogin);
		
        // A single watcher is shared by both fields, since either edit can change whether both are
        // filled.
        TextWatcher changeWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkForButtonEnable();
			}
        };
        this.txtEmailLogin.addTextChangedListener(changeWatcher);
        this.txtPasswordLogin.addTextChangedListener(changeWatcher);
        // The password field's keyboard action is reported to this activity.
        this.txtPasswordLogin.setOnEditorActionListener(this);
		
        Button btnToManagePlan = (Button) findViewById(R.id.btnManagePlan);
        btnToManagePlan.setOnClickListener(new Button.OnClickListener() {

		public void onClick(View v) {
			SKDYPApplication.beginActivity(LoginActivity.this, PlanSelectorActivity.intentWithContext(LoginActivity.this));
	    }
	});
        
        // Sets the starting state, so empty fields begin with the login button disabled.
        checkForButtonEnable();
    }
    
    @Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("view_login");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onBackPressed(){
		if(overrideBackButton){
			// With the override, the whole task goes to the background and this screen stays open
			// for the user's return.
			moveTaskToBack(true);
		}
		else{
			super.onBackPressed();
		}
    }
}
