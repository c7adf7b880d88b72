// Stand-in for PolyScope's URCap API: only the members the plug-in calls.
package com.ur.urcap.api.contribution.program.swing;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.program.ContributionConfiguration;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import java.util.Locale;

/**
 * Gives an id and a title per locale, creates a view, then creates a node that is given that view.
 */
public interface SwingProgramNodeService<C extends ProgramNodeContribution, V extends SwingProgramNodeView<C>> {
	String getId();

	void configureContribution(ContributionConfiguration configuration);

	String getTitle(Locale locale);

	C createNode(ProgramAPIProvider apiProvider, V view, DataModel model, CreationContext context);

	V createView(ViewAPIProvider apiProvider);
}
