package com.valrovio.model.bracketmodel.rg6;

import com.valrovio.model.GripperModel;
import com.valrovio.model.bracketmodel.BracketModel;

import javax.vecmath.Point3d;

/**
 * The precision bracket for an RG6: one gripper close to the flange, fixed straight. The numbers are nominal values.
 */
public class BracketModelPrecisionRG6 implements BracketModel {

	private static final float MOUNT_HEIGHT = 14f;
	private static final float GRIPPER_SIDE_OFFSET = 0f;
	private static final float GRIPPER_MOUNT_ANGLE = 0f;
	private static final int MIN_TILT = 0;
	private static final int MAX_TILT = 0;
	private static final float BRACKET_MASS = 0.07f;
	private static final float BRACKET_CENTER_HEIGHT = 7f;
	private static final float GRIPPER_CENTER_DEPTH = 64f;

	private GripperModel gripperModel;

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
		return MOUNT_HEIGHT;
	}

	@Override
	public float getGripperSideOffset() {
		return GRIPPER_SIDE_OFFSET;
	}

	@Override
	public float getGripperMountAngle() {
		return GRIPPER_MOUNT_ANGLE;
	}

	@Override
	public int getMinTilt() {
		return MIN_TILT;
	}

	@Override
	public int getMaxTilt() {
		return MAX_TILT;
	}

	@Override
	public float getBracketMass() {
		return BRACKET_MASS;
	}

	@Override
	public Point3d getBracketCenter() {
		return new Point3d(0, 0, BRACKET_CENTER_HEIGHT);
	}

	@Override
	public Point3d getGripperCenter() {
		return new Point3d(0, 0, GRIPPER_CENTER_DEPTH);
	}
}
