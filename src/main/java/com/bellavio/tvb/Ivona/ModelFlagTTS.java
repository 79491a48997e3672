/*
 * Holds one boolean, false until setFlag changes it, read back through getFlag.
 */
package com.bellavio.tvb.Ivona;

public class ModelFlagTTS {
	private boolean Flag;
	
	public boolean getFlag() {
		return Flag;
	}

	public void setFlag(boolean flag) {
		Flag = flag;
	}

	public ModelFlagTTS() {
		this.Flag = false;
	}
}
