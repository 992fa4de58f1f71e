package com.velvenex.seltetra.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.widget.TextView;

import com.velvenex.seltetra.models.enums.Step;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * @class ConverterHelper:
 * 
 *        Static helpers for dates (service formats and day arithmetic), the weight rules of the
 *        plans, and a few view conveniences.
 *
 *        Date formats: dates the app sends, and the step answers it stores, are "MM/dd/yyyy"
 *        (dateStringFromDate), read back by dateFromWebDate, which also reads the plan's
 *        StartDate and EndDate. JSON dates from the service are "/Date(ms)/" or
 *        "/Date(ms-0500)/" (ms since the epoch, optional UTC offset of the sender).
 *
 *        Weight rules (weight in lbs, height in inches, BMI = 703 * lbs / in^2): a weight is
 *        valid for a height while its BMI is at least MIN_BMI; a target loss may be at most the
 *        pounds above that weight and at most one tenth of the body weight; weight is lost at
 *        LBS_PER_WEEK.
 */
public class ConverterHelper {

	/**
	 * The lowest healthy BMI. Both weightToAchieveBmi and areValidWeightAndHeight use it.
	 */
	private static final float MIN_BMI = 18.5f;

	private static final float LBS_PER_WEEK = 2f;

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static final String WEB_DATE_FORMAT = "MM/dd/yyyy";

	/**
	 * Group 1 is the milliseconds, which are negative for instants before 1970. Group 2 is the
	 * optional "+hhmm" or "-hhmm" offset. Callers use find(), so text around the date is allowed.
	 */
	private static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

	/**
	 * Sets the time of day to 00:00:00.000; the same calendar is changed and returned.
	 */
	public static Calendar setDateToMidnight(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public static String dateStringFromDate(Date date) {
		// A new SimpleDateFormat is made on each call because instances are not thread-safe. It
		// formats in the default time zone.
		return new SimpleDateFormat(WEB_DATE_FORMAT).format(date);
	}

	/**
	 * Reads "MM/dd/yyyy" (the form dateStringFromDate writes); null when it does not parse.
	 */
	public static Date dateFromWebDate(String dateString) {
		return parse(dateString, WEB_DATE_FORMAT);
	}

	/**
	 * Reads "MMMM d, y", e.g. "March 5, 2012", as HomeActivity formats it for LoadingActivity.
	 */
	public static Date dateFromString(String dateString) {
		return parse(dateString, "MMMM d, y");
	}

	private static Date parse(String dateString, String format) {
		if (dateString == null) {
			return null;
		}
		try {
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing. It reads in the default time zone.
			return new SimpleDateFormat(format).parse(dateString);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The instant of a JSON date such as "/Date(1234567890000-0500)/"; the offset does not change
	 * it. Null when the string holds no JSON date.
	 */
	public static Date dateFromJSONDate(String jsonDate) {
		// Null is read as empty text, so it gives null instead of throwing.
		Matcher m = JSON_DATE.matcher(jsonDate == null ? "" : jsonDate);
		return m.find() ? new Date(Long.parseLong(m.group(1))) : null;
	}

	/**
	 * A JSON date of the service's day records (journals, feed): the wall-clock time it had at
	 * the sender's offset, taken as local time, so a day stays the same calendar day here. Without
	 * an offset it is the instant. Null when the string holds no JSON date.
	 */
	public static Date dateFromServerDate(String serverDate) {
		Matcher m = JSON_DATE.matcher(serverDate == null ? "" : serverDate);
		if (!m.find()) {
			return null;
		}
		long millis = Long.parseLong(m.group(1));
		String offset = m.group(2);
		if (offset != null) {
			// "-0500" gives 5 * 60 + 0 = 300 minutes. substring(3) is the minutes part.
			int minutes = Integer.parseInt(offset.substring(1, 3)) * 60 + Integer.parseInt(offset.substring(3));
			// This is the sender's wall-clock time written as if it were UTC. For example, 05:00
			// UTC with "-0500" gives 00:00.
			long wallClock = millis + (offset.charAt(0) == '-' ? -minutes : minutes) * 60000L;
			// Subtracting the local offset makes the local clock show that wall time. With a local
			// offset of +0100, 00:00 becomes 23:00 UTC of the previous day, which is 00:00 local.
			millis = wallClock - TimeZone.getDefault().getOffset(wallClock);
		}
		return new Date(millis);
	}

	/**
	 * Calendar days from start to end (negative when end is earlier), times of day ignored.
	 */
	public static long daysBetween(Calendar startDate, Calendar endDate) {
		// The calendars are cloned because setDateToMidnight changes its argument in place.
		Calendar start = setDateToMidnight((Calendar) startDate.clone());
		Calendar end = setDateToMidnight((Calendar) endDate.clone());
		// Rounded so a daylight saving change between the two does not lose a day.
		return Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / (double) DAY_MILLIS);
	}

	/**
	 * Age in whole years today.
	 */
	public static int getAge(Date birthDate) {
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthDate);
		Calendar today = Calendar.getInstance();
		// Born 10 March 2000 and today 9 March 2020: 20 years, less one because the birthday has
		// not come yet, gives 19.
		int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		int todayMonth = today.get(Calendar.MONTH), birthMonth = birth.get(Calendar.MONTH);
		if (todayMonth < birthMonth
				|| (todayMonth == birthMonth && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * The lowest weight in lbs that still has a healthy BMI for the height in inches.
	 */
	public static float weightToAchieveBmi(int height) {
		// For 70 in: 18.5 * 4900 / 703 is about 128.9 lbs.
		return MIN_BMI * height * height / 703f;
	}

	/**
	 * True when the weight has at least a healthy BMI for the height.
	 */
	public static boolean areValidWeightAndHeight(float weight, int height) {
		// Without the height check, a height of 0 would give a minimum of 0 lbs and pass any
		// weight.
		return height > 0 && weight >= weightToAchieveBmi(height);
	}

	public static float oneTenthOfWeight(int weight) {
		return weight / 10f;
	}

	/**
	 * The largest whole target loss in lbs that keeps a healthy BMI and stays below one tenth of
	 * the weight; 0 or less when none.
	 */
	public static int validRangeForWeightLoss(int weight, int height) {
		// For 140 lbs at 70 in: min(140 - 128.9, 14) = 11.1, floored to 11. When the weight is
		// below the healthy minimum, the result is negative.
		return (int) Math.floor(Math.min(weight - weightToAchieveBmi(height), oneTenthOfWeight(weight)));
	}

	/**
	 * Days needed to lose the weight in lbs at LBS_PER_WEEK.
	 */
	public static int getNumberOfDaysToLoseWeight(int weightLoss) {
		// ceil keeps the rate at or under LBS_PER_WEEK. For 5 lbs: 35 / 2 = 17.5, giving 18 days.
		return (int) Math.ceil(weightLoss * 7 / LBS_PER_WEEK);
	}

	/**
	 * The lbs lost in that many days at LBS_PER_WEEK.
	 */
	public static float calculateTargetWeightLoss(int days) {
		// 14 days gives 14 * 2 / 7 = 4 lbs.
		return days * LBS_PER_WEEK / 7;
	}

	/**
	 * The last day whose target loss (calculateTargetWeightLoss of the days from today) stays
	 * below oneTenth and within weightLossToAchieveBmi, at midnight.
	 */
	public static Date dateToSatisfyBothBmiAndWeightLoss(int oneTenth, float weightLossToAchieveBmi) {
		int days = 0;
		// Each day adds 2/7 lb. With oneTenth 20, the loop stops when days + 1 = 70 gives exactly
		// 20, so days is 69. A oneTenth of 0 or less, or a negative BMI loss, gives today.
		while (calculateTargetWeightLoss(days + 1) < oneTenth && calculateTargetWeightLoss(days + 1) <= weightLossToAchieveBmi) {
			days++;
		}
		Calendar cal = setDateToMidnight(Calendar.getInstance());
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	/**
	 * The steps among the choices, in order (compound steps hold their substeps as choices).
	 */
	public static ArrayList<Step> asListOfSteps(List<Object> choices) {
		ArrayList<Step> steps = new ArrayList<Step>();
		for (Object choice : choices) {
			if (choice instanceof Step) {
				steps.add((Step) choice);
			}
		}
		return steps;
	}

	/**
	 * Choices in display order: events by their numeric id (the service's order), the others
	 * (gender) alphabetically by the shown text.
	 */
	public static List<Map.Entry<String, String>> getSortedChoices(HashMap<String, String> choices, final Step step) {
		List<Map.Entry<String, String>> sorted = new ArrayList<Map.Entry<String, String>>(choices.entrySet());
		Collections.sort(sorted, new Comparator<Map.Entry<String, String>>() {
			public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
				if (step == Step.EVENT) {
					// Event keys must be decimal integers, or Integer.valueOf throws
					// NumberFormatException while sorting.
					return Integer.valueOf(a.getKey()).compareTo(Integer.valueOf(b.getKey()));
				}
				return a.getValue().compareToIgnoreCase(b.getValue());
			}
		});
		return sorted;
	}

	/**
	 * Makes the first occurrence of clickableText in the view's text a link that calls the
	 * listener; nothing happens when the text does not contain it.
	 */
	public static void clickify(TextView view, String clickableText, ClickSpan.OnClickListener listener) {
		CharSequence text = view.getText();
		int start = text.toString().indexOf(clickableText);
		if (start == -1) {
			return;
		}
		// A text that is already Spannable is changed in place. Any other text is copied into a
		// SpannableString.
		Spannable spannable = text instanceof Spannable ? (Spannable) text : SpannableString.valueOf(text);
		spannable.setSpan(new ClickSpan(listener), start, start + clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// setText is needed so the view shows the span when the text was copied.
		view.setText(spannable);
		// Without LinkMovementMethod the span never receives taps.
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
