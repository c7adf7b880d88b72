package com.valrovio.parametersubstitution;

/**
 * A source of substitution constants, e.g. a gripper model or the control box attachment.
 */
public interface ParameterSubstitutionMapProvider {
	/**
	 * Must not return null.
	 */
	ParameterSubstitutionMap getParameterSubstitutionMap();
}
