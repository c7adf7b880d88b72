/*
 * Extends the URCap InstallationNodeContribution with what this code needs from the installation
 * node: view control, enabling and tool output 1 switching, and script and TCP text generation. It
 * also gives access to the settings, hardware handler, 3D mount, header view and language handler,
 * and has setters that wire collaborators in.
 */
package com.ur.urcap.onrobot.impl;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.onrobot.impl.animation.IHeaderView;
import com.ur.urcap.onrobot.impl.animation.IMount3D;
import com.ur.urcap.onrobot.impl.animation.Zoom;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;

import java.util.ArrayList;

import ixvaTec.IHardwareHandler;

public interface IORInstallationNodeContribution extends InstallationNodeContribution {

	void setMasterSlaveView(boolean masterSlaveView);

	void setEnableRG(boolean enableRG);

	void enableHW(boolean isEnabled);

	void setToolOut1(boolean isON);

	void initialize(DataModel dataModel);

	boolean isViewSlaveSelected();

	void openView();

	void closeView();

	boolean isDefined();

	ArrayList<String> commandScriptDef();

	void generateScript(ScriptWriter writer);

	int constrainTCPWidth(int width);

	IMount3D getMount3D();

	IRGSettings getRGSettings();

	IHardwareHandler getHardwareHandler();

	IHeaderView getHeaderView();

	LanguageHandler getLanguageHandler();

	void setLanguageHandler(LanguageHandler languageHandler);

	/**
	 * The setters from here to setFinger let the caller hand shared holders and the zoom to the
	 * contribution.
	 */
	void setUrCapAPIHolder(URCapAPIHolder holder);

	void setCurrentORInstallationNodeContributionHolder(CurrentORInstallationNodeContributionHolder holder);

	void setFinger(Zoom zoom);

	/**
	 * The last added RG node can be stored and read back through this pair.
	 */
	void setLastAddedRGNode(IORProgramNodeContribution node);

	IORProgramNodeContribution getLastAddedRGNode();

	ArrayList<String> printTCPString(boolean forceStart, IGripperState gripperState);

	ArrayList<String> generateInitVars();

	String printTCPpose(boolean start, IGripperState gripperState);
}
