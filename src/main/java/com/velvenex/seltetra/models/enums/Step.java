/*
 * Each constant is one questionnaire step that holds two answers: a committed one and a scratch
 * copy. `AppModel.editMode()` decides which one reads go to. Outside edit mode, writes update both
 * copies; in edit mode they touch only the scratch copy. `copyToScratch` and `copyFromScratch`
 * move values between the two, and `getAnswerFromDb` fills both from the Answer table, which is
 * keyed by the step's ordinal and a scratch flag. Compound steps keep their substeps as answer
 * choices and work out completion, cleanliness, dirtiness and loading from them.
 */
package com.velvenex.seltetra.models.enums;

import android.content.Context;
import android.database.Cursor;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.ActivityType;
import com.velvenex.seltetra.models.Answer;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.handlers.ActivityTypeHandler;
import com.velvenex.seltetra.models.handlers.BirthDateHandler;
import com.velvenex.seltetra.models.handlers.CompoundStepHandler;
import com.velvenex.seltetra.models.handlers.DateHandler;
import com.velvenex.seltetra.models.handlers.DialogHandler_oneButton;
import com.velvenex.seltetra.models.handlers.HeightHandler;
import com.velvenex.seltetra.models.handlers.MealTypeHandler;
import com.velvenex.seltetra.models.handlers.StepActionHandler;
import com.velvenex.seltetra.models.handlers.TargetLossHandler;
import com.velvenex.seltetra.models.handlers.WeightHandler;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.DatabaseHelper;
import com.velvenex.seltetra.utils.Named;
import com.seltetra.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stored answer rows are matched by `ordinal()`, so reordering or inserting constants would attach
 * saved answers to the wrong step; in every constant the number given to Answer and to the handler
 * equals its ordinal.
 */
public enum Step implements Serializable, Named
{
	MEAL_TYPE("MEAL_TYPE_title", "MEAL_TYPE_headerText", new Answer(0, "some text", AnswerType.MEAL_TYPE, MealType.values()), "mealType", new MealTypeHandler(0)),

	START_DATE("START_DATE_title", "START_DATE_headerText", new Answer(1, "some text", AnswerType.DATE), "startDate", new DateHandler(1)),

	CURRENT_WEIGHT("CURRENT_WEIGHT_title", "CURRENT_WEIGHT_headerText", new Answer(2, "some text", AnswerType.INT), "currentWeight", new WeightHandler(2)),

	HEIGHT("HEIGHT_title", "HEIGHT_headerText", new Answer(3, "some text", AnswerType.HEIGHT), "currentHeight", new HeightHandler(3)),

	TARGET_WEIGHT_LOSS("TARGET_WEIGHT_LOSS_title", "TARGET_WEIGHT_LOSS_headerText", new Answer(4, "some text", AnswerType.INT), "targetWeightLoss",
			new TargetLossHandler(4)),

	/**
	 * A compound step must be declared after its substeps, because enum constants are built in
	 * order and a later one would still be null in the array; these constructors also call
	 * `AppModel.getInstance()` while the enum class initialises.
	 */
	YOUR_GOAL_WEIGHT("YOUR_GOAL_WEIGHT_title", "YOUR_GOAL_WEIGHT_headerText", new Answer(5, "some text", AnswerType.COMPOUND, new Step[] { CURRENT_WEIGHT, HEIGHT, TARGET_WEIGHT_LOSS }), "yourGoalWeight", new CompoundStepHandler(5)), GENDER("GENDER_title", "GENDER_headerText", new Answer(6, "some text", AnswerType.GENDER, AppModel.getInstance().getGender()), "gender", new DialogHandler_oneButton(6)),

	/**
	 * Only this constant supplies an onCompleteHandler, which `setActualAnswer` fires after each
	 * value is set.
	 */
	BIRTHDAY("BIRTHDAY_title", "BIRTHDAY_headerText", new Answer(7, "some text", AnswerType.DATE), "birthDate", new DateHandler(7, false), new BirthDateHandler(7)), 

	/**
	 * `DataProvider.getAllActivities()` runs once at class load, so the choices are fixed to the
	 * activities present at that moment.
	 */
	ACTIVITY_LEVEL("ACTIVITY_LEVEL_title", "ACTIVITY_LEVEL_headerText", new Answer(8, "some text", AnswerType.ACTIVITY, DataProvider.getAllActivities()
			.toArray(new ActivityType[0])), "palId", new ActivityTypeHandler(8)),

	STATS("STATS_title", "STATS_headerText", new Answer(9, "some text", AnswerType.COMPOUND, new Step[] { GENDER, BIRTHDAY, ACTIVITY_LEVEL }), "stats",
			new CompoundStepHandler(9)),

	EVENT("EVENT_title", "EVENT_headerText", new Answer(10, "some text", AnswerType.EVENT, AppModel.getInstance().getEventTypes()), "eventType",
			new DialogHandler_oneButton(10)),

	EVENT_DATE("EVENT_DATE_title", "EVENT_DATE_headerText", new Answer(11, "some text", AnswerType.DATE), "eventDate", new DateHandler(11)),

	YOUR_GOAL_EVENT("YOUR_GOAL_EVENT_title", "YOUR_GOAL_EVENT_headerText", new Answer(12, "some text", AnswerType.COMPOUND, new Step[] { CURRENT_WEIGHT,
			HEIGHT, EVENT, EVENT_DATE }), "yourGoalEvent", new CompoundStepHandler(12)),

	FULL_STATS("FULL_STATS_title", "FULL_STATS_headerText", new Answer(13, "some text", AnswerType.COMPOUND, new Step[] { GENDER, BIRTHDAY, HEIGHT,
			CURRENT_WEIGHT, ACTIVITY_LEVEL }), "fullStats", new CompoundStepHandler(13)),

	;

	public static String DEFAULT_ANSWER = "Complete";

	private final String title;
	private final String headerText;
	private StepActionHandler stepHandler;
	private Answer answer;
	/**
	 * Edit-mode working copy, created from the committed answer by `Answer.getScratchCopy`.
	 */
	private Answer scratchAnswer;
	/**
	 * A nonzero id lets the getters reload the answer from storage when the in-memory object
	 * reports no answer.
	 */
	private long answerId;
	private long scratchAnswerId;

	public StepActionHandler getHandler()
	{
		return stepHandler;
	}

	private final String modelName;

	private final StepActionHandler onCompleteHandler;

	private Step(String title, String headerText, Answer answer, String modelName, StepActionHandler handler)
	{
		this(title, headerText, answer, modelName, handler, null);
	}

	private Step(String title, String headerText, Answer answer, String modelName, StepActionHandler handler, StepActionHandler onCompleteHandler)
	{
		this.title = title;
		this.headerText = headerText;
		stepHandler = handler;
		this.modelName = modelName;
		this.answer = answer;
		this.scratchAnswer = Answer.getScratchCopy(answer);
		this.onCompleteHandler = onCompleteHandler;
	}

	public String getTitle(Context ctx)
	{
		// The title field is a string-resource name, not text; if no resource has that name,
		// `getIdentifier` returns 0 and `getString` throws `Resources.NotFoundException`.
		return ctx.getString(ctx.getResources().getIdentifier(title, "string", ctx.getPackageName()));
	}

	public String getHeaderText(Context ctx)
	{
		return ctx.getString(ctx.getResources().getIdentifier(headerText, "string", ctx.getPackageName()));
	}

	private boolean isDirty;

	public boolean getIsDirty()
	{
		// A compound step counts as dirty if its own flag is set or if any substep is dirty,
		// checked recursively.
		boolean result = isDirty;
		if (getAnswerType() == AnswerType.COMPOUND)
		{
			for (Step substep : getSubsteps())
			{
				if (substep.getIsDirty())
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public void setIsDirty(boolean isDirty)
	{
		this.isDirty = isDirty;
	}

	private boolean isComplete;
	private boolean isScratchComplete;

	public void setComplete(boolean isComplete)
	{
		// In edit mode only the scratch flag changes, so the committed completion state survives
		// until values are copied back.
		if (!AppModel.editMode())
		{
			this.isComplete = isComplete;
		}
		this.isScratchComplete = isComplete;
	}

	public StepActionHandler getOnCompleteHandler()
	{
		return this.onCompleteHandler;
	}

	public boolean isComplete()
	{

		boolean result = false;
		// A compound step whose substeps are all answered counts as complete even when its own
		// flag is false, e.g. STATS once GENDER, BIRTHDAY and ACTIVITY_LEVEL have values.
		if (getAnswerType() == AnswerType.COMPOUND && areSubstepsAnswered())
		{
			result = true;
		}
		if (!AppModel.editMode())
		{
			if (isComplete || result)
				result = true;
		}
		else
		{
			if (isScratchComplete || result)
				result = true;
		}

		return result;
	}

	public boolean isClean()
	{
		boolean result = false;
		// For a non-compound step the result is just the inverse of the active completion flag; a
		// compound step is also clean when its flag is set but every substep is clean.
		if (getAnswerType() == AnswerType.COMPOUND && areSubstepsClean())
		{
			result = true;
		}
		if (!AppModel.editMode())
		{
			if (isComplete && !result)
				result = false;
			else
				result = true;
		}
		else
		{
			if (isScratchComplete && !result)
				result = false;
			else
				result = true;
		}

		return result;
	}

	private ArrayList<Step> getSubsteps()
	{
		// For compound steps the answer's choices are the substep constants; a null answer gives
		// an empty list, for which both substep checks return true.
		return (answer != null ? answer.getChoices() : new ArrayList<>());
	}

	private boolean areSubstepsAnswered()
	{
		boolean result = true;
		for (Step substep : getSubsteps())
		{
			if (!result || !substep.isAnswered())
			{
				result = false;
				break;
			}
		}

		// FULL_STATS also requires that the weight and height pair passes
		// `areValidWeightAndHeight`; both actual values must be Integer here or the casts throw.
		if (this == FULL_STATS)
		{
			if (CURRENT_WEIGHT.isAnswered() && HEIGHT.isAnswered())
			{
				result = result
						&& ConverterHelper
								.areValidWeightAndHeight((Integer) CURRENT_WEIGHT.getActualAnswer(), (Integer) HEIGHT.getActualAnswer());
			}
		}
		return result;
	}

	private boolean areSubstepsClean()
	{
		boolean result = true;
		for (Step substep : getSubsteps())
		{
			if (!result || !substep.isClean())
			{
				result = false;
				break;
			}
		}
		return result;
	}

	public void clearAnswer()
	{
		// Zeroing the ids stops `getAnswer` from reloading the cleared value from storage; in edit
		// mode the committed answer is left as it was.
		if (!AppModel.editMode())
		{
			isComplete = false;
			answer.setActualValue(null);
			answerId = 0;
		}
		isScratchComplete = false;
		scratchAnswer.setActualValue(null);
		scratchAnswerId = 0;
	}

	public Answer getAnswer()
	{
		if (!AppModel.editMode())
		{
			// The answer is fetched again by id when the in-memory object is empty, and the
			// fetched object replaces the field.
			if (!answer.isAnswered() && answerId != 0)
			{
				answer = Answer.getByAnswerId(answerId);
			}
			return answer;
		}
		else
		{
			return getScratchAnswer();
		}

	}

	public Object getActualAnswer()
	{
		// Unlike `getAnswer`, this reads the raw value without reloading by id.
		return (!AppModel.editMode() ? answer.getActualValue() : scratchAnswer.getActualValue());
	}

	public Answer getScratchAnswer()
	{
		if (!scratchAnswer.isAnswered() && scratchAnswerId != 0)
		{
			scratchAnswer = Answer.getByAnswerId(scratchAnswerId);
		}

		return this.scratchAnswer;

	}

	public String getStringValue()
	{
		if (!AppModel.editMode())
		{
			// Fully answered compound steps show a summary from `getCompoundAnswer`; every other
			// case uses the answer's own string, and a null answer gives "".
			return (answer != null ? (getAnswerType() == AnswerType.COMPOUND && areSubstepsAnswered() ? getCompoundAnswer() : answer.getStringValue())
					: "");
		}
		else
		{
			return (scratchAnswer != null
					? (getAnswerType() == AnswerType.COMPOUND && areSubstepsAnswered() ? getCompoundAnswer() : scratchAnswer.getStringValue()) : "");
		}
	}

	private String getCompoundAnswer()
	{
		String completeString;
		if (this == YOUR_GOAL_EVENT)
		{
			// `getAnswer` routes through the active mode, so this shows the scratch date while
			// editing.
			completeString = EVENT_DATE.getAnswer().getStringValue();
		}
		else if (this == YOUR_GOAL_WEIGHT)
		{

			int target = (Integer) TARGET_WEIGHT_LOSS.getActualAnswer();
			// Target values below 2 use the singular unit, e.g. 1 gives `step_lb` and 5 gives
			// `step_lbs`; the caller runs this only after all substeps are answered, so the value
			// is present.
			String lbs = (target < 2 ? SKDYPApplication.getAppContext().getResources().getString(R.string.step_lb) : SKDYPApplication.getAppContext()
					.getResources().getString(R.string.step_lbs));

			completeString = String.format(SKDYPApplication.getAppContext().getResources().getString(R.string.step_weightloss), target, lbs);
		}
		else
		{
			completeString = "Complete";
		}
		return completeString;
	}

	public boolean isAnswered()
	{
		boolean result;
		if (!AppModel.editMode())
		{
			result = (answer != null && answer.isAnswered());
		}
		else
		{
			result = (scratchAnswer != null && scratchAnswer.isAnswered());
		}
		return result;
	}

	public String getName()
	{
		// Returns the title's resource name, not the localised title.
		return this.title;
	}

	public static void clearAnswers()
	{
		// Lists exactly the ten non-compound steps, since compound steps take their state from
		// these; a new non-compound step must be added here.
		MEAL_TYPE.clearAnswer();
		BIRTHDAY.clearAnswer();
		CURRENT_WEIGHT.clearAnswer();
		HEIGHT.clearAnswer();
		GENDER.clearAnswer();
		ACTIVITY_LEVEL.clearAnswer();
		EVENT.clearAnswer();
		EVENT_DATE.clearAnswer();
		TARGET_WEIGHT_LOSS.clearAnswer();
		START_DATE.clearAnswer();
	}

	public void observeValueForKeyPath(String keyPath, Object object)
	{
	}

	public AnswerType getAnswerType()
	{
		return (!AppModel.editMode() ? answer.getType() : scratchAnswer.getType());
	}

	public String getAnswerForJSON()
	{
		return (!AppModel.editMode() ? answer.getStepValue() : scratchAnswer.getStepValue());
	}

	public void setAnswerFromJSON(String stepValue)
	{
		if (!AppModel.editMode())
		{
			// Recording the ids and marking the step complete lets later `getAnswer` calls reload
			// this value by id.
			answer.setValueFromJSON(stepValue);
			answerId = answer.getId();
			isComplete = true;
		}
		scratchAnswer.setValueFromJSON(stepValue);
		scratchAnswerId = scratchAnswer.getId();
		isScratchComplete = true;
	}

	public void getAnswerFromDb()
	{
		if (getAnswerType() != AnswerType.COMPOUND)
		{
			DatabaseHelper db = DatabaseHelper.getInstance();
			// Only the first matching row is used; if there is none, the current in-memory answer
			// and its flags stay unchanged.
			Cursor c = db.getEntityByCriteria(Answer.TABLE_NAME, "stepId = " + Integer.toString(this.ordinal()) + " and isScratch = 0");
			if (c.moveToFirst())
			{
				// if we have an answer in the DB, let's hydrate the step with it
				answer = new Answer(c);
				answerId = answer.getId();
				isComplete = true;
			}
			if (!c.isClosed())
			{
				c.close();
			}
			// A second query reads the scratch row (isScratch = 1) so the scratch answer, its id
			// and its completion flag are filled the same way.
			Cursor s = db.getEntityByCriteria(Answer.TABLE_NAME, "stepId = " + Integer.toString(this.ordinal()) + " and isScratch = 1");
			if (s.moveToFirst())
			{
				// if we have an answer in the DB, let's hydrate the step with it
				scratchAnswer = new Answer(s);
				scratchAnswerId = scratchAnswer.getId();
				isScratchComplete = true;
			}
			if (!s.isClosed())
			{
				s.close();
			}
		}
		else
		{
			// A substep belonging to several compounds, such as CURRENT_WEIGHT, is loaded again
			// each time one of those compounds loads.
			for (Step substep : getSubsteps())
			{
				substep.getAnswerFromDb();
			}
		}
	}

	public void copyValuesToScratch()
	{
		if (this.scratchAnswer == null)
		{
			// Creates the scratch copy on demand, then overwrites its value with the committed one
			// and persists it.
			this.scratchAnswer = Answer.getScratchCopy(answer);
		}

		this.scratchAnswer.setActualValue(this.answer.getActualValue());
		this.scratchAnswer.save();
	}

	public void copyValuesFromScratch()
	{
		this.answer.setActualValue(this.scratchAnswer.getActualValue());
		this.answer.save();
		// Committing the scratch value makes both copies equal, so the step is no longer dirty;
		// the completion flags are not changed.
		this.isDirty = false;

	}

	public static void copyToScratch()
	{
		// Runs for every constant, compound ones included, in declaration order.
		for (Step value : Step.values())
		{
			value.copyValuesToScratch();
		}
	}

	public static void copyFromScratch()
	{
		for (Step value : Step.values())
		{
			value.copyValuesFromScratch();
		}
	}

	public void setActualAnswer(Object object)
	{
		if (!AppModel.editMode())
		{
			this.answer.setActualValue(object);
			answerId = answer.getId();
			isComplete = true;
		}
		this.scratchAnswer.setActualValue(object);
		scratchAnswerId = scratchAnswer.getId();
		// Dirty means the committed and scratch strings differ or the committed string is null,
		// e.g. outside edit mode both copies get the same value, so the step is clean; in edit
		// mode, changing 175 to 180 makes it dirty.
		String ans = answer.getStringValue();
		if (ans != null && ans.equals(scratchAnswer.getStringValue()))
		{
			isDirty = false;
		}
		else
		{
			isDirty = true;
		}

		isScratchComplete = true;

		// Fires after the scratch flag is set, so the handler sees the step as complete.
		if (onCompleteHandler != null)
		{
			onCompleteHandler.sendMessage(AppModel.getInstance().getCurrentContext());
		}
	}
}
