/*
 * Tests the platform-1 firmware update in FirmwareUpdatePlatform1 and the UpdateServer that takes
 * progress messages on port 55322. The failing update uses Activator static fields set through
 * reflection, an installation node that records enableHW calls, and a controller-sockets proxy.
 * The test then checks that the hardware was disabled and enabled again, and that the update
 * server gave its port back.
 */
package ixvaTec.platform1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ur.urcap.onrobot.impl.Activator;
import com.ur.urcap.onrobot.impl.CurrentORInstallationNodeContributionHolder;
import com.ur.urcap.onrobot.impl.ORInstallationNodeContribution;
import com.valrovio.model.ModelId;
import com.valrovio.util.Pair;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.junit.Test;

import ixvaTec.HardwareVersion;
import ixvaTec.IControllerSockets;
import ixvaTec.UpdateServer;

/** The platform-1 firmware update: its progress server and the update's end. */
public class FirmwareUpdatePlatform1Test {
	/**
	 * A proxy that does nothing and returns null for every IControllerSockets method.
	 */
	private static IControllerSockets connected() {
		return (IControllerSockets) Proxy.newProxyInstance(IControllerSockets.class.getClassLoader(),
				new Class<?>[] { IControllerSockets.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object p, Method m, Object[] args) {
						return null;
					}
				});
	}

	/**
	 * Writes a static field by reflection, private or not; the value remains for later tests
	 * unless they reset it.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	@Test(timeout = 10000)
	public void firmwareThatCannotBeOpenedReenablesHardwareAndFreesThePort() throws Exception {
		Activator.appRuntimeModelId = ModelId.RG2;
		setStatic(Activator.class, "hardwareVersion", new HardwareVersion());
		// A file URL with no file behind it, so opening the firmware script throws.
		setStatic(Activator.class, "platform1Firmware", new Pair<String, URL>("1.6.0", new URL("file:/nonexistent/FWupdate.script")));
		final List<Object> calls = new ArrayList<Object>();
		CurrentORInstallationNodeContributionHolder holder = new CurrentORInstallationNodeContributionHolder();
		holder.setCurrentORInstallationNodeContribution(new ORInstallationNodeContribution() {
			@Override
			public synchronized void enableHW(boolean enable) {
				calls.add("enableHW" + enable);
			}
		});
		FirmwareUpdatePlatform1 update = new FirmwareUpdatePlatform1();
		update.setCurrentORInstallationNodeContributionHolder(holder);
		update.setControllerSockets(connected());
		update.setSuppressNotConnectedPopup(new MutableBoolean());
		try {
			update.updateFW();
			fail("the firmware must not open");
		} catch (RuntimeException expected) {
		} finally {
			Activator.appRuntimeModelId = ModelId.UNKNOWN;
		}
		// Disabling comes first and enabling second, even though the update threw.
		assertEquals("[enableHWfalse, enableHWtrue]", calls.toString());
		Field server = FirmwareUpdatePlatform1.class.getDeclaredField("updateServer");
		server.setAccessible(true);
		((Thread) server.get(update)).join(5000);
		// Binding 55322 again succeeds only if the update server released the port; otherwise this
		// throws and the test fails.
		new ServerSocket(55322, 1, InetAddress.getByName("127.0.0.1")).close();
	}

	@Test(timeout = 10000)
	public void unreadableStatusMessageLeavesTheProgressServerRunning() throws Exception {
		UpdateServer server = new UpdateServer();
		server.start();
		Socket script = null;
		while (script == null) {
			try {
				script = new Socket("127.0.0.1", 55322);
			} catch (java.net.ConnectException notYet) {
				Thread.sleep(20);
			}
		}
		OutputStream out = script.getOutputStream();
		// Messages go out 200 ms apart. "flashing" is not a number and must not stop the server,
		// "40" is the progress expected at the end, and "DONE" comes last, before the time-limited
		// join.
		for (String message : new String[] { "READY", "flashing", "40", "DONE" }) {
			out.write(message.getBytes("UTF-8"));
			Thread.sleep(200);
		}
		server.join(5000);
		script.close();
		assertEquals(40, server.getUpdateProgress());
	}

	@Test
	public void resetClearsProgressOfEarlierUpdate() throws Exception {
		FirmwareUpdatePlatform1 update = new FirmwareUpdatePlatform1();
		// A server left from an earlier update at progress 100, which only resetUpdateProgress
		// sets to 0.
		UpdateServer earlier = new UpdateServer() {
			private int progress = 100;

			@Override
			public int getUpdateProgress() {
				return progress;
			}

			@Override
			public void resetUpdateProgress() {
				progress = 0;
			}
		};
		Field f = FirmwareUpdatePlatform1.class.getDeclaredField("updateServer");
		f.setAccessible(true);
		f.set(update, earlier);

		// Must reach the injected server, whose progress the next line reads back.
		update.resetUpdateProgress();

		assertEquals(0, update.getUpdateProgress());
	}
}
