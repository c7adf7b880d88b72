package com.valrovio.parametersubstitution;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named constants for ${...} substitution in script text. Every constant is stored under the
 * map's prefix followed by its name, e.g. prefix "const." and name "maxForce" give the key
 * "const.maxForce". Values are kept as the text that is substituted.
 */
public class ParameterSubstitutionMap {
	private final String prefix;
	private final Map<String, String> constants = new LinkedHashMap<String, String>();

	public ParameterSubstitutionMap(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Written with '.' as decimal separator whatever the default locale, and without exponent:
	 * 0.1326f gives "0.1326", 5.0f gives "5.0".
	 */
	public void addFloatConstant(String name, float value) {
		String text;
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			text = Float.toString(value);
		} else {
			text = new BigDecimal(Float.toString(value)).toPlainString();
		}
		addStringConstant(name, text);
	}

	public void addIntegerConstant(String name, int value) {
		addStringConstant(name, Integer.toString(value));
	}

	/**
	 * A name added again replaces the earlier value.
	 */
	public synchronized void addStringConstant(String name, String value) {
		constants.put(prefix + name, value);
	}

	/**
	 * Returns the value stored under the full key (prefix + name), or null if there is none.
	 */
	public synchronized String getConstantByPrefixedKey(String prefixedKey) {
		return constants.get(prefixedKey);
	}

	@Override
	public synchronized String toString() {
		return "ParameterSubstitutionMap[prefix=" + prefix + ", constants=" + constants + "]";
	}
}
