package com.ur.urcap.onrobot.impl.tcp;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

import org.springframework.beans.factory.ObjectFactory;

/**
 * Builds TCP program node contributions from the injected factory. The factory must be set before
 * createNode is called.
 */
public class ORProgramNodeTCPService implements ProgramNodeService {
	private String title;
	private ObjectFactory<ORProgramNodeTCPContribution> orProgramNodeTCPContributionFactory;

	@Override
	public String getId() {
		return "ORTCPNode";
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOrProgramNodeTCPContributionFactory(
			ObjectFactory<ORProgramNodeTCPContribution> orProgramNodeTCPContributionFactory) {
		this.orProgramNodeTCPContributionFactory = orProgramNodeTCPContributionFactory;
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
		return getClass().getResourceAsStream("/html/tcp_program_node.html");
	}

	@Override
	public boolean isDeprecated() {
		return false;
	}

	@Override
	public boolean isChildrenAllowed() {
		return false;
	}

	@Override
	public ProgramNodeContribution createNode(URCapAPI api, DataModel model) {
		ORProgramNodeTCPContribution orProgramNodeTCPContribution = orProgramNodeTCPContributionFactory.getObject();

		// Initialize the Contribution with the DataModel.
		orProgramNodeTCPContribution.initialize(model);

		return orProgramNodeTCPContribution;
	}
}
