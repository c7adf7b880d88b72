/*
 * Adapts the URCap DataModel to IDataModelProxy, so code that reads and writes settings through
 * the interface works on a node's stored data; each overload forwards its key and value unchanged
 * and returns the model's result.
 */
package com.ur.urcap.onrobot.impl.datamodel;

import com.ur.urcap.api.domain.data.DataModel;

/**
 * Passes every call on to the URCap DataModel it wraps.
 */
public class DataModelProxy implements IDataModelProxy {

	/**
	 * Fixed at construction and not checked; a null model fails on the first call.
	 */
	private final DataModel dataModel;

	public DataModelProxy(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public boolean isSet(String key) {
		return dataModel.isSet(key);
	}

	@Override
	public boolean get(String key, boolean defaultValue) {
		return dataModel.get(key, defaultValue);
	}

	@Override
	public int get(String key, int defaultValue) {
		return dataModel.get(key, defaultValue);
	}

	@Override
	public float get(String key, float defaultValue) {
		return dataModel.get(key, defaultValue);
	}

	@Override
	public String get(String key, String defaultValue) {
		return dataModel.get(key, defaultValue);
	}

	@Override
	public void set(String key, boolean value) {
		dataModel.set(key, value);
	}

	@Override
	public void set(String key, int value) {
		dataModel.set(key, value);
	}

	@Override
	public void set(String key, float value) {
		dataModel.set(key, value);
	}

	@Override
	public void set(String key, String value) {
		dataModel.set(key, value);
	}
}
