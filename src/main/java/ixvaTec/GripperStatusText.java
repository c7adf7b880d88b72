/*
 * Builds the gripper status label, either the plain English text or a translation looked up by key
 * through the language handler, with the English text as fallback. A disabled gripper setting wins
 * over everything, then a controller that is off, and only then the gripper status; both setters
 * must be called first.
 */
package ixvaTec;

import com.ur.urcap.onrobot.impl.RGSettings;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;

import obtaVex.ControllerStatus;

public class GripperStatusText implements IGripperStatusText {
    private LanguageHandler languageHandler;
    private RGSettings rgSettings;

	@Override
	public String gripperStatusNotTranslatedString(ControllerStatus controllerStatus, GripperStatus gripperStatus)
	{
		return gripperStatusString(controllerStatus, gripperStatus, false);
	}
	
	@Override
	public String gripperStatusTranslatedString(ControllerStatus controllerStatus, GripperStatus gripperStatus)
	{
		return gripperStatusString(controllerStatus, gripperStatus, true);
	}
	
	private String gripperStatusString(ControllerStatus controllerStatus, GripperStatus gripperStatus, boolean doTranslate)
	{
		// Kept only if no branch below assigns a value, since the switch has no default case.
		String returnValue = languageHandler.getMaybeTranslate("status_unknown", "unknown", doTranslate);
		final String DISABLED = "Disabled";
		final String ROBOT_OFF = "Robot off";
		final String INITIALIZING = "Initializing";
		final String READY = "Ready";
		final String BUSY = "Busy";
		final String NOT_CONNECTED = "Not connected";
		final String NO_RESPONSE = "No response";
		
		// Checked first, so a disabled gripper reads Disabled whatever the controller or gripper
		// state.
		if (false == rgSettings.isEnableRG())
		{
			returnValue = languageHandler.getMaybeTranslate("status_disabled", DISABLED, doTranslate); 
		} else if (ControllerStatus.CONTROLLER_OFF == controllerStatus)
		{
			returnValue = languageHandler.getMaybeTranslate("status_robotoff", ROBOT_OFF, doTranslate);
		} else
		{
			switch (gripperStatus)
			{
				case GRIPPER_INIT:
					returnValue = languageHandler.getMaybeTranslate("status_initializing", INITIALIZING, doTranslate);
					break;
				case GRIPPER_READY:
					returnValue = languageHandler.getMaybeTranslate("status_ready", READY, doTranslate);
					break;
				case GRIPPER_BUSY:
					returnValue = languageHandler.getMaybeTranslate("status_busy", BUSY, doTranslate);
					break;
				// An off gripper is reported as Not connected, not as off.
				case GRIPPER_OFF:
					returnValue = languageHandler.getMaybeTranslate("status_not_connected", NOT_CONNECTED, doTranslate);
					break;
			}			
		}

		return returnValue;
	}

	
    
    public void setLanguageHandler(LanguageHandler languageHandler)
    {
        this.languageHandler = languageHandler;
    }

    public void setRgSettings(RGSettings rgSettings)
    {
        this.rgSettings = rgSettings;
    }
}
