/*
 * Mutable boolean flag, false by default, with a getter and setter.
 */
package com.artifex.util;

public class ModelFlagTTS {
	private boolean Flag = false;

	
    public boolean getFlag()
    {
       return Flag;
    }

    public void setFlag(boolean value)
    {
        Flag = value;
    }
}
