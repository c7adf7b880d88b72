package com.valrovio.model.controlbox;

import com.valrovio.model.controlbox.layout.ControlBoxLayout;

import java.io.File;

/**
 * The robot's control box generation as the plug-in sees it: where its windows go, its LED
 * images, its tool connector and its controller cycle.
 */
public interface ControlBox {

	ControlBoxLayout getControlBoxLayout();

	/**
	 * Bundle resource folder holding grayLed.png, redLed.png, orangeLed.png and greenLed.png.
	 */
	File getLedFolder();

	/**
	 * Input resistance of the tool connector's analog inputs, in ohm.
	 */
	float getRobotInputResistance();

	/**
	 * One controller cycle, in ms.
	 */
	int getTimeSlice();

	boolean supportsDigitalIO();
}
