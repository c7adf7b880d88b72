/*
 * Checks the installation node's printed TCP poses, its TCP width limits and its centre-of-mass
 * script lines, using nodes that node() wires by hand. node() writes the node class's static face
 * field and replaces rgSettings on every call, so each node is used before the next node() call.
 * Results are read back by parsing the printed pose text and the global name=value lines.
 */
package com.ur.urcap.onrobot.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ur.urcap.onrobot.impl.animation.Mount3D;
import com.valrovio.model.GripperModel;
import com.valrovio.model.bracketmodel.BracketModel;
import com.valrovio.model.bracketmodel.BracketModelFactory;
import com.valrovio.model.bracketmodel.rg2.BracketModelDualRG2;
import com.valrovio.model.bracketmodel.rg2.BracketModelSingleRG2;
import com.valrovio.model.rg2.GripperModelRG2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.media.j3d.BadTransformException;

import obtaVex.CenterOfMass;
import obtaVex.Offset;

import org.junit.Before;
import org.junit.Test;

/**
 * The installation node's TCP and centre of mass lines for the mounting it loads.
 */
public class MountingTest {

	/** printTCPpose writes metres with five decimals. */
	private static final double PRINTED_MM = 0.011;
	private final GripperModel rg2 = new GripperModelRG2();
	private RGSettings rgSettings;

	@Before
	public void setUp() {
		// Offset is static and shared by every test, so each test starts from the same value.
		Offset.set("4.6");
	}

	@Test
	public void bracketTiltAndSideSetTheTCP() throws Exception {
		// Depth from the bracket mount to the TCP along the gripper axis, used in all expected
		// poses of this test.
		double depth = rg2.getTrussDepth() + rg2.getFingerLength() - rg2.angleToDepth(rg2.widthToAngle(9.2f))
				+ rg2.getFingertipDepthRef();
		BracketModel single = new BracketModelSingleRG2();
		assertPose(new double[] { 0, 0, single.getMountHeight() + depth, 0, 0, 0 },
				node(0, 0).printTCPpose(false, rgSettings));

		ORInstallationNodeContribution tilted = node(0, 90);
		// At a tilt of 90 the gripper axis lies along flange x: the depth moves to x, z is only
		// the mount height and ry is pi/2.
		double[] tiltedTCP = { depth, 0, single.getMountHeight(), 0, Math.PI / 2, 0 };
		assertPose(tiltedTCP, tilted.printTCPpose(false, rgSettings));
		// The script gets the flange frame while the view shows the gripper's own, which is put back.
		rgSettings.setTcpType(true);
		assertPose(tiltedTCP, tilted.printTCPpose(false, rgSettings));
		assertEquals(depth, rgSettings.getzMaster(), 1e-3);

		ORInstallationNodeContribution dual = node(1, 0);
		double[] master = pose(dual.printTCPpose(false, rgSettings));
		double[] slave = pose(dual.printTCPpose(true, rgSettings));
		BracketModel dualBracket = new BracketModelDualRG2();
		double lean = Math.toRadians(dualBracket.getGripperMountAngle());
		// With the dual bracket's 48 mm side offset and 30 degree lean, sin gives 0.5, so master x
		// is 48 plus half the depth.
		assertEquals(dualBracket.getGripperSideOffset() + depth * Math.sin(lean), master[0], PRINTED_MM);
		assertEquals(-master[0], slave[0], PRINTED_MM);
		// cos 30 is about 0.866, so z is 40 plus 0.866 times the depth.
		assertEquals(dualBracket.getMountHeight() + depth * Math.cos(lean), slave[2], PRINTED_MM);
		assertEquals(master[2], slave[2], PRINTED_MM);
	}

	@Test
	public void storedManualTCPComesBack() throws Exception {
		// node() stores only x, y, z and rz, so rx and ry stay 0.
		ORInstallationNodeContribution node = node(0, 0, 10f, -5f, 150f, 0f, 0f, 0.5f);
		assertPose(new double[] { 10, -5, 150, 0, 0, 0.5 }, node.printTCPpose(false, rgSettings));
	}

	@Test
	public void tcpWidthStaysWithinTheFingers() throws Exception {
		ORInstallationNodeContribution node = node(0, 0);
		// Widths are clamped to the range -9 to 100 for this setup.
		assertEquals(100, node.constrainTCPWidth(200));
		assertEquals(-9, node.constrainTCPWidth(-50));
		node.getMount3D().setTCPwidth(100);
		try {
			node.getMount3D().setTCPwidth(111);
			throw new AssertionError("a width the fingers cannot reach was taken");
		} catch (BadTransformException e) {
			// expected
		}
	}

	@Test
	public void centreOfMassLinesOfADualBracket() throws Exception {
		ArrayList<String> lines = node(1, 0).generateInitVars();
		// The total mass is the bracket plus two grippers.
		assertEquals(new BracketModelDualRG2().getBracketMass() + 2 * rg2.getGripperMass(), value(lines, "zsysm"), 1e-5);
		assertEquals(0, value(lines, "zsysx"), 1e-5);
		assertTrue(value(lines, "zsysz") > 0);
		assertTrue(value(lines, "zmasx") > 0);
		// The slave mirrors the master across the flange axis, at the same height.
		assertEquals(-value(lines, "zmasx"), value(lines, "zslax"), 1e-5);
		assertEquals(value(lines, "zmasz"), value(lines, "zslaz"), 1e-5);
	}

	private static double value(ArrayList<String> lines, String name) {
		for (String line : lines) {
			if (line.startsWith("global " + name + "=")) {
				return Double.parseDouble(line.substring(line.indexOf('=') + 1));
			}
		}
		throw new AssertionError(name + " not in " + lines);
	}

	/**
	 * The pose printTCPpose writes, back in mm and rad.
	 */
	private static double[] pose(String printed) {
		// Drops the two leading characters and the closing one, which leaves six comma-separated
		// numbers.
		String[] parts = printed.substring(2, printed.length() - 1).split(",");
		double[] pose = new double[6];
		for (int i = 0; i < 6; i++) {
			// Positions are printed in metres, so the first three are multiplied by 1000 to give
			// mm; rotations stay in rad.
			pose[i] = Double.parseDouble(parts[i]) * (i < 3 ? 1000 : 1);
		}
		return pose;
	}

	private static void assertPose(double[] expected, String printed) {
		double[] pose = pose(printed);
		for (int i = 0; i < 6; i++) {
			assertEquals(printed, expected[i], pose[i], PRINTED_MM);
		}
	}

	/**
	 * An installation node as the RG2 context wires it, with its mount set up as initialize does
	 * after loading the given settings (initialize itself needs the bundle's language files).
	 */
	private ORInstallationNodeContribution node(int bracketIndex, int masterRotation, float... storedMasterTCP)
			throws Exception {
		final BracketModelFactory bracketModelFactory = new BracketModelFactory();
		bracketModelFactory.setGripperModel(rg2);
		rgSettings = new RGSettings();
		// The lambda reads the rgSettings field when it runs, and by then that field holds the
		// object just created.
		rgSettings.setCenterOfMassObjectFactory(() -> {
			CenterOfMass centerOfMass = new CenterOfMass();
			centerOfMass.setBracketModelFactory(bracketModelFactory);
			centerOfMass.setRgSettings(rgSettings);
			return centerOfMass;
		});
		rgSettings.afterPropertiesSet();
		rgSettings.setBracketIndex(bracketIndex);
		rgSettings.setMasterRotation(masterRotation);
		if (storedMasterTCP.length > 0) {
			rgSettings.setxMaster(storedMasterTCP[0]);
			rgSettings.setyMaster(storedMasterTCP[1]);
			rgSettings.setzMaster(storedMasterTCP[2]);
			rgSettings.setRzMaster(storedMasterTCP[5]);
		}

		ORInstallationNodeContribution node = new ORInstallationNodeContribution();
		node.setRgSettings(rgSettings);
		node.setGripperModel(rg2);
		Mount3D mount3D = new Mount3D();
		mount3D.setBracketModelFactory(bracketModelFactory);
		mount3D.setRGSettings(rgSettings);
		// Same order as initialize: start the mount, set the width, compute the frames, then the
		// centre of mass.
		mount3D.initialize();
		mount3D.Start();
		mount3D.setTCPwidth(rgSettings.getMasterGripperWidth());
		mount3D.initForCalc(rgSettings.getBracketType(), rgSettings.getBracketRotation(), rgSettings.getMasterRotation(),
				rgSettings.getSlaveRotation());
		rgSettings.getMassCenter().calcTotalCOM(rgSettings.getBracketType(), rgSettings.getBracketRotation(),
				rgSettings.getMasterRotation(), rgSettings.getSlaveRotation());
		// face is static, so it is set with no instance, and the last node() call decides it for
		// every node.
		Field face = ORInstallationNodeContribution.class.getDeclaredField("face");
		face.setAccessible(true);
		face.set(null, mount3D);
		Method setCenterOfMass = ORInstallationNodeContribution.class.getDeclaredMethod("setCenterOfMass");
		setCenterOfMass.setAccessible(true);
		setCenterOfMass.invoke(node);
		return node;
	}
}
