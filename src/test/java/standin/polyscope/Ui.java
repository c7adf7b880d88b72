// Test helper: drives the stand-in's Swing screens as a user does, on the event thread.
package standin.polyscope;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class Ui {
	private Ui() {
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Types the text and commits it (Enter). */
	static void type(HtmlView view, String id, String text) throws Exception {
		JTextField field = (JTextField) view.getComponent(id);
		edt(() -> {
			field.setText(text);
			field.postActionEvent();
		});
	}

	static void click(HtmlView view, String id) throws Exception {
		edt(() -> ((AbstractButton) view.getComponent(id)).doClick());
	}

	static void press(HtmlView view, String id) throws Exception {
		edt(() -> press(view.getComponent(id)));
	}

	private static void press(Component c) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false));
	}

	static String text(HtmlView view, String id) {
		JComponent c = view.getComponent(id);
		return c instanceof JLabel ? ((JLabel) c).getText() : ((JTextField) c).getText();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (condition.call()) {
				return;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until the installation stores changes: its first openView holds them back for 100 ms. */
	static void awaitStoring(PolyScope ps) throws Exception {
		Object installation = ps.getInstallation();
		Field saving = installation.getClass().getDeclaredField("saveDataModel");
		saving.setAccessible(true);
		waitFor("the installation to store changes", () -> saving.getBoolean(installation));
	}

	static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	/** The modal dialog that opens when the button is clicked (the click is left running). */
	static JDialog openDialog(AbstractButton button) throws Exception {
		SwingUtilities.invokeLater(() -> button.doClick());
		return showingDialog();
	}

	static JDialog showingDialog() throws Exception {
		List<JDialog> shown = new ArrayList<JDialog>();
		waitFor("a dialog", () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					shown.add((JDialog) w);
				}
			}
			return !shown.isEmpty();
		});
		return shown.get(0);
	}

	/**
	 * Waits until the plug-in's own frames (all other showing frames) are as many as expected, are drawn
	 * above the stand-in's window, and lie over none of its showing fields, buttons or texts.
	 */
	static void assertFramesClear(int expected) throws Exception {
		String problem = "";
		for (long end = System.currentTimeMillis() + 30000; problem != null; Thread.sleep(200)) {
			if (System.currentTimeMillis() > end) {
				fail(problem);
			}
			List<JFrame> own = new ArrayList<JFrame>();
			List<JComponent> shown = new ArrayList<JComponent>();
			for (Window w : Window.getWindows()) {
				if (w instanceof JFrame && w.isShowing() && !((JFrame) w).getTitle().startsWith("PolyScope stand-in")) {
					own.add((JFrame) w);
				} else if (w.isShowing()) {
					shown.addAll(all(w, JComponent.class));
				}
			}
			problem = own.size() == expected ? null : own.size() + " frames showing, not " + expected;
			for (JFrame f : own) {
				problem = problem != null ? problem : drawnOnScreen(f) ? null : "frame at " + f.getBounds() + " not drawn on top";
				for (JComponent c : shown) {
					boolean visible = c instanceof JLabel ? !((JLabel) c).getText().isEmpty() || ((JLabel) c).getIcon() != null
							: c instanceof AbstractButton || c instanceof JTextField || c instanceof JComboBox;
					if (problem == null && visible && c.isShowing()
							&& f.getBounds().intersects(new Rectangle(c.getLocationOnScreen(), c.getSize()))) {
						problem = "frame at " + f.getBounds() + " covers " + c;
					}
				}
			}
		}
	}

	/** Nine in ten of the screen's pixels where the frame lies are those the frame paints. */
	private static boolean drawnOnScreen(JFrame frame) {
		try {
			Rectangle r = frame.getBounds();
			BufferedImage painted = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
			edt(() -> frame.getContentPane().paint(painted.getGraphics()));
			BufferedImage screen = new Robot().createScreenCapture(r);
			int same = 0;
			for (int x = 0; x < r.width; x++) {
				for (int y = 0; y < r.height; y++) {
					same += (painted.getRGB(x, y) & 0xffffff) == (screen.getRGB(x, y) & 0xffffff) ? 1 : 0;
				}
			}
			return same * 10 >= r.width * r.height * 9;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Presses the field, types the value into the keypad that opens and presses its OK. */
	public static void keypad(JComponent field, String value) throws Exception {
		SwingUtilities.invokeLater(() -> press(field));
		JDialog keypad = showingDialog();
		edt(() -> {
			all(keypad, JTextField.class).get(0).setText(value);
			all(keypad, AbstractButton.class).get(0).doClick();
		});
		edt(() -> {
		});
	}
}
