/*
 * Supplies fixed layout values for the CB5 control box, with the same getters as the CB3 layout
 * but larger coordinates and a white background. The static AWT objects are shared across all
 * calls and callers, so a change to a returned Point or Rectangle shows up everywhere.
 */
package com.valrovio.model.controlbox.layout.cb5;

import com.valrovio.model.controlbox.layout.ControlBoxLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class ControlBoxLayoutCB5 implements ControlBoxLayout {

	/**
	 * Float channels of 1 give full intensity, which is white (255, 255, 255).
	 */
	private static final Color backGrounColor = new Color( 1F, 1F, 1F );
	private static final Point widthAnimationLocation = new Point( 910, 215 );
	private static final Point headerViewLocation = new Point( 995, 83 );
	private static final Point programLocation = new Point( 990, 125 );
	/**
	 * Install and program 3D mount views share one location here, whereas CB3 places them 20 apart
	 * vertically.
	 */
	private static final Point mount3DInstallLocation = new Point( 770, 210 );
	private static final Point mount3DProgramLocation = new Point( 770, 210 );
	private static final Point zoomLocation = new Point( 201, 155 );
	private static final Rectangle updateButtonBounds = new Rectangle( 365, 67, 200, 25 );
	private static final Dimension closeButtonDimension = new Dimension( 130, 30 );
	
	@Override public Color getBackgroundColor() { return backGrounColor; }
	@Override public Point getWidthAnimationLocation() { return widthAnimationLocation; }
	@Override public Point getHeaderViewLocation() { return headerViewLocation; }
	@Override public int getHeaderViewLedBoundsWidth() { return 18; }
	@Override public int getHeaderViewLogoButtonBoundsInsetsLeftOffset() { return 32; }
	@Override public Rectangle getUpdateButtonBounds() { return updateButtonBounds; }
	@Override public Dimension getCloseButtonDimension() { return closeButtonDimension; }
	@Override public Point getProgramLocation() { return programLocation; }
	@Override public Point getZoomLocation() { return zoomLocation; }
	@Override public Point getMount3DInstallLocation() { return mount3DInstallLocation; }
	@Override public Point getMount3DProgramLocation() { return mount3DProgramLocation; }
	/**
	 * As in CB3, the firmware info width is the dialog width minus 5: 625 − 5 = 620.
	 */
	@Override public int getAboutDialogFirmwareInfoWidth() { return 620; }
	@Override public int getAboutDialogWidth() { return 625; }
	
}
