package com.valrovio.parametersubstitution;

/**
 * Replaces ${key} references in text with the values of variables and provider constants.
 */
public interface ParameterSubstitutor {
	/**
	 * Returns the text with every ${key} replaced by its value.
	 */
	String replace(String text);

	/**
	 * Sets a variable; variables are looked up before any provider constant.
	 */
	void addVariableKeyValue(String key, String value);
}
