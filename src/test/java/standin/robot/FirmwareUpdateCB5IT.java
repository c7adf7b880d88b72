package standin.robot;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.polyscope.PolyScope;

/**
 * About › Update on CB5: a P2RG2 with firmware 1.1.0 is flashed with the bundled 1.2.0 by the flash tool, whose output feeds the
 * progress. Skipped unless the flash tool stand-in and the device are installed as the README says.
 */
public class FirmwareUpdateCB5IT extends HostRun {
	private static final File PROPERTIES = new File("/home/onrobot/onrobot.gripper.properties");
	private static boolean wroteProperties;

	@BeforeClass
	public static void startHost() throws Exception {
		Assume.assumeTrue("flash tool and device installed", new File("/home/onrobot/bin/stm32flash").canExecute()
				&& new File("/dev/ttyTool").exists() && !PROPERTIES.exists());
		Files.write(PROPERTIES.toPath(), "gripper.model=P2RG2\n".getBytes("UTF-8"));
		wroteProperties = true;
		ps = PolyScope.start(new String[] { "--generation", "g5" });
		control("model P2RG2");
		control("firmware 1.1.0");
	}

	@AfterClass
	public static void stopHost() {
		if (ps != null) {
			ps.shutdown();
		}
		if (wroteProperties) {
			PROPERTIES.delete();
		}
	}

	@Test
	public void flashToolOutputFeedsTheProgress() throws Exception {
		FirmwareUpdateIT.startUpdate("1.2.0");
		FirmwareUpdateIT.awaitProgressAndSuccess();
		// The update re-enables the gripper: its start-up runs again.
		robotSays("gripper reports \"\\[", 30000);
	}
}
