/*
 * Collects email, password and consent, and registers the user through DataProvider. On success it
 * saves the profile id, then either goes to plan selection or saves an already chosen plan before
 * opening plan management. Submit is enabled only while the terms box is checked and both fields
 * are non-empty. The registration reply and the plan-save reply arrive on two Handlers, each
 * dismissing the progress dialog pd shown before its request; a failed registration shows an alert
 * built from the reply bundle. Intent extras can prefill email and password and choose which login
 * screen the already-registered button opens.
 */
package com.velvenex.seltetra.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.seltetra.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends SKDYPBaseView {

	public static final String PASSWORD = "password";
	public static final String EMAIL = "email";
	public static final String SHOW_LOGIN = "showLogin";
	public static String clickableText;
	private boolean showLoginScreen = false;

	/**
	 * Resolved once, when the class loads, from the application context's resources.
	 */
	private static final String TITLE = SKDYPApplication.getAppContext().getResources().getString(R.string.register_signup);

	/**
	 * View that triggered the last submit; a failure alert is built on its context, so it is set
	 * before any request is sent.
	 */
	private View actualView;
	/**
	 * Trimmed email from the last submit, saved as the profile email on success.
	 */
	private String username;
	private String password;
	private CheckBox checkBoxTerms;
	private Button btn;
	private EditText emailText;
	private EditText passwordText;
	private EditText firstNameText;
	private EditText lastNameText;

	/**
	 * Created with no Looper argument, so it binds to the thread that constructs the activity and
	 * handles the registerUser reply there.
	 */
	private final Handler handler = new Handler() {
		@Override
			public void handleMessage(Message message) {
				//Stop ProgressDialog
				pd.dismiss();
			
				// On success the user is marked logged in, and the ProfileId from the JSON reply
				// is saved with the email. If parsing fails, the flow continues regardless.
				if (message.what == DataProvider.DATA_LOAD_SUCCEEDED) {
					AppModel model = AppModel.getInstance();
					model.setUserLoggedin(true);
					
					try {
						JSONObject msg = new JSONObject(message.getData().getString(CallResult.MESSAGE_JSON));						
						AppModel.getInstance().getUserData().setProfileId(msg.getInt("ProfileId"));
						AppModel.getInstance().getUserData().setEmail(username);
						AppModel.getInstance().getUserData().save();
						FlurryAgent.setUserId(Integer.toString(msg.getInt("ProfileId")));
					} catch (JSONException e) {
					//Allow starting the app for now
					}
					// With no plan yet, the user picks one. Otherwise the stored plan is sent, and
					// createPlanCompleteHandler dismisses the new dialog.
					if (model.getPlan() == null) {
						SKDYPApplication.beginActivity(RegisterActivity.this, PlanSelectorActivity.intentWithContext(RegisterActivity.this));
					} else{
						//Start ProgressDialog
						pd = ProgressDialog.show(RegisterActivity.this, "", "Saving plan", true, true);						
						DataProvider.createPlan(model.getPlan(), createPlanCompleteHandler);
					}
				} else {
					int icon = android.R.drawable.ic_dialog_alert;
					AlertDialog.Builder alertbox = new AlertDialog.Builder(
							actualView.getContext());
					alertbox.setIcon(icon);
					Bundle b = message.getData();
					// Connectivity failures get a fixed message. Other failures use MESSAGE_FAIL,
					// replaced by FriendlyDescription from the JSON when that key is present.
					boolean connectivityIssue = b.getBoolean("connectivityIssue");
					if (!connectivityIssue) {
						alertbox.setTitle(SKDYPApplication.getAppContext().getResources().getString(R.string.uh_oh));
						String messageString = null;
						if(b != null)
							messageString = b.getString(CallResult.MESSAGE_FAIL);
						else
							messageString = SKDYPApplication.getAppContext().getResources().getString(R.string.loginbase_invalid);
						try {
							// Stripping the brackets lets a one-element array such as [{...}]
							// parse as an object; if FriendlyDescription is absent, optString
							// keeps the earlier message.
							JSONObject msg = new JSONObject(message.getData().getString(CallResult.MESSAGE_JSON).replace("[", "").replace("]", ""));
							messageString = msg.optString("FriendlyDescription", messageString);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						alertbox.setMessage(messageString);
					} else {
						alertbox.setTitle(SKDYPApplication.getAppContext().getResources().getString(R.string.hmm));
						alertbox.setMessage(SKDYPApplication.getAppContext().getResources().getString(R.string.loginbase_unableconnect));
					}
					alertbox.setNegativeButton(SKDYPApplication.getAppContext().getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					alertbox.show();
				}
			}
		};
		
		/**
		 * On success the plan JSON is loaded through DataProvider and plan management replaces
		 * this activity; on failure only the dialog is dismissed.
		 */
		private Handler createPlanCompleteHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				pd.dismiss();
				if (message.what == DataProvider.DATA_LOAD_SUCCEEDED) {
					DataProvider.setupPlanData(message.getData().getString(CallResult.MESSAGE_JSON));
					SKDYPApplication.beginActivityAndFinish(RegisterActivity.this, ManagePlanActivity.intentWithContext(RegisterActivity.this));
				} 
			}
	};

	/**
	 * Empty prefill; the last flag makes btnAlreadyPressed choose LoginActivity over
	 * LoginHotActivity.
	 */
	public static Intent intentWithContext(Context context) {
		return intentWithContextAndValues(context, "", "", false);
	}

	public static Intent intentWithContextAndShowLoginScreen(Context context) {
		return intentWithContextAndValues(context, "", "", true);
	}
	
	public static Intent intentWithContextAndValues(Context context,
			String email, String password, boolean showLoginScreen) {
		// All three extras are always written, so onCreate finds them when started through these
		// factories.
		Bundle icicle = new Bundle();
		icicle.putString(EMAIL, email);
		icicle.putString(PASSWORD, password);
		icicle.putBoolean(SHOW_LOGIN, showLoginScreen);
		Intent intent = new Intent(context, RegisterActivity.class);
		intent.putExtras(icicle);
		return intent;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addLayoutWithCustomTitle(R.layout.activities_register_activity, TITLE);

		// Any edit to email or password re-checks whether Submit is enabled.
		TextWatcher changeWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				checkForButtonEnable();
			}
		};

		// Header title
		TextView tv_headerTitle = (TextView) this
				.findViewById(R.id.tv_headerTitle);
		tv_headerTitle.setText(R.string.register_title);

		// Header subtitle
		TextView tv_headerSubtitle = (TextView) this
				.findViewById(R.id.tv_headerSubtitle);
		tv_headerSubtitle.setVisibility(View.VISIBLE);
		tv_headerSubtitle.setText(R.string.register_subtitle);

		TextView tv_acceptTerms = (TextView) this
				.findViewById(R.id.tv_acceptTerms);
		// The string resource holds HTML markup, rendered as styled text by Html.fromHtml.
		tv_acceptTerms.setText(Html.fromHtml(getResources().getString(
				R.string.register_text_receive_email)));

		checkBoxTerms = (CheckBox) this.findViewById(R.id.cb_acceptTerms);
		checkBoxTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				checkForButtonEnable();
			}
		});

		btn = (Button) this.findViewById(R.id.btnSubmit);

		Bundle icicle = this.getIntent().getExtras();

		emailText = (EditText) this.findViewById(R.id.txtEmail);
		emailText.addTextChangedListener(changeWatcher);
		if (icicle != null) {
			emailText.setText(icicle.getString(EMAIL));
		}

		passwordText = (EditText) this.findViewById(R.id.txtPasswordRegister);
		passwordText.addTextChangedListener(changeWatcher);
		if (icicle != null) {
			passwordText.setText(icicle.getString(PASSWORD));
		}
		
		if (icicle != null) {
			// showLoginScreen stays false when no extras arrive.
			showLoginScreen = icicle.getBoolean(SHOW_LOGIN);
		}
	}

	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("view_register");
	}
	
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	private void checkForButtonEnable() {
		// Field lengths are checked before trimming, so a lone space still counts as filled.
		btn.setEnabled(
				checkBoxTerms.isChecked() &&
				emailText.getText().length() > 0 &&
				passwordText.getText().length() > 0);
	}

	public void btnTermsPressed(View v) {
		SKDYPApplication.beginActivity(this,
				TermsOfUseActivity.intentWithContext(this));
	}

	public void btnRegisterLaterPressed(View v) {
		hideSoftKeyboard(v);
		SKDYPApplication.beginActivity(this, LoginActivity.intentWithContextAndOverrideBackButton(this));
	}

	public void btnAlreadyPressed(View v) {
	    // The intent flag selects LoginHotActivity, called with false, or LoginActivity.
	    SKDYPApplication.beginActivity(this, showLoginScreen ? LoginHotActivity.intentWithContext(this, false) : LoginActivity.intentWithContext(this));
	}

	@Override
	public void performAction(View view) {

		// Kept for the failure alert in handler.
		actualView = view;

		hideSoftKeyboard(view);
	
		int icon = android.R.drawable.ic_dialog_alert;
		AlertDialog.Builder alertbox = new AlertDialog.Builder(
				view.getContext());
		alertbox.setIcon(icon);

		// Email field
		username = ((EditText) findViewById(R.id.txtEmail)).getText().toString().trim();

		// Password field
		password = ((EditText) findViewById(R.id.txtPasswordRegister)).getText()
				.toString().trim();

		// If cb_receiveEmail is absent from the layout, the subscription flag is sent as false.
		CheckBox subscribe = (CheckBox) this
				.findViewById(R.id.cb_receiveEmail);
		// Need to verify that 'username' is valid email
		if (ConverterHelper.isValidEmail(username)) {
			pd = ProgressDialog.show(RegisterActivity.this, "",
					getString(R.string.personalize_saving), true, true);
			DataProvider.registerUser(
					handler,
					username,
					username,
					username,
					password,
					subscribe != null ? subscribe.isChecked() : false);

		} else {
			alertbox.setTitle(SKDYPApplication.getAppContext().getResources().getString(R.string.uh_oh));
			alertbox.setMessage(SKDYPApplication.getAppContext().getResources().getString(R.string.loginbase_invalid));
			alertbox.setNegativeButton(
					SKDYPApplication.getAppContext().getResources().getString(R.string.ok), null);
			alertbox.show();
		}
	}
	
	/**
	 * Layout click entry point that delegates to performAction.
	 */
	public void btnSubmitPressed(View view) {
		performAction(view);
	}
}
