// Stand-in for PolyScope (the host program): a node's DataModel, kept in a map and stored as a typed Properties file.
package standin.polyscope;

import com.ur.urcap.api.domain.data.DataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A get returns the stored value only when it has the asked type (any number for int and float),
 * otherwise the default. In the file each value is written as its type letter, a colon and the
 * value: b:true, i:12, f:0.5, s:text.
 */
public class MapDataModel implements DataModel {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	@Override
	public synchronized boolean isSet(String key) {
		return values.containsKey(key);
	}

	@Override
	public synchronized boolean get(String key, boolean defaultValue) {
		Object value = values.get(key);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	@Override
	public synchronized int get(String key, int defaultValue) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).intValue() : defaultValue;
	}

	@Override
	public synchronized float get(String key, float defaultValue) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
	}

	@Override
	public synchronized String get(String key, String defaultValue) {
		Object value = values.get(key);
		return value instanceof String ? (String) value : defaultValue;
	}

	@Override
	public synchronized void set(String key, boolean value) {
		values.put(key, value);
	}

	@Override
	public synchronized void set(String key, int value) {
		values.put(key, value);
	}

	@Override
	public synchronized void set(String key, float value) {
		values.put(key, value);
	}

	@Override
	public synchronized void set(String key, String value) {
		values.put(key, value);
	}

	public synchronized void load(File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		for (String key : properties.stringPropertyNames()) {
			String text = properties.getProperty(key);
			String value = text.substring(2);
			switch (text.charAt(0)) {
			case 'b':
				values.put(key, Boolean.valueOf(value));
				break;
			case 'i':
				values.put(key, Integer.valueOf(value));
				break;
			case 'f':
				values.put(key, Float.valueOf(value));
				break;
			default:
				values.put(key, value);
			}
		}
	}

	public synchronized void save(File file) throws IOException {
		Properties properties = new Properties();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object value = e.getValue();
			if (value != null) {
				String type = value instanceof Boolean ? "b" : value instanceof Integer ? "i" : value instanceof Float ? "f" : "s";
				properties.setProperty(e.getKey(), type + ":" + value);
			}
		}
		OutputStream out = new FileOutputStream(file);
		try {
			properties.store(out, "PolyScope stand-in installation");
		} finally {
			out.close();
		}
	}
}
