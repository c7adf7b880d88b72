/*
 * Supplies fixed layout values for the CB3 control box: a light grey background, absolute
 * positions and sizes for the header, program, zoom, 3D mount and width animation views, and sizes
 * for the buttons and the About dialog. The getters return the same static AWT objects on every
 * call, so a change made through one returned Point, Rectangle or Dimension is seen by all
 * callers.
 */
package com.valrovio.model.controlbox.layout.cb3;

import com.valrovio.model.controlbox.layout.ControlBoxLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class ControlBoxLayoutCB3 implements ControlBoxLayout {

	/**
	 * Each channel is 238/255 as a float, which the float Color constructor maps back to the 0–255
	 * value 238.
	 */
	private static final Color backGrounColor = new Color( 238F/255F, 238F/255F, 238F/255F );
	private static final Point widthAnimationLocation = new Point( 510, 115 );
	private static final Point headerViewLocation =  new Point( 670, 60 );
	private static final Point programLocation = new Point( 670, 80 );
	private static final Point mount3DInstallLocation = new Point( 370, 90 );
	private static final Point mount3DProgramLocation = new Point( 370, 110 );
	private static final Point zoomLocation = new Point( 181, 155 );	
	

	/**
	 * x 335, y 67, width 170, height 25; CB5 widens this to 200 and moves x to 365.
	 */
	private static final Rectangle updateButtonBounds = new Rectangle( 335, 67, 170, 25 );
	private static final Dimension closeButtonDimension = new Dimension( 120, 30 );
	
	@Override public Color getBackgroundColor() { return backGrounColor; }
	@Override public Point getWidthAnimationLocation() { return widthAnimationLocation; }
	@Override public Point getHeaderViewLocation() { return headerViewLocation; }
	@Override public int getHeaderViewLedBoundsWidth() { return 28; }
	@Override public int getHeaderViewLogoButtonBoundsInsetsLeftOffset() { return 39; }
	@Override public Rectangle getUpdateButtonBounds() { return updateButtonBounds; }
	@Override public Dimension getCloseButtonDimension() { return closeButtonDimension; }
	@Override public Point getProgramLocation() { return programLocation; }
	@Override public Point getZoomLocation() { return zoomLocation; }
	@Override public Point getMount3DInstallLocation() { return mount3DInstallLocation; }
	@Override public Point getMount3DProgramLocation() { return mount3DProgramLocation; }
	/**
	 * Five less than the dialog width of 575 returned below.
	 */
	@Override public int getAboutDialogFirmwareInfoWidth() { return 570; }
	@Override public int getAboutDialogWidth() { return 575; }
}
