package com.ur.urcap.onrobot.impl.daemon;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;

import java.net.URL;

/**
 * Runs the daemon shipped in the bundle. It makes the folder the plug-in keeps its files in and
 * then waits until PolyScope stops it.
 */
public class ORDaemonService implements DaemonService {

	@Override
	public void init(DaemonContribution daemon) {
		daemon.start();
	}

	@Override
	public URL getExecutable() {
		return getClass().getResource("/daemon/onrobot-daemon.sh");
	}
}
