/*
 * Holds a Swing JPanel given at construction and returns it through getjPanel.
 */
package com.valrovio.gui.swing;

import javax.swing.JPanel;

public class GuiBase {
	private JPanel jPanel;

	public JPanel getjPanel() {
		return jPanel;
	}

	public GuiBase(JPanel jPanel) {
		super();
		this.jPanel = jPanel;
	}
	
	
}
