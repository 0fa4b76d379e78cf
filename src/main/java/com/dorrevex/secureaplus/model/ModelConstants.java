/*
 * Holds one zero-length String array constant for reuse as an empty result.
 */
package com.dorrevex.secureaplus.model;

public class ModelConstants {
	
	public static final String[] EMPTY_STRINGS = {};

}
