/*
 * Flashes gripper firmware over the tool connector's serial line by running the external
 * stm32flash program. updateFW checks the executable, copies the available firmware into a
 * temporary file and disables the RG. It then switches the tool connector to RS485, power-cycles
 * the gripper with short pauses and calls doUpdateFW. doUpdateFW builds the command line, parses
 * progress percentages from the program's standard output into the progress field and turns the
 * exit code into the result. The finally block in updateFW re-enables the RG and deletes the
 * temporary file whatever the outcome.
 */
package ixvaTec.platform2.cb5;

import com.valrovio.model.controlbox.URSoftware;
import com.valrovio.process.ThreadedStreamReader;
import com.valrovio.util.Pair;
import com.ur.urcap.onrobot.impl.Activator;
import com.ur.urcap.onrobot.impl.CurrentORInstallationNodeContributionHolder;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ixvaTec.IFirmwareUpdate;
import ixvaTec.ToolVoltage;
import ixvaTec.cb5.ToolConnectorControl;

public class FirmwareUpdatePlatform2CB5 implements IFirmwareUpdate {
	/**
	 * Written by the output loop in doUpdateFW and read through getUpdateProgress; AtomicInteger
	 * makes each new value visible to a reader on another thread.
	 */
	private AtomicInteger progress = new AtomicInteger();
	private ToolConnectorControl toolConnectorControl;
	private static final File STM32FLASH_PATH = new File("/home/onrobot/bin/stm32flash");
	/**
	 * Example: the line Wrote address 0x08001000 (12.50%) Done gives group 1 as 12.50, which
	 * Math.round stores as 13; a percentage without a decimal point, such as (100%), does not
	 * match.
	 */
	private static final Pattern PROGRESS = Pattern.compile("Wrote address .* \\((\\d+\\.\\d+)%\\).*");
	private URSoftware urSoftware;
	private LanguageHandler languageHandler;
	private ToolVoltage toolVoltage;
	private CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder;
	/**
	 * Cleared at the start of each updateFW and deleted in its finally block, so it only refers to
	 * a file during a run.
	 */
	private File extractedFirmwareFile = null;

	private void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt is only printed; the sleep ends early and the caller carries on with
			// the interrupt flag cleared.
			e.printStackTrace();
		}
	}

	@Override
	public boolean updateFW() {
		// Cleared first so that the finally block cannot delete a file left from an earlier run
		// when this run fails before extraction.
		extractedFirmwareFile = null;
		try {
			if (!STM32FLASH_PATH.exists()) {
				throw new IllegalStateException("Missing executable " + STM32FLASH_PATH);
			}
			if (!STM32FLASH_PATH.canExecute()) {
				throw new IllegalStateException("File " + STM32FLASH_PATH + " is not executable");
			}
			extractedFirmwareFile = extractFirmwareFile();
			if (extractedFirmwareFile == null) {
				throw new IllegalStateException("Failed to extract firmware file");
			}
			
			// Runs after the checks and the extraction; if any of those throw, the finally block
			// still calls setEnableRG(true) without a matching disable.
			currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().setEnableRG(false);
	
			sleep(200);
			// Switch to RS485, then power the gripper off and on, with 200 to 300 ms pauses
			// between the steps, before flashing starts.
			toolConnectorControl.setRS485();
			sleep(300);
			toolVoltage.powerGripperOFF();
			sleep(200);
			toolVoltage.powerGripperON();
			sleep(200);
	
			return doUpdateFW();
		} finally {
			currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().setEnableRG(true);
			if (extractedFirmwareFile!=null && !extractedFirmwareFile.delete()) {
				System.out.println("Failed to delete firmware file: " + extractedFirmwareFile);
			}
		}
	}
	
	private boolean doUpdateFW() {
		final boolean success;
		// Progress starts from 0 on each run.
		resetUpdateProgress();
		try {
			List<String> args = new ArrayList<>();
			args.add(STM32FLASH_PATH.getPath());
			// Uses the same SERIAL_SPEED that setRS485 configures; with 115200 the argument is
			// -b115200.
			args.add("-b" + toolConnectorControl.getSerialSpeedConstant());
			args.add("-w");
			args.add(extractedFirmwareFile.getAbsolutePath());
			args.add("-S");
            args.add("0x08140000:100000");
            args.add("-g");
			args.add("0x08000000");
			final File device;
			// The simulator uses a USB serial device and a real robot the tool connector device; a
			// missing device throws before any process starts.
			if (urSoftware.isSimulator()) {
				device = new File("/dev/ttyUSB0");
			} else {
				device = new File("/dev/ttyTool");
			}
			if (!device.exists()) {
				throw new IllegalStateException("Device does not exist: " + device);
			}
			args.add(device.getPath());
			ProcessBuilder pb = new ProcessBuilder(args);
			System.out.println("Process arguments = " + args);
			Process run = pb.start();
			// Standard error is drained on its own thread so that the child cannot block on a full
			// pipe while this thread reads standard output.
			ThreadedStreamReader errorReader = new ThreadedStreamReader(run.getErrorStream());
			errorReader.start();
			InputStream in = run.getInputStream();
			StringBuilder sb = new StringBuilder();
			int charRead;
			// read the flash tool output line by line and pick up the progress percentage
			while ((charRead = in.read()) >= 0) {
				// Output is split on either \r or \n, so progress lines ended by a carriage return
				// are caught; the empty string between \r and \n is skipped because it does not
				// start with Wrote address, and text after the last line break is never parsed.
				if (charRead == '\r' || charRead == '\n') {
					String line = sb.toString();
					sb.setLength(0);
					if (line.startsWith("Wrote address")) {
						Matcher m = PROGRESS.matcher(line);
						if (m.matches()) {
							String progressString = m.group(1);
							float progressValue = Float.parseFloat(progressString);
							progress.set(Math.round(progressValue));
						} else {
							System.out.println("No match for progress pattern");
						}
						sleep(1);
					}
				} else {
					sb.append((char) charRead);
				}
			}
			// Reached only after standard output ends; exit code 0 means success, and any other
			// code logs the captured standard error and returns false.
			int exitCode = run.waitFor();
			System.out.println("exitCode = " + exitCode);
			if (exitCode == 0) {
				success = true;
			} else {
				String stderr = errorReader.getStreamAsString();
				if (stderr.length() > 0) {
					System.out.println("STDERR="+stderr);
				} else {
					System.out.println("Nothing was printed to stderr of flash process");
				}
				success = false;
			}
			return success;
		} catch (IOException e) {
			e.printStackTrace();
			// Both checked exceptions are rethrown unchecked, and the finally block in updateFW
			// still runs.
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private File extractFirmwareFile() {
		Pair<String, URL> fw = Activator.getFirmwareAvailable();
		// No available firmware gives null, which updateFW turns into an IllegalStateException.
		if (fw == null) {
			System.out.println("Missing firmware file");
			return null;
		}
		InputStream in = null;
		BufferedOutputStream out = null;
		File firmwareFile = null;
		try {
			in = fw.getSecond().openStream();
			// The temporary file name starts with firmware. and ends with .bin, and the copy runs
			// in 4096-byte chunks.
			firmwareFile = File.createTempFile("firmware.", ".bin");
			out = new BufferedOutputStream(new FileOutputStream(firmwareFile));
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Each stream is closed in its own try, so a failure closing the input still lets the
			// output be closed and flushed.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// ignore
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
		return firmwareFile;
	}

	@Override
	public int getProgressQueryPause() {
		// Callers pause this long between progress queries, much shorter than the 100 used by the
		// other updaters.
		return 1;
	}

	@Override
	public int getUpdateProgress() {
		return progress.get();
	}

	@Override
	public void resetUpdateProgress() {
		progress.set(0);
	}

	public void setToolConnectorControl(ToolConnectorControl toolConnectorControl) {
		this.toolConnectorControl = toolConnectorControl;
	}

	@Override
	public boolean isFirmwareUpdateAvailable() {
		return true;
	}

	public void setUrSoftware(URSoftware urSoftware) {
		this.urSoftware = urSoftware;
	}

	@Override
	public String getConfirmUpdatePart2() {
		return languageHandler.getTranslation("fwConfirmFewSecondsPart2", ". The LED on the RG will be orange during the operation. Please do not disconnect the RG or power off the robot before the update is complete. The update is completed in a few seconds after continuing.");
	}
	
	public void setCurrentORInstallationNodeContributionHolder(CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder) {
		this.currentORInstallationNodeContributionHolder = currentORInstallationNodeContributionHolder;
	}

	public void setToolVoltage(ToolVoltage toolVoltage) {
		this.toolVoltage = toolVoltage;
	}
	
	public void setLanguageHandler(LanguageHandler languageHandler) {
		this.languageHandler = languageHandler;
	}
}
