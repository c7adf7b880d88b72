// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.ui.component;

public interface InputRadioButton extends HTMLComponent {
	boolean isSelected();

	void setSelected();
}
