/*
 * Shared constants: a default note type and three note state codes.
 */
package com.artifex.util;

public class Constant {
	
    public static String DEFAULT_NOTE_TYPE = "ICON";
    
    public static final int NOTE_ACTIVE = 1;
    public static final int NOTE_NORMAL = 2;
    public static final int NOTE_INVISIBLE = 3;
}
