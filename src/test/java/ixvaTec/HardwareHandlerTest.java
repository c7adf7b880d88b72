/*
 * Tests that HardwareHandler's private HWServer starts listening even when its static `listener`
 * still holds an earlier socket. The test plants a bound listener through reflection and runs a
 * new HWServer on a thread. It connects to the server's port until that succeeds or the thread
 * ends, then writes DONE and waits up to five seconds for the thread.
 */
package ixvaTec;

import static org.junit.Assert.assertFalse;

import com.valrovio.debug.DebugLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The HW server that reads the gripper's start-up report on port 55321. */
public class HardwareHandlerTest {

	@Test(timeout = 10000)
	public void newServerListensAfterAnEarlierOneThatNoClientReached() throws Exception {
		DebugLog.isFileLogEnabled = false;
		Class<?> type = Class.forName("ixvaTec.HardwareHandler$HWServer");
		Field listener = type.getDeclaredField("listener");
		listener.setAccessible(true);
		// The first server's listener, still waiting: no start-up report ever connected.
		listener.set(null, new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")));
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Thread server = new Thread((Runnable) constructor.newInstance());
		server.start();

		Socket report = null;
		// Retries every 20 ms while the connection is refused; if the server thread ends first,
		// report stays null and the assertion fails.
		while (report == null && server.isAlive()) {
			try {
				report = new Socket("127.0.0.1", 55321);
			} catch (ConnectException notYet) {
				Thread.sleep(20);
			}
		}
		assertFalse("the server ended without listening", report == null);
		report.getOutputStream().write("DONE".getBytes("UTF-8"));
		server.join(5000);
		report.close();
	}
}
