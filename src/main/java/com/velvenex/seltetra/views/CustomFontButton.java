/*
 * A Button whose typeface can be chosen by name, either through the CustomFontView styleable's
 * fontName attribute in XML or by calling setCustomFont later. Constructors that receive an
 * AttributeSet run loadAttributes, which passes the attribute's string to setCustomFont.
 * setCustomFont then looks the Typeface up in SKDYPApplication.
 */
package com.velvenex.seltetra.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.seltetra.R;

public class CustomFontButton extends Button{

	/**
	 * Built from code with no attributes, the button keeps its default typeface until
	 * setCustomFont is called.
	 */
	public CustomFontButton(Context context) {
		super(context);
	}
	public CustomFontButton(Context context, AttributeSet attrs){
		super(context, attrs);
        loadAttributes(context, attrs);
	}
	public CustomFontButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
        loadAttributes(context, attrs);
	}

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontView);        
        // Only attributes present in the set are walked, so a missing fontName leaves the default
        // typeface.
        for(int i = 0, iMax = a.getIndexCount(); i<iMax; i++){
            int attr = a.getIndex(i);
            switch(attr)
            {
                // font name attribute
                case R.styleable.CustomFontView_fontName:
                    setCustomFont(context, a.getString(attr));
                break;
            }
        }
        a.recycle();
    }

	/**
	 * Returns false when no Typeface comes back for the name, and the current typeface stays; ctx
	 * is not read.
	 */
	public boolean setCustomFont(Context ctx, String fontName) {
		boolean result = true;
	    Typeface tf = SKDYPApplication.getTypeFace(fontName);
		if(tf != null)
			setTypeface(tf);
		else
			result = false;
		return result;
	}
	
	
	
}
