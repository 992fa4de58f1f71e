/*
 * Gives the from-side and to-side id names of a through entity.
 */
package com.velvenex.seltetra.utils;

public interface ThroughEntity {
	public String getFromThroughIdName();
	public String getToThroughIdName();
}
