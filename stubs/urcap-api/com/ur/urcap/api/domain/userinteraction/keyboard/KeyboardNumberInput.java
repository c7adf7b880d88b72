// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.domain.userinteraction.keyboard;

import javax.swing.JTextField;

public interface KeyboardNumberInput<T> {
	void setInitialValue(T value);

	void show(JTextField textField, KeyboardInputCallback<T> callback);
}
