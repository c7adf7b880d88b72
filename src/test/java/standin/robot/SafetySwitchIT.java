package standin.robot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.Test;

/** A safety voltage on tool analog in 3 halts the robot, shows the safety popup and restarts the gripper handler; so again after a power loss. */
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
		Callable<Boolean> green = new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ledGreen(node);
			}
		};
		await("green LED again", 5000, green);
		// The hardware handler gives the new gripper handler 14 s before it watches the controller again.
		Thread.sleep(14000);

		// Power lost while a gripper program runs: the safety is watched again once the gripper is back.
		JButton close = find(node, JButton.class, "Close");
		mouse(close, MouseEvent.MOUSE_PRESSED);
		robotSays("gripper command bit", 5000);
		Thread.sleep(700);
		control("power off");
		mouse(close, MouseEvent.MOUSE_RELEASED);
		Thread.sleep(1000);
		control("power on");
		robotSays("gripper reports \"\\[", 30000);
		await("green LED after power on", 10000, green);
		control("ai3 1.2");
		robotSays("program popup: popup\\(.*The safety system", 10000);
		control("ai3 0");
		control("ok");
	}
}
