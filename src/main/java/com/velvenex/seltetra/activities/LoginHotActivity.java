/*
 * Signs an existing user in by email and password, then creates the current plan on the server.
 * performAction checks both fields, shows a progress dialog and passes loginHandler to
 * DataProvider.userLogin. loginHandler dismisses that dialog and, on success, stores the returned
 * profile id and the typed email in the shared AppModel, marks the user logged in, and starts plan
 * creation behind a second progress dialog. Both text fields share one watcher that keeps the
 * login button's enabled state current, and the password field's editor action is routed to this
 * activity.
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

public class LoginHotActivity extends LoginBaseActivity implements TextView.OnEditorActionListener {
    /**
     * The flag travels as an extra and is read back in onCreate.
     */
    public static Intent intentWithContext(Context context, boolean overrideBackButton) {
        Intent intent = new Intent(context, LoginHotActivity.class);
        intent.putExtra(OVERRIDE_BACK, overrideBackButton);
        return intent;
    }

    /**
     * Shortcut for a launch whose back button is overridden.
     */
    public	static Intent intentWithContextAndOverrideBackButton(Context context) {
        return intentWithContext(context, true);
    }

    public  void btnRegisterPressed(View view) {
        SKDYPApplication.beginActivity(this, RegisterActivity.intentWithContextAndShowLoginScreen(this));
    }

    public void performAction(View view) {
        // The view is kept because the failure branch of loginHandler builds its alert from
        // actualView's context.
        actualView = view;
        hideSoftKeyboard(actualView);

        String username = txtEmailLogin.getText().toString().trim();
        if (checkInputFormat() && ConverterHelper.isValidEmail(username)) {
            String password = txtPasswordLogin.getText().toString().trim();
            // The dialog is cancelable; loginHandler dismisses it as its first step for every
            // result message.
            pd = ProgressDialog.show(this, "", SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, true);
            DataProvider.userLogin(loginHandler, username, password);
        } else {
            showGenericAlert(getString(R.string.uh_oh), getString(R.string.loginbase_invalid));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayoutWithCustomTitle(R.layout.activities_login_hot_activity, getResources().getString(R.string.sign_in));
        TextView header = (TextView) findViewById(R.id.tv_headerTitle);
        header.setText(Html.fromHtml(getString(R.string.login_hot_title)));

        Bundle extras = getIntent().getExtras();
        // A launch with no extras bundle leaves overrideBackButton false.
        overrideBackButton = extras != null ? extras.getBoolean(OVERRIDE_BACK) : false;

        txtEmailLogin      = (EditText) findViewById(R.id.txtEmailLogin);
        txtPasswordLogin   = (EditText) findViewById(R.id.txtPasswordLogin);
        btn                = (Button) findViewById(R.id.btnLogin);

        TextWatcher changeWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s)                                             {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after)       {}
            // Any edit in either field rechecks whether the login button may be enabled.
            public void onTextChanged(    CharSequence s, int start, int before, int count)      { checkForButtonEnable(); }
        };

        txtEmailLogin.addTextChangedListener(changeWatcher);
        txtPasswordLogin.addTextChangedListener(changeWatcher);
        txtPasswordLogin.setOnEditorActionListener(this);
    }

    public  void btnTermsPressed(View view) {
        SKDYPApplication.beginActivity(this, TermsOfUseActivity.intentWithContext(this));
    }

    private final Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pd.dismiss();

            if (msg.what == DataProvider.DATA_LOAD_SUCCEEDED) {
                AppModel model = AppModel.getInstance();
                try {
                    // If the response lacks valid JSON or a ProfileId, the user data is not saved,
                    // the user is not marked logged in, and no plan is created.
                    JSONObject data = new JSONObject(msg.getData().getString(CallResult.MESSAGE_JSON));
                    model.getUserData().setProfileId(data.getInt("ProfileId"));
                    model.getUserData().setEmail(txtEmailLogin.getText().toString().trim());
                    model.getUserData().save();
                    model.setUserLoggedin(true);

                    // The profile id is read a second time from the same JSON for the analytics
                    // user id; this is only reached once setProfileId has succeeded.
                    FlurryAgent.setUserId(Integer.toString(data.getInt("ProfileId")));
                }
                catch (JSONException e) {
                    showGenericAlert(getString(R.string.hmm), getString(R.string.loginbase_unableconnect));
                    return;
                }

                // A fresh progress dialog covers plan creation, since the login dialog was
                // dismissed at the top of this method.
                pd = ProgressDialog.show(LoginHotActivity.this, "",SKDYPApplication.getAppContext().getResources().getString(R.string.please_wait), true, true);

                // Plan creation starts only after the profile id is saved and the user is marked
                // logged in.
                DataProvider.createPlan(model.getPlan(), createPlanCompleteHandler);
            }
            else {
                int icon = android.R.drawable.ic_dialog_alert;
                AlertDialog.Builder alertbox = new AlertDialog.Builder(actualView.getContext());
                alertbox.setIcon(icon);

                // A missing connectivityIssue key reads as false, so any failure not flagged as a
                // connection problem is reported as invalid credentials.
                boolean connectivityIssue = msg.getData().getBoolean("connectivityIssue");
                if (!connectivityIssue) {
                    alertbox.setTitle(getString(R.string.uh_oh));
                    alertbox.setMessage(getString(R.string.loginbase_invalid));
                }
                else {
                    alertbox.setTitle(getString(R.string.hmm));
                    alertbox.setMessage(getString(R.string.loginbase_unableconnect));
                }

                alertbox.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alertbox.show();
            }
        }
    };
}
