/*
 * Derives shared gripper geometry from the dimensions a concrete model supplies, and publishes
 * selected values as named constants for parameter substitution. Field initializers compute the
 * derived constants first, in declaration order. The constructor then fills a map with the prefix
 * "const." from the getters. All of this runs before the subclass constructor, so the abstract
 * getters it calls must return values that do not depend on subclass instance fields.
 */
package com.valrovio.model;

import com.valrovio.parametersubstitution.ParameterSubstitutionMap;
import com.valrovio.parametersubstitution.ParameterSubstitutionMapProvider;

abstract public class GripperModelCommon implements GripperModel, ParameterSubstitutionMapProvider {
	public static final String SUBSTITUTION_KEY_PREFIX = "const.";
	
	protected double toRad(float deg) {
		return Math.toRadians(deg);
	}

	// A number of constants that give some meaning to the calculations
	protected final float DEPTH_45_DEG_REF = (float) (getFingerLength() * (1 - Math.cos(toRad(45))));
	protected final float HALF_WIDTH_45_DEG_REF = (float) (getFingerLength() * Math.sin(toRad(45))
			+ getTrussHalfWidth() - getFingerInnerOffset());
	protected final float FINGER_HALF_THICKNESS = getfingerThickness() / 2;
	protected final float MOMENT_INNER_DEPTH = getMomentDepth() - getOrigin();
	/**
	 * This calls getDepth45degRef on the subclass, not the field above.
	 */
	protected final float TCP_DEPTH_REF = getTrussDepth() + getFingerLength() - getDepth45degRef()
			+ getFingertipDepthRef();
	
	// Zero width angle in degrees
	protected final float ZERO_WIDTH_ANGLE = (float) Math.toDegrees(Math.asin((-getTrussHalfWidth() + getFingerInnerOffset()) / getFingerLength()));
	
	protected final float WIDTH_AT_ZERO_ANGLE = 2f * (getTrussHalfWidth() - getFingerInnerOffset());
	protected final float ANALOG_HEADROOM_DEG = -2.4f;
	/**
	 * The offset is built from the subclass's getAngleAtZeroWidth, not from ZERO_WIDTH_ANGLE.
	 */
	protected final float ANGLE_OFFSET_DEG = ANALOG_HEADROOM_DEG + getAngleAtZeroWidth();

	// Calculate the angle in radians
	protected final float ANGLE_OFFSET_RAD = (float) toRad(ANGLE_OFFSET_DEG);
	
	@Override
	public float getTCPDepthRef() {
		return TCP_DEPTH_REF;
	}
	
	@Override
	public float widthToAngle(float width) {
		// This inverts angleToWidth and gives radians. A width of 2(trussHalfWidth -
		// fingerInnerOffset) yields 0, and widths whose sine argument exceeds 1 in magnitude yield
		// NaN.
		return (float) Math.asin((width / 2 - getTrussHalfWidth() + getFingerInnerOffset()) / getFingerLength());
	}
	
	// Angle in radians to width
	@Override
	public float angleToWidth(float angle) {
		return (float) (2 * (Math.sin(angle) * getFingerLength() + getTrussHalfWidth() - getFingerInnerOffset()));
	}
	
	// Calculate the depth given the angle in radians
	@Override
	public float angleToDepth(float angle) {
		// At angle 0 the depth is 0, and at π/2 it equals the finger length.
		return (float) (getFingerLength() - (Math.cos(angle) * getFingerLength()));
	}
	
	@Override
	public float getZeroWidthAngle() {
		return ZERO_WIDTH_ANGLE;
	}
	
	@Override
	public float getWidthAtZeroAngle() {
		return WIDTH_AT_ZERO_ANGLE;
	}
	
	@Override
	public float getAngleOffsetDeg() {
		return ANGLE_OFFSET_DEG;
	}
	
	@Override
	public float getAngleOffsetRad() {
		return ANGLE_OFFSET_RAD;
	}
	
	@Override
	public float getAnalogHeadroom() {
		return ANALOG_HEADROOM_DEG;
	}
	
	/**
	 * This is initialized before the constructor body runs, so addConstants sees a ready map
	 * despite the field's later position.
	 */
	private ParameterSubstitutionMap substitutionMap = new ParameterSubstitutionMap(SUBSTITUTION_KEY_PREFIX); 
	
	@Override
	public ParameterSubstitutionMap getParameterSubstitutionMap() {
		return substitutionMap;
	}
	
	public GripperModelCommon() {
		addConstants();
	}
	
	/**
	 * Each getter runs during construction, and the float values registered for the derived
	 * constants are the ones the initializers above already computed.
	 */
	private void addConstants() {
		substitutionMap.addFloatConstant("tcpDepthRef", getTCPDepthRef());
		substitutionMap.addIntegerConstant("fullWidth", getFullWidth());
		substitutionMap.addIntegerConstant("halfWidth", getHalfWidth());
		substitutionMap.addIntegerConstant("minForce", getMinForce());
		substitutionMap.addIntegerConstant("maxForce", getMaxForce());
		substitutionMap.addStringConstant("modelId", getModelId());
		substitutionMap.addFloatConstant("fingerLength", getFingerLength());
		substitutionMap.addFloatConstant("trussHalfWidth", getTrussHalfWidth());
		substitutionMap.addFloatConstant("fingerInnerOffset", getFingerInnerOffset());
		substitutionMap.addFloatConstant("zeroWidthAngle", getZeroWidthAngle());
		substitutionMap.addFloatConstant("angleOffsetRad", getAngleOffsetRad());
		substitutionMap.addFloatConstant("widthAtZeroAngle", getWidthAtZeroAngle());
		substitutionMap.addIntegerConstant("encodeForceDivide", getEncodeForceDivide());
		substitutionMap.addIntegerConstant("encodeForceFactor", getEncodeForceFactor());
		substitutionMap.addFloatConstant("groundVoltageOffset", getGroundVoltageOffset());
	}
}
