/*
 * Checks the TCP width handed to the 3D mount when the TCP follows the current width. Through
 * reflection, a proxy that records each setTCPwidth argument replaces the static `face` field of
 * ORInstallationNodeContribution, the offset is set to 4.5, and printTCPpose runs with a
 * GripperState marked for current width. With closed fingertips the expected width is -2 * 4.5 =
 * -9. tearDown puts the old `face` back and resets the offset to "0".
 */
package com.ur.urcap.onrobot.impl;

import static org.junit.Assert.assertEquals;

import com.ur.urcap.onrobot.impl.animation.IMount3D;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import obtaVex.Offset;

import org.junit.After;
import org.junit.Test;

/** The TCP at the current width is measured from closed fingertips: width -2 * offset. */
public class ORInstallationNodeContributionTest {
	/**
	 * Each setTCPwidth argument in call order; only the first is checked.
	 */
	private final List<Integer> widths = new ArrayList<Integer>();
	private Field face;
	private Object oldFace;

	@After
	public void tearDown() throws Exception {
		if (face != null) {
			face.set(null, oldFace);
		}
		Offset.set("0");
	}

	@Test
	public void currentWidthTcpUsesClosedFingertips() throws Exception {
		IMount3D mount = (IMount3D) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMount3D.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object p, Method m, Object[] args) {
						if (m.getName().equals("setTCPwidth")) {
							widths.add((Integer) args[0]);
						}
						return null;
					}
				});
		face = ORInstallationNodeContribution.class.getDeclaredField("face");
		face.setAccessible(true);
		oldFace = face.get(null);
		face.set(null, mount);
		Offset.set("4.5");
		GripperState state = new GripperState();
		state.setTcpToCurrentWidth(true);

		new ORInstallationNodeContribution().printTCPpose(false, state);

		assertEquals(Integer.valueOf(-9), widths.get(0));
	}
}
