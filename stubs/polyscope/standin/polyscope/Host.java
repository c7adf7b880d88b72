// Stand-in for PolyScope (the host program): the URCap API it serves to the plug-in.
package standin.polyscope;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.ProgramAPI;
import com.ur.urcap.api.domain.RobotModel;
import com.ur.urcap.api.domain.SoftwareVersion;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.UserInterfaceAPI;
import com.ur.urcap.api.domain.io.AnalogIO;
import com.ur.urcap.api.domain.io.DigitalIO;
import com.ur.urcap.api.domain.io.IO;
import com.ur.urcap.api.domain.io.IOFilter;
import com.ur.urcap.api.domain.io.IOModel;
import com.ur.urcap.api.domain.undoredo.UndoRedoManager;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;
import com.ur.urcap.api.domain.userinteraction.UserInteraction;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import standin.robot.Robot;

/**
 * One object serves every API interface the plug-in reaches: the tool IOs are the robot's,
 * undoable changes run at once, keypads are number dialogs, and the daemon is a process.
 */
class Host implements URCapAPI, IOModel, SoftwareVersion, RobotModel, ProgramAPIProvider, ViewAPIProvider, ProgramAPI,
		UserInterfaceAPI, UserInteraction, KeyboardInputFactory, UndoRedoManager, CreationContext, DaemonContribution {

	private final Robot robot;
	private final int[] version = new int[4];
	private final String serial;
	/** In the order the plug-in indexes them: analog in 2, 3, digital in 8, 9, digital out 8, 9. */
	private final List<IO> toolIOs;
	private volatile InstallationNodeContribution installation;
	private DaemonService daemonService;
	private Process daemon;
	private int recordedChanges;

	Host(Robot robot, String version, String serial) {
		this.robot = robot;
		this.serial = serial;
		String[] parts = version.split("\\.");
		for (int i = 0; i < parts.length && i < this.version.length; i++) {
			this.version[i] = Integer.parseInt(parts[i]);
		}
		toolIOs = Arrays.<IO>asList(new Analog(2), new Analog(3), new Digital(8, false), new Digital(9, false),
				new Digital(8, true), new Digital(9, true));
	}

	void setInstallation(InstallationNodeContribution installation) {
		this.installation = installation;
	}

	void setDaemonService(DaemonService daemonService) {
		this.daemonService = daemonService;
	}

	// URCapAPI

	@Override
	public SoftwareVersion getSoftwareVersion() {
		return this;
	}

	@Override
	public RobotModel getRobotModel() {
		return this;
	}

	@Override
	public IOModel getIOs() {
		return this;
	}

	@Override
	public <T extends InstallationNodeContribution> T getInstallationNode(Class<T> type) {
		return type.isInstance(installation) ? type.cast(installation) : null;
	}

	@Override
	public Collection<IO> getIOs(IOFilter filter) {
		// Only the six tool IOs exist here, so a filter sees only them, unlike PolyScope, which
		// also offers the robot's other IOs.
		List<IO> result = new ArrayList<IO>();
		for (IO io : toolIOs) {
			if (filter.accept(io)) {
				result.add(io);
			}
		}
		return result;
	}

	@Override
	public int getMajorVersion() {
		return version[0];
	}

	@Override
	public int getMinorVersion() {
		return version[1];
	}

	@Override
	public int getBugfixVersion() {
		return version[2];
	}

	@Override
	public int getBuildNumber() {
		return version[3];
	}

	@Override
	public String getSerialNumber() {
		return serial;
	}

	// Program node APIs

	@Override
	public ProgramAPI getProgramAPI() {
		return this;
	}

	@Override
	public UserInterfaceAPI getUserInterfaceAPI() {
		return this;
	}

	@Override
	public UserInteraction getUserInteraction() {
		return this;
	}

	@Override
	public KeyboardInputFactory getKeyboardInputFactory() {
		return this;
	}

	@Override
	public UndoRedoManager getUndoRedoManager() {
		return this;
	}

	@Override
	public void recordChanges(UndoableChanges changes) {
		// The changes are counted and run at once; unlike PolyScope, nothing is kept for undo.
		synchronized (this) {
			recordedChanges++;
		}
		changes.executeChanges();
	}

	synchronized int getRecordedChanges() {
		return recordedChanges;
	}

	@Override
	public KeyboardNumberInput<Integer> createPositiveIntegerKeypadInput() {
		return new Keypad<Integer>() {
			@Override
			Integer parse(String text) {
				int value = Integer.parseInt(text);
				if (value < 0) {
					throw new NumberFormatException("negative");
				}
				return value;
			}
		};
	}

	@Override
	public KeyboardNumberInput<Double> createDoubleKeypadInput() {
		return new Keypad<Double>() {
			@Override
			Double parse(String text) {
				return Double.parseDouble(text.replace(',', '.'));
			}
		};
	}

	// Daemon

	@Override
	public synchronized void start() {
		if (daemon != null) {
			return;
		}
		try {
			URL source = daemonService.getExecutable();
			File executable = File.createTempFile("daemon", "");
			executable.deleteOnExit();
			InputStream in = source.openStream();
			try {
				Files.copy(in, executable.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			executable.setExecutable(true);
			daemon = new ProcessBuilder(executable.getAbsolutePath()).redirectOutput(ProcessBuilder.Redirect.INHERIT)
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			System.out.println("PolyScope: daemon started: " + source);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void stop() {
		if (daemon != null) {
			daemon.destroy();
			daemon = null;
		}
	}

	synchronized Process getDaemon() {
		return daemon;
	}

	/** A number dialog; OK with a number calls the callback's onOk. */
	private abstract static class Keypad<T> implements KeyboardNumberInput<T> {
		private T initialValue;

		abstract T parse(String text);

		@Override
		public void setInitialValue(T value) {
			initialValue = value;
		}

		@Override
		public void show(JTextField textField, KeyboardInputCallback<T> callback) {
			// A plain input dialog stands in for PolyScope's on-screen keypad. Cancel gives null,
			// and then the callback is not called.
			String text = JOptionPane.showInputDialog(textField, "Value", initialValue);
			if (text == null) {
				return;
			}
			T value;
			try {
				value = parse(text.trim());
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(textField, "Not a valid number: " + text);
				return;
			}
			callback.onOk(value);
		}
	}

	private class Analog implements AnalogIO {
		private final int n;

		Analog(int n) {
			this.n = n;
		}

		@Override
		public boolean isToolIO() {
			return true;
		}

		@Override
		public double getValue() {
			return robot.getToolAnalogIn(n);
		}
	}

	private class Digital implements DigitalIO {
		private final int n;
		private final boolean output;

		Digital(int n, boolean output) {
			this.n = n;
			this.output = output;
		}

		@Override
		public boolean isToolIO() {
			return true;
		}

		@Override
		public boolean getValue() {
			return output ? robot.getToolDigitalOut(n) : robot.getToolDigitalIn(n);
		}

		@Override
		public void setValue(boolean value) {
			if (output) {
				robot.setToolDigitalOut(n, value);
			}
		}
	}
}
