/*
 * Each getter paints a fresh 160 by 40 image from the current text, so nothing is cached and a
 * changed text shows in the next image; only the colours differ between the two forms.
 */
package com.valrovio.button.image.dual;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A tab button drawn as an image, in an activated (selected tab) and an inactivated form, each
 * showing the button's text centred.
 */
public class DualImageButton {
	private static final int WIDTH = 160;
	private static final int HEIGHT = 40;
	private static final Color ACTIVE_BACKGROUND = new Color(73, 157, 218);
	private static final Color ACTIVE_TEXT = Color.WHITE;
	private static final Color INACTIVE_BACKGROUND = new Color(217, 217, 217);
	private static final Color INACTIVE_TEXT = new Color(90, 90, 90);

	private volatile String text = "";

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	public BufferedImage getActivatedImage() {
		return draw(ACTIVE_BACKGROUND, ACTIVE_TEXT);
	}

	public BufferedImage getInactivatedImage() {
		return draw(INACTIVE_BACKGROUND, INACTIVE_TEXT);
	}

	private BufferedImage draw(Color background, Color foreground) {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(background);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setColor(foreground);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
			FontMetrics metrics = g.getFontMetrics();
			String shown = text;
			// Centres the text, but text wider than 160 pixels starts at 0 and is cut off on the
			// right.
			int x = Math.max(0, (WIDTH - metrics.stringWidth(shown)) / 2);
			// The text box's top sits half the spare height down; adding the ascent turns that
			// into the baseline drawString needs.
			int y = (HEIGHT - metrics.getHeight()) / 2 + metrics.getAscent();
			g.drawString(shown, x, y);
		} finally {
			// Frees the graphics context even if drawing throws.
			g.dispose();
		}
		return image;
	}
}
