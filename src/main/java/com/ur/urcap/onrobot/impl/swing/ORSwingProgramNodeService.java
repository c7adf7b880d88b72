package com.ur.urcap.onrobot.impl.swing;

import com.valrovio.model.controlbox.ControlBox;
import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.program.ContributionConfiguration;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;

import java.util.Locale;

import org.springframework.beans.factory.ObjectFactory;

/**
 * Builds contributions and views from injected factories. Both factories must be set before
 * createNode or createView is called.
 */
public class ORSwingProgramNodeService implements SwingProgramNodeService<IORSwingProgramNodeContribution, ORSwingProgramNodeView>  {
	LanguageHandler languageHandler;
	String id;
	private String title;
	private ObjectFactory<IORSwingProgramNodeContribution> orSwingProgramNodeContributionFactory;
	ControlBox controlBox;
	private ObjectFactory<ORSwingProgramNodeView> orSwingProgramNodeViewFactory;
	
	public ORSwingProgramNodeService(LanguageHandler languageHandler) {
		this.languageHandler = languageHandler;
	
	}

	@Override
	public String getId() {
		
		// A constant that does not follow setTitle, so changing the title leaves the id unchanged.
		return "HelloWorldNode";
	}

	public void setTitle(String title) {
		 
		this.title = title;
	}
	
	public void setOrSwingProgramNodeContributionFactory(ObjectFactory<IORSwingProgramNodeContribution> orSwingProgramNodeContributionFactory) {
		this.orSwingProgramNodeContributionFactory = orSwingProgramNodeContributionFactory;
	}
	
	public void setOrSwingProgramNodeViewFactory(ObjectFactory<ORSwingProgramNodeView> orProgramNodeViewFactory)  {
		this.orSwingProgramNodeViewFactory = orProgramNodeViewFactory;
	}
	
	public void setControlBox(ControlBox controlBox) {
		this.controlBox = controlBox;
	}
	
	@Override
	public void configureContribution(ContributionConfiguration configuration) {
		 
		// No configuration of the contribution is needed
	}


	/**
	 * The locale is ignored. The title is returned as set, and is null until setTitle runs.
	 */
	@Override
	public String getTitle(Locale locale) {

		return title;
	}


	@Override
	public IORSwingProgramNodeContribution createNode(ProgramAPIProvider apiProvider, ORSwingProgramNodeView view,
			DataModel model, CreationContext context) {
		
		// Setters run before initialize so that initialize can use the API provider, view and
		// creation context.
		IORSwingProgramNodeContribution orSwingProgramNodeContribution = orSwingProgramNodeContributionFactory.getObject();
		
		// Set APIProvider on the Contribution, so we have access to the DataModel in the Contribution.
		orSwingProgramNodeContribution.setApiProvider(apiProvider);
		
		// For two-way reference, set the View on the contribution, so we have access to View components in Contribution
		orSwingProgramNodeContribution.setSwingProgramNodeView(view);
		
		// Set CreationContext for this contribution, so we know if this Contribution is created by User or Copied.
		orSwingProgramNodeContribution.setCreationContext(context);
		
		// Initialize the Contribution with the DataModel.
		orSwingProgramNodeContribution.initialize(model);
		
		return orSwingProgramNodeContribution;
	}


	@Override
	public ORSwingProgramNodeView createView(ViewAPIProvider apiProvider) {
		
		// The view gets its API provider before it is returned for buildUI.
		ORSwingProgramNodeView view = orSwingProgramNodeViewFactory.getObject();
		
		// Set viewAPIProvider on the View
		view.setApiProvider(apiProvider); 
	
		return view;
	}
}
