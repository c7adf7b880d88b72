package com.ur.urcap.onrobot.impl;

/**
 * The TCP of the master and the slave gripper and the view state they were taken with. Positions
 * are in mm, rotations in rad.
 */
public interface IGripperState {

	/**
	 * Reset to defaults
	 */
	void resetToGripperStateDefaults();

	float getxMaster();
	void setxMaster(float xMaster);

	float getyMaster();
	void setyMaster(float yMaster);

	float getzMaster();
	void setzMaster(float zMaster);

	float getRxMaster();
	void setRxMaster(float rxMaster);

	float getRyMaster();
	void setRyMaster(float ryMaster);

	float getRzMaster();
	void setRzMaster(float rzMaster);

	float getxSlave();
	void setxSlave(float xSlave);

	float getySlave();
	void setySlave(float ySlave);

	float getzSlave();
	void setzSlave(float zSlave);

	float getRxSlave();
	void setRxSlave(float rxSlave);

	float getRySlave();
	void setRySlave(float rySlave);

	float getRzSlave();
	void setRzSlave(float rzSlave);

	/**
	 * True shows the TCP relative to the gripper, false relative to the tool flange.
	 */
	boolean isTcpType();
	void setTcpType(boolean tcpType);

	/**
	 * Width between the fingertips, in mm, at which the master TCP is placed.
	 */
	int getMasterGripperWidth();
	void setMasterGripperWidth(int masterGripperWidth);

	/**
	 * True places the TCP at the width the gripper has when it is used, not at the stored width.
	 */
	boolean isTcpToCurrentWidth();
	void setTcpToCurrentWidth(boolean tcpToCurrentWidth);

	/**
	 * True while the slave gripper of a dual bracket is the one shown.
	 */
	boolean isSlaveSelected();
	void setSlaveSelected(boolean slaveSelected);
}
