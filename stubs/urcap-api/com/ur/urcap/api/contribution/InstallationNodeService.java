// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.contribution;

import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import java.io.InputStream;

public interface InstallationNodeService {
	InstallationNodeContribution createInstallationNode(URCapAPI api, DataModel model);

	String getTitle();

	InputStream getHTML();
}
