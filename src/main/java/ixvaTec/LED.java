package ixvaTec;

/**
 * Colour of the gripper status LED shown in the header views. NONE is only the header view's
 * start value, so the first real status always replaces the icon.
 */
public enum LED
{
	GRAY, RED, ORANGE, GREEN, NONE;
}
