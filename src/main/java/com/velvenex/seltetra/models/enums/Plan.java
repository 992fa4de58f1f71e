/*
 * Describes the four plan kinds a user can follow, each holding resource names for its texts and
 * the ordered list of steps whose answers complete it. Each constant is one shared object, so
 * personalGoal, appModel and steps are mutable state seen by every user of that constant.
 * isComplete walks the steps and, for the maintain-weight plan, also checks weight and height.
 * getAnswersFromDb loads the answers and clearAnswers deletes them.
 */
package com.velvenex.seltetra.models.enums;

import android.content.Context;

import com.velvenex.seltetra.models.Answer;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.MealPlan;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.Named;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public enum Plan  implements Serializable, Named {
    /**
     * Each constant's step list is fixed here, and isComplete requires every listed step to be
     * answered.
     */
    SPECIAL_K_CHALLENGE ("SPECIAL_K_CHALLENGE_name", "SPECIAL_K_CHALLENGE_longname", "personalize_plan_title", "SPECIAL_K_CHALLENGE_header", "personalize_plan_subheader", "personalize_plan_footer", new ArrayList<Step>() {
        private static final long serialVersionUID = 8860227415540893472L; {
        add(Step.MEAL_TYPE);
        add(Step.START_DATE);
    }}),
    WEIGHT_GOAL ("WEIGHT_GOAL_name", "WEIGHT_GOAL_longname",  "personalize_plan_title", "WEIGHT_GOAL_header", "personalize_plan_subheader", "personalize_plan_footer", new ArrayList<Step>() {
        private static final long serialVersionUID = -673930437610185010L; {
                add(Step.MEAL_TYPE);
                add(Step.YOUR_GOAL_WEIGHT);
                add(Step.STATS);
    }}),
    SPECIAL_EVENT ("SPECIAL_EVENT_name", "SPECIAL_EVENT_longname",  "personalize_plan_title", "SPECIAL_EVENT_header", "personalize_plan_subheader", "personalize_plan_footer", new ArrayList<Step>() {
        private static final long serialVersionUID = -8455981207344887782L; {
        add(Step.MEAL_TYPE);
        add(Step.YOUR_GOAL_EVENT);
        add(Step.STATS);
    }}),
    MAINTAIN_WEIGHT ("MAINTAIN_WEIGHT_name", "MAINTAIN_WEIGHT_longname",  "personalize_plan_title", "MAINTAIN_WEIGHT_header", "personalize_plan_subheader", "personalize_plan_footer", new ArrayList<Step>() {
        private static final long serialVersionUID = 613831508116831709L; {
        add(Step.MEAL_TYPE);
        add(Step.FULL_STATS);
    }});

    private final String name;
    private final String longName;
    private final String title;
    private final String header;
    private final String subHeader;
    private final String footer;
    /**
     * Not final, because getAnswersFromDb replaces it with the current plan's list.
     */
    private List<Step> steps;
    private String personalGoal;
    /**
     * Must be set through setAppModel before setPersonalGoal, which dereferences it.
     */
    private AppModel appModel;

    private Plan(String name, String longName, String title, String header, String subHeader, String footer, List<Step> steps) {
        this.name = name;
        this.longName = longName;
        this.title = title;
        this.header = header;
        this.subHeader = subHeader;
        this.footer = footer;
        this.steps = steps;
    }

    /**
     * The text getters resolve the stored resource name within the app package each time they are
     * called.
     */
    public String getTitle(Context context) {
        return context.getString(context.getResources().getIdentifier(this.title, "string", context.getPackageName()));
    }

    public String getPlanName(Context context) {
        return context.getString(context.getResources().getIdentifier(this.name, "string", context.getPackageName()));
    }

    public String getLongName(Context context) {
        return context.getString(context.getResources().getIdentifier(this.longName, "string", context.getPackageName()));
    }

    /**
     * Also forwards the goal to the user data, which saves it immediately.
     */
    public void setPersonalGoal(String personalGoal) {
        this.personalGoal = personalGoal;
        this.appModel.getUserData().setPersonalGoal(personalGoal);
    }

    public String getPersonalGoal() {
        return this.personalGoal;
    }

    public String getHeader(Context context) {
        return context.getString(context.getResources().getIdentifier(this.header, "string", context.getPackageName()));
    }

    public String getSubHeader(Context context) {
        return context.getString(context.getResources().getIdentifier(this.subHeader, "string", context.getPackageName()));
    }

    public String getFooter(Context context) {
        return context.getString(context.getResources().getIdentifier(this.footer, "string", context.getPackageName()));
    }

    public List<Step> getSteps() {
        return this.steps;
    }

    @Override
    public String getName() {
        return null;
    }

    public void setAppModel(AppModel appModel) {
        this.appModel = appModel;
    }

    public MealPlan getMealsForDay(Date date) {
        return MealPlan.mealPlanForDate(date);
    }

    /**
     * The cast to ArrayList holds for the lists built above. The result is true only if every step
     * is complete; one incomplete step makes it false for the rest of the loop.
     */
    public boolean isComplete() {
        ArrayList<Step> substeps = (ArrayList<Step>) this.getSteps();
        boolean answered = true;
        for (Step step : substeps) {
            if (answered && step.isComplete()) {
                answered = true;
            } else {
                answered = false;
            }
        }

        // Maintain-weight also needs the current weight and height answers, cut to int, to pass
        // ConverterHelper's validity check.
        if (this == MAINTAIN_WEIGHT && answered) {
            answered = ConverterHelper.areValidWeightAndHeight((int) Step.CURRENT_WEIGHT.getActualAnswer(), (int) Step.HEIGHT.getActualAnswer());
        }

        return answered;
    }

    public String getName(Context context) {
        return context.getString(context.getResources().getIdentifier(this.name, "string", context.getPackageName()));
    }

    /**
     * Deletes all stored answers, but only when AppModel has a current plan.
     */
    public static void clearAnswers() {
        Plan plan = AppModel.getInstance().getPlan();
        if (plan != null) {
            Answer.deleteAll();
        }
    }

    /**
     * Takes the step list of AppModel's current plan, which need not be this constant, and loads
     * each step's answer from the database. A current plan must be set.
     */
    public void getAnswersFromDb() {
        this.steps = AppModel.getInstance().getPlan().getSteps();
        for (Step step : this.steps) {
            step.getAnswerFromDb();
        }
    }


    /**
     * Numbers plans from 1 in declaration order, so WEIGHT_GOAL gives "2". Reordering the
     * constants changes these ids.
     */
    public static String getCurrentPlanId() {
        return Integer.toString(AppModel.getInstance().getPlan().ordinal() + 1);
    }
}
