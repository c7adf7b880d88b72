/*
 * Copies an input stream into an in-memory buffer on a background thread, one byte at a time,
 * until end of stream. start() launches that thread. getStreamAsString() decodes the bytes
 * gathered so far as UTF-8, so it can be called while reading is still going on.
 */
package com.valrovio.process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ThreadedStreamReader
{
	private InputStream in;
	private ByteArrayOutputStream bos;
	
	public ThreadedStreamReader(InputStream in)
	{
		this.in = in;
		bos = new ByteArrayOutputStream(100);
	}
	
	private void readStream()
	{
		while(true)
		{
			try
			{
				int ch = in.read();
				
				// read() returns -1 at end of stream, which ends the loop and the thread.
				if (ch < 0)
				{
					break;
				}
				bos.write(ch);
			} catch (IOException e)
			{
				System.err.println("read() exception: "+e.getMessage());
			}
		}
	}
	
	public String getStreamAsString()
	{
		String s = "";
		
		try
		{
			s = bos.toString("UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			System.err.println("bos.toString() exception: "+e.getMessage());
		}
		// Returns an empty string if decoding fails.
		return s;
	}
	
	public void start()
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				readStream();
			}
		});
		t.start();
	}
}
