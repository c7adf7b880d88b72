/*
 * Declares the background colour, positions, sizes and widths that views read for a control box
 * generation. The CB3 and CB5 implementations return fixed values, so callers swap the whole
 * layout object.
 */
package com.valrovio.model.controlbox.layout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public interface ControlBoxLayout {

	Color getBackgroundColor();
	Point getWidthAnimationLocation();
	Point getHeaderViewLocation();
	int getHeaderViewLedBoundsWidth();
	int getHeaderViewLogoButtonBoundsInsetsLeftOffset();
	Rectangle getUpdateButtonBounds();
	Dimension getCloseButtonDimension();
	int getAboutDialogFirmwareInfoWidth();
	int getAboutDialogWidth();
	
	Point getProgramLocation();
	Point getZoomLocation();
	Point getMount3DInstallLocation();
	Point getMount3DProgramLocation();
}
