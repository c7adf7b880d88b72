package standin.robot;

import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.polyscope.Ui;

/** The RG node's Close and Open buttons, held and released, and Perform action now drive the gripper through the robot. */
public class RGNodeLiveIT extends HostRun {

	@Test
	public void pressSendsTheEncodedCommandAndReleaseStopsIt() throws Exception {
		JPanel node = openRGNode();
		JButton close = find(node, JButton.class, "Close");
		JButton open = find(node, JButton.class, "Open");
		JLabel current = find(close.getParent(), JLabel.class, null);
		// The node shows the width between the fingertips: the fingers' width less twice the fingertip offset.
		double fingertips = 2 * Double.parseDouble(text(ps.getInstallationView().getComponent("offset")).replace(',', '.'));

		// RG2, default action force 6 N: (6 / 2) * 4 * 111 + width * 4 + 32768 (manual).
		mouse(close, MouseEvent.MOUSE_PRESSED);
		robotSays("gripper command bit\\(34100\\): width 0 mm, force 6 N, master, manual", 5000);
		Thread.sleep(500);
		mouse(close, MouseEvent.MOUSE_RELEASED);
		Matcher stopped = robotSays("master fingers stopped at ([\\d.]+) mm", 3000);
		double width = Double.parseDouble(stopped.group(1));
		assertTrue("stopped midway: " + width, width > 10 && width < 100);
		awaitShown(current, width - fingertips);

		mouse(open, MouseEvent.MOUSE_PRESSED);
		robotSays("gripper command bit\\(34540\\): width 110 mm, force 6 N, master, manual", 5000);
		Thread.sleep(300);
		mouse(open, MouseEvent.MOUSE_RELEASED);
		double reopened = Double.parseDouble(robotSays("master fingers stopped at ([\\d.]+) mm", 3000).group(1));
		assertTrue("opened further: " + reopened, reopened > width + 5 && reopened < 110);
		awaitShown(current, reopened - fingertips);

		// Dual bracket: Perform action now skips the selection bits in the step's false block and grips the part.
		SwingUtilities.invokeAndWait(() -> ((JComboBox<?>) ps.getInstallationView().getComponent("bracket_slct")).setSelectedIndex(1));
		control("part 30");
		Object gui = ps.getRGView().getClass().getMethod("getGUI").invoke(ps.getRGView());
		Ui.keypad((JTextField) gui.getClass().getMethod("getWidthInputField").invoke(gui), "15");
		Ui.keypad((JTextField) gui.getClass().getMethod("getForceInputField").invoke(gui), "40");
		mouse(find(node, JButton.class, "Perform action now"), MouseEvent.MOUSE_RELEASED);
		robotSays("gripper command bit\\(\\d+\\): width \\d+ mm, force 40 N, master, manual", 5000);
		robotSays("master fingers at [\\d.]+ mm, part gripped", 10000);
	}

	/** The current width label comes to show the width (within 1.5 mm). */
	private static void awaitShown(final JLabel current, final double width) throws Exception {
		await("current width " + width, 10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Math.abs(width - Double.parseDouble(current.getText().trim())) <= 1.5;
			}
		});
	}
}
