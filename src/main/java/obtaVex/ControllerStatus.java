package obtaVex;

/**
 * State of the robot controller as the hardware handler sees it. CONTROLLER_OFF is the
 * HardwareState default.
 */
public enum ControllerStatus
{
	CONTROLLER_INIT, CONTROLLER_OFF, CONTROLLER_ON, CONTROLLER_READY;
}
