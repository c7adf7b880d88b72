package ixvaTec;

/**
 * This interface dictates which functions to implement in order to be able to update the firmware
 * of a gripper
 */
public interface IFirmwareUpdate {
    /**
     * Returns success as a boolean. Progress is polled separately through getUpdateProgress.
     */
    boolean updateFW();
    int getUpdateProgress();

    void resetUpdateProgress();

    String getConfirmUpdatePart2();

    int getProgressQueryPause();
    boolean isFirmwareUpdateAvailable();
}
