package com.ur.urcap.onrobot.impl;

import com.ur.urcap.api.domain.script.ScriptWriter;
import com.valrovio.parametersubstitution.ParameterSubstitutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads URScript files from the bundle line by line. With substitute set, each line goes through
 * the parameter substitutor, so ${...} keys are replaced by their values. Every form appends to
 * what the target already holds.
 */
public class ScriptProcessor {

	private static final String TAB = "\t";

	private ParameterSubstitutor parameterSubstitutor;

	/**
	 * Appends each line followed by a newline; with indent set, each line starts with one tab.
	 */
	public void readScriptToStringBuilder(String path, boolean substitute, boolean indent, StringBuilder sb) {
		readInputStreamScriptToStringBuilder(openScript(path), substitute, indent, sb);
	}

	/**
	 * As readScriptToStringBuilder, for a script that is already open. The stream is closed.
	 */
	public void readInputStreamScriptToStringBuilder(InputStream in, boolean substitute, boolean indent,
			StringBuilder sb) {
		for (String line : readLines(in, substitute)) {
			if (indent) {
				sb.append(TAB);
			}
			sb.append(line).append("\n");
		}
	}

	/**
	 * Adds each line, without a newline, to the end of the list.
	 */
	public void readScriptToList(String path, boolean substitute, List<String> list) {
		list.addAll(readLines(openScript(path), substitute));
	}

	public void readScriptToWriter(String path, boolean substitute, ScriptWriter writer) {
		for (String line : readLines(openScript(path), substitute)) {
			writer.appendLine(line);
		}
	}

	/**
	 * Throws IllegalArgumentException if the bundle has no resource at the path.
	 */
	private InputStream openScript(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			throw new IllegalArgumentException("Script not found: " + path);
		}
		return in;
	}

	private List<String> readLines(InputStream in, boolean substitute) {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(substitute ? parameterSubstitutor.replace(line) : line);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				// Nothing more to read
			}
		}
		return lines;
	}

	public void setParameterSubstitutor(ParameterSubstitutor parameterSubstitutor) {
		this.parameterSubstitutor = parameterSubstitutor;
	}
}
