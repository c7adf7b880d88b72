/*
 * Error kinds a HardwareState can carry; NONE is its default.
 */
package ixvaTec;

public enum ERROR
{
	NONE, NO_RESPONSE, NO_CONNECTION, CONTROLLER_INTERRUP_ERROR
};
