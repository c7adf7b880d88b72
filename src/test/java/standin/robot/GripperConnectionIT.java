package standin.robot;

import static org.junit.Assert.assertNotNull;

import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** Start-up report, gripper unplugged, wrong model, old platform-1 firmware. Never presses Restart (it runs pkill -f java). */
public class GripperConnectionIT extends HostRun {

	@Test
	public void startUpReportUnplugWrongModelAndOldFirmware() throws Exception {
		final JPanel node = openRGNode();
		// Index 1 of the node's header is taken as the About button; index 0 is the LED that
		// ledGreen reads.
		click((AbstractButton) ((Container) node.getComponent(0)).getComponent(1));
		Window about = window("OR.AboutDialog", null);
		assertNotNull("firmware read", find(about, JLabel.class, "1.5.0 (2020-03-05)"));
		assertNotNull("serial read", find(about, JLabel.class, "1000001234 (2021-06-15)"));
		assertNotNull("bundled 1.6.0 differs: Update offered", find(about, JButton.class, "Update RG"));
		click(find(about, JButton.class, "Close"));

		control("unplug");
		robotSays("dashboard stop", 5000);
		// robotSays takes messages in order, so the stop must be printed before the popup.
		robotSays("dashboard popup \"RG: ", 5000);
		await("LED no longer green", 5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !ledGreen(node);
			}
		});

		// The model is set before plugging in, so the gripper that is plugged in reports RG6.
		control("model RG6");
		control("plug");
		Window wrongType = window("OR.gripperTypeDialog", null);
		assertNotNull("names the attached model", find(wrongType, JTextComponent.class, "RG6"));
		click(find(wrongType, JButton.class, "Cancel"));
		final JCheckBox enable = (JCheckBox) ps.getInstallationView().getComponent("enablebox");
		await("Cancel disables the gripper", 5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !enable.isSelected();
			}
		});

		control("model RG2");
		// The firmware is set before re-enabling, so the re-enabled gripper reports 1.4.0.
		control("firmware 1.4.0");
		click(enable);
		Window oldFirmware = window("OR.FirmwareDialog", null);
		assertNotNull(find(oldFirmware, JTextComponent.class, "1.4.0"));
		click(find(oldFirmware, JButton.class, "Cancel"));
	}
}
