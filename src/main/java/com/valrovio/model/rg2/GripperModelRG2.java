/*
 * Supplies the RG2 gripper's fixed values as constant-returning overrides: width, force range,
 * finger and truss geometry, the force-encoding divisor and factor, output resistance, mass, and a
 * 6000 ms full-movement timeout. Several getters return inherited constants rather than fields
 * declared here. GripperModelP2RG2 subclasses it and overrides only a few of these values.
 */
package com.valrovio.model.rg2;

import com.valrovio.model.GripperModel;
import com.valrovio.model.GripperModelCommon;
import com.valrovio.model.ModelId;

public class GripperModelRG2 extends GripperModelCommon implements GripperModel {

	private static final int ORIGIN = 30;
	private static final float MOMENT_DEPTH = 96f;

	final int FINGER_LENGTH = 55;

	final float TRUSS_HALF_WIDTH = 7.5f;

	final float FINGER_INNER_OFFSET = 5.0f;

	final float FINGER_THICKNESS = 7.0f;
	final float FINGER_DEPTH_REF = 21.5f;

	final int ENCODE_FORCE_DIVIDE = 2;
	final int ENCODE_FORCE_FACTOR = 111;


	@Override
	public int getFullWidth() {
		return 110;
	}

	@Override
	public int getHalfWidth() {
		// Half of getFullWidth: 110 / 2 = 55.
		return 55;
	}

	@Override
	public int getMinForce() {
		return 3;
	}

	@Override
	public int getMaxForce() {
		return 40;
	}
	
	@Override 
	public int getActionDefaultForce() {
		// Lies inside the 3 to 40 range given by getMinForce and getMaxForce.
		return 6;
	}

	@Override
	public int getMaxPayload() {
		return 5;
	}

	@Override
	public float getFingerHalfThickness() {
		return FINGER_HALF_THICKNESS;
	}

	@Override
	public float getFingerLength() {
		return FINGER_LENGTH;
	}

	@Override
	public float getfingerThickness() {
		return FINGER_THICKNESS;
	}

	@Override
	public float getTrussHalfWidth() {
		return TRUSS_HALF_WIDTH;
	}

	@Override
	public float getMomentHalfWidth() {
		return 17.0f;
	}

	@Override
	public float getMomentDepth() {
		return MOMENT_DEPTH;
	}

	@Override
	public float getOrigin() {
		return ORIGIN;
	}

	@Override
	public float getDepth45degRef() {
		return DEPTH_45_DEG_REF;
	}

	@Override
	public float getTrussDepth() {
		return 82.5f;
	}

	@Override
	public float getFingerInnerOffset() {
		return FINGER_INNER_OFFSET;
	}

	@Override
	public float getHalfWidth45degRef() {
		return HALF_WIDTH_45_DEG_REF;
	}

	@Override
	public float getMomentInnerDepth() {
		return MOMENT_INNER_DEPTH;
	}

	@Override
	public float getFingertipDepthRef() {
		return FINGER_DEPTH_REF;
	}

	@Override
	public float getAngleAtZeroWidth() {
		return -2.6f;
	}


	@Override
	public ModelId getGripperModelId() {
		return ModelId.RG2;
	}


	@Override
	public String getModelId() {
		return "RG2";
	}


	@Override
	public int getEncodeForceDivide() {
		return ENCODE_FORCE_DIVIDE;
	}


	@Override
	public int getEncodeForceFactor() {
		return ENCODE_FORCE_FACTOR;
	}


	@Override
	public float getGripperOutputResistance() {
		// RobotToolConnectorGripperAttachment uses this as the gripper-side term of its impedance
		// ratio, so a control box input resistance R gives R / (10000 + R).
		return 10000f;
	}

	@Override
	public float getGroundVoltageOffset() {
		return 0.026f;
	}
	
	@Override
	public boolean supportsDigitalCommunication() {
		return false;
	}

	@Override
	public float getGripperMass() {
		return 0.650f;
	}

	@Override
	public int getGripperFullMovementTimeoutMS() {
		// RobotToolConnectorGripperAttachment turns this into depth compensation counts: 6000 /
		// 0.008 = 750000.0, plus 0.5, truncates to 750000.
		return 6000;
	}
}
