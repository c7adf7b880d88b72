/*
 * Holds one bracket's fixed geometry and mass, passed once by each subclass constructor, and
 * answers the BracketModel getters from those fields. The gripper model is the only mutable state
 * and is null until setGripperModel is called. The two centre getters build a new point on the z
 * axis on every call.
 */
package com.valrovio.model.bracketmodel;

import com.valrovio.model.GripperModel;

import javax.vecmath.Point3d;

/**
 * A bracket given by its numbers; the six bracket classes name them.
 */
abstract public class BracketModelCommon implements BracketModel {
	private final float mountHeight;
	private final float gripperSideOffset;
	private final float gripperMountAngle;
	private final int minTilt;
	private final int maxTilt;
	private final float bracketMass;
	private final float bracketCenterHeight;
	private final float gripperCenterDepth;

	/**
	 * Must be set before CenterOfMass.calcTotalCOM runs, because that method reads the gripper
	 * mass through this model.
	 */
	private GripperModel gripperModel;

	protected BracketModelCommon(float mountHeight, float gripperSideOffset, float gripperMountAngle, int minTilt, int maxTilt,
			float bracketMass, float bracketCenterHeight, float gripperCenterDepth) {
		this.mountHeight = mountHeight;
		this.gripperSideOffset = gripperSideOffset;
		this.gripperMountAngle = gripperMountAngle;
		this.minTilt = minTilt;
		this.maxTilt = maxTilt;
		this.bracketMass = bracketMass;
		this.bracketCenterHeight = bracketCenterHeight;
		this.gripperCenterDepth = gripperCenterDepth;
	}

	@Override
	public void setGripperModel(GripperModel gripperModel) {
		this.gripperModel = gripperModel;
	}

	@Override
	public GripperModel getGripperModel() {
		return gripperModel;
	}

	@Override
	public float getMountHeight() {
		return mountHeight;
	}

	@Override
	public float getGripperSideOffset() {
		return gripperSideOffset;
	}

	@Override
	public float getGripperMountAngle() {
		return gripperMountAngle;
	}

	@Override
	public int getMinTilt() {
		return minTilt;
	}

	@Override
	public int getMaxTilt() {
		return maxTilt;
	}

	@Override
	public float getBracketMass() {
		return bracketMass;
	}

	@Override
	public Point3d getBracketCenter() {
		// A new point on each call, because CenterOfMass transforms the result in place; e.g. a
		// centre height of 18 gives (0, 0, 18) before the bracket frame moves it.
		return new Point3d(0, 0, bracketCenterHeight);
	}

	@Override
	public Point3d getGripperCenter() {
		return new Point3d(0, 0, gripperCenterDepth);
	}
}
