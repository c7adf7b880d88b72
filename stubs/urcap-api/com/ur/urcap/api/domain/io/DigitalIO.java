// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.domain.io;

public interface DigitalIO extends IO {
	boolean getValue();

	void setValue(boolean value);
}
