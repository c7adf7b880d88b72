package com.valrovio.model.controlbox;

/**
 * Control box generation the URCap runs on. CB_UNKNOWN is used until the Activator has read the
 * PolyScope generation.
 */
public enum ControlBoxType
{
	CB_UNKNOWN, CB3, CB5;
}
