package com.velvenex.seltetra.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.velvenex.seltetra.activities.LoginHotActivity;
import com.velvenex.seltetra.activities.RegisterActivity;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.seltetra.R;

/**
 * Asks a signed-out user to sign in or register before the plan is created; both screens create
 * the plan held in AppModel once the account is known. The context must be an Activity.
 */
public class LoginDialog extends Dialog {

	public LoginDialog(final Context context) {
		// Both buttons cast the context to Activity. Any other context throws ClassCastException
		// on a tap.
		super(context);
		setTitle(R.string.login_dialog_title);
		setContentView(R.layout.login_dialog);

		findViewById(R.id.bt_signIn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is dismissed before the next screen starts, so it is gone when the
				// user comes back.
				dismiss();
				SKDYPApplication.beginActivity((Activity) context, LoginHotActivity.intentWithContext(context, false));
			}
		});

		findViewById(R.id.bt_register).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				SKDYPApplication.beginActivity((Activity) context, RegisterActivity.intentWithContextAndShowLoginScreen(context));
			}
		});
	}
}
