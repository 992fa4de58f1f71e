package com.velvenex.seltetra.models;

public class StepAnswer {

	/**
	 * Default value for an answer
	 */
	public static String DEFAULT = "Complete";

	/**
	 * Current value of the object
	 */
	private String value = "";

	/**
	 * Constructs a StepAnswer object
	 * 
	 * @param value
	 *            Value of the object
	 */
	public StepAnswer(String value) {
		this.value = value;
	}

	/**
	 * Creates a object with the default answer value
	 */
	public StepAnswer() {
		this(DEFAULT);
	}

	/**
	 * Sets the current value to an empty string
	 */
	public void clear() {
		// After clear the value is an empty string, never null.
		this.value = "";
	}

	/**
	 * Get the value associated with the step answer
	 * 
	 * @return value
	 */
	public String getValue() {
		return value;
	}

}
