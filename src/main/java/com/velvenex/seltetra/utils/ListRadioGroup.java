/*
 * Keeps an ordered list of radio buttons and makes them act as one exclusive choice. onClick
 * unchecks every other button, and set checks the button at a list position and unchecks the rest.
 */
package com.velvenex.seltetra.utils;

import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Iterator;

public class ListRadioGroup {
	private ArrayList<RadioButton> buttonArray;

	public ListRadioGroup() {
		buttonArray = new ArrayList<RadioButton>();
	}

	// This will be your radio option
	public void add(RadioButton rb) {
		buttonArray.add(rb);
	}

	/**
	 * Buttons are compared by identity. The clicked button is left as it is, so its own checked
	 * state is not changed here.
	 */
	public void onClick(RadioButton rb) {
		Iterator<RadioButton> itr = buttonArray.iterator();
		while (itr.hasNext()) {
			RadioButton rb2 = itr.next();
			if (rb2 != rb) {
				rb2.setChecked(false);
			}
		}
	}

	public void clear() {
		buttonArray.clear();
	}

	// Use to preset a selected button before showing it
	public void set(int index) {
		// An index outside 0 to size minus 1 matches no button, so every button ends up unchecked.
		int c = 0;
		for (RadioButton rb : buttonArray) {
			if (c == index)
				rb.setChecked(true);
			else
				rb.setChecked(false);
			c++;
		}
	}

	public ArrayList<RadioButton> getButtonArray() {
		return buttonArray;
	}
}
