/*
 * Supplies the RG6 gripper's fixed values as constant-returning overrides: width, force range,
 * finger and truss geometry, the force-encoding divisor and factor, output resistance, mass, and a
 * 10000 ms full-movement timeout. Several getters return inherited constants rather than fields
 * declared here. GripperModelP2RG6 subclasses it and keeps its geometry and force range.
 */
package com.valrovio.model.rg6;

import com.valrovio.model.GripperModel;
import com.valrovio.model.GripperModelCommon;
import com.valrovio.model.ModelId;

public class GripperModelRG6 extends GripperModelCommon implements GripperModel {

	private static final float MOMENT_DEPTH = 107f;
	private static final int ORIGIN = 28;

	final int FINGER_LENGTH = 80;

	final float TRUSS_HALF_WIDTH = 10.5f;

	final float FINGER_INNER_OFFSET = 6.3f;

	final float FINGER_THICKNESS = 8.4f;

	final float FINGER_DEPTH_REF = 25.5f;

	final int ENCODE_FORCE_DIVIDE = 5;
	final int ENCODE_FORCE_FACTOR = 161;

	@Override
	public int getFullWidth() {
		return 160;
	}

	@Override
	public int getHalfWidth() {
		// Half of getFullWidth: 160 / 2 = 80.
		return 80;
	}

	@Override
	public int getMinForce() {
		return 25;
	}

	@Override
	public int getMaxForce() {
		return 120;
	}
	
	@Override 
	public int getActionDefaultForce() {
		// Equals getMinForce, so the default is the lowest force in the 25 to 120 range.
		return 25;
	}

	@Override
	public int getMaxPayload() {
		return 10;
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
		return 23.8f;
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
		return 102.1f;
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
		return -3.0f;
	}


	@Override
	public ModelId getGripperModelId() {
		return ModelId.RG6;
	}


	@Override
	public String getModelId() {
		return "RG6";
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
		return 1.0f;
	}

	@Override
	public int getGripperFullMovementTimeoutMS() {
		// RobotToolConnectorGripperAttachment turns this into depth compensation counts: 10000 /
		// 0.008 = 1250000.0, plus 0.5, truncates to 1250000.
		return 10000;
	}
}
