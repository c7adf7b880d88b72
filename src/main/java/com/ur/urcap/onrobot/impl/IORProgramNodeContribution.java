package com.ur.urcap.onrobot.impl;

/**
 * A program node of this URCap, as seen by the installation node and the hardware handler.
 */
public interface IORProgramNodeContribution {

	/**
	 * Writes to the node's data model, so that PolyScope asks isDefined again.
	 */
	void trigIsDefined();

	boolean isDefined();
}
