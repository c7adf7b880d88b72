package standin.robot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.swing.JPanel;

import org.junit.Test;

/** J14: a safety voltage on tool analog in 3 halts the robot, shows the safety popup and restarts the gripper handler. */
public class SafetySwitchIT extends HostRun {

	@Test
	public void safetyVoltageHaltsShowsPopupAndRestartsHandler() throws Exception {
		final JPanel node = openRGNode();
		control("ai3 1.2");
		robotSays("dashboard stop", 5000);
		String popup = robotSays("program popup: popup\\(.*", 5000).group();
		assertTrue(popup, popup.contains("The safety system of the gripper was activated."));
		assertFalse("texts substituted: " + popup, popup.contains("${"));

		control("ai3 0");
		control("ok");
		robotSays("gripper reports \"\\[", 30000);
		await("green LED again", 5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ledGreen(node);
			}
		});
	}
}
