package com.ur.urcap.onrobot.impl;

/**
 * The bracket the gripper is mounted with. The index is the position in the bracket drop-down
 * list and the value stored in the data model.
 */
public enum BracketType {
	SINGLE(0, false), DUAL(1, true), PRECISION(2, false);

	private final int index;
	private final boolean dual;

	private BracketType(int index, boolean dual) {
		this.index = index;
		this.dual = dual;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Only the dual bracket holds a master and a slave gripper.
	 */
	public boolean isDual() {
		return dual;
	}

	/**
	 * Throws IllegalArgumentException for an index no bracket has.
	 */
	public static BracketType valueOf(int index) {
		for (BracketType bracketType : values()) {
			if (bracketType.index == index) {
				return bracketType;
			}
		}
		throw new IllegalArgumentException("Invalid bracket index: " + index);
	}
}
