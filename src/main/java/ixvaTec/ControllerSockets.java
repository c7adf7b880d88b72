/*
 * Groups one controller socket and one dash socket, both injected by setters, and connects, checks
 * or closes them as a pair. Connecting always goes through connectIfNeeded, which connects only a
 * socket that reports itself not connected, the controller first and then the dash. Both setters
 * must be called before any other method.
 */
package ixvaTec;

/*
 * Encapsulates the control and dash sockets in a single object.
 */
public class ControllerSockets implements IControllerSockets {
    private IControllerSocket controllerSocket;
    private IDashSocket dashSocket;
	
	@Override
    public void connect() throws InterruptedException
	{
		connectIfNeeded();
	}	
	
	private void dashConnect() throws InterruptedException {
	    dashSocket.connectDash();
	}

    private void controllerConnect() throws InterruptedException {
        controllerSocket.connectController();
    }

	/* Connects if not already connected 
	 * 
	 * */
	@Override
    public synchronized void connectIfNeeded() throws InterruptedException
	{
		// Checked and connected before the dash socket; if connectController throws
		// InterruptedException, the dash socket is not tried.
		if (!controllerSocket.isConnected())
		{
			System.out.println("Connecting to controller socket (needed)");
			controllerConnect();
		}
		if (!dashSocket.isDashConnected())
		{
			System.out.println("Connecting to dashSocket socket (needed)");
			dashConnect();
		}
	}	
	
	/* Disconnects both the controller socket and the dash socket.
	 * 
	 * */
	@Override
    public void disconnect()
	{
		System.out.println("Somebody called disconnect ...");
		controllerSocket.disconnectControl();
		dashSocket.disconnectDash();
	}	
	
	@Override
    public void dashReconnect() throws InterruptedException
	{
		System.out.println("dashReconnect");
		try
		{
			connect();
		}
		catch (InterruptedException e) {
		    // Sets the interrupt flag again before rethrowing, so code further up that checks the
		    // flag still sees it.
		    Thread.currentThread().interrupt();
		    System.out.println("CONNECTING WAS INTERRUPTED: ");
		    throw e;
		}
	}

    public void setControllerSocket(IControllerSocket control)
    {
        this.controllerSocket = control;
    }

    public void setDashSocket(IDashSocket dashSocket)
    {
        this.dashSocket = dashSocket;
    }	

}
