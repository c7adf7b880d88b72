package com.valrovio.model.bracketmodel.rg6;

import com.valrovio.model.bracketmodel.BracketModelCommon;

/**
 * The precision bracket for an RG6: one gripper close to the flange, fixed straight. The numbers are nominal values.
 */
public class BracketModelPrecisionRG6 extends BracketModelCommon {

	private static final float MOUNT_HEIGHT = 14f;
	private static final float GRIPPER_SIDE_OFFSET = 0f;
	private static final float GRIPPER_MOUNT_ANGLE = 0f;
	private static final int MIN_TILT = 0;
	private static final int MAX_TILT = 0;
	private static final float BRACKET_MASS = 0.07f;
	private static final float BRACKET_CENTER_HEIGHT = 7f;
	private static final float GRIPPER_CENTER_DEPTH = 64f;

	public BracketModelPrecisionRG6() {
		super(MOUNT_HEIGHT, GRIPPER_SIDE_OFFSET, GRIPPER_MOUNT_ANGLE, MIN_TILT, MAX_TILT, BRACKET_MASS, BRACKET_CENTER_HEIGHT,
				GRIPPER_CENTER_DEPTH);
	}
}
