// Stand-in for the two-finger gripper on the tool connector: its model, fingers and hardware-info report, as the plug-in reads them.
package standin.robot;

/**
 * The simulated gripper. Robot owns it, supplies its power and reads its signals through the tool
 * connector. Widths are the distance between the fingertips in mm.
 */
class Gripper {

	/**
	 * Model number (as the hardware-info list reports it), full width, finger length, truss half
	 * width and finger inner offset (mm), force encoding divide and factor, output resistance
	 * (ohm), ground offset (V) and the angle its position signal adds (degrees).
	 */
	enum Model {
		RG2(0x00, 110, 55f, 7.5f, 5.0f, 2, 111, 10000f, 0.026f, 0),
		RG6(0x01, 160, 80f, 10.5f, 6.3f, 5, 161, 10000f, 0.026f, 0.4),
		P2RG2(0x20, 110, 55f, 7.5f, 5.0f, 2, 111, 10f, 0.100f, 0),
		P2RG6(0x21, 160, 80f, 10.5f, 6.3f, 5, 161, 10f, 0.026f, 0.4);

		final int number;
		final int fullWidth;
		final float fingerLength;
		final float trussHalfWidth;
		final float fingerInnerOffset;
		final int forceDivide;
		final int forceFactor;
		final float outputResistance;
		final float groundOffset;
		final double signalAngleOffset;

		Model(int number, int fullWidth, float fingerLength, float trussHalfWidth, float fingerInnerOffset,
				int forceDivide, int forceFactor, float outputResistance, float groundOffset, double signalAngleOffset) {
			this.number = number;
			this.fullWidth = fullWidth;
			this.fingerLength = fingerLength;
			this.trussHalfWidth = trussHalfWidth;
			this.fingerInnerOffset = fingerInnerOffset;
			this.forceDivide = forceDivide;
			this.forceFactor = forceFactor;
			this.outputResistance = outputResistance;
			this.groundOffset = groundOffset;
			this.signalAngleOffset = signalAngleOffset;
		}

		boolean isPlatform2() {
			return (number & 0x20) != 0;
		}
	}

	/** Time for a move over the full width. */
	private static final double FULL_MOVE_SECONDS = 1.5;
	/** A command keeps the gripper busy at least this long, even when the fingers are already there. */
	private static final long MIN_BUSY_MS = 150;
	/** The position signal spans 0..5 V over 90 degrees of finger angle, from -5 degrees less the model's offset. */
	private static final double SIGNAL_VOLTS = 5.0;
	private static final int FIRMWARE_YEAR = 2020, FIRMWARE_MONTH = 3, FIRMWARE_DAY = 5;
	private static final int PRODUCTION_YEAR = 2021, PRODUCTION_MONTH = 6, PRODUCTION_DAY = 15;

	private Model model = Model.RG2;
	private int[] firmware = { 1, 5, 0 };
	private int serial = 1234;

	private double width = model.fullWidth;
	private double slaveWidth = model.fullWidth;
	private boolean gripped;
	private boolean slaveGripped;
	/** Width of the part between the fingers, or null. */
	private Double part;

	private boolean moving;
	private boolean movingSlave;
	private double target;
	private boolean gripOnArrival;
	private long busyUntil;

	synchronized Model getModel() {
		return model;
	}

	synchronized void setModel(Model model) {
		this.model = model;
		width = Math.min(width, model.fullWidth);
		slaveWidth = Math.min(slaveWidth, model.fullWidth);
	}

	synchronized void setFirmware(int[] firmware) {
		this.firmware = firmware;
	}

	synchronized void setSerial(int serial) {
		this.serial = serial;
	}

	synchronized void setPart(Double part) {
		this.part = part;
		if (part == null) {
			gripped = false;
			slaveGripped = false;
		}
	}

	synchronized boolean isMoving() {
		return moving;
	}

	synchronized boolean isGripped() {
		return gripped;
	}

	synchronized boolean isSlaveGripped() {
		return slaveGripped;
	}

	/**
	 * Decodes a bit(code) command: bits 0..13 hold width*4 plus (force/divide)*4*factor, bit 14 the
	 * slave, bit 15 the manual flag. Only a command with the manual flag moves the fingers; without
	 * it (bit(0), bit(16384)) the command just selects the master or the slave gripper.
	 */
	synchronized String command(int code) {
		int low = code & 16383;
		int forceStep = 4 * model.forceFactor;
		int commandWidth = (low % forceStep) / 4;
		int force = (low / forceStep) * model.forceDivide;
		boolean slave = (code & 16384) != 0;
		boolean manual = (code & 32768) != 0;
		String decoded = "bit(" + code + "): width " + commandWidth + " mm, force " + force + " N, "
				+ (slave ? "slave" : "master") + (manual ? ", manual" : "");
		if (!manual) {
			return decoded + ": selects the " + (slave ? "slave" : "master") + " gripper";
		}
		double start = slave ? slaveWidth : width;
		target = Math.min(commandWidth, model.fullWidth);
		gripOnArrival = part != null && start >= part && target < part;
		if (gripOnArrival) {
			target = part;
		}
		if (slave) {
			slaveGripped = false;
		} else {
			gripped = false;
		}
		movingSlave = slave;
		moving = true;
		busyUntil = System.currentTimeMillis() + MIN_BUSY_MS;
		return decoded + ": moves from " + format(start) + " mm" + (gripOnArrival ? " onto the part at " + format(target) + " mm" : "");
	}

	/** Moves the fingers for the given time; returns a message when the move ends. */
	synchronized String tick(double seconds) {
		if (!moving) {
			return null;
		}
		double now = movingSlave ? slaveWidth : width;
		double step = model.fullWidth / FULL_MOVE_SECONDS * seconds;
		double next = target < now ? Math.max(target, now - step) : Math.min(target, now + step);
		if (movingSlave) {
			slaveWidth = next;
		} else {
			width = next;
		}
		if (next != target || System.currentTimeMillis() < busyUntil) {
			return null;
		}
		moving = false;
		if (movingSlave) {
			slaveGripped = gripOnArrival;
		} else {
			gripped = gripOnArrival;
		}
		return (movingSlave ? "slave" : "master") + " fingers at " + format(next) + " mm" + (gripOnArrival ? ", part gripped" : "");
	}

	/** Stops a move where the fingers are; returns a message if one was stopped. */
	synchronized String stop() {
		if (!moving) {
			return null;
		}
		moving = false;
		return (movingSlave ? "slave" : "master") + " fingers stopped at " + format(movingSlave ? slaveWidth : width) + " mm";
	}

	/** Power is gone: the move stops and nothing is held with force any more. */
	synchronized void powerLost() {
		moving = false;
		gripped = false;
		slaveGripped = false;
	}

	/**
	 * The gripper's analog output for the master finger width before the robot's input divider:
	 * the finger angle (from the finger geometry) mapped onto 0..5 V.
	 */
	synchronized double widthSignal() {
		double sin = (width / 2 - model.trussHalfWidth + model.fingerInnerOffset) / model.fingerLength;
		double degrees = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, sin))));
		return SIGNAL_VOLTS * (degrees + 5 + model.signalAngleOffset) / 90;
	}

	/**
	 * The hardware-info list [d0,...,d19]: d0 128 + hardware version, d1/d2 firmware major/minor,
	 * d3/d4 firmware date, d5 model number, d6/d7 running number, d8/d9 production date (high byte
	 * first), d14 firmware build. Platform 1 firmware reads hardware.major.minor and counts dates
	 * in 31-day months; platform 2 firmware reads major.minor.build with dates in DOS layout.
	 */
	synchronized String hardwareInfo() {
		int[] d = new int[20];
		int firmwareDate;
		int productionDate;
		if (model.isPlatform2()) {
			d[0] = 128 + 1;
			d[1] = firmware[0];
			d[2] = firmware[1];
			d[14] = firmware[2];
			firmwareDate = dosDate(FIRMWARE_YEAR, FIRMWARE_MONTH, FIRMWARE_DAY);
			productionDate = dosDate(PRODUCTION_YEAR, PRODUCTION_MONTH, PRODUCTION_DAY);
		} else {
			d[0] = 128 + firmware[0];
			d[1] = firmware[1];
			d[2] = firmware[2];
			firmwareDate = monthCountDate(FIRMWARE_YEAR, FIRMWARE_MONTH, FIRMWARE_DAY);
			productionDate = monthCountDate(PRODUCTION_YEAR, PRODUCTION_MONTH, PRODUCTION_DAY);
		}
		d[3] = firmwareDate >> 8;
		d[4] = firmwareDate & 0xFF;
		d[5] = model.number;
		d[6] = serial >> 8;
		d[7] = serial & 0xFF;
		d[8] = productionDate >> 8;
		d[9] = productionDate & 0xFF;
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < d.length; i++) {
			sb.append(i > 0 ? "," : "").append(d[i]);
		}
		return sb.append("]").toString();
	}

	synchronized String describe() {
		return model + ", firmware " + firmware[0] + "." + firmware[1] + "." + firmware[2] + ", serial " + serial
				+ ", width " + format(width) + " mm";
	}

	private static int monthCountDate(int year, int month, int day) {
		return day - 1 + (month - 1) * 31 + (year - 2000) * 12 * 31;
	}

	private static int dosDate(int year, int month, int day) {
		return ((year - 2000) << 9) | (month << 5) | day;
	}

	static String format(double value) {
		return String.format("%.1f", value);
	}
}
