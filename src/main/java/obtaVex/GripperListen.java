/*
 * Reads the gripper's tool inputs and turns them into grip flags, a jaw angle and a width.
 * analogIn2 and gripDetect sample inputs into static fields, which every instance shares. The
 * getters then return those samples. The gripper model, attachment model and safety ranges must be
 * set before sampling or computing, since those methods dereference them without null checks.
 */
package obtaVex;

import com.valrovio.model.GripperModel;
import com.valrovio.model.gripperattachment.RobotToolConnectorGripperAttachmentModel;
import com.valrovio.safetyswitches.analoginput.AnalogVoltageSafetyRanges;

public class GripperListen implements IGripperListen{

	/**
	 * Last raw value from analogIn2. It stays 0 until the first sample.
	 */
	private static double width = 0;

	private static boolean masterGrip = false;

	private static boolean slaveGrip = false;
	
	private GripperModel gripperModel;

	private RobotToolConnectorGripperAttachmentModel gripperAttachmentModel;
	
	//Offset added to the gripper angle
	private double rg6Offset = 0;
	
	private AnalogVoltageSafetyRanges analogVoltageSafetyRanges;

	
	@Override
	public void analogIn2(){
		
		// Only stores the reading. getGripperAngle converts it later, so call this first to get a
		// fresh angle.
		setWidth(GripperIO.getToolAn2());
		
	}
	
	@Override
	public float getScaledAnalogIn3(){
	
		// Subtracts the ground offset, floors at 0 and divides by the impedance ratio. For
		// example, input 2.0, offset 0.5 and ratio 0.5 give 3.0.
		return (float) (Math.max((GripperIO.getToolAn3() - gripperModel.getGroundVoltageOffset()), 0) / gripperAttachmentModel.getImpedanceRatio());
	}
	
	
	@Override	
	public void gripDetect(){
		
		//scaled analog input 3 has to exceed the slave grip low limit in order to report grip
		slaveGrip = (Math.max((GripperIO.getToolAn3() - gripperModel.getGroundVoltageOffset()), 0) / gripperAttachmentModel.getImpedanceRatio()) > analogVoltageSafetyRanges.getSlaveGripScaledLowLimit();
		
		//master grip is read from tool digital input 8
		masterGrip = GripperIO.getToolIn8();
			
	}
	
	
	private void setWidth(double value){
		width = value;
	}
	
	private double getWidth(){
		return width;
	}
	
	@Override
	public boolean getMasterGrip(){
		return masterGrip;
	}
	
	@Override
	public boolean getSlaveGrip(){
		return slaveGrip;
	}
	
	@Override
	public double getGripperAngle(){
		//Returns the gripper angle in radians
		double value = (getWidth() - gripperModel.getGroundVoltageOffset()) /gripperAttachmentModel.getVoltageScale();
		
		// With offset 0, a reading of 0.5 gives -5 + 45 = 40 degrees, about 0.698 rad. A reading
		// of 0 gives -5, which the clamp raises to -2.6 degrees, about -0.0454 rad.
		value = -5 -rg6Offset + (value * 90);
		if (value < -2.6 -rg6Offset){
			value = -2.6 -rg6Offset;
		}
		
		// Degrees to radians.
		return (value * Math.PI * 2) / 360;
	}
	
	@Override
	public double getRawGripperWidth(float angle){
		// Delegates the angle-to-width conversion to the gripper model.
		return gripperModel.angleToWidth(angle);
	}

	public void setGripperModel(GripperModel gripperModel) {
		this.gripperModel = gripperModel;
	}

	public void setGripperAttachmentModel(RobotToolConnectorGripperAttachmentModel robotToolConnectorGripperAttachmentModel) {
		this.gripperAttachmentModel = robotToolConnectorGripperAttachmentModel;
	}

	public void setAnalogVoltageSafetyRanges(AnalogVoltageSafetyRanges analogVoltageSafetyRanges) {
		this.analogVoltageSafetyRanges = analogVoltageSafetyRanges;
	}

	public void setRg6Offset(double rg6Offset) {
		this.rg6Offset = rg6Offset;
	}
}
