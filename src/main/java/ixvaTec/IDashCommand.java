package ixvaTec;

/**
 * SafetyActivationPopup treats a script as running when getURScriptProgramState is non-null and
 * getRunning contains "true".
 */
public interface IDashCommand {

    String getURScriptProgramState() throws InterruptedException;
    boolean isURScriptPlaying() throws InterruptedException;

    String getRunning() throws InterruptedException;

    /**
     * @return true if the UR controller is ready
     * @throws InterruptedException for threading issues
     */
    boolean controllerReady() throws InterruptedException;

    /**
     * Check if controller is shutdown or shutting down.
     * @return true if controller is shutting down or halted.
     */
    boolean controllerNotRunning() throws InterruptedException;

}
