/*
 * Declares sampling calls, to run first, and reads of the sampled grip flags, angle and width.
 */
package obtaVex;

public interface IGripperListen {

	void analogIn2();

	void gripDetect();

	float getScaledAnalogIn3();

	boolean getMasterGrip();

	boolean getSlaveGrip();

	double getGripperAngle();

	double getRawGripperWidth(float angle);

}
