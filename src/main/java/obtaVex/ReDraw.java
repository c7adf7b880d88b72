/*
 * Runs a background loop that polls the gripper about every 100 ms while the animation is on. Each
 * pass selects the grip flag for the slave or master view and picks a block animation from the
 * grip direction. It also updates the width label and save button on the Swing event thread. While
 * the program node is undefined, the pass posts a gripper status popup over the dashboard socket.
 * The popup is closed when the node becomes defined or the loop ends. The loop writes gripDetected
 * and currentWidth for the getters. All setters must be called before animate.
 */
package obtaVex;

import com.valrovio.model.controlbox.URSoftware;
import com.ur.urcap.onrobot.impl.CurrentORInstallationNodeContributionHolder;
import com.ur.urcap.onrobot.impl.IORInstallationNodeContribution;
import com.ur.urcap.onrobot.impl.IORProgramNodeContribution;
import com.ur.urcap.onrobot.impl.IRGSettings;
import com.ur.urcap.onrobot.impl.animation.IWidthAnimation;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;
import com.ur.urcap.onrobot.impl.swing.SwingProgramNodeGUIHolder;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.mutable.MutableBoolean;

import ixvaTec.GripDirection;
import ixvaTec.GripperStatus;
import ixvaTec.IDashCommand;
import ixvaTec.IDashSocket;
import ixvaTec.IGripperStatusText;
import ixvaTec.IHardwareHandler;

public class ReDraw implements IReDraw {
	/**
	 * Thread that owns the running loop. A loop keeps going only while it is this thread.
	 */
	private volatile Thread t;
	private IWidthAnimation widthAnimation;
	private LanguageHandler languageHandler;
	private CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder;
	private IGripperListen gripperListen;
	private IGripperStatusText gripperStatusText;
	private URSoftware urSoftware;
	private IDashSocket dashSocket;
	private IDashCommand dashCommand;
	private SwingProgramNodeGUIHolder swingProgramNodeGUIHolder;
	/**
	 * Written by the poll thread each pass and read through isGripDetect and getCurrentWidth.
	 */
	private boolean gripDetected;
	private int currentWidth;
	private IRGSettings rgSettings;
	/**
	 * Read on every pass, so a change to this flag takes effect without restarting the loop.
	 */
	private MutableBoolean suppressNotConnectedPopup;
		
	/**
	 * Resolved on every call, so the loop always uses the holder's current installation node.
	 */
	private IORInstallationNodeContribution getInstallationNode() {
		return currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution();
	}

	private IHardwareHandler getHardwareHandler() {
		return getInstallationNode().getHardwareHandler();
	}
	/**
	 * Lets only one poll loop run. Calling animate again while it runs creates a thread that is
	 * never started. A loop whose thread is no longer t ends, even if animate set the flag again.
	 */
	private volatile boolean animateStarted = false;
	
			@Override
			public void animate(final JLabel currentWidthValueLabel, final IORProgramNodeContribution node){
				
				// Fetched on the calling thread before any thread is made, so an unset GUI fails
				// here and no loop starts.
				final JButton saveCurrentWidthButton = swingProgramNodeGUIHolder.getGUI().getSaveCurrentWidthButton();
				
				Thread thread = new Thread(new Runnable() {
		        	
		        	
		            public void run(){
		            	System.out.println("animate started");
		            	// Local to one loop. It keeps the popup from being posted twice and marks
		            	// that a close is owed.
		            	boolean popupShown = false;
		                // Best practice: Don't start long running nor do sleep/wait in the event thread.                
		            	gripDetected = false;
		            	
		                // Runs until stopAnimate clears the flag, until a later animate starts
		                // another loop, or until an interrupt arrives while checking for a
		                // playing script.
		                while (animateStarted && t == Thread.currentThread()){ 
		                
		                	// Samples inputs first, so the grip flags and angle read later in this
		                	// pass are fresh.
		                	gripperListen.analogIn2();
		                	gripperListen.gripDetect();
		                	
		                	//Select correct gripDetected depending on selected view
		                	final boolean slaveSelected = getInstallationNode().isViewSlaveSelected();
		                	// The slave view uses the scaled analog threshold, and the master view
		                	// uses the digital input.
		                	final boolean blockPresent;
		                	if (slaveSelected) {
		                		blockPresent = gripperListen.getSlaveGrip();
		                	}
		                	else{
		                		blockPresent = gripperListen.getMasterGrip();
		                	}
		                	gripDetected = blockPresent;
		                	GripDirection gripDirection = rgSettings.getGripDirectionHint(slaveSelected); 
		                	
		               		if (gripDetected) {
		               			boolean urScriptPlaying;
								// If the check is interrupted, the loop flag is cleared and
								// interrupt status restored, so this is the last pass. The stored
								// hint is kept.
								try {
									//check whether a URScript is playing

		               					urScriptPlaying = dashCommand.isURScriptPlaying();
		               					if (urScriptPlaying) {
		               					//reset the stored grip direction hint while a script is playing
		               					gripDirection = GripDirection.NOT_AVAILABLE;
		               					rgSettings.setGripDirectionHint(slaveSelected, gripDirection);
		               				}
								} catch (InterruptedException e1) {
									animateStarted = false;
									Thread.currentThread().interrupt();
								}
		               			// A reset or unknown hint falls back to the direction reported by
		               			// the hardware handler.
		               			if (! gripDirection.isDirectionKnown()) {
		               				//if the grip direction hint is unknown,
		               				//get the actual status from the hardware handler
		               				gripDirection = getHardwareHandler().getGripDirection();
		               			}
		               			
		                		// Swing components are changed through invokeLater so the update
		                		// runs on the event dispatch thread, not the poll thread.
		                		SwingUtilities.invokeLater(new Runnable() {
		                			public void run() {
		                				saveCurrentWidthButton.setText(languageHandler.getTranslation("saveGrasp", "Save grasp"));
		                			}
		                		});
		                		// Closing picks sizeBlock and opening picks externalBlock. Any
		                		// other direction uses moveBlock, the same as when no grip is
		                		// detected.
		                		if (gripDirection.isClosing()) {
		                			widthAnimation.sizeBlock();
		                		}
		                		else if (gripDirection.isOpening()) {
		                			widthAnimation.externalBlock();
		                		}
		                		else {
		                			widthAnimation.moveBlock();
		                		}
		                	}
		                
		                	else {
		                		widthAnimation.moveBlock();
		                		SwingUtilities.invokeLater(new Runnable() {
		                			public void run() {
		                				saveCurrentWidthButton.setText(languageHandler.getTranslation("saveAsTarget", "Save as Target"));
		                			}
		                		});
		                	}
		                										
		                	//calculate the jaw angle with offset compensation
		                	final float angle = (float) gripperListen.getGripperAngle();		                	
		                	// calculate the jaw width from the angle as the actual center of gripper
		                	final double value = gripperListen.getRawGripperWidth(angle) - Offset.get() * 2; 

		                	// Pads to five characters with one decimal, so 42.36 becomes " 42.4".
		                	String formattedWidth = String.format("%5.1f", value);
		                	
		                	// In the simulator the label shows fixed text. currentWidth still
		                	// takes the computed value.
		                	if (urSoftware.isSimulator()){
		                		formattedWidth = "109.9";
		                	}
		                	
		                	// Rounds half up, so 42.36 gives 42 and 42.5 gives 43.
		                	currentWidth = (int)Math.round(value);
		                	
		                	// A final copy is needed because formattedWidth is reassigned and so
		                	// can't be captured by the anonymous Runnable.
		                	final String widthText = formattedWidth;
		                	SwingUtilities.invokeLater(new Runnable() {
		                		public void run() {
		                			currentWidthValueLabel.setText(widthText);
		                		}
		                	});
		                	
		                	//Redraw width bar
		                	widthAnimation.change();
		                	
		                	// Paces the loop at one pass per 100 ms plus the work. An interrupt
		                	// only restores the thread's interrupt status.
		                	try{
								Thread.sleep (100);
							} catch (InterruptedException ex){
								 Thread.currentThread().interrupt();
							}
		                	
		                	//show popup if the node is not defined
		                	if ( ! node.isDefined() && ! popupShown) {
			                	// Read only while the node is undefined and this loop has not
			                	// posted a popup yet.
			                	ControllerStatus controllerStatus = getHardwareHandler().getControllerStatus();
			                	GripperStatus gripperStatus = getHardwareHandler().getGripperStatus();
			                	// The popup is skipped only when the gripper is off and
			                	// suppression is on. In that case popupShown stays false and the
			                	// check repeats each pass.
			                	if ((gripperStatus == GripperStatus.GRIPPER_OFF)  && (suppressNotConnectedPopup.booleanValue())) {
			                		//don't show popup if disabled via checkbox
			                	}
			                	else {
			                		try {
			                			// Dashboard command with the untranslated status text,
			                			// ended by a newline. popupShown is set even if the write
			                			// was interrupted, so it is not retried.
			                			dashSocket.writeDash("popup RG: " + gripperStatusText.gripperStatusNotTranslatedString(controllerStatus, gripperStatus) + "\n");
			                		} catch (InterruptedException e) {
			                			//ignoring communication error
			                		}
			                		popupShown = true;
			                	}
		                	}

		                	// Closes the popup once the node is defined and resets the flag, so a
		                	// later undefined state can post again.
		                	if ( node.isDefined() && popupShown) {
		                		try {
		                			dashSocket.writeDash("close popup\n");
		                		} catch (InterruptedException e) {
		                			//ignoring communication error 
		                		}
		                		popupShown = false;
		                	}
		                	
		                }
		            	// After the loop ends, waits 200 ms and then closes any popup this loop
		            	// left open.
		            	try{
							Thread.sleep (200);
						} catch (InterruptedException ex){
							 Thread.currentThread().interrupt();
						}
		                if (true == popupShown) {
		            		try {
		            			dashSocket.writeDash("close popup\n");
		            		} catch (InterruptedException e) {
		            			//ignoring communication error 
		            		}		                	
		                }
		                
		            }
		        });
				// The flag and t are set before start, so the new thread passes its first loop
				// check.
				if (false == animateStarted) {
					animateStarted = true;
					t = thread;
					// Priority 3 is below Thread.NORM_PRIORITY (5).
					t.setPriority(3);
					t.start();
				}
			}
			
		
			@Override
			public void stopAnimate(){
				// Only clears the flag and does not wait. The loop ends at its next check, then
				// still sleeps 200 ms and closes any open popup.
				animateStarted = false;
			}
			
			@Override
			public void setWidthAnimation(IWidthAnimation widthAnimation) {
				this.widthAnimation = widthAnimation;
			}

			public void setLanguageHandler (LanguageHandler languageHandler){
				this.languageHandler = languageHandler;
			}
			
			public void setCurrentORInstallationNodeContributionHolder (CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder){
				this.currentORInstallationNodeContributionHolder = currentORInstallationNodeContributionHolder;
			}

			public void setGripperListen(IGripperListen gripperListen) {
				this.gripperListen = gripperListen;
			}
			
			public void setGripperStatusText(final IGripperStatusText gripperStatusText) {
				this.gripperStatusText = gripperStatusText;
			}
						
			public void setUrSoftware(URSoftware urSoftware) {
				this.urSoftware = urSoftware;
			}

			public void setDashSocket(final IDashSocket dashSocket) {
				this.dashSocket = dashSocket;
			}
			
			public void setSwingProgramNodeGUIHolder(
					final SwingProgramNodeGUIHolder swingProgramNodeGUIHolder) {
				this.swingProgramNodeGUIHolder = swingProgramNodeGUIHolder;
			}

			@Override
			public int getCurrentWidth() {
				// Last rounded width from the loop. It is 0 before the first pass.
				return this.currentWidth;
			}
			
			@Override
			public boolean isGripDetect() {
				// Grip state from the last pass. It is false before the first pass and at the
				// start of every loop.
				return this.gripDetected;
			}

			public void setRgSettings(IRGSettings rgSettings) {
				this.rgSettings = rgSettings;
			}

			public void setDashCommand(final IDashCommand dashCommand) {
				this.dashCommand = dashCommand;
			}

			public void setSuppressNotConnectedPopup(
					MutableBoolean suppressNotConnectedPopup) {
				this.suppressNotConnectedPopup = suppressNotConnectedPopup;
			}

}
