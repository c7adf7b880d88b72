/*
 * Resolves placeholders in text through a Commons Lang StrSubstitutor. Its lookup walks a list of
 * substitution maps in order and returns the first non-null match. The variable map sits first, so
 * added variables take precedence over provider maps. Provider maps are appended once, on the
 * first replace or addVariableKeyValue call, so setSearchMapProviders must be called before
 * either. An unknown key prints the maps and throws.
 */
package com.valrovio.parametersubstitution;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;

public class ParameterSubstitutorImpl implements ParameterSubstitutor {
	private StrSubstitutor subst;
	private volatile boolean initialized;
	private List<ParameterSubstitutionMap> searchMapList = new ArrayList<ParameterSubstitutionMap>();
	
	final ParameterSubstitutionMap variableMap = new ParameterSubstitutionMap("");
	
	private void dumpSearchMaps() {
		System.out.println("There are " + searchMapList.size() + " search maps");
		for (ParameterSubstitutionMap m: searchMapList) {
			System.out.println("m = " + m);
		}
	}
	
	public ParameterSubstitutorImpl() {
		StrLookup resolver = new StrLookup() {
			@Override
			public String lookup(String key) {
				// List order sets precedence: an earlier map shadows later ones that hold the same
				// prefixed key.
				for (ParameterSubstitutionMap m: searchMapList) {
					String s = m.getConstantByPrefixedKey(key);
					if (s != null) {
						return s;
					}
				}
				dumpSearchMaps();
				throw new IllegalArgumentException("Unknown key='" + key + "'");
			}
		};

		subst = new StrSubstitutor(resolver);
		searchMapList.add(variableMap); // Let variables be searched first.
	}
	private List<ParameterSubstitutionMapProvider> searchMapProviders;
	
	public void setSearchMapProviders(List<ParameterSubstitutionMapProvider> searchMapProviders) {
		this.searchMapProviders = searchMapProviders;
	}
	
	private synchronized void initialize() {
		if (initialized) {
			return;
		}
		
		// If setSearchMapProviders has not run, iterating the null list throws
		// NullPointerException.
		for (ParameterSubstitutionMapProvider provider: searchMapProviders) {
			ParameterSubstitutionMap hm = provider.getParameterSubstitutionMap();
			if (hm == null) {
				throw new IllegalArgumentException("Class " + provider.getClass().getSimpleName() + " returned a null-valued substitution map");
			}
			this.searchMapList.add(hm);
		}
		
		this.initialized = true;
	}
	
	@Override
	public String replace(String text) {
		// The volatile flag skips the lock once the maps are loaded, and initialize checks the
		// flag again under the lock.
		if (!initialized) {
			initialize();
		}
		
		return subst.replace(text);
	}

	@Override
	public void addVariableKeyValue(String key, String value) {
		initialize();
		variableMap.addStringConstant(key, value);
	}
}
