/*
 * Builds the program node's Swing screen on the given panel and routes each user action to the
 * contribution. buildUI stores the contribution provider and wraps the panel in a GUI object kept
 * in guiHolder. It then restyles three titled panels, loads the info icon and attaches listeners.
 * Each listener asks the provider for the contribution when its event fires rather than holding
 * one. guiHolder and swingHeaderView must be set through their setters before buildUI, which uses
 * both.
 */
package com.ur.urcap.onrobot.impl.swing;

import com.valrovio.gui.swing.programnode.URCapSwingProgramNodeGUI;
import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.ur.urcap.onrobot.impl.animation.SwingHeaderView;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;

public class ORSwingProgramNodeView implements SwingProgramNodeView<IORSwingProgramNodeContribution> {
	/**
	 * Set in buildUI; listeners read it only when an event fires, so they act on whatever
	 * contribution it returns at that moment.
	 */
	private ContributionProvider<IORSwingProgramNodeContribution> contributionProvider;
	/**
	 * Holds the GUI object built in buildUI; getGUI reads it back from here.
	 */
	private SwingProgramNodeGUIHolder guiHolder;
	private Image infoImage;
	private ViewAPIProvider viewApiProvider;
	private SwingHeaderView swingHeaderView;
	/**
	 * Color drawn as the line inside each restyled titled border.
	 */
	private final Color URBlueColor = new Color(73, 157, 218); 

	/**
	 * Pressing the field opens the contribution's integer keyboard for this field, with the width
	 * callback receiving the entered value.
	 */
	private void addMouseListenerForWidthField(final JTextField widthInputField){
		widthInputField.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e){

				KeyboardNumberInput<Integer> keyboardWidthInput = contributionProvider.get().getKeyboardForWidthField();
				keyboardWidthInput.show(widthInputField, contributionProvider.get().getCallbackForWidthField());
			}
		});
	}

	private void addMouseListenerForForceField(final JTextField forceField){
		forceField.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e){

				KeyboardNumberInput<Integer> keyboardForceInput = contributionProvider.get().getKeyboardForForceField();
				keyboardForceInput.show(forceField, contributionProvider.get().getCallbackForForceField());
			}
		});

	}

	private void addMouseListenerForPayloadValueField(final JTextField payloadValueField){
		payloadValueField.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e){

				KeyboardNumberInput<Double> keyboardPayloadInput = contributionProvider.get().getKeyboardForPayloadField();
				keyboardPayloadInput.show(payloadValueField, contributionProvider.get().getCallbackForPayloadField());
			}
		});
	}


	/**
	 * Both press and release call openButtonAction with the event, so the contribution gets two
	 * calls per click and can tell them apart by the event's id.
	 */
	private void addMouseListenerForOpenButton(final JButton button){
		button.addMouseListener(new MouseAdapter(){

			public void mousePressed(MouseEvent e)
			{
				contributionProvider.get().openButtonAction(e);}
			public void mouseReleased(MouseEvent e)
			{
				contributionProvider.get().openButtonAction(e);}
		});}

	private void addMouseListenerForCloseButton(final JButton button){
		button.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e)
			{
				contributionProvider.get().closeButtonAction(e);}
			public void mouseReleased(MouseEvent e)
			{
				contributionProvider.get().closeButtonAction(e);}
		});}

	private void addActionListenerForSaveCurrentWidthButton(final JButton saveCurrentWidthButton){

		saveCurrentWidthButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				contributionProvider.get().saveCurrentWidthAction(e);

			}

		});
	}

	/**
	 * Registers a mouse listener, so the action fires on mouse release only; a press alone does
	 * nothing.
	 */
	private void addActionListenerForPerfomActionNow(final JButton performActionNowButton){

		performActionNowButton.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e) {
				contributionProvider.get().performActionNowAction(e);
			}
		});


	}

	private void addActionListenerForSetPayloadCheckBox(final JCheckBox setPayloadCheckbox){

		setPayloadCheckbox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				contributionProvider.get().setPayloadAction();

			}
		});
	}


	/**
	 * Registered on both the master and slave radio buttons, which share this one handler.
	 */
	private void addActionListenerForMasterSlaveButtons(final JRadioButton button) {
		button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				contributionProvider.get().masterSlaveRadioButtonAction();				

			}
		});
	}

	/**
	 * Logs to standard output before calling the contribution's handler.
	 */
	private void addActionListenerForHighForceButton(final JButton tooHighForceButton) {
		tooHighForceButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				System.out.println("Invoking tooHighForceButtonAction");
				contributionProvider.get().tooHighForceButtonAction();				
			}
		});
	}

	private void addActionListenerForDepthCompensationCheckBox(final JCheckBox depthCompensationCheckbox){

		depthCompensationCheckbox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				contributionProvider.get().depthCompensationAction();

			}
		});
	}
	
	/**
	 * Keeps the panel's titled border and its title but swaps the line drawn inside it for the
	 * blue one; Spring's Assert throws IllegalArgumentException if the border is not a
	 * TitledBorder or its title is null or empty.
	 */
	private void setPanelBlueLineBorder(JPanel p) {
		Border actualBorder = p.getBorder();
		Assert.isInstanceOf(TitledBorder.class, actualBorder, "border of panel must be a TitleBorder");
		TitledBorder tb = (TitledBorder) actualBorder;
		String title = tb.getTitle();
		Assert.isTrue(StringUtils.isNotEmpty(title), "borderTitle must not be null");

		Border lineBorder = BorderFactory.createLineBorder(URBlueColor);
		tb.setBorder(lineBorder);
	}

	/**
	 * The provider and the GUI holder are filled before any listener is attached, and getGUI below
	 * relies on the holder already holding this GUI.
	 */
	public void buildUI(JPanel panel, ContributionProvider<IORSwingProgramNodeContribution> contributionProvider) {
		this.contributionProvider = contributionProvider;
		URCapSwingProgramNodeGUI gui = new URCapSwingProgramNodeGUI(panel);
		guiHolder.setSwingProgramNodeGUI(gui);
		
		setPanelBlueLineBorder(gui.getTargetWidthAndForcelPanel());
		setPanelBlueLineBorder(gui.getCurrentWidthPanel());
		setPanelBlueLineBorder(gui.getMiscSettingsPanel());

		try {
			// The icon is read from the classpath; an IOException is rethrown unchecked, which
			// stops buildUI before any listener is attached.
			infoImage = ImageIO.read(getClass().getResource("/images/Info icon 40px.png"));
		} catch (IOException e) {

			throw new RuntimeException(e);
		}
		getGUI().getTooHighForceInfoButton().setIcon(new ImageIcon(infoImage));

		addActionListenerForHighForceButton(getGUI().getTooHighForceInfoButton());
		addMouseListenerForWidthField(gui.getWidthInputField());
		addMouseListenerForForceField(gui.getForceInputField());
		addActionListenerForSetPayloadCheckBox(gui.getSetPayloadCheckbox());
		addMouseListenerForPayloadValueField(gui.getSetPayloadValueField());
		addActionListenerForMasterSlaveButtons(gui.getMasterRadioButton());
		addActionListenerForMasterSlaveButtons(gui.getSlaveRadioButton());
		addActionListenerForDepthCompensationCheckBox(gui.getDepthCompensationCheckBox());
		addMouseListenerForOpenButton(gui.getOpenButton());
		addMouseListenerForCloseButton(gui.getCloseButton());
		addActionListenerForSaveCurrentWidthButton(gui.getSaveCurrentWidthButton());
		addActionListenerForPerfomActionNow(gui.getPerformActionNowButton());

		
		// The header view builds its own UI last, after this panel's listeners are in place.
		swingHeaderView.buildUI();
	}

	public URCapSwingProgramNodeGUI getGUI(){
		return guiHolder.getGUI();
	}

	public void setGuiHolder(SwingProgramNodeGUIHolder guiHolder){

		this.guiHolder = guiHolder;}

	public void setSwingHeaderView(SwingHeaderView swingHeaderView){

		this.swingHeaderView = swingHeaderView;}

	public void setApiProvider(ViewAPIProvider viewAPIProvider){
		this.viewApiProvider = viewAPIProvider;}

}
