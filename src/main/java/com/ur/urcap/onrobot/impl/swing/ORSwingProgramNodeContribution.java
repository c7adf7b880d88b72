/*
 * Backs a program node that drives a gripper. It keeps the node's target width, force, payload,
 * depth-compensation flag and slave selection in the DataModel, fills the Swing view from those
 * values and writes URScript for them. Setters inject its collaborators, and initialize(DataModel)
 * must run before the view opens. openView and closeView bracket the time the view is shown: they
 * start and stop the controller-status polling thread, the redraw animation and the high-force
 * check. Edits from keypads and buttons pass through setWidth, setForce and setPayload, which
 * clamp to the gripper model's limits and store the result; setWidth also rebuilds the node name.
 * generateScript and performActionNowAction emit an optional function definition and then a call
 * whose arguments are read back from the model.
 */
package com.ur.urcap.onrobot.impl.swing;

import com.valrovio.gui.swing.programnode.URCapSwingProgramNodeGUI;
import com.valrovio.model.GripperModel;
import com.valrovio.model.ModelId;
import com.valrovio.model.controlbox.ControlBox;
import com.valrovio.model.controlbox.URSoftware;
import com.valrovio.parametersubstitution.ParameterSubstitutor;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.undoredo.UndoRedoManager;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.ur.urcap.onrobot.impl.Activator;
import com.ur.urcap.onrobot.impl.BracketType;
import com.ur.urcap.onrobot.impl.CurrentORInstallationNodeContributionHolder;
import com.ur.urcap.onrobot.impl.IORInstallationNodeContribution;
import com.ur.urcap.onrobot.impl.IORProgramNodeContribution;
import com.ur.urcap.onrobot.impl.IRGSettings;
import com.ur.urcap.onrobot.impl.ORInstallationNodeContribution;
import com.ur.urcap.onrobot.impl.URCapAPIHolder;
import com.ur.urcap.onrobot.impl.animation.ISwingHeaderView;
import com.ur.urcap.onrobot.impl.animation.IWidthAnimation;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import obtaVex.ControllerStatus;
import obtaVex.IGripperListen;
import obtaVex.IORDialogCreator;
import obtaVex.IReDraw;
import obtaVex.Offset;

import org.springframework.beans.factory.ObjectFactory;

import ixvaTec.GripDirection;
import ixvaTec.GripperStatus;
import ixvaTec.SendRobotProgram;

public class ORSwingProgramNodeContribution implements ProgramNodeContribution, InitializableSwingProgramNodeContribution, IORProgramNodeContribution, IORSwingProgramNodeContribution {
	/**
	 * Keys under which the node's values are stored in the DataModel. WIDTH and FORCE hold integer
	 * strings, PAYLOAD a float, NAME the title, and the others booleans; SLAVE records whether the
	 * slave gripper of a dual bracket is targeted.
	 */
	private static String NAME = "name";
	private static String WIDTH = "width";
	private static String FORCE = "force";
	private static String PAYLOAD = "payload";
	private static String SETPAYLOAD = "setPayload";
	private static String SLAVE = "gripperSelection";
	private static String COMPENSATE = "depthCompensate";

	private URSoftware urSoftware;
	private LanguageHandler languageHandler;
	private IORInstallationNodeContribution orInstallationNodeContribution;
	private SendRobotProgram sendRobotProgram;
	private IWidthAnimation widthAnimation;
	private IReDraw reDraw;
	private ISwingHeaderView swingHeaderView;
	private IGripperListen gripperListen;
	private IORDialogCreator dialogCreator;

	private URCapAPIHolder urCapAPIHolder;
	// gives access to the current ORInstallationNodeContribution
	private CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder;
	private ObjectFactory<IReDraw> reDrawFactory;

	/**
	 * Cached copies of model values, loaded in initialize and written back when the matching GUI
	 * control changes. gripperScriptFunction takes the payload and compensation flags from these
	 * fields rather than from the model.
	 */
	private boolean slaveSelected = false;
	private boolean setPayloadValue = true;
	private boolean setCompValue = false;
	private Float payloadValue = 0.0F;
	private DataModel model;
	/**
	 * Static, so these flags are shared by every instance of this node; setOpen and setOpenDown
	 * write them and the static getters expose them.
	 */
	private static boolean openDown = false;
	private static boolean viewOpen = false;

	/**
	 * Snapshots of installation settings. Bracket type and offset are taken in initialize, the
	 * dual flag on slave selection or in isDefined. isDefined compares them with the current
	 * settings to detect changes and refresh the name or width.
	 */
	private BracketType copyBracketType;
	private boolean copyIsDual;
	private String copyOffset;

	private IRGSettings rgSettings;

	/**
	 * Polling thread created by openView and interrupted by closeView.
	 */
	private Thread buttonDisable;
	
	/**
	 * Last clamped width and force. The grip-direction hint and the high-force check read them
	 * without going back to the model.
	 */
	private int uiTargetWidth;
	private int uiTargetForce;

	private String maxForceString;

	/**
	 * Returns an empty string until updateName has stored a name; getTitle shows this value.
	 */
	private String getName() {
		return model.get(NAME, "");
	}

	@Override
	public void trigIsDefined() {
		// The defined flag is recorded as an undoable change, and only while the UR software
		// allows data model writes.
		if (!urSoftware.isDataModelWriteForbidden()) {
			getUndoRedoManager().recordChanges(new UndoableChanges() {
				@Override
				public void executeChanges() {
					model.set("trigIsDefined", true);
					model.set("trigIsDefined", 1);
				}
			});
		}
	}
	
	@Override
	public String getTitle() {
		return getName();
	}

	private boolean isSlaveButtonActivated() {
		// Reads the live radio button state rather than the slaveSelected field.
		return getGUI().getSlaveRadioButton().isSelected();
	}
	
	private boolean isDualBracketAndSlaveSelected() {
		// True only when the bracket carries two grippers and the slave is selected, so a stored
		// slave selection is ignored on a single bracket.
		return rgSettings.isDualGripper() && slaveSelected;
	}
	
	public void initialize(final DataModel model) {
		// Registers this node as the most recently added one with the current installation
		// contribution before any model value is read.
		orInstallationNodeContribution = 
				currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution();
		orInstallationNodeContribution.setLastAddedRGNode(this);
		this.model = model;

		slaveSelected = this.model.get(SLAVE, slaveSelected);
		setPayloadValue = this.model.get(SETPAYLOAD, setPayloadValue);
		// True when exactly one of NAME and COMPENSATE is set; for example, a named node with no
		// compensation key falls back to false. When both or neither are set, the field's current
		// value (false at construction) is the default.
		if (this.model.isSet(NAME) == !this.model.isSet(COMPENSATE)) {
			setCompValue = this.model.get(COMPENSATE, false);
		} else {
			setCompValue = this.model.get(COMPENSATE, setCompValue);
		}
		// A new node has no name yet, so the compensation flag is written once and is stored from
		// the start.
		if (!this.model.isSet(NAME))
			this.model.set(COMPENSATE, setCompValue);
		
		// The width is stored as a string and may hold a decimal, e.g. "12.6" rounds to 13 before
		// clamping; a missing key gives 0.
		String str_width = this.model.get(WIDTH, "0");
		int comp_width = (int) Math.round(Double.parseDouble(str_width));
		//make sure values are within bounds according to grip direction
		comp_width = setWidth(comp_width, false);
		// These calls write directly to the model without an undo record, regenerate the name and
		// set uiTargetWidth.
		setWidth(comp_width, false);
		
		// A missing force falls back to the injected maxForceString, so a new node starts at that
		// force before it is clamped to the model's [min, max] range.
		String str_force = this.model.get(FORCE, maxForceString);
		int force = (int) Math.round(Double.parseDouble(str_force));
		// make sure values are within bounds according to grip direction
		force = setForce(force, false);
		setForce(force, false);
		
		// The payload is clamped to [0, max payload] and written back to the model.
		payloadValue = this.model.get(PAYLOAD, payloadValue);
		payloadValue = setPayload(payloadValue);
		
		// Snapshots that isDefined compares against later.
		copyBracketType = rgSettings.getBracketType();
		copyOffset = rgSettings.getOffset();
		
		//Initialise Redraw
		reDraw = reDrawFactory.getObject();
		// Each node gets a fresh redraw object from the factory. The width animation and header
		// view are run at most once across all instances because of the static flags, and the
		// animation is started before it is handed to the redraw.
		startWidthAnimation();
		reDraw.setWidthAnimation(widthAnimation);
		startSwingHeaderView();
	
	}
	
	/**
	 * Static guard: once set by any instance, later nodes skip running the animation.
	 */
	private static boolean startedWidthAnimation = false;
	private synchronized void startWidthAnimation() {
		if (!startedWidthAnimation) {
			widthAnimation.run();
			startedWidthAnimation = true;
		}
		
	}
	
	/**
	 * Static guard for the header view, used the same way as the animation flag.
	 */
	private static boolean startedSwingHeaderView = false;
	private synchronized void startSwingHeaderView() {
		if (!startedSwingHeaderView) {
			swingHeaderView.run();
			startedSwingHeaderView = true;
		}
	}

	/**
	 * Parses the stored width string and rounds decimals, e.g. "7.5" gives 8; a missing key gives
	 * 0.
	 */
	private int readWidthFromModel() {
		String strWidth = model.get(WIDTH, "0");
		int compWidth = (int) Math.round(Double.parseDouble(strWidth));
		return compWidth;
	}

	private UndoRedoManager getUndoRedoManager() {
		// Fetched from the provider on each call, so setApiProvider must have run first.
		return programApiProvider.getProgramAPI().getUndoRedoManager();
	}
	
	/**
	 * Picks the name format from the dual-gripper setting and the slave selection, then fills in
	 * the width with String.format; the injected format strings must accept an int. With the wrap,
	 * the change is recorded as an undoable step; without it, the model is written directly.
	 */
	private void updateName(final int inputWidth, boolean useUndoableChangesWrap) {
		if (useUndoableChangesWrap) {
			getUndoRedoManager().recordChanges(new UndoableChanges() {
				@Override
				public void executeChanges() {
					if (rgSettings.isDualGripper()) {
						if (slaveSelected) {
							model.set(NAME, String.format(rgSlaveWidthFormat, inputWidth));
						} else {
							model.set(NAME, String.format(rgMasterWidthFormat, inputWidth));
						}
					} else {
						model.set(NAME, String.format(rgWidthFormat, inputWidth));
					}
				}
			});
		} else { // if undoable changes are not wanted
			if (rgSettings.isDualGripper()) {
				if (slaveSelected) {
					model.set(NAME, String.format(rgSlaveWidthFormat, inputWidth));
				} else {
					model.set(NAME, String.format(rgMasterWidthFormat, inputWidth));
				}
			} else {
				model.set(NAME, String.format(rgWidthFormat, inputWidth));
			}
		}
	}
	
	/**
	 * if value > full width - 2 * offset -> value bounded to full width - 2 * offset
	 * if value < 0 - 2 * offset -> value bounded to 0 - 2 * offset
	 * 
	 * @param value
	 * @return adjusted value in interval [-2 * offset, full width - 2 * offset]
	 */
	private int adjustWidthToLimits(int value) {
		// Offset.get() is read for each bound. For example, full width 110 and offset 5 give the
		// range [-10, 100], so 105 becomes 100 and -20 becomes -10. The int cast truncates a
		// fractional bound.
		if (value > gripperModel.getFullWidth() - 2 * Offset.get())
			value = (int) (gripperModel.getFullWidth() - 2 * Offset.get());
		if (value < 0 - 2 * Offset.get())
			value = (int) (0 - 2 * Offset.get());
		return value;
	}
	
	/**
	 * Clamps the value, stores it as an integer string, rebuilds the name with the clamped value
	 * and remembers it for the UI checks. Callers use the returned value to refresh the input
	 * field.
	 */
	private int setWidth(final int value, boolean useUndoableChangesWrap) {
		final int adjustedValue = adjustWidthToLimits(value);		
		
		if (useUndoableChangesWrap) {
			getUndoRedoManager().recordChanges(new UndoableChanges() {
				@Override
				public void executeChanges() {
					model.set(WIDTH, Integer.toString(adjustedValue));
				}
			});
		} else { // if undoable changes are not wanted
			model.set(WIDTH, Integer.toString(adjustedValue));
		}
		
		updateName(adjustedValue, useUndoableChangesWrap);
		uiTargetWidth = adjustedValue;
		return adjustedValue;
	}
	
	private int setForce(final int value, boolean useUndoableChangesWrap) {
		// make sure values are within bounds according to grip direction
				int adjustedValue = value;
				// For example, with min 3 and max 40, an input of 55 becomes 40 and 1 becomes 3;
				// the result is stored as an integer string.
				if (value > gripperModel.getMaxForce())
					adjustedValue = gripperModel.getMaxForce();
				if (value < gripperModel.getMinForce())
					adjustedValue = gripperModel.getMinForce();			
				
				final String forceValue;
				forceValue = Integer.toString(adjustedValue);
				
				if (useUndoableChangesWrap) {
					getUndoRedoManager().recordChanges(new UndoableChanges() {
						@Override
						public void executeChanges() {
							model.set(FORCE, forceValue);
						}
					});
				} else {
					// if undoable changes are not wanted
					model.set(FORCE, forceValue);
				}
				// checkForTooHighForceCondition compares this value with 20.
				uiTargetForce = adjustedValue;
				return adjustedValue;
	}
	
	/**
	 * if value > gripperModel.getMaxPayload() -> value bounded to gripperModel.getMaxPayload()
	 * if value < 0 -> value bounded to 0
	 * 
	 * @param value
	 * @return adjusted value in interval [0, gripperModel.getMaxPayload()]
	 */
	private float setPayload(float value) {
		
		// Unlike width and force, the payload is always written without an undo record, including
		// when a keypad callback calls this.
		if (value > gripperModel.getMaxPayload())
			value = gripperModel.getMaxPayload();
		if (value < 0.0f)
			value = 0.0f;
		model.set(PAYLOAD, value);		
		return value;
	}
	
	/**
	 * Injected scheduler that runs both the periodic high-force check and the task that stops it.
	 * Both futures are kept so that either can be cancelled.
	 */
	private ScheduledExecutorService highForceCheckScheduledExecutorService;
	/**
	 * Filled lazily by getAbsHash.
	 */
	private Integer absHash;
	private ProgramAPIProvider programApiProvider;
	private ORSwingProgramNodeView orSwingProgramNodeView;
	private ScheduledFuture<?> highForceCheckerFuture;
	private ScheduledFuture<?> highForceCheckerCancellerFuture;
	private CreationContext creationContext;

	
	/**
	 * Cancels both the periodic check and its pending stopper, interrupting them if they are
	 * running, and clears the references. With nothing scheduled this does nothing.
	 */
	private void cancelHighForceChecker() {
		if (highForceCheckerFuture != null) {
			highForceCheckerFuture.cancel(true);
			highForceCheckerFuture = null;
		}
		if (highForceCheckerCancellerFuture != null) {
			highForceCheckerCancellerFuture.cancel(true);
			highForceCheckerCancellerFuture =  null;
		}
	}
	
	private void startHighForceThread() {
		
		// Only ModelId.P2RG2 is checked. Any previous checker is cancelled, then the check runs at
		// once and every 250 ms until a one-shot task cancels it after 4600 ms. That gives about
		// 19 runs, at 0, 250, …, 4500 ms.
		if (gripperModel.getGripperModelId() != ModelId.P2RG2) {
			return; // this feature only exists for P2RG2
		}
		
		cancelHighForceChecker();
		
		Runnable run = new Runnable() {
			@Override
			public void run() {
				checkForTooHighForceCondition();
			}
		};

		// start the executor that updates the force info button visibility
		highForceCheckerFuture = highForceCheckScheduledExecutorService.
				scheduleAtFixedRate(run, 0, 250, TimeUnit.MILLISECONDS);

		Runnable cancelCheckerRunnable = new Runnable(){
			@Override
			public void run() {
				// Reads the field when it fires; cancelHighForceChecker also cancels this task
				// before it replaces the field.
				highForceCheckerFuture.cancel(true);
			}
			
		};
		 // Bounds how long the periodic checks keep running after an action starts.
		 long MAX_TIME_FULL_STROKE_RG2P2 = 4600; // ms
		highForceCheckerCancellerFuture = highForceCheckScheduledExecutorService.
				schedule(cancelCheckerRunnable, MAX_TIME_FULL_STROKE_RG2P2, TimeUnit.MILLISECONDS);
	}
	

	/**
	 * A button click stops any running polling window and then checks once, synchronously on the
	 * caller's thread.
	 */
	private void buttonTriggeredHighForceCheck() {
		// stop any existing checks
		cancelHighForceChecker();
		// new run explicitly on button clicks
		checkForTooHighForceCondition();
	}
	
	/**
	 * Runs the gripper program for the selected width on release and sets
	 * the grip direction hint depending on the distance from the actual width.
	 */
	@Override
	public void performActionNowAction(MouseEvent evt){
		// The script is sent only on mouse release. The high-force polling and the hint update run
		// for every mouse event this handler receives.
		System.out.println("Performing the action..");
		if (evt.getID() == MouseEvent.MOUSE_RELEASED) {
			// Defines the node's hash-named function and appends its call. Building the call also
			// re-clamps the stored width and writes it back as an undoable change.
			ArrayList<String> commandDef = singleStepScript();
			commandDef.add(gripperScriptFunction(true, true));
			sendRobotProgram.primaryProgram(commandDef);
		}
		
		// start the executor that updates the force info button visibility
		startHighForceThread();
		
		{
			GripDirection gripDirectionHint;
			// Compares the drawn width with the last target, and a difference within 2 means no
			// hint. For example, current 50 and target 30 give +20, so TOWARDS_CLOSE; current 30
			// and target 50 give TOWARDS_OPEN.
			int widthDiff = getCurrentWidth() - uiTargetWidth;
			if (Math.abs(widthDiff) <= 2) {
				gripDirectionHint = GripDirection.NOT_AVAILABLE;
			} else {
				if (widthDiff > 0) {
					gripDirectionHint = GripDirection.TOWARDS_CLOSE;
				} else {
					gripDirectionHint = GripDirection.TOWARDS_OPEN;
				}
			}
			// Passes whether the slave of a dual bracket is targeted, together with the hint.
			rgSettings.setGripDirectionHint(isDualBracketAndSlaveSelected(), gripDirectionHint);
		}
	}
	
	/**
	 * Saves the actual gripper width as the selected width.
	 * If a grip is detected, 3 mm is subtracted or added depending on the grip direction.
	 */
	private void saveActualWidth() {
		// Converts the measured angle to a raw width and removes the offset twice; raw 62.4 with
		// offset 5 gives 52.4. Adding 0.5 before intValue truncates to the nearest integer, here
		// 52.
		float angle = (float) gripperListen.getGripperAngle();
		Double measuredWidth = new Double(gripperListen.getRawGripperWidth(angle) - Offset.get() * 2.0);
		// round to nearest int when converting to int
		measuredWidth += 0.5; 
		boolean gripDetected;
		
		// Grip state is taken for the gripper selected in the installation view, not from this
		// node's slaveSelected field.
		if (currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().isViewSlaveSelected()) {
			gripDetected = gripperListen.getSlaveGrip();
		} else {
			gripDetected = gripperListen.getMasterGrip();
		}
		
		// With a grip, 3 is subtracted for TOWARDS_CLOSE and added for TOWARDS_OPEN, e.g. 52
		// becomes 49 or 55. With any other direction, intWidth stays 0.
		int intWidth = 0;
		if (gripDetected) {
			if (currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().getHardwareHandler().getGripDirection() == GripDirection.TOWARDS_CLOSE) {
				intWidth = measuredWidth.intValue() - 3;
			} else if (currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution().getHardwareHandler().getGripDirection() == GripDirection.TOWARDS_OPEN) {
				intWidth = measuredWidth.intValue() + 3;
			}
		} else {
			intWidth = measuredWidth.intValue();
		}

		// Clamped and stored as an undoable change; the field shows the clamped value, not the
		// measured one.
		intWidth = setWidth(intWidth, true);

		getGUI().getWidthInputField().setText(Integer.toString(intWidth));
	}
	
	@Override
	public void openButtonAction(MouseEvent evt) {
		//request full width with the default action force and slave status on press,
		//stop the gripper action on release.
		int eventId = evt.getID();
		// Requests full width on press, and the gripper keeps moving until the release stops it.
		// Other mouse events only run the check and the hint below.
		if (eventId == MouseEvent.MOUSE_PRESSED) {
			orInstallationNodeContribution.getHardwareHandler().gripper_action(
					gripperModel.getFullWidth(),
					gripperModel.getActionDefaultForce(),
					isSlaveButtonActivated(), true, false);
		}
		
		if (eventId == MouseEvent.MOUSE_RELEASED) {
			orInstallationNodeContribution.getHardwareHandler().stop_gripper_action();
		}
		
		// Runs on press and release alike, and the TOWARDS_OPEN hint is set whatever the event.
		buttonTriggeredHighForceCheck();
		rgSettings.setGripDirectionHint(isDualBracketAndSlaveSelected(), GripDirection.TOWARDS_OPEN);
	}

	@Override
	public void closeButtonAction(MouseEvent evt){
		//request 0 width with the default action force and slave status on press,
		//stop the gripper action on release.
		int eventId = evt.getID();
		// Mirrors openButtonAction but targets width 0 and sets the TOWARDS_CLOSE hint.
		if (eventId == MouseEvent.MOUSE_PRESSED) {
			orInstallationNodeContribution.getHardwareHandler().gripper_action(
					0,
					gripperModel.getActionDefaultForce(),
					isSlaveButtonActivated(), true, false);
		}
		if (eventId == MouseEvent.MOUSE_RELEASED) {
			orInstallationNodeContribution.getHardwareHandler().stop_gripper_action();
		}
		
		buttonTriggeredHighForceCheck();
		rgSettings.setGripDirectionHint(isDualBracketAndSlaveSelected(), GripDirection.TOWARDS_CLOSE);
	}

	@Override
	public void saveCurrentWidthAction(ActionEvent e) {
		saveActualWidth();
		buttonTriggeredHighForceCheck();
	}
	
	private void setLabelTextTranslation(String translationKey, JLabel jLabel) {
		// Each helper replaces a control's text with the translation for the key and passes the
		// present text along with it.
		jLabel.setText(languageHandler.getTranslation(translationKey, jLabel.getText()));
	}
	
	private void setButtonTextTranslation(String translationKey, AbstractButton button) {
		button.setText(languageHandler.getTranslation(translationKey, button.getText()));
	}
	
	private void setPanelBorderTitleTranslation(String translationKey, JPanel panel) {
		// The cast requires a TitledBorder on the panel; any other border throws
		// ClassCastException.
		TitledBorder border = (TitledBorder) panel.getBorder();
		border.setTitle(languageHandler.getTranslation(translationKey, border.getTitle()));
	}
	
	private void translateProgramContribution() {
		// Relabels every text control of the view; openView calls this each time.
		URCapSwingProgramNodeGUI gui = orSwingProgramNodeView.getGUI();
		setLabelTextTranslation("widthLbl", gui.getWidthInputLabel());
		
		setLabelTextTranslation("mm", gui.getCurrentWidthUnitLabel());
		
		setLabelTextTranslation("forceLbl", gui.getForceInputLabel());
		setLabelTextTranslation("N", gui.getForceInputUnitLabel());
		
		setButtonTextTranslation("setPayloadLbl", gui.getSetPayloadCheckbox());
		setLabelTextTranslation("kg", gui.getSetPayloadUnitLabel());
		
		setButtonTextTranslation("setDepthCompensationLbl", gui.getDepthCompensationCheckBox());
				
		setPanelBorderTitleTranslation("currentWidthLbl", gui.getCurrentWidthPanel());

		setPanelBorderTitleTranslation("targetPaneTitle", gui.getTargetWidthAndForcelPanel());
		setPanelBorderTitleTranslation("settings", gui.getMiscSettingsPanel());


		setLabelTextTranslation("mm", gui.getCurrentWidthUnitLabel());

		setButtonTextTranslation("actionBtn", gui.getPerformActionNowButton());
		
		setButtonTextTranslation("openbtn", gui.getOpenButton());
		setButtonTextTranslation("closebtn", gui.getCloseButton());

		setButtonTextTranslation("master", gui.getMasterRadioButton());
		setButtonTextTranslation("slave", gui.getSlaveRadioButton());
	}

	@Override
	public void tooHighForceButtonAction() {
		dialogCreator.createHigherForceThanSpecifiedMightBeReachedDialog();
	}
	
	private int getCurrentWidth() {
		// Width and grip state come from the redraw object, which openView binds to the
		// current-width label.
		return reDraw.getCurrentWidth();
	}
	
	private boolean isGripDetected() {
		return reDraw.isGripDetect();
	}
	
	private void setHighForceButtonInvisible() {
		getGUI().getTooHighForceInfoButton().setVisible(false);
	}
	
	// Checks whether the force set is 20 or more, target and actual width
	// are different by 10 (or more) while grip detected
	// If wanting to extend 'check' functionality beyond visibility of the button,
	// consider broadening this check or factor out to another method.
	private void checkForTooHighForceCondition() {
		ModelId gripperId = gripperModel.getGripperModelId();
		if (gripperId != ModelId.P2RG2) {
			// this also stops execution if the gripper switches to another one
			// while running (when called explicitly by user button clicks)
			return;
		}
		
		JButton highForceButton = getGUI().getTooHighForceInfoButton();
		boolean visibleTooHighForceButton = false;
		// For example, target force 25, target width 40 and drawn width 28 with a grip give a
		// difference of 12, so the button is shown. A force of 19 never shows it.
		if (uiTargetForce >= 20 && isGripDetected()
				&& Math.abs(uiTargetWidth - getCurrentWidth()) >= 10) {
			visibleTooHighForceButton = true;
		}
		
		boolean isVisible = highForceButton.isVisible(); 
		// Visibility is changed only when it differs from the wanted state.
		if (visibleTooHighForceButton != isVisible) { 
			highForceButton.setVisible(visibleTooHighForceButton);
		}
	}
	
	@Override
	public void openView() {
		// Each opening re-reads the current installation contribution, re-registers this node and
		// refreshes the name from the stored width as an undoable change.
		orInstallationNodeContribution = 
				currentORInstallationNodeContributionHolder.getCurrentORInstallationNodeContribution();
		orInstallationNodeContribution.setLastAddedRGNode(this);

		updateName(readWidthFromModel(), true);
		
		if (Activator.appRuntimeModelId.isPlatform2()) {
		}
				
		translateProgramContribution();
		
		// Sets the shared open flag before the animation starts; closeView clears it and stops the
		// redraw.
		setOpen(true);
		orInstallationNodeContribution.setMasterSlaveView(isDualBracketAndSlaveSelected());

		//Revive gripper
		widthAnimation.reviveGrip();
		
		reDraw.animate(getGUI().getCurrentWidthValueLabel(), this);
		
		widthAnimation.change();
		
		// The fingertip offset goes to the animation and to the label with one decimal, e.g. 4.76
		// shows as 4.8.
		widthAnimation.offset((float)Offset.get());
		DecimalFormat dF = new DecimalFormat("0.0");
		setLabelTextTranslation("mm", getGUI().getFingertipOffsetUnitLabel());
		setLabelTextTranslation("fingertipOffsetLbl", getGUI().getFingertipOffsetLabel());
		getGUI().getFingertipOffsetValueLabel().setText(dF.format(Offset.get()));
		
		// Fields show the model text as stored. Without a stored value, width shows "0" and force
		// shows maxForceString.
		if (model.isSet(WIDTH)) {
			System.out.println("recorded input from WIDTH in model." + model.get(WIDTH, "0"));
			getGUI().getWidthInputField().setText(model.get(WIDTH, "0"));
		} else {
			getGUI().getWidthInputField().setText("0");
		}
		if (model.isSet(FORCE)) {
			System.out.println("recorded input from FORCE in model." + model.get(FORCE, ""));
			getGUI().getForceInputField().setText(model.get(FORCE, ""));
		} else {
			getGUI().getForceInputField().setText(maxForceString);
		}		
		getGUI().getSetPayloadCheckbox().setSelected(setPayloadValue);
		getGUI().getDepthCompensationCheckBox().setSelected(setCompValue);

		dF = new DecimalFormat("0.0");
		getGUI().getSetPayloadValueField().setText(dF.format(payloadValue));

		// The master/slave choice is visible only for a dual bracket. Otherwise the master button
		// is forced on, but the slaveSelected field is left unchanged.
		if (orInstallationNodeContribution.getRGSettings().isDualGripper()) {
			getGUI().getMasterRadioButton().setSelected(!slaveSelected);
			getGUI().getSlaveRadioButton().setSelected(slaveSelected);
			enableVisibleMasterSlaveGroup(true);	
		} else {
			enableVisibleMasterSlaveGroup(false);
			getGUI().getMasterRadioButton().setSelected(true);
			getGUI().getSlaveRadioButton().setSelected(false);
		}
		
		// Every 150 ms, while no gripper action is running, this enables the action buttons only
		// if the controller reports ready; during an action they keep their state. Button changes
		// go through invokeLater, and closeView's interrupt ends the loop through
		// InterruptedException.
		buttonDisable = new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				boolean running = true;
				while (running) {
					try {
						wait(150);
						if (true == orInstallationNodeContribution.getHardwareHandler().isAction_flag()) {
							// do nothing
						} else {
							// The buttons are changed on the event thread.
							final boolean ready = ControllerStatus.CONTROLLER_READY == orInstallationNodeContribution.getHardwareHandler().getControllerStatus();
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									enableActionButtonGroup(ready);
								}
							});
						}
					} catch (InterruptedException e) {
						running = false;
					}
				}
			}
		});
		
		// Lower than Thread.NORM_PRIORITY, which is 5.
		buttonDisable.setPriority(3);
		buttonDisable.start(); // disables the action buttons while the controller is not ready
		setHighForceButtonInvisible();
	}
	
	private void enableVisibleMasterSlaveGroup(boolean enable) {
		getGUI().getMasterSlavePanel().setVisible(enable);
	}
	
	private void enableActionButtonGroup(boolean enable) {
		getGUI().getPerformActionNowButton().setEnabled(enable);
		getGUI().getOpenButton().setEnabled(enable);
		getGUI().getCloseButton().setEnabled(enable);
		getGUI().getSaveCurrentWidthButton().setEnabled(enable);
	}

	@Override
	public void closeView() {
		// Clears the open flag and stops the redraw before it releases the animation, the polling
		// thread and the high-force checker.
		setOpen(false);

		// Kill the gripper, clearing resources.
		widthAnimation.killGrip();
		if (buttonDisable != null) {
			buttonDisable.interrupt();
			buttonDisable = null;
		} else {
			System.out.println("buttonDisable == null ! Should not happen");
		}
		// stop the high force checker
		cancelHighForceChecker();
		
		setHighForceButtonInvisible();
	}
	
	
	@Override
	public boolean isDefined() {
		// An off or initializing gripper makes the node undefined before any settings are synced.
		if (orInstallationNodeContribution.getHardwareHandler().getGripperStatus() 
				== GripperStatus.GRIPPER_OFF) {
			return false;
		}
		if (orInstallationNodeContribution.getHardwareHandler().getGripperStatus() 
				== GripperStatus.GRIPPER_INIT) {
			return false;
		}
		// While this node still refers to the installation node the API returns, changes to the
		// dual flag, bracket type or offset since the last call are adopted. Otherwise the
		// reference is replaced and the name refreshed.
		if (orInstallationNodeContribution.equals(urCapAPIHolder.getAPI()
				.getInstallationNode(ORInstallationNodeContribution.class))) {
			if (copyIsDual != orInstallationNodeContribution.getRGSettings().isDualGripper()) {
				copyIsDual = orInstallationNodeContribution.getRGSettings().isDualGripper();
				if (!copyIsDual) {
					getGUI().getMasterRadioButton().setSelected(true);
				}
			}
			// A bracket change only renames the node. An offset change also re-clamps the stored
			// width, because the allowed range depends on the offset.
			if (!copyBracketType.equals(orInstallationNodeContribution.getRGSettings().getBracketType())) {
				copyBracketType = orInstallationNodeContribution.getRGSettings().getBracketType();
				if (!urSoftware.isDataModelWriteForbidden()) {
					updateName(readWidthFromModel(), true);
				}
			}
			if (!copyOffset.equals(orInstallationNodeContribution.getRGSettings().getOffset())) {
				// Keeps a new String copy of the offset for the next comparison.
				copyOffset = new String(orInstallationNodeContribution.getRGSettings().getOffset().toCharArray());
				if (!urSoftware.isDataModelWriteForbidden()) {
					setWidth(readWidthFromModel(), true);
					updateName(readWidthFromModel(), true);
				}
			}
		} else {
			orInstallationNodeContribution = urCapAPIHolder.getAPI()
					.getInstallationNode(ORInstallationNodeContribution.class);
			if (!urSoftware.isDataModelWriteForbidden()) {
				updateName(readWidthFromModel(), true);
			}
		}
		// isEnableRG from the installation settings decides the final answer.
		return orInstallationNodeContribution.getRGSettings().isEnableRG();
	}

	/**
	 * Boolean that prints as a URScript boolean literal.
	 */
	class URBoolean {
		private boolean value;
		URBoolean (boolean input) {
			value = input;
		}
		public String toString() {
			if (value) return "True";
			else return "False";
		}
	}
	
	/**
	 * We will use the hash code to dynamically create the script function.
	 */
	private int getAbsHash() {
		// Computed once and cached, so the function name stays the same for this instance across
		// calls.
		if (absHash == null)
			absHash = Math.abs(System.identityHashCode(this));
		return absHash;
	}

	private URCapSwingProgramNodeGUI getGUI() {
		return orSwingProgramNodeView.getGUI();
	}
	
	
	private ArrayList<String> singleStepScript() {			
		// Builds the installation's init-variable lines first. Then comes a def named by the
		// substituted model id followed by this instance's hash, with defaults taken from
		// substituted constants, then the tab-indented command body, then end.
		ArrayList<String> returnValue = new ArrayList<String>();			
		ArrayList<String> initVars = orInstallationNodeContribution.generateInitVars();

		for (String line : initVars) {
			returnValue.add(line);
		}
		
		returnValue.add(parameterSubstitutor.replace("def ${const.modelId}"
				+ getAbsHash() 
				+ "(target_width=${const.fullWidth}, "
					+ "target_force=${const.maxForce}, "
					+ "payload=0.0, "
					+ "set_payload=False, "
					+ "depth_compensation=False, "
					+ "slave=False):\n"));

		ArrayList<String> commandDef = orInstallationNodeContribution.commandScriptDef();

		for (String line : commandDef) {
			returnValue.add("\t" + line);
		}

		returnValue.add("end\n");

		return returnValue;
	}
	
	/**
	 * Builds the script call of the gripper function with the node's values.
	 * @return
	 */
	private String gripperScriptFunction(boolean printHash, boolean useUndoableChangesWrap) {
		// English symbols with '.' as the separator keep parsing independent of the JVM locale.
		final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
		otherSymbols.setDecimalSeparator('.');
		final DecimalFormat dF = new DecimalFormat("#.#####", otherSymbols);

		String str_force = model.get(FORCE, maxForceString);
		payloadValue = model.get(PAYLOAD, payloadValue);
		int comp_width = readWidthFromModel();
		
		// make sure values are within bounds according to grip direction
		comp_width = adjustWidthToLimits(comp_width);
		final String str_width = Integer.toString(comp_width);
		
		if (!urSoftware.isDataModelWriteForbidden()) {
			if (useUndoableChangesWrap) {
				getUndoRedoManager().recordChanges(new UndoableChanges() {
					@Override
					public void executeChanges() {
						model.set(WIDTH, str_width);
					}
				});
			} else {
				// if undoable changes are not wanted
				model.set(WIDTH, str_width);
			}
		}
		
		// Parse failures keep the defaults of width 0 and the model's maximum force. Values are
		// rounded, so force "12.6" gives 13.
		Integer int_width = 0;
		try {
			int_width = (int) Math.round(dF.parse(str_width.replace(',', '.')).doubleValue());
		} catch (Exception ignored) {
		}
		Integer int_force = gripperModel.getMaxForce();
		try {
			int_force = (int) Math.round(dF.parse(str_force.replace(',', '.')).doubleValue());
		} catch (Exception ignored) {
		}
	
		URBoolean setPayloadFlag = new URBoolean(setPayloadValue);
		URBoolean	comp = new URBoolean(setCompValue);
		URBoolean slave = new URBoolean(isDualBracketAndSlaveSelected());
		
		// The call is the model id, then this.hashCode() when requested, then six comma-separated
		// arguments. For example, width 40, force 20, payload 0.5 and only compensation on give
		// "(40,20,0.5,False,True,False)".
		String returnValue = gripperModel.getModelId();	
		if (printHash)
			returnValue += this.hashCode();
		returnValue += "(" + int_width.toString()
				+ "," + int_force.toString()
				+ "," + payloadValue.toString()
				+ "," + setPayloadFlag.toString() 
				+ "," + comp.toString() 
				+ "," + slave.toString() 
				+ ")\n";
		
		return returnValue;
	}
	
	@Override
	public void generateScript(ScriptWriter writer) {
		// When single-step is not disabled, every node emits its own definition and a call with
		// its hash. Otherwise only a call by the bare model id is written.
		if (!orInstallationNodeContribution.getRGSettings().isDisSingleStep()) 	{
			ArrayList<String> commandDef = singleStepScript();
			for (String line : commandDef) {
				writer.appendLine(line);
			}
			writer.appendLine(gripperScriptFunction(true, true));
		} else { 
			writer.appendLine(gripperScriptFunction(false, true));
		}
	}
	
	/**
	 * Return a callback for the panels selected target width.
	 * @return
	 */
	@Override
	public KeyboardInputCallback<Integer> getCallbackForWidthField() {
		// On OK the width is clamped, stored as an undoable change and shown, and the high-force
		// check then runs once.
		return new KeyboardInputCallback<Integer>() {
			@Override
			public void onOk(Integer value) {
				updateWidth(value);
				buttonTriggeredHighForceCheck();
			}
		};
	}
	
	private void updateWidth(Integer width) {
		int value = setWidth(width, true);
		getGUI().getWidthInputField().setText(Integer.toString(value));
	}

	@Override
	public KeyboardInputCallback<Integer> getCallbackForForceField() {				
		return new KeyboardInputCallback<Integer>() {
			@Override
			public void onOk(Integer value) {
				updateForce(value);
				buttonTriggeredHighForceCheck();
			}
		};
	}	

	private void updateForce(Integer force) {
		int value = setForce(force, true);
		getGUI().getForceInputField().setText(Integer.toString(value));
	}
	
	@Override
	public KeyboardInputCallback<Double> getCallbackForPayloadField() {		
		return new KeyboardInputCallback<Double>() {
			@Override
			public void onOk(Double value) {
				// Payload edits do not trigger a high-force check.
				updatePayloadValue(value);				
			}
		};
	}
	private void updatePayloadValue(double payloadValueNew) {
		float value = (float)payloadValueNew;

		value = setPayload(value);
		DecimalFormat dF = new DecimalFormat("0.0");
		getGUI().getSetPayloadValueField().setText(dF.format(value));
		// Keeps the cached field in step with the clamped value the view shows.
		payloadValue = value;
	}
	
	@Override
	public void setPayloadAction() {
		final boolean selected = getGUI().getSetPayloadCheckbox().isSelected();
		// Records only a real change, so re-selecting the same state adds no undo step.
		if (selected != setPayloadValue) {
			setPayloadValue = selected;
			getUndoRedoManager().recordChanges(new UndoableChanges() {
				@Override
				public void executeChanges() {
					model.set(SETPAYLOAD, setPayloadValue);
				}
			});
		}
	}
	
	@Override
	public void depthCompensationAction() {			
		final boolean selected = getGUI().getDepthCompensationCheckBox().isSelected();			
		// Same rule as the payload checkbox: only a real change is recorded.
		if (selected != setCompValue) {
			setCompValue = selected;
			getUndoRedoManager().recordChanges(new UndoableChanges() {
				@Override
				public void executeChanges() {
					model.set(COMPENSATE, setCompValue);
				}
			});
		}
	}
	

	@Override
	public void masterSlaveRadioButtonAction() {
		// make sure script generated includes slave status
		slaveSelected = getGUI().getSlaveRadioButton().isSelected();
		// make sure view relates to slave selection
		orInstallationNodeContribution.setMasterSlaveView(slaveSelected);	
		// Syncing copyIsDual here stops isDefined from resetting the radio buttons on its next
		// pass.
		copyIsDual = rgSettings.isDualGripper();
		
		getUndoRedoManager().recordChanges(new UndoableChanges() {

			@Override
			public void executeChanges() {
				// The slave flag is stored, and setWidth is re-run so the name uses the matching
				// master or slave format.
				model.set(SLAVE, slaveSelected);

				// make sure set width/program name is up-to-date
				String str_width = model.get(WIDTH, "0");
				int comp_width = (int) Math.round(Double.parseDouble(str_width));
				setWidth(comp_width, true);
			}
		});

	}
	
	@Override
	public void setOpenDown(boolean value) {
		// Static, so a value set through one node is what every instance reports.
		openDown = value;
	}

	public static boolean getOpenDown() {
		return openDown;
	}

	@Override
	public void setOpen(boolean value) {
		viewOpen = value;
		if (!viewOpen) {
			// Closing the view also stops the redraw animation.
			reDraw.stopAnimate();
		}
	}
	
	public static boolean getOpen() {
		return viewOpen;
	}
	
	@Override
	public void setLanguageHandler(LanguageHandler languageHandler) {
		this.languageHandler = languageHandler;
	}


	@Override
	public void setUrCapAPIHolder(URCapAPIHolder urCapAPIHolder) {
		this.urCapAPIHolder = urCapAPIHolder;
	}
	@Override
	public void setCurrentORInstallationNodeContributionHolder(
			CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder) {
		this.currentORInstallationNodeContributionHolder = 
				currentORInstallationNodeContributionHolder;
	}
	
	public void setReDrawFactory(ObjectFactory<IReDraw> reDrawFactory) {
		// The setters inject collaborators and must all run before initialize, which uses the
		// holder, rgSettings, gripperModel, maxForceString, the format strings, the factory, the
		// animation and the header view.
		this.reDrawFactory = reDrawFactory;
	}
	
	public void setGripperListen(IGripperListen gripperListen) {
		this.gripperListen = gripperListen;
	}
	
	public void setMaxForceString(String maxForceString) {
		// Force text used when the model has no force; initialize parses it as a number.
		this.maxForceString = maxForceString;
	}
	
	private String rgSlaveWidthFormat;
	private String rgMasterWidthFormat;
	private String rgWidthFormat;
	private GripperModel gripperModel;
	private ParameterSubstitutor parameterSubstitutor;
	private ControlBox controlBox;
	
	public void setGripperModel(GripperModel gripperModel) {
		this.gripperModel = gripperModel;
	}
	
	public void setRgSlaveWidthFormat(String rgSlaveWidthFormat) {
		this.rgSlaveWidthFormat = rgSlaveWidthFormat;
	}
	
	public void setRgMasterWidthFormat(String rgMasterWidthFormat) {
		this.rgMasterWidthFormat = rgMasterWidthFormat;
	}
	
	public void setRgWidthFormat(String rgWidthFormat) {
		this.rgWidthFormat = rgWidthFormat;
	}
	
	/**
	 * For dynamic replacement of constants.
	 * @param parameterSubstitutor
	 */
	public void setParameterSubstitutor(ParameterSubstitutor parameterSubstitutor) {
		this.parameterSubstitutor = parameterSubstitutor;
	}
	
	/**
	 * For accessing control box features.
	 * @param controlBox
	 */
	public void setControlBox(ControlBox controlBox) {
		this.controlBox = controlBox;
	}	
	
	public void setUrSoftware(URSoftware urSoftware) {
		this.urSoftware = urSoftware;
	}
	
	public void setSendRobotProgram(SendRobotProgram sendRobotProgram) {
		this.sendRobotProgram = sendRobotProgram;
	}

	@Override
	public void setApiProvider(ProgramAPIProvider apiProvider) {
		this.programApiProvider = apiProvider;
	}

	@Override
	public void setSwingProgramNodeView(ORSwingProgramNodeView view) {
		this.orSwingProgramNodeView = view;
	}

	@Override
	public void setCreationContext(CreationContext context) {
		this.creationContext = context;
	}

	@Override
	public KeyboardNumberInput<Integer> getKeyboardForWidthField() {
		KeyboardInputFactory keyboardFactory = 
				programApiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();
		KeyboardNumberInput<Integer> keyboardInput = keyboardFactory.createPositiveIntegerKeypadInput();
		
		// Expects the stored width to be integer text, as setWidth writes it.
		int currentWidth = Integer.parseInt(model.get(WIDTH, "0"));
		keyboardInput.setInitialValue(currentWidth);
		
		return keyboardInput;
	}

	@Override
	public KeyboardNumberInput<Integer> getKeyboardForForceField() {
		KeyboardInputFactory factory = 
				programApiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();
		KeyboardNumberInput<Integer> keyboardNumberInput = factory.createPositiveIntegerKeypadInput();

		// Just for textual initialisation; the actual force is clamped in setForce
		int initialForce = Integer.parseInt(model.get(FORCE, maxForceString));
		// Expects integer text, as setForce writes it.
		keyboardNumberInput.setInitialValue(initialForce);
		
		return keyboardNumberInput;
	}

	@Override
	public KeyboardNumberInput<Double> getKeyboardForPayloadField() {
		KeyboardInputFactory factory = 
				programApiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();
		
		KeyboardNumberInput<Double> keyboardNumberInput = factory.createDoubleKeypadInput();
		
		// Defaults to 0.0 when no payload has been stored.
		double initialPayload = model.get(PAYLOAD, 0.0f);
		keyboardNumberInput.setInitialValue(initialPayload);
		
		return keyboardNumberInput;
	}
	
	public void setWidthAnimation(IWidthAnimation widthAnimation) {
		this.widthAnimation = widthAnimation;
	}

	public void setSwingHeaderView(ISwingHeaderView swingHeaderView) {
		this.swingHeaderView = swingHeaderView;
	}
	
	public void setRgSettings(IRGSettings rgSettings) {
		this.rgSettings = rgSettings;
	}
	
	public void setDialogCreator(IORDialogCreator dialogCreator) {
		this.dialogCreator = dialogCreator;
	}
	
	public void setHighForceCheckScheduledExecutorService(
		ScheduledExecutorService highForceCheckScheduledExecutorService) {
		// Must be set before any high-force check starts, since startHighForceThread schedules on
		// it.
		this.highForceCheckScheduledExecutorService = highForceCheckScheduledExecutorService;
	}
}
