/*
 * Talks to a dashboard server on localhost at portNumber over a SocketChannel, one text command
 * and one newline-terminated reply at a time. connectDash closes any old channel, retries until a
 * new one connects, then switches it to non-blocking mode so that replies are read by polling.
 * Every request goes through writeReadDashString, which hands the work to a worker thread shared
 * by all instances and waits for it. The worker discards stale input, writes the whole command,
 * then collects bytes until a chunk ends in '\n' or the timeout passes with no data; null means
 * not connected or failed.
 */
package ixvaTec;

import com.valrovio.debug.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

//TODO: handle possibility of "Connected: Universal Robots Dashboard Server" being written to us _after_ our isConnected.

public class DashSocket implements IDashSocket
{
	static final String HOSTNAME = "localhost";
	private SocketChannel dashChannel;
	int portNumber;

	public DashSocket ()
	{
	}

	@Override
	public synchronized void connectDash() throws InterruptedException
	{
			disconnectDash();
			System.out.println("Connecting to dashboard ...");

            // While the window reports silent, the retry message and the ConnectException trace
            // are not printed.
            SilentRetryWindow silentRetryWindow = new SilentRetryWindow(35);
			while (!isDashConnected())
			{
				if (!silentRetryWindow.isSilent())
				{
					System.out.println("trying to connect..");
				}
				try {
					
					// Pauses before every attempt, the first included; an interrupt here leaves
					// connectDash with InterruptedException, since only IOException is caught.
					Thread.sleep(500);
					
					InetSocketAddress isa = new InetSocketAddress(HOSTNAME, portNumber);
					dashChannel = SocketChannel.open();
					// Zero means no connect timeout, so each attempt blocks until the connection
					// succeeds or is refused.
					int connectTimeout=0;
					dashChannel.socket().connect(isa, connectTimeout);
					// Set only after connecting, so the connect itself blocks while later reads
					// return 0 instead of waiting for data.
					dashChannel.configureBlocking(false);
					dashChannel.socket().setKeepAlive(true);
					dashChannel.socket().setTcpNoDelay(true);
					
					/* Force message to be sent. evaluate it. */
					String messageString = writeReadDashString("");
					System.out.println("MESSAGE: "+messageString);

				} catch (ConnectException ce) {
					if (!silentRetryWindow.isSilent())
					{
						System.out.println("ConnectException ");
						ce.printStackTrace();
					}
				} catch (IOException e) {
					System.out.println("dashboard didn't connect");
				}
			}
			System.out.println("Connected to dash server");
	}
	
	@Override
	public boolean isDashConnected()
	{
		// Checks only the local channel state, so a channel whose peer has closed still reports
		// connected until disconnectDash closes it.
		if (dashChannel==null)
			return false;
		return dashChannel.isConnected();
	}	
	
	
	static void printExceptionIgnore(Exception e, boolean printStackTrace)
	{
	    String message = e.getMessage();
	    System.out.println("Exception: "+e+" "+(message!=null?message:"")  );
	    if (printStackTrace) { e.printStackTrace(); }
	}
	
	public synchronized void disconnectDash()
	{
		try {
			if (dashChannel != null)
				dashChannel.close();
		} catch (IOException e) {
		    printExceptionIgnore(e,true);
		} catch (Exception e) {
		    printExceptionIgnore(e,true);
		} finally
		{
			dashChannel = null;
		}
	}


	static int socketExceptionCount=0;
		
	@Override
	public synchronized void writeDash(String s) throws InterruptedException
	{
		// The reply is read and discarded, so this still waits for it or for the read timeout.
		writeReadDashString(s);
	}
	

	/** Reads data from the channel until a chunk ending in '\n' is received or no data arrives within the timeout.
	 * 
	 * @param in SocketChannel to read from.
	 * @param readTimeoutMS last read must have received its last character within this timeout
	 * @param sleepMS sleep value when idle
	 * @return the data read
	 * @throws InterruptedException 
	 */
	private static ByteArrayOutputStream readDashDataStreamNonBlocking(SocketChannel in, final long readTimeoutMS,  final long sleepMS, String cmd) throws InterruptedException
	{
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		try
		{
			ByteBuffer bytes = ByteBuffer.allocate(4096);
			long lastRead = System.currentTimeMillis();
			while (true)
			{
				bytes.clear();
				int read = in.read(bytes);
				// A negative count means the server closed the stream; the IllegalStateException
				// is not caught here and reaches writeReadDashSocket, which returns null.
				if (read < 0)
				{
					System.out.println("read<0: will throw exception.");
					throw new IllegalStateException("read<0");
				}
				if (read > 0)
				{
					boas.write(bytes.array(), 0, bytes.position() );
					// Only the last byte of the newest chunk is tested; a chunk without the
					// newline resets the idle timer, so the timeout counts from the last data
					// received.
					int endChar = bytes.get(bytes.position()-1);
					if (endChar == (byte)'\n')
					{
						break;
					} else 
					{
						System.out.println("Failed to find \\n. Actual endChar=" +endChar);
						lastRead = System.currentTimeMillis();
					}						
				} else
				{
					long now = System.currentTimeMillis();
					// With readTimeoutMS 5000 and sleepMS 1, the loop polls about every
					// millisecond and gives up once more than 5000 ms pass without data, returning
					// whatever was collected, possibly nothing.
					if (now-lastRead > readTimeoutMS)
					{
						if (!"flush".equals(cmd))
						{
							System.out.println("Read timeout encountered for command "+cmd);
						}
						break;
					}
					try
					{ 
						Thread.sleep(sleepMS); 
					} catch (InterruptedException e) {
					    System.out.println("readDataStreamNonBlocking: sleep() InterruptedException caught and rethrown");
			            throw e;
					}
				}					
			}
			return boas;

		} catch (IOException e) {
			System.err.println("Exception: "+e+"\n"+e.getMessage());
		}
		return boas;
	}
	
	/**
	 * Reads and logs any data pending on the dash channel before a command is sent,
	 * so that stale responses are not taken as the answer to that command.
	 * 
	 * @param msWait
	 * @param beforeCmd
	 * @throws InterruptedException
	 */
	private void flushDashRead(int msWait, String beforeCmd) throws InterruptedException
	{
			final ByteArrayOutputStream oldData = readDashDataStreamNonBlocking(dashChannel,msWait, 1, "flush");
	        if (oldData.size() > 0)
	        {
	            String oldDataString = oldData.toString();
	            
	    		System.out.println("\n******************************************\n");
	            System.out.println("Before command "+ beforeCmd +"Read oldData=\""+oldDataString+"\"");
	    		System.out.println("\n******************************************\n");
	        }
	}
		
	private byte[] writeReadDashSocket(String cmd) throws InterruptedException
	{
		if (!isDashConnected())
		{
			System.out.println("Not connected to controller while trying to send string: \n" + cmd);
			return null;
		}
		try
		{
			// Reads pending input for up to 20 ms so that an earlier late reply is not taken as
			// this command's answer.
			flushDashRead(20, cmd);
			
			ByteBuffer b=ByteBuffer.wrap(cmd.getBytes(Charset.forName("UTF-8")));
			// A non-blocking write may send only part of the buffer, so it loops until nothing
			// remains.
			while (b.remaining() > 0 )
			{
				dashChannel.write(b);
			}

			final ByteArrayOutputStream baos = readDashDataStreamNonBlocking(dashChannel,5000, 1, cmd); //TODO: put this timeout somewhere good
            return baos.toByteArray();
		} catch (InterruptedException e) {
			System.out.println("writeReadDash: rethrowing InterruptedException when trying to send command: "+cmd);
			throw e;
		} catch (Exception e) {
			System.out.println("Exception: " + e + ", message="+e.getMessage()+"\n" + "while executing command: "+cmd);
			return null;
		}
	}

	
	/**
	 * Static, so every DashSocket shares this single worker thread and their requests run one at a
	 * time.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(1);

	
	
    private String writeReadDashStringHelper(String cmd) throws InterruptedException {
        byte [] messageByte = writeReadDashSocket(cmd);
        if (messageByte==null) return null; //assume connection is up for now.
        String value = "";
        try {
            value = new String(messageByte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }
    
		
	@Override
	public String writeReadDashString(final String cmd) throws InterruptedException
	{
        Callable<String> c = new Callable<String>() {
            @Override
            public String call() throws Exception {
                return writeReadDashStringHelper(cmd);
            }
        };
        
        Future<String> future = executor.submit(c);
		try {
			return future.get();
		} catch (InterruptedException e) {
	        // The worker task is not cancelled, so the command may still be sent after this
	        // throws.
	        DebugLog.log(DashSocket.class, "got interruptedException", -1);
	        throw e;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return null;
		}
	}

    public void setPortNumber(int portNumber)
    {
        this.portNumber = portNumber;
    }
}
