// Test support for the hardware ITs: the PolyScope stand-in with the robot stand-in, their screens and the robot's messages.
package standin.robot;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.polyscope.PolyScope;

/** One PolyScope (g3, gripper RG2 firmware 1.5.0) per IT class; run them under flock and xvfb-run. */
abstract class HostRun {
	static PolyScope ps;
	/** Robot messages before this index have been matched already. */
	private static int seen;

	@BeforeClass
	public static void startHost() throws Exception {
		ps = PolyScope.start(new String[] { "--generation", "g3" });
	}

	@AfterClass
	public static void stopHost() {
		if (ps != null) {
			ps.shutdown();
		}
	}

	static void control(String line) {
		ps.getRobot().control(line);
	}

	/** Waits for the next robot message matching regex; returns its match. */
	static Matcher robotSays(String regex, long ms) throws Exception {
		Pattern p = Pattern.compile(regex, Pattern.DOTALL);
		long end = System.currentTimeMillis() + ms;
		do {
			List<String> printed = ps.getRobot().getPrinted();
			for (int i = seen; i < printed.size(); i++) {
				Matcher m = p.matcher(printed.get(i));
				if (m.find()) {
					seen = i + 1;
					return m;
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		fail("robot did not print /" + regex + "/");
		return null;
	}

	static <T> T await(String what, long ms, Callable<T> probe) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			T value = probe.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		fail("timed out waiting for " + what);
		return null;
	}

	/** The showing window with this component name (the plug-in names its dialogs), or with a JOptionPane saying text. */
	static Window window(final String name, final String text) throws Exception {
		return await(name + " " + text, 20000, new Callable<Window>() {
			@Override
			public Window call() {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && (name == null || name.equals(w.getName()))
							&& (text == null || find(w, JOptionPane.class, null) != null
									&& String.valueOf(find(w, JOptionPane.class, null).getMessage()).contains(text))) {
						return w;
					}
				}
				return null;
			}
		});
	}

	/** The first component of the type whose text contains text (any text when null). */
	static <T extends Component> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text(c).contains(text))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String text(Component c) {
		String t = c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText()
				: c instanceof JTextComponent ? ((JTextComponent) c).getText() : "";
		return t == null ? "" : t;
	}

	static void click(final AbstractButton b) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				b.doClick();
			}
		});
	}

	static void mouse(final Component c, final int id) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	/** Adds an RG node, shows it and returns its panel once the gripper's start-up report made its LED green. */
	static JPanel openRGNode() throws Exception {
		ps.addRGNode();
		ps.selectTab("Program");
		robotSays("gripper reports \"\\[", 30000);
		for (Window w : Window.getWindows()) {
			final JButton open = find(w, JButton.class, "Open");
			if (open != null) {
				// The node's panel: the current width section holds Open, the node panel holds the sections.
				final JPanel node = (JPanel) open.getParent().getParent();
				await("green LED, enabled buttons", 5000, new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return ledGreen(node) && open.isEnabled();
					}
				});
				// The handler takes the gripper as ready once the start-up program has ended.
				Thread.sleep(1500);
				return node;
			}
		}
		throw new AssertionError("no RG node panel");
	}

	/** The node's LED button (first in its header) shows the green image. */
	static boolean ledGreen(JPanel node) {
		AbstractButton led = (AbstractButton) ((Container) node.getComponent(0)).getComponent(0);
		BufferedImage image = (BufferedImage) ((ImageIcon) led.getIcon()).getImage();
		int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
		int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
		return g > r + 60 && g > b + 60;
	}
}
