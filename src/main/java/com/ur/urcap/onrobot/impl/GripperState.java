/*
 * Holds the two six-value TCP poses and four view flags that Mount3D reads and writes through
 * IGripperState, as plain mutable fields with no range or null checks. Mount3D's
 * getTCPValuesFromView fills all twelve pose fields at once, and its initForCalc reads them back,
 * treating a pose whose six values are all zero as having no manual TCP.
 */
package com.ur.urcap.onrobot.impl;

/**
 * The TCP values of the master and slave gripper, in mm and rad, with the view state they belong
 * to.
 */
public class GripperState implements IGripperState {

	// TCP of the master gripper
	private float xMaster;
	private float yMaster;
	private float zMaster;
	private float rxMaster;
	private float ryMaster;
	private float rzMaster;

	// TCP of the slave gripper, used on a dual bracket only
	private float xSlave;
	/**
	 * On a bracket that is not dual, Mount3D's getTCPValuesFromView still fills these, copying the
	 * master's pose, because its slave index falls back to the master.
	 */
	private float ySlave;
	private float zSlave;
	private float rxSlave;
	private float rySlave;
	private float rzSlave;

	/** True: TCP relative to the gripper, false: relative to the tool flange */
	protected boolean tcpType;
	/**
	 * Any int is accepted here; the place where a width the fingers cannot open to is refused is
	 * Mount3D.setTCPwidth, which throws BadTransformException.
	 */
	private int masterGripperWidth;
	private boolean tcpToCurrentWidth;
	/**
	 * Mount3D flips this in exchange and reads it to pick the shown gripper, but ignores it unless
	 * the bracket is dual.
	 */
	private boolean slaveSelected;

	@Override
	public void resetToGripperStateDefaults() {
		// All twelve pose values go to zero, which Mount3D.initForCalc reads as no manual TCP, so
		// each gripper falls back to the TCP at its fingertips.
		xMaster = 0.0F;
		yMaster = 0.0F;
		zMaster = 0.0F;
		rxMaster = 0.0F;
		ryMaster = 0.0F;
		rzMaster = 0.0F;
		xSlave = 0.0F;
		ySlave = 0.0F;
		zSlave = 0.0F;
		rxSlave = 0.0F;
		rySlave = 0.0F;
		rzSlave = 0.0F;

		// False here selects the flange frame, and false for slaveSelected selects the master, so
		// a reset state shows the master's TCP relative to the flange.
		tcpType = false;
		masterGripperWidth = 0;
		tcpToCurrentWidth = false;
		slaveSelected = false;
	}

	@Override
	public float getxMaster() {
		return xMaster;
	}

	@Override
	public void setxMaster(final float xMaster) {
		this.xMaster = xMaster;
	}

	@Override
	public float getyMaster() {
		return yMaster;
	}

	@Override
	public void setyMaster(final float yMaster) {
		this.yMaster = yMaster;
	}

	@Override
	public float getzMaster() {
		return zMaster;
	}

	@Override
	public void setzMaster(final float zMaster) {
		this.zMaster = zMaster;
	}

	@Override
	public float getRxMaster() {
		return rxMaster;
	}

	@Override
	public void setRxMaster(final float rxMaster) {
		this.rxMaster = rxMaster;
	}

	@Override
	public float getRyMaster() {
		return ryMaster;
	}

	@Override
	public void setRyMaster(final float ryMaster) {
		this.ryMaster = ryMaster;
	}

	@Override
	public float getRzMaster() {
		return rzMaster;
	}

	@Override
	public void setRzMaster(final float rzMaster) {
		this.rzMaster = rzMaster;
	}

	@Override
	public float getxSlave() {
		return xSlave;
	}

	@Override
	public void setxSlave(final float xSlave) {
		this.xSlave = xSlave;
	}

	@Override
	public float getySlave() {
		return ySlave;
	}

	@Override
	public void setySlave(final float ySlave) {
		this.ySlave = ySlave;
	}

	@Override
	public float getzSlave() {
		return zSlave;
	}

	@Override
	public void setzSlave(final float zSlave) {
		this.zSlave = zSlave;
	}

	@Override
	public float getRxSlave() {
		return rxSlave;
	}

	@Override
	public void setRxSlave(final float rxSlave) {
		this.rxSlave = rxSlave;
	}

	@Override
	public float getRySlave() {
		return rySlave;
	}

	@Override
	public void setRySlave(final float rySlave) {
		this.rySlave = rySlave;
	}

	@Override
	public float getRzSlave() {
		return rzSlave;
	}

	@Override
	public void setRzSlave(final float rzSlave) {
		this.rzSlave = rzSlave;
	}

	@Override
	public boolean isTcpType() {
		return tcpType;
	}

	@Override
	public void setTcpType(final boolean tcpType) {
		this.tcpType = tcpType;
	}

	@Override
	public int getMasterGripperWidth() {
		return masterGripperWidth;
	}

	@Override
	public void setMasterGripperWidth(final int masterGripperWidth) {
		this.masterGripperWidth = masterGripperWidth;
	}

	@Override
	public boolean isTcpToCurrentWidth() {
		return tcpToCurrentWidth;
	}

	@Override
	public void setTcpToCurrentWidth(final boolean tcpToCurrentWidth) {
		this.tcpToCurrentWidth = tcpToCurrentWidth;
	}

	@Override
	public boolean isSlaveSelected() {
		return slaveSelected;
	}

	@Override
	public void setSlaveSelected(final boolean slaveSelected) {
		this.slaveSelected = slaveSelected;
	}
}
