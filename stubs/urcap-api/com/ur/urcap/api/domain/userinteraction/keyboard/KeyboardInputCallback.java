// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.domain.userinteraction.keyboard;

public interface KeyboardInputCallback<T> {
	void onOk(T value);
}
