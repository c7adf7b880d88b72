// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.domain;

public final class URCapAPIFacade {
	private static volatile URCapAPI api;

	private URCapAPIFacade() {
	}

	public static URCapAPI getURCapAPI() {
		return api;
	}

	public static void setURCapAPI(URCapAPI urCapAPI) {
		api = urCapAPI;
	}
}
