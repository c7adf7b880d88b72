/*
 * Answers the ControlBox queries with fixed values for the CB3 generation: an 8 ms cycle, a 10000
 * ohm tool input resistance, the cb3 LED images and no digital IO. The layout is the only settable
 * state and stays null until setControlBoxLayout runs.
 */
package com.valrovio.model.controlbox.cb3;

import com.valrovio.model.controlbox.ControlBox;
import com.valrovio.model.controlbox.layout.ControlBoxLayout;

import java.io.File;

/**
 * The CB3 control box: a 125 Hz controller and a tool connector without digital communication.
 */
public class ControlBoxCB3 implements ControlBox {

	private static final File LED_FOLDER = new File("/images/cb3");
	private static final float ROBOT_INPUT_RESISTANCE = 10000f;
	/**
	 * 8 ms per cycle gives 125 cycles a second.
	 */
	private static final int TIME_SLICE_MS = 8;

	private ControlBoxLayout controlBoxLayout;

	@Override
	public ControlBoxLayout getControlBoxLayout() {
		return controlBoxLayout;
	}

	@Override
	public File getLedFolder() {
		return LED_FOLDER;
	}

	@Override
	public float getRobotInputResistance() {
		return ROBOT_INPUT_RESISTANCE;
	}

	@Override
	public int getTimeSlice() {
		return TIME_SLICE_MS;
	}

	@Override
	public boolean supportsDigitalIO() {
		return false;
	}

	public void setControlBoxLayout(ControlBoxLayout controlBoxLayout) {
		this.controlBoxLayout = controlBoxLayout;
	}
}
