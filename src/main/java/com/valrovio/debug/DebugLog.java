/*
 * Writes timestamped debug lines to standard output and, when a properties file enables it, also
 * to a log file. The first log call decides lazily whether file output is on and opens the file
 * once. The outcome is kept in failedOpen, so later calls skip both steps. Objects in a line are
 * labeled by simple class name plus a per-class number, which is looked up by identity hash code
 * so that a repeated instance reuses its number.
 */
package com.valrovio.debug;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DebugLog {
	private DebugLog() {
		// Private constructor to prevent instantiation
	}
	
	private static final File logFile = new File("/home/onrobot", "onrobot.debug.log");
	private static final File logProperties = new File("/home/onrobot/debug.properties");
	/**
	 * Null means not yet decided. Setting it to true before the first log call skips the
	 * properties file, and setting it to false turns file output off.
	 */
	public static Boolean isFileLogEnabled = null;
	private static PrintStream logStream;
	/**
	 * Once set, this never resets: openLog returns at once and log writes only to standard output.
	 */
	private static boolean failedOpen = false;
	
	private synchronized static void openLog() {
		if (failedOpen) return;
		if (Boolean.FALSE.equals(isFileLogEnabled)) {
			failedOpen = true; // return immediately on future calls
			return;
		}
		
		if (isFileLogEnabled == null) {
			// Check if the property file exists
			if (!logProperties.exists()) {
				isFileLogEnabled = false;
				failedOpen = true;
				return;
			}
			// Load the property file
			Properties prop = new Properties();
			InputStream input = null;
			try {
				input = new FileInputStream(logProperties);
				prop.load(input);
				String value = prop.getProperty("debug.file.enabled");
				// The match is case-sensitive and covers the whole value, so "1", "yes" and "true"
				// enable file output, while "Yes" or a missing key disables it.
				isFileLogEnabled = (value == null) ? false : value.matches("1|yes|true");
			} catch (IOException e) {
				// An unreadable properties file disables file output.
				isFileLogEnabled = false;
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						// nothing left to read
					}
				}
			}
			// Check whether file output is enabled
			if (!isFileLogEnabled) {
				failedOpen = true;
				return;
			}
		} else if (!isFileLogEnabled) {
			failedOpen = true;
			return;
		}
 
		if (logStream == null) {
			try {
				// FileOutputStream without append truncates any existing log, so each run starts
				// the file afresh.
				logStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile)));
			} catch (FileNotFoundException e) {
				System.err.println("Failed to open " + logFile);
				// Failure is not retried: failedOpen makes every later openLog return immediately.
				failedOpen = true;
			}
		}
	}
	
	/**
	 * Maps a class simple name to a map from identity hash to a 1-based number. Classes with the
	 * same simple name in different packages share one numbering.
	 */
	private static final Map<String,Map<Integer,Integer>> objMap = new ConcurrentHashMap<>();
	public static final String CONSTR = "(cstr)";

	public static String formatObjectToString(Object obj) {
		StringBuilder sb = new StringBuilder(100);
		fmtObj(obj, sb);
		return sb.toString();
	}
	
	/**
	 * A Class argument is labeled with the class it represents, but the number is keyed by the
	 * identity of the Class object itself. Example: the first Foo seen gives "[Foo[1]]", a second
	 * distinct Foo gives "[Foo[2]]", and the first again gives "[Foo[1]]"; null gives "<null>"
	 * with no brackets.
	 */
	private synchronized static void fmtObj(Object object, StringBuilder output) {
		if (object == null) {
			output.append("<null>");
			return;
		}
		output.append("[");
		Class<?> clazz;
		if (object instanceof Class<?>) {
			clazz = (Class<?>) object;
		} else {
			clazz = object.getClass();
		}
		String name = clazz.getSimpleName();
		Map<Integer,Integer> m = objMap.get(name);
		int hash = System.identityHashCode(object);
		Integer i;
		if (m == null) {
			m = new HashMap<Integer,Integer>();
			objMap.put(name ,m);
			i = 1;
			m.put(hash, i);
		} else {
			i = m.get(hash);
			if (i == null) {
				// Numbers are handed out densely, so the nth distinct hash under a name gets n.
				i = 1 + m.size();
				m.put(hash, i);
			}
		}
		output.append(name).append("[").append(i).append("]");
		output.append("]");
	}

	public static void log(Object object ,String... values) {
		Date date = new Date();
		// A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
		// Times are local, with no zone offset.
		DateFormat  iso8601DateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS" ,Locale.ENGLISH);
		String now = iso8601DateFormatter.format(date);
		StringBuilder b = new StringBuilder();
		b.append(now).append(" - ");
		fmtObj(object, b);
		// Values are joined by single spaces after ": ". For example, log(x, "a", "b") ends in
		// "[Foo[1]]: a b", and with no values the line ends at the label.
		if (values.length > 0) {
			b.append(": ");
			for (int i = 0; i < values.length; i++) {
				b.append(values[i]);
				if (i + 1 < values.length) b.append(" ");
			}
		}
		b.append('\n');
		openLog();
		if (!failedOpen) {
			logStream.print(b.toString());
			// Flushing each line keeps the file current even though the stream is never closed.
			logStream.flush();
		}
		System.out.print(b.toString());
		System.out.flush();
	}
	
	/**
	 * Folds the number into a single value, giving for example "[Foo[1]]: instance#3: moved".
	 */
	public static void log(Object obj, String message, int i) {
		log(obj, "instance#" + i + ": " + message);
	}
}
