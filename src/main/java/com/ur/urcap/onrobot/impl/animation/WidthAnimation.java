/*
 * Draws the gripper's two fingers in a small window, spaced by the width read from the gripper
 * listener, with the fingertip offset as grey pads on their inner faces and an orange marker for
 * the block mode. change and offset store volatile values from the caller's thread and ask the
 * panel to repaint, and FingerView reads them on the Swing thread. run builds the window without
 * showing it, so reviveGrip must follow to show it. The setters must run before run and change,
 * which use those objects unchecked.
 */
package com.ur.urcap.onrobot.impl.animation;

import com.valrovio.model.GripperModel;
import com.valrovio.model.controlbox.ControlBox;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import obtaVex.IGripperListen;

/**
 * The window is never made when headless; until run has made it, showing and hiding do nothing.
 */
public class WidthAnimation implements IWidthAnimation {

	private static final int VIEW_WIDTH = 220;
	private static final int VIEW_HEIGHT = 120;
	private static final int FINGER_THICKNESS = 10;
	private static final int FINGER_TOP = 15;
	private static final int FINGER_LENGTH = 70;

	/**
	 * Picks the marker FingerView draws: BETWEEN a bar between the fingertips, AROUND a U shape
	 * outside them, NONE nothing.
	 */
	private enum Block {
		NONE, BETWEEN, AROUND
	}

	private IGripperListen gripperListen;
	private GripperModel gripperModel;
	private ControlBox controlBox;
	/**
	 * Written on the caller's thread and read on the Swing thread while painting, so they are
	 * volatile.
	 */
	private volatile double width = 0;
	private volatile float fingertipOffset = 0;
	private volatile Block block = Block.NONE;
	private JFrame frame;
	private JPanel view;

	@Override
	public void run() {
		// Building a JFrame would throw when headless; returning leaves frame and view null, which
		// the other methods check for.
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				view = new FingerView();
				view.setBackground(controlBox.getControlBoxLayout().getBackgroundColor());
				frame = new JFrame();
				frame.setUndecorated(true);
				frame.setContentPane(view);
				frame.setSize(VIEW_WIDTH, VIEW_HEIGHT);
				frame.setLocation(controlBox.getControlBoxLayout().getWidthAnimationLocation());
			}
		});
	}

	@Override
	public void change() {
		// The width the fingers open to, before the fingertip offset is taken off.
		width = gripperListen.getRawGripperWidth((float) gripperListen.getGripperAngle());
		repaint();
	}

	@Override
	public void sizeBlock() {
		// The block setters do not repaint; the new marker shows on the next repaint, such as one
		// from change or offset.
		block = Block.BETWEEN;
	}

	@Override
	public void externalBlock() {
		block = Block.AROUND;
	}

	@Override
	public void moveBlock() {
		block = Block.NONE;
	}

	@Override
	public void killGrip() {
		setVisible(false);
	}

	@Override
	public void reviveGrip() {
		setVisible(true);
	}

	@Override
	public void offset(float offset) {
		fingertipOffset = offset;
		repaint();
	}

	private void setVisible(final boolean visible) {
		// Queued after the runnable from run, so a show asked for after run finds the frame built.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (frame != null) {
					frame.setVisible(visible);
				}
			}
		});
	}

	private void repaint() {
		JPanel shown = view;
		if (shown != null) {
			shown.repaint();
		}
	}

	@SuppressWarnings("serial")
	private class FingerView extends JPanel {

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Fits the full width plus four finger thicknesses into the window: if getFullWidth is
			// 180, scale is (220 - 40) / 180 = 1, so a width of 90 gives half 45 and inner finger
			// faces at 110 - 45 = 65 and 155.
			double scale = (VIEW_WIDTH - 4.0 * FINGER_THICKNESS) / gripperModel.getFullWidth();
			int center = VIEW_WIDTH / 2;
			int half = (int) Math.round(Math.max(0, width) * scale / 2);
			int pad = (int) Math.round(Math.max(0, fingertipOffset) * scale);
			int tipTop = FINGER_TOP + FINGER_LENGTH - 25;
			if (block == Block.BETWEEN) {
				g.setColor(Color.ORANGE);
				g.fillRect(center - half + pad, tipTop + 5, 2 * (half - pad), 20);
			} else if (block == Block.AROUND) {
				g.setColor(Color.ORANGE);
				// Outer finger edges; two 8-pixel uprights hug them and a bar joins them at y 90,
				// just below the finger ends at 85.
				int outer = half + FINGER_THICKNESS;
				g.fillRect(center - outer - 8, tipTop, 8, 30);
				g.fillRect(center + outer, tipTop, 8, 30);
				g.fillRect(center - outer - 8, tipTop + 30, 2 * outer + 16, 8);
			}
			g.setColor(Color.DARK_GRAY);
			g.fillRect(center - half - FINGER_THICKNESS, FINGER_TOP, FINGER_THICKNESS, FINGER_LENGTH);
			g.fillRect(center + half, FINGER_TOP, FINGER_THICKNESS, FINGER_LENGTH);
			g.setColor(Color.GRAY);
			g.fillRect(center - half, tipTop, pad, 25);
			g.fillRect(center + half - pad, tipTop, pad, 25);
		}
	}

	public void setGripperListen(IGripperListen gripperListen) {
		this.gripperListen = gripperListen;
	}

	public void setGripperModel(GripperModel gripperModel) {
		this.gripperModel = gripperModel;
	}

	public void setControlBox(ControlBox controlBox) {
		this.controlBox = controlBox;
	}
}
