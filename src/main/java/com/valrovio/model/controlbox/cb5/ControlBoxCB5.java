/*
 * Answers the ControlBox queries with fixed values for the CB5 generation: a 2 ms cycle, a 10000
 * ohm tool input resistance, the cb5 LED images and digital IO. The layout is the only settable
 * state and stays null until setControlBoxLayout runs.
 */
package com.valrovio.model.controlbox.cb5;

import com.valrovio.model.controlbox.ControlBox;
import com.valrovio.model.controlbox.layout.ControlBoxLayout;

import java.io.File;

/**
 * The CB5 control box: a 500 Hz controller and a tool connector with digital communication.
 */
public class ControlBoxCB5 implements ControlBox {

	private static final File LED_FOLDER = new File("/images/cb5");
	private static final float ROBOT_INPUT_RESISTANCE = 10000f;
	/**
	 * 2 ms per cycle gives 500 cycles a second.
	 */
	private static final int TIME_SLICE_MS = 2;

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
		return true;
	}

	public void setControlBoxLayout(ControlBoxLayout controlBoxLayout) {
		this.controlBoxLayout = controlBoxLayout;
	}
}
