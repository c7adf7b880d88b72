/*
 * Builds and shows the modal Swing dialogs for a gripper URCap: an About dialog with the cap and
 * gripper firmware versions, a live hardware status dialog, a firmware update flow, and warnings
 * for grip force, firmware too low and gripper type mismatch. The setters must supply the handlers
 * a create method uses before it runs; the control box layout is fetched once and then cached.
 * Both the About "Update RG" button and the firmware-too-low Continue button lead to the confirm
 * dialog and then the progress dialog. The progress dialog runs a worker thread that calls
 * updateFW and a poller thread that feeds the progress bar. After a successful update, a third
 * thread waits for the new version and writes it into the About label. Dialog references are
 * static, so every instance of this class shares them.
 */
package obtaVex;

import com.valrovio.gui.swing.dialog.wronggrippertype.WrongGripperType;
import com.valrovio.model.ModelId;
import com.valrovio.model.controlbox.ControlBox;
import com.valrovio.model.controlbox.layout.ControlBoxLayout;
import com.valrovio.system.WriteOnRobotGripperPropertiesFile;
import com.valrovio.system.polyscope.PolyScopeControl;
import com.valrovio.util.Pair;
import com.ur.urcap.onrobot.impl.Activator;
import com.ur.urcap.onrobot.impl.CurrentORInstallationNodeContributionHolder;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.mutable.MutableBoolean;

import ixvaTec.GripperStatus;
import ixvaTec.HardwareVersion;
import ixvaTec.IFirmwareUpdate;
import ixvaTec.IGripperStatusText;
import ixvaTec.IHardwareHandler;

/**
 * Every public create method blocks its caller until the user closes the dialog, because each
 * dialog is modal and is shown at the end of the method.
 */
public class ORDialogCreator implements IORDialogCreator{
	/**
	 * Holds the most recent About or hardware status dialog. The progress dialog uses it as its
	 * owner, so it must be static and outlive the method that built it.
	 */
	static JDialog dialogToBeShown;
	/**
	 * Appears only as text in the firmware-too-low message; nothing in this class compares a
	 * version against it.
	 */
	private final String min_fw_ver = new String("1.5.0");

	private LanguageHandler languageHandler;
	private IGripperStatusText gripperStatusText;
	private CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder;
	private IFirmwareUpdate firmwareUpdate;
	private HardwareVersion hardwareVersion;
	private ControlBox controlBox;
	private ControlBoxLayout controlBoxLayout;
	/**
	 * Resolves the holder on every call, so the handler always belongs to whichever installation
	 * node contribution is current at that moment.
	 */
	private IHardwareHandler getHardwareHandler(){
		return this.currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().getHardwareHandler();
	}
    /**
     * Lazy cache: the first call reads the layout from controlBox, and later calls return the same
     * object, so calling setControlBox after the first fetch has no effect on layout.
     * Synchronization makes concurrent first calls fetch the layout only once.
     */
    private synchronized ControlBoxLayout fetchControlBoxLayout(){
        if(this.controlBoxLayout == null){
            this.controlBoxLayout = this.controlBox.getControlBoxLayout();
        }
        return this.controlBoxLayout;
    }

	
	@Override
    public void createAboutDialog() {
    	// The cap version is the first line of the bundled version.txt resource. The resource must
    	// exist and hold at least one line, because Scanner.nextLine throws NoSuchElementException
    	// on an empty stream.
    	final InputStream fis = ORDialogCreator.class.getResourceAsStream("/version.txt");
        final Scanner inputScanner = new Scanner(fis, "UTF-8");
        final String capVersionString = inputScanner.nextLine();
        inputScanner.close();
    
        String title = languageHandler.getTranslation("about","About");
        
        CloseButtonAction closeAction = new CloseButtonAction();
        
        // Each call builds a fresh dialog and overwrites the shared static reference. The old
        // dialog is not reused.
        dialogToBeShown=new JDialog();
        dialogToBeShown.setModal(true);
        dialogToBeShown.setName("OR.AboutDialog");
	dialogToBeShown.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		
		Image image=null;
		try {
			image = ImageIO.read(getClass().getResource("/images/on-robot-about-logo.png"));
		}catch(IOException ex) {
			System.out.println(ex);
		}

		JPanel panel = new JPanel();
		JPanel panel1 = new JPanel();
		panel1.setPreferredSize(new Dimension(300,120));
		JPanel panel2 = new JPanel();

		panel2.setPreferredSize(new Dimension(700,150));
		JPanel panel3 = new JPanel();
		panel3.setPreferredSize(new Dimension(700,50));
		
		JButton bigLogo = new JButton();
		bigLogo.setPreferredSize(new Dimension(290,115));
		bigLogo.setIcon(new ImageIcon(image));
		bigLogo.setOpaque(false);
		bigLogo.setContentAreaFilled(false);
		bigLogo.setBorderPainted(false);
		bigLogo.setBorder(BorderFactory.createEmptyBorder());
		bigLogo.setFocusPainted(false);

		panel.setLayout(new BorderLayout());
		
		JPanel text = new JPanel();
		// With a null layout, every child is placed by the setBounds calls below, and the panel
		// width comes from the control box layout.
		text.setLayout(null);
        text.setPreferredSize(new Dimension(fetchControlBoxLayout().getAboutDialogFirmwareInfoWidth(), 150));

		JLabel capVersionLabel, rgFWVersionLabel, rgSerialNumberLabel;
		capVersionLabel = new JLabel(languageHandler.getTranslation("capVersionLbl","UR Cap version:"));
		rgFWVersionLabel = new JLabel(languageHandler.getTranslation("rgFWVersionLbl","RG firmware version:"));
		rgSerialNumberLabel = new JLabel(languageHandler.getTranslation("rgSerialNumberLbl","RG s/n:"));
		JLabel capVersionValue = new JLabel(capVersionString);

		// This assigns the field, not a local, so the version refresh thread that runs after a
		// firmware update can rewrite this label.
		rgFWVersionValue = new JLabel();
		String displayFWVersion = hardwareVersion.getVersion();
		String gripperFirmwareVersion = hardwareVersion.getGripperFirmwareVersionTriple();
		// Gives the version and URL of the firmware bundled with the cap, or null when none is
		// bundled.
		Pair<String, URL> urcapFW = Activator.getFirmwareAvailable();
		String urCapFWVersion = null;
		if(urcapFW != null) {
			urCapFWVersion = urcapFW.getFirst();
		}
		else{
			System.out.println("No firmware was found");
		}

		// No bundled firmware counts as up to date. Any difference counts as out of date, older or
		// newer. For example, bundled 1.6.0 against gripper 1.5.0 compares nonzero, so isUpToDate
		// is false.
		boolean isUpToDate = urCapFWVersion == null || HardwareVersion.compareVersions(urCapFWVersion, gripperFirmwareVersion) == 0;
		
		System.out.println("urCapFWVersion="+urCapFWVersion+", gripperFirmwareVersion="+gripperFirmwareVersion+", upToDate="+isUpToDate);
		// A triple of 0.0.0 or an empty string means the gripper version could not be read.
		boolean versionIsValid = !gripperFirmwareVersion.equals("0.0.0") && gripperFirmwareVersion.length()>0;
		
		// Three outcomes. An unreadable version shows "Unknown" with no update button. A readable,
		// matching version shows the version plus the up-to-date note. A readable but different
		// version shows the plain version and also gets the update button below.
		if (!versionIsValid) {
			displayFWVersion = languageHandler.getTranslation("fwVersionUnknown", "Unknown");
		}
		else if (isUpToDate) {
			displayFWVersion += "   "+languageHandler.getTranslation("firmwareIsUpToDate", "Firmware is up to date");
		}
		rgFWVersionValue.setText(displayFWVersion);
		
		JLabel rgSerialNumberValue = new JLabel(hardwareVersion.getSerialNumber());    
		
		capVersionLabel.setBounds(30,30,190,30);
		rgFWVersionLabel.setBounds(30,65,190,30);
		rgSerialNumberLabel.setBounds(30,100,190,30);
		capVersionValue.setBounds(210,30,330,30);
		rgFWVersionValue.setBounds(210,65,380,30);
		rgSerialNumberValue.setBounds(210,100,230,30);

		text.add(capVersionLabel);
		text.add(rgFWVersionLabel);
		text.add(rgSerialNumberLabel);
		text.add(capVersionValue);
		text.add(rgFWVersionValue);
		text.add(rgSerialNumberValue);
		
		JButton updateButton = null;

		// Same condition as the third outcome above. On this path urcapFW was non-null when the
		// dialog was built, which the confirm dialog relies on.
		if(versionIsValid && !isUpToDate){
			//JButton update button
			updateButton = new JButton();
			updateButton.setBounds(fetchControlBoxLayout().getUpdateButtonBounds());
			updateButton.setText(languageHandler.getTranslation("updButton", "Update RG"));
			updateButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					System.out.println("Update button pressed!!! :)");
					// The confirm dialog is deferred with invokeLater so this listener returns
					// first. The not-available dialog opens directly, nested inside the listener.
					if (firmwareUpdate.isFirmwareUpdateAvailable()) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								createUpdateConfirmDialog();
							}
						});	
					} else {
						createUpdateNotAvailableDialog();
					}
				}
			});
		}

		
		//JButton Close.       
		JButton closeButton = new JButton();
		closeButton.setPreferredSize(fetchControlBoxLayout().getCloseButtonDimension());
		closeButton.addActionListener(closeAction);
		closeButton.setText(languageHandler.getTranslation("close", "Close"));

		panel1.add(bigLogo);
		panel2.add(text, BorderLayout.WEST);
		// The button goes into the null-layout text panel, so its position comes only from the
		// bounds set from the control box layout.
		if (updateButton != null) text.add(updateButton);
		panel3.add(closeButton);
		panel.add(panel1,BorderLayout.NORTH);
		panel.add(panel2,BorderLayout.CENTER);
		panel.add(panel3,BorderLayout.SOUTH);
						
		JPanel panelTotal=JFrameUtils.createDialogContent(title, panel);
		
		// This preferred size only affects pack. The explicit setSize below then sets the final
		// size: the layout width by 400.
		Dimension size = new Dimension();
		size.width = 200;
		size.height = 300;
		panelTotal.setPreferredSize(size);		

		dialogToBeShown.setAlwaysOnTop(true);
       	dialogToBeShown.getContentPane().add(panelTotal);
		dialogToBeShown.pack();
		dialogToBeShown.setSize(fetchControlBoxLayout().getAboutDialogWidth(), 400);
		dialogToBeShown.setLocation(125, 100);
		// Blocks here until the dialog is closed or hidden.
		dialogToBeShown.setVisible(true);
    }
	
	/**
	 * One checkbox per creator, put into each new status dialog and re-synced from the RG settings
	 * each time that dialog is built.
	 */
	private final JCheckBox enableRG = new JCheckBox();
	/**
	 * Static so the anonymous button listeners can reach the dialog through the field at click
	 * time. That is also why each create method reassigns the field before wiring the listeners.
	 */
	private static JDialog confirmDialog;
	private static JDialog progressDialog;
	private static JDialog firmwareDialog;
	/**
	 * The JDialog which displays info about potential wrong gripper type
	 */
	private static JDialog gripperTypeDialog;
	@Override
	public void createHWStatusDialog() {
		String title = new String("On Robot Hardware Status");
		CloseButtonAction closeAction = new CloseButtonAction();
		
		dialogToBeShown=new JDialog();
		dialogToBeShown.setModal(true);
		dialogToBeShown.setName("OR.AboutDialog");
		dialogToBeShown.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		
		JPanel panel = new JPanel();
		JPanel panel2 = new JPanel();
		panel2.setPreferredSize(new Dimension(900,270));
		JPanel panel3 = new JPanel();
		panel3.setPreferredSize(new Dimension(900,50));
		
		panel.setLayout(new BorderLayout());
		JPanel text = new JPanel();
		text.setLayout(null);
		text.setPreferredSize(new Dimension(450,150));
		
		JLabel labelRG = new JLabel("RG");
		
		// Reads the status once synchronously so the label already has text before the polling
		// thread's first update arrives.
		ControllerStatus controllerStatus = getHardwareHandler().getControllerStatus();
		GripperStatus gripperStatus = getHardwareHandler().getGripperStatus(); 
		final JLabel labelStatus = new JLabel(gripperStatusText.gripperStatusTranslatedString(controllerStatus, gripperStatus));
		
		// Refreshes the status label from the hardware handler every 100 ms, on the event thread,
		// until the dialog closes.
		Thread t = new Thread( new Runnable() {
			@Override
			public void run() { // Periodically update controller status/gripper status text.
				// An interrupt that arrives outside the sleep still stops the loop, because the
				// flag stays set and the next sleep throws at once.
				while (true) {
					ControllerStatus controllerStatus = getHardwareHandler().getControllerStatus();
					GripperStatus gripperStatus = getHardwareHandler().getGripperStatus(); 
					final String status = gripperStatusText.gripperStatusTranslatedString(controllerStatus, gripperStatus);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							labelStatus.setText(status);
						}
					});
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}			       
		});
		t.start();

		// Whether to enable RG or not checkbox
		JLabel labelEnableRG = new JLabel(languageHandler.getTranslation("enableRGLbl", "Enable RG"));
		// Row layout on one line at y=30: RG label at x 30, LED at 80, status at 130, checkbox at
		// 280, and its caption at 304, just right of the 24-pixel-wide checkbox.
		labelRG.setBounds(30, 30, 50, 30);
		labelStatus.setBounds(130, 30, 130, 30);
		enableRG.setBounds(280, 30, 24, 30);
		labelEnableRG.setBounds(304, 30, 120, 30);
		
		JButton ledButton = new JButton();
		ledButton.setPreferredSize(new Dimension(30,30));
		ledButton.setOpaque(false);
		ledButton.setContentAreaFilled(false);
		ledButton.setBorderPainted(false);
		ledButton.setBorder(BorderFactory.createEmptyBorder());
		ledButton.setFocusPainted(false);
		ledButton.setBounds(80, 30, 30, 30);
		// The header view returns the thread that drives this LED button. It is kept so it can be
		// interrupted once the modal dialog closes.
		Thread ledThread = currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().getHeaderView().startLEDUpdateThread(ledButton);
		
		text.add(labelRG);
		text.add(labelStatus);
		text.add(enableRG);
		text.add(labelEnableRG);
		// The checkbox is synced to the stored setting before the listener is added, so this
		// initial setSelected fires no handler.
		enableRG.setSelected(currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().getRGSettings().isEnableRG());				
		enableRG.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Now, let's enable/disable the RG node, depending on user's choice.
				setEnableRGInstallationNode(enableRG.isSelected());
			}
		});
		text.add(ledButton);
		
		//Close
		JButton closeButton = new JButton();
		closeButton.setPreferredSize(fetchControlBoxLayout().getCloseButtonDimension());
		closeButton.addActionListener(closeAction);
		closeButton.setText(languageHandler.getTranslation("close", "Close"));

		panel2.add(text, BorderLayout.WEST);
		panel3.add(closeButton);
		panel.add(panel2,BorderLayout.CENTER);
		panel.add(panel3,BorderLayout.SOUTH);

		JPanel panelTotal=JFrameUtils.createDialogContent(title, panel);
		
		Dimension size = new Dimension();
		size.width = 200;
		size.height = 300;
		panelTotal.setPreferredSize(size);
		
		dialogToBeShown.setAlwaysOnTop(true);
		dialogToBeShown.getContentPane().add(panelTotal);
		dialogToBeShown.pack();
		// The size is fixed at 550 by 400 regardless of the packed preferred size.
		dialogToBeShown.setSize(550, 400);
		dialogToBeShown.setLocation(125, 100);
		dialogToBeShown.setVisible(true);
		// The modal dialog has closed: its two polling threads stop.
		t.interrupt();
		ledThread.interrupt();
	}

	/**
	 * Shared by the status checkbox and by the Cancel buttons of the firmware-too-low and
	 * gripper-type dialogs; both Cancel buttons pass false.
	 */
	public void setEnableRGInstallationNode(boolean enableRG) {
		currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().setEnableRG(enableRG);
	}
	
	/**
	 * Reads the bundled firmware pair again at click time and calls getFirst on it without a null
	 * test. Callers must therefore reach this only when a bundled version exists.
	 */
	private void createUpdateConfirmDialog() {
		String title = languageHandler.getTranslation("fwUpdateTitle", "Update RG Firmware");

		JPanel panel = new JPanel();
		confirmDialog=new JDialog();
		confirmDialog.setModal(true);
		confirmDialog.setName("OR.ConfirmDialog");
		confirmDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		panel.setLayout(null);
		panel.setPreferredSize(new Dimension(400,320));
		
		Pair<String, URL> urcapFW = Activator.getFirmwareAvailable();
		String urCapFWVersion = urcapFW.getFirst();
		String confirmPart2 = firmwareUpdate.getConfirmUpdatePart2();
		// The message is built as translated part 1, then the bundled version, then the part 2
		// text supplied by the firmware update handler.
		JTextArea textLabel = new JTextArea(languageHandler.getTranslation("fwConfirmPart1", "You are about to update the firmware of the RG gripper to version ") + urCapFWVersion + confirmPart2);
		JButton continueButton = new JButton(languageHandler.getTranslation("continue", "Continue"));
		JButton cancelButton = new JButton(languageHandler.getTranslation("cancel", "Cancel"));
		
		textLabel.setBounds(20, 20, 360, 170);
		textLabel.setLineWrap(true);
		textLabel.setWrapStyleWord(true);
		textLabel.setCursor(null);
		// The float 0.933333 equals RGB 238,238,238. Using it for both the caret and the
		// background makes the caret invisible on the text area.
		Color c = new Color(0.933333f,0.933333f,0.933333f,1);
		textLabel.setCaretColor(c);
		textLabel.setBackground(c);
		
		// Placing the caret at the end of the document leaves no visible selection at the start of
		// the text.
		textLabel.setCaretPosition(textLabel.getDocument().getLength());
		
		continueButton.setBounds(230, 200, 120, 30);
		cancelButton.setBounds(40, 200, 120, 30);
		
		continueButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Hides the confirm dialog first, then defers building the progress dialog so this
				// listener and the confirm dialog's modal show can return first.
				confirmDialog.setVisible(false);	
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						createProgressUpdateDialog();
					}
				});					
			}
		});
		cancelButton.addActionListener(new java.awt.event.ActionListener() {		
			public void actionPerformed(java.awt.event.ActionEvent e) {
				confirmDialog.setVisible(false);
			}
		});
		panel.add(textLabel);
		panel.add(continueButton);
		panel.add(cancelButton);

		JPanel panelTotal=JFrameUtils.createDialogContent(title, panel);

		confirmDialog.setAlwaysOnTop(true);
		confirmDialog.getContentPane().add(panelTotal);
		confirmDialog.pack();
		confirmDialog.setSize(400, 320);
		confirmDialog.setLocation(200, 150);
		confirmDialog.setVisible(true);
	}

	private void createUpdateNotAvailableDialog() {
		String title = languageHandler.getTranslation("fwUpdateNotAvailableTitle", "Firmware update not available");

		JPanel panel = new JPanel();
		final JDialog updateNotAvailableDialog = new JDialog();
		updateNotAvailableDialog.setModal(true);
		updateNotAvailableDialog.setName("OR.ConfirmDialog");
		updateNotAvailableDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		panel.setLayout(null);
		panel.setPreferredSize(new Dimension(400,300));
		
		JTextArea textLabel = new JTextArea(languageHandler.getTranslation("fwUpdateNotAvailable", "To update the firmware contact your distributor"));
		JButton closeButton = new JButton(languageHandler.getTranslation("close", "Close"));

        textLabel.setBounds(20,20,360, 120);
		textLabel.setLineWrap(true);
		textLabel.setWrapStyleWord(true);
		textLabel.setCursor(null);
		Color c = new Color(0.933333f,0.933333f,0.933333f,1);
		textLabel.setCaretColor(c);
		textLabel.setBackground(c);
		
		textLabel.setCaretPosition(textLabel.getDocument().getLength());
		
		closeButton.setBounds(230, 180, 150, 30);
		
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				updateNotAvailableDialog.setVisible(false);
			}
		});
		panel.add(textLabel);
		panel.add(closeButton);

		JPanel panelTotal=JFrameUtils.createDialogContent(title, panel);

		updateNotAvailableDialog.setAlwaysOnTop(true);
		updateNotAvailableDialog.getContentPane().add(panelTotal);
		updateNotAvailableDialog.pack();
		updateNotAvailableDialog.setSize(400, 300);
		updateNotAvailableDialog.setLocation(200, 150);
		updateNotAvailableDialog.setVisible(true);
	}

	/**
	 * Owned by dialogToBeShown, the last About or status dialog. When this creator has built
	 * neither, the owner is null and the dialog is ownerless.
	 */
	private void createProgressUpdateDialog() {
		String title = new String(languageHandler.getTranslation("progressDialogTitle","RG Firmware update") );

		JPanel panel = new JPanel();
		progressDialog=new JDialog(dialogToBeShown);
		progressDialog.setModal(true);
		progressDialog.setName("OR.AboutDialog");
		progressDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		final JProgressBar progressBar = new JProgressBar();

		progressBar.setPreferredSize(new Dimension(180,25));

		panel.setLayout(new BorderLayout());
		panel.add(progressBar, BorderLayout.CENTER);

		JPanel panelTotal=JFrameUtils.createDialogContent(title, panel);

		Dimension size = new Dimension();
		size.width = 200;
		size.height = 80;
		panelTotal.setPreferredSize(size);

		// Starts at 1 rather than 0 so the bar shows a sliver of progress before the first poll.
		progressBar.setValue(1);
		
		progressDialog.setAlwaysOnTop(true);
		progressDialog.getContentPane().add(panelTotal);
		progressDialog.pack();
		progressDialog.setSize(220, 100);
		progressDialog.setLocation(257, 250);
		// The dialog is not shown yet. The blocking modal setVisible(true) must wait until both
		// threads below have been started.
		progressDialog.setVisible(false);
		
		// Clears the progress left over from any previous run, so the poller does not start from a
		// stale value.
		firmwareUpdate.resetUpdateProgress();
		// Completion flag shared by the worker and the poller. It is a final local so the
		// anonymous Runnables can capture it.
		final MutableBoolean firmwareUpdateCompleted_ = new MutableBoolean(false);
		Thread t = new Thread( new Runnable() {
			@Override
			public void run() {
				try {		
					// Blocks this worker thread for the whole update and returns whether it
					// succeeded.
					boolean ok = firmwareUpdate.updateFW();

					if (ok) {
						// Show text dialog
						String msg = languageHandler.getTranslation("firmwareUpdateSucceeded", "The firmware update succeeded.");
						// Since the firmware has been updated, we can update the firmware version label

						startUpdateVersionFieldThread(); //It needs some time for controller to update the value. Therefore, we need separate thread (not to stop the dialog to be shown).
						JOptionPane.showMessageDialog(null, msg);
					} else {
						// Show text dialog
						String msg = languageHandler.getTranslation("firmwareUpdateDidNotSucceed", "The firmware update did not succeed. You may want to try again");
						JOptionPane.showMessageDialog(null, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, "Exception happened during firmware update: "+e.toString());
				} finally {
					// Runs on success, on failure and on exception. It stops the poller loop and
					// hides the progress dialog, which unblocks the setVisible(true) call at the
					// end of the method.
					firmwareUpdateCompleted_.setValue(true);
					progressDialog.setVisible(false);
				}

			}
		});
		t.start();

		Thread progressPoller = new Thread( new Runnable() {
			@Override
			public void run() {
				// Only increases reach the bar. For example, reads of 10, 10, 25 and 20 set the
				// bar to 10, then 25, and the 20 is ignored.
				int previousProgress=0;
				// The do-while reads progress at least once and checks the completion flag only
				// after sleeping getProgressQueryPause milliseconds. An interrupt is printed and
				// the loop carries on.
				do {
					final int newProgress = firmwareUpdate.getUpdateProgress();
					if (newProgress > previousProgress) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								progressBar.setValue(newProgress);
							}
						});
						previousProgress = newProgress;
					}
					try {
						Thread.sleep(firmwareUpdate.getProgressQueryPause());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (!firmwareUpdateCompleted_.booleanValue());
			}
		});
		progressPoller.start();

		// Blocks the event thread's call here until the worker hides the dialog in its finally
		// block.
		progressDialog.setVisible(true);

	}
    /**
     * This field is assigned by createAboutDialog and rewritten later by
     * startUpdateVersionFieldThread. It therefore refers to the label of the most recently built
     * About dialog, and is null while this creator has built none.
     */
    private JLabel rgFWVersionValue;
	/**
	 * Polls the hardware version every 100 ms until it is non-empty or 15000 ms have passed. For
	 * example, a version that appears after 3 s is posted after about 30 polls. If it never
	 * appears, the label keeps its old text.
	 */
	private void startUpdateVersionFieldThread(){
		Thread updateVersionFieldThread = new Thread(new Runnable(){

			@Override
			public void run() {

				long startTime = System.currentTimeMillis();
				boolean done = false;
				while(!done){
					final String newVersion = hardwareVersion.getVersion();
					// The triple is only logged. The label receives getVersion.
					String versionTriple = hardwareVersion.getGripperFirmwareVersionTriple();
					System.out.println("versionTriple="+versionTriple);
					// when have a version number break loop
					if(newVersion !=null && newVersion.length()>0){
						done = true;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// Null when this creator built no About dialog (update from the
								// firmware-too-low dialog).
								if (rgFWVersionValue != null) rgFWVersionValue.setText(newVersion);
							}
						});
					}

					long now = System.currentTimeMillis();
					// The timeout test runs after the version test, so a version found in the last
					// polling round is still posted before the loop ends.
					if((now-startTime) > 15000){
						done = true;
						System.out.println("Timed out: Waiting for new version ");
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

		});
		updateVersionFieldThread.start();
	}

	
	@Override
	public void createHigherForceThanSpecifiedMightBeReachedDialog(){
		String title = new String(languageHandler.getTranslation("higherForceMightBeReachedTitle","A higher force than specified might be reached") );

		JPanel panel = new JPanel();
		final JDialog higherForceDialog =new JDialog();
		higherForceDialog.setModal(true);
		higherForceDialog.setName("OR.HighForce");
		higherForceDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		panel.setLayout(null);
		panel.setPreferredSize(new Dimension(400,300));
		
		// Both message bodies are translated, but only the closing-side body below is placed in
		// the dialog.
		String messageBodyOpening = "If you want to grip with the specified force, set the Target Width 1 to 4 mm higher than the width of the workpiece.";
		messageBodyOpening = languageHandler.getTranslation("higherForceMightBeReachedOpeningBody", messageBodyOpening);
		
		String messageBodyClosing = "If you want to grip with the specified force, set the Target Width 1 to 4 mm lower than the width of the workpiece.";
		messageBodyClosing = languageHandler.getTranslation("higherForceMightBeReachedClosingBody", messageBodyClosing);
		
		String message = messageBodyClosing;
		
		JTextArea textLabel = new JTextArea(message);
		JButton closeButton = new JButton(languageHandler.getTranslation("close", "Close"));

        textLabel.setBounds(20,20,360, 120);
		// The background comes from the control box layout, while the caret keeps the fixed grey,
		// unlike the other dialogs, which use the grey for both.
		textLabel.setBackground(fetchControlBoxLayout().getBackgroundColor());
		textLabel.setLineWrap(true);
		textLabel.setWrapStyleWord(true);
		textLabel.setCursor(null);
		Color c = new Color(0.933333f,0.933333f,0.933333f,1);
		textLabel.setCaretColor(c);		
		textLabel.setCaretPosition(textLabel.getDocument().getLength());
		
		closeButton.setBounds(230, 180, 120, 30);
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// This dialog lives only in a local, so closing disposes it. The field-held
				// dialogs are only hidden.
				higherForceDialog.dispose();
			}
		});
		panel.add(textLabel);
		panel.add(closeButton);

		JPanel panelTotal=JFrameUtils.createDialogContent(title, panel);

		higherForceDialog.setAlwaysOnTop(true);
		higherForceDialog.getContentPane().add(panelTotal);
		higherForceDialog.pack();
		higherForceDialog.setSize(400, 300);
		higherForceDialog.setLocation(200, 150);
		higherForceDialog.setVisible(true);
	}
	
	@Override
	public void createFirmwareDialog() {
		String title = new String(languageHandler.getTranslation("fwTooLowTitle","RG Firmware version too low") );

		JPanel panel = new JPanel();
		firmwareDialog=new JDialog();
		firmwareDialog.setModal(true);
		firmwareDialog.setName("OR.FirmwareDialog");
		firmwareDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		panel.setLayout(null);
		panel.setPreferredSize(new Dimension(400,300));
		
		// The message joins the detected hardware version with min_fw_ver between translated
		// fragments.
		JTextArea textLabel = new JTextArea(languageHandler.getTranslation("fwTooLowPart1", "The detected firmware version of the RG gripper is ")
								+ hardwareVersion.getVersion() 
								+ languageHandler.getTranslation("fwTooLowPart2", ". The version required to support this UR Cap functionality is ") 
								+ min_fw_ver + languageHandler.getTranslation("fwTooLowPart3", " or above. Click continue to update."));
		JButton continueButton = new JButton(languageHandler.getTranslation("continue", "Continue"));
		JButton cancelButton = new JButton(languageHandler.getTranslation("cancel", "Cancel"));
		
		textLabel.setBounds(20, 20, 360, 120);
		textLabel.setLineWrap(true);
		textLabel.setWrapStyleWord(true);
		textLabel.setCursor(null);
		Color c = new Color(0.933333f,0.933333f,0.933333f,1);
		textLabel.setCaretColor(c);
		textLabel.setBackground(c);
		
		textLabel.setCaretPosition(textLabel.getDocument().getLength());
		
		continueButton.setBounds(230, 180, 120, 30);
		cancelButton.setBounds(40, 180, 120, 30);
		
		continueButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				firmwareDialog.setVisible(false);
				// Unlike the About path, this Continue button opens the confirm dialog directly,
				// so its modal show nests inside this listener.
				createUpdateConfirmDialog();
			}
		});
		cancelButton.addActionListener(new java.awt.event.ActionListener() {		
			public void actionPerformed(java.awt.event.ActionEvent e) {
				firmwareDialog.setVisible(false);
				// Declining the update disables the RG installation node.
				setEnableRGInstallationNode(false);				
			}
		});
		panel.add(textLabel);
		panel.add(continueButton);
		panel.add(cancelButton);

		JPanel panelTotal=JFrameUtils.createDialogContent(title, panel);

		firmwareDialog.setAlwaysOnTop(true);
		firmwareDialog.getContentPane().add(panelTotal);
		firmwareDialog.pack();
		firmwareDialog.setSize(400, 300);
		firmwareDialog.setLocation(200, 150);
		firmwareDialog.setVisible(true);
	}
	
	@Override
	public synchronized void createGripperTypeDialog() {
		// Close previous one, just in case
		if(gripperTypeDialog != null){
			gripperTypeDialog.setVisible(false);
			gripperTypeDialog.dispose();
		}
		final String title = languageHandler.getTranslation("gripper-type-mismatch-dialog.title", "Configured gripper type does not match the current gripper!");
		
		final WrongGripperType wrongGripperType = new WrongGripperType();
		JPanel panel =  wrongGripperType.getRootPanel();
		
		// A null Dialog owner gives an ownerless modal dialog with the translated title.
		gripperTypeDialog = new JDialog((Dialog) null, title, true);
		gripperTypeDialog.setModal(true);
		gripperTypeDialog.setName("OR.gripperTypeDialog");
		gripperTypeDialog.setIconImage(null);
		gripperTypeDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		
		final ModelId actualModelId = hardwareVersion.getModelId();
		String actualRG = actualModelId.getDisplayName();
		
		String body = languageHandler.getTranslation("gripper-type-mismatch-dialog.body", "The URCap must be reconfigured to use the gripper of the type RGx.<br/><br/>Press \"Restart\" to reconfigure the URCap and restart PolyScope.");
		// replaceAll treats its first argument as a regex. Example: with display name RG6, "type
		// RGx.<br/><br/>Press" becomes "type RG6." followed by two line breaks and "Press".
		body = body.replaceAll("RGx", actualRG);
		body = body.replaceAll("<br/>", "\n");
		
		final JTextArea textLabel = wrongGripperType.getTextArea();
		textLabel.setText(body);
		String restart = languageHandler.getTranslation("restart", "Restart");
		wrongGripperType.getRestartButton().setText(restart);
		wrongGripperType.getCancelButton().setText( languageHandler.getTranslation("cancel", "Cancel") );
		
		textLabel.setLineWrap(true);
		textLabel.setWrapStyleWord(true);
		textLabel.setCursor(null);
		// Read-only, and coloured to match the layout background, so the text area reads as a
		// plain label.
		textLabel.setEditable(false);
		
		textLabel.setCaretColor( fetchControlBoxLayout().getBackgroundColor() );
		textLabel.setBackground( fetchControlBoxLayout().getBackgroundColor() );
		
		textLabel.setCaretPosition(textLabel.getDocument().getLength());
		
		wrongGripperType.getCancelButton().addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				gripperTypeDialog.setVisible(false);
				setEnableRGInstallationNode(false);
			}
		});
		
		// Writes the properties file with the detected model id first, then restarts PolyScope.
		// The dialog is not closed because the restart follows.
		wrongGripperType.getRestartButton().addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// (1) write the gripper properties file
				final WriteOnRobotGripperPropertiesFile writer = new WriteOnRobotGripperPropertiesFile();
				writer.writePropertiesFile(actualModelId);
				// (2) restart PolyScope
				final PolyScopeControl psc = new PolyScopeControl();
				psc.restart();
			}
		});

		JPanel panelTotal=JFrameUtils.createDialogContent(title, panel);

		gripperTypeDialog.setAlwaysOnTop(true);
		gripperTypeDialog.getContentPane().add(panelTotal);
		gripperTypeDialog.pack();
		gripperTypeDialog.setLocation(200, 150);
		gripperTypeDialog.setVisible(true);
	} // createGripperTypeDialog
	
	
	/**
	 * The holder is read again on every access, so replacing it changes which installation node
	 * contribution later calls use.
	 */
	public void setCurrentORInstallationNodeContributionHolder(CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder){
		this.currentORInstallationNodeContributionHolder = currentORInstallationNodeContributionHolder;
	}

	public void setLanguageHandler(LanguageHandler languageHandler) {
		this.languageHandler = languageHandler;
	}
	
    /**
     * Setting this only matters before the first fetchControlBoxLayout call, because the layout is
     * cached after that.
     */
    public void setControlBox(ControlBox controlBox) {
        this.controlBox = controlBox;
    }

    public void setGripperStatusText(IGripperStatusText gripperStatusText) {
    	this.gripperStatusText = gripperStatusText;
    }

    public void setFirmwareUpdate(IFirmwareUpdate firmwareUpdate) {
    	this.firmwareUpdate = firmwareUpdate;
    }

    public void setHardwareVersion(HardwareVersion hardwareVersion) {
    	this.hardwareVersion = hardwareVersion;
    }

}
