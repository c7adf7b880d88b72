package com.ur.urcap.onrobot.impl;

import com.valrovio.model.bracketmodel.BracketModel;

import obtaVex.ICenterOfMass;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectFactory;

import ixvaTec.GripDirection;

/**
 * All the RG settings has to be store in a independently way. The gripper state
 * will be stored in UR format and the set values should be restore in a natural
 * way
 */
public class RGSettings extends GripperState implements IRGSettings, InitializingBean {

	/**
	 * Must be injected before afterPropertiesSet, since the defaults reset calls it three times.
	 */
	private ObjectFactory<ICenterOfMass> centerOfMassObjectFactory;

	// Exists only Dual & Quick Changer
	// Hardware Installation step
	private BracketType bracketType;
	private boolean quickChangerMountet;

	// Rotation bracket master and slave options
	// Installation step
	private int bracketRotation;
	private int masterRotation;
	private int slaveRotation;

	/** Enable active OnRobot gripper - Installation step */
	public static boolean enableRG;

	// Tool Offsets and Tool Center of Mass
	/** Set Start offsets of the moving tool - Installation step */
	public boolean setTCPStart;
	/** Set Action offsets of the moving tool - Action step */
	public boolean setTCPAction;

	// Disabled single step for program execution - Installation step
	private boolean disSingleStep;

	// Setup Compliance - Installation
	private boolean compSoftStop;
	private boolean compLagWarning;
	private String compLagThr;
	private String compLookaheadTime;
	private String compGain;

	private GripDirection masterGripDirectionHint;
	private GripDirection slaveGripDirectionHint;

	// Center of Mass - Installation step
	/** Set center of mass for the robot attached tool - Installation step */
	private ICenterOfMass massCenter;
	/** Master Center of Mass combine with the robot attached tool center of mass */
	private ICenterOfMass masterCOM;
	/** Slave Center of Mass combine with the robot attached Tool center of mass */
	private ICenterOfMass slaveCOM;

	// Force and Torque Offset - Installation
	private String offset;

	/**
	 * Only the gripper-state defaults can be set here, because the center-of-mass factory has not
	 * been injected yet. The RG fields keep Java defaults (bracketType is null) until
	 * afterPropertiesSet runs.
	 */
	public RGSettings() {
		resetToGripperStateDefaults();
	}

	@Override
	public void printRGSettings() {
		System.out.println("---- Printing RG Settings----");
		System.out.println("BracketRotation: " + bracketRotation);
		System.out.println("MasterRotation: " + masterRotation);
		System.out.println("EnableRG: " + enableRG + "\n");

		// Throws NullPointerException if called before the RG defaults have been applied.
		System.out.println("BracketIndex: " + bracketType.getIndex());
		System.out.println("TcpType: " + tcpType);
		System.out.println("SetTCPStart: " + setTCPStart);
		System.out.println("SetTCPAction: " + setTCPAction);
		System.out.println("MassCenter: " + massCenter);
		System.out.println("MasterCOM: " + masterCOM);
		System.out.println("SlaveCOM: " + slaveCOM);
		System.out.println("Offset: " + offset);
		System.out.println("Gain: " + compGain);
		System.out.println("Lookahead: " + compLookaheadTime);
		System.out.println("---- End of print RG Settings----");
	}

	@Override
	public void resetToRGSettingsDefaults() {
		// Hardware installation
		bracketType = BracketType.SINGLE;

		// Rotation bracket master and slave options
		bracketRotation = BracketModel.HOME_ROTATION;
		masterRotation = 0;
		slaveRotation = 0;

		// Enable active OnRobot gripper
		enableRG = true;

		// Tool Offsets and Tool Center of Mass
		setTCPStart = true;
		setTCPAction = true;

		// Disbabled single step for program execution
		disSingleStep = true;

		// Setup Compliance
		compSoftStop = true;
		compLagWarning = true;
		// Compliance values are kept as unparsed strings, such as "0.005" for the lag threshold.
		// No format check is made here.
		compLagThr = "0.005";
		compLookaheadTime = "0.01";
		compGain = "2000";

		// Center of Mass
		massCenter = centerOfMassObjectFactory.getObject();
		masterCOM = centerOfMassObjectFactory.getObject();
		slaveCOM = centerOfMassObjectFactory.getObject();

		// Force and Torque Offset
		offset = "4.6";

		// Must come before the lines below, so that the TCP width flag and the hints set here are
		// not replaced by the gripper-state reset.
		super.resetToGripperStateDefaults();

		setTcpToCurrentWidth(false);
		quickChangerMountet = false;
		// NOT_AVAILABLE means no grip direction has been recorded yet.
		masterGripDirectionHint = GripDirection.NOT_AVAILABLE;
		slaveGripDirectionHint = GripDirection.NOT_AVAILABLE;
	}

	@Override
	public boolean isQuickChangerMounted() {
		return quickChangerMountet;
	}

	@Override
	public void setQuickChangerMounted(boolean quickChangerMounted) {
		this.quickChangerMountet = quickChangerMounted;
	}

	@Override
	public boolean isDualGripper() {
		return bracketType.isDual();
	}

	@Override
	public void setBracketIndex(final int bracketIndex) {
		this.bracketType = BracketType.valueOf(bracketIndex);
	}

	@Override
	public BracketType getBracketType() {
		return this.bracketType;
	}

	/**
	 * Reads the index from the argument, not from this object's bracket type.
	 */
	@Override
	public int getBracketIndex(final BracketType bracketType) {
		return bracketType.getIndex();
	}

	@Override
	public boolean isDisSingleStep() {
		return disSingleStep;
	}

	@Override
	public void setDisSingleStep(final boolean disSingleStep) {
		this.disSingleStep = disSingleStep;
	}

	@Override
	public boolean isCompSoftStop() {
		return compSoftStop;
	}

	@Override
	public void setCompSoftStop(final boolean compSoftStop) {
		this.compSoftStop = compSoftStop;
	}

	@Override
	public boolean isCompLagWarning() {
		return compLagWarning;
	}

	@Override
	public void setCompLagWarning(final boolean compLagWarning) {
		this.compLagWarning = compLagWarning;
	}

	@Override
	public String getCompLagThr() {
		return compLagThr;
	}

	@Override
	public void setCompLagThr(final String compLagThr) {
		this.compLagThr = compLagThr;
	}

	@Override
	public String getCompLookaheadTime() {
		return compLookaheadTime;
	}

	@Override
	public void setCompLookaheadTime(final String compLookaheadTime) {
		this.compLookaheadTime = compLookaheadTime;
	}

	@Override
	public String getCompGain() {
		return compGain;
	}

	@Override
	public void setCompGain(final String compGain) {
		this.compGain = compGain;
	}

	@Override
	public String getOffset() {
		return offset;
	}

	@Override
	public void setOffset(final String offset) {
		this.offset = offset;
	}

	/**
	 * Methods to get and set rotations
	 */
	@Override
	public int getBracketRotation() {
		return bracketRotation;
	}

	@Override
	public void setBracketRotation(final int bracketRotation) {
		this.bracketRotation = bracketRotation;
	}

	@Override
	public int getMasterRotation() {
		return masterRotation;
	}

	@Override
	public void setMasterRotation(final int masterRotation) {
		this.masterRotation = masterRotation;
	}

	@Override
	public int getSlaveRotation() {
		return slaveRotation;
	}

	@Override
	public void setSlaveRotation(final int slaveRotation) {
		this.slaveRotation = slaveRotation;
	}

	@Override
	public boolean isEnableRG() {
		return enableRG;
	}

	/**
	 * Writes the class-wide flag, so all RGSettings instances see the new value.
	 */
	@Override
	public void setEnableRG(final boolean enableRG) {
		RGSettings.enableRG = enableRG;
	}

	@Override
	public boolean isSetTCPStart() {
		return setTCPStart;
	}

	@Override
	public void setSetTCPStart(final boolean setTCPStart) {
		this.setTCPStart = setTCPStart;
	}

	@Override
	public boolean isSetTCPAction() {
		return setTCPAction;
	}

	@Override
	public void setSetTCPAction(final boolean setTCPAction) {
		this.setTCPAction = setTCPAction;
	}

	@Override
	public ICenterOfMass getMassCenter() {
		return massCenter;
	}

	@Override
	public void setMassCenter(final ICenterOfMass massCenter) {
		this.massCenter = massCenter;
	}

	@Override
	public ICenterOfMass getMasterCOM() {
		return masterCOM;
	}

	@Override
	public void setMasterCOM(final ICenterOfMass masterCOM) {
		this.masterCOM = masterCOM;
	}

	@Override
	public ICenterOfMass getSlaveCOM() {
		return slaveCOM;
	}

	@Override
	public void setSlaveCOM(final ICenterOfMass slaveCOM) {
		this.slaveCOM = slaveCOM;
	}

	public void setCenterOfMassObjectFactory(ObjectFactory<ICenterOfMass> centerOfMassObjectFactory) {
		this.centerOfMassObjectFactory = centerOfMassObjectFactory;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		resetToRGSettingsDefaults();
	}

	/**
	 * The slave hint is stored only on a dual bracket. On a single bracket a slave request writes
	 * the master hint, and getGripDirectionHint reads it back the same way, so the two stay
	 * symmetric.
	 */
	@Override
	public void setGripDirectionHint(boolean slaveSelected, GripDirection gripperMoveGripDetectStatus) {
		if (isDualGripper() && slaveSelected) {
			slaveGripDirectionHint = gripperMoveGripDetectStatus;
		} else {
			masterGripDirectionHint = gripperMoveGripDetectStatus;
		}
	}

	@Override
	public GripDirection getGripDirectionHint(boolean slaveSelected) {
		return isDualGripper() && slaveSelected ? slaveGripDirectionHint : masterGripDirectionHint;
	}
}
