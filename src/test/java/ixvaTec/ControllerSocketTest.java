/*
 * Tests ControllerSocket against a loopback ServerSocket that plays the controller. In one test
 * the accepted link is closed, isConnected must turn false within about a second, and a command
 * must then go out whole over a new connection. In the other, the output stream is replaced by one
 * that throws on every write; writeBytes must return, and the socket must still report itself
 * connected.
 */
package ixvaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The command channel to the controller (primary interface) over loopback. */
public class ControllerSocketTest {

	@Test(timeout = 20000)
	public void linkDroppedByControllerIsSeenAndRestoredBeforeTheNextCommand() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getLocalPort.
		try (ServerSocket controller = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			ControllerSocket socket = new ControllerSocket();
			socket.setPortNumber(controller.getLocalPort());
			socket.connectController();
			Socket first = controller.accept();
			assertTrue(socket.isConnected());

			first.close();
			// Checks up to 50 times, 20 ms apart, for the socket to notice the closed link.
			for (int i = 0; i < 50 && socket.isConnected(); i++) {
				Thread.sleep(20);
			}
			assertFalse("a link closed by the controller is not connected", socket.isConnected());

			socket.writeBytes("def prog():\nend\n");
			// A second accept shows that writeBytes opened a new connection before sending.
			InputStream in = controller.accept().getInputStream();
			byte[] sent = new byte[16];
			int n = 0;
			// read can return fewer bytes than asked for, so this loops until all 16 bytes of the
			// command have arrived.
			while (n < sent.length) {
				n += in.read(sent, n, sent.length - n);
			}
			assertEquals("def prog():\nend\n", new String(sent, "UTF-8"));
			socket.disconnectControl();
		}
	}

	@Test(timeout = 20000)
	public void commandThatCannotBeWrittenIsDroppedInsteadOfRetriedForever() throws Exception {
		try (ServerSocket controller = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			ControllerSocket socket = new ControllerSocket();
			socket.setPortNumber(controller.getLocalPort());
			socket.connectController();
			controller.accept();
			Field out = ControllerSocket.class.getDeclaredField("dataOutputStream");
			out.setAccessible(true);
			out.set(socket, new DataOutputStream(new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					throw new IOException("device error");
				}
			}));

			socket.writeBytes("def prog():\nend\n");

			assertTrue(socket.isConnected());
			socket.disconnectControl();
		}
	}
}
