package ixvaTec;

import com.valrovio.debug.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Command channel to the controller over a plain TCP socket on the local host. The port must be
 * set with setPortNumber before connecting.
 */
public class ControllerSocket implements IControllerSocket
{
    private static String hostName="127.0.0.1";
    /**
     * One worker thread is shared by all instances, so commands go out one at a time and in the
     * order they were submitted.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);
	
	private Socket control;
	private DataOutputStream dataOutputStream;
	private DataInputStream dataInputStream;
	private int portNumber;
	
	public ControllerSocket()
	{
	}
	
	/**
	 * Blocks until connected, retrying every 1.5 s with no limit. It only leaves early if the
	 * sleep is interrupted, and then it throws InterruptedException.
	 */
	public synchronized void connectController() throws InterruptedException
	{
			// Any existing socket is dropped first, so every call starts a fresh connection.
			disconnectControl();
			System.out.println("Connecting to controller at port "+portNumber+ " ...");
			
			while (!isControlConnected())
			{
				System.out.println("trying to connect to controller ...");
				try {
		                // try to sleep - if interrupted, sleep should throw an interrupted exception
		                // Then fail immediately.
		                Thread.sleep(1500);

		                control = new Socket();
		                int timeOutMS=0; // 0 means no connect timeout
		                InetSocketAddress isa = new InetSocketAddress(hostName, portNumber);
		                control.connect(isa,timeOutMS);
		                // Nagle is turned off so that short commands are sent at once instead of
		                // being batched.
		                control.setTcpNoDelay(true);
		                control.setKeepAlive(true);
		                dataOutputStream = new DataOutputStream(control.getOutputStream());
		                dataInputStream = new DataInputStream(control.getInputStream());
		                System.out.println("Connected to socket...");
					} catch (ConnectException ce) {
						System.out.println("controller didn't connect"+ce.getMessage());
					} catch (IOException e) {
						System.out.println("controller didn't connect");
					}
			}
			System.out.println("Connected at port " + portNumber);
			System.out.flush();
	}

	@Override
	public boolean isConnected()
	{
		return isControlConnected();
	}
	

	
	/**
	 * Also false once the controller has closed the link: nothing else reads its messages, so the
	 * pending ones are skipped and a read that ends the stream shows the close.
	 */
	private synchronized boolean isControlConnected()
	{
		if (control==null || !control.isConnected()) return false;
		try {
			dataInputStream.skip(dataInputStream.available());
			control.setSoTimeout(1);
			return dataInputStream.read() >= 0;
		} catch (SocketTimeoutException e) {
			return true; // nothing pending: still open
		} catch (IOException e) {
			return false;
		}
	}	

	static void printExceptionIgnore(Exception e, boolean printStackTrace)
	{
	    String message = e.getMessage();
	    System.out.println("Exception: "+e+" "+(message!=null?message:"")  );
	    if (printStackTrace) { e.printStackTrace(); }
	}
	
	/**
	 * Closes the streams before the socket, each in its own try so that one failure does not skip
	 * the rest. control is always cleared, so isConnected reports false afterwards even if a close
	 * failed.
	 */
	public synchronized void disconnectControl()
	{
		
		try {
			if (control != null)
			{
				try {dataInputStream.close();} catch (IOException e){printExceptionIgnore(e,false);}
				try {dataOutputStream.close();} catch (IOException e){printExceptionIgnore(e,false);}
				try {control.close();} catch (IOException e){printExceptionIgnore(e,false);}
			}
		} catch (Exception e) {
		    printExceptionIgnore(e,true);
		} finally
		{
			control = null;
		}
	}
	
	/**
	 * Shared by all instances and only used to number the log messages.
	 */
	static int socketExceptionCount=0;
	
	/**
	 * Blocks the caller until the worker thread has sent the command. An interrupt while waiting
	 * is logged and the interrupt flag set again, and the command may still go out after this
	 * returns.
	 */
	@Override
	public void writeBytes(final String cmd)
	{		
        Callable<Void> c = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                return writeBytesHelper(cmd);
            }
        };
        
        Future<Void> future = executor.submit(c);
		try {
			future.get();
		} catch (InterruptedException e) {
	        DebugLog.log(DashSocket.class, "got interruptedException when sending cmd", -1);
	        Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Returns without sending if not connected, and reconnects first if the controller dropped the
	 * link. On SocketException it reconnects, which blocks until connected, and then the loop
	 * sends the whole command again. Any other failure drops the command.
	 */
	private synchronized Void writeBytesHelper(final String cmd)
	{
	    if (control != null && !isControlConnected())
	    {
	        controllerReconnect();
	    }
	    if (!isControlConnected())
	    {
	        System.out.println("Controller is not connected when trying to send string: "+cmd);
	        return null;
	    }

		while (true)
		{
			try
			{
				dataOutputStream.writeBytes(cmd);
				dataOutputStream.flush(); //pushes the rest of the bytes
				return null;
			} catch (SocketException e) {
				System.out.println("SocketException #" + socketExceptionCount + " caught: " + e.getMessage());
				System.out.println("SocketException: command was="+cmd);
				socketExceptionCount++;
				controllerReconnect();
		    }
			 catch (Exception e) {
				System.out.println("Got exception when sending command: "+cmd);
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Interrupts during the reconnect are printed here and do not reach the writer.
	 */
	private synchronized void controllerReconnect()
	{
		System.out.println("Trying to reconnect to controller...");
		try
		{
			disconnectControl();
			connectController();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void setPortNumber(int portNumber)
    {
        this.portNumber = portNumber;
    }	
}
