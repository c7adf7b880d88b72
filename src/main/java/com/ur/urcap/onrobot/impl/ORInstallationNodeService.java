package com.ur.urcap.onrobot.impl;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

import org.springframework.beans.factory.ObjectFactory;

/**
 * Builds installation node contributions from the injected factory. The factory and both holders
 * must be set before createInstallationNode is called.
 */
public class ORInstallationNodeService implements InstallationNodeService {
	private String title;
	private URCapAPIHolder urCapAPIHolder;
	private CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder;
	private ObjectFactory<IORInstallationNodeContribution> orInstallationNodeContributionFactory;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrCapAPIHolder(URCapAPIHolder urCapAPIHolder) {
		this.urCapAPIHolder = urCapAPIHolder;
	}

	public void setCurrentORInstallationNodeContributionHolder(
			CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder) {
		this.currentORInstallationNodeContributionHolder = currentORInstallationNodeContributionHolder;
	}

	public void setOrInstallationNodeContributionFactory(
			ObjectFactory<IORInstallationNodeContribution> orInstallationNodeContributionFactory) {
		this.orInstallationNodeContributionFactory = orInstallationNodeContributionFactory;
	}

	@Override
	public InstallationNodeContribution createInstallationNode(URCapAPI api, DataModel model) {
		// The API is held first, since the contribution reaches the IOs through the holder.
		urCapAPIHolder.setAPI(api);

		IORInstallationNodeContribution orInstallationNodeContribution = orInstallationNodeContributionFactory.getObject();

		// Made current before initialize, because initialize starts the hardware handler, which
		// reads the current contribution. A loaded installation replaces the previous one here.
		currentORInstallationNodeContributionHolder.setCurrentORInstallationNodeContribution(orInstallationNodeContribution);

		orInstallationNodeContribution.initialize(model);

		return orInstallationNodeContribution;
	}

	/**
	 * The title is returned as set, and is null until setTitle runs.
	 */
	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public InputStream getHTML() {
		return getClass().getResourceAsStream("/html/installation.html");
	}
}
