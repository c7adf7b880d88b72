// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.domain.io;

import java.util.Collection;

public interface IOModel {
	Collection<IO> getIOs(IOFilter filter);
}
