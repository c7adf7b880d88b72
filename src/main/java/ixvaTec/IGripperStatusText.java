/*
 * Produces gripper status text from controller and gripper status, in an untranslated and a
 * translated form.
 */
package ixvaTec;

import obtaVex.ControllerStatus;

public interface IGripperStatusText {
    String gripperStatusNotTranslatedString(ControllerStatus controllerStatus, GripperStatus gripperStatus);
    String gripperStatusTranslatedString(ControllerStatus controllerStatus, GripperStatus gripperStatus);
}
