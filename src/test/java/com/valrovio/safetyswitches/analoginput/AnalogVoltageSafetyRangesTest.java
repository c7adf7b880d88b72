/*
 * Checks AnalogVoltageSafetyRanges.findVoltageRange at voltages the test treats as range
 * boundaries. It also checks for IllegalStateException when no range holds the value, as with NaN,
 * which fails every comparison.
 */
package com.valrovio.safetyswitches.analoginput;

import static org.junit.Assert.assertEquals;

import com.valrovio.safetyswitches.SafetyActivation;

import org.junit.Test;

public class AnalogVoltageSafetyRangesTest {

	private final AnalogVoltageSafetyRanges ranges = new AnalogVoltageSafetyRanges();

	/**
	 * Maps a voltage to the activation of the range found for it.
	 */
	private SafetyActivation at(double volts) {
		return ranges.findVoltageRange(volts).getSafetyActivation();
	}

	@Test
	public void boundariesGoToTheLowerRangeExceptSlaveGrip() {
		assertEquals(SafetyActivation.SLAVE_NO_GRIP, at(0.87f));
		assertEquals(SafetyActivation.LEFT_SWITCH_ACTIVATED, at(1.09f));
		assertEquals(SafetyActivation.SLAVE_GRIP, at(1.97f));
	}

	@Test(expected = IllegalStateException.class)
	public void noRangeForNaN() {
		ranges.findVoltageRange(Double.NaN);
	}
}
