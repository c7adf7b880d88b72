/*
 * Checks rules of the gripper models and of constant substitution. Only some model numbers decode
 * to a ModelId. Each of the four models has a default force within its own force range. Width and
 * angle conversions undo each other. The substitutor resolves model constants only under the
 * const. prefix and writes a point as the decimal separator whatever the locale.
 */
package com.valrovio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrovio.model.platform2.rg2.GripperModelP2RG2;
import com.valrovio.model.platform2.rg6.GripperModelP2RG6;
import com.valrovio.model.rg2.GripperModelRG2;
import com.valrovio.model.rg6.GripperModelRG6;
import com.valrovio.parametersubstitution.ParameterSubstitutionMapProvider;
import com.valrovio.parametersubstitution.ParameterSubstitutorImpl;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class GripperModelRulesTest {

	@Test
	public void modelNumbersDecodeByPlatformAndType() {
		assertEquals(ModelId.RG2, ModelId.valueOf(0));
		assertEquals(ModelId.RG6, ModelId.valueOf(1));
		assertEquals(ModelId.P2RG2, ModelId.valueOf(0x20));
		assertEquals(ModelId.P2RG6, ModelId.valueOf(0x121));
		// These numbers must be rejected with IllegalArgumentException; fail is reached only if
		// valueOf returns.
		for (int bad : new int[] { 2, 0x22, 0x40 }) {
			try {
				ModelId.valueOf(bad);
				fail("model number " + bad + " must not decode");
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void defaultActionForceLiesInTheForceRange() {
		for (GripperModel m : new GripperModel[] { new GripperModelRG2(), new GripperModelRG6(), new GripperModelP2RG2(), new GripperModelP2RG6() }) {
			int force = m.getActionDefaultForce();
			assertTrue(m.getGripperModelId() + " default force " + force, m.getMinForce() <= force && force <= m.getMaxForce());
		}
	}

	@Test
	public void widthAndAngleAreInverse() {
		GripperModel rg2 = new GripperModelRG2();
		assertEquals(0f, rg2.widthToAngle(rg2.getWidthAtZeroAngle()), 1e-6f);
		// Width to angle and back must stay within 0.001 at 0, 40 and 110.
		for (float width : new float[] { 0f, 40f, 110f }) {
			assertEquals(width, rg2.angleToWidth(rg2.widthToAngle(width)), 1e-3f);
		}
		assertEquals(rg2.getFingerLength(), rg2.angleToDepth((float) (Math.PI / 2)), 1e-4f);
	}

	@Test
	public void constantsAreSubstitutedWithPrefixAndDecimalPoint() {
		Locale saved = Locale.getDefault();
		// Under a German locale, formatting that followed the locale would print a comma, so the
		// expected 0.026 shows the point is fixed.
		Locale.setDefault(Locale.GERMANY);
		try {
			ParameterSubstitutorImpl substitutor = new ParameterSubstitutorImpl();
			substitutor.setSearchMapProviders(Arrays.<ParameterSubstitutionMapProvider>asList(new GripperModelP2RG6()));
			assertEquals("RG6 160 0.026", substitutor.replace("${const.modelId} ${const.fullWidth} ${const.groundVoltageOffset}"));
			// A variable added under the same key takes precedence over the model's constant.
			substitutor.addVariableKeyValue("const.modelId", "X");
			assertEquals("X", substitutor.replace("${const.modelId}"));
			try {
				substitutor.replace("${fullWidth}");
				fail("an unprefixed key must not resolve");
			} catch (IllegalArgumentException expected) {
			}
		} finally {
			Locale.setDefault(saved);
		}
	}
}
