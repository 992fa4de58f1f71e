/*
 * Keeps one setup step's answer in two forms: the stored string `answer` and the parsed
 * `actualAnswer`, converting between them by the `Step` whose ordinal equals `stepId`.
 * `getStringValue` parses the string into `actualAnswer` only when it is still null, and returns
 * display text. `setActualValue` goes the other way through `actualAnswerToStringAnswer` and then
 * saves the row. Choice lists come from `AppModel` by answer type, and scratch copies are separate
 * rows flagged by `isScratch`.
 */
package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.enums.AnswerType;
import com.velvenex.seltetra.models.enums.MealType;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;
import com.seltetra.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * A user's answer to a setup step, stored in the Answer table.
 */
public class Answer extends DatabaseEntry {

    public static String TABLE_NAME = "Answer";

    /**
     * Maps each column name to its SQL type, built in an anonymous `HashMap` initializer.
     */
    public static final HashMap<String, String> COLUMNS = new HashMap<String, String>() {{
        put("stepId","INTEGER");
        put("answer","varchar(255)");
        put("header","varchar(255)");
        put("answerType","INTEGER");
        put("choices","varchar(100)");
        put("isScratch", "INTEGER");
    }};

    private final int stepId;
    private final String header;
    private String answer;
    /**
     * The parsed value. It is a `Date` for start, event and birth dates, an `Integer` for the
     * weights and height, a `String` for gender and event, an `ActivityType` for activity level
     * and a `MealType` for meal type. Null means unanswered, which is what `isAnswered` checks.
     */
    private Object actualAnswer;
    private final AnswerType answerType;
    private HashMap<String, String> choicesMap;
    private Object[] choicesArray;
    /**
     * Row id, 0 until the first save. `save` sends `"id"` only when it is nonzero and stores the
     * id the helper returns.
     */
    private long uuid;
    private boolean isScratch;

    public Answer(int stepId, String header, AnswerType answerType, HashMap<String, String> choices) {
        this.stepId = stepId;
        this.header = header;
        this.answer = null;
        this.answerType = answerType;
        this.choicesMap = choices;
    }

    public Answer(int stepId, String header, AnswerType answerType) {
        this.stepId = stepId;
        this.header = header;
        this.answer = null;
        this.answerType = answerType;
    }

    /**
     * Unlike the map constructor, this one calls `populateChoicesMap`, so the map is null unless
     * the type is `ACTIVITY`, `EVENT` or `GENDER`.
     */
    public Answer(int stepId, String header, AnswerType answerType, Object[] choices) {
        this.stepId = stepId;
        this.header = header;
        this.answer = null;
        this.answerType = answerType;
        this.choicesArray = choices;
        populateChoicesMap(this);
    }

    public Answer(Cursor c) {
        this(c, true);
    }

    public int getStepId() {
        return stepId;
    }

    /**
     * `getStringValue` runs before `answerType` is assigned; it reads only `stepId` and `answer`,
     * and it fills `actualAnswer` so `isAnswered` reflects the stored row. `answerType` is looked
     * up by stored ordinal, so the enum order must match the saved data.
     */
    public Answer(Cursor c, boolean closeCursor) {
        int colId = c.getColumnIndexOrThrow("id");
        this.uuid = c.getInt(colId);
        this.stepId = c.getInt(c.getColumnIndexOrThrow("stepId"));
        this.header = c.getString(c.getColumnIndexOrThrow("header"));
        this.answer = c.getString(c.getColumnIndexOrThrow("answer"));
        getStringValue();
        this.answerType = AnswerType.values()[c.getInt(c.getColumnIndexOrThrow("answerType"))];
        // Meal-type answers offer every `MealType` value as their choices.
        if (answerType == AnswerType.MEAL_TYPE) {
            choicesArray = MealType.values();
        }
        this.isScratch = c.getInt(c.getColumnIndexOrThrow("isScratch")) > 0;
        // With closeCursor true this constructor closes the cursor, so callers must not read from it
        // afterwards; pass false to keep it open for iteration.
        if (closeCursor) {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        populateChoicesMap(this);
    }

    /**
     * Clears the map first, so every other answer type ends with a null map.
     */
    private static void populateChoicesMap(Answer a) {
        a.choicesMap = null;
        if (a.answerType == AnswerType.ACTIVITY) {
            a.choicesMap =  AppModel.getInstance().getPalTypes();
        } else if (a.answerType == AnswerType.EVENT) {
            a.choicesMap =  AppModel.getInstance().getEventTypes();
        } else if (a.answerType == AnswerType.GENDER){
            a.choicesMap =  AppModel.getInstance().getGender();
        }
    }

    @Override
    public boolean save() {
        // The initializer reads the outer fields at call time. The returned id replaces `uuid`, so
        // a first save turns a new answer into an existing row.
        uuid = DatabaseHelper.getInstance().createIfDoesNotExistOrOverwrite(TABLE_NAME, new HashMap<String,String>() {{
            if (uuid != 0) {
                put("id", Long.toString(uuid));
            }
            put("stepId", Integer.toString(stepId));
            put("answer",answer);
            put("header",header);
            put("answerType",Integer.toString(answerType.ordinal()));
            put("isScratch", isScratch ? "1" : "0");
        }});
        return true;
    }

    /**
     * Reports success only when exactly one row was removed.
     */
    public boolean delete() {
        return DatabaseHelper.getInstance().deleteObjectAtId(TABLE_NAME, uuid) == 1;
    }

    public String getHeader() {
        return this.header;
    }

    public long getId() {
        return this.uuid;
    }

    /**
     * An empty or null string clears the parsed value and shows "". Otherwise each case parses
     * `answer` only if `actualAnswer` is null, reusing the cached value after that.
     */
    public String getStringValue() {
        if (answer == null || answer.length() <= 0) {
            actualAnswer = null;
            return "";
        }
        switch (Step.values()[stepId]) {
            case START_DATE:
                if (actualAnswer == null) {
                    actualAnswer = ConverterHelper.dateFromWebDate(answer);
                }
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, y");
                return sdf.format((Date)actualAnswer);
            case CURRENT_WEIGHT:
                if (actualAnswer == null) {
                    actualAnswer = Integer.parseInt(answer);
                }
                // The singular resource is used below 2, so an answer of "1" takes `step_lb` and
                // "150" takes `step_lbs`.
                return String.format("%s %s", answer, (((int)actualAnswer < 2) ? SKDYPApplication.getAppContext().getResources().getString(R.string.step_lb) : SKDYPApplication.getAppContext().getResources().getString(R.string.step_lbs)));
            case HEIGHT:
                if (actualAnswer == null) {
                    actualAnswer = Integer.parseInt(answer);
                }
                // The value is total inches: 70 gives inches 70 % 12 = 10 and feet (70 - 10) / 12
                // = 5.
                int inches = (int)actualAnswer % 12;
                int feet = ((int)actualAnswer - inches) / 12;

                return String.format(SKDYPApplication.getAppContext().getResources().getString(R.string.answer_feetince), feet, inches);
            case TARGET_WEIGHT_LOSS:
            case YOUR_GOAL_WEIGHT:
                if (actualAnswer == null) {
                    actualAnswer = Integer.parseInt(answer);
                }
                return String.format("%s %s", actualAnswer, (((int)actualAnswer < 2) ? SKDYPApplication.getAppContext().getResources().getString(R.string.step_lb) : SKDYPApplication.getAppContext().getResources().getString(R.string.step_lbs)));
            case GENDER:
                if (actualAnswer == null) {
                    actualAnswer = answer;
                }
                // Any value other than "M" shows the female string.
                if("M".equals(answer))
                    return SKDYPApplication.getAppContext().getResources().getString(R.string.gender_male);
                else
                    return SKDYPApplication.getAppContext().getResources().getString(R.string.gender_female);
            case EVENT_DATE:
            case BIRTHDAY:
                if (actualAnswer == null) {
                    actualAnswer = ConverterHelper.dateFromWebDate(answer);
                }
                SimpleDateFormat bdf = new SimpleDateFormat("MMMM d, y");

                return bdf.format((Date)actualAnswer);
            case ACTIVITY_LEVEL:
                if (actualAnswer == null) {
                    actualAnswer = getActivityTypeById(answer);
                }
                // The parsed value is the matching `ActivityType`, but the text comes from the
                // pal-type map keyed by the id string. It is null when that id is not in the map.
                return AppModel.getInstance().getPalTypes().get(answer);
            case EVENT:
                if (actualAnswer == null) {
                    actualAnswer = answer;
                }
                return AppModel.getInstance().getEventTypes().get(answer);
            case MEAL_TYPE:
                if (actualAnswer == null) {
                    actualAnswer = MealType.fromKey(answer);
                }
                return ((MealType)actualAnswer).getName(SKDYPApplication.getAppContext());
            default:
                break;

        }
        // Steps without a case clear the parsed value and display "".
        actualAnswer = null;
        return "";
    }

    /**
     * Scans all activities and compares each id as a decimal string, returning null when none
     * match.
     */
    private ActivityType getActivityTypeById(String id) {
        ArrayList<ActivityType> myArray = DataProvider.getAllActivities();
        for (ActivityType a: myArray) {
            if (Integer.toString(a.getId()).equalsIgnoreCase(id)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Turns a server string into the parsed value; every case ends in `setActualValue`, which also
     * saves.
     */
    public void setValueFromJSON(String aString) {
        switch (Step.values()[stepId]) {
            case START_DATE:
            case EVENT_DATE:
            case BIRTHDAY:
                // An empty date string falls back to the current date.
                setActualValue(aString.length() > 0 ? ConverterHelper.dateFromJSONDate(aString) : new Date());
                break;
            case CURRENT_WEIGHT:
            case HEIGHT:
            case TARGET_WEIGHT_LOSS:
            case YOUR_GOAL_WEIGHT:
                try {
                    setActualValue(Integer.parseInt(aString));
                }
                catch(NumberFormatException nfe) {
                    // Strings such as "72.6" fail `parseInt`, so they are parsed as a float and
                    // truncated to 72.
                    setActualValue((int) Float.parseFloat(aString));
                }
                break;
            case GENDER:
                setActualValue(aString);
                break;
            case ACTIVITY_LEVEL:
                setActualValue(getActivityTypeById(aString));
                break;
            case EVENT:
                // Stores the event id, which getStringValue looks up as a key for the name.
                setActualValue(aString);
                break;
            case MEAL_TYPE:
                // Expects at least one '-': for "a - b" the key is the trimmed second part "b".
                String[] typesSplit = aString.split("-");
                setActualValue(MealType.fromKey(typesSplit[1].trim()));
                break;
            default:
                break;
        }
    }

    /**
     * Reverses the parsing in `getStringValue`: dates go through `dateStringFromDate`, activities
     * become their id, meal types their key, and null becomes "".
     */
    private String actualAnswerToStringAnswer() {
        if (actualAnswer == null) {
            return "";
        }
        switch(Step.values()[stepId]) {
            case START_DATE:
                return ConverterHelper.dateStringFromDate((Date)actualAnswer);
            case CURRENT_WEIGHT:
            case HEIGHT:
                return Integer.toString((int)actualAnswer);
            case GENDER:
            case EVENT:
                return (String)actualAnswer;
            case EVENT_DATE:
                return ConverterHelper.dateStringFromDate((Date)actualAnswer);
            case BIRTHDAY:
                return ConverterHelper.dateStringFromDate((Date)actualAnswer);
            case ACTIVITY_LEVEL:
                return Integer.toString(((ActivityType)actualAnswer).getId());
            case MEAL_TYPE:
                return ((MealType)actualAnswer).getKey();
            case TARGET_WEIGHT_LOSS:
            case YOUR_GOAL_WEIGHT:
                return String.format("%d", (int)actualAnswer);
            default:
                break;
        }
        return "";
    }

    /**
     * Forces the lazy parse when nothing is cached yet.
     */
    public Object getActualValue() {
        if (this.actualAnswer == null) {
            getStringValue();
        }
        return actualAnswer;
    }

    /**
     * `actualAnswer` must be set first because the conversion reads it. A null value stores "" and
     * still saves.
     */
    public void setActualValue(Object aValue) {
        this.actualAnswer = aValue;
        this.answer = actualAnswerToStringAnswer();
        save();
    }

    public AnswerType getType() {
        return this.answerType;
    }

    public Object[] getChoicesArray() {
        return this.choicesArray;
    }

    public boolean isAnswered() {
        return actualAnswer != null;
    }

    /**
     * Clears each `Step`'s in-memory answer, then empties the table.
     */
    public static void deleteAll() {
        for(Step step: Step.values()){
            step.clearAnswer();
        }
        DatabaseHelper.getInstance().deleteAllInTable(TABLE_NAME);
    }

    /**
     * Returns null when the cursor is null or empty. A non-empty cursor is closed by the
     * `Answer(Cursor)` constructor, an empty one here.
     */
    public static Answer getByAnswerId(long id) {
        Cursor c = DatabaseHelper.getInstance().selectObjectForId(id, Answer.TABLE_NAME);
        Answer a = null;
        if (c != null) {
            c.moveToFirst();
            if(c.getCount() != 0) {
                a = new Answer(c);
            } else {
                c.close();
            }
        }
        return a;
    }

    /**
     * `isScratch` is set before `setActualValue` because that call saves at once, inserting a new
     * row (`uuid` 0) with the flag stored as 1.
     */
    public static Answer getScratchCopy(Answer copyMe) {
        Answer scratchCopy = new Answer(copyMe.getStepId(), copyMe.getHeader(), copyMe.getType(), copyMe.choicesMap);
        scratchCopy.choicesArray = copyMe.choicesArray;
        scratchCopy.isScratch = true;
        scratchCopy.setActualValue(copyMe.getActualValue());
        populateChoicesMap(scratchCopy);
        return scratchCopy;
    }

    /**
     * Read again on each call: the steps are built once, possibly before GetContent has stored the
     * event types.
     */
    public HashMap<String,String> getChoicesMap() {
        populateChoicesMap(this);
        return choicesMap;
    }

    public ArrayList<Step> getChoices() {
        return ConverterHelper.asListOfSteps(Arrays.asList(choicesArray));
    }

    /**
     * For `TARGET_WEIGHT_LOSS` the field is overwritten with current weight minus this value,
     * without saving: 180 and 160 give "20", and a missing value on either side gives "0".
     */
    public String getStepValue() {
        if (Step.values()[stepId] == Step.TARGET_WEIGHT_LOSS) {
            answer = (Step.CURRENT_WEIGHT.isAnswered() && actualAnswer != null) ? Integer.toString((int)Step.CURRENT_WEIGHT.getActualAnswer() - (int)actualAnswer) : "0";
        }
        return answer;
    }
}
