/*
 * Runs AnalogSafetyVoltageHandler on its own thread against fixed voltage providers to test how
 * its polling loop ends and what it logs. File logging is off and the ranges are the defaults.
 * Each test stops the thread through interrupt or setRunning(false) and joins with a time limit,
 * so a loop that does not end fails the test instead of hanging it.
 */
package com.valrovio.safetyswitches.analoginput;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrovio.debug.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The safety voltage polling loop: its log and its end. */
public class AnalogSafetyVoltageHandlerTest {
	@Test
	public void interruptWhilePollingEndsTheLoop() throws Exception {
		DebugLog.isFileLogEnabled = false;
		AnalogSafetyVoltageHandler handler = new AnalogSafetyVoltageHandler();
		handler.setAnalogVoltageSafetyRanges(new AnalogVoltageSafetyRanges());
		// No switch activated: the loop sleeps 20 ms between readings.
		handler.setScaledAnalogVoltageProvider(new IScaledAnalogVoltageProvider() {
			@Override
			public float getScaledVoltage() {
				return 0.0f;
			}
		});
		Thread t = new Thread(handler);
		t.start();
		// Lets the loop take several readings, so the interrupt arrives while it is sleeping
		// between them.
		Thread.sleep(200);
		t.interrupt();
		t.join(2000);
		// Stops the loop even if the interrupt did not, so no thread keeps polling after the
		// assertion.
		handler.setRunning(false);
		assertFalse("still polling after the interrupt", t.isAlive());
	}

	@Test
	public void unstableReadingIsLoggedWithItsMessage() throws Exception {
		DebugLog.isFileLogEnabled = false;
		AnalogSafetyVoltageHandler handler = new AnalogSafetyVoltageHandler();
		handler.setAnalogVoltageSafetyRanges(new AnalogVoltageSafetyRanges());
		// Left switch band, then no safety, and so on.
		handler.setScaledAnalogVoltageProvider(new IScaledAnalogVoltageProvider() {
			private int reads;

			@Override
			public float getScaledVoltage() {
				// Alternates 1.0 and 0.0 on each read, so two readings in a row never agree.
				return reads++ % 2 == 0 ? 1.0f : 0.0f;
			}
		});
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread t = new Thread(handler);
		try {
			System.setOut(new PrintStream(out, true));
			t.start();
			for (int i = 0; i < 100 && !out.toString().contains("Not sameRead"); i++) {
				Thread.sleep(100);
			}
			handler.setRunning(false);
			t.join(2000);
		} finally {
			System.setOut(oldOut);
		}
		assertTrue(out.toString(), out.toString().contains("Not sameRead, countDown=15 first=LEFT_SWITCH_ACTIVATED"));
	}
}
