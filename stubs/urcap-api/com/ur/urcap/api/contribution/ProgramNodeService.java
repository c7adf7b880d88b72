// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.contribution;

import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import java.io.InputStream;

public interface ProgramNodeService {
	String getId();

	String getTitle();

	InputStream getHTML();

	boolean isDeprecated();

	boolean isChildrenAllowed();

	ProgramNodeContribution createNode(URCapAPI api, DataModel model);
}
