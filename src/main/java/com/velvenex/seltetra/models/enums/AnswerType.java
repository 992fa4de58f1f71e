/*
 * Lists the kinds of answer a plan question can take, each paired with a lowercase display name
 * that is returned through Named.
 */
package com.velvenex.seltetra.models.enums;

import com.velvenex.seltetra.utils.Named;

import java.io.Serializable;

public enum AnswerType implements Serializable, Named {
    STRING("string"),
    DATE("date"),
    HEIGHT("height"),
    INT("int"),
    LOSS_WEIGHT_INT("loss weight int"),
    COMPOUND("compound"),
    MEAL_TYPE("meal type"),
    GENDER("gender"),
    ACTIVITY("activity"),
    EVENT("event");

    private String name;
    AnswerType(String name){
        this.name =name;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
