/*
 * Declares what a gripper model must supply: fixed sizes, force and payload limits, finger and
 * truss geometry, electrical figures, and the model's identity. widthToAngle, angleToWidth and
 * angleToDepth convert between finger opening, finger angle and fingertip depth. getGripperModelId
 * returns the enum identity, and getModelId returns a string form.
 */
package com.valrovio.model;

public interface GripperModel {
	public int getFullWidth();

	public int getHalfWidth();

	public int getMinForce();

	public int getMaxForce();

	public int getActionDefaultForce();

	public int getMaxPayload();

	public float getfingerThickness();
	
	public float getFingerInnerOffset();

	public float getFingerHalfThickness();

	public float getFingerLength();

	public float getTrussHalfWidth();
	
	public float getMomentHalfWidth();

	public float getMomentDepth();
	
	public float getMomentInnerDepth();

	public float getOrigin();
	
	public float getDepth45degRef();
	
	public float getHalfWidth45degRef();
	
	public float getTrussDepth();
	
	public float getFingertipDepthRef();

	public float getTCPDepthRef();

	public float widthToAngle(float width);
	
	/**
	 * GripperModelCommon implements this and angleToDepth with angles in radians, and widthToAngle
	 * returns radians.
	 */
	public float angleToWidth(float angle);

	public float angleToDepth(float angle);
	
	public float getZeroWidthAngle();

	public float getWidthAtZeroAngle();

	public float getAnalogHeadroom();

	public float getAngleAtZeroWidth();

	public float getAngleOffsetDeg();

	public float getAngleOffsetRad();

	public int getEncodeForceDivide();

	public int getEncodeForceFactor();

	public ModelId getGripperModelId();

	public String getModelId();
	
	public float getGripperOutputResistance();
	
	public float getGroundVoltageOffset();
	
	public boolean supportsDigitalCommunication();

	public float getGripperMass() ;
	
	public int getGripperFullMovementTimeoutMS();
	
}
