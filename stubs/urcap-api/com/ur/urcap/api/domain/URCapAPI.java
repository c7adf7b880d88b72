// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.domain;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.domain.io.IOModel;

public interface URCapAPI {
	SoftwareVersion getSoftwareVersion();

	RobotModel getRobotModel();

	IOModel getIOs();

	<T extends InstallationNodeContribution> T getInstallationNode(Class<T> type);
}
