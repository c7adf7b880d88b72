/*
 * Overall gripper state; HardwareState starts at GRIPPER_OFF, and each helper tests one constant.
 */
package ixvaTec;

public enum GripperStatus
{
	GRIPPER_OFF, GRIPPER_INIT, GRIPPER_READY, GRIPPER_BUSY;
	
	public boolean isOff() { return this == GRIPPER_OFF; }
	public boolean isInit() { return this == GRIPPER_INIT; }
	public boolean isReady() { return this == GRIPPER_READY; }
	public boolean isBusy() { return this == GRIPPER_BUSY; }
}
