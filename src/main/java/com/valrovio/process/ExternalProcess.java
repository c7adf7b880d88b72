/*
 * Runs an external command and captures its output. The constructor keeps the arguments, start()
 * launches the process and gives stdout and stderr each their own ThreadedStreamReader thread, and
 * waitFor() blocks for the exit code. start() must be called first because the other methods use
 * the fields it sets. The output getters return whatever the readers have gathered at the time of
 * the call.
 */
package com.valrovio.process;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class ExternalProcess
{
	private List<String> cmd;
	private InputStream stdout;
	private ThreadedStreamReader stdOutReader;
	private InputStream stderr;
	private ThreadedStreamReader stdErrReader;
	private Process process;
	
	public ExternalProcess(String ... cmd)
	{
		this.cmd = Arrays.asList(cmd);	
	}
	
	public void start() throws IOException
	{
		ProcessBuilder builder = new ProcessBuilder(cmd);
		
		this.process = builder.start();
		
		stdout = process.getInputStream();
		
		stdOutReader = new ThreadedStreamReader(stdout);
		
		this.stderr = process.getErrorStream();
		
		stdErrReader = new ThreadedStreamReader(stderr);
		
		// Both streams are drained at once so the child process cannot stall on a full output pipe
		// while nobody reads it.
		stdOutReader.start();
		stdErrReader.start();
	}

	public String getStdOutAsString() {
		return stdOutReader.getStreamAsString();
	}

	public String getStdErrAsString() {
		return stdErrReader.getStreamAsString();
	}
	
	public int waitFor()
	{
		int code;
		
		try
		{
			code = process.waitFor();
		} catch (InterruptedException e)
		{
			System.err.println("waitFor: exception "+e.getMessage());
			// An interrupted wait is reported as exit code -1 rather than thrown.
			code = -1;
		}

		return code;
	}

}
