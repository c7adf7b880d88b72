package obtaVex;

import com.ur.urcap.onrobot.impl.BracketType;

import javax.vecmath.Point3d;

/**
 * A mass and the centre of it on the tool flange, in mm. calcTotalCOM sets them for the bracket
 * with its grippers; a centre can also be set directly through getCenter().
 */
public interface ICenterOfMass {

	void calcTotalCOM(BracketType bracketType, int bracketRotation, int masterRotation, int slaveRotation);

	ICenterOfMass getTotalCOM();

	Point3d getCenter();

	/**
	 * In kg.
	 */
	double getMass();
}
