package com.ur.urcap.onrobot.impl.animation;

import javax.swing.JButton;

import ixvaTec.IHardwareHandler;

/**
 * The small header window that shows the gripper LED. Call run before the position and inactive
 * methods.
 */
public interface IHeaderView {

	void setHardwareHandler(IHardwareHandler hardwareHandler);

	/**
	 * Keeps the LED image of the given button up to date with the gripper status, until the
	 * returned thread is interrupted.
	 */
	Thread startLEDUpdateThread(JButton ledToUpdate);

	/**
	 * Builds the header window, hidden.
	 */
	void run();

	void setProgramPosition();

	void setInstallPosition();

	void setInactive();
}
