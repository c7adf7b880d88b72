/*
 * Declares a program node contribution that receives its data model through one initialize call.
 */
package com.ur.urcap.onrobot.impl.swing;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.data.DataModel;

public interface InitializableSwingProgramNodeContribution extends ProgramNodeContribution {
	void initialize(DataModel model);
}
