package com.ur.urcap.onrobot.impl;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.domain.data.DataModel;

/**
 * An installation node contribution that receives its DataModel through initialize after creation.
 */
public interface InitializableInstallationNodeContribution extends InstallationNodeContribution {
	void initialize(DataModel dataModel);
}
