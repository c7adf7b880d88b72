package com.ur.urcap.onrobot.impl.datamodel;

/**
 * The part of a DataModel the installation node uses. Each get returns the default value when
 * the key is not set.
 */
public interface IDataModelProxy {

	boolean isSet(String key);

	boolean get(String key, boolean defaultValue);

	int get(String key, int defaultValue);

	float get(String key, float defaultValue);

	String get(String key, String defaultValue);

	void set(String key, boolean value);

	void set(String key, int value);

	void set(String key, float value);

	void set(String key, String value);
}
