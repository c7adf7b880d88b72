/*
 * Declares five dialog-creating operations that take no arguments and return nothing.
 */
package obtaVex;

public interface IORDialogCreator {

	void createAboutDialog();
	
	void createHWStatusDialog();
	
	void createFirmwareDialog();

	void createGripperTypeDialog();

	void createHigherForceThanSpecifiedMightBeReachedDialog();
	
}
