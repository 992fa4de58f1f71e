/*
 * Lets any object report a display name string.
 */
package com.velvenex.seltetra.utils;

public interface Named {
	public String getName();
}
