// Stand-in for the robot controller (dashboard server, primary interface, tool connector) with the gripper on its tool: lets the plug-in's hardware code run.
package standin.robot;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The controller runs the programs it gets on the primary interface (a primary program replaces the
 * running one; a secondary one runs beside it), answers the dashboard commands from its power state
 * and the running program, and powers and reads the gripper through the tool connector. Its state
 * is set by control lines. Everything it does is printed with the prefix "robot: ".
 */
public class Robot {
	private static final String PREFIX = "robot: ";
	private static final String HOST = "127.0.0.1";
	private static final int STARTUP_PORT = 55321;
	private static final int FIRMWARE_PORT = 55322;
	/** Input resistance of the tool analog inputs (ohm), as the control box model gives it. */
	private static final double TOOL_INPUT_RESISTANCE = 10000;
	/** What an open tool analog input reads. */
	private static final double OPEN_INPUT_VOLTS = 0.012;
	/** The slave gripper's signal on tool analog in 3 while it holds a part. */
	private static final double SLAVE_GRIP_VOLTS = 2.2;
	private static final int TICK_MS = 20;

	private static final Pattern OPENS_BLOCK = Pattern.compile("(def|sec|thread|if|while|for)\\b.*:");
	private static final Pattern BIT = Pattern.compile("(?<![\\w.])bit\\(\\s*(\\d+)\\s*\\)");
	private static final Pattern TOOL_VOLTAGE = Pattern.compile("set_tool_voltage\\(\\s*(\\d+)\\s*\\)");
	private static final Pattern BLOCKING = Pattern.compile("blocking\\s*=\\s*True");
	private static final Pattern CALL = Pattern.compile("(?m)^\\s*(\\w+)\\(([^()]*)\\)\\s*$");
	private static final Pattern DEF = Pattern.compile("def\\s+(\\w+)\\((.*)\\):");
	private static final Pattern ASSIGN = Pattern.compile("(?:global\\s+)?(\\w+)\\s*=(?!=)(.*)");
	private static final Pattern CONDITION = Pattern.compile("if\\s+(.*):");
	/** Everything printed so far, for tests to read what the robot received and did. */
	private static final List<String> printed = new ArrayList<String>();

	private final int dashboardPort;
	private final int primaryPort;
	private final Gripper gripper = new Gripper();
	private final List<Closeable> openSockets = new ArrayList<Closeable>();
	private final Set<String> loggedSecondary = new LinkedHashSet<String>();
	private volatile boolean stopped;

	private boolean powerOn = true;
	private boolean plugged = true;
	private int toolVoltage;
	private double analogIn3;
	private final boolean[] toolOut = new boolean[2];
	/** Id of the running primary program, 0 when none runs. */
	private long program;
	private long programCount;
	private boolean popupAnswered;

	public Robot(int dashboardPort, int primaryPort) {
		this.dashboardPort = dashboardPort;
		this.primaryPort = primaryPort;
	}

	public void start() {
		listen(dashboardPort, true);
		listen(primaryPort, false);
		daemon("robot gripper", new Runnable() {
			@Override
			public void run() {
				while (!stopped) {
					log(gripper.tick(TICK_MS / 1000.0));
					pause(TICK_MS);
				}
			}
		});
		log("dashboard server on " + HOST + ":" + dashboardPort + ", primary interface on " + HOST + ":" + primaryPort
				+ "; gripper " + gripper.describe());
	}

	public void stop() {
		stopped = true;
		synchronized (openSockets) {
			for (Closeable c : openSockets) {
				try {
					c.close();
				} catch (IOException e) {
					// already closed
				}
			}
			openSockets.clear();
		}
	}

	// ---------------------------------------------------------------- tool connector

	public synchronized double getToolAnalogIn(int n) {
		if (!powerOn) {
			return 0;
		}
		if (!plugged) {
			return OPEN_INPUT_VOLTS;
		}
		if (toolVoltage == 0) {
			return 0;
		}
		Gripper.Model model = gripper.getModel();
		double signal = n == 2 ? gripper.widthSignal() : gripper.isSlaveGripped() ? SLAVE_GRIP_VOLTS : analogIn3;
		// The gripper's output resistance and the tool input form a voltage divider.
		double ratio = TOOL_INPUT_RESISTANCE / (TOOL_INPUT_RESISTANCE + model.outputResistance);
		return model.groundOffset + signal * ratio;
	}

	/** In 8: a part is held by the master fingers. In 9: the gripper is ready (not moving). */
	public synchronized boolean getToolDigitalIn(int n) {
		if (!gripperAnswers()) {
			return false;
		}
		return n == 8 ? gripper.isGripped() : !gripper.isMoving();
	}

	public synchronized boolean getToolDigitalOut(int n) {
		return toolOut[n - 8];
	}

	/** Out 8 going high stops a move. */
	public synchronized void setToolDigitalOut(int n, boolean high) {
		toolOut[n - 8] = high;
		if (n == 8 && high) {
			log(gripper.stop());
		}
	}

	private synchronized void setToolVoltage(int volts) {
		if (volts == toolVoltage) {
			return;
		}
		toolVoltage = volts;
		if (volts == 0) {
			gripper.powerLost();
		}
		log("tool voltage " + volts + " V" + (volts == 0 ? ": gripper powered off" : ""));
	}

	private synchronized boolean gripperAnswers() {
		return powerOn && plugged && toolVoltage > 0;
	}

	// ---------------------------------------------------------------- control lines

	/** One control line: power on|off, part MM|none, ai3 VOLTS, unplug, plug, model M, firmware V, serial N, ok. */
	public void control(String line) {
		if (line.trim().isEmpty()) {
			return;
		}
		String[] words = line.trim().split("\\s+");
		String arg = words.length > 1 ? words[1] : "";
		try {
			switch (words[0]) {
			case "power":
				if (!arg.equals("on") && !arg.equals("off")) {
					throw new IllegalArgumentException();
				}
				setPower(arg.equals("on"));
				break;
			case "part":
				gripper.setPart(arg.equals("none") ? null : Double.valueOf(arg));
				log(arg.equals("none") ? "no part between the fingers" : "part of " + arg + " mm between the fingers");
				break;
			case "ai3":
				synchronized (this) {
					analogIn3 = Double.parseDouble(arg);
				}
				log("tool analog in 3: " + arg + " V from the gripper, reads " + String.format("%.3f", getToolAnalogIn(3)) + " V");
				break;
			case "unplug":
			case "plug":
				synchronized (this) {
					plugged = words[0].equals("plug");
					if (!plugged) {
						gripper.powerLost();
					}
				}
				log("gripper " + words[0] + "ged");
				break;
			case "model":
				gripper.setModel(Gripper.Model.valueOf(arg.toUpperCase()));
				log("gripper model " + gripper.describe() + " (reported at its next start-up)");
				break;
			case "firmware":
				String[] parts = arg.split("\\.");
				if (parts.length < 2 || parts.length > 3) {
					throw new IllegalArgumentException();
				}
				int[] version = { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts.length > 2 ? Integer.parseInt(parts[2]) : 0 };
				gripper.setFirmware(version);
				log("gripper firmware " + Arrays.toString(version) + " (reported at its next start-up)");
				break;
			case "serial":
				int serial = Integer.parseInt(arg);
				if (serial < 0 || serial > 65535) {
					throw new IllegalArgumentException();
				}
				gripper.setSerial(serial);
				log("gripper serial " + serial + " (reported at its next start-up)");
				break;
			case "ok":
				synchronized (this) {
					popupAnswered = true;
				}
				log("popup answered");
				break;
			default:
				throw new IllegalArgumentException();
			}
		} catch (IllegalArgumentException e) {
			log("unknown control line \"" + line.trim() + "\"; use: power on|off, part <mm>|none, ai3 <volts>, unplug, plug, "
					+ "model RG2|RG6|P2RG2|P2RG6, firmware <a.b.c>, serial <0..65535>, ok");
		}
	}

	private synchronized void setPower(boolean on) {
		powerOn = on;
		if (!on) {
			program = 0;
			toolVoltage = 0;
			gripper.powerLost();
		}
		log("robot power " + (on ? "on" : "off"));
	}

	// ---------------------------------------------------------------- dashboard server

	private synchronized String dashboard(String command) {
		if (command.equals("robotmode")) {
			return "Robotmode: " + (powerOn ? "RUNNING" : "POWER_OFF");
		} else if (command.equals("running")) {
			return "Program running: " + (program != 0);
		} else if (command.equals("programState")) {
			return (program != 0 ? "PLAYING" : "STOPPED") + " <unnamed>";
		} else if (command.equals("stop")) {
			if (program == 0) {
				log("dashboard stop: no program running");
				return "Failed to execute: stop";
			}
			program = 0;
			log("dashboard stop: program stopped");
			return "Stopped";
		} else if (command.startsWith("popup ")) {
			log("dashboard popup \"" + command.substring(6) + "\"");
			return "showing popup";
		} else if (command.equals("close popup")) {
			log("dashboard popup closed");
			return "closing popup";
		}
		return "could not understand: '" + command + "'";
	}

	private void serveDashboard(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		OutputStream out = socket.getOutputStream();
		send(out, "Connected: Universal Robots Dashboard Server\n");
		String line;
		while ((line = in.readLine()) != null) {
			send(out, dashboard(line.trim()) + "\n");
		}
	}

	// ---------------------------------------------------------------- primary interface

	/** Collects lines into programs: a top-level block up to its closing end, or a single statement. */
	private void servePrimary(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		String line;
		while ((line = in.readLine()) != null) {
			String statement = statement(line);
			if (statement.isEmpty() && depth == 0) {
				continue;
			}
			sb.append(line).append('\n');
			if (OPENS_BLOCK.matcher(statement).matches()) {
				depth++;
			} else if (statement.equals("end")) {
				depth--;
			}
			if (depth <= 0) {
				received(sb.toString());
				sb.setLength(0);
				depth = 0;
			}
		}
	}

	/** A script line without its comment and indent. */
	private static String statement(String line) {
		return line.replaceAll("#[^\"]*$", "").trim();
	}

	private void received(String text) {
		boolean secondary = text.trim().startsWith("sec ");
		synchronized (this) {
			if (!powerOn) {
				log("robot is off: program ignored");
				return;
			}
			if (secondary) {
				if (loggedSecondary.add(text)) {
					log("secondary program:\n" + text.replaceAll("(?m)^", PREFIX + "| ").trim());
				}
			} else {
				loggedSecondary.clear();
				log("program:\n" + text.replaceAll("(?m)^", PREFIX + "| ").trim());
			}
		}
		if (secondary) {
			applyToolVoltage(text);
			return;
		}
		final long id;
		synchronized (this) {
			id = ++programCount;
			program = id;
			popupAnswered = false;
		}
		daemon("robot program " + id, new Runnable() {
			@Override
			public void run() {
				try {
					runProgram(id, text);
				} finally {
					synchronized (Robot.this) {
						if (program == id) {
							program = 0;
						}
					}
				}
			}
		});
	}

	private void applyToolVoltage(String text) {
		Matcher m = TOOL_VOLTAGE.matcher(text);
		while (m.find()) {
			setToolVoltage(Integer.parseInt(m.group(1)));
		}
	}

	private synchronized boolean isRunning(long id) {
		return program == id && !stopped;
	}

	/** What the program does, found by its markers: the report ports, bit(N) calls, popups. */
	private void runProgram(long id, String text) {
		applyToolVoltage(text);
		// A function called with values runs as its control flow goes; else every literal bit(N) runs.
		List<Integer> commands = computedCommands(text);
		if (commands.isEmpty()) {
			for (Matcher bit = BIT.matcher(text); bit.find();) {
				commands.add(Integer.parseInt(bit.group(1)));
			}
		}
		if (text.contains(String.valueOf(STARTUP_PORT))) {
			startUpReport(id);
		} else if (text.contains(String.valueOf(FIRMWARE_PORT))) {
			firmwareReport(id);
		} else if (!commands.isEmpty()) {
			for (int code : commands) {
				gripperCommand(code);
			}
			while (isRunning(id) && gripper.isMoving()) {
				pause(TICK_MS);
			}
		} else if (text.contains("popup(")) {
			for (String line : text.split("\n")) {
				if (line.contains("popup(")) {
					log("program popup: " + line.trim());
				}
			}
			if (BLOCKING.matcher(text).find()) {
				while (isRunning(id) && !popupAnswered()) {
					pause(TICK_MS);
				}
			}
		} else {
			pause(100);
		}
	}

	/**
	 * The bit(expression) commands of a program that calls a function with values, such as the
	 * program node's single step: the function's assignments and if/else blocks are run on the
	 * call's arguments; other blocks and anything not computable here are skipped.
	 */
	private static List<Integer> computedCommands(String text) {
		List<Integer> commands = new ArrayList<Integer>();
		String[] lines = text.split("\n");
		Matcher call = CALL.matcher(text);
		while (call.find() && commands.isEmpty()) {
			Map<String, Double> vars = new HashMap<String, Double>();
			int start = -1;
			for (int i = 0; i < lines.length && start < 0; i++) {
				Matcher def = DEF.matcher(lines[i].trim());
				if (def.matches() && def.group(1).equals(call.group(1))) {
					String[] params = def.group(2).split(","), args = call.group(2).split(",");
					try {
						for (int p = 0; p < params.length && !params[p].trim().isEmpty(); p++) {
							String[] param = params[p].split("=");
							String value = p < args.length && !args[p].trim().isEmpty() ? args[p] : param[1];
							vars.put(param[0].trim(), eval(value, new HashMap<String, Double>()));
						}
						start = i + 1;
					} catch (RuntimeException e) {
						break; // not called with values
					}
				}
			}
			// Per open block: whether its surroundings run, and whether a branch of it was taken.
			Deque<boolean[]> blocks = new ArrayDeque<boolean[]>();
			boolean run = true;
			for (int i = start; start > 0 && i < lines.length; i++) {
				String statement = statement(lines[i]);
				Matcher condition = CONDITION.matcher(statement);
				Matcher assign = ASSIGN.matcher(statement);
				if (statement.equals("end")) {
					if (blocks.isEmpty()) {
						break;
					}
					run = blocks.pop()[0];
				} else if (statement.equals("else:")) {
					boolean[] block = blocks.peek();
					run = !block[1] && block[0];
					block[1] = true;
				} else if (condition.matches()) {
					boolean taken = run && isTrue(condition.group(1), vars);
					blocks.push(new boolean[] { run, taken });
					run = taken;
				} else if (OPENS_BLOCK.matcher(statement).matches()) {
					blocks.push(new boolean[] { run, true });
					run = false;
				} else if (run && statement.startsWith("bit(") && statement.endsWith(")")) {
					commands.add((int) eval(statement.substring(4, statement.length() - 1), vars));
				} else if (run && assign.matches()) {
					try {
						vars.put(assign.group(1), eval(assign.group(2), vars));
					} catch (RuntimeException e) {
						vars.remove(assign.group(1));
					}
				}
			}
		}
		return commands;
	}

	private static boolean isTrue(String condition, Map<String, Double> vars) {
		try {
			return eval(condition, vars) != 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Numbers, known variables, True/False, floor(), + - * /, < > == and brackets; anything else throws. */
	private static double eval(String text, Map<String, Double> vars) {
		String e = text.trim();
		for (String operators : new String[] { "<>=", "+-", "*/" }) {
			int depth = 0;
			// The rightmost operator outside brackets splits first, so a-b-c is (a-b)-c.
			for (int i = e.length() - 1; i > 0; i--) {
				char c = e.charAt(i), before = e.charAt(i - 1);
				depth += c == ')' ? 1 : c == '(' ? -1 : 0;
				if (depth == 0 && operators.indexOf(c) >= 0 && (c != '-' && c != '+' || "+-*/<>=(".indexOf(before) < 0)) {
					if (c == '=' && before != '=') {
						throw new IllegalArgumentException("cannot compute " + e);
					}
					double a = eval(e.substring(0, c == '=' ? i - 1 : i), vars), b = eval(e.substring(i + 1), vars);
					return c == '<' ? (a < b ? 1 : 0) : c == '>' ? (a > b ? 1 : 0) : c == '=' ? (a == b ? 1 : 0)
							: c == '+' ? a + b : c == '-' ? a - b : c == '*' ? a * b : a / b;
				}
			}
		}
		if (e.startsWith("-")) {
			return -eval(e.substring(1), vars);
		} else if ((e.startsWith("(") || e.startsWith("floor(")) && e.endsWith(")")) {
			double value = eval(e.substring(e.indexOf('(') + 1, e.length() - 1), vars);
			return e.startsWith("floor") ? Math.floor(value) : value;
		} else if (e.matches("\\d+(\\.\\d*)?")) {
			return Double.parseDouble(e);
		} else if (e.equals("True") || e.equals("False")) {
			return e.equals("True") ? 1 : 0;
		} else if (vars.containsKey(e)) {
			return vars.get(e);
		}
		throw new IllegalArgumentException("cannot compute " + e);
	}

	private synchronized boolean popupAnswered() {
		return popupAnswered;
	}

	/** bit() clocks the command out on tool outputs 8 and 9 and leaves them low. */
	private void gripperCommand(int code) {
		synchronized (this) {
			toolOut[0] = false;
			toolOut[1] = false;
		}
		if (!gripperAnswers()) {
			log("gripper command bit(" + code + ") not taken: the gripper is not powered");
			return;
		}
		log("gripper command " + gripper.command(code));
	}

	/** The gripper's start-up as HWServer reads it: POWER_UP, READY and the hardware-info list. */
	private void startUpReport(long id) {
		List<String> messages;
		synchronized (this) {
			if (!plugged) {
				messages = Arrays.asList("NO_CONNECTION", "DONE");
			} else if (!gripperAnswers()) {
				log("gripper is not powered (tool voltage 0 V): it does not answer");
				messages = Arrays.asList("OFF", "DONE");
			} else {
				messages = Arrays.asList("POWER_UP", "READY", gripper.hardwareInfo());
			}
		}
		report(id, STARTUP_PORT, messages, 300);
	}

	/** A firmware update as UpdateServer reads it: READY, rising progress, DONE. */
	private void firmwareReport(long id) {
		List<String> messages = new ArrayList<String>();
		if (gripperAnswers()) {
			messages.add("READY");
			for (int progress = 5; progress <= 100; progress += 5) {
				messages.add(String.valueOf(progress));
			}
		} else {
			log("gripper is not powered or not plugged: no update");
		}
		messages.add("DONE");
		report(id, FIRMWARE_PORT, messages, 250);
	}

	/**
	 * Sends each message in its own write, with a pause after it so the reader sees them one by one.
	 * If the program is stopped midway, the connection is closed without the rest.
	 */
	private void report(long id, int port, List<String> messages, int pauseMs) {
		Socket socket = null;
		for (int tries = 0; socket == null && tries < 50 && isRunning(id); tries++) {
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(HOST, port), 1000);
			} catch (IOException e) {
				socket = null;
				pause(100);
			}
		}
		if (socket == null) {
			log("nothing listens on " + HOST + ":" + port);
			return;
		}
		try {
			socket.setTcpNoDelay(true);
			OutputStream out = socket.getOutputStream();
			for (String message : messages) {
				if (!isRunning(id)) {
					log("program stopped: report to port " + port + " cut off");
					break;
				}
				send(out, message);
				log("gripper reports \"" + message + "\" to port " + port);
				pause(pauseMs);
			}
		} catch (IOException e) {
			log("report to port " + port + " failed: " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	// ---------------------------------------------------------------- plumbing

	private void listen(final int port, final boolean dashboard) {
		final ServerSocket server;
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
		} catch (IOException e) {
			throw new IllegalStateException("robot: cannot listen on " + HOST + ":" + port, e);
		}
		keep(server);
		daemon("robot " + (dashboard ? "dashboard" : "primary"), new Runnable() {
			@Override
			public void run() {
				while (!stopped) {
					final Socket socket;
					try {
						socket = server.accept();
						socket.setTcpNoDelay(true);
					} catch (IOException e) {
						return;
					}
					keep(socket);
					daemon("robot client " + port, new Runnable() {
						@Override
						public void run() {
							try {
								if (dashboard) {
									serveDashboard(socket);
								} else {
									servePrimary(socket);
								}
							} catch (IOException e) {
								// client gone
							} finally {
								synchronized (openSockets) {
									openSockets.remove(socket);
								}
								try {
									socket.close();
								} catch (IOException e) {
									// closing anyway
								}
							}
						}
					});
				}
			}
		});
	}

	private void keep(Closeable closeable) {
		synchronized (openSockets) {
			openSockets.add(closeable);
		}
	}

	private static void send(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static void daemon(String name, Runnable runnable) {
		Thread t = new Thread(runnable, name);
		t.setDaemon(true);
		t.start();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void log(String message) {
		if (message != null) {
			synchronized (printed) {
				printed.add(message);
			}
			System.out.println(PREFIX + message);
		}
	}

	/** What the robot printed so far, without the prefix, one entry a message. */
	public List<String> getPrinted() {
		synchronized (printed) {
			return new ArrayList<String>(printed);
		}
	}
}
