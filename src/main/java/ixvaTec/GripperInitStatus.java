/*
 * Gripper initialization states, from OFF through to DONE.
 */
package ixvaTec;

public enum GripperInitStatus
{
	OFF, NO_CONNECTION, POWER_UP, READY, DONE;
}
