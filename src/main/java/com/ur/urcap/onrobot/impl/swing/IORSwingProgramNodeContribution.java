/*
 * Declares what the program node view and node service call on a contribution. Setters inject
 * collaborators, initialize receives the node's data model, and the keyboard and callback getters
 * come in pairs for the width, force and payload fields. Handlers serve the view's buttons,
 * checkboxes and radio buttons.
 */
package com.ur.urcap.onrobot.impl.swing;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.ur.urcap.onrobot.impl.CurrentORInstallationNodeContributionHolder;
import com.ur.urcap.onrobot.impl.URCapAPIHolder;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

public interface IORSwingProgramNodeContribution extends ProgramNodeContribution {
	void trigIsDefined();

	/**
	 * The node service calls this last, after setting the API provider, the view and the creation
	 * context.
	 */
	void initialize(final DataModel model);

	void setOpenDown(boolean openDown);

	void setOpen(boolean open);

	void setLanguageHandler(LanguageHandler languageHandler);

	void setUrCapAPIHolder(URCapAPIHolder urCapAPIHolder);

	void setCurrentORInstallationNodeContributionHolder(
			CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder);

	void setApiProvider(ProgramAPIProvider apiProvider);

	void setSwingProgramNodeView(ORSwingProgramNodeView swingProgramNodeView);

	void setCreationContext(CreationContext creationContext);

	/**
	 * The view shows each keyboard from a field press together with the callback for the same
	 * field.
	 */
	KeyboardNumberInput<Integer> getKeyboardForWidthField();

	KeyboardNumberInput<Integer> getKeyboardForForceField();

	KeyboardNumberInput<Double> getKeyboardForPayloadField();

	KeyboardInputCallback<Integer> getCallbackForWidthField();

	KeyboardInputCallback<Integer> getCallbackForForceField();

	KeyboardInputCallback<Double> getCallbackForPayloadField();

	/**
	 * The view calls the open and close handlers on both mouse press and release, passing the
	 * event each time.
	 */
	void openButtonAction(MouseEvent e);

	void closeButtonAction(MouseEvent e);

	void masterSlaveRadioButtonAction();

	void performActionNowAction(MouseEvent e);

	void setPayloadAction();

	void depthCompensationAction();

	void saveCurrentWidthAction(ActionEvent e);

	void tooHighForceButtonAction();
}
