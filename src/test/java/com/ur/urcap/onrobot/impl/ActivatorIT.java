/*
 * Starts the built bundle in a Felix framework once per case. It checks the registered services,
 * the titles, the program node's control box class and the Activator's runtime model id for a
 * given properties file and generation. The properties file lives at a fixed path on the machine,
 * so any existing file is copied aside before the class runs and moved back afterwards; if there
 * was none, the test's file is deleted.
 */
package com.ur.urcap.onrobot.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.apache.felix.framework.Felix;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

import standin.polyscope.PolyScope;

/** The built bundle starts in Felix and registers its four services with the beans of the model and control box. */
public class ActivatorIT {
	private static final File PROPERTIES = new File("/home/onrobot/onrobot.gripper.properties");
	private static final File SAVED = new File("target/onrobot.gripper.properties.saved");

	@BeforeClass
	public static void saveProperties() throws Exception {
		if (PROPERTIES.exists()) {
			Files.copy(PROPERTIES.toPath(), SAVED.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@AfterClass
	public static void restoreProperties() throws Exception {
		if (SAVED.exists()) {
			Files.move(SAVED.toPath(), PROPERTIES.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			PROPERTIES.delete();
		}
	}

	/**
	 * modelValue is written as the gripper.model line, and null leaves no file; the last three
	 * arguments are the expected model id, title and control box class name.
	 */
	private static void start(String modelValue, String generation, String model, String title, String controlBox) throws Exception {
		// Deleted first so a null model really runs without a file and no value from an earlier
		// case remains.
		PROPERTIES.delete();
		if (modelValue != null) {
			PROPERTIES.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(PROPERTIES)) {
				out.write(("gripper.model=" + modelValue + "\n").getBytes("UTF-8"));
			}
		}
		System.setProperty("polyscope.generation", generation);
		Felix felix = PolyScope.startFelix(PolyScope.defaultBundle());
		try {
			BundleContext context = felix.getBundleContext();
			assertNotNull(PolyScope.service(context, DaemonService.class));
			assertNotNull(PolyScope.service(context, ProgramNodeService.class));
			assertEquals(title, PolyScope.service(context, InstallationNodeService.class).getTitle());
			SwingProgramNodeService<?, ?> rg = PolyScope.service(context, SwingProgramNodeService.class);
			assertEquals(title, rg.getTitle(Locale.ENGLISH));
			// The control box is read from a private field through reflection and compared by its
			// simple class name.
			Field box = rg.getClass().getDeclaredField("controlBox");
			box.setAccessible(true);
			assertEquals(controlBox, box.get(rg).getClass().getSimpleName());
			// Loaded through the bundle so the static field read here is the one the running
			// Activator set.
			Class<?> activator = FrameworkUtil.getBundle(rg.getClass()).loadClass("com.ur.urcap.onrobot.impl.Activator");
			assertEquals(model, String.valueOf(activator.getField("appRuntimeModelId").get(null)));
		} finally {
			// Stopped and awaited in finally, for up to 10 s, so the next case starts a fresh
			// framework even after a failed assertion.
			felix.stop();
			felix.waitForStop(10000);
		}
	}

	@Test
	public void eachModelAndGenerationGetsItsBeans() throws Exception {
		start(null, "g3", "RG2", "RG2", "ControlBoxCB3");
		start("RG6", "g5", "RG6", "RG6", "ControlBoxCB5");
		start("P2RG2", "g5", "P2RG2", "RG2", "ControlBoxCB5");
		start("P2RG6", "g3", "P2RG6", "RG6", "ControlBoxCB3");
	}

	@Test
	public void unknownModelFallsBackToRG2() throws Exception {
		// An unknown model and an unknown generation fall back to the default model and the CB3
		// box.
		start("RG9", "g9", "RG2", "RG2", "ControlBoxCB3");
	}
}
