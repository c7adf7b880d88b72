// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.ui.component;

import java.awt.image.BufferedImage;

public interface LabelComponent extends HTMLComponent {
	String getText();

	void setText(String text);

	void setImage(BufferedImage image);
}
