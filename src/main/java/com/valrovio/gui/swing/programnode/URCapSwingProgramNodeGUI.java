/*
 * Creates every component as a final field when the object is built and hands them out through
 * getters, so the caller adds listeners, translations and values afterwards. The constructor
 * passes the panel to GuiBase and then lays out five sections in a single column. The three titled
 * sections get their rows from addRow, which packs components into columns 0 to 3 and puts a
 * stretching filler in column 4.
 */
package com.valrovio.gui.swing.programnode;

import com.valrovio.gui.swing.GuiBase;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The program node's Swing panel, built into the panel PolyScope gives the view. From the top:
 * the LED and logo buttons, the target width and force, the master/slave choice (dual bracket
 * only), the current width with the open and close buttons, and the misc settings. The texts set
 * here are the English defaults that the translation falls back to.
 */
public class URCapSwingProgramNodeGUI extends GuiBase {
	/**
	 * Created without text; the caller gives them their content.
	 */
	private final JButton ledButton = new JButton();
	private final JButton logoButton = new JButton();

	private final JPanel targetWidthAndForcePanel = new JPanel(new GridBagLayout());
	private final JLabel widthInputLabel = new JLabel("Width");
	private final JTextField widthInputField = new JTextField(6);
	private final JLabel widthInputUnitLabel = new JLabel("mm");
	private final JLabel forceInputLabel = new JLabel("Force");
	private final JTextField forceInputField = new JTextField(6);
	private final JLabel forceInputUnitLabel = new JLabel("N");
	/**
	 * Drawn flat by buildUI, with no fill, border or focus mark.
	 */
	private final JButton tooHighForceInfoButton = new JButton();
	private final JButton performActionNowButton = new JButton("Perform action now");

	private final JPanel masterSlavePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	/**
	 * Master starts selected; the button group in buildUI keeps at most one of the two selected.
	 */
	private final JRadioButton masterRadioButton = new JRadioButton("Master", true);
	private final JRadioButton slaveRadioButton = new JRadioButton("Slave");

	private final JPanel currentWidthPanel = new JPanel(new GridBagLayout());
	private final JLabel currentWidthValueLabel = new JLabel("0");
	private final JLabel currentWidthUnitLabel = new JLabel("mm");
	private final JButton saveCurrentWidthButton = new JButton("Save as Target");
	private final JButton openButton = new JButton("Open");
	private final JButton closeButton = new JButton("Close");

	private final JPanel miscSettingsPanel = new JPanel(new GridBagLayout());
	private final JCheckBox setPayloadCheckbox = new JCheckBox("Set payload");
	private final JTextField setPayloadValueField = new JTextField(6);
	private final JLabel setPayloadUnitLabel = new JLabel("kg");
	private final JCheckBox depthCompensationCheckBox = new JCheckBox("Depth compensation");
	private final JLabel fingertipOffsetLabel = new JLabel("Fingertip offset");
	private final JLabel fingertipOffsetValueLabel = new JLabel("0.0");
	private final JLabel fingertipOffsetUnitLabel = new JLabel("mm");

	/**
	 * buildUI runs after GuiBase has the panel and replaces the panel's layout with a
	 * GridBagLayout, dropping whatever layout it had.
	 */
	public URCapSwingProgramNodeGUI(JPanel jPanel) {
		super(jPanel);
		buildUI(jPanel);
	}

	private void buildUI(JPanel panel) {
		JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		headerPanel.add(ledButton);
		headerPanel.add(logoButton);

		targetWidthAndForcePanel.setBorder(BorderFactory.createTitledBorder("Target width and force"));
		addRow(targetWidthAndForcePanel, 0, widthInputLabel, widthInputField, widthInputUnitLabel);
		// This row holds four components, the most of any row, filling columns 0 to 3 before the
		// filler.
		addRow(targetWidthAndForcePanel, 1, forceInputLabel, forceInputField, forceInputUnitLabel, tooHighForceInfoButton);
		addRow(targetWidthAndForcePanel, 2, performActionNowButton);
		tooHighForceInfoButton.setContentAreaFilled(false);
		tooHighForceInfoButton.setBorderPainted(false);
		tooHighForceInfoButton.setFocusPainted(false);

		// Grouping makes selecting one radio button clear the other.
		ButtonGroup masterSlaveGroup = new ButtonGroup();
		masterSlaveGroup.add(masterRadioButton);
		masterSlaveGroup.add(slaveRadioButton);
		masterSlavePanel.add(masterRadioButton);
		masterSlavePanel.add(slaveRadioButton);

		currentWidthPanel.setBorder(BorderFactory.createTitledBorder("Current width"));
		addRow(currentWidthPanel, 0, currentWidthValueLabel, currentWidthUnitLabel, saveCurrentWidthButton);
		addRow(currentWidthPanel, 1, openButton, closeButton);

		miscSettingsPanel.setBorder(BorderFactory.createTitledBorder("Settings"));
		addRow(miscSettingsPanel, 0, setPayloadCheckbox, setPayloadValueField, setPayloadUnitLabel);
		addRow(miscSettingsPanel, 1, depthCompensationCheckBox);
		addRow(miscSettingsPanel, 2, fingertipOffsetLabel, fingertipOffsetValueLabel, fingertipOffsetUnitLabel);

		panel.setLayout(new GridBagLayout());
		// The order here is the top-to-bottom order on screen, since gridy is the array index.
		Component[] sections = { headerPanel, targetWidthAndForcePanel, masterSlavePanel, currentWidthPanel, miscSettingsPanel };
		for (int i = 0; i < sections.length; i++) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = i;
			// With weightx 1 and horizontal fill, each section stretches to the panel's width.
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.weightx = 1;
			// The last section takes the spare height, so the sections stay at the top.
			c.weighty = (i == sections.length - 1) ? 1 : 0;
			// 10 pixels at the sides and 5 above and below each section, so neighbouring sections
			// are 10 apart.
			c.insets = new Insets(5, 10, 5, 10);
			panel.add(sections[i], c);
		}
	}

	/**
	 * Lays the components out left to right in the given row; a cell right of the widest row takes
	 * the spare width, so the columns stay packed to the left, clear of the width animation.
	 */
	private void addRow(JPanel panel, int row, Component... components) {
		for (int i = 0; i < components.length; i++) {
			GridBagConstraints c = new GridBagConstraints();
			// Column equals position in the call, so the argument order is the left-to-right
			// order.
			c.gridx = i;
			c.gridy = row;
			// A component alone in its row spans the columns, so it does not widen the first one.
			c.gridwidth = components.length == 1 ? 4 : 1;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(4, 6, 4, 6);
			panel.add(components[i], c);
		}
		// The filler is an empty label at column 4 with weightx 1; every other cell has weight 0,
		// so all spare width goes to it.
		GridBagConstraints filler = new GridBagConstraints();
		filler.gridx = 4;
		filler.gridy = row;
		filler.weightx = 1;
		panel.add(new JLabel(), filler);
	}

	/**
	 * The getters return the laid-out components themselves, so changes made through them show in
	 * the panel.
	 */
	public JButton getLedButton() {
		return ledButton;
	}

	public JButton getLogoButton() {
		return logoButton;
	}

	public JPanel getTargetWidthAndForcelPanel() {
		return targetWidthAndForcePanel;
	}

	public JLabel getWidthInputLabel() {
		return widthInputLabel;
	}

	public JTextField getWidthInputField() {
		return widthInputField;
	}

	public JLabel getForceInputLabel() {
		return forceInputLabel;
	}

	public JTextField getForceInputField() {
		return forceInputField;
	}

	public JLabel getForceInputUnitLabel() {
		return forceInputUnitLabel;
	}

	public JButton getTooHighForceInfoButton() {
		return tooHighForceInfoButton;
	}

	public JButton getPerformActionNowButton() {
		return performActionNowButton;
	}

	/**
	 * Unlike the three titled sections, this panel has no border and no addRow layout; it is a
	 * left-aligned flow.
	 */
	public JPanel getMasterSlavePanel() {
		return masterSlavePanel;
	}

	public JRadioButton getMasterRadioButton() {
		return masterRadioButton;
	}

	public JRadioButton getSlaveRadioButton() {
		return slaveRadioButton;
	}

	public JPanel getCurrentWidthPanel() {
		return currentWidthPanel;
	}

	/**
	 * Shows "0" until its text is set.
	 */
	public JLabel getCurrentWidthValueLabel() {
		return currentWidthValueLabel;
	}

	public JLabel getCurrentWidthUnitLabel() {
		return currentWidthUnitLabel;
	}

	public JButton getSaveCurrentWidthButton() {
		return saveCurrentWidthButton;
	}

	public JButton getOpenButton() {
		return openButton;
	}

	public JButton getCloseButton() {
		return closeButton;
	}

	public JPanel getMiscSettingsPanel() {
		return miscSettingsPanel;
	}

	public JCheckBox getSetPayloadCheckbox() {
		return setPayloadCheckbox;
	}

	public JTextField getSetPayloadValueField() {
		return setPayloadValueField;
	}

	public JLabel getSetPayloadUnitLabel() {
		return setPayloadUnitLabel;
	}

	public JCheckBox getDepthCompensationCheckBox() {
		return depthCompensationCheckBox;
	}

	public JLabel getFingertipOffsetLabel() {
		return fingertipOffsetLabel;
	}

	/**
	 * Shows "0.0" until its text is set.
	 */
	public JLabel getFingertipOffsetValueLabel() {
		return fingertipOffsetValueLabel;
	}

	public JLabel getFingertipOffsetUnitLabel() {
		return fingertipOffsetUnitLabel;
	}
}
