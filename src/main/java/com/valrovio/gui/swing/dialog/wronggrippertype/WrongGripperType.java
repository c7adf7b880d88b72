package com.valrovio.gui.swing.dialog.wronggrippertype;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Content of the dialog shown when the attached gripper is not the configured type: a message
 * above a Cancel and a Restart button. The caller sets the texts and the actions.
 */
public class WrongGripperType {
	private final JPanel rootPanel = new JPanel(new BorderLayout());
	private final JTextArea textArea = new JTextArea(6, 36);
	private final JButton restartButton = new JButton("Restart");
	private final JButton cancelButton = new JButton("Cancel");

	public WrongGripperType() {
		rootPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		rootPanel.add(textArea, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
		buttonPanel.add(cancelButton);
		buttonPanel.add(restartButton);
		rootPanel.add(buttonPanel, BorderLayout.SOUTH);
	}

	public JPanel getRootPanel() {
		return rootPanel;
	}

	public JTextArea getTextArea() {
		return textArea;
	}

	public JButton getRestartButton() {
		return restartButton;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}
}
