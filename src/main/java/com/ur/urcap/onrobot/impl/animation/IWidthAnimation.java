package com.ur.urcap.onrobot.impl.animation;

/**
 * The two fingers at the gripper's current width, with the fingertip offset and the part they
 * hold. run builds it; reviveGrip shows it and killGrip hides it.
 */
public interface IWidthAnimation {

	void run();

	/**
	 * Reads the width again and redraws.
	 */
	void change();

	/**
	 * A part held between the fingers.
	 */
	void sizeBlock();

	/**
	 * A part held from the inside, the fingers opening against it.
	 */
	void externalBlock();

	/**
	 * No part.
	 */
	void moveBlock();

	void killGrip();

	void reviveGrip();

	/**
	 * The fingertip offset in mm.
	 */
	void offset(float offset);
}
