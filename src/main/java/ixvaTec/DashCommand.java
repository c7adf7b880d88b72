/*
 * Turns dashboard text queries into Java values: each method sends one newline-terminated command
 * through the injected dash socket and inspects the single reply. The socket returns a null reply
 * when it is not connected or fails, and that becomes null or false here rather than an exception;
 * only InterruptedException propagates.
 */
package ixvaTec;

public final class DashCommand implements IDashCommand
{
    private IDashSocket dashSocket;

    @Override
    public synchronized String getURScriptProgramState() throws InterruptedException {
        String messageString = dashSocket.writeReadDashString("programState\n");
        if (messageString == null) return null; //assume connection is up for now.
        if (messageString.isEmpty()) return null;
        // Drops the last character, taken to be the trailing newline, so a reply of PLAYING plus
        // newline yields PLAYING.
        return messageString.substring(0, messageString.length() - 1);
    }
    
    @Override
    public boolean isURScriptPlaying() throws InterruptedException {
        String programState = getURScriptProgramState();
        // Uses startsWith, so any state text that begins with PLAYING counts, and a null state
        // counts as not playing.
        return programState != null && programState.startsWith("PLAYING");
    }

    @Override
    public synchronized String getRunning() throws InterruptedException
	{
		String messageString = dashSocket.writeReadDashString("running\n");
		if (messageString == null) return null; //assume connection is up for now.
		if (messageString.isEmpty()) return null;
		return messageString.substring(0,messageString.length()-1);
	}	
	
	@Override
    public synchronized boolean controllerReady() throws InterruptedException
	{
		// Replies are compared exactly, trailing newline included; only BACKDRIVE and RUNNING give
		// true, and an unmatched reply is logged and gives false.
		boolean returnValue = false;
		String ROBOTMODE = "robotmode\n";
		String messageString = dashSocket.writeReadDashString(ROBOTMODE);
		if (messageString == null) return false; //assume connection is up for now.
		
		//TODO move to config file 
		if (messageString.equals("Robotmode: NO_CONTROLLER\n"))
		{
			returnValue=false;
		} else if (messageString.equals("Robotmode: DISCONNECTED\n"))
		{
			returnValue=false;
		} else if (messageString.equals("Robotmode: CONFIRM_SAFETY\n"))
		{
			returnValue=false;
		} else if (messageString.equals("Robotmode: BOOTING\n"))
		{
			returnValue=false;
		} else if (messageString.equals("Robotmode: POWER_OFF\n"))
		{
			returnValue=false;
		} else if (messageString.equals("Robotmode: POWER_ON\n"))
		{
			returnValue=false;
		} else if (messageString.equals("Robotmode: IDLE\n"))
		{
			returnValue=false;
		} else if (messageString.equals("Robotmode: BACKDRIVE\n"))
		{
			returnValue=true;
		} else if (messageString.equals("Robotmode: RUNNING\n"))
		{
			returnValue=true;
		} else {
			System.out.println("controllerReady(): No match was found for command "+ROBOTMODE+" the reply was:\""+messageString+"\"");
		}
		return returnValue;
	}

	@Override
    public boolean controllerNotRunning() throws InterruptedException
	{
		final String RUNNING = "running\n";
		String messageString = dashSocket.writeReadDashString(RUNNING);
		if (messageString == null) return false; //assume connection is up for now.
		
		boolean returnValue;
		// Only an exact "Program running: false" reply with its newline gives true; a true reply,
		// any other text, and a null reply all give false, so false does not prove a program is
		// running.
		if (messageString.equals("Program running: false\n"))
		{
			returnValue = true;
		} else if (messageString.equals("Program running: true\n"))
		{
			returnValue=false;
		} else {
			returnValue=false;
			System.out.println("controllerNotRunning(): command="+RUNNING + "No match was found!! the reply was:\""+messageString+"\"");
		}
		return returnValue;
	}

    public void setDashSocket(IDashSocket dashSocket)
    {
        this.dashSocket = dashSocket;
    }
}
