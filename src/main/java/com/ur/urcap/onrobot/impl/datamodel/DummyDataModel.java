package com.ur.urcap.onrobot.impl.datamodel;

/**
 * A data model in which no key is ever set: every get returns its default value and every set is
 * dropped. Loading from it leaves the settings at their current values.
 */
public class DummyDataModel implements IDataModelProxy {

	@Override
	public boolean isSet(String key) {
		return false;
	}

	@Override
	public boolean get(String key, boolean defaultValue) {
		return defaultValue;
	}

	@Override
	public int get(String key, int defaultValue) {
		return defaultValue;
	}

	@Override
	public float get(String key, float defaultValue) {
		return defaultValue;
	}

	@Override
	public String get(String key, String defaultValue) {
		return defaultValue;
	}

	@Override
	public void set(String key, boolean value) {
		// Nothing is stored
	}

	@Override
	public void set(String key, int value) {
		// Nothing is stored
	}

	@Override
	public void set(String key, float value) {
		// Nothing is stored
	}

	@Override
	public void set(String key, String value) {
		// Nothing is stored
	}
}
