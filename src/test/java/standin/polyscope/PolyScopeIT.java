// Integration tests: the built bundle in Felix under the PolyScope stand-in, with the robot stand-in (RG2, CB3).
package standin.polyscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static standin.polyscope.Ui.*;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.data.DataModel;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PolyScopeIT {
	private static final File DEBUG_PROPERTIES = new File("/home/onrobot/debug.properties");
	private static final File DEBUG_LOG = new File("/home/onrobot/onrobot.debug.log");
	/**
	 * Contents of the two files before the tests, or null when a file did not exist, so stop can
	 * delete any file the tests created.
	 */
	private static byte[] savedProperties;
	private static byte[] savedLog;
	/**
	 * Shared by all tests in the class, so settings left by one test carry into the next; tests
	 * whose result depends on the bracket choose it first.
	 */
	private static PolyScope ps;
	private static HtmlView view;
	private static DataModel model;

	@BeforeClass
	public static void start() throws Exception {
		savedProperties = DEBUG_PROPERTIES.exists() ? Files.readAllBytes(DEBUG_PROPERTIES.toPath()) : null;
		savedLog = DEBUG_LOG.exists() ? Files.readAllBytes(DEBUG_LOG.toPath()) : null;
		// Written before start, so the plug-in finds file logging switched on when it comes up and
		// debugLogWritesItsFile has lines to look for.
		Files.write(DEBUG_PROPERTIES.toPath(), "debug.file.enabled=true\n".getBytes("UTF-8"));
		ps = PolyScope.start(new String[] { "--generation", "g3" });
		view = ps.getInstallationView();
		model = ps.getInstallationModel();
		awaitStoring(ps);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (ps != null) {
			ps.shutdown();
		}
		restore(DEBUG_PROPERTIES, savedProperties);
		restore(DEBUG_LOG, savedLog);
	}

	private static void restore(File file, byte[] content) throws Exception {
		if (content == null) {
			Files.deleteIfExists(file.toPath());
		} else {
			Files.write(file.toPath(), content);
		}
	}

	private static void bracket(int index) throws Exception {
		// Swing components are changed on the event dispatch thread. The tests below use index 0
		// for the single bracket and 1 for the dual one.
		edt(() -> ((JComboBox<?>) view.getComponent("bracket_slct")).setSelectedIndex(index));
	}

	/** The bracket drop-down and the tilt move the TCP, store it and send set_tcp to the robot. */
	@Test
	public void mountingMovesAndStoresTheTcp() throws Exception {
		bracket(0);
		String singleX = text(view, "X");
		bracket(1);
		assertEquals(1, model.get("bracket_index", -1));
		assertTrue(view.getComponent("gripperSelect").isVisible());
		assertNotEquals(singleX, text(view, "X"));
		String ry = text(view, "RY");
		// Number of lines the robot has printed so far, so only output after the tilt is searched
		// for set_tcp.
		int logged = ps.getRobot().getPrinted().size();
		press(view, "tiltLeft");
		assertNotEquals(ry, text(view, "RY"));
		assertNotEquals(0, model.get("master_rotation", 0));
		// The test waits for the line instead of checking at once.
		waitFor("set_tcp sent to the robot", () -> {
			List<String> printed = ps.getRobot().getPrinted();
			return printed.subList(logged, printed.size()).toString().contains("set_tcp(p[");
		});
	}

	/** A manual TCP with a decimal comma, a width beyond the gripper, and the flange/RG radios. */
	@Test
	public void manualTcpIsParsedClampedAndStored() throws Exception {
		bracket(0);
		type(view, "Z", "150,5");
		assertEquals("150.5", text(view, "Z"));
		assertEquals(150.5f, model.get("ZvarMaster", 0f), 0.01f);
		// 500 is above the limit of 110 - 2 * 4.6 = 100.8 and ends as the whole number 100.
		type(view, "width", "500");
		assertEquals("100", text(view, "width")); // 110 - 2 * 4.6
		assertEquals(100, model.get("tcp_width", 0));
		click(view, "relative");
		assertTrue(model.get("TCP_type", false));
		click(view, "absolute");
		assertFalse(model.get("TCP_type", true));
	}

	/** The settings clamp the compensation values and re-clamp the TCP width to a new offset. */
	@Test
	public void settingsAreClampedAndStored() throws Exception {
		press(view, "setpane");
		assertTrue(view.getComponent("settings").isVisible());
		type(view, "width", "90");
		// 20,04 is read as 20.04 and shown as 20.0; with that offset the width of 90 is cut to 110
		// - 2 * 20 = 70.
		type(view, "offset", "20,04");
		assertEquals("20.0", text(view, "offset"));
		assertEquals("70", text(view, "width"));
		// Restores the offset of 4.6 that the width limits in other tests assume.
		type(view, "offset", "4.6");
		type(view, "compLagThr", "0.2");
		type(view, "compGain", "9999");
		type(view, "compLookaheadTime", "0,5");
		// Each compensation value is clamped and stored in its own way: compLagThr 0.2 shows as
		// 0.5 while the model keeps "0.000500", gain 9999 is stored as 5000, and lookahead 0,5 is
		// stored as "0.300000".
		assertEquals("0.5", text(view, "compLagThr"));
		assertEquals("0.000500", model.get("comp_lag_the", ""));
		assertEquals("5000.000000", model.get("comp_gain", ""));
		assertEquals("0.300000", model.get("comp_lookahead_time", ""));
		press(view, "mountpane");
	}

	/** Disabling stops the gripper (grey LED, no script, nodes marked undefined), enabling brings it back (green). */
	@Test
	public void enableCheckboxStopsAndRestartsTheGripper() throws Exception {
		// The first header button carries the LED; the test waits for it to turn green before
		// changing anything.
		JButton led = headerButtons().get(0);
		waitFor("green LED", () -> isGreen(led));
		click(view, "enablebox");
		assertFalse(model.get("installationNode.enableRG", true));
		waitFor("grey LED", () -> !isGreen(led));
		assertEquals("", script(ps.getInstallation()));
		// The program tree asks the nodes isDefined(): a TCP node is not while the gripper is disabled.
		String title = ps.addTCPNode().getTitle();
		ps.selectTab("Program");
		assertTrue(nodeTitles().contains("! " + title));
		ps.selectTab("Installation");
		click(view, "enablebox");
		assertTrue(model.get("installationNode.enableRG", false));
		waitFor("green LED again", () -> isGreen(led));
	}

	/**
	 * Takes the icon's middle pixel and counts it as green when its green channel is more than
	 * twice its red; for example red 32 and green 192 pass, since 192 > 64. An icon that is not an
	 * ImageIcon counts as not green.
	 */
	private static boolean isGreen(JButton led) {
		if (!(led.getIcon() instanceof ImageIcon)) {
			return false;
		}
		java.awt.Image image = ((ImageIcon) led.getIcon()).getImage();
		// Drawing into a TYPE_INT_RGB image gives plain RGB pixels whatever format the icon itself
		// uses.
		BufferedImage b = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(image, 0, 0, null);
		int rgb = b.getRGB(b.getWidth() / 2, b.getHeight() / 2);
		return ((rgb >> 8) & 0xFF) > 2 * ((rgb >> 16) & 0xFF);
	}

	/**
	 * Returns the buttons of the first frame titled "OR Header View" that has any. The tests use
	 * button 0 to open the status dialog and button 1 to open the About dialog.
	 */
	private static List<JButton> headerButtons() {
		for (Frame f : Frame.getFrames()) {
			if ("OR Header View".equals(f.getTitle()) && !all(f, JButton.class).isEmpty()) {
				return all(f, JButton.class);
			}
		}
		throw new AssertionError("no header");
	}

	/** The titles the program tree lists, with the marks of undefined nodes. */
	private static List<String> nodeTitles() throws Exception {
		List<String> titles = new ArrayList<String>();
		// Frames are read on the event dispatch thread. Every JList in every frame is included, so
		// entries from other lists are collected as well.
		edt(() -> {
			for (Frame f : Frame.getFrames()) {
				for (JList<?> list : all(f, JList.class)) {
					for (int i = 0; i < list.getModel().getSize(); i++) {
						titles.add(String.valueOf(list.getModel().getElementAt(i)));
					}
				}
			}
		});
		return titles;
	}

	/** The installation script of a dual bracket. */
	@Test
	public void dualBracketInstallationScript() throws Exception {
		bracket(1);
		String script = script(ps.getInstallation());
		// Parts only a dual bracket adds: a global for the slave width, the lost-grip thread and
		// an_slave, next to the RG2 function with defaults of 110 and 40.
		assertTrue(script, script.contains("global slave_measure_width=0"));
		assertTrue(script, script.contains("lg_thr = run lost_grip_thread()"));
		assertTrue(script, script.contains("def an_slave():"));
		assertTrue(script, script.contains("def RG2(target_width=110, target_force=40"));
		assertTrue(script, script.contains("\tbit(16384)"));
		assertTrue(script, script.contains("set_tcp(p["));
	}

	/** Keypad values beyond RG2's limits are clamped, recorded as undoable and written to the script. */
	@Test
	public void rgNodeClampsKeypadValues() throws Exception {
		bracket(0);
		press(view, "setpane");
		// Switches disSingleStep off if it is on, so the test starts from a known setting.
		if (((AbstractButton) view.getComponent("disSingleStep")).isSelected()) {
			click(view, "disSingleStep");
		}
		ProgramNodeContribution node = ps.addRGNode();
		ps.selectTab("Program");
		Object gui = ps.getRGView().getClass().getMethod("getGUI").invoke(ps.getRGView());
		int recorded = ps.getRecordedChanges();
		// Width 500 is cut to 100 as on the installation screen, force 500 to 40, and payload 9 to
		// 5.0, which the script's "(100,40,5.0," shows.
		keypad(field(gui, "getWidthInputField"), "500");
		keypad(field(gui, "getForceInputField"), "500");
		keypad(field(gui, "getSetPayloadValueField"), "9");
		assertEquals("100", field(gui, "getWidthInputField").getText());
		assertEquals("40", field(gui, "getForceInputField").getText());
		assertTrue(ps.getRecordedChanges() > recorded);
		assertEquals("RG2(100)", node.getTitle());
		String script = ps.generateScript();
		assertTrue(script, script.contains("(100,40,5.0,"));
		// The node's function is named RG2 followed by digits, and its width still defaults to
		// 110.
		assertTrue(script, script.matches("(?s).*def RG2\\d+\\(target_width=110.*"));
		ps.selectTab("Installation");
	}

	private static JTextField field(Object gui, String getter) throws Exception {
		return (JTextField) gui.getClass().getMethod(getter).invoke(gui);
	}

	/** The TCP node's title and lines for a width and for the current width. */
	@Test
	public void tcpNodeLines() throws Exception {
		bracket(0);
		ProgramNodeContribution node = ps.addTCPNode();
		HtmlView tcp = ps.getNodeView(node);
		type(tcp, "width", "30,4");
		assertEquals("30", text(tcp, "width"));
		assertEquals("TCP 30 mm", node.getTitle());
		// For a fixed width the node writes a single set_tcp line. For the current width it first
		// writes ref_tcp, then a set_tcp built from it with pose_trans.
		assertTrue(script(node).matches("set_tcp\\(p\\[.*\\]\\)\n"));
		click(tcp, "currentWidth");
		assertEquals("TCP Current width", node.getTitle());
		String lines = script(node);
		assertTrue(lines, lines.startsWith("ref_tcp=p["));
		assertTrue(lines, lines.contains("set_tcp(pose_trans(ref_tcp, p[0,0,zdepth-cos("));
	}

	private static String script(Object contribution) {
		StringBuilder sb = new StringBuilder();
		// Appends a newline after each written line, so installation and program nodes can both be
		// matched as plain text.
		ScriptWriter writer = line -> sb.append(line).append('\n');
		if (contribution instanceof InstallationNodeContribution) {
			((InstallationNodeContribution) contribution).generateScript(writer);
		} else {
			((ProgramNodeContribution) contribution).generateScript(writer);
		}
		return sb.toString();
	}

	/** The About dialog shows the plug-in version, the gripper's firmware with an Update button, its serial. */
	@Test
	public void aboutDialogShowsVersions() throws Exception {
		// Waits for the green LED before opening About, because the expected firmware and serial
		// come from the gripper.
		waitFor("gripper ready", () -> isGreen(headerButtons().get(0)));
		JDialog about = openDialog(headerButtons().get(1));
		StringBuilder texts = new StringBuilder();
		for (JLabel l : all(about.getContentPane(), JLabel.class)) {
			texts.append(l.getText()).append('|');
		}
		for (AbstractButton b : all(about.getContentPane(), AbstractButton.class)) {
			texts.append(b.getText()).append('|');
		}
		edt(() -> about.setVisible(false));
		// Labels, then buttons, are joined with "|". The pattern needs 1.0.0 for the plug-in,
		// 1.5.0 followed by a serial that contains 1234, and an "Update RG" button.
		assertTrue(texts.toString(), texts.toString().matches(".*\\|1\\.0\\.0\\|1\\.5\\.0 .*1234 .*\\|Update RG\\|.*"));
	}

	/** Closing the status dialog ends the threads that polled the status and the LED for it. */
	@Test
	public void statusDialogPollersEndWhenItCloses() throws Exception {
		waitFor("gripper ready", () -> isGreen(headerButtons().get(0)));
		int before = pollers();
		JDialog status = openDialog(headerButtons().get(0));
		// Opening the status dialog must add exactly two poller threads to those already running.
		assertEquals("status and LED pollers", before + 2, pollers());
		edt(() -> status.setVisible(false));
		waitFor("the dialog's pollers to end", () -> pollers() == before);
	}

	/** Threads running the plug-in's dialog or header pollers. */
	private static int pollers() {
		// A thread counts once if any frame of its stack belongs to an anonymous class of
		// ORDialogCreator or HeaderView; break keeps a thread with two such frames from being
		// counted twice.
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().matches("(obtaVex\\.ORDialogCreator|com\\.ur\\.urcap\\.onrobot\\.impl\\.animation\\.HeaderView)\\$\\d+")) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	/** The daemon's executable runs and made the plug-in's folder. */
	@Test
	public void daemonRuns() {
		assertTrue(ps.getDaemon().isAlive());
		assertTrue(new File("/home/onrobot").isDirectory());
	}

	/** With debug.file.enabled=true the debug log file gets the hardware handler's lines. */
	@Test
	public void debugLogWritesItsFile() throws Exception {
		// Waits until the log file exists and holds a HardwareHandler line, which needs the debug
		// setting written in start.
		waitFor("debug log", () -> DEBUG_LOG.exists() && new String(Files.readAllBytes(DEBUG_LOG.toPath()), "UTF-8").contains("[HardwareHandler"));
	}
}
