package com.ur.urcap.onrobot.impl;

/**
 * Gives access to the installation node contribution that is current. The installation node
 * service sets it each time it creates a contribution; a loaded installation replaces the old one.
 */
public class CurrentORInstallationNodeContributionHolder {

	/**
	 * Read from the hardware and animation threads, so changes must be seen at once.
	 */
	private volatile IORInstallationNodeContribution currentORInstallationNodeContribution;

	/**
	 * Returns null until the installation node service has created a contribution.
	 */
	public IORInstallationNodeContribution getCurrentORInstallationNodeContribution() {
		return currentORInstallationNodeContribution;
	}

	public void setCurrentORInstallationNodeContribution(
			IORInstallationNodeContribution currentORInstallationNodeContribution) {
		this.currentORInstallationNodeContribution = currentORInstallationNodeContribution;
	}
}
