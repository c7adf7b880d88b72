// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.contribution.program;

import com.ur.urcap.api.domain.ProgramAPI;
import com.ur.urcap.api.domain.UserInterfaceAPI;

public interface ProgramAPIProvider {
	ProgramAPI getProgramAPI();

	UserInterfaceAPI getUserInterfaceAPI();
}
