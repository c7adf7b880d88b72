package com.ur.urcap.onrobot.impl.animation;

import com.ur.urcap.onrobot.impl.BracketType;
import com.ur.urcap.onrobot.impl.IGripperState;
import com.ur.urcap.onrobot.impl.IRGSettings;

import javax.vecmath.Point3d;

/**
 * The mounting model: the bracket with its one or two grippers on the tool flange, the TCP of each
 * gripper, and the view that shows them. Lengths are in mm, TCP rotations are rotation vectors in
 * rad, and bracket rotation and tilts are in degrees. The selected gripper is the slave when the
 * gripper state says so on a dual bracket, else the master.
 */
public interface IMount3D {

	void setRGSettings(IRGSettings rgSettings);

	/**
	 * Takes the settings as the gripper state.
	 */
	void initialize();

	/**
	 * Takes the bracket and its rotations from the settings.
	 */
	void Start();

	IGripperState getGripperState();

	void setGripperState(IGripperState gripperState);

	/**
	 * Sets the bracket and its rotations, and takes the TCPs stored in the gripper state as the
	 * manual TCPs. An unset (all zero) TCP leaves a gripper at its own TCP.
	 */
	void initForCalc(BracketType bracketType, int bracketRotation, int masterRotation, int slaveRotation);

	void setBracketGripperRotation(int bracketRotation, int masterRotation, int slaveRotation);

	/**
	 * Width between the fingertips in mm; the fingers open to width + 2 * Offset.get(). Throws
	 * BadTransformException for a width the gripper cannot open to.
	 */
	void setTCPwidth(int width);

	void singleMountReview();

	void dualMountReview();

	void precisionMountReview();

	void setInstallPosition();

	void kill();

	boolean isOn();

	void enableTCPGraspingPoints(boolean enable);

	void enableDummyTCP(boolean enable);

	/**
	 * Steps the selected gripper's tilt inside the bracket's range and returns it.
	 */
	int tilt_left();

	int tilt_right();

	/**
	 * Turns the bracket by 90 degrees about the flange axis.
	 */
	void turn_left();

	/**
	 * Sets the master tilt to the given one, kept inside the bracket's range, and returns it.
	 */
	int limitMasterRotation(int rotation);

	void exchange();

	/**
	 * Computes the selected gripper's TCP in the frame tcpType selects, for the getters below,
	 * and writes both TCPs into the gripper state in that frame.
	 */
	void calcTCPvalues();

	String getXx();

	String getYy();

	String getZz();

	String getRX();

	String getRY();

	String getRZ();

	void setValX(float x);

	void setValY(float y);

	void setValZ(float z);

	void setValRX(float rx);

	void setValRY(float ry);

	void setValRZ(float rz);

	/**
	 * Moves the selected gripper's TCP to the values set, read in the frame tcpType selects.
	 */
	void moveTCP();

	/**
	 * Writes the master and slave TCP into the state: in the frame the state's tcpType selects
	 * when viewFrame is true, in the flange frame when it is false.
	 */
	void getTCPValuesFromView(boolean viewFrame, IGripperState state);

	/**
	 * The centre of what a gripper holds, between its fingertips, on the flange: the selected
	 * gripper's for false, the other one's for true.
	 */
	Point3d calcCoGForGripper(boolean other);
}
