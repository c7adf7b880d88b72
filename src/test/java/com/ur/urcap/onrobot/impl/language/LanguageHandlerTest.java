/*
 * Checks that LanguageHandler picks its language file from the JVM default locale. The class is
 * loaded again through a URLClassLoader with no parent, so its class initialisation and
 * constructor run under Locale.JAPAN, and the choice is read from what it prints to System.out.
 */
package com.ur.urcap.onrobot.impl.language;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import org.junit.Test;

/** A Japanese JVM locale (language "ja") picks the Japanese file. */
public class LanguageHandlerTest {
	@Test
	public void japaneseLocaleUsesJapaneseFile() throws Exception {
		URL classes = LanguageHandler.class.getProtectionDomain().getCodeSource().getLocation();
		String file = LanguageHandler.class.getResource("/languages/en-GB.property").toString();
		// Cutting the relative path off the en-GB file's URL leaves the resource root, so the new
		// loader finds the other language files beside it.
		URL resources = new URL(file.substring(0, file.length() - "languages/en-GB.property".length()));
		// Loaded as in the bundle, whose class loader takes resource names with a leading slash.
		ClassLoader loader = new URLClassLoader(new URL[] { classes, resources }, null) {
			@Override
			public URL getResource(String name) {
				return super.getResource(name.startsWith("/") ? name.substring(1) : name);
			}
		};
		Locale oldLocale = Locale.getDefault();
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Locale.setDefault(Locale.JAPAN);
			System.setOut(new PrintStream(out, true));
			Class.forName(LanguageHandler.class.getName(), true, loader).newInstance();
		} finally {
			// Output and locale are put back even if loading throws, so later tests see the usual
			// defaults.
			System.setOut(oldOut);
			Locale.setDefault(oldLocale);
		}
		assertTrue(out.toString(), out.toString().contains("Using language file /languages/jp-JP.property"));
	}
}
