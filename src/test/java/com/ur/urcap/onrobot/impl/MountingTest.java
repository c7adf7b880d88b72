package com.ur.urcap.onrobot.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.onrobot.impl.animation.IHeaderView;
import com.ur.urcap.onrobot.impl.animation.Mount3D;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;
import com.valrovio.model.GripperModel;
import com.valrovio.model.ModelId;
import com.valrovio.model.bracketmodel.BracketModel;
import com.valrovio.model.bracketmodel.BracketModelFactory;
import com.valrovio.model.bracketmodel.rg2.BracketModelDualRG2;
import com.valrovio.model.bracketmodel.rg2.BracketModelSingleRG2;
import com.valrovio.model.rg2.GripperModelRG2;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.media.j3d.BadTransformException;

import obtaVex.CenterOfMass;
import obtaVex.Offset;

import org.junit.Before;
import org.junit.Test;

import ixvaTec.HardwareHandlerHolder;
import ixvaTec.IHardwareHandler;

/**
 * The installation node's TCP and centre of mass lines for the mounting it loads.
 */
public class MountingTest {

	private static final double MM = 1e-5;
	private final GripperModel rg2 = new GripperModelRG2();
	private RGSettings rgSettings;

	@Before
	public void setUp() {
		Activator.appRuntimeModelId = ModelId.RG2;
		Offset.set("4.6");
	}

	@Test
	public void bracketTiltAndSideSetTheTCP() throws Exception {
		double depth = rg2.getTrussDepth() + rg2.getFingerLength() - rg2.angleToDepth(rg2.widthToAngle(9.2f))
				+ rg2.getFingertipDepthRef();
		BracketModel single = new BracketModelSingleRG2();
		assertPose(new double[] { 0, 0, single.getMountHeight() + depth, 0, 0, 0 },
				node(data()).printTCPpose(false, rgSettings));

		ORInstallationNodeContribution tilted = node(data("master_rotation", 90));
		assertPose(new double[] { depth, 0, single.getMountHeight(), 0, Math.PI / 2, 0 },
				tilted.printTCPpose(false, rgSettings));

		ORInstallationNodeContribution dual = node(data("bracket_index", 1));
		double[] master = pose(dual.printTCPpose(false, rgSettings));
		double[] slave = pose(dual.printTCPpose(true, rgSettings));
		BracketModel dualBracket = new BracketModelDualRG2();
		double lean = Math.toRadians(dualBracket.getGripperMountAngle());
		assertEquals(dualBracket.getGripperSideOffset() + depth * Math.sin(lean), master[0], MM);
		assertEquals(-master[0], slave[0], MM);
		assertEquals(dualBracket.getMountHeight() + depth * Math.cos(lean), slave[2], MM);
		assertEquals(master[2], slave[2], MM);
	}

	@Test
	public void storedManualTCPComesBack() throws Exception {
		ORInstallationNodeContribution node = node(data("XvarMaster", 10f, "YvarMaster", -5f, "ZvarMaster", 150f,
				"RZvarMaster", 0.5f));
		assertPose(new double[] { 10, -5, 150, 0, 0, 0.5 }, node.printTCPpose(false, rgSettings));
	}

	@Test
	public void widthBeyondTheFingersFallsBackToDefaults() throws Exception {
		ORInstallationNodeContribution node = node(data("tcp_width", 160, "master_rotation", 45));
		assertEquals(0, rgSettings.getMasterGripperWidth());
		assertEquals(0, rgSettings.getMasterRotation());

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
		ArrayList<String> lines = node(data("bracket_index", 1)).generateInitVars();
		assertEquals(new BracketModelDualRG2().getBracketMass() + 2 * rg2.getGripperMass(), value(lines, "zsysm"), MM);
		assertEquals(0, value(lines, "zsysx"), MM);
		assertTrue(value(lines, "zsysz") > 0);
		assertTrue(value(lines, "zmasx") > 0);
		assertEquals(-value(lines, "zmasx"), value(lines, "zslax"), MM);
		assertEquals(value(lines, "zmasz"), value(lines, "zslaz"), MM);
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
		String[] parts = printed.substring(2, printed.length() - 1).split(",");
		double[] pose = new double[6];
		for (int i = 0; i < 6; i++) {
			pose[i] = Double.parseDouble(parts[i]) * (i < 3 ? 1000 : 1);
		}
		return pose;
	}

	private static void assertPose(double[] expected, String printed) {
		double[] pose = pose(printed);
		for (int i = 0; i < 6; i++) {
			assertEquals(printed, expected[i], pose[i], 0.011);
		}
	}

	private static Map<String, Object> data(Object... keysAndValues) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(InstallationNodeDataModelGripperModelDetection.UR_DATA_MODEL_KEY_INST_NODE_RG_MODEL_ID, "RG2");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			values.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return values;
	}

	/**
	 * An installation node as the RG2 context wires it, initialised with the given stored values.
	 */
	private ORInstallationNodeContribution node(final Map<String, Object> values) throws Exception {
		final BracketModelFactory bracketModelFactory = new BracketModelFactory();
		bracketModelFactory.setGripperModel(rg2);
		rgSettings = new RGSettings();
		rgSettings.setCenterOfMassObjectFactory(() -> {
			CenterOfMass centerOfMass = new CenterOfMass();
			centerOfMass.setBracketModelFactory(bracketModelFactory);
			centerOfMass.setRgSettings(rgSettings);
			return centerOfMass;
		});
		rgSettings.afterPropertiesSet();
		rgSettings.setEnableRG(false);

		ORInstallationNodeContribution node = new ORInstallationNodeContribution();
		node.setRgSettings(rgSettings);
		node.setGripperModel(rg2);
		node.setLanguageHandler(new LanguageHandler());
		node.setEnableKeyLoadLegacyValue(InstallationNodeDataModelGripperModelDetection.UR_DATA_MODEL_LEGACY_KEY_RG2_ENABLE);
		node.setHardwareHandlerHolder(HardwareHandlerHolder.getInstance());
		node.setHardwareHandlerFactory(() -> inert(IHardwareHandler.class));
		node.setHeaderViewFactory(() -> inert(IHeaderView.class));
		node.setMount3dFactory(() -> {
			Mount3D mount3D = new Mount3D();
			mount3D.setBracketModelFactory(bracketModelFactory);
			return mount3D;
		});
		node.initialize((DataModel) Proxy.newProxyInstance(DataModel.class.getClassLoader(),
				new Class<?>[] { DataModel.class }, (proxy, method, args) -> {
					if (method.getName().equals("isSet")) {
						return values.containsKey(args[0]);
					}
					if (method.getName().equals("get")) {
						return values.containsKey(args[0]) ? values.get(args[0]) : args[1];
					}
					values.put((String) args[0], args[1]);
					return null;
				}));
		return node;
	}

	@SuppressWarnings("unchecked")
	private static <T> T inert(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
	}
}
