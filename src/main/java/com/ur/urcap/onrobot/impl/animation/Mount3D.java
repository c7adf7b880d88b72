/*
 * Models where each gripper's TCP sits relative to the tool flange and draws it in a small window.
 * A TCP is the chain of the bracket model's gripper frame, a shift along z to the fingertip depth
 * at tcpWidth, and a per-gripper manual transform. calcTCPvalues and getTCPValuesFromView read
 * that chain out as poses, while moveTCP and initForCalc solve it backwards for the manual part.
 * setRGSettings, setBracketModelFactory and initialize, then Start or initForCalc, must run before
 * the TCP methods, which need the settings, the gripper state and the bracket model. Every state
 * change calls repaint, which draws nothing until show has built the panel.
 */
package com.ur.urcap.onrobot.impl.animation;

import com.ur.urcap.onrobot.impl.BracketType;
import com.ur.urcap.onrobot.impl.IGripperState;
import com.ur.urcap.onrobot.impl.IRGSettings;
import com.valrovio.model.GripperModel;
import com.valrovio.model.bracketmodel.BracketModel;
import com.valrovio.model.bracketmodel.BracketModelFactory;
import com.valrovio.model.controlbox.ControlBox;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.media.j3d.BadTransformException;
import javax.media.j3d.Transform3D;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import obtaVex.Offset;

/**
 * Each gripper's TCP is its own frame moved along its z axis to the fingertips' depth at the TCP
 * width, then by a manual TCP that starts as none. The view is a plain side view of the
 * flange's x-z plane; the gripper and bracket meshes are not drawn.
 */
public class Mount3D implements IMount3D {

	private static final int TILT_STEP = 15;
	private static final int TURN_STEP = 90;
	private static final int VIEW_SIZE = 300;
	private static final double VIEW_SCALE = 0.5;
	/**
	 * Indices into tilt and manualTCP; gripper() maps any request for the slave to MASTER unless
	 * the bracket is dual.
	 */
	private static final int MASTER = 0;
	private static final int SLAVE = 1;

	private BracketModelFactory bracketModelFactory;
	private ControlBox controlBox;
	private IRGSettings rgSettings;
	private IGripperState gripperState;
	private BracketType bracketType = BracketType.SINGLE;
	private BracketModel bracketModel;
	private int bracketRotation = BracketModel.HOME_ROTATION;
	/**
	 * Tilt in degrees per gripper; the tilt methods keep it inside the bracket model's min and
	 * max, while setBracketGripperRotation stores whatever it is given.
	 */
	private final int[] tilt = new int[2];
	/**
	 * Identity until a TCP is moved or restored, so each gripper's TCP starts at its fingertips.
	 */
	private final Transform3D[] manualTCP = { new Transform3D(), new Transform3D() };
	private int tcpWidth = 0;
	/**
	 * The selected gripper's pose, x, y, z in mm then the rotation vector in rad: filled by
	 * calcTCPvalues and overwritten one slot at a time by the setVal methods before moveTCP.
	 */
	private final double[] values = new double[6];
	/**
	 * Display strings for the getters, refreshed only by calcTCPvalues.
	 */
	private final String[] texts = { "0", "0", "0", "0", "0", "0" };
	private boolean graspingPoints = false;
	private boolean dummyTCP = false;
	/**
	 * Set by show and cleared by kill, also when headless, where no window exists.
	 */
	private boolean on = false;
	private JFrame frame;
	private JPanel view;

	@Override
	public void setRGSettings(IRGSettings rgSettings) {
		this.rgSettings = rgSettings;
	}

	@Override
	public void initialize() {
		gripperState = rgSettings;
	}

	@Override
	public void Start() {
		// The bracket is chosen before the rotations, so the repaint and any later TCP math use
		// the new bracket model.
		selectBracket(rgSettings.getBracketType());
		setBracketGripperRotation(rgSettings.getBracketRotation(), rgSettings.getMasterRotation(),
				rgSettings.getSlaveRotation());
	}

	@Override
	public IGripperState getGripperState() {
		return gripperState;
	}

	@Override
	public void setGripperState(IGripperState gripperState) {
		this.gripperState = gripperState;
		repaint();
	}

	@Override
	public void initForCalc(BracketType bracketType, int bracketRotation, int masterRotation, int slaveRotation) {
		selectBracket(bracketType);
		setBracketGripperRotation(bracketRotation, masterRotation, slaveRotation);
		IGripperState s = gripperState;
		// Bracket and tilts are set first because setManualTCP solves against the gripper frame
		// and the fingertip depth at the current tcpWidth; restoring before them would bake in the
		// old geometry.
		restoreManualTCP(MASTER, s.getxMaster(), s.getyMaster(), s.getzMaster(), s.getRxMaster(), s.getRyMaster(),
				s.getRzMaster());
		// On any other bracket the slave's manual TCP is left as it was.
		if (bracketType.isDual()) {
			restoreManualTCP(SLAVE, s.getxSlave(), s.getySlave(), s.getzSlave(), s.getRxSlave(), s.getRySlave(),
					s.getRzSlave());
		}
	}

	private void restoreManualTCP(int gripper, double... pose) {
		// Reset first, so an all-zero pose means no manual TCP; the first nonzero value, in any
		// slot, sends the whole pose through setManualTCP and ends the loop.
		manualTCP[gripper].setIdentity();
		for (double value : pose) {
			if (value != 0) {
				setManualTCP(gripper, toTransform(pose));
				return;
			}
		}
	}

	@Override
	public void setBracketGripperRotation(int bracketRotation, int masterRotation, int slaveRotation) {
		this.bracketRotation = bracketRotation;
		tilt[MASTER] = masterRotation;
		tilt[SLAVE] = slaveRotation;
		repaint();
	}

	@Override
	public void setTCPwidth(int width) {
		// Computed only to validate: a width that throws leaves tcpWidth and the view unchanged.
		fingertipDepth(width);
		tcpWidth = width;
		repaint();
	}

	/**
	 * Along the gripper's z axis: the truss, the fingers at the angle they open to, and the
	 * fingertip.
	 */
	private double fingertipDepth(int width) {
		GripperModel gripperModel = bracketModel.getGripperModel();
		// The fingertip offset is added on both sides: a TCP width of 40 with an offset of 5 opens
		// the fingers to 50.
		float angle = gripperModel.widthToAngle((float) (width + 2 * Offset.get()));
		double depth = gripperModel.getTrussDepth() + gripperModel.getFingerLength() - gripperModel.angleToDepth(angle)
				+ gripperModel.getFingertipDepthRef();
		// A NaN anywhere in the sum ends here as BadTransformException naming the model and the
		// width; MountView catches it and prints the message.
		if (Double.isNaN(depth)) {
			throw new BadTransformException("The fingers of the " + gripperModel.getModelId()
					+ " cannot open to a TCP width of " + width + " mm");
		}
		return depth;
	}

	private void selectBracket(BracketType bracketType) {
		this.bracketType = bracketType;
		// The factory must be set first; every gripperFrame and fingertipDepth call reads this
		// model.
		bracketModel = bracketModelFactory.getBracketModel(bracketType);
	}

	@Override
	public void singleMountReview() {
		// Each review method switches the bracket and shows the view, but keeps the current
		// bracket rotation and tilts.
		selectBracket(BracketType.SINGLE);
		show();
	}

	@Override
	public void dualMountReview() {
		selectBracket(BracketType.DUAL);
		show();
	}

	@Override
	public void precisionMountReview() {
		selectBracket(BracketType.PRECISION);
		show();
	}

	@Override
	public void setInstallPosition() {
		show();
	}

	@Override
	public void enableTCPGraspingPoints(boolean enable) {
		graspingPoints = enable;
		repaint();
	}

	@Override
	public void enableDummyTCP(boolean enable) {
		dummyTCP = enable;
		repaint();
	}

	private int selected() {
		return gripper(gripperState.isSlaveSelected());
	}

	/**
	 * Only a dual bracket has a slave; anything else asked of the slave is the master's.
	 */
	private int gripper(boolean slave) {
		// SINGLE or PRECISION with slave true gives MASTER, so tilt, TCP and exchange on those
		// brackets act on the master.
		return slave && bracketType.isDual() ? SLAVE : MASTER;
	}

	private int limitTilt(int rotation) {
		// Clamp: if the model's range were -90 to 90, 105 would become 90 and -105 would become
		// -90.
		return Math.max(bracketModel.getMinTilt(), Math.min(bracketModel.getMaxTilt(), rotation));
	}

	@Override
	public int tilt_left() {
		int gripper = selected();
		// Steps of 15 degrees; tilt_right mirrors this in the other direction.
		tilt[gripper] = limitTilt(tilt[gripper] - TILT_STEP);
		repaint();
		return tilt[gripper];
	}

	@Override
	public int tilt_right() {
		int gripper = selected();
		tilt[gripper] = limitTilt(tilt[gripper] + TILT_STEP);
		repaint();
		return tilt[gripper];
	}

	@Override
	public void turn_left() {
		// Example: 270 + 90 = 360, which wraps to 0.
		bracketRotation += TURN_STEP;
		if (bracketRotation >= 360) {
			bracketRotation -= 360;
		}
		repaint();
	}

	@Override
	public int limitMasterRotation(int rotation) {
		tilt[MASTER] = limitTilt(rotation);
		repaint();
		return tilt[MASTER];
	}

	@Override
	public void exchange() {
		// On a non-dual bracket the flag still flips, but selected() keeps pointing at the master.
		gripperState.setSlaveSelected(!gripperState.isSlaveSelected());
		repaint();
	}

	private Transform3D gripperFrame(int gripper) {
		return bracketModel.getGripperFrame(bracketRotation, tilt[gripper], gripper == SLAVE,
				rgSettings.isQuickChangerMounted());
	}

	private Transform3D fingertips() {
		Transform3D fingertips = new Transform3D();
		// Pure translation along the gripper's z axis; it throws through fingertipDepth if
		// tcpWidth cannot be reached.
		fingertips.setTranslation(new Vector3d(0, 0, fingertipDepth(tcpWidth)));
		return fingertips;
	}

	/**
	 * The TCP in the gripper's own frame.
	 */
	private Transform3D tcpOnGripper(int gripper) {
		Transform3D tcp = fingertips();
		// Fingertips first, then the manual TCP, so the manual TCP is expressed in the fingertip
		// frame.
		tcp.mul(manualTCP[gripper]);
		return tcp;
	}

	private Transform3D tcp(int gripper, boolean gripperFrame) {
		if (gripperFrame) {
			return tcpOnGripper(gripper);
		}
		Transform3D tcp = gripperFrame(gripper);
		tcp.mul(tcpOnGripper(gripper));
		return tcp;
	}

	/**
	 * Keeps the manual TCP that puts the gripper's TCP at the pose given in the frame the gripper
	 * state's tcpType selects.
	 */
	private void setManualTCP(int gripper, Transform3D pose) {
		// Solves F * fingertips * manual = pose for manual, with F the identity in the gripper
		// frame or the gripper frame in the flange frame, so tcp() then returns exactly pose; in
		// the gripper frame with a fingertip depth of 100, a pose with z 110 gives a manual
		// translation of 10 along z.
		Transform3D fingertips = gripperState.isTcpType() ? new Transform3D() : gripperFrame(gripper);
		fingertips.mul(fingertips());
		fingertips.invert();
		fingertips.mul(pose);
		manualTCP[gripper] = fingertips;
	}

	@Override
	public void calcTCPvalues() {
		// Only the selected gripper is formatted: x, y, z rounded to two decimals and rotations to
		// four, always with an English decimal point.
		double[] pose = toPose(tcp(selected(), gripperState.isTcpType()));
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		DecimalFormat mm = new DecimalFormat("0.##", symbols);
		DecimalFormat rad = new DecimalFormat("0.####", symbols);
		for (int i = 0; i < 6; i++) {
			values[i] = pose[i];
			// Rounding first keeps a tiny negative value from showing as "-0".
			texts[i] = i < 3 ? mm.format(Math.round(pose[i] * 100) / 100.0 + 0.0)
					: rad.format(Math.round(pose[i] * 10000) / 10000.0 + 0.0);
		}
		// Then both grippers' TCPs are written into the gripper state, in the same frame as the
		// display.
		getTCPValuesFromView(true, gripperState);
	}

	@Override
	public String getXx() {
		return texts[0];
	}

	@Override
	public String getYy() {
		return texts[1];
	}

	@Override
	public String getZz() {
		return texts[2];
	}

	@Override
	public String getRX() {
		return texts[3];
	}

	@Override
	public String getRY() {
		return texts[4];
	}

	@Override
	public String getRZ() {
		return texts[5];
	}

	@Override
	public void setValX(float x) {
		values[0] = x;
	}

	@Override
	public void setValY(float y) {
		values[1] = y;
	}

	@Override
	public void setValZ(float z) {
		values[2] = z;
	}

	@Override
	public void setValRX(float rx) {
		values[3] = rx;
	}

	@Override
	public void setValRY(float ry) {
		values[4] = ry;
	}

	@Override
	public void setValRZ(float rz) {
		values[5] = rz;
	}

	@Override
	public void moveTCP() {
		// Uses values as they stand, so setVal calls made between calcTCPvalues and moveTCP change
		// only those axes.
		setManualTCP(selected(), toTransform(values));
		repaint();
	}

	@Override
	public void getTCPValuesFromView(boolean viewFrame, IGripperState state) {
		// A false viewFrame forces the flange frame, whatever tcpType says.
		boolean gripperFrame = viewFrame && state.isTcpType();
		double[] master = toPose(tcp(MASTER, gripperFrame));
		state.setxMaster((float) master[0]);
		state.setyMaster((float) master[1]);
		state.setzMaster((float) master[2]);
		state.setRxMaster((float) master[3]);
		state.setRyMaster((float) master[4]);
		state.setRzMaster((float) master[5]);
		// gripper(true) is MASTER unless the bracket is dual, so the slave fields then repeat the
		// master pose.
		double[] slave = toPose(tcp(gripper(true), gripperFrame));
		state.setxSlave((float) slave[0]);
		state.setySlave((float) slave[1]);
		state.setzSlave((float) slave[2]);
		state.setRxSlave((float) slave[3]);
		state.setRySlave((float) slave[4]);
		state.setRzSlave((float) slave[5]);
	}

	@Override
	public Point3d calcCoGForGripper(boolean other) {
		Point3d center = new Point3d();
		// With other true this is the gripper not selected; on a non-dual bracket both cases give
		// the master. The manual TCP is left out, so the point is on the gripper axis at fingertip
		// depth, not at the TCP.
		Transform3D fingertips = gripperFrame(gripper(gripperState.isSlaveSelected() != other));
		fingertips.mul(fingertips());
		fingertips.transform(center);
		return center;
	}

	/**
	 * x, y, z and the rotation vector of a pose.
	 */
	private static double[] toPose(Transform3D transform) {
		Vector3d position = new Vector3d();
		Matrix3d m = new Matrix3d();
		transform.get(m, position);
		// Angle from the trace, clamped to [-1, 1] so that rounding just outside it cannot make
		// acos return NaN; a 90 degree turn about z has trace 1, giving acos(0) = pi/2, and the
		// axis term (0, 0, 2) normalizes to z, so the result is (0, 0, 1.5708).
		double angle = Math.acos(Math.max(-1, Math.min(1, (m.m00 + m.m11 + m.m22 - 1) / 2)));
		Vector3d axis = new Vector3d(m.m21 - m.m12, m.m02 - m.m20, m.m10 - m.m01);
		// No rotation gives a zero rotation vector; near half a turn the skew-symmetric axis term
		// vanishes, hence the third branch.
		if (angle < 1e-9) {
			axis.set(0, 0, 0);
		} else if (Math.PI - angle > 1e-6) {
			axis.normalize();
		} else {
			// Near half a turn the axis is read from the diagonal, its signs from the
			// symmetric part.
			axis.set(Math.sqrt(Math.max(0, (m.m00 + 1) / 2)), Math.sqrt(Math.max(0, (m.m11 + 1) / 2)),
					Math.sqrt(Math.max(0, (m.m22 + 1) / 2)));
			if (axis.x >= axis.y && axis.x >= axis.z) {
				axis.y = Math.copySign(axis.y, m.m01 + m.m10);
				axis.z = Math.copySign(axis.z, m.m02 + m.m20);
			} else if (axis.y >= axis.z) {
				axis.x = Math.copySign(axis.x, m.m01 + m.m10);
				axis.z = Math.copySign(axis.z, m.m12 + m.m21);
			} else {
				axis.x = Math.copySign(axis.x, m.m02 + m.m20);
				axis.y = Math.copySign(axis.y, m.m12 + m.m21);
			}
			axis.normalize();
		}
		axis.scale(angle);
		return new double[] { position.x, position.y, position.z, axis.x, axis.y, axis.z };
	}

	private static Transform3D toTransform(double... pose) {
		Transform3D transform = new Transform3D();
		double angle = Math.sqrt(pose[3] * pose[3] + pose[4] * pose[4] + pose[5] * pose[5]);
		// A zero vector means no rotation; dividing by a zero length would give NaN.
		if (angle > 0) {
			transform.set(new AxisAngle4d(pose[3] / angle, pose[4] / angle, pose[5] / angle, angle));
		}
		transform.setTranslation(new Vector3d(pose[0], pose[1], pose[2]));
		return transform;
	}

	/*
	 * The view: made when it is first shown, never when headless.
	 */
	private void show() {
		// Set before the headless check, so isOn reports true even when there is no window.
		on = true;
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		// The location is read on the calling thread; the frame itself is only touched on the
		// event thread.
		final Point location = controlBox.getControlBoxLayout().getMount3DInstallLocation();
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Built once and reused; later calls only move it and show it.
				if (frame == null) {
					view = new MountView();
					view.setBackground(controlBox.getControlBoxLayout().getBackgroundColor());
					frame = new JFrame();
					frame.setUndecorated(true);
					frame.setContentPane(view);
					frame.setSize(VIEW_SIZE, VIEW_SIZE);
				}
				frame.setLocation(location);
				frame.setVisible(true);
				view.repaint();
			}
		});
	}

	@Override
	public void kill() {
		on = false;
		// Hides the frame but keeps it, so the next show reuses it.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (frame != null) {
					frame.setVisible(false);
				}
			}
		});
	}

	@Override
	public boolean isOn() {
		return on;
	}

	private void repaint() {
		// Local copy, so the null check and the call see the same panel; before show has built it,
		// changes are not drawn.
		JPanel shown = view;
		if (shown != null) {
			shown.repaint();
		}
	}

	@SuppressWarnings("serial")
	private class MountView extends JPanel {

		private int x(Point3d p) {
			// The flange centre sits at x 150, at half a pixel per mm, so x 100 mm draws at 200.
			return (int) Math.round(VIEW_SIZE / 2 + p.x * VIEW_SCALE);
		}

		private int y(Point3d p) {
			// The flange face sits at y 20 and z grows downward: z 200 mm draws at 120.
			return (int) Math.round(20 + p.z * VIEW_SCALE);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setColor(Color.DARK_GRAY);
			g.fillRect(VIEW_SIZE / 2 - 32, 10, 64, 10);
			g.drawString(bracketType.name() + "  " + bracketRotation + "\u00b0", 8, VIEW_SIZE - 10);
			try {
				int shown = selected();
				// One pass for single and precision brackets, two for dual.
				for (int gripper = MASTER; gripper <= gripper(true); gripper++) {
					Transform3D mount = gripperFrame(gripper);
					Point3d pivot = new Point3d();
					mount.transform(pivot);
					Point3d tcp = new Point3d();
					tcp(gripper, false).transform(tcp);
					g.setColor(Color.GRAY);
					// Grey lines from the flange centre to the gripper's mount point, then on to
					// its TCP.
					g.drawLine(VIEW_SIZE / 2, 20, x(pivot), y(pivot));
					g.drawLine(x(pivot), y(pivot), x(tcp), y(tcp));
					if (graspingPoints) {
						// Both fingertips, at half the opened width on either side of the gripper
						// axis, at fingertip depth in the gripper frame.
						double half = (tcpWidth + 2 * Offset.get()) / 2;
						for (int side = -1; side <= 1; side += 2) {
							Point3d tip = new Point3d(side * half, 0, fingertipDepth(tcpWidth));
							mount.transform(tip);
							g.fillOval(x(tip) - 3, y(tip) - 3, 6, 6);
						}
					}
					// The selected TCP is drawn in red; with dummyTCP on, the other gripper's TCP
					// is drawn in orange too.
					if (gripper == shown || dummyTCP) {
						g.setColor(gripper == shown ? Color.RED : Color.ORANGE);
						g.drawOval(x(tcp) - 5, y(tcp) - 5, 10, 10);
					}
				}
			} catch (BadTransformException e) {
				// A width that cannot be reached stops drawing at the gripper that failed and
				// prints the reason above the bracket label.
				g.drawString(e.getMessage(), 8, VIEW_SIZE - 26);
			}
		}
	}

	public void setBracketModelFactory(BracketModelFactory bracketModelFactory) {
		this.bracketModelFactory = bracketModelFactory;
	}

	public void setControlBox(ControlBox controlBox) {
		this.controlBox = controlBox;
	}
}
