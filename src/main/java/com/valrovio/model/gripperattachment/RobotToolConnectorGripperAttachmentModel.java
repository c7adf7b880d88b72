package com.valrovio.model.gripperattachment;

/**
 * Derived values for one pairing of gripper and control box. Both timeout counts express the same
 * millisecond timeout of the gripper in units of two different subsystems, so they change
 * together.
 */
public interface RobotToolConnectorGripperAttachmentModel {

	/**
	 * Gets the voltage scale for the combination of the current gripper and control box. 
	 * @return - The voltage scale.
	 */
	float getVoltageScale();
	
	/**
	 * Gets the fraction of the output voltage that is actually the control input to the gripper
	 * @return - The control input ratio.
	 */
	double getImpedanceRatio();
	
	/**
	 * Check whether digital communication is supported.
	 * @return - <code>true</code> if the digital control is supported.
	 */
	boolean supportDigitalCommunication();

    /**
     * Gets the number of depth compensation counts to wait
     * for the gripper to move to either of the extremities of the gripper.
     * 
     * This is a derived value.
     * 
     * @return - The full movement timeout of the gripper expressed in counts
     * of the depth compensation subsystem.
     */
    int getGripperFullMovementTimeoutDepthCompCount();
    
    /**
     * Gets the number of synchronous comm counts to wait
     * for the gripper to move to either of the extremities of the gripper.
     * 
     * @return - The full movement timeout of the gripper expressed in counts
     * of the synchronous subsystem.
     */
    int getGripperFullMovementTimeoutSyncCount();
}
