// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.domain.io;

public final class IOFilterFactory {
	private IOFilterFactory() {
	}

	public static IOFilter toolFilter() {
		return new IOFilter() {
			@Override
			public boolean accept(IO io) {
				return io.isToolIO();
			}
		};
	}
}
