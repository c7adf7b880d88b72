// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.contribution.program.swing;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import javax.swing.JPanel;

public interface SwingProgramNodeView<C extends ProgramNodeContribution> {
	void buildUI(JPanel panel, ContributionProvider<C> provider);
}
