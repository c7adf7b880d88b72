// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.contribution;

import com.ur.urcap.api.domain.script.ScriptWriter;

public interface InstallationNodeContribution {
	void openView();

	void closeView();

	void generateScript(ScriptWriter writer);
}
