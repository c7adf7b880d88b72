/*
 * Responds to a safety-level activation by halting the robot, waiting until no URScript program
 * runs, sending a safety dialog script and waiting for it to finish. It then switches the hardware
 * off and on through the current installation contribution. All collaborators arrive through
 * setters and must be set before safetyActivated is called. Program state is polled through the
 * dashboard, so an interrupted dashboard query ends the sequence with InterruptedException.
 */
package ixvaTec;

import com.valrovio.debug.DebugLog;
import com.valrovio.safetyswitches.SafetyActivation;
import com.valrovio.safetyswitches.analoginput.ISafetyActivationHandler;
import com.ur.urcap.onrobot.impl.CurrentORInstallationNodeContributionHolder;
import com.ur.urcap.onrobot.impl.IORInstallationNodeContribution;
import com.ur.urcap.onrobot.impl.ScriptProcessor;

public class SafetyActivationPopup implements ISafetyActivationHandler {

    private IHardwareHandler hardwareHandler;
    private SendRobotProgram sendRobotProgram;
    private IDashCommand dashCommand;

    private ScriptProcessor scriptProcessor;
    private CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder;

    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt(); // the next dashboard query ends the sequence
        }
    }

    @Override
    @SuppressWarnings("SynchronizeOnThis")
    public synchronized void safetyActivated(SafetyActivation activated, float scaledVoltage) throws InterruptedException {
        if (activated.isSafetyLevel()) {
            DebugLog.log(this, "Safety System was activated: " + activated + ", v=" + scaledVoltage);

            try {
                // The program state is only logged here; an interrupt during this query is
                // reported and the sequence goes on.
                System.out.println("programState="+dashCommand.getURScriptProgramState());
            } catch (InterruptedException e) {
                System.out.println("safetyActivated: InterruptedException for getURScriptProgramState");
            }
            System.out.println("Invoking haltRobot");
            hardwareHandler.haltRobot();
            while (isURScriptRunning()) sleep(300);
            System.out.println("Starting URScript Safety Dialog: ");
            startURScriptDialog();
            // Polls every 200 ms for the dialog to start and gives up once more than 500 ms have
            // passed; if it never starts, the wait that follows ends at once.
            long start = System.currentTimeMillis();
            boolean timeout = false;
            while (!isURScriptRunning()) {
                long now = System.currentTimeMillis();
                timeout = (now - start) > 500;
                if (timeout) break;
                sleep(200);
            }
            System.out.println("dialog script start timed out = " + timeout);

            // Once the dialog script has finished, rebuild the hardware handler
            while (isURScriptRunning()) sleep(500);
            // The handler is read back after the off-on toggle, so the next activation halts
            // through the one the contribution now holds.
            IORInstallationNodeContribution installationNodeContribution = currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution();
            installationNodeContribution.enableHW(false);
            installationNodeContribution.enableHW(true);
            hardwareHandler= installationNodeContribution.getHardwareHandler();
        } else {
            System.out.println("Safety un-activated: " + activated + ", v=" + scaledVoltage);
        }
    }

    @SuppressWarnings("all")
    private boolean isURScriptRunning() throws InterruptedException {
        try {
            String programState = dashCommand.getURScriptProgramState();
            String running = dashCommand.getRunning();
            return (programState != null) && running.contains("true");
        } catch (InterruptedException ie) {
            System.out.println("isURScriptRunning: caught an InterruptedException");
            throw ie;
        }
    }

    private void startURScriptDialog() {
        StringBuilder sb = new StringBuilder();
        // Loads the bundled dialog script into the builder and sends it whole as a primary
        // program.
        scriptProcessor.readScriptToStringBuilder("/scripts/safety_system_activated.script", true, false, sb);
        sendRobotProgram.primaryProgram(sb.toString());
    }

    public void setScriptProcessor(ScriptProcessor scriptProcessor) {
        this.scriptProcessor = scriptProcessor;
    }

    public void setCurrentORInstallationNodeContributionHolder(CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder) {
        this.currentORInstallationNodeContributionHolder = currentORInstallationNodeContributionHolder;
    }

    public void setHardwareHandler(IHardwareHandler hardwareHandler) {
        this.hardwareHandler = hardwareHandler;
    }

    public void setSendRobotProgram(SendRobotProgram sendRobotProgram) {
        this.sendRobotProgram = sendRobotProgram;
    }

    public void setDashCommand(IDashCommand dashCommand) {
        this.dashCommand = dashCommand;
    }


}
