/*
 * Updates gripper firmware by sending a script to the robot controller and then waiting for an
 * UpdateServer thread to finish. updateFW raises the injected suppressNotConnectedPopup flag for
 * the whole run. doUpdateFW disables the hardware and connects the controller sockets. It then
 * starts the UpdateServer, sends the script built by sendUpdateScript and joins the server thread.
 * getUpdateProgress and resetUpdateProgress forward to the server of the latest run. All
 * collaborators come in through setters and must be set before updateFW.
 */
package ixvaTec.platform1;

import com.valrovio.util.Pair;
import com.ur.urcap.onrobot.impl.Activator;
import com.ur.urcap.onrobot.impl.CurrentORInstallationNodeContributionHolder;
import com.ur.urcap.onrobot.impl.ScriptProcessor;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.lang.mutable.MutableBoolean;

import ixvaTec.IControllerSocket;
import ixvaTec.IControllerSockets;
import ixvaTec.IFirmwareUpdate;
import ixvaTec.UpdateServer;

public class FirmwareUpdatePlatform1 implements IFirmwareUpdate {
	private UpdateServer	updateServer	= null;
	private CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder;
	private IControllerSockets controllerSockets;
	private ScriptProcessor scriptProcessor;
	private IControllerSocket controllerSocket;
	private LanguageHandler languageHandler;
	private MutableBoolean suppressNotConnectedPopup;

	public FirmwareUpdatePlatform1() {		
	}

	@Override
	public boolean updateFW() {
		try {
			// Set before the update and cleared in finally, so the flag returns to false on a
			// normal return and on any exception from doUpdateFW.
			suppressNotConnectedPopup.setValue(true);
			return doUpdateFW();
		} finally {
			suppressNotConnectedPopup.setValue(false);
		}
	}
	
	private boolean doUpdateFW() {
		// Hardware stays disabled during the update; the interrupted-connect branch and the
		// finally block below turn it back on.
		currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().enableHW(false);

		// Check connection
		try {
			controllerSockets.connect();
		} catch (InterruptedException e) {
			// Interrupted before the controller was reached: no update is started.
			System.out.println("?");
			Thread.currentThread().interrupt();
			currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().enableHW(true);
			return false;
		}

		// Start listener
		updateServer = new UpdateServer();
		// NORM_PRIORITY+2 is 7, two steps above an ordinary thread.
		updateServer.setPriority(Thread.NORM_PRIORITY+2);
		// The listener is started before the script goes out, with a 200 ms pause in between; an
		// interrupt during that pause only restores the flag, and the update continues.
		updateServer.start();

		// small delay before sending the update script
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		try {
			sendUpdateScript();

			//wait for updating FW
			try {
				// 2,700,000 ms is 45 minutes. join also returns on timeout, and then the update
				// did not succeed.
				updateServer.join(2700000); //timeout 45 minutes
			} catch (InterruptedException e) {
				System.out.println("gripper handler interrupted before init");
				Thread.currentThread().interrupt();
			}
			// The result comes from the server's isDone, whatever made join return.
			return updateServer.isDone();
		} finally {
			// Also when the script could not be sent or never connected back.
			updateServer.close();
			currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().enableHW(true);
		}
	}

	private void sendUpdateScript() {
		// The URL half of the available firmware pair is read; failing to open it becomes a
		// RuntimeException, which still passes through the finally block in doUpdateFW.
		Pair<String, URL> pair = Activator.getFirmwareAvailable();
		InputStream fis;
		try {
			fis = pair.getSecond().openStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		StringBuilder sb = new StringBuilder();
		// The script text read from the stream is wrapped between a def prog(): line and an end
		// line, and the whole program is written to the controller socket as one string.
		sb.append("def prog():\n");

		scriptProcessor.readInputStreamScriptToStringBuilder(fis, true, true, sb);
		sb.append("end\n");
		controllerSocket.writeBytes(sb.toString());
	}

	@Override
	public int getUpdateProgress() {
		// Returns 0 until the first update has created a server; after that it reports that
		// server's progress, even once the run has ended.
		return updateServer != null ? updateServer.getUpdateProgress() : 0;
	}

	@Override
	public void resetUpdateProgress() {
		// Does nothing before any update has run.
		if (updateServer != null) updateServer.resetUpdateProgress();
	}
	
	public void setCurrentORInstallationNodeContributionHolder(CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder) {
		this.currentORInstallationNodeContributionHolder = currentORInstallationNodeContributionHolder;
	}

	public void setScriptProcessor(ScriptProcessor scriptProcessor) {
		this.scriptProcessor = scriptProcessor;
	}

	public void setControllerSockets(IControllerSockets controllerSockets) {
		this.controllerSockets = controllerSockets;
	}

	@Override
	public boolean isFirmwareUpdateAvailable() {
		// Always true here; the CB3 variant of platform 2 returns false.
		return true;
	}
	
	public void setLanguageHandler(LanguageHandler languageHandler) {
		this.languageHandler = languageHandler;
	}

	public void setControllerSocket(IControllerSocket controllerSocket) {
		this.controllerSocket = controllerSocket;
	}

	@Override
	public String getConfirmUpdatePart2() {
		// The key is looked up with the English message passed as the second argument.
		return languageHandler.getTranslation("fwConfirmPart2", ". The LED on the RG will flash red during the operation. Please do not disconnect the RG or power off the robot before the update is complete. The update is complete in approximately 30 minutes after continuing.");
	}

	@Override
	public int getProgressQueryPause() {
		// Callers pause this long between progress queries; the CB5 flasher uses 1.
		return 100;
	}
	
	public void setSuppressNotConnectedPopup(MutableBoolean suppressNotConnectedPopup) {
		this.suppressNotConnectedPopup = suppressNotConnectedPopup;
	}

}
