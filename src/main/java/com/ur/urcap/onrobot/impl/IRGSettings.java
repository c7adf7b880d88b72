package com.ur.urcap.onrobot.impl;

import obtaVex.ICenterOfMass;

import ixvaTec.GripDirection;

/**
 * Extends IGripperState with the installation settings of the RG gripper: bracket, rotations,
 * enable and TCP flags, quick changer, centres of mass, grip direction hints and compensation
 * options. It also offers a reset to defaults and a print method.
 */
public interface IRGSettings extends IGripperState {

	/**
	 * Reset to defaults
	 */
	public void resetToRGSettingsDefaults();

	boolean isDualGripper();

	void setBracketIndex(int bracketIndex);

	BracketType getBracketType();

	/**
	 * The setter takes an index directly, while this getter maps a given BracketType to its index.
	 */
	int getBracketIndex(BracketType bracketType);

	boolean isDisSingleStep();

	void setDisSingleStep(boolean disSingleStep);

	boolean isCompSoftStop();

	void setCompSoftStop(boolean compSoftStop);

	boolean isCompLagWarning();

	void setCompLagWarning(boolean compLagWarning);

	/**
	 * Lag threshold, lookahead time, gain and offset travel as strings, so any parsing is left to
	 * whoever uses them.
	 */
	String getCompLagThr();

	void setCompLagThr(String compLagThr);

	String getCompLookaheadTime();

	void setCompLookaheadTime(String compLookaheadTime);

	String getCompGain();

	void setCompGain(String compGain);

	void printRGSettings();

	/**
	 * offset for zero position
	 */
	String getOffset();
	void setOffset(String offset);

	int getBracketRotation();
	void setBracketRotation(int bracketRotation);

	int getMasterRotation();
	void setMasterRotation(int masterRotation);

	int getSlaveRotation();
	void setSlaveRotation(int slaveRotation);

	boolean isEnableRG();
	void setEnableRG(boolean enableRG);

	boolean isSetTCPStart();
	void setSetTCPStart(boolean setTCPStart);

	boolean isSetTCPAction();
	void setSetTCPAction(boolean setTCPaction);

	/**
	 * Three separate centres of mass: one for the whole tool and one each for the master and slave
	 * sides.
	 */
	ICenterOfMass getMassCenter();
	void setMassCenter(ICenterOfMass centerOfMass);

	ICenterOfMass getMasterCOM();
	void setMasterCOM(ICenterOfMass com);

	ICenterOfMass getSlaveCOM();
	void setSlaveCOM(ICenterOfMass com);

	boolean isQuickChangerMounted();
	void setQuickChangerMounted(boolean quickChangerMounted);

	/**
	 * One hint per side; the slaveSelected flag selects which side is read or written.
	 */
	void setGripDirectionHint(boolean slaveSelected, GripDirection direction);
	GripDirection getGripDirectionHint(boolean slaveSelected);

}
