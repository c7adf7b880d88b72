// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.ui.component;

public interface InputTextField extends HTMLComponent {
	String getText();

	void setText(String text);

	void setEnabled(boolean enabled);
}
