package com.valrovio.model.gripperattachment;

import com.valrovio.model.GripperModel;
import com.valrovio.model.controlbox.ControlBox;
import com.valrovio.model.controlbox.ControlBoxChooserFactory;
import com.valrovio.parametersubstitution.ParameterSubstitutionMap;
import com.valrovio.parametersubstitution.ParameterSubstitutionMapProvider;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class RobotToolConnectorGripperAttachment implements RobotToolConnectorGripperAttachmentModel, ParameterSubstitutionMapProvider, InitializingBean {
	/** The output voltage of the supply */
	private final float OUTPUT_VOLTAGE = 5.0f;
	
	/** Reference to the gripper model. */
	private GripperModel gripperModel;
	
	/** The chooser factory for the node controlling the control box. */
	private ControlBoxChooserFactory controlBoxChooserFactory;

	/** The control box the gripper is mounted on. */
    private ControlBox controlBox;

    
    
	/** The voltage scale for the current gripper model. */
    private Float voltageScale;

    
    /** The impedance ratio for the current gripper and control box model. */
    private double impedanceRatio;

    /** 
     * A default constructor.
     */
    public RobotToolConnectorGripperAttachment() {
    }

    /**
     * Creates an attachment for the given control box and gripper model.
     * 
     * @param controlBox
     * @param gripperModel
     */
    public RobotToolConnectorGripperAttachment(ControlBox controlBox, GripperModel gripperModel) {
    	// Nothing is computed here; the constant map stays empty until afterPropertiesSet runs.
    	this.controlBox = controlBox;
    	this.gripperModel = gripperModel;
    }
    
    
    @Override
	public float getVoltageScale() {
		calculateVoltageScale();
		return voltageScale;
	}

	@Override
	public boolean supportDigitalCommunication() {
		// True only when both the gripper and the control box support it.
		return gripperModel.supportsDigitalCommunication() && controlBox.supportsDigitalIO();
	}

	/**
	 * Runs once: a non-null voltageScale means the work is done, so later calls to the setters do
	 * not update it. The ratio is a voltage divider, Rin / (Rout + Rin). With Rout 10000 and Rin
	 * 10000 it is 0.5, giving a scale of 2.5.
	 */
	private synchronized void calculateVoltageScale() {
	    if (voltageScale != null) {
	    	return;
	    }

	    // Get the gripper output resistance based on the gripper type.
	    // Also get the current control box impedance
	    
	    double resistanceSum = gripperModel.getGripperOutputResistance() + controlBox.getRobotInputResistance();
	    impedanceRatio = controlBox.getRobotInputResistance() / resistanceSum;
	    voltageScale = (float) (OUTPUT_VOLTAGE * impedanceRatio);
	}

    
    /**
     * Constants are added under the "controlbox." prefix given here.
     */
    private ParameterSubstitutionMap composedConstants = new ParameterSubstitutionMap("controlbox.");

    @Override
    public ParameterSubstitutionMap getParameterSubstitutionMap() {
    	return composedConstants;
    }
    
    /**
     * The voltage scale must be added first: getVoltageScale runs calculateVoltageScale, which
     * sets impedanceRatio before the next line reads it.
     */
    private void addConstants() {
    	composedConstants.addFloatConstant("voltageScale", getVoltageScale());
    	composedConstants.addFloatConstant("impedanceRatio", (float)getImpedanceRatio());
    	
    	composedConstants.addIntegerConstant("gripperFullMovementTimeoutDepthCompCount", getGripperFullMovementTimeoutDepthCompCount());
    	composedConstants.addIntegerConstant("gripperFullMovementTimeoutSyncCount", getGripperFullMovementTimeoutSyncCount());
    	
    	
    }
    
	@Override
	public double getImpedanceRatio() {
		// Stays 0.0 until calculateVoltageScale has run.
		return impedanceRatio;
	}

	/**
	 * Sets the gripper mounted on the control box.
	 * @param gripperModel - The model of the gripper.
	 */
    public void setGripperModel(GripperModel gripperModel) {
    	this.gripperModel = gripperModel;
    }
    
    /**
     * Sets the control box which the gripper is mounted on.
     * @param controlBox - The model of the control box.
     */
    public void setControlBox(ControlBox controlBox) {
    	this.controlBox = controlBox;
    }

    /**
     * Checks whether the necessary parameters are filled and computes the constants.
     * @throws Exception
     * <ul>
     * <li>If gripperModel is null
     * </ul>
     */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(gripperModel, "member gripperModel is not set");
		
		calculateVoltageScale();
		addConstants();
	}
	
    /**
     * Gets the number of depth compensation counts to wait
     * for the gripper to move to either of the extremities of the gripper.
     * 
     * This is a derived value.
     * 
     * @return - The full movement timeout of the gripper expressed in counts
     * of the depth compensation subsystem, rounded to the nearest count.
     * 
     * @see GripperModel#getGripperFullMovementTimeoutMS()
     */
    @Override
    public int getGripperFullMovementTimeoutDepthCompCount() {
    	// Adding 0.5 before the int cast rounds to the nearest count for non-negative values, so
    	// 6000 ms gives 750000 counts.
    	return (int)(0.5 + gripperModel.getGripperFullMovementTimeoutMS() / 0.008);
    }
    
    /**
     * Gets the number of synchronous comm counts to wait
     * for the gripper to move to either of the extremities of the gripper.
     *     
     * @return - The full movement timeout of the gripper expressed in time slices
     * of the control box, rounded to the nearest count.
     * 
     * @see GripperModel#getGripperFullMovementTimeoutMS()
     */
    @Override
    public int getGripperFullMovementTimeoutSyncCount() {
    	// Rounded the same way. A 6000 ms timeout with a time slice of 8 gives 750.
    	return (int)(0.5 + gripperModel.getGripperFullMovementTimeoutMS() / controlBox.getTimeSlice());
    }
}
