package com.velvenex.seltetra.utils;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span that forwards clicks to a listener without the view; see
 * ConverterHelper.clickify.
 */
public class ClickSpan extends ClickableSpan {

	public interface OnClickListener {
		void onClick();
	}

	private final OnClickListener listener;

	public ClickSpan(OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View widget) {
		// A null listener leaves the span clickable but doing nothing. The clicked view is never
		// passed on.
		if (listener != null) {
			listener.onClick();
		}
	}
}
