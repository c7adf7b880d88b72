// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.ui.component;

public interface DivComponent extends HTMLComponent {
	void setVisible(boolean visible);
}
