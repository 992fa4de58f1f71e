/*
 * Gives screens shared helpers: a window setup that installs a custom title bar ahead of the
 * content, delayed soft-keyboard showing through posted runnables, keyboard hiding by window
 * token, and a 32-bit window pixel format once attached. The show helpers post their runnables 200
 * ms ahead, so the keyboard targets whichever view holds focus when the runnable runs, not when
 * the helper was called.
 */
package com.velvenex.seltetra.activities;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velvenex.seltetra.utils.ActivityWithProgressDialog;
import com.velvenex.seltetra.views.KeyboardInterceptLayout;
import com.seltetra.R;

public class SKDYPBaseView extends ActivityWithProgressDialog implements TextView.OnEditorActionListener {

    protected void addLayoutWithCustomTitle(int layout, String title) {
        // The custom title feature has to be requested before setContentView, because the platform
        // rejects feature requests once content is set, so these two steps cannot be swapped.
        boolean iscustomTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(layout);
        if (iscustomTitleSupported)
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

        TextView tv = (TextView)findViewById(R.id.lblScreenTitle);

        // A null title leaves whatever text the title bar layout already holds.
        if (title != null)
            tv.setText(title);
    }

    protected void showKeyboard() {
        // The Handler binds to the calling thread's looper, so the runnable runs on that same
        // thread about 200 ms later.
        new Handler().postDelayed(kbrdShowRunnable, 200);
    }

    protected final Runnable kbrdShowRunnable = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(getCurrentFocus(), 0);
        }
    };

    protected void showKeyboardHideImplicit() {
        new Handler().postDelayed(kbrdShowRunnableHideImplicit, 200);
    }

    private final Runnable kbrdShowRunnableHideImplicit = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            //force keyboard, then keep it there
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            // The toggle forces the keyboard up, the show request then ties it to the focused
            // view, and this screen is handed to KeyboardInterceptLayout.
            imm.showSoftInput(getCurrentFocus(), 0);
            KeyboardInterceptLayout.setSearchActivity(SKDYPBaseView.this);
        }
    };

    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was shown, unlike hideKeyboardIfImplicit.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void hideKeyboardIfImplicit(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only if it was shown implicitly.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void performAction(View view) {
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning false marks the editor action as not consumed, so the platform's default
        // handling still runs unless a subclass overrides this.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }
}
