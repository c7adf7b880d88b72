/*
 * Shows one finger close up with its fingertip offset drawn to scale and printed in mm beside it.
 * run takes the starting offset from Offset.get, then builds and shows the window on the Swing
 * thread; offset2 updates the volatile value and repaints. controlBox must be set before run,
 * which uses it unchecked.
 */
package com.ur.urcap.onrobot.impl.animation;

import com.valrovio.model.controlbox.ControlBox;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import obtaVex.Offset;

/**
 * A close view of one fingertip with the fingertip offset on it. run makes and shows it, sleep
 * hides it and wakeup shows it again; none of them does anything when headless.
 */
public class Zoom {

	private static final int VIEW_WIDTH = 160;
	private static final int VIEW_HEIGHT = 120;
	/** Pixels per mm. */
	private static final int SCALE = 6;

	private ControlBox controlBox;
	private volatile double offset = 0;
	private JFrame frame;
	private JPanel view;

	public void run() {
		// Read before the headless check, so offset holds the value even when no window is made.
		offset = Offset.get();
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				view = new FingertipView();
				view.setBackground(controlBox.getControlBoxLayout().getBackgroundColor());
				frame = new JFrame();
				frame.setUndecorated(true);
				frame.setContentPane(view);
				frame.setSize(VIEW_WIDTH, VIEW_HEIGHT);
				frame.setLocation(controlBox.getControlBoxLayout().getZoomLocation());
				frame.setVisible(true);
			}
		});
	}

	public void sleep() {
		setVisible(false);
	}

	public void wakeup() {
		setVisible(true);
	}

	/**
	 * The offset in mm to draw.
	 */
	public void offset2(double offset) {
		this.offset = offset;
		JPanel shown = view;
		if (shown != null) {
			shown.repaint();
		}
	}

	private void setVisible(final boolean visible) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (frame != null) {
					frame.setVisible(visible);
				}
			}
		});
	}

	@SuppressWarnings("serial")
	private class FingertipView extends JPanel {

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// At 6 pixels per mm, 2.5 mm gives a 15-pixel pad; a negative offset draws no pad,
			// though the label still prints its value.
			int pad = (int) Math.round(Math.max(0, offset) * SCALE);
			int fingerRight = 50;
			g.setColor(Color.DARK_GRAY);
			g.fillRect(fingerRight - 40, 0, 40, VIEW_HEIGHT - 20);
			g.setColor(Color.GRAY);
			g.fillRect(fingerRight, 30, pad, VIEW_HEIGHT - 60);
			g.setColor(Color.RED);
			// Marks the pad's outer edge, at x 65 for 2.5 mm.
			g.drawLine(fingerRight + pad, 10, fingerRight + pad, VIEW_HEIGHT - 10);
			g.setColor(Color.BLACK);
			// English symbols keep the decimal point a dot, and "0.0" prints one decimal, so 2.46
			// shows as 2.5.
			DecimalFormat dF = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ENGLISH));
			g.drawString(dF.format(offset) + " mm", fingerRight + pad + 6, VIEW_HEIGHT / 2);
		}
	}

	public void setControlBox(ControlBox controlBox) {
		this.controlBox = controlBox;
	}
}
