// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.ui.component;

import java.util.List;

public interface SelectDropDownList extends HTMLComponent {
	void removeAllItems();

	void addItems(List<?> items);

	int getSelectedIndex();

	Object getSelectedItem();

	void selectItemAtIndex(int index);
}
