package com.valrovio.model.bracketmodel.rg6;

import com.valrovio.model.bracketmodel.BracketModelCommon;

/**
 * The single bracket for an RG6: one gripper on the flange axis, tilting both ways. The numbers are nominal values.
 */
public class BracketModelSingleRG6 extends BracketModelCommon {

	private static final float MOUNT_HEIGHT = 31f;
	private static final float GRIPPER_SIDE_OFFSET = 0f;
	private static final float GRIPPER_MOUNT_ANGLE = 0f;
	private static final int MIN_TILT = -90;
	private static final int MAX_TILT = 90;
	private static final float BRACKET_MASS = 0.12f;
	private static final float BRACKET_CENTER_HEIGHT = 14f;
	private static final float GRIPPER_CENTER_DEPTH = 64f;

	public BracketModelSingleRG6() {
		super(MOUNT_HEIGHT, GRIPPER_SIDE_OFFSET, GRIPPER_MOUNT_ANGLE, MIN_TILT, MAX_TILT, BRACKET_MASS, BRACKET_CENTER_HEIGHT,
				GRIPPER_CENTER_DEPTH);
	}
}
