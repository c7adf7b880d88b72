package com.ur.urcap.onrobot.impl.tcp;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputRadioButton;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.onrobot.impl.CurrentORInstallationNodeContributionHolder;
import com.ur.urcap.onrobot.impl.GripperState;
import com.ur.urcap.onrobot.impl.IORInstallationNodeContribution;
import com.ur.urcap.onrobot.impl.IRGSettings;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Sets the TCP for the program steps that follow: that of the master or the slave gripper (dual
 * bracket only), at a width in mm or at the width the fingers have when the node runs. The choice
 * is kept in a GripperState, stored in the node's DataModel; the script lines come from the
 * current installation.
 */
public class ORProgramNodeTCPContribution implements ProgramNodeContribution {
	private static final String SLAVE = "gripperSelection";
	private static final String TCP_WIDTH = "tcp_width";
	private static final String TCP_TO_CURRENT_WIDTH = "tcpToCurrentWidth";

	private LanguageHandler languageHandler;
	private CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder;
	private DataModel model;
	private final GripperState gripperState = new GripperState();

	@Div(id = "gripperSelect")
	private DivComponent gripperSelect;
	@Input(id = "master")
	private InputRadioButton master;
	@Input(id = "slave")
	private InputRadioButton slave;
	@Label(id = "masterLbl")
	private LabelComponent masterLbl;
	@Label(id = "slaveLbl")
	private LabelComponent slaveLbl;
	@Label(id = "widthLbl")
	private LabelComponent widthLbl;
	@Input(id = "width")
	private InputTextField widthField;
	@Label(id = "mm")
	private LabelComponent mmLbl;
	@Input(id = "currentWidth")
	private InputCheckBox currentWidthBox;
	@Label(id = "currentWidthLbl")
	private LabelComponent currentWidthLbl;

	/**
	 * A new node starts with the master gripper at the width the installation places its TCP at,
	 * and stores that width so it no longer follows the installation.
	 */
	public void initialize(DataModel model) {
		this.model = model;
		gripperState.setSlaveSelected(model.get(SLAVE, false));
		gripperState.setMasterGripperWidth(model.get(TCP_WIDTH, getRGSettings().getMasterGripperWidth()));
		gripperState.setTcpToCurrentWidth(model.get(TCP_TO_CURRENT_WIDTH, false));
		if (!model.isSet(TCP_WIDTH)) {
			model.set(TCP_WIDTH, gripperState.getMasterGripperWidth());
		}
	}

	private IORInstallationNodeContribution getInstallationNode() {
		return currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution();
	}

	private IRGSettings getRGSettings() {
		return getInstallationNode().getRGSettings();
	}

	/**
	 * On a single gripper, any stored slave selection is ignored.
	 */
	private boolean isDualBracketAndSlaveSelected() {
		return getRGSettings().isDualGripper() && gripperState.isSlaveSelected();
	}

	private void setLabelTextTranslation(String translationKey, LabelComponent label) {
		// The current text is the fallback when no translation exists.
		label.setText(languageHandler.getTranslation(translationKey, label.getText()));
	}

	@Override
	public void openView() {
		setLabelTextTranslation("master", masterLbl);
		setLabelTextTranslation("slave", slaveLbl);
		setLabelTextTranslation("widthLbl", widthLbl);
		setLabelTextTranslation("mm", mmLbl);
		setLabelTextTranslation("currentWidthLbl", currentWidthLbl);

		gripperSelect.setVisible(getRGSettings().isDualGripper());
		if (isDualBracketAndSlaveSelected()) {
			slave.setSelected();
		} else {
			master.setSelected();
		}
		widthField.setText(Integer.toString(gripperState.getMasterGripperWidth()));
		widthField.setEnabled(!gripperState.isTcpToCurrentWidth());
		currentWidthBox.setSelected(gripperState.isTcpToCurrentWidth());
	}

	@Override
	public void closeView() {
	}

	/**
	 * For example "TCP Slave 50 mm" on a dual bracket, or "TCP Current width" on a single one.
	 */
	@Override
	public String getTitle() {
		StringBuilder title = new StringBuilder(languageHandler.getTranslation("tcpLbl", "TCP"));
		if (getRGSettings().isDualGripper()) {
			title.append(" ");
			if (gripperState.isSlaveSelected()) {
				title.append(languageHandler.getTranslation("slave", "Slave"));
			} else {
				title.append(languageHandler.getTranslation("master", "Master"));
			}
		}
		title.append(" ");
		if (gripperState.isTcpToCurrentWidth()) {
			title.append(languageHandler.getTranslation("currentWidthLbl", "Current width"));
		} else {
			title.append(gripperState.getMasterGripperWidth()).append(" ").append(languageHandler.getTranslation("mm", "mm"));
		}
		return title.toString();
	}

	/**
	 * The TCP can only be set while the gripper is enabled, since only then does the installation
	 * write the gripper's script.
	 */
	@Override
	public boolean isDefined() {
		return getRGSettings().isEnableRG();
	}

	@Override
	public void generateScript(ScriptWriter writer) {
		for (String line : getInstallationNode().printTCPString(isDualBracketAndSlaveSelected(), gripperState)) {
			writer.appendLine(line);
		}
	}

	private void setSlaveSelected(boolean slaveSelected) {
		if (slaveSelected != gripperState.isSlaveSelected()) {
			gripperState.setSlaveSelected(slaveSelected);
			model.set(SLAVE, slaveSelected);
		}
	}

	@Input(id = "master")
	private void masterSelected(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE && master.isSelected()) {
			setSlaveSelected(false);
		}
	}

	@Input(id = "slave")
	private void slaveSelected(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE && slave.isSelected()) {
			setSlaveSelected(true);
		}
	}

	/**
	 * Commas are accepted as decimal separators and the value is rounded. Text that does not parse
	 * keeps the current width. The width is clamped as the installation clamps its own.
	 */
	@Input(id = "width")
	private void widthChange(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
			otherSymbols.setDecimalSeparator('.');
			DecimalFormat dF = new DecimalFormat("#####", otherSymbols);

			int value = gripperState.getMasterGripperWidth();
			try {
				value = (int) Math.round(dF.parse(widthField.getText().replace(',', '.')).doubleValue());
			} catch (Exception e) {

			}
			value = getInstallationNode().constrainTCPWidth(value);

			gripperState.setMasterGripperWidth(value);
			model.set(TCP_WIDTH, value);
			widthField.setText(Integer.toString(value));
		}
	}

	@Input(id = "currentWidth")
	private void currentWidthChange(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE
				&& currentWidthBox.isSelected() != gripperState.isTcpToCurrentWidth()) {
			gripperState.setTcpToCurrentWidth(currentWidthBox.isSelected());
			model.set(TCP_TO_CURRENT_WIDTH, gripperState.isTcpToCurrentWidth());
			widthField.setEnabled(!gripperState.isTcpToCurrentWidth());
		}
	}

	public void setLanguageHandler(LanguageHandler languageHandler) {
		this.languageHandler = languageHandler;
	}

	public void setCurrentORInstallationNodeContributionHolder(
			CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder) {
		this.currentORInstallationNodeContributionHolder = currentORInstallationNodeContributionHolder;
	}
}
