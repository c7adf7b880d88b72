/*
 * Sends UR script commands that configure the robot's tool connector, and only when the runtime
 * control box id equals CB5. setRS485 and setAnalogToolConnector send a set_tool_communication
 * call through the injected SendRobotProgram, with True or False as the first argument and
 * SERIAL_SPEED as the rate. setToolOutputModeDefaults sends three output-mode commands when
 * URSoftware also reports a resolved version for which isVersion52orLater is true.
 * SendRobotProgram and URSoftware come in through setters and must be set before any of these
 * methods run.
 */
package ixvaTec.cb5;

import com.valrovio.model.controlbox.ControlBoxType;
import com.valrovio.model.controlbox.URSoftware;
import com.ur.urcap.onrobot.impl.Activator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ixvaTec.SendRobotProgram;

public class ToolConnectorControl {
	
	private static final String SET_TOOL_DIGITAL_OUTPUT_MODE_1_1 = "set_tool_digital_output_mode(1,1)";
	private static final String SET_TOOL_DIGITAL_OUTPUT_MODE_0_1 = "set_tool_digital_output_mode(0,1)";
	private static final String SET_TOOL_OUTPUT_MODE_0 = "set_tool_output_mode(0)";
	private SendRobotProgram sendRobotProgram;
	private URSoftware urSoftware;
	private final static int	SERIAL_SPEED				= 115200;

	/**
	 * Every script send in this class passes through this check, so on any other control box type
	 * the public methods send nothing.
	 */
	private boolean isG5Robot() {
		return Activator.appRuntimeControlBoxId == ControlBoxType.CB5;
	}

	public void setRS485() {
		if(isG5Robot()) {
			// Same call as in setAnalogToolConnector except the first argument, which is True
			// here.
			sendRobotProgram.secondaryProgram("set_tool_communication(" + "True" + ", " + SERIAL_SPEED + ", " + 2 + ", " + 1 + ", " + 3.5 + ", " + 3.5 + ")");
		}
	}

	public void setAnalogToolConnector() {
		if(isG5Robot()) {
			sendRobotProgram.secondaryProgram("set_tool_communication(" + "False" + ", " + SERIAL_SPEED + ", " + 2 + ", " + 1 + ", " + 3.5 + ", " + 3.5 + ")");
		}
	}
	
	private boolean loggedVersionIsResolved = false;
	/**
	 * Static, so one cached list is shared by every instance of this class.
	 */
	static List<String> toolOutputModesScriptList = null;

	/**
	 * Method returns script for setting the tool output modes.
	 * @return Script for setting the tool outputs.
	 */
	public synchronized List<String> getToolOutputModesScriptList() {
		// Whatever the first call builds is kept and returned by every later call on any instance,
		// including the empty list built when the version check fails.
		if (toolOutputModesScriptList == null) {
			List<String> scriptList = new ArrayList<String>(3);
			if (isG5andVersion52orLater()) {
				scriptList.add(SET_TOOL_OUTPUT_MODE_0);
				scriptList.add(SET_TOOL_DIGITAL_OUTPUT_MODE_0_1);
				scriptList.add(SET_TOOL_DIGITAL_OUTPUT_MODE_1_1);
			}
			// Made unmodifiable because the same list object is handed to every caller.
			toolOutputModesScriptList = Collections.unmodifiableList(scriptList);
		}
		return toolOutputModesScriptList;
	}

	/**
	 * Method returns true if control box is G5 and version is 5.2 or later.
	 * @return true, false.
	 */
	private boolean isG5andVersion52orLater() {
		// Returns false unless the box is CB5 and the version is resolved; while it is unresolved,
		// each call prints a warning.
		if (isG5Robot()) {
			if (urSoftware.isVersionResolved()) {
				// The resolved message is printed once per instance, not on every call.
				if (!loggedVersionIsResolved) {
					System.out.println("PolyScopeVersion is resolved");
					loggedVersionIsResolved = true;
				}
				return urSoftware.getPolyScopeVersion().isVersion52orLater();
			} else {
				System.out.println("!!! PolyScope version is not resolved yet !!!");
			}
		}
		return false;
	}

	/**
	 * Method will send script for setting default tool output modes for G5.
	 */
	public void setToolOutputModeDefaults() {
		if (isG5andVersion52orLater()) {
			// The cached commands are sent in list order: tool output mode first, then digital
			// output 0, then digital output 1.
			sendRobotProgram.secondaryProgram(getToolOutputModesScriptList());
		}
	}

	/**
	 * FirmwareUpdatePlatform2CB5 reads this for its flash rate, so it matches the rate setRS485
	 * sends.
	 */
	public int getSerialSpeedConstant() {
		return SERIAL_SPEED;
	}

	
	public void setSendRobotProgram(SendRobotProgram sendRobotProgram) {
		this.sendRobotProgram = sendRobotProgram;
	}
	
	public void setUrSoftware(URSoftware urSoftware) {
		this.urSoftware = urSoftware;
	}
}
