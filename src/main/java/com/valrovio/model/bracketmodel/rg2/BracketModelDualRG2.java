package com.valrovio.model.bracketmodel.rg2;

import com.valrovio.model.bracketmodel.BracketModelCommon;

/**
 * The dual bracket for an RG2: two grippers on opposite sides of the flange axis, each
 * leaning outwards. The numbers are nominal values.
 */
public class BracketModelDualRG2 extends BracketModelCommon {

	private static final float MOUNT_HEIGHT = 40f;
	private static final float GRIPPER_SIDE_OFFSET = 48f;
	private static final float GRIPPER_MOUNT_ANGLE = 30f;
	private static final int MIN_TILT = -30;
	private static final int MAX_TILT = 60;
	private static final float BRACKET_MASS = 0.26f;
	private static final float BRACKET_CENTER_HEIGHT = 18f;
	private static final float GRIPPER_CENTER_DEPTH = 52f;

	public BracketModelDualRG2() {
		super(MOUNT_HEIGHT, GRIPPER_SIDE_OFFSET, GRIPPER_MOUNT_ANGLE, MIN_TILT, MAX_TILT, BRACKET_MASS, BRACKET_CENTER_HEIGHT,
				GRIPPER_CENTER_DEPTH);
	}
}
