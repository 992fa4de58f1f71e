/*
 * Shows the terms page in a WebView under the shared custom title bar. onCreate sets up the layout
 * and calls loadWebView. That method ties a waiting icon to page progress, keeps links inside the
 * view, enables JavaScript and zoom, and loads the terms URL.
 */
package com.velvenex.seltetra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.models.AppModel;
import com.seltetra.R;

public class TermsOfUseActivity extends SKDYPBaseView {

	/**
	 * Both constants are read once, when the class is initialized. A terms URL set in AppModel
	 * after that point is not picked up, and the application context must already exist when this
	 * class is first touched.
	 */
	private static final String TITLE =	SKDYPApplication.getAppContext().getResources().getString(R.string.login_text_privacy);
    private static final String URL = AppModel.getInstance().getTermsUrl();
	
	public static Intent intentWithContext(Context ctx) {
		return new Intent(ctx, TermsOfUseActivity.class);
	}	
	
	//============================================
	// LIFE CYCLE
	//============================================
	
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		addLayoutWithCustomTitle(R.layout.activities_terms_of_use_activity, TITLE);
		loadWebView();
    }

	//============================================
	// loadWebView()
	// brief desc.  - load/execute requested url
	//============================================
	
	public void loadWebView() {
		// show data is loading icon
		findViewById(R.id.waitingIcon).setVisibility(View.VISIBLE);
		// find webview in layout
		WebView browser = (WebView) findViewById(R.id.browser);
		browser.requestFocus(View.FOCUS_DOWN);
		// assign webview client helper
		browser.setWebChromeClient(new WebChromeClient() {
			// Progress reaching 100 is the only thing that hides the icon; an error leaves it
			// showing.
			public void onProgressChanged(WebView view, int progress) {

			if (progress == 100) {
				// hide waiting icon
				findViewById(R.id.waitingIcon).setVisibility(View.INVISIBLE);
			}
			}
		});
		browser.setWebViewClient(new WebViewClient() {
			// on webview errors:
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			}

			// on webview page finished:
			public void onPageFinished(WebView view, String url) {

			}

			// decide override url loading:
			@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading in the same view and returning true keeps navigation inside this screen
				// instead of handing the link to another app. The icon reappears until the new
				// page reaches 100.
				view.loadUrl(url);

				// show waiting icon
				findViewById(R.id.waitingIcon).setVisibility(View.VISIBLE);

				return true;
				}

		});

		WebSettings s = browser.getSettings();
		s.setBuiltInZoomControls(true);
		s.setSupportZoom(true);
		s.setJavaScriptEnabled(true);
		// Overview mode together with a wide viewport scales the page to fit the screen width when
		// it first loads.
		s.setLoadWithOverviewMode(true);
		s.setUseWideViewPort(true);

		browser.loadUrl(URL);
	}
}
