/*
 * Runs a polling loop that tracks a robot controller's state through dashboard queries and manages
 * a tool-mounted gripper. When the controller is ready and a gripper seems present, it starts a
 * nested gripper thread. That thread power-cycles the gripper and sends a startup script over the
 * controller socket, while a local server thread reads init status strings from a localhost
 * socket. Once init succeeds, the gripper thread runs grip commands posted by gripper_action, each
 * encoded into one integer, and tracks grip direction from a smoothed analog voltage. The shared
 * state, handler threads and hardware version live in static fields, so every instance shares
 * them, and the setters must be called before run.
 */
package ixvaTec;

import com.valrovio.debug.DebugLog;
import com.valrovio.safetyswitches.analoginput.AnalogSafetyVoltageHandler;
import com.ur.urcap.api.domain.io.AnalogIO;
import com.ur.urcap.api.domain.io.DigitalIO;
import com.ur.urcap.api.domain.io.IOFilterFactory;
import com.ur.urcap.onrobot.impl.CurrentORInstallationNodeContributionHolder;
import com.ur.urcap.onrobot.impl.IORInstallationNodeContribution;
import com.ur.urcap.onrobot.impl.IRGSettings;
import com.ur.urcap.onrobot.impl.ScriptProcessor;
import com.ur.urcap.onrobot.impl.URCapAPIHolder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import obtaVex.ControllerStatus;
import obtaVex.IGripperListen;
import obtaVex.IORDialogCreator;

import org.springframework.beans.factory.ObjectFactory;

import ixvaTec.cb5.ToolConnectorControl;

/**
 * The run method of this class holds the controller-tracking loop. It dereferences
 * controllerSockets, dashCommand, toolVoltage and toolConnectorControl without null checks, so
 * they must be injected first.
 */
public class HardwareHandler extends Thread implements IHardwareHandler,Runnable {
	
	private IRGSettings rgSettings;
	private CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder;
	private IGripperListen gripperListen;
	/**
	 * Counts live HWServer objects: incremented when one is constructed and decremented at the end
	 * of its run.
	 */
	private static AtomicInteger hwServerInstanceCounter = new AtomicInteger();
	/**
	 * Counts live GripperHandler objects: incremented in the field initializer and decremented at
	 * the end of the handler's run.
	 */
	private static AtomicInteger ghInstanceCounter = new AtomicInteger();
	/**
	 * Gives each instance its id in the constructor and is decremented when run ends, so a later
	 * instance can receive an id that was used before.
	 */
	private static AtomicInteger hardwareHandlerInstanceCounter = new AtomicInteger(0);
	private int hardwareHandlerInstanceId;
	private IControllerSockets controllerSockets;
	private IControllerSocket controllerSocket;
	private IDashSocket dashSocket;
	private IDashCommand dashCommand;
	private ToolConnectorControl toolConnectorControl;
	private SendRobotProgram sendRobotProgram;
	/**
	 * Static, although it is set through an instance setter, because the static nested HWServer
	 * also reads it when parsing the hardware info message.
	 */
	private static HardwareVersion hardwareVersion;
	private ToolVoltage toolVoltage;
	
	
	
	public HardwareHandler() { 
		hardwareHandlerInstanceId = hardwareHandlerInstanceCounter.incrementAndGet();
		DebugLog.log(this, "Constructor()", hardwareHandlerInstanceId);
	}


	private final String TAB1 = "\t";
	private final String TAB2 = "\t\t";


	/**
	 * Sentinel meaning "no sample yet": any value below -100 makes the next voltage reading seed
	 * the filter instead of producing a direction. clearGripDirection restores it.
	 */
	private double prevWeightedVoltage = -1000;
	private ObjectFactory<IORDialogCreator> orDiaglogCreatorFactory;
	

	/**
	 * Compared with the model id that the gripper reports in firmwareDoesNotMatchURCAP; a mismatch
	 * opens the gripper type dialog.
	 */
	private int orModelIdExpected;
	private ScriptProcessor scriptProcessor;
	/**
	 * Read only when a grip action asks for depth compensation.
	 */
	private String compWaitWriterScriptPath = "/scripts/comp_wait_writer.script";
	/**
	 * Used with encode_force_factor to scale force in calcExecuteCommandValue. The division is
	 * integer division, so remainders are dropped, and a zero divisor throws ArithmeticException.
	 */
	int encode_force_divide;
	int encode_force_factor;
	/**
	 * At most one handler is started, because startNewAnalogSafetyVoltageHandler returns early
	 * while this is non-null. The CONTROLLER_ON branch stops it and clears it when the controller
	 * stops being ready.
	 */
	private static AnalogSafetyVoltageHandler analogSafetyVoltageHandler;
	private ObjectFactory<AnalogSafetyVoltageHandler> analogSafetyVoltageHandlerFactory;
	private static Thread analogSafetyVoltageHandlerThread;
	
	/**
	 * Stop all threads
	 */
	@Override
	public void kill() throws InterruptedException{
		// Stops the server thread first. Its listener is closed before the interrupt because
		// ServerSocket.accept does not return on Thread.interrupt, only when the socket is closed.
		// The server thread is joined without a timeout. The gripper thread gets a 5 second join,
		// and then the LED is set gray.
		if (hwServerThread != null){
			System.out.println("stopping HW server"); 
			if (HWServer.listener != null){
				System.out.println("closing listener"); 
				try {
					HWServer.listener.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
			hwServerThread.interrupt();
			hwServerThread.join();
		}
		System.out.println("stopping gripper handler"); 
		if (gripperHandlerThread != null){
			gripperHandlerThread.interrupt();
			long start = System.currentTimeMillis();
			long timeout = 5000; //5 sec timeout
			gripperHandlerThread.join(timeout);
			long now = System.currentTimeMillis();
			// Timeout is judged by elapsed wall time, not by checking whether the thread is still
			// alive.
			if(now-start >= timeout){
				DebugLog.log(this,"gripperHandlerThread.join TIMED OUT\n*****" );
			}else{
				DebugLog.log(this,"No join timeout at gripperHandlerThread.join" );
			}
		}
		hardwareState.setStatusLED(LED.GRAY);
		DebugLog.log(this, "At end of kill()", hardwareHandlerInstanceId);
		}

	/**
	 * Reads tool IOs by position in the tool-filtered collection (0 analog, 2 and 3 digital), so
	 * the result depends on the order the API returns them. A reading of exactly 0.0 V counts as
	 * present. The gripper counts as absent only below 70 mV with both digital inputs low. For
	 * example, 0.05 V with both inputs low gives false, while 0.05 V with the input at index 3
	 * high gives true.
	 */
	private boolean gripperSeemsPresent() {
		//!!! this is robot dependly !!!
		AnalogIO toolAnalogIn2 = (AnalogIO)URCapAPIHolder.getInstance().getAPI().getIOs().getIOs( IOFilterFactory.toolFilter()).toArray()[0];
		DigitalIO toolIn8 = (DigitalIO)URCapAPIHolder.getInstance().getAPI().getIOs().getIOs( IOFilterFactory.toolFilter()).toArray()[2];
		DigitalIO toolIn9 = (DigitalIO)URCapAPIHolder.getInstance().getAPI().getIOs().getIOs( IOFilterFactory.toolFilter()).toArray()[3];
		double voltage = toolAnalogIn2.getValue();
		if (voltage == 0.0){
			//probably at controller off
			return true;
		}
		if( voltage<0.070 && !toolIn9.getValue() && !toolIn8.getValue()){ //70mV
			return false;
		}else{
			return true;
		}
	}
	private static float masterPayload = 0;
	private static float slavePayload = 0;
	/**
	 * Stores the payload in the slave or master static field depending on the flag; both fields
	 * are shared by all instances.
	 */
	public void setPaylod(float payload, boolean slave){
		if(slave){
			slavePayload = payload;
		}else{
			masterPayload = payload;
		}
	}
	/**
	 * Refreshed from gripperListen only on the gripper thread's READY pass while the controller is
	 * not in CONTROLLER_READY.
	 */
	private boolean masterGripDetected = false;
	private boolean slaveGripDetected = false;
	private static GripperHandler gripperHandler;
	private static Thread gripperHandlerThread; 
	private static HWServer hwServerObject;
	private static Thread hwServerThread;
	private static HardwareState hardwareState;
	
	
	public LED getStatusLED() {
		return hardwareState.statusLED;
	}

	/**
	 * Packs a command into one int: width times 4, plus force scaled by (force / divide) * 4 *
	 * factor, plus 16384 for the slave, plus 32768 when manual is set. For example, width 100,
	 * force 40, divide 2, factor 1, slave true and manual false give 400 + 80 + 16384 = 16864.
	 */
	private int calcExecuteCommandValue(int width, int force, boolean slave, boolean manual) {
    	int returnValue=  0;
    	int executeCmdValue = 0;
    	if(manual){
    		executeCmdValue = 1;
    	}
    	System.out.println("width: "+width);
    	System.out.println("force: "+force);
		returnValue  += width*4;
		
		System.out.println(returnValue);
        returnValue  += ((force/encode_force_divide)*4)*encode_force_factor;
        System.out.println(returnValue);
        if(slave)  returnValue  += 16384;
        returnValue  += executeCmdValue*32768;
        System.out.println(returnValue);
		return returnValue;

	}

	public GripperStatus getGripperStatus() {
		return hardwareState.gripperStatus;
	}

	/**
	 * The digital tool input at position 3 is high while the gripper is idle; the handler treats
	 * it going low as busy.
	 */
	private boolean rgReady() {
		DigitalIO toolIn9 = (DigitalIO)URCapAPIHolder.getInstance().getAPI().getIOs().getIOs( IOFilterFactory.toolFilter()).toArray()[3];
		return toolIn9.getValue();
	}

	/**
	 * Drives the tool output at position 4 high, which the handler uses to abort a running gripper
	 * move.
	 */
	private void stopRG() {
			DigitalIO toolOut8 = (DigitalIO)URCapAPIHolder.getInstance().getAPI().getIOs().getIOs( IOFilterFactory.toolFilter()).toArray()[4];
			toolOut8.setValue(true);
	}

	/**
	 * Inner, non-static class, so it reads and writes the enclosing handler's command fields
	 * (width, force, action_flag, stop_flag) as well as the static shared state.
	 */
	private class GripperHandler implements Runnable {
		
		/**
		 * Cleared by any interrupt, a failed init or a lost gripper, which ends the main loop and
		 * skips straight to power-off.
		 */
		private boolean running=true;
		private int ghInstanceId=ghInstanceCounter.incrementAndGet();
		
		public GripperHandler() {
			DebugLog.log(this, "Constructed instance #", ghInstanceId);
		}

		/**
		 * Weight of the newest sample in the exponential filter: new = 0.6 * previous + 0.4 *
		 * sample.
		 */
		private static final double VOLTAGE_WEIGHT = 0.4;

		private double voltWeighted;
		/**
		 * Tracks the busy edge so that the min/max voltage differences are reset once at the start
		 * of each move.
		 */
		private boolean prevBusy;
		private double maxVoltageDiff;
		private double minVoltageDiff;
			
		/**
		 * Synchronized, so the wait(49) at the bottom of the loop releases the monitor. That lets
		 * gripper_action, which synchronizes on this object, notify and wake the loop early. While
		 * this method runs outside wait, gripper_action blocks on the monitor.
		 */
		public synchronized void run() {
			// Init is repeated while the server recorded CONTROLLER_INTERRUP_ERROR, which it sets
			// when the status stream closes without a final message.
			do{
				IORInstallationNodeContribution orInstallationNodeContribution = currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution();
				hardwareState.gripDirection=GripDirection.NOT_AVAILABLE;
				//create and start HW server
				try {
					// Reads the static field into a local first, so a concurrent reassignment
					// cannot change the thread being interrupted and joined.
					Thread hwSrvThrObj=hwServerThread;
					if(hwSrvThrObj!=null){
						hwSrvThrObj.interrupt();
						hwSrvThrObj.join(15250);
					}
					// A fresh server is started before programGripperStartup, so the localhost
					// listener is already open when the startup script is sent.
					hwServerObject = new HWServer();
					hwServerThread = new Thread(hwServerObject);
					hwServerThread.start();
				} catch (InterruptedException e) {
					System.out.println(" HW server was interrupted:");
					e.printStackTrace();
					running=false;
					Thread.currentThread().interrupt();
				} 
				
				hardwareState.gripperStatus = GripperStatus.GRIPPER_INIT;
				
				//switch off rg for minimum 2 second
				toolVoltage.powerGripperOFF();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					System.out.println("gripper init OFF time was interrupted:");
					e.printStackTrace();
					running=false;
					Thread.currentThread().interrupt();
				}
				System.out.println("gripper 2sec off ended "+System.currentTimeMillis()+ " hash: "+this.hashCode());
				
				//program init program on controller
				programGripperStartup();
				System.out.println("init controller program send "+System.currentTimeMillis()+ " hash: "+this.hashCode());
				
				
				//check if TCP string should be configured
				if(  orInstallationNodeContribution.getRGSettings().isSetTCPStart() ){
					IORInstallationNodeContribution contribution=URCapAPIHolder.getInstance().getAPI().getInstallationNode(IORInstallationNodeContribution.class);
					ArrayList<String> writerList = contribution.printTCPString(false,orInstallationNodeContribution.getRGSettings());
					sendRobotProgram.secondaryProgram(writerList);
				}
				
				
				//wait for init status 	
				System.out.println("tcp sring send "+System.currentTimeMillis()+ " hash: "+this.hashCode());
				try {
					Thread hwSrvThrObj=hwServerThread;
					if(hwSrvThrObj==null){
						DebugLog.log(this,"hwServerThread==null", ghInstanceId);
					}else{
						// The join waits up to 14.25 s for the server to finish reading statuses.
						// The LED and error it leaves in hardwareState then decide the outcome. On
						// interrupt, error is set to NONE so that the do-while exits.
						hwSrvThrObj.interrupt();
						hwSrvThrObj.join(14250);
						System.out.println("HW server joined "+System.currentTimeMillis()+ " hash: "+this.hashCode());
					}
				} catch (InterruptedException e) {
					System.out.println("gripper handler interrupted before init");
					Thread.currentThread().interrupt();
					hardwareState.error = ERROR.NONE ;
					running=false;
					
				} 
			}while(hardwareState.error == ERROR.CONTROLLER_INTERRUP_ERROR);//repeat while the controller program was interrupted
										
			//finalize init
			try {
				Thread.sleep(64);
			} catch (InterruptedException e) {
				running=false;
				Thread.currentThread().interrupt();
			}
			//check gripper status
			if(LED.GREEN == hardwareState.statusLED){
				hardwareState.gripperStatus = GripperStatus.GRIPPER_READY;
				//now see if the gripper type is correctly defined in the OnRobot installation
				if(firmwareDoesNotMatchURCAP()){
					new Thread() {
						@Override
						public void run() {
							IORDialogCreator dialog = orDiaglogCreatorFactory.getObject();
							dialog.createGripperTypeDialog();
						};
					}.start();
				}else if(firmwareVersionTooLow()){
					new Thread() {
						@Override
						public void run() {
							IORDialogCreator dialog = orDiaglogCreatorFactory.getObject();
							dialog.createFirmwareDialog();
						};
					}.start();
				}else if(currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().getLastAddedRGNode() != null){
					//check if the trigger hight is out of tcp range
					currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().getLastAddedRGNode().trigIsDefined();	
				}
			}else{
				// Failed init sets running false, so the main loop is skipped and the method goes
				// directly to the power-off step.
				System.out.println("gripper init failed "+ System.currentTimeMillis()+ " hash: "+this.hashCode());
				//error
				hardwareState.gripperStatus = GripperStatus.GRIPPER_OFF;
				running=false;
			}
			
			DebugLog.log(this, "gripper handler started", ghInstanceId);
			while(running){
				switch (hardwareState.gripperStatus) {
				case GRIPPER_READY:
					hardwareState.statusLED = LED.GREEN;
					// action_flag is set by gripper_action after the command fields are stored.
					// The script is sent, then the ready input is polled every 8 ms until it
					// drops. If it never drops, the loop breaks after 127 sleeps (about 1 s) and
					// prints a wait time of 1008 ms.
					if (action_flag) { 
						hardwareState.statusLED = LED.ORANGE;
						hardwareState.gripperStatus  = GripperStatus.GRIPPER_BUSY;
						int dataValue = calcExecuteCommandValue(width,force,slave, interrupt_able);
						programGripperAction(dataValue,depthCompensate);
						int timeout = 0;
						while(rgReady()){
							try {
								Thread.sleep(8);
							} catch (InterruptedException e) {
								running=false;
								Thread.currentThread().interrupt();
							}
							if (timeout>125) {
								System.out.println("Controller timeout");
								break;
							}else timeout++;
						}
						System.out.println("wait time:"+timeout*8);
					} else {
						// The ready input dropping without a pending command also switches to
						// BUSY, so the stop and ready handling below applies to it.
						if (!rgReady()) {
							hardwareState.statusLED = LED.ORANGE;
							hardwareState.gripperStatus = GripperStatus.GRIPPER_BUSY;
						}
							
						// Both branches restore output mode defaults and gripper power; only the
						// branch for a controller that is not in CONTROLLER_READY also runs grip
						// detection.
						if (ControllerStatus.CONTROLLER_READY == hardwareState.controllerStatus) {
							// controller ready: only restore tool output modes and gripper power
							toolConnectorControl.setToolOutputModeDefaults();
							toolVoltage.powerGripperON();
						} else {
							// otherwise also run the grip detection
							toolConnectorControl.setToolOutputModeDefaults();
							toolVoltage.powerGripperON();
							gripperListen.gripDetect();
							masterGripDetected = gripperListen.getMasterGrip();
							slaveGripDetected = gripperListen.getSlaveGrip(); 
							
						}
					}
					break;
				case GRIPPER_BUSY:
					// Leaves BUSY when the gripper reports ready or a stop was requested, and
					// clears both flags. The orange assignment after this block also runs on that
					// transition; the next READY pass sets the LED green again.
					if (rgReady() || stop_flag) {
						if (stop_flag)
							stopRG();
						action_flag = false; 
						stop_flag = false;
						hardwareState.statusLED = LED.GREEN;
						hardwareState.gripperStatus = GripperStatus.GRIPPER_READY;
					}
					hardwareState.statusLED = LED.ORANGE;
					break;
				default:
					break;
				}
				// A single negative reading triggers five more checks 50 ms apart. The gripper is
				// declared lost only if all five are negative. It is then set OFF, the handler
				// loop ends, and the robot is stopped through the dashboard.
				if(!gripperSeemsPresent()){
					//check 5 times in 250ms
					boolean gripperPresent = false;
					for(int i=0;i<5;i++){
						gripperPresent = gripperPresent || gripperSeemsPresent();
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							running=false;
							Thread.currentThread().interrupt();
						}
					}
					DebugLog.log(this, "gripperPresent="+gripperPresent, ghInstanceId);
					if(false == gripperPresent){
						hardwareState.gripperStatus = GripperStatus.GRIPPER_OFF;
						hardwareState.statusLED = LED.GRAY;
						running = false;
						IORInstallationNodeContribution orInstallationNodeContribution = currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution();
						if(orInstallationNodeContribution.getLastAddedRGNode() != null){
							orInstallationNodeContribution.getLastAddedRGNode().trigIsDefined();
						}
						//also STOP the robot
						try {
							haltRobot();
						} catch (InterruptedException e) {
							running=false;
							Thread.currentThread().interrupt();
						}
						System.out.println("gripper handler lost connection detected");
					}
				}else{
					//it is checked that the gripper is present
					//get analog input feedback from gripper
					AnalogIO toolAnalogIn2 = (AnalogIO)URCapAPIHolder.getInstance().getAPI().getIOs().getIOs( IOFilterFactory.toolFilter()).toArray()[0];
					double voltage = toolAnalogIn2.getValue();
					//make sure there is not position jump position when busy
					if( prevBusy == false && !rgReady() ){
						prevBusy = true;
						minVoltageDiff = 0;
						maxVoltageDiff = 0;
					} else if( prevBusy == true && rgReady() ) {
						prevBusy = false;
					}
					//get differential voltage
					if( prevWeightedVoltage < -100 ){
						prevWeightedVoltage = voltage;
					} else {
						// The direction comes from whichever extreme difference is larger in
						// magnitude since the move started. Example: previous 2.0 V, sample 3.0 V
						// gives 2.4, a difference of +0.4, max 0.4, min 0, so minMaxDiff is -0.4
						// and the direction is TOWARDS_OPEN.
						voltWeighted = (1-VOLTAGE_WEIGHT)*prevWeightedVoltage + VOLTAGE_WEIGHT * voltage;
						double voltageDiff = voltWeighted - prevWeightedVoltage;
						minVoltageDiff = Math.min(minVoltageDiff, voltageDiff);
						maxVoltageDiff = Math.max(maxVoltageDiff, voltageDiff);				
						double minMaxDiff = -minVoltageDiff-maxVoltageDiff;
						
						GripDirection dir = GripDirection.NOT_AVAILABLE;
						if(minMaxDiff>0){
							dir=GripDirection.TOWARDS_CLOSE;
						}else if (minMaxDiff<0){
							dir=GripDirection.TOWARDS_OPEN;
						}
						hardwareState.gripDirection=dir;
						
						prevWeightedVoltage = voltWeighted;
					}
				}
				try {
					// Releases the monitor for up to 49 ms; a notify from gripper_action ends the
					// wait early.
					wait(49);
				} catch (InterruptedException e) {
					running=false;
				}
			}
			//switch off gripper power (if NOT interrupted by the controller)
			if( ControllerStatus.CONTROLLER_OFF != hardwareState.controllerStatus){
				toolVoltage.powerGripperOFF();
				System.out.println("GripperHandler: gripper powered off");
			}
			DebugLog.log(this, "gripper handler ended", ghInstanceId);
			ghInstanceCounter.decrementAndGet();
		}
	}

	/**
	 * Static nested class. Its socket and listener are static, so kill and every new instance act
	 * on the same listener.
	 */
	private static class HWServer implements Runnable {
		private static Socket socket;
		private static ServerSocket listener;
		private DataInputStream input;
		private GripperInitStatus initstatus = GripperInitStatus.OFF;
		private int hwServerInstanceId = hwServerInstanceCounter.incrementAndGet();
		
		public HWServer() {
			DebugLog.log(this,"Instantiated HWServer", hwServerInstanceId);
		}

		public void run() {
			DebugLog.log(this, "HWServer run() #", hwServerInstanceId);
	        try {
	            //only accept connections from the local machine
	        	InetAddress addr = InetAddress.getByName("127.0.0.1");
		        // Port 55321 with a backlog of 1. Any listener and socket left from an earlier run
		        // are closed before rebinding, and close errors are only logged.
		        if(listener==null){
		        	listener=new ServerSocket(55321,1, addr);
		        }else{
		        	try {
						listener.close();
					} catch (IOException e) {
						System.out.println("Closing listener "+e);
					}
		        	try {
						if (socket != null) socket.close(); // null while no client ever connected
					} catch (IOException e) {
						System.out.println("Closing socket "+e);
					}
		        	listener=new ServerSocket(55321,1, addr);
		        }
		        System.out.println("HW listening for client ");
		        input = null;
	            // Accepts one client and then closes the listener, so each run serves exactly one
	            // connection. The 14.75 s read timeout makes a stalled read throw an IOException,
	            // which readRGInitStatus turns into DONE.
	            socket = listener.accept();
	            listener.close();
	            socket.setSoTimeout(14750);
	            System.out.println("HW accepting client");
	            input = new DataInputStream(socket.getInputStream());
	            // Reads statuses until DONE. READY falls through into default without effect. A
	            // null result marks a controller interruption and forces DONE, so the gripper
	            // thread repeats init.
	            do{
	            	initstatus = readRGInitStatus();
	            	if ( initstatus != null ){
		            	switch(initstatus){
			            	case OFF :
								hardwareState.error = ERROR.NO_RESPONSE;
			            		hardwareState.statusLED = LED.GRAY;
			            		break;
			            	case NO_CONNECTION :
								hardwareState.error = ERROR.NO_CONNECTION;
								hardwareState.statusLED = LED.GRAY;
			            		break;
			            	case POWER_UP :
								hardwareState.statusLED = LED.RED;
			            		break;
			            	case READY : 
								hardwareState.error = ERROR.NONE ;
								hardwareState.statusLED = LED.GREEN;
			            	default : break;
		            	}
		            	System.out.println(initstatus.toString()+" "+System.currentTimeMillis()+ " hash: "+this.hashCode());
	            	}else{//status==null
	            		System.out.println("status read interrupted "+System.currentTimeMillis()+  " hash: "+this.hashCode());
	            		hardwareState.error = ERROR.CONTROLLER_INTERRUP_ERROR; //we assume that the program is interrupted
						hardwareState.statusLED = LED.GRAY;
	            		initstatus=GripperInitStatus.DONE;
	            	}
	            }while(initstatus!=GripperInitStatus.DONE);
	            input.close();
	            socket.close();
	        }catch (IOException e){
	            System.out.println("On Robot HW server failed to start:");
	            e.printStackTrace();
	        }
	        DebugLog.log(this, "HWServer run() ended #", hwServerInstanceId);
	        hwServerInstanceCounter.decrementAndGet();	
	    }
		
		/**
		 * Takes one read of up to 1000 bytes as the whole message, decoded with the platform
		 * default charset. Only exact matches map to statuses; any other text returns DONE, and
		 * text longer than 27 characters is first parsed as hardware info. A read error returns
		 * DONE, while end of stream returns null.
		 */
		private synchronized GripperInitStatus readRGInitStatus(){
			
	        byte[] messageByte = new byte[1000];
	        int bytesRead = 0;
	        String messageString = "";
	        
	        if(input==null){
	        	System.out.println("input stream == null");
	        	try {
	        		Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
	        	return null;
	        }
	        
	        try {
				bytesRead = input.read(messageByte);
			} catch (IOException e) {
				System.out.println("IOException");
				System.out.println(e.toString());
				return GripperInitStatus.DONE;
			}
	        
	        if (bytesRead < 0) {
	        	System.out.println("Controller seems to be cut off !!");
	        	return null;
	        }
	        messageString += new String(messageByte, 0, bytesRead);
	        System.out.println("Status message: " + messageString);
	        if(messageString.equals("OFF") ){
	        	return GripperInitStatus.OFF;
	        }else if(messageString.equals("POWER_UP") ){
	        		return GripperInitStatus.POWER_UP;
	        	}else if(messageString.equals("READY") ){
	        			return GripperInitStatus.READY;
	        		}else if(messageString.equals("NO_CONNECTION") ){
	        				return GripperInitStatus.NO_CONNECTION;
	        			}else{
	        				if(messageString.length()>27)  hardwareVersion.readHWInfo(messageString);
	        				return GripperInitStatus.DONE;
	        			}
		}
		
	}

	/** 
	 * Last seen statuses, used in the run method below to detect status changes.
	 */
	private volatile static GripperStatus lastGripperStatus = GripperStatus.GRIPPER_OFF;
	/**
	 * Updated at the end of each pass of the controller loop.
	 */
	private static ControllerStatus lastControllerStatus = ControllerStatus.CONTROLLER_OFF;
	/**
	 * The command fields below are written by gripper_action on the caller's thread and read by
	 * the gripper thread once action_flag is seen.
	 */
	private int width;
	private int force;
	private boolean slave;
	private boolean interrupt_able;
	private boolean depthCompensate;
	private boolean action_flag = false;
	
	public boolean isAction_flag() {
		return action_flag;
	}
	
	/**
	 * Set by stop_gripper_action; read and cleared by the gripper thread in its BUSY case.
	 */
	private boolean stop_flag = false;
	
	/**
	 * Wraps primary.script in a def prog(): ... end block and writes it over the controller socket
	 * as one program.
	 */
	private void programGripperStartup(){
		StringBuilder sb = new StringBuilder();  
		sb.append	("def prog():\n");
		scriptProcessor.readScriptToStringBuilder("/scripts/primary.script",true, true,sb);
		sb.append("end\n");
		
		controllerSocket.writeBytes(sb.toString());
	}

	/**
	 * Builds one program: the tool output mode commands, the cmd_writer script, then a call of bit
	 * with the encoded value. With depth compensation it adds a servoj loop body, an optional lag
	 * warning and an optional soft stop. The whole text is sent over the controller socket.
	 */
	private void programGripperAction(int code, boolean depthCompensate){
		StringBuilder sb = new StringBuilder();  
		sb.append	("def prog():\n");
		//apply the tool output mode settings first
		List<String> outputModesSetting = toolConnectorControl.getToolOutputModesScriptList();
		for(String cmd : outputModesSetting){
			sb.append(TAB1).append(cmd).append("\n");
		}
		scriptProcessor.readScriptToStringBuilder("/scripts/cmd_writer.script",false, true,sb);
		sb.append(TAB1).append("bit(").append(code).append(")\n");		
		IORInstallationNodeContribution orInstallationNodeContribution = currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution();
		if(depthCompensate){
			scriptProcessor.readScriptToStringBuilder(compWaitWriterScriptPath,true, true,sb);
			// These TAB2 lines form the body of a block that the TAB1 end below closes; servoj
			// gets time 0.008 plus the configured lookahead time and gain.
			sb.append(TAB2).append("servoj(get_inverse_kin(target_pose),0,0,0.008,")
			.append(orInstallationNodeContribution.getRGSettings().getCompLookaheadTime())
			.append(",")
			.append(orInstallationNodeContribution.getRGSettings().getCompGain())
			.append(")\n");
			if(orInstallationNodeContribution.getRGSettings().isCompLagWarning()){
				// Shows a non-blocking warning popup while the distance between the target and the
				// actual pose exceeds the configured threshold.
				sb.append(TAB2).append("if point_dist(target_pose, get_forward_kin()) > ")
				.append(orInstallationNodeContribution.getRGSettings().getCompLagThr())
				.append(":\n");
				sb.append(TAB2).append("popup(\"Lower grasping force or max width\"")
				.append(",title=\"RG-lag threshold exceeded\", warning=False, error=False, blocking=False)\n");
				sb.append(TAB2).append("end\n");
			}
			sb.append(TAB1).append("end\n");
			// The soft stop keeps servoing to the target until the TCP speed norm falls to 0.001
			// or below.
			if(orInstallationNodeContribution.getRGSettings().isCompSoftStop()){
				sb.append(TAB1).append("nspeed = norm(get_actual_tcp_speed())\n");
				sb.append(TAB1).append("while nspeed > 0.001:\n");
				sb.append(TAB2).append("servoj(get_inverse_kin(target_pose),0,0,0.008,")
				.append(orInstallationNodeContribution.getRGSettings().getCompLookaheadTime())
				.append(",")
				.append(orInstallationNodeContribution.getRGSettings().getCompGain())
				.append(")\n");
				sb.append(TAB2).append("nspeed = norm(get_actual_tcp_speed())\n");			
				sb.append(TAB1).append("end\n");			
			}
		}
		sb.append("end\n");
		
		controllerSocket.writeBytes(sb.toString());
	}
	

	/**
	 * Sends the dashboard stop command; it is used when the gripper is lost.
	 */
	@Override
	public void haltRobot() throws InterruptedException{
		dashSocket.writeDash("stop\n");
	}

	/**
	 * Rejects the command unless both the gripper and the controller are READY. The parameters are
	 * stored before action_flag is set, and the notify only wakes the handler once it is inside
	 * its wait. Returns true when the command was queued, not when it finished.
	 */
	@Override
	public boolean gripper_action(int width, int force, boolean slave, boolean interrupt_able, boolean depthCompensate) {
		System.out.println("gripper action");
        if(GripperStatus.GRIPPER_READY != hardwareState.gripperStatus) return false;
        if(ControllerStatus.CONTROLLER_READY != hardwareState.controllerStatus) return false;
		this.width=width;
		this.force=force;
		this.slave=slave;
		this.depthCompensate=depthCompensate;
		this.interrupt_able=interrupt_able;
		action_flag=true;
		synchronized (gripperHandler) {
			gripperHandler.notify();	
		}
		return true;
	}

	@Override
	public boolean stop_gripper_action() {
		if(GripperStatus.GRIPPER_BUSY != hardwareState.gripperStatus){
			System.out.println("gripper status: "+hardwareState.gripperStatus.toString());
			return false;
		}
		stop_flag = true;
		try {
			gripperHandler.notify();
		} catch (IllegalMonitorStateException e) {
		}
		return true;
	}
	

	/**
	 * Main thread: tracks the controller and gripper state.
	 */
	@Override
	public void run() {
		DebugLog.log(this, "HardwareHandler.run started ", hardwareHandlerInstanceId);		
		boolean running = true; 
		try {
			controllerSockets.connect();
		} catch (InterruptedException e) {
			running=false;
			Thread.currentThread().interrupt();
			System.out.println("CONNECTING WAS INTERRUPTED: ");
		}
		
		System.out.println("Connecting is done  "+hardwareState.controllerStatus.toString());
		System.out.println("HW SERVER: "+hwServerThread);
		hardwareState.controllerStatus  = ControllerStatus.CONTROLLER_OFF;
		
		while(running){
			switch(hardwareState.controllerStatus){
			case CONTROLLER_OFF:
				hardwareState.statusLED = LED.GRAY;
				try {
					// On reaching ON, the gripper gets low power and the tool connector is
					// switched to analog mode with default output modes.
					if(dashCommand.controllerReady()){
						  hardwareState.controllerStatus  = ControllerStatus.CONTROLLER_ON;
						  toolVoltage.powerGripperLow();
							toolConnectorControl.setAnalogToolConnector();
							toolConnectorControl.setToolOutputModeDefaults();
					}
				} catch (InterruptedException e) {
					running=false;
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					System.out.println("Case CONTROLLER_OFF: exception=..."+e);
					e.printStackTrace();
				}
				break;
			case CONTROLLER_READY:
				switch(hardwareState.gripperStatus){
						case GRIPPER_INIT : break;
						case GRIPPER_READY : break;
						// Checks presence at low power after 100 ms. A present gripper starts the
						// safety handler and, when no gripper handler exists, a new handler thread
						// at priority (10 + 5) / 2 = 7, followed by a 14 s wait for init. A
						// non-null handler is cleared, so the next pass creates a new one.
						case GRIPPER_OFF:
							toolVoltage.powerGripperLow();
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								running=false;
								Thread.currentThread().interrupt();
							}
							if(true == gripperSeemsPresent()){
								System.out.println("gripper seems present");
								startNewAnalogSafetyVoltageHandler();
								if(gripperHandler == null){
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										running=false;
										Thread.currentThread().interrupt();
									}
									gripperHandler = new GripperHandler();
									gripperHandlerThread = new Thread(gripperHandler);
									gripperHandlerThread.setPriority((Thread.MAX_PRIORITY + Thread.NORM_PRIORITY) / 2);
									gripperHandlerThread.start();
									System.out.println("gripper reconnect !!");
									//give the gripper handler time to initialise
									try {
										Thread.sleep(14000);
									} catch (InterruptedException e) {
										running=false;
										Thread.currentThread().interrupt();
									}
								}else{
									
									gripperHandler=null;
								}
							}else{
								gripperHandler = null;
								toolVoltage.powerGripperOFF();
								try {
									Thread.sleep(800);
								} catch (InterruptedException e) {
									running=false;
									Thread.currentThread().interrupt();
								}
								//FALLTHRU to CASE GRIPPER_BUSY is intentional!!!
							}
						case GRIPPER_BUSY : 
					}
				try {
					// A controller that is no longer ready tears down both helper threads with 5
					// second joins and lowers gripper power. Unlike the CONTROLLER_ON branch, this
					// one leaves the analog safety handler running.
					if( false == dashCommand.controllerReady() ){
					    System.out.println("Controller not ready");
						hardwareState.controllerStatus = ControllerStatus.CONTROLLER_OFF ;
						hardwareState.gripperStatus = GripperStatus.GRIPPER_OFF;
						toolVoltage.powerGripperLow();
						//interrupt and join the handlers
						gripperHandlerThread.interrupt();
						gripperHandlerThread.join(5000);
						gripperHandler = null;
						gripperHandlerThread = null;
						hwServerThread.interrupt();
						hwServerThread.join(5000);
						hwServerThread = null;
						}
				} catch (InterruptedException e) {
					DebugLog.log(this, "Got InterruptedException", hardwareHandlerInstanceId);
					running=false;
					Thread.currentThread().interrupt();
				}catch (Exception e) {
					DebugLog.log(this, "condition: controller not Ready. exception=..."+e, hardwareHandlerInstanceId);
					e.printStackTrace();
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					running=false;
					Thread.currentThread().interrupt();
				}
				try {
					// A running program sends the state back to ON, where it stays until the
					// dashboard reports that no program runs.
					if( false == dashCommand.controllerNotRunning() ){
						hardwareState.controllerStatus = ControllerStatus.CONTROLLER_ON;
					}
				} catch (InterruptedException e) {
					running=false;
					Thread.currentThread().interrupt();
				}
				break;
			case CONTROLLER_ON:
				try {
					// Leaving ON for READY drives the stop output, unless a grip action is
					// pending, so no gripper move carries over.
					if(dashCommand.controllerNotRunning()){
						if (!isAction_flag()) {
							stopRG();
						}
						hardwareState.controllerStatus = ControllerStatus.CONTROLLER_READY ;
					}
				} catch (InterruptedException e) {
					running=false;
					Thread.currentThread().interrupt();
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					running=false;
					Thread.currentThread().interrupt();
				}
			try {
				if( false == dashCommand.controllerReady() ){
						hardwareState.controllerStatus = ControllerStatus.CONTROLLER_OFF ;
						hardwareState.gripperStatus = GripperStatus.GRIPPER_OFF;
						//lower gripper power
						toolVoltage.powerGripperLow();
						//interrupt and join the 2 handlers
						gripperHandlerThread.interrupt();
						gripperHandlerThread.join(5000);
						gripperHandler = null;
						gripperHandlerThread = null;
						hwServerThread.interrupt();
						hwServerThread.join(5000);
						hwServerThread = null;
						// The safety handler is stopped and cleared, so
						// startNewAnalogSafetyVoltageHandler starts a fresh one when the gripper
						// is seen again.
						analogSafetyVoltageHandler.setRunning(false);
						analogSafetyVoltageHandler = null; // a new one is started when the gripper is seen again
				}
			} catch (InterruptedException e) {
				DebugLog.log(this, "Got InterruptedException", hardwareHandlerInstanceId);
				running=false;
				Thread.currentThread().interrupt();
			}catch (Exception e) {
				System.out.println("Case CONTROLLER_ON: exception=..."+e);
				e.printStackTrace();
			}
			break;
			default:
				break;
			}
			
			if (!hardwareState.controllerStatus.equals(lastControllerStatus)) {
			}
			if (!hardwareState.gripperStatus.equals(lastGripperStatus)) {
			}
			// Saved each pass, so the next pass can compare against the previous statuses.
			lastGripperStatus = hardwareState.gripperStatus;
			lastControllerStatus = hardwareState.controllerStatus;
			
			
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				running=false;
			}
		}
		System.out.println("HardwareHandler: thread is terminated, hardwareHandlerInstanceId="+hardwareHandlerInstanceId+",hash="+System.identityHashCode(this)+", hardwareHandlerInstanceCounter="+hardwareHandlerInstanceCounter);
		// On exit the gripper thread gets up to 6 s to stop, and the statuses are set to INIT and
		// OFF; the server thread is not joined here.
		hardwareHandlerInstanceCounter.decrementAndGet();
		if (gripperHandlerThread != null){
			gripperHandlerThread.interrupt();
			try {
				gripperHandlerThread.join(6000);
			} catch (InterruptedException e) {
				System.out.println("gripper Interrupted before joined");
			}
			System.out.println("gripperHandlerThread.isAlive"+"="+gripperHandlerThread.isAlive());
		}
		hardwareState.controllerStatus = ControllerStatus.CONTROLLER_INIT;
		hardwareState.gripperStatus = GripperStatus.GRIPPER_OFF;
	}

	/**
	 * Returns without action while a handler exists, so repeated presence checks start at most
	 * one.
	 */
	private void startNewAnalogSafetyVoltageHandler() {
		if(analogSafetyVoltageHandler!=null){
			return;	
		}
		System.out.println("Starting analogSafetyVoltageHandler");

		analogSafetyVoltageHandler = analogSafetyVoltageHandlerFactory.getObject();
		analogSafetyVoltageHandlerThread = new Thread(analogSafetyVoltageHandler);
		analogSafetyVoltageHandlerThread.start();
		
	}

	/**
	 * Only platform 1 models are checked: hardware version times 10 plus major firmware must reach
	 * 15. For example, hardware 1 with firmware 4 gives 14, which is too low, while firmware 5
	 * gives 15, which passes.
	 */
	private boolean firmwareVersionTooLow() {
		if(hardwareVersion.getModelId().isPlatform1()){
			return (hardwareVersion.getVersionHW()*10+hardwareVersion.getFWVersionMajor()) < 15;
		}else{
			return false;
		}
	}

	/**
	 * Compares only the model id that the gripper reported during init; the version fields are not
	 * involved.
	 */
	private boolean firmwareDoesNotMatchURCAP() {
		// we let the Model number do all the work .... 
		return hardwareVersion.getOnrobotModelIdNumber() != orModelIdExpected;
	}

	public ControllerStatus getControllerStatus() {
		return hardwareState.controllerStatus;
	}
	
	public GripDirection getGripDirection() {
		return hardwareState.gripDirection;
	}

	/**
	 * Restores the sentinel so the next sample reseeds the filter. The min/max differences are
	 * reset only at the start of the next busy phase.
	 */
	@Override
	public void clearGripDirection() {
		prevWeightedVoltage=-1000;
		hardwareState.gripDirection = GripDirection.NOT_AVAILABLE;
	}

	public void setRgSettings(IRGSettings rgSettings) {
		this.rgSettings = rgSettings;
	}

	public void setCurrentORInstallationNodeContributionHolder(
			CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder) {
		this.currentORInstallationNodeContributionHolder = currentORInstallationNodeContributionHolder;
	}

	public void setOrDiaglogCreatorFactory(ObjectFactory<IORDialogCreator> orDiaglogCreatorFactory) {
		this.orDiaglogCreatorFactory = orDiaglogCreatorFactory;
	}

	public void setGripperListen(IGripperListen gripperListen) {
		this.gripperListen = gripperListen;
	}
	public void setEncode_force_divide(int encode_force_divide) {
		this.encode_force_divide = encode_force_divide;
	}

	public void setEncode_force_factor(int encode_force_factor) {
		this.encode_force_factor = encode_force_factor;
	}

	public void setOrModelIdExpected(int orModelIdExpected) {
		this.orModelIdExpected = orModelIdExpected;
	}

	public void setScriptProcessor(ScriptProcessor scriptProcessor) {
		this.scriptProcessor = scriptProcessor;
	}

	public void setAnalogSafetyVoltageHandlerFactory(
			ObjectFactory<AnalogSafetyVoltageHandler> analogSafetyVoltageHandlerFactory) {
		this.analogSafetyVoltageHandlerFactory = analogSafetyVoltageHandlerFactory;
	}

	public void setSendRobotProgram(SendRobotProgram sendRobotProgram) {
		this.sendRobotProgram = sendRobotProgram;
	}

	public void setToolVoltage(ToolVoltage toolVoltage) {
		this.toolVoltage = toolVoltage;
	}

	public void setControllerSockets(IControllerSockets controllerSockets) {
		this.controllerSockets = controllerSockets;
	}

	/**
	 * Writes a static field, so the state is shared by every instance, the gripper thread and the
	 * server thread.
	 */
	public void setHardwareState(HardwareState hardwareState) {
		HardwareHandler.hardwareState = hardwareState;
	}

	public void setToolConnectorControl(ToolConnectorControl toolConnectorControl) {
		this.toolConnectorControl = toolConnectorControl;
	}

	/**
	 * Writes a static field that the server thread reads while parsing the hardware info message.
	 */
	public void setHardwareVersion(HardwareVersion hardwareVersion) {
		HardwareHandler.hardwareVersion = hardwareVersion;
	}

	public void setControllerSocket(IControllerSocket controllerSocket) {
		this.controllerSocket = controllerSocket;
	}

	public void setDashSocket(IDashSocket dashSocket) {
		this.dashSocket = dashSocket;
	}

	public void setDashCommand(IDashCommand dashCommand) {
		this.dashCommand = dashCommand;
	}
	
}
