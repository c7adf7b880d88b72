/*
 * Decorates the LED and logo buttons owned by the program-node GUI and keeps the LED icon in step
 * with the hardware status. buildUI loads the four LED images and the logo, then restyles the two
 * buttons taken from the GUI holder and attaches the dialog listeners. run() then starts the
 * polling thread on the stored LED button, so buildUI must come first. The control box, GUI
 * holder, hardware handler holder and dialog factory must all be set before these calls. The
 * images and buttons are static and shared across instances.
 */
package com.ur.urcap.onrobot.impl.animation;

import com.valrovio.model.controlbox.ControlBox;
import com.ur.urcap.onrobot.impl.swing.SwingProgramNodeGUIHolder;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import obtaVex.IORDialogCreator;

import org.springframework.beans.factory.ObjectFactory;

import ixvaTec.HardwareHandlerHolder;
import ixvaTec.IHardwareHandler;
import ixvaTec.LED;

/**
 * Header view for Swing window.
 *
 */
public class SwingHeaderView implements ISwingHeaderView {

	private static final long serialVersionUID = 1L;

	private LedButtonAction ledAction;
	private LogoButtonAction logoAction;
	private ObjectFactory<IORDialogCreator> orDialogCreatorFactory;
	private HardwareHandlerHolder hardwareHandlerHolder;
	private ControlBox controlBox;
    private SwingProgramNodeGUIHolder swingProgramNodeGUIHolder;

	/**
	 * Each click asks the factory for a creator and opens the hardware status dialog through it.
	 */
	private final class LedButtonAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			System.out.println("LedButtonAction pressed!!! :)");
			orDialogCreatorFactory.getObject().createHWStatusDialog();
		}
	}

	private final class LogoButtonAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			System.out.println("LogoButtonAction pressed!!! :)");
			orDialogCreatorFactory.getObject().createAboutDialog();
		}
	}

    /**
     * Resolves ledFile inside the control box LED folder and loads that path as a classpath
     * resource. An IOException is rethrown unchecked.
     */
    private Image readLed(String ledFile) {
        File ledFolder = controlBox.getLedFolder();
        File path = new File(ledFolder, ledFile);
        try {
            return ImageIO.read(getClass().getResource(path.getPath()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Polls every 100 ms on a thread one step below normal priority and changes the icon only when
	 * the status changes. The loop ends only when the thread is interrupted.
	 */
	private void startLEDUpdateThread(final JButton ledToUpdate) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				LED lastLEDStatus = LED.NONE;
				while (true) {
					// The handler is read from the holder on every poll, so a handler replaced in
					// the holder is used from the next poll on.
					IHardwareHandler hardwareHandler = hardwareHandlerHolder.getHardwareHandler();
					LED currentLEDStatus = hardwareHandler.getStatusLED();
					// For example, GRAY, GRAY, ORANGE sets icons on the first and third polls
					// only. The gray icon set by updateLedLogoButtons shows until then.
					if (currentLEDStatus != lastLEDStatus) {

						switch (currentLEDStatus) {
						case GRAY:
							ledToUpdate.setIcon(new ImageIcon(grayLED));
							break;
						case RED:
							ledToUpdate.setIcon(new ImageIcon(redLED));
							break;
						case ORANGE:
							ledToUpdate.setIcon(new ImageIcon(orangeLED));
							break;
						case GREEN:
							ledToUpdate.setIcon(new ImageIcon(greenLED));
							break;
						// NONE keeps the current icon.
						case NONE:
							break;
						default:
							System.out.println("Warning: Unrecognized LED value in switch: " + currentLEDStatus);
							break;
						}
					}
					lastLEDStatus = currentLEDStatus;

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}

				}
			}

		});
		t.setPriority(Thread.NORM_PRIORITY-1);
		t.start();
	}

	private static Image grayLED = null;
	private static Image redLED = null;
	private static Image orangeLED = null;
	private static Image greenLED = null;
	private static Image logoImg = null;
	private static JButton ledButton;
	private static JButton logoButton;

	/**
	 * Stores the GUI holder's buttons in static fields so that run() can hand ledButton to the
	 * polling thread. grayLED must already be loaded, so buildUI calls this after loading the
	 * images.
	 */
	private void updateLedLogoButtons() {

		try {
			// If the read fails, the exception is printed and logoImg keeps its previous value.
			logoImg = ImageIO.read(getClass().getResource("/images/on.png"));
		} catch (IOException e) {
			System.out.println(e);
		}

        ledButton = swingProgramNodeGUIHolder.getGUI().getLedButton();
        logoButton = swingProgramNodeGUIHolder.getGUI().getLogoButton();

        // Clearing the text makes the button show only its image. The LED starts gray until
        // polling reports a different status.
        ledButton.setText(null);
		ledButton.setIcon(new ImageIcon(grayLED));
		ledButton.setOpaque(false);
		ledButton.setContentAreaFilled(false);
		ledButton.setBorderPainted(false);
		ledButton.setBorder(BorderFactory.createEmptyBorder());
		ledButton.setFocusPainted(false);
		ledButton.addActionListener(ledAction);

        logoButton.setText(null);
		logoButton.setIcon(new ImageIcon(logoImg));
		logoButton.setOpaque(false);
		logoButton.setContentAreaFilled(false);
		logoButton.setBorderPainted(false);
		logoButton.setBorder(BorderFactory.createEmptyBorder());
		logoButton.setFocusPainted(false);
		logoButton.addActionListener(logoAction);

	}

	public SwingHeaderView() {
		super();
		ledAction = new LedButtonAction();
		logoAction = new LogoButtonAction();
	}

	@Override
	public void buildUI() {
		// Only the logo read raises the IOException caught here. A failed LED read escapes as a
		// RuntimeException from readLed and stops buildUI before the buttons are configured.
		try {
			grayLED = readLed("grayLed.png");
			redLED = readLed("redLed.png");
			orangeLED = readLed("orangeLed.png");
			greenLED = readLed("greenLed.png");
			logoImg = ImageIO.read(getClass().getResource("/images/on.png"));
		} catch (IOException e) {
			System.out.println(e);
		}
		updateLedLogoButtons();
	}

	@Override
	public void run() {
		// Passes the static ledButton that buildUI set. It is still null if buildUI has not run.
		startLEDUpdateThread(ledButton);
	}

	public void setOrDialogCreatorFactory(ObjectFactory<IORDialogCreator> orDialogCreatorFactory) {
		this.orDialogCreatorFactory = orDialogCreatorFactory;
	}

	public void setControlBox(ControlBox controlBox) {
		this.controlBox = controlBox;
	}

    public void setSwingProgramNodeGUIHolder(SwingProgramNodeGUIHolder swingProgramNodeGUIHolder) {
        this.swingProgramNodeGUIHolder = swingProgramNodeGUIHolder;
    }

    public void setHardwareHandlerHolder(HardwareHandlerHolder hardwareHandlerHolder) {
        this.hardwareHandlerHolder = hardwareHandlerHolder;
    }
}
