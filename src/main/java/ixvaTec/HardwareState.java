/*
 * Mutable shared snapshot of gripper, LED, controller, direction and error state; its public
 * fields are volatile so threads see each other's writes, and they start at the off or unknown
 * values.
 */
package ixvaTec;

import obtaVex.ControllerStatus;

public class HardwareState
{
	/* Multi-threaded, so volatile */
	public volatile GripperStatus gripperStatus = GripperStatus.GRIPPER_OFF;
	public volatile LED statusLED = LED.GRAY;
	public volatile ControllerStatus controllerStatus = ControllerStatus.CONTROLLER_OFF;

	public volatile GripDirection gripDirection = GripDirection.NOT_AVAILABLE;
	public volatile ERROR error = ERROR.NONE;
	
	public HardwareState()
	{
	}

	public LED getStatusLED()
	{
		return statusLED;
	}

	public void setStatusLED(LED statusLED)
	{
		this.statusLED = statusLED;
	}
}
