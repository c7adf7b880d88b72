/*
 * Checks that the payload keypad is seeded from the stored payload. The node gets a MapDataModel
 * holding payload 2.5f in its private `model` field and an API provider made of chained proxies.
 * getKeyboardForPayloadField is then called, and the first value passed to setInitialValue must be
 * the Double 2.5.
 */
package com.ur.urcap.onrobot.impl.swing;

import static org.junit.Assert.assertEquals;

import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.polyscope.MapDataModel;

/** The payload keypad starts from the payload the node stored (a float in the data model). */
public class ORSwingProgramNodeContributionTest {
	private final List<Object> initialValues = new ArrayList<Object>();

	/** Answers every interface-typed call with another such proxy and records setInitialValue. */
	private Object proxy(Class<?> type) {
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object p, Method m, Object[] args) {
				if (m.getName().equals("setInitialValue")) {
					initialValues.add(args[0]);
				}
				// An interface return type gets a fresh recording proxy, so chains of API calls
				// reach the keypad's setInitialValue; any other return type gets null.
				return m.getReturnType().isInterface() ? proxy(m.getReturnType()) : null;
			}
		});
	}

	@Test
	public void payloadKeypadStartsFromStoredPayload() throws Exception {
		ORSwingProgramNodeContribution node = new ORSwingProgramNodeContribution();
		DataModel model = new MapDataModel();
		model.set("payload", 2.5f);
		Field f = ORSwingProgramNodeContribution.class.getDeclaredField("model");
		f.setAccessible(true);
		f.set(node, model);
		node.setApiProvider((ProgramAPIProvider) proxy(ProgramAPIProvider.class));

		node.getKeyboardForPayloadField();

		assertEquals(2.5, (Double) initialValues.get(0), 1e-6);
	}
}
