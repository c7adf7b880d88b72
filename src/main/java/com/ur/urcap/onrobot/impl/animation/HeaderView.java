/*
 * Shows a small undecorated window with an LED button that mirrors the hardware status and a logo
 * button. Clicking the LED opens the hardware status dialog, and clicking the logo opens the about
 * dialog; each click gets a fresh creator from the factory. run() builds the frame, lays out the
 * buttons with the control box layout and starts a thread that polls the status and swaps the LED
 * icon. setProgramPosition and setInstallPosition move the frame and show it, and setInactive
 * hides it. The control box, dialog factory and hardware handler must be set before run(). The
 * frame, images and buttons are static, so all instances share them.
 */
package com.ur.urcap.onrobot.impl.animation;

import com.valrovio.model.controlbox.ControlBox;
import com.valrovio.model.controlbox.layout.ControlBoxLayout;

import java.awt.Container;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;

import obtaVex.IORDialogCreator;

import org.springframework.beans.factory.ObjectFactory;

import ixvaTec.IHardwareHandler;
import ixvaTec.LED;

@SuppressWarnings("serial")
public class HeaderView extends JFrame implements IHeaderView {
	private static final long serialVersionUID = 1L;
	/**
	 * Only run() assigns this. setProgramPosition, setInstallPosition and setInactive dereference
	 * it, so they need run() to have been called first.
	 */
	private static JFrame frame = null;
	private LedButtonAction ledAction;
	private LogoButtonAction logoAction;
	private IHardwareHandler hardwareHandler;
	private ObjectFactory<IORDialogCreator> orDialogCreatorFactory;
	private ControlBox controlBox;
	private ControlBoxLayout controlBoxLayout;
	@Override
	public void setHardwareHandler(final IHardwareHandler hardwareHandler)
	{
		this.hardwareHandler = hardwareHandler;
	}

	/**
	 * Fetches the layout from the control box on first use and caches it. It is synchronized so
	 * that callers on different threads share one cached instance. setControlBox must be called
	 * before this.
	 */
	private synchronized ControlBoxLayout fetchControlBoxLayout() {
		if (controlBoxLayout == null) {
			controlBoxLayout = controlBox.getControlBoxLayout();
		}
		return controlBoxLayout;
	}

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
     * Resolves ledFile inside the control box LED folder, then loads that path as a classpath
     * resource relative to this class. An IOException is rethrown unchecked, so the IOException
     * handlers of the callers never see it.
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
	 * Loads the images into static fields, then polls the LED status every 100 ms on a thread
	 * below normal priority, until that thread is interrupted.
	 */
	@Override
	public Thread startLEDUpdateThread(final JButton ledToUpdate) {
		// Only the logo read can raise the IOException caught here. The LED images are already
		// loaded by then, and the error is printed before polling starts.
		try {
			grayLED = readLed("grayLed.png");
			redLED = readLed("redLed.png");
			orangeLED = readLed("orangeLed.png");
			greenLED = readLed("greenLed.png");
			logoImg = ImageIO.read(getClass().getResource("/images/on.png"));
		} catch (IOException e) {
			System.out.println(e);
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Starting from NONE means the first poll that reports a colour sets the icon,
				// while an initial NONE changes nothing.
				LED lastLEDStatus = LED.NONE;
				while (true) {
					LED currentLEDStatus = hardwareHandler.getStatusLED();
					// The icon is replaced only when the status differs from the last poll. For
					// example, GREEN, GREEN, RED creates icons on the first and third polls only.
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
						// NONE leaves the current icon in place, so the button keeps showing the
						// last colour.
						case NONE:
							break;
						default:
							System.out.println("Warning: Unrecognized LED value in switch: " + currentLEDStatus);
							break;
						}
					}
					// NONE is recorded too, so GREEN, then NONE, then GREEN sets the green icon
					// again.
					lastLEDStatus = currentLEDStatus;

					// An interrupt ends the loop at its next sleep. The returned Thread is the
					// handle for doing that.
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
		return t;
	}

	public HeaderView() {
		super();
		ledAction = new LedButtonAction();
		logoAction = new LogoButtonAction();
		setTitle("OR Header View");
	}

	/**
	 * Returns true once run() has created the frame on any instance, because frame is static.
	 */
	public static boolean isSet() {
		if (frame != null) {
			return true;
		} else {
			return false;
		}
	}

	private static Image grayLED = null;
	private static Image redLED = null;
	private static Image orangeLED = null;
	private static Image greenLED = null;
	private static Image logoImg = null;
	private static JButton ledButton;
	private static JButton logoButton;

	/**
	 * With a null layout, the setBounds calls below alone decide where the buttons sit and how big
	 * they are.
	 */
	private void addComponentsToPane(Container pane) {
		pane.setLayout(null);

		try {
			logoImg = ImageIO.read(getClass().getResource("/images/on.png"));
		} catch (IOException e) {
			System.out.println(e);
		}

		ledButton = new JButton();
		logoButton = new JButton();

		ledButton.setOpaque(false);
		ledButton.setContentAreaFilled(false);
		ledButton.setBorderPainted(false);
		ledButton.setBorder(BorderFactory.createEmptyBorder());
		ledButton.setFocusPainted(false);
		ledButton.addActionListener(ledAction);

		logoButton.setIcon(new ImageIcon(logoImg));
		logoButton.setOpaque(false);
		logoButton.setContentAreaFilled(false);
		logoButton.setBorderPainted(false);
		logoButton.setBorder(BorderFactory.createEmptyBorder());
		logoButton.setFocusPainted(false);
		logoButton.addActionListener(logoAction);

		pane.add(ledButton);
		pane.add(logoButton);

		Insets insets = pane.getInsets();

		ControlBoxLayout cbLayout = fetchControlBoxLayout();
		// Both buttons are 28 px tall and sit 2 px below the top inset. The LED width and the logo
		// left offset come from the control box layout, and the logo is 60 px wide inside the
		// 100×35 frame.
		ledButton.setBounds(2 + insets.left, 2 + insets.top, cbLayout.getHeaderViewLedBoundsWidth(), 28);
		logoButton.setBounds(cbLayout.getHeaderViewLogoButtonBoundsInsetsLeftOffset() + insets.left, 2 + insets.top, 60, 28);
		// Polling starts as soon as the buttons exist, before run() positions the frame or any
		// caller shows it.
		startLEDUpdateThread(ledButton);
	}

	/**
	 * Builds and places the frame but leaves it hidden; setProgramPosition or setInstallPosition
	 * makes it visible. Calling run() again replaces the shared static frame.
	 */
	public void run() {
		frame = new JFrame();
		// Closing this frame exits the JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		addComponentsToPane(frame.getContentPane());
		ControlBoxLayout layout = fetchControlBoxLayout();
		frame.setLocation(layout.getHeaderViewLocation());
		frame.setSize(100, 35);
		frame.setUndecorated(true);
		frame.getContentPane().setBackground(layout.getBackgroundColor());
		frame.setTitle("OR Header View");
	}

	@Override
	public void setProgramPosition() {
		frame.setLocation(fetchControlBoxLayout().getProgramLocation());
		frame.setVisible(true);
	}

	@Override
	public void setInstallPosition() {
		frame.setLocation(fetchControlBoxLayout().getHeaderViewLocation());
		frame.setVisible(true);
	}

	@Override
	public void setInactive() {
		frame.setVisible(false);
	}

	public void setOrDialogCreatorFactory(ObjectFactory<IORDialogCreator> orDialogCreatorFactory) {
		this.orDialogCreatorFactory = orDialogCreatorFactory;
	}

	public void setControlBox(ControlBox controlBox) {
		this.controlBox = controlBox;
	}
}
