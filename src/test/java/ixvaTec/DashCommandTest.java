/*
 * Tests DashCommand's reply parsing through a real DashSocket. setUp starts a daemon thread that
 * accepts one connection on a free port and sends a greeting line. It then answers each line it
 * receives with the reply stored under it in `replies`, or stays silent. Tests change `replies`
 * between calls to switch the robot's answers.
 */
package ixvaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** DashCommand through DashSocket against a loopback server that answers as told. */
public class DashCommandTest {
	/**
	 * The test thread writes this map while the server thread reads it, so it must be a
	 * ConcurrentHashMap.
	 */
	private final Map<String, String> replies = new ConcurrentHashMap<>();
	private ServerSocket server;
	private DashSocket dashSocket;
	private DashCommand dashCommand;

	@Before
	public void setUp() throws Exception {
		server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				OutputStream out = s.getOutputStream();
				out.write("Connected: Dashboard Server\n".getBytes("UTF-8"));
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				for (String line; (line = in.readLine()) != null;) {
					String reply = replies.get(line);
					if (reply != null) {
						out.write(reply.getBytes("UTF-8"));
					}
				}
			} catch (Exception e) {
				// closed
			}
		});
		// As a daemon, a server thread still blocked in accept or readLine cannot keep the JVM
		// running.
		t.setDaemon(true);
		t.start();
		dashSocket = new DashSocket();
		dashSocket.setPortNumber(server.getLocalPort());
		dashSocket.connectDash();
		dashCommand = new DashCommand();
		dashCommand.setDashSocket(dashSocket);
	}

	@After
	public void tearDown() throws Exception {
		// The client disconnects first, then the server socket is closed; the server thread ends
		// when reading fails or returns null.
		dashSocket.disconnectDash();
		server.close();
	}

	@Test
	public void repliesAreParsedAsTheRobotSendsThem() throws Exception {
		replies.put("robotmode", "Robotmode: RUNNING\n");
		replies.put("running", "Program running: false\n");
		replies.put("programState", "PLAYING prog.urp\n");
		assertTrue(dashCommand.controllerReady());
		assertTrue(dashCommand.controllerNotRunning());
		assertTrue(dashCommand.isURScriptPlaying());
		assertEquals("Program running: false", dashCommand.getRunning());

		replies.put("robotmode", "Robotmode: POWER_OFF\n");
		replies.put("running", "Program running: true\n");
		replies.put("programState", "STOPPED prog.urp\n");
		assertFalse(dashCommand.controllerReady());
		assertFalse(dashCommand.controllerNotRunning());
		assertFalse(dashCommand.isURScriptPlaying());
	}

	@Test
	public void noReplyCountsAsNotPlaying() throws Exception {
		// With `replies` empty the server sends nothing back, and that must count as not playing.
		assertFalse(dashCommand.isURScriptPlaying());
	}
}
