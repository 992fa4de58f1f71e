package com.velvenex.seltetra.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 
 * @class ActivityWithProgressDialog:
 * 
 *        Base activity holding the progress dialog that subclasses show while they wait for the
 *        service.
 */
public class ActivityWithProgressDialog extends Activity {

	/**
	 * Null until a subclass shows a dialog and assigns it here.
	 */
	protected ProgressDialog pd;
}
