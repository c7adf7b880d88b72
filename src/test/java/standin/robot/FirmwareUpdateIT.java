package standin.robot;

import static org.junit.Assert.assertNotNull;

import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** About › Update on platform 1 (RG2 1.5.0, bundled 1.6.0): confirm, progress from the gripper's messages, result. */
public class FirmwareUpdateIT extends HostRun {

	@Test
	public void updateProgressFollowsTheGripperAndSucceeds() throws Exception {
		startUpdate("1.6.0");
		robotSays("gripper reports \"READY\" to port 55322", 10000);
		awaitProgressAndSuccess();
		robotSays("gripper reports \"DONE\" to port 55322", 1000);
		// The update re-enables the gripper: its start-up runs again.
		robotSays("gripper reports \"\\[", 30000);
	}

	/** About › Update RG › Continue, once the gripper has started; the confirmation names the bundled version. */
	static void startUpdate(String bundled) throws Exception {
		JPanel node = openRGNode();
		click((AbstractButton) ((Container) node.getComponent(0)).getComponent(1));
		click(find(window("OR.AboutDialog", null), JButton.class, "Update RG"));
		Window confirm = window("OR.ConfirmDialog", null);
		assertNotNull(find(confirm, JTextComponent.class, "to version " + bundled));
		click(find(confirm, JButton.class, "Continue"));
	}

	/** A showing progress bar gets a value strictly between its start and the end, then the update reports success. */
	static void awaitProgressAndSuccess() throws Exception {
		await("progress between 1 and 100", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					JProgressBar bar = w.isShowing() ? find(w, JProgressBar.class, null) : null;
					if (bar != null && bar.getValue() > 1 && bar.getValue() < 100) {
						return true;
					}
				}
				return false;
			}
		});
		click(find(window(null, "The firmware update succeeded."), JButton.class, "OK"));
	}
}
