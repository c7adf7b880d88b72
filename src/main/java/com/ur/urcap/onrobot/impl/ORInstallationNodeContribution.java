/*
 * Connects a gripper's installation screen, its stored settings and the URScript the robot runs.
 * initialize wraps the DataModel in a proxy, loads it into the shared IRGSettings and rebuilds the
 * 3D mount view (face) and the hardware handler thread. The UI handlers then edit rgSettings,
 * refresh the view and write back through the proxy. The saveDataModel flag blocks writes while
 * widgets are filled, and textInput stops field handlers from reacting to text the code itself
 * sets. generateScript emits globals, a lost-grip thread and the gripper command function built by
 * commandScriptDef, so initialize must run before openView, the handlers or script generation.
 */
package com.ur.urcap.onrobot.impl;

import com.valrovio.button.image.dual.DualImageButton;
import com.valrovio.model.GripperModel;
import com.valrovio.model.ModelId;
import com.valrovio.parametersubstitution.ParameterSubstitutor;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.io.DigitalIO;
import com.ur.urcap.api.domain.io.IOFilterFactory;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.HTMLComponent;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputRadioButton;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;
import com.ur.urcap.onrobot.impl.animation.IHeaderView;
import com.ur.urcap.onrobot.impl.animation.IMount3D;
import com.ur.urcap.onrobot.impl.animation.IWidthAnimation;
import com.ur.urcap.onrobot.impl.animation.Zoom;
import com.ur.urcap.onrobot.impl.datamodel.DataModelProxy;
import com.ur.urcap.onrobot.impl.datamodel.DummyDataModel;
import com.ur.urcap.onrobot.impl.datamodel.IDataModelProxy;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.media.j3d.BadTransformException;

import obtaVex.ControllerStatus;
import obtaVex.IFillBracketMenu;
import obtaVex.Offset;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.util.Assert;

import ixvaTec.HardwareHandlerHolder;
import ixvaTec.IHardwareHandler;
import ixvaTec.SendRobotProgram;
import ixvaTec.cb5.ToolConnectorControl;

public class ORInstallationNodeContribution implements InstallationNodeContribution, InitializableInstallationNodeContribution, IORInstallationNodeContribution {

	/**
	 * Key read by getMessage; isDefined is true only when a non-empty text is stored under it.
	 */
	private static final String MESSAGE_KEY = "message";
	/**
	 * Static, so every instance shares one mount view; doInitialize replaces it with a fresh
	 * object from mount3dFactory on each load, and getMount3D returns whichever is current.
	 */
	private static IMount3D face;
	/**
	 * Yields a new mount view each time doInitialize runs.
	 */
	private ObjectFactory<IMount3D> mount3dFactory;
	/**
	 * Zoom view of the settings pane: put to sleep by closeView and the mount pane, run on the
	 * first settings-pane press, woken on later presses, and given the offset by readOffset.
	 */
	private Zoom finger;
	/**
	 * Used by setTCPtoController to send TCP lines to the controller as soon as a mount edit
	 * changes them.
	 */
	private SendRobotProgram sendRobotProgram;
	/**
	 * Supplies the tool output mode lines that generateScript writes first.
	 */
	private ToolConnectorControl toolConnectorControl; 

	enum EventType {
		ON_SELECT
	}

	@Override
	public IORProgramNodeContribution getLastAddedRGNode() {
		return LastAddedRGNode;
	}

	@Override
	public void setLastAddedRGNode(IORProgramNodeContribution lastAddedRGNode) {
		LastAddedRGNode = lastAddedRGNode;
	}

	/**
	 * Public and starts as null; the two accessors above read and write this same field.
	 */
	public IORProgramNodeContribution LastAddedRGNode = null;


	private IWidthAnimation widthAnimation;
	/**
	 * Each getObject call gives a new handler; enableHW(false) and doInitialize use it to replace
	 * a handler they have just killed and joined.
	 */
	private ObjectFactory<IHardwareHandler> hardwareHandlerFactory;
	/**
	 * Consulted only once, when the static header is still null.
	 */
	private ObjectFactory<IHeaderView> headerViewFactory;
	/**
	 * Fills the bracket drop-down in fillDropDownList.
	 */
	private IFillBracketMenu fillBracketMenu;
	/**
	 * Source of the full width that bounds constrainTCPWidth.
	 */
	private GripperModel gripperModel;
	/**
	 * Resolves the ${...} placeholders in script lines through paramsSubst.
	 */
	private ParameterSubstitutor parameterSubstitutor;
	/**
	 * Appends script resource files to a line list or straight to the ScriptWriter.
	 */
	private ScriptProcessor scriptProcessor;
	/**
	 * Static key name set through an instance setter; loadDataFromModel falls back to it only when
	 * the ENABLE key is absent.
	 */
	private static String enableKeyLoadLegacyValue;
	/**
	 * Data model keys. Each load falls back to the value already held in rgSettings, so renaming a
	 * key makes stored installations silently keep the current value for it instead of the saved
	 * one.
	 */
	private static final String ENABLE = "installationNode.enableRG";
	private static final String QUICK_CHANGER = "quick_changer";
	private static final String TCP_START = "TCP_at_start";
	private static final String TCP_ACTION = "TCP_at_ACTION";
	private static final String BRACKET = "bracket_index";
	private static final String TCP = "TCP_type";
	private static final String X_STR_MASTER = "XvarMaster";
	private static final String Y_STR_MASTER = "YvarMaster";
	private static final String Z_STR_MASTER = "ZvarMaster";
	private static final String RX_STR_MASTER = "RXvarMaster";
	private static final String RY_STR_MASTER = "RYvarMaster";
	private static final String RZ_STR_MASTER = "RZvarMaster";
	private static final String X_STR_SLAVE = "XvarSlave";
	private static final String Y_STR_SLAVE = "YvarSlave";
	private static final String Z_STR_SLAVE = "ZvarSlave";
	private static final String RX_STR_SLAVE = "RXvarSlave";
	private static final String RY_STR_SLAVE = "RYvarSlave";
	private static final String RZ_STR_SLAVE = "RZvarSlave";
	private static final String R_BRACKET = "bracket_rotation";
	private static final String M_ROTATION = "master_rotation";
	private static final String S_ROTATION = "slave_rotation";
	private static final String TCP_WIDTH = "tcp_width";
	private static final String OFFSET = "fingertip_offset";
	/**
	 * The compensation values are kept as strings in rgSettings and parsed with Double.parseDouble
	 * when shown, so what is stored here must stay numeric text.
	 */
	private static final String COMP_LAG_THR = "comp_lag_the";
	private static final String COMP_GAIN = "comp_gain";
	private static final String COMP_LAG_WARNING = "comp_lag_warning";
	private static final String COMP_LOOKAHEAD_TIME = "comp_lookahead_time";
	private static final String COMP_SOFT_STOP = "comp_soft_stop";
	private static final String DIS_SINGLE_STEP = "dis_single_step";
	/**
	 * The two pane tabs; doInitialize sets their translated text and the pane handlers swap their
	 * activated and inactivated images.
	 */
	private DualImageButton mountingButton = new DualImageButton();
	private DualImageButton settingsButton = new DualImageButton();
	/**
	 * Reached only to look up the tool IOs in the two setToolOut methods.
	 */
	private URCapAPIHolder urCapAPIHolder;
	/**
	 * setTCPtoController builds TCP lines through the contribution this holder reports as current,
	 * not necessarily this instance.
	 */
	private CurrentORInstallationNodeContributionHolder currentORInstallationNodeContributionHolder;
	private IRGSettings rgSettings;
	/**
	 * Set true by doInitialize when the stored model id is unknown or differs from the runtime id;
	 * nothing shown resets it, so afterwards every storeDataModelId call, including the one in
	 * each openView, rewrites the id.
	 */
	private boolean refreshDataModelId;

	/**
	 * True only for a dual gripper whose master radio is not selected; the tilt handlers use it to
	 * decide which gripper's rotation to store.
	 */
	private boolean isSlaveSelected() {
		return rgSettings.isDualGripper() && !master.isSelected();
	}

	/**
	 * Static, so all instances see the same view selection.
	 */
	private static boolean viewSlaveSelected = false;

	@Override
	public boolean isViewSlaveSelected() {
		return viewSlaveSelected;
	}
	
	
	public static void setViewSlaveSelected(boolean viewSlaveSelected) {
		ORInstallationNodeContribution.viewSlaveSelected = viewSlaveSelected;
	}

	@Override
	public void setMasterSlaveView(boolean slaveSelected) {
		// The gripper command and the grip-direction reset are sent only when the selection
		// actually changes and the controller reports ready; the flag is updated either way, so a
		// change made while not ready sends nothing later.
		if(viewSlaveSelected != slaveSelected && ControllerStatus.CONTROLLER_READY == hardwareHandler.getControllerStatus()) {
			getHardwareHandler().gripper_action(0, 0, slaveSelected, false, false);
			getHardwareHandler().clearGripDirection();
		}
		viewSlaveSelected = slaveSelected;
	}

	/**
	 * Static and replaced whenever a handler is stopped; each replacement is also pushed to
	 * hardwareHandlerHolder and header so they never keep a killed one.
	 */
	private static IHardwareHandler hardwareHandler = null;
	private HardwareHandlerHolder hardwareHandlerHolder;
	/**
	 * Static and created once; later loads only point it at the new hardware handler.
	 */
	private static IHeaderView header;

	/**
	 * rgSettings is updated first, so the checkbox comparison below and the one in enableClick
	 * both see the new value and the box is only set when it disagrees; the data model write is
	 * skipped while widgets are being filled, but the hardware is started or stopped regardless.
	 */
	@Override
	public void setEnableRG(boolean inputEnable) {
		rgSettings.setEnableRG(inputEnable);
		if(enablebox.isSelected() != rgSettings.isEnableRG()) {
			enablebox.setSelected(rgSettings.isEnableRG());
		}
		if (saveDataModel)
			model.set(ENABLE, rgSettings.isEnableRG());
		enableHW(rgSettings.isEnableRG());
	}

	public void setQuickChangerMounted(boolean quickChangerMounted) {
		rgSettings.setQuickChangerMounted(quickChangerMounted);
		if(QCbox.isSelected() != rgSettings.isQuickChangerMounted()) {
			QCbox.setSelected(rgSettings.isQuickChangerMounted());
		}
		if (saveDataModel)
			model.set(QUICK_CHANGER, rgSettings.isQuickChangerMounted());
		
		// A synthetic ON_SELECT event with no component, so bracketSelected reruns its bracket
		// logic for the current selection; bracketSelected only reads the event type.
		SelectEvent trigBracketEvent = new SelectEvent() {
			
			@Override
			public com.ur.urcap.api.ui.component.SelectEvent.EventType getEvent() {
				return com.ur.urcap.api.ui.component.SelectEvent.EventType.ON_SELECT;
			}
			
			public HTMLComponent getComponent() {
				return null;
			}
		};
		bracketSelected(trigBracketEvent);
	}

	@Override
	public synchronized void enableHW(boolean inputEnable) {
		// Enabling starts the current handler; disabling is what produces a fresh, unstarted one
		// for the next enable.
		if (inputEnable) {
			hardwareHandler.start();

		} else {
			try {
				System.out.println("enableHW: before kill");
				hardwareHandler.kill();
				System.out.println("enableHW: before interrupt");

				hardwareHandler.interrupt();
				System.out.println("enableHW: before join");

				// Waits at most 15 s; if the thread is still alive afterwards it is printed as
				// such and replaced anyway.
				hardwareHandler.join(15000);
				System.out.println("enableHW: RG power off thread joined: " + hardwareHandler.isAlive());
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.out.println(
						"InterruptedException in enableHW: " + "RG power off thread  interrupted before joined:");
			}
			// Runs even after an interrupted join, so the static field always ends up holding a
			// new handler after a disable.
			hardwareHandler = hardwareHandlerFactory.getObject();
			hardwareHandlerHolder.setHardwareHandler(hardwareHandler);
			header.setHardwareHandler(hardwareHandler);
			System.out.println("HW thread state: " + hardwareHandler.getState());
		}

	}

	/**
	 * textInput is false while code rewrites input fields. saveDataModel is false while widgets
	 * are being filled. firstOpenView and firstSettingsPane mark the first openView and the first
	 * settings pane.
	 */
	private boolean textInput = true;
	private boolean saveDataModel = true;
	private IDataModelProxy model;
	boolean state = false;
	private boolean firstOpenView = true;
	private boolean firstSettingsPane = true;
	private static boolean window_init = true;
	private LanguageHandler languageHandler;


	/**
	 * Takes the element at index 4 of the tool-filtered IO collection in its array order;
	 * mountpane sets it true and setpane sets it false.
	 */
	private void setToolOut0(boolean input) {
		System.out.println("setToolOut0");
		System.out.println(this.toString());
		System.out.println(this.hashCode());
		DigitalIO toolOut0 = (DigitalIO) urCapAPIHolder.getAPI().getIOs().getIOs(IOFilterFactory.toolFilter())
				.toArray()[4];
		toolOut0.setValue(input);
	}

	@Override
	public void setToolOut1(boolean input) {
		// Same lookup as setToolOut0 but using the element at index 5.
		DigitalIO toolOut1 = (DigitalIO) urCapAPIHolder.getAPI().getIOs().getIOs(IOFilterFactory.toolFilter())
				.toArray()[5];
		toolOut1.setValue(input);
	}


	private String getMessage() {
		// Falls back to an empty string when the key is absent, which makes isDefined report
		// false.
		return model.get(MESSAGE_KEY, "");
	}

	/**
	 * identifyModelId must be called on it before getInstallationNodeModelId gives a meaningful
	 * id; doInitialize does both in that order.
	 */
	private InstallationNodeDataModelGripperModelDetection installationNodeRGModelDetection = new InstallationNodeDataModelGripperModelDetection();
	/**
	 * The annotated components are bound by the URCap framework to the HTML elements with these
	 * ids; the handlers further down are bound the same way.
	 */
	@Label(id = "bracketLbl")
	private LabelComponent bracketLbl;
	@Label(id = "tcpLbl")
	private LabelComponent tcpLbl;
	@Label(id = "fingertip")
	private LabelComponent fingertipImg;
	@Label(id = "snap")
	private LabelComponent snapImg;

	@Label(id = "flange")
	private LabelComponent flange;
	@Label(id = "RG")
	private LabelComponent RG;

	@Input(id = "offset")
	private InputTextField offsetInput;
	@Label(id = "enableRGLbl")
	private LabelComponent enableRGLbl;

	@Label(id = "Xlabel")
	private LabelComponent xLabel;
	@Label(id = "Ylabel")
	private LabelComponent yLabel;
	@Label(id = "Zlabel")
	private LabelComponent zLabel;
	@Label(id = "RXlabel")
	private LabelComponent rxLabel;
	@Label(id = "RYlabel")
	private LabelComponent ryLabel;
	@Label(id = "RZlabel")
	private LabelComponent rzLabel;
	@Input(id = "X")
	private InputTextField XField;
	@Input(id = "Y")
	private InputTextField YField;
	@Input(id = "Z")
	private InputTextField ZField;
	@Input(id = "RX")
	private InputTextField RXField;
	@Input(id = "RY")
	private InputTextField RYField;
	@Input(id = "RZ")
	private InputTextField RZField;
	@Input(id = "width")
	private InputTextField widthField;
	@Label(id = "adjustTCPLbl")
	private LabelComponent adjustTCPLbl;
	@Label(id = "mm1")
	private LabelComponent mm1Lbl;
	@Label(id = "mm2")
	private LabelComponent mm2Lbl;
	@Label(id = "mm3")
	private LabelComponent mm3Lbl;
	@Label(id = "mm4")
	private LabelComponent mm4Lbl;
	@Label(id = "mm5")
	private LabelComponent mm5Lbl;

	@Label(id = "mountpane")
	private LabelComponent mountpane;
	@Label(id = "setpane")
	private LabelComponent setpane;
	@Label(id = "setTCPProgramStartLbl")
	private LabelComponent setTCPProgramStartLbl;
	@Label(id = "setTCPRGActionLbl")
	private LabelComponent setTCPRGActionLbl;
	@Label(id = "fingertipOffsetLbl")
	private LabelComponent fingertipOffsetLbl;
	/**
	 * Radio pair for the TCP type: openView selects tRGTCP when isTcpType is true and tFlangeTCP
	 * otherwise.
	 */
	@Input(id = "absolute")
	private InputRadioButton tFlangeTCP;
	@Input(id = "relative")
	private InputRadioButton tRGTCP;
	@Input(id = "enablebox")
	private InputCheckBox enablebox;
	@Input(id = "QCbox")
	private InputCheckBox QCbox;
	@Input(id = "tcp_start")
	private InputCheckBox tcpStartBox;
	@Input(id = "tcp_action")
	private InputCheckBox tcpActionBox;
	@Label(id = "compensationSettings")
	private LabelComponent compensationSettingsLbl;
	@Input(id = "compSoftStop")
	private InputCheckBox compSoftStop;
	@Label(id = "comSoftStopLbl")
	private LabelComponent compSoftStopLbl;
	@Input(id = "compLagWarning")
	private InputCheckBox compLagWarning;
	@Label(id = "compLagWarningLbl")
	private LabelComponent compLagWarningLbl;
	@Label(id = "compLagThrLbl")
	private LabelComponent compLagThrLbl;
	@Input(id = "compLagThr")
	private InputTextField compLagThr;

	@Label(id = "mm6")
	private LabelComponent mm6Lbl;

	@Label(id = "compLookaheadTimeLbl")
	private LabelComponent compLookaheadTimeLbl;
	@Input(id = "compLookaheadTime")
	private InputTextField compLookaheadTime;

	@Label(id = "compGainLbl")
	private LabelComponent compGainLbl;
	@Input(id = "compGain")
	private InputTextField compGain;

	@Label(id = "disSingleStepLbl")
	private LabelComponent disSingleStepLbl;
	@Input(id = "disSingleStep")
	private InputCheckBox disSingleStep;

	@Label(id = "tiltLeft")
	private LabelComponent tiltLeft;
	@Label(id = "tiltRight")
	private LabelComponent tiltRight;
	@Label(id = "rotation")
	private LabelComponent rotation;
	@Div(id = "gripperSelect")
	private DivComponent gripperSelect;

	@Div(id = "gripperSelectFill")
	private DivComponent gripperSelectFill;
	/**
	 * master.isSelected feeds isSlaveSelected and setMasterSlave; only the master button has a
	 * change handler.
	 */
	@Input(id = "master")
	private InputRadioButton master;
	@Input(id = "slave")
	private InputRadioButton slave;
	@Div(id = "mounting")
	private DivComponent mountPanel;
	@Div(id = "tilting")
	private DivComponent tiltPanel;
	@Div(id = "settings")
	private DivComponent settPanel;
	/**
	 * Its selected item is compared with the translated words for single, dual and precision, so
	 * fillBracketMenu must fill it with those same translations for the view logic to match.
	 */
	@Select(id = "bracket_slct")
	private SelectDropDownList bracket_slct;
	@Label(id = "masterLbl")
	private LabelComponent masterLbl;
	@Label(id = "slaveLbl")
	private LabelComponent slaveLbl;

	@Override
	public void initialize(DataModel dataModel) {
		this.model = new DataModelProxy(dataModel);
		try {
			doInitialize(this.model);
		} catch (BadTransformException e) {
			System.out.println("Exception occurred (" + e.getClass().getSimpleName()
					+ ") Can happen when loading a RG6 data model into an RG2 installation node");
			System.out.println("The detected data model was not for a " + Activator.appRuntimeModelId.name()
					+ ", using default values");
			initializeDefaultDataModel();
			doInitialize(this.model);
		} catch (Exception e) {
			// Holds the first failure only until the retry succeeds, so a successful retry drops
			// it and only a failing retry surfaces, as the retry's own exception.
			Exception toThrow = e;
			System.out.println("An unexpected exception occurred.");
			System.out.println("Perhaps the the detected data model was not for a " + Activator.appRuntimeModelId.name()
					+ ", using default values");
			initializeDefaultDataModel();
			try {
				doInitialize(this.model);
				toThrow = null;
			} catch (Exception e2) {
				toThrow = e2;
			}
			if (toThrow != null)
				throw new RuntimeException(toThrow);
		}
		// Runs after every successful path, writing the runtime id when doInitialize or
		// initializeDefaultDataModel asked for it.
		storeDataModelId();
	}

	/**
	 * Steps run in this order: detect the stored model id, translate the tab texts, build a new
	 * mount view, stop any previous hardware handler, create the new handler and header, load the
	 * settings, handle the model id, then start the hardware and prime the mass calculations.
	 */
	private void doInitialize(IDataModelProxy model) {
		// Identify the model id of the stored data model first
		installationNodeRGModelDetection.identifyModelId(model);

		String settingsTranslated = languageHandler.getTranslation("settings", "Settings");
		settingsButton.setText(settingsTranslated);
		String mountingTranslated = languageHandler.getTranslation("mounting", "Mounting");
		mountingButton.setText(mountingTranslated);
		System.out.println("new face");
		// A new view every load; because the field is static, the previous instance's view is
		// dropped here.
		face = mount3dFactory.getObject();

		face.setRGSettings(rgSettings);
		face.initialize();
		face.Start();
		if (window_init) {

			window_init = false;
		}
		System.out.println("test print................ " + System.getProperty("user.home"));

		// Null only before the first load in this runtime; otherwise the handler of the previously
		// loaded installation is killed and joined for up to 19.5 s before being replaced.
		if (null != hardwareHandler) {
			try {
				System.out.println("Kill existing hardwareHandler...");
				hardwareHandler.kill();
				System.out.println("hardwareHandler.interrupt");
				hardwareHandler.interrupt();
				System.out.println("join hardwarehandler");
				hardwareHandler.join(19500);
				System.out.println("RG power off thread joined: " + hardwareHandler.isAlive());
			} catch (InterruptedException e) {
				System.out.println("RG power off thread  interrupted before joined:");
			}
			System.out.println("New installation loaded");
		} else
			System.out.println("First installation load");

		hardwareHandler = hardwareHandlerFactory.getObject();
		hardwareHandlerHolder.setHardwareHandler(hardwareHandler);
		// Both branches end by pointing the header at the new handler, so the header follows every
		// reload.
		if (header == null) {
			header = headerViewFactory.getObject();
			header.setHardwareHandler(hardwareHandler);
		} else {
			header.setHardwareHandler(hardwareHandler);
		}
		header.setHardwareHandler(hardwareHandler);

		// Only valid because identifyModelId ran at the start of this method.
		ModelId dataModelId = installationNodeRGModelDetection.getInstallationNodeModelId();
		  
		// Values are loaded before the id is checked, so a known but different id keeps the loaded
		// values, while an unknown id has them overwritten by the defaults below.
		loadDataFromModel(model, rgSettings);
		if (dataModelId.isKnown()) {

			// Known but not the runtime id: the loaded values are kept and only the id is marked
			// for rewriting; the type comparison below is only logged.
			if (!dataModelId.equals(Activator.appRuntimeModelId))
			{
				refreshDataModelId = true; // Set to let storeDataModelId know that a save is required

				System.out.println("Not same modelIds " + dataModelId + "," + Activator.appRuntimeModelId);
				if (dataModelId.isSameTypeId(Activator.appRuntimeModelId)) 
				System.out.println("Same model types " + dataModelId + "," + Activator.appRuntimeModelId);
				else 
					System.out.println("Different model types " + dataModelId + "," + Activator.appRuntimeModelId);

			}
		} else { // Unrecognized data model, so set model values to default value
			System.out.println("Unrecognized model id read from data model. Initializing data model to default values");
			refreshDataModelId = true; // the defaults are stored with this model's id
			initializeDefaultDataModel();
		}
		// Passes the stored offset through Offset.set and keeps the returned text as the setting,
		// then sizes the view's TCP to the configured width.
		rgSettings.setOffset(Offset.set(rgSettings.getOffset()));
		face.setTCPwidth(rgSettings.getMasterGripperWidth());

		// Starts the hardware off the calling thread, and only when the loaded settings have the
		// gripper enabled.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				if (rgSettings.isEnableRG()) {
					hardwareHandler.start();
				}

			}
		});
		t.setPriority(4);

		t.start();
		// The view and the total centre of mass are both computed from the bracket type and the
		// three rotations; setCenterOfMass then fills the per-gripper centres from the view, so it
		// must follow initForCalc.
		face.initForCalc(rgSettings.getBracketType(), rgSettings.getBracketRotation(), rgSettings.getMasterRotation(),
				rgSettings.getSlaveRotation());
		rgSettings.getMassCenter().calcTotalCOM(rgSettings.getBracketType(), rgSettings.getBracketRotation(),
				rgSettings.getMasterRotation(), rgSettings.getSlaveRotation());
		setCenterOfMass();
		header.run();

	}

	/**
	 * Used when a stored model cannot be used: rgSettings is reset, the empty dummy model is
	 * loaded so loadDataFromModel's derived rules are applied, and every group of values plus the
	 * id is written back.
	 */
	private void initializeDefaultDataModel() {
		DummyDataModel emptyModel = new DummyDataModel();
		rgSettings.resetToRGSettingsDefaults();
		loadDataFromModel(emptyModel, rgSettings);

		// storeCompDataModel and storeModelRGMount write nothing while saveDataModel is false, so
		// the defaults would only be partly saved; Spring's Assert throws IllegalArgumentException
		// if the flag is false.
		Assert.isTrue(saveDataModel, "saveDataModel must be true");
		
		System.out.println("Saving default rgSettings to data model");
		storeCompDataModel();
		storeModelRGMount();
		storeModelOtherValues();
		storeDataModelId();
	}

	/** Loads the settings from the data model. 
	 * If a key is not found the current value in the rgSettings instance is kept.
	 * @param dataModel
	 * @param rgSettings
	 */
	private static void loadDataFromModel(IDataModelProxy dataModel, IRGSettings rgSettings) {
		// A missing new-style key falls back to the legacy key, and a missing legacy key keeps the
		// current setting.
		if (dataModel.isSet(ENABLE))
			rgSettings.setEnableRG(dataModel.get(ENABLE, rgSettings.isEnableRG()));
		else																// Try the legacy value for key
			rgSettings.setEnableRG(dataModel.get(enableKeyLoadLegacyValue, rgSettings.isEnableRG()));

		rgSettings.setSetTCPStart(dataModel.get(TCP_START, rgSettings.isSetTCPStart()));
		rgSettings.setSetTCPAction(dataModel.get(TCP_ACTION, rgSettings.isSetTCPAction()));
		System.out.println("install loader - rgSettings.isEnableRG(): " + rgSettings.isEnableRG());
		// The default passed is the index of the bracket type currently held, so an absent key
		// keeps that bracket.
		rgSettings.setBracketIndex(dataModel.get(BRACKET, rgSettings.getBracketIndex(rgSettings.getBracketType())));
		rgSettings.setTcpType(dataModel.get(TCP, rgSettings.isTcpType()));
		rgSettings.setxMaster(dataModel.get(X_STR_MASTER, rgSettings.getxMaster()));
		rgSettings.setyMaster(dataModel.get(Y_STR_MASTER, rgSettings.getyMaster()));
		rgSettings.setzMaster(dataModel.get(Z_STR_MASTER, rgSettings.getzMaster()));
		rgSettings.setRxMaster(dataModel.get(RX_STR_MASTER, rgSettings.getRxMaster()));
		rgSettings.setRyMaster(dataModel.get(RY_STR_MASTER, rgSettings.getRyMaster()));
		rgSettings.setRzMaster(dataModel.get(RZ_STR_MASTER, rgSettings.getRzMaster()));
		rgSettings.setxSlave(dataModel.get(X_STR_SLAVE, rgSettings.getxSlave()));
		rgSettings.setySlave(dataModel.get(Y_STR_SLAVE, rgSettings.getySlave()));
		rgSettings.setzSlave(dataModel.get(Z_STR_SLAVE, rgSettings.getzSlave()));
		rgSettings.setRxSlave(dataModel.get(RX_STR_SLAVE, rgSettings.getRxSlave()));
		rgSettings.setRySlave(dataModel.get(RY_STR_SLAVE, rgSettings.getRySlave()));
		rgSettings.setRzSlave(dataModel.get(RZ_STR_SLAVE, rgSettings.getRzSlave()));
		rgSettings.setBracketRotation(dataModel.get(R_BRACKET, rgSettings.getBracketRotation()));
		rgSettings.setMasterRotation(dataModel.get(M_ROTATION, rgSettings.getMasterRotation()));
		rgSettings.setSlaveRotation(dataModel.get(S_ROTATION, rgSettings.getSlaveRotation()));
		rgSettings.setMasterGripperWidth(dataModel.get(TCP_WIDTH, rgSettings.getMasterGripperWidth()));
		rgSettings.setOffset(dataModel.get(OFFSET, rgSettings.getOffset()));
		rgSettings.setCompGain(dataModel.get(COMP_GAIN, rgSettings.getCompGain()));
		rgSettings.setCompLagThr(dataModel.get(COMP_LAG_THR, rgSettings.getCompLagThr()));
		rgSettings.setCompLagWarning(dataModel.get(COMP_LAG_WARNING, rgSettings.isCompLagWarning()));
		rgSettings.setCompLookaheadTime(dataModel.get(COMP_LOOKAHEAD_TIME, rgSettings.getCompLookaheadTime()));
		rgSettings.setCompSoftStop(dataModel.get(COMP_SOFT_STOP, rgSettings.isCompSoftStop()));
		// isDualGripper is evaluated after the bracket index above has been loaded. A dual gripper
		// always gets disSingleStep true whatever is stored; a single one gets the stored value,
		// or true when it is absent.
		if (rgSettings.isDualGripper())
			rgSettings.setDisSingleStep(true);
		else
			rgSettings.setDisSingleStep(dataModel.get(DIS_SINGLE_STEP, true));
		// Loaded last; its setter is rgSettings' own, not this class's setQuickChangerMounted, so
		// no checkbox or bracket refresh happens here.
		rgSettings.setQuickChangerMounted(dataModel.get(QUICK_CHANGER, rgSettings.isQuickChangerMounted()));
		
	}

	@Input(id = "enablebox")
	private void enableClick(InputEvent event) {
		// The comparison with rgSettings makes the handler do nothing when the box already matches
		// the setting.
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE && enablebox.isSelected() != rgSettings.isEnableRG()) {
			setEnableRG(enablebox.isSelected());
		}
	}
	
	@Input(id = "QCbox")
	private void QC_Click(InputEvent event) {
		// Same guard as enableClick; setQuickChangerMounted then also reruns the bracket logic.
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE && QCbox.isSelected() != rgSettings.isQuickChangerMounted()) {
			setQuickChangerMounted(QCbox.isSelected());
		}
	}


	@Input(id = "tcp_start")
	private void tcpStartClick(InputEvent event) {
		// rgSettings is always updated on a real change, but the data model is written only while
		// saveDataModel is true.
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE && tcpStartBox.isSelected() != rgSettings.isSetTCPStart()) {
			rgSettings.setSetTCPStart(tcpStartBox.isSelected());
			if (saveDataModel) {
				model.set(TCP_START, rgSettings.isSetTCPStart());
			}
		}
	}

	@Input(id = "tcp_action")
	private void tcpActionClick(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE && tcpActionBox.isSelected() != rgSettings.isSetTCPAction()) {
			rgSettings.setSetTCPAction(tcpActionBox.isSelected());
			if (saveDataModel) {
				model.set(TCP_ACTION, rgSettings.isSetTCPAction());
			}
		}
	}

	@Input(id = "disSingleStep")
	private void disSingleStep(InputEvent event) {
		// A real change is applied to rgSettings and, while saveDataModel is true, stored;
		// openView disables this box for dual grippers, where loading forces the value to true.
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			System.out.println("disSingleStep.isSelected() " + disSingleStep.isSelected());

			if (disSingleStep.isSelected() != rgSettings.isDisSingleStep()) {
				rgSettings.setDisSingleStep(disSingleStep.isSelected());
				if (saveDataModel) {
					model.set(DIS_SINGLE_STEP, rgSettings.isDisSingleStep());
					System.out.println("rgSettings.isDisSingleStep() " + rgSettings.isDisSingleStep());
				}
			}
		}
	}

	/**
	 * Each label's current text is the fallback, so a missing translation key leaves the HTML
	 * text; all six unit labels share the one "mm" key. Runs on every openView.
	 */
	private void translateInstallationContribution() {

		bracketLbl.setText(languageHandler.getTranslation("bracketLbl", bracketLbl.getText()));
		tcpLbl.setText(languageHandler.getTranslation("tcpLbl", tcpLbl.getText()));
		enableRGLbl.setText(languageHandler.getTranslation("enableRGLbl", enableRGLbl.getText()));
		xLabel.setText(languageHandler.getTranslation("xLabel", xLabel.getText()));
		yLabel.setText(languageHandler.getTranslation("yLabel", yLabel.getText()));
		zLabel.setText(languageHandler.getTranslation("zLabel", zLabel.getText()));
		rxLabel.setText(languageHandler.getTranslation("rxLabel", rxLabel.getText()));
		ryLabel.setText(languageHandler.getTranslation("ryLabel", ryLabel.getText()));
		rzLabel.setText(languageHandler.getTranslation("rzLabel", rzLabel.getText()));
		mm1Lbl.setText(languageHandler.getTranslation("mm", "mm"));
		mm2Lbl.setText(languageHandler.getTranslation("mm", "mm"));
		mm3Lbl.setText(languageHandler.getTranslation("mm", "mm"));
		mm4Lbl.setText(languageHandler.getTranslation("mm", "mm"));
		mm5Lbl.setText(languageHandler.getTranslation("mm", "mm"));
		mm6Lbl.setText(languageHandler.getTranslation("mm", "mm"));
		adjustTCPLbl.setText(languageHandler.getTranslation("adjustTCPLbl", adjustTCPLbl.getText()));
		masterLbl.setText(languageHandler.getTranslation("master", masterLbl.getText()));
		slaveLbl.setText(languageHandler.getTranslation("slave", slaveLbl.getText()));

		setTCPRGActionLbl.setText(languageHandler.getTranslation("setTCPRGActionLbl", setTCPRGActionLbl.getText()));
		setTCPProgramStartLbl
				.setText(languageHandler.getTranslation("setTCPProgramStartLbl", setTCPProgramStartLbl.getText()));
		fingertipOffsetLbl.setText(languageHandler.getTranslation("fingertipOffsetLbl", fingertipOffsetLbl.getText()));
		disSingleStepLbl.setText(languageHandler.getTranslation("disSingleStepLbl", disSingleStepLbl.getText()));
		compensationSettingsLbl.setText(languageHandler.getTranslation("compensationSettingsLbl",
				compensationSettingsLbl.getText()));
		compSoftStopLbl.setText(languageHandler.getTranslation("compSoftStopLbl", compSoftStopLbl.getText()));
		compLagWarningLbl.setText(languageHandler.getTranslation("compLagWarningLbl", compLagWarningLbl.getText()));
		compLagThrLbl.setText(languageHandler.getTranslation("compLagThrLbl", compLagThrLbl.getText()));
		compLookaheadTimeLbl
				.setText(languageHandler.getTranslation("compLookaheadTimeLbl", compLookaheadTimeLbl.getText()));
		compGainLbl.setText(languageHandler.getTranslation("compGainLbl", compGainLbl.getText()));
	}

	/**
	 * Writes the five compensation values, but only while saveDataModel is true.
	 */
	private void storeCompDataModel() {
		if (saveDataModel) {
			model.set(COMP_GAIN, rgSettings.getCompGain());
			model.set(COMP_LAG_THR, rgSettings.getCompLagThr());
			model.set(COMP_LAG_WARNING, rgSettings.isCompLagWarning());
			model.set(COMP_LOOKAHEAD_TIME, rgSettings.getCompLookaheadTime());
			model.set(COMP_SOFT_STOP, rgSettings.isCompSoftStop());
		}
	}

	/**
	 * Writes the runtime model id and the data model version only when refreshDataModelId is set;
	 * the id is read straight back only to be logged.
	 */
	private void storeDataModelId() {
		if (refreshDataModelId) 			
		{  //Only refresh if refreshDataModelId was set by doInitialize()
			model.set("installationNode.dataModel.model.id", Activator.appRuntimeModelId.name());
			String idName = model.get("installationNode.dataModel.model.id", "-");
			System.out.println("Saved " + "storeDataModelId refreshDataModelId=true model.name()=" + Activator.appRuntimeModelId.name()+", retrieved=" + idName);
			model.set("installationNode.dataModel.version", "1.0");
		}
	}

	/**
	 * Unlike the other store methods it ignores saveDataModel and always writes; it is only called
	 * from initializeDefaultDataModel.
	 */
	private void storeModelOtherValues() 
	{	model.set(ENABLE, rgSettings.isEnableRG());
		model.set(TCP_START, rgSettings.isSetTCPStart());
		model.set(TCP_ACTION, rgSettings.isSetTCPAction());
		model.set(DIS_SINGLE_STEP, rgSettings.isDisSingleStep());
		model.set(BRACKET, rgSettings.getBracketIndex(rgSettings.getBracketType()));
		model.set(OFFSET, rgSettings.getOffset());
		model.set(TCP, rgSettings.isTcpType());
	}
	
	/**
	 * Converts the stored strings for display. The lag threshold is multiplied by 1000 with one
	 * decimal, e.g. "0.000500" becomes "0.5"; the gain shows no decimals, "250.000000" becomes
	 * "250"; the lookahead shows three, "0.1" becomes "0.100". This DecimalFormat uses the default
	 * locale, so the separator may be a comma.
	 */
	private void setCompComponents() {
		DecimalFormat df = new DecimalFormat("0.0");
		compSoftStop.setSelected(rgSettings.isCompSoftStop());
		compLagWarning.setSelected(rgSettings.isCompLagWarning());
		// The threshold field is editable only while the lag warning is enabled.
		compLagThr.setEnabled(rgSettings.isCompLagWarning());
		double temp = Double.parseDouble(rgSettings.getCompLagThr());
		compLagThr.setText(df.format(temp * 1000));
		df.applyPattern("0");
		temp = Double.parseDouble(rgSettings.getCompGain());
		compGain.setText(df.format(temp));
		df.applyPattern("0.000");
		temp = Double.parseDouble(rgSettings.getCompLookaheadTime());
		compLookaheadTime.setText(df.format(temp));
	}

	/**
	 * Reads the fields back into rgSettings with a fixed '.' separator and six decimals, clamping
	 * each value; a NumberFormatException stops the method, so fields after the bad one keep their
	 * stored values while the two checkboxes, copied first, are already applied.
	 */
	private void getCompValues() {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.000000", otherSymbols);
		df.setRoundingMode(RoundingMode.HALF_UP);
		rgSettings.setCompSoftStop(compSoftStop.isSelected());
		rgSettings.setCompLagWarning(compLagWarning.isSelected());
		// Commas are turned into points so text written by setCompComponents in a comma locale
		// still parses.
		double temp = Double.parseDouble(compLagThr.getText().replace(',', '.'));
		if (temp < 0.5)
			temp = 0.5;
		// At least 0.5 in display units, then divided by 1000: an entry of 0.2 is raised to 0.5
		// and stored as "0.000500".
		rgSettings.setCompLagThr(df.format(temp / 1000));
		temp = Double.parseDouble(compGain.getText().replace(',', '.'));
		if (temp < 50)
			temp = 50;
		if (temp > 5000)
			temp = 5000;
		// Kept within 50 to 5000: an entry of 6000 is stored as "5000.000000".
		rgSettings.setCompGain(df.format(temp));
		temp = Double.parseDouble(compLookaheadTime.getText().replace(',', '.'));
		if (temp < 0.01)
			temp = 0.01;
		if (temp > 0.3)
			temp = 0.3;

		// Kept within 0.01 to 0.3: an entry of 0.5 is stored as "0.300000".
		rgSettings.setCompLookaheadTime(df.format(temp));
	}

	@Override
	public void openView() {

		storeDataModelId();
		face.setInstallPosition();
		face.setGripperState(rgSettings);
		face.enableTCPGraspingPoints(false);
		translateInstallationContribution();
		face.setTCPwidth(rgSettings.getMasterGripperWidth());
		header.setInstallPosition();
		
		// Reloading here makes the widgets reflect the stored model even if rgSettings was changed
		// elsewhere since the last open.
		loadDataFromModel(model, rgSettings);

		saveDataModel = false;

		setCompComponents();

		enablebox.setSelected(rgSettings.isEnableRG());
		tcpStartBox.setSelected(rgSettings.isSetTCPStart());
		tcpActionBox.setSelected(rgSettings.isSetTCPAction());

		if (rgSettings.isTcpType()) {
			tRGTCP.setSelected();
		} else {
			tFlangeTCP.setSelected();
		}

		// A dual gripper always reopens on the master, with the master/slave selector shown and
		// the single-step box locked because loading forced its value.
		if (rgSettings.isDualGripper()) {
			face.enableDummyTCP(true);
			master.setSelected();
			gripperSelectFill.setVisible(false);
			gripperSelect.setVisible(true);
			disSingleStep.setEnabled(false);

		} else {
			gripperSelectFill.setVisible(true);
			gripperSelect.setVisible(false);
			disSingleStep.setEnabled(true);

		}
		disSingleStep.setSelected(rgSettings.isDisSingleStep());
		QCbox.setSelected(rgSettings.isQuickChangerMounted());
		calcUpdateTextfields();
		widthField.setText(Integer.toString(rgSettings.getMasterGripperWidth()));
		rgSettings.setOffset(Offset.set(rgSettings.getOffset()));
		offsetInput.setText(rgSettings.getOffset());
		// Only the first open fills the bracket list and loads the images synchronously; later
		// opens load them on a background thread.
		if (firstOpenView) {
			firstOpenView = false;
			// Must come before selectMountPane, which compares the drop-down's selection with the
			// translated bracket names and so needs the list filled.
			loadView();

			try {

				selectMountPane();
				tiltLeft.setImage(ImageIO.read(getClass().getResource("/images/tiltLeft.png")));
				tiltRight.setImage(ImageIO.read(getClass().getResource("/images/tiltRight.png")));
				mountpane.setImage(mountingButton.getActivatedImage());
				setpane.setImage(settingsButton.getInactivatedImage());
				flange.setImage(ImageIO.read(getClass().getResource("/images/flange.png")));
				RG.setImage(ImageIO.read(getClass().getResource("/images/RG.png")));

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {

			// Later opens re-enable saving at once, since the widgets are already filled above.
			saveDataModel = true;

			// selectMountPane and the image reads run on this thread, so openView returns before
			// the mount view has been rebuilt.
			Thread loadImages = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						selectMountPane();
						tiltLeft.setImage(ImageIO.read(getClass().getResource("/images/tiltLeft.png")));
						tiltRight.setImage(ImageIO.read(getClass().getResource("/images/tiltRight.png")));
						mountpane.setImage(mountingButton.getActivatedImage());
						setpane.setImage(settingsButton.getInactivatedImage());
						flange.setImage(ImageIO.read(getClass().getResource("/images/flange.png")));
						RG.setImage(ImageIO.read(getClass().getResource("/images/RG.png")));

					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			});
			loadImages.setPriority(4);
			loadImages.start();
		}

		// Grasping-point display is switched off again after the pane and image work above.
		face.enableTCPGraspingPoints(false);

		// Brings the view in line with the master radio just selected.
		if (rgSettings.isDualGripper()) {
			setMasterSlave();
		}


	}

	@Override
	public void closeView() {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat dF = new DecimalFormat("#.#####", otherSymbols);

		try {
			setX(dF.parse(XField.getText().replace(',', '.')).floatValue());
			setY(dF.parse(YField.getText().replace(',', '.')).floatValue());
			setZ(dF.parse(ZField.getText().replace(',', '.')).floatValue());
			setRX(dF.parse(RXField.getText().replace(',', '.')).floatValue());
			setRY(dF.parse(RYField.getText().replace(',', '.')).floatValue());
			setRZ(dF.parse(RZField.getText().replace(',', '.')).floatValue());

		} catch (Exception e1) {

		}

		// Both views are put away: the zoom sleeps and the mount view is killed on its own thread,
		// so closeView does not wait for it.
		finger.sleep();

		Thread killMount = new Thread(new Runnable() {

			@Override
			public void run() {
				face.kill();

			}
		});

		killMount.start();
		header.setInactive();
	}

	/**
	 * Fills the bracket list, then re-enables saving from a separate thread after about 100 ms, so
	 * handlers that check saveDataModel skip their writes during that window.
	 */
	private void loadView() {

		fillDropDownList();
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				System.out.println("Data model is free to store^ ^!");
				saveDataModel = true;
			}
		});

		t.setPriority(Thread.NORM_PRIORITY);
		t.start();

	}

	@Override
	public boolean isDefined() {

		return !getMessage().isEmpty();
	}

	@Override
	public String printTCPpose(boolean slave, IGripperState TCPsettings) {
		String returnValue;
		IGripperState viewGripperState = getMount3D().getGripperState();
		getMount3D().setGripperState(TCPsettings);
		if (TCPsettings.isTcpToCurrentWidth()) {
			// Fingertips closed: the lower limit of constrainTCPWidth, e.g. -9 for an offset of 4.5.
			face.setTCPwidth(0-(int)(Offset.get() * 2));
		}
		else
			face.setTCPwidth(TCPsettings.getMasterGripperWidth());
			
		// The call with false is made before formatting and the call with true after it; both
		// receive TCPsettings.
		face.getTCPValuesFromView(false, TCPsettings);

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat dF = new DecimalFormat("0.#####", otherSymbols);
		dF.setRoundingMode(RoundingMode.CEILING);
		if (slave == true)
			returnValue = "p[" + dF.format(TCPsettings.getxSlave() / 1000.0) + ","
					+ dF.format(TCPsettings.getySlave() / 1000.0) + "," + dF.format(TCPsettings.getzSlave() / 1000.0) + ","
					+ dF.format(TCPsettings.getRxSlave()) + "," + dF.format(TCPsettings.getRySlave()) + ","
					+ dF.format(TCPsettings.getRzSlave()) + "]";
		else 
			returnValue = "p[" + dF.format(TCPsettings.getxMaster() / 1000.0) + ","
					+ dF.format(TCPsettings.getyMaster() / 1000.0) + "," + dF.format(TCPsettings.getzMaster() / 1000.0) + ","
					+ dF.format(TCPsettings.getRxMaster()) + "," + dF.format(TCPsettings.getRyMaster()) + ","
					+ dF.format(TCPsettings.getRzMaster()) + "]";
			
		face.getTCPValuesFromView(true, TCPsettings);
		if (TCPsettings.isTcpToCurrentWidth()) // Restore the configured width
			face.setTCPwidth(TCPsettings.getMasterGripperWidth());

        getMount3D().setGripperState(viewGripperState);
		return returnValue;
	}

	@Override
	public ArrayList<String> printTCPString(boolean slave, IGripperState TCPsettings) {
		ArrayList<String> returnValue = new ArrayList<String>();
		if (false == TCPsettings.isTcpToCurrentWidth()) {
			returnValue.add("set_tcp(" + printTCPpose(slave, TCPsettings) + ")");
		}
		else {
			returnValue.add("ref_tcp=" + printTCPpose(slave, TCPsettings));
			returnValue.add(paramsSubst("finger_length = ${const.fingerLength}/1000\n"));		
			returnValue.add(paramsSubst("finger_heigth_disp = ${const.fingerInnerOffset}/1000\n"));
			returnValue.add(paramsSubst("center_displacement = ${const.trussHalfWidth}/1000\n"));
						
			//measure current tcp    
			returnValue.add("set_analog_inputrange(2, 1)\n");
			returnValue.add(paramsSubst("zscale = (get_analog_in(2)-${const.groundVoltageOffset})/${controlbox.voltageScale}\n"));
			returnValue.add(paramsSubst("zangle = zscale*1.57079633+${const.angleOffsetRad}\n"));		
			returnValue.add("zdepth = cos(zangle)*finger_length\n");
			returnValue.add(paramsSubst("set_tcp(pose_trans(ref_tcp, p[0,0,zdepth-cos(${const.angleOffsetRad})*finger_length,0,0,0]))") );
		}
		return returnValue;
	}

	/**
	 * Lookahead time and gain are inserted verbatim as stored, e.g. "0.100000" and "250.000000" as
	 * formatted by getCompValues, with 0.008 as the servo time.
	 */
	private String printServoLine() {
		return "servoj(get_inverse_kin(target_pose),0,0,0.008," + 
		                       getRGSettings().getCompLookaheadTime() + "," + getRGSettings().getCompGain() +")\n";
	}

	/*
	 * This method substitutes the parameters set in the parameterSubstitutor.
	 * Raise a runtime error if the substitution was not successful, containing '$'
	 */
	private String paramsSubst(String in) {
		// The IllegalArgumentException is not caught here, so any unresolved placeholder aborts
		// generateScript instead of producing broken script.
		String s = parameterSubstitutor.replace(in);
		if (s.contains("$"))
			throw new IllegalArgumentException("Error in substitution: " + in);
		else
			return s;
	}
			
	@Override
	public ArrayList<String> commandScriptDef()
	{
		ArrayList<String> returnValue = new ArrayList<String>();
		// TCP lines are added only when the TCP is set at each action; for a dual gripper the
		// slave and master versions are wrapped in URScript conditionals on slave.
		if (getRGSettings().isSetTCPAction()) {
			if (false == getRGSettings().isDualGripper()) {
				ArrayList<String> writerList = printTCPString(false, getRGSettings());
				for (String line : writerList)
					returnValue.add(line);				
			}
			else {
				returnValue.add("if slave:\n");
				ArrayList<String> writerList = printTCPString(true, getRGSettings());
				for (String line : writerList)
					returnValue.add(line);				
				returnValue.add("end\n");
				returnValue.add("if slave==False:\n");
				writerList = printTCPString(false, getRGSettings());
				for (String line : writerList)
					returnValue.add(line);				
				returnValue.add("end\n");				
			}
		}

		// Initialize return values
        returnValue.add("grip_detected=False\n");
		returnValue.add("if slave:\n");
		returnValue.add("\tslave_grip_detected=False\n");
		returnValue.add("else:\n");
		returnValue.add("\tmaster_grip_detected=False\n");
		returnValue.add("end\n");

        scriptProcessor.readScriptToList("/scripts/up_front_wait.script", true, returnValue); // Add, not replace
        scriptProcessor.readScriptToList("/scripts/cmd_writer.script", false, returnValue);

		// Add a 0.024 s delay after bit settings and before any new robot move commands.
		if (getRGSettings().isDualGripper()) { 
			returnValue.add("if depth_compensation:\n");
			returnValue.add("if slave==False:\n");
			returnValue.add("bit(0)\n");
			returnValue.add("end\n");
			returnValue.add("if slave:\n");
			returnValue.add("bit(16384)\n");
			returnValue.add("end\n");			
	        returnValue.add("sleep(0.024)\n");
			returnValue.add("end\n");
		}
		// The offset is added before clamping: an offset of 4.5 appends "+9.0", so a requested 50
		// becomes 59 before the 0 to full-width limits are applied.
		returnValue.add("target_width=target_width+" +  (2*Offset.get()) );
		returnValue.add(paramsSubst("if target_force>${const.maxForce}:\n"));
		returnValue.add(paramsSubst("target_force=${const.maxForce}\n"));
		returnValue.add("end\n");
		returnValue.add(paramsSubst("if target_force<${const.minForce}:\n"));
		returnValue.add(paramsSubst("target_force=${const.minForce}\n"));
		returnValue.add("end\n");
		returnValue.add(paramsSubst("if target_width>${const.fullWidth}:\n"));
		returnValue.add(paramsSubst("target_width=${const.fullWidth}\n"));
		returnValue.add("end\n");
		returnValue.add("if target_width<0:\n");
		returnValue.add("target_width=0\n");
		returnValue.add("end\n");
		//Encode target_width and target_force
		returnValue.add("rg_data=floor(target_width)*4\n");
		returnValue.add(paramsSubst("rg_data=rg_data+floor(target_force/${const.encodeForceDivide})*4*${const.encodeForceFactor}\n"));
		//Add 32768 (2^15)
		returnValue.add("rg_data=rg_data+32768\n");		
		//Add 16384 (2^14) if slave as well
		returnValue.add("if slave:\n");
		returnValue.add("rg_data=rg_data+16384\n");
		returnValue.add("end\n");
		//Write encoded command
		returnValue.add("bit(rg_data)");
		//More command output for tcp compensation commands
		returnValue.add("if slave==False:\n");
		// zmastcp and zslatcp are the TCP poses that generateInitVars declares as globals.
		returnValue.add("t_w_rg=pose_trans(get_actual_tool_flange_pose(), zmastcp)");
		returnValue.add("end\n");
		returnValue.add("if slave:\n");
		returnValue.add("t_w_rg=pose_trans(get_actual_tool_flange_pose(), zslatcp)");
		returnValue.add("end\n");
		returnValue.add("t_rg_w=pose_inv(t_w_rg)");
		// With depth compensation the script waits using the compensation script, servos once, may
		// warn when the distance to target_pose exceeds the stored lag threshold (the
		// seconds-scaled string, e.g. "0.000500"), and then stops the arm.
		returnValue.add("if depth_compensation:\n");
		scriptProcessor.readScriptToList("/scripts/comp_wait_writer.script", true, returnValue);
		returnValue.add(printServoLine());
		if (getRGSettings().isCompLagWarning()) {
			returnValue.add("if point_dist(target_pose, get_forward_kin()) > " +
					getRGSettings().getCompLagThr() + ":\n");
			returnValue.add("popup(\"Lower grasping force or max width\"," +
			"title=\"RG-lag threshold exceeded\", warning=False, error=False, blocking=False)\n");
			returnValue.add("end\n");	
		}
		returnValue.add("end\n");
		// Soft stop keeps servoing until the pose reached from start_pose is within 0.0002 of the
		// norm of compensation_depth.
		if (getRGSettings().isCompSoftStop()) {
			returnValue.add("act_comp_pose = p[0,0,0,0,0,0]\n");
			returnValue.add("while norm(act_comp_pose) < norm(compensation_depth)-0.0002:\n");
			returnValue.add(printServoLine());
			returnValue.add("act_comp_pose = pose_trans(pose_inv(start_pose),get_forward_kin())  \n");
			returnValue.add("end\n");			
		}
		returnValue.add("stopj(2)\n");
		returnValue.add("end\n");	
		
		returnValue.add("if depth_compensation==False:\n");
		scriptProcessor.readScriptToList("/scripts/wait_writer.script", true, returnValue);
		returnValue.add("end\n");
		
		// Add 0.024 s delay after the above section
		returnValue.add("sleep(0.024)\n");
		
		//Calculate individual payloads
		returnValue.add("if set_payload:\n");
		returnValue.add("if slave:\n");
		returnValue.add(paramsSubst("if get_analog_in(3)/${controlbox.impedanceRatio} < 1.42:"));
		returnValue.add("zslam=0\n");
		returnValue.add("else:\n");
		returnValue.add("zslam=payload\n");
		returnValue.add("end\n");
		returnValue.add("else:\n");
		returnValue.add("if get_digital_in(8) == False:\n");
		returnValue.add("zmasm=0\n");
		returnValue.add("else:\n");
		returnValue.add("zmasm=payload\n");
		returnValue.add("end\n");
		returnValue.add("end\n");

		//Set total payload and centre of gravity
		returnValue.add("zload=zmasm+zslam+zsysm\n");
		// Mass-weighted centre: with zsysm 1.0, zmasm 0.5 and zslam 0, zload is 1.5 and x =
		// (zsysx*1.0 + zmasx*0.5)/1.5.
		returnValue.add("set_payload(zload,[(zsysx*zsysm+zmasx*zmasm+zslax*zslam)/zload,(zsysy*zsysm+zmasy*zmasm+zslay*zslam)/zload,(zsysz*zsysm+zmasz*zmasm+zslaz*zslam)/zload])");
		returnValue.add("end\n");

		//Grasp detection for master and slave gripper
		returnValue.add("master_grip_detected=False\n");
		returnValue.add("master_lost_grip=False\n");
		returnValue.add("slave_grip_detected=False\n");
		returnValue.add("slave_lost_grip=False\n");
		returnValue.add("if True == get_digital_in(8):\n");
		returnValue.add("\tmaster_grip_detected=True\n");
		returnValue.add("end\n");
		returnValue.add(paramsSubst("if get_analog_in(3)/${controlbox.impedanceRatio}>1.97:\n"));
		returnValue.add("\tslave_grip_detected=True\n");
		returnValue.add("end\n");
		returnValue.add("grip_detected=False\n");
		returnValue.add("lost_grip=False\n");
		returnValue.add("if True == get_digital_in(8):\n");
		returnValue.add("\tgrip_detected=True\n");
		returnValue.add("end\n");

		//Update most recently estimated width
		returnValue.add(paramsSubst("zscale = (get_analog_in(2)-${const.groundVoltageOffset})/${controlbox.voltageScale}\n"));
		returnValue.add(paramsSubst("zangle = zscale*1.57079633+${const.angleOffsetRad}\n"));
		returnValue.add(paramsSubst("zwidth = ${const.widthAtZeroAngle}+${const.fullWidth}*sin(zangle)\n"));
		// Worked example: zwidth 50.76 gives floor(507.6)/10 = 50.7, and an offset of 4.5
		// subtracts 9.0, giving 41.7.
		returnValue.add("global measure_width = (floor(zwidth*10))/10-" + 2*Offset.get() + "\n");
		returnValue.add("if slave:\n");
		returnValue.add("slave_measure_width=measure_width\n");
		returnValue.add("else:\n");
		returnValue.add("master_measure_width=measure_width\n");
		returnValue.add("end\n");
		returnValue.add("return grip_detected\n");
		return returnValue;
	}
		
	
	/**
	 * This method returns the installation node's variables 
	 * 
	 * @return String list with the init lines of URScript variables to be appended to the main
	 *         program preamble
	 */
	@Override
	public ArrayList<String> generateInitVars() {

		
		// Reads the total, master and slave centres of mass, so calcTotalCOM and setCenterOfMass
		// must have run first; positions are divided by 1000 and masses written as they are.
		ArrayList<String> returnValue = new ArrayList<String>();
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat dF = new DecimalFormat("0.#####", otherSymbols);

		returnValue.add("global zsysx="		+ dF.format((rgSettings.getMassCenter().getTotalCOM().getCenter().x)/1000));
		returnValue.add("global zsysy="		+ dF.format((rgSettings.getMassCenter().getTotalCOM().getCenter().y)/1000));
		returnValue.add("global zsysz="		+ dF.format((rgSettings.getMassCenter().getTotalCOM().getCenter().z)/1000));
		returnValue.add("global zsysm="		+ dF.format((rgSettings.getMassCenter().getTotalCOM().getMass())));
		returnValue.add("global zmasx="		+ dF.format((rgSettings.getMasterCOM().getTotalCOM().getCenter().x)/1000));
		returnValue.add("global zmasy="		+ dF.format((rgSettings.getMasterCOM().getTotalCOM().getCenter().y)/1000));
		returnValue.add("global zmasz="		+ dF.format((rgSettings.getMasterCOM().getTotalCOM().getCenter().z)/1000));
		returnValue.add("global zslax="		+ dF.format((rgSettings.getSlaveCOM().getTotalCOM().getCenter().x)/1000));
		returnValue.add("global zslay="		+ dF.format((rgSettings.getSlaveCOM().getTotalCOM().getCenter().y)/1000));
		returnValue.add("global zslaz="		+ dF.format((rgSettings.getSlaveCOM().getTotalCOM().getCenter().z)/1000));
		//Payloads are set to zero.
		returnValue.add("global zmasm="     + dF.format(0));
		returnValue.add("global zslam="     + dF.format(0));
        // Each printTCPpose call temporarily switches the shared mount view to rgSettings and
        // back.
        returnValue.add("global zslatcp="   + printTCPpose(true , rgSettings));  	
		returnValue.add("global zmastcp="   + printTCPpose(false , rgSettings));  	

		return returnValue;
	}


	@Override
	public void generateScript(ScriptWriter writer) {

		if (rgSettings.isEnableRG()) 
		{
			List<String> digitalModeSettings = toolConnectorControl.getToolOutputModesScriptList();
			for (String line : digitalModeSettings)
				writer.appendLine(line);			
			
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
			otherSymbols.setDecimalSeparator('.');
			DecimalFormat dF = new DecimalFormat("0.#####", otherSymbols);

			//Global variables and function definition for RG usage
			writer.appendLine("global measure_width=0");

			if (!rgSettings.isDualGripper()) {

				writer.appendLine("global grip_detected=False");
				writer.appendLine("global lost_grip=False");
			} else {
				writer.appendLine("global master_measure_width=0");
				writer.appendLine("global master_lost_grip=False");
				writer.appendLine("global master_grip_detected=False");
				writer.appendLine("global slave_measure_width=0");
				writer.appendLine("global slave_lost_grip=False");
				writer.appendLine("global slave_grip_detected=False");

			}
			ArrayList<String> initVars = generateInitVars();
			for (String line : initVars)
				writer.appendLine(line);			
			
			// The thread sets 24 V on every pass; while digital input 9 is high it waits 0.024 s,
			// clears a grip flag whose input was lost and sets the matching lost flag, then
			// refreshes measure_width. The first "\tend" closes that if, the next two close the
			// loop and the thread.
			writer.appendLine("thread lost_grip_thread():");
			writer.appendLine("while True:");
			writer.appendLine("set_tool_voltage(24)\n");
			writer.appendLine("\tif True ==get_digital_in(9):");
			writer.appendLine("\t\tsleep(0.024)\n");

			if (!rgSettings.isDualGripper()) {
				writer.appendLine("\t\tif True == grip_detected:");
				writer.appendLine("\t\t\tif False == get_digital_in(8):");
				writer.appendLine("\t\t\t\tgrip_detected=False");
				writer.appendLine("\t\t\t\tlost_grip=True");
				writer.appendLine("\t\t\tend");
				writer.appendLine("\t\tend");
				
			} else {				
				writer.appendLine("\t\tif True == master_grip_detected:");
				writer.appendLine("\t\t\tif False == get_digital_in(8):");
				writer.appendLine("\t\t\t\tmaster_grip_detected=False");
				writer.appendLine("\t\t\t\tmaster_lost_grip=True");
				writer.appendLine("\t\t\tend");
				writer.appendLine("\t\tend");
					
				writer.appendLine("\t\tif True == slave_grip_detected:");
				writer.appendLine(paramsSubst("\t\t\tif 1.42 > get_analog_in(3)/${controlbox.impedanceRatio}:"));
				writer.appendLine("\t\t\t\tslave_grip_detected=False");
				writer.appendLine("\t\t\t\tslave_lost_grip=True");
				writer.appendLine("\t\t\tend");
				writer.appendLine("\t\tend");

				
			}
			writer.appendLine("\tset_tool_analog_input_domain(0, 1)");				
			writer.appendLine("\tset_tool_analog_input_domain(1, 1)");			
			writer.appendLine("\t" +  paramsSubst("zscale = (get_analog_in(2)-${const.groundVoltageOffset})/${controlbox.voltageScale}"));
			writer.appendLine("\t" +  paramsSubst("zangle = zscale*1.57079633+${const.angleOffsetRad}"));
			writer.appendLine("\t" +  paramsSubst("zwidth = ${const.widthAtZeroAngle}+${const.fullWidth}*sin(zangle)"));
			writer.appendLine("\tglobal measure_width = (floor(zwidth*10))/10-" + 2*Offset.get());
			writer.appendLine("\tend");
			writer.appendLine("\tsync()");
			writer.appendLine("end");
			writer.appendLine("end");
			writer.appendLine("lg_thr = run lost_grip_thread()");		
											
			// For a dual gripper, an_master and an_slave wrap the same wait and command scripts
			// and end with bit(0) and bit(16384).
			if (rgSettings.isDualGripper()) {
				writer.appendLine("def an_master():");
				scriptProcessor.readScriptToWriter("/scripts/up_front_wait.script", true, writer);
		        scriptProcessor.readScriptToWriter("/scripts/cmd_writer.script", false, writer);		
				writer.appendLine("bit(0)");
				writer.appendLine("end");
				writer.appendLine("def an_slave():");
				scriptProcessor.readScriptToWriter("/scripts/up_front_wait.script", true, writer);
		        scriptProcessor.readScriptToWriter("/scripts/cmd_writer.script", false, writer);		
				writer.appendLine("bit(16384)");
				writer.appendLine("end");
			}

			// The function name and the default width and force come from substituted constants.
			writer.appendLine(paramsSubst(
					"def ${const.modelId}(target_width=${const.fullWidth}, target_force=${const.maxForce}, payload=0.0," +
							" set_payload=False, depth_compensation=False, slave=False):\n"));

			ArrayList<String> commandDef = commandScriptDef();
			for (String line : commandDef)
				writer.appendLine("\t" + line);	
			writer.appendLine("end\n");						

			writer.appendLine("set_tool_voltage(24)\n");

			if(getRGSettings().isSetTCPStart()) {
				ArrayList<String> writerList = printTCPString(false, getRGSettings());
				for (String line : writerList)
					writer.appendLine(line);				
			}
		}
	}

	/**
	 * Takes effect on the controller at once, but only when the TCP is set at program start, and
	 * always sends the master (non-slave) TCP.
	 */
	private void setTCPtoController() {

		if(getRGSettings().isSetTCPStart()) {
			ArrayList<String> writerList = currentORInstallationNodeContributionHolder
			.getCurrentORInstallationNodeContribution().printTCPString(false, getRGSettings());
			sendRobotProgram.secondaryProgram(writerList);
		}
	}

	/**
	 * Runs only when a person typed, not while updateTextfields rewrites the fields; the six
	 * values go to the view, which moves the TCP and writes it back to rgSettings before the
	 * fields are refreshed and stored.
	 */
	private void manualTCPedit() {
		if (true == textInput) {
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
			otherSymbols.setDecimalSeparator('.');
			DecimalFormat dF = new DecimalFormat("#.#####", otherSymbols);

			try {
				setX(dF.parse(XField.getText().replace(',', '.')).floatValue());
				setY(dF.parse(YField.getText().replace(',', '.')).floatValue());
				setZ(dF.parse(ZField.getText().replace(',', '.')).floatValue());
				setRX(dF.parse(RXField.getText().replace(',', '.')).floatValue());
				setRY(dF.parse(RYField.getText().replace(',', '.')).floatValue());
				setRZ(dF.parse(RZField.getText().replace(',', '.')).floatValue());

			} catch (Exception e1) {

			}
			// Runs even when a field failed to parse, moving the TCP with whatever values were
			// applied before the failure.
			face.moveTCP();
			face.getTCPValuesFromView(true, rgSettings);

			// Rewrites the fields from the view, so typed text is replaced by the view's
			// formatting.
			calcUpdateTextfields();
			storeModelRGMount();
		}
		// Sent even when textInput is false.
		setTCPtoController();
	}

	@Input(id = "X")
	private void XChange(InputEvent event) throws IOException {
		// Each of the six TCP fields reacts only to ON_CHANGE and routes to the same edit path.
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			manualTCPedit();
		}
	}

	@Input(id = "Y")
	private void YChange(InputEvent event) throws IOException {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			manualTCPedit();
		}
	}

	@Input(id = "Z")
	private void ZChange(InputEvent event) throws IOException {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			manualTCPedit();
		}

	}

	@Input(id = "RX")
	private void RXChange(InputEvent event) throws IOException {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			manualTCPedit();
		}
	}

	@Input(id = "RY")
	private void RYChange(InputEvent event) throws IOException {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			manualTCPedit();
		}
	}

	@Input(id = "RZ")
	private void RZChange(InputEvent event) throws IOException {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			manualTCPedit();
		}
	}


	/*
	 * Constrains the TCP width to the range allowed by the gripper and the fingertip offset
	 */

	@Override
	public int constrainTCPWidth(int input) {

		if (input > (gripperModel.getFullWidth() - 2.0 * Offset.get())) {
			input = (int)(gripperModel.getFullWidth() - 2.0 * Offset.get());
		}
		if (input < (0.0 - 2.0 * Offset.get())) {
			input = (int)(0.0 - 2.0 * Offset.get());
		}
		return input;
	}

	@Input(id = "width")
	private void widthField(InputEvent event) throws IOException {
		// Skipped while the code itself rewrites the field; the typed value is rounded,
		// constrained, shown again and stored.
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE && true == textInput) {
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
			otherSymbols.setDecimalSeparator('.');
			DecimalFormat dF = new DecimalFormat("#####", otherSymbols);

			int value = 0;
			try {
				// The "#####" pattern still parses fractions, so "50.6" rounds to 51.
				value = (int) Math.round(dF.parse(widthField.getText().replace(',', '.')).doubleValue());

			} catch (Exception e) {
				// Text that does not parse keeps the stored width.
				value = rgSettings.getMasterGripperWidth();
			}
			value = constrainTCPWidth(value);

			rgSettings.setMasterGripperWidth(value);
			widthField.setText(dF.format(value));
			face.setTCPwidth(rgSettings.getMasterGripperWidth());
			calcUpdateTextfields();
			storeModelRGMount();
		}
	}

	@Input(id = "tiltRight")
	private void rightClicked(InputEvent event) throws IOException {
		// The view returns the new tilt, which is stored for the slave when it is selected and
		// otherwise for the master, then stored and sent to the controller.
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {

			int rotation = face.tilt_right();
			calcUpdateTextfields();

			if (isSlaveSelected())
				rgSettings.setSlaveRotation(rotation);
			else {
				rgSettings.setMasterRotation(rotation);
			}
			face.getTCPValuesFromView(true, rgSettings);
			storeModelRGMount();
			setTCPtoController();

		}
	}

	@Input(id = "tiltLeft")
	private void leftClicked(InputEvent event) throws IOException {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			int rotation = face.tilt_left();
			calcUpdateTextfields();
			if (isSlaveSelected()) {
				rgSettings.setSlaveRotation(rotation);
			} else {
				rgSettings.setMasterRotation(rotation);
			}
			face.getTCPValuesFromView(true, rgSettings);

			storeModelRGMount();
			setTCPtoController();

		}
	}

	@Input(id = "rotation")
	private void turnClicked(InputEvent event) throws IOException {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			face.turn_left();
			calcUpdateTextfields();

			// Each press adds 90 and wraps once: 270 becomes 360, then 0.
			rgSettings.setBracketRotation(90 + rgSettings.getBracketRotation());
			if (rgSettings.getBracketRotation() >= 360) {
				rgSettings.setBracketRotation(rgSettings.getBracketRotation() - 360);
			}
			face.getTCPValuesFromView(true, rgSettings);
			storeModelRGMount();
			setTCPtoController();

		}
	}

	/**
	 * Shows the mounting view with the 3D model of the selected bracket
	 * 
	 * @throws IOException
	 */
	private void selectMountPane() throws IOException {
		if (face.isOn()) {
			face.kill();
			System.out.println("1");
		}
		if (bracket_slct.getSelectedItem().equals(languageHandler.getTranslation("single"))) {
			System.out.println("2");

			if (face.isOn()) {
				face.kill();
				System.out.println("2.1");
			}
			face.singleMountReview();
		}
		if (bracket_slct.getSelectedItem().equals(languageHandler.getTranslation("dual"))) {
			System.out.println("3");

			if (face.isOn()) {
				face.kill();

			}
			face.dualMountReview();
		}
		if (bracket_slct.getSelectedItem().equals(languageHandler.getTranslation("precision"))) {
			System.out.println("4");

			if (face.isOn()) {
				face.kill();
			}
			face.precisionMountReview();
		}
		mountPanel.setVisible(true);
		settPanel.setVisible(false);
		rotation.setImage(ImageIO.read(getClass().getResource("/images/rotation.png")));

		mountpane.setImage(mountingButton.getActivatedImage());
		setpane.setImage(settingsButton.getInactivatedImage());

	}

	@Input(id = "mountpane")
	private void mountpane(InputEvent event) throws IOException {
		System.out.println(event.getEventType());

		// Shows the mount pane, sets the index-4 tool output and sleeps the zoom.
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			selectMountPane();
			setToolOut0(true);
			finger.sleep();
		}

	}


	@Input(id = "setpane")
	private void setpane(InputEvent event) throws IOException {
		System.out.println(event.getEventType());
		System.out.println("do this");
		// The first press per instance runs the zoom and later presses wake it; the mount view is
		// killed because the settings pane replaces it.
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			setToolOut0(false);
			System.out.println("do this now");
			mountPanel.setVisible(false);
			settPanel.setVisible(true);
			face.kill();

			mountpane.setImage(mountingButton.getInactivatedImage());
			setpane.setImage(settingsButton.getActivatedImage());
			if (firstSettingsPane) {
				finger.run();
				firstSettingsPane = false;
				System.out.println("first setting zoom");
			} else {
				finger.wakeup();
				System.out.println("waking up");
			}
		}
	}


	@Select(id = "bracket_slct")
	private void bracketSelected(SelectEvent event) {
		if (event.getEvent() == com.ur.urcap.api.ui.component.SelectEvent.EventType.ON_SELECT) {
			// set bracket type in gripper settings
			rgSettings.setBracketIndex(bracket_slct.getSelectedIndex());

			if(!saveDataModel) {
				return;
			}
			model.set(BRACKET, rgSettings.getBracketIndex(rgSettings.getBracketType()));
			// set bracket type in gripper settings
			rgSettings.setBracketIndex(bracket_slct.getSelectedIndex());
			master.setSelected();

			// A single or precision bracket falls into the else branch and hides the master/slave
			// selector; only dual shows it.
			if (bracket_slct.getSelectedItem().equals(languageHandler.getTranslation("single"))) {
				face.kill();
				face.singleMountReview();
				tiltPanel.setVisible(true);
			}
			if (bracket_slct.getSelectedItem().equals(languageHandler.getTranslation("dual"))) {
				face.kill();
				face.dualMountReview();
				tiltPanel.setVisible(true);
				gripperSelectFill.setVisible(false);
				gripperSelect.setVisible(true);
				master.setSelected();
			} else {
				gripperSelectFill.setVisible(true);
				gripperSelect.setVisible(false);
			}
			if (bracket_slct.getSelectedItem().equals(languageHandler.getTranslation("precision"))) {
				face.kill();
				face.precisionMountReview();
				tiltPanel.setVisible(true);
			}

			rgSettings.setMasterRotation(face.limitMasterRotation(rgSettings.getMasterRotation()));

			rgSettings.getMassCenter().calcTotalCOM(rgSettings.getBracketType(), rgSettings.getBracketRotation(),
					rgSettings.getMasterRotation(), rgSettings.getSlaveRotation());
			face.getTCPValuesFromView(true, rgSettings);
			face.setBracketGripperRotation(rgSettings.getBracketRotation(), rgSettings.getMasterRotation(),
					rgSettings.getSlaveRotation());
			// Mirrors loadDataFromModel, which forces single-step to true for dual grippers.
			if (rgSettings.isDualGripper()) {
				disSingleStep.setEnabled(false);
				disSingleStep.setSelected(true);
			} else {
				disSingleStep.setEnabled(true);
			}
			setTCPtoController();
			storeModelRGMount();
		}
		calcUpdateTextfields();
	}

	/**
	 * The view must compute the TCP before the fields are read from it.
	 */
	private void calcUpdateTextfields() {

		face.calcTCPvalues();
		updateTextfields();
	}

	private void updateTextfields() {
		// textInput stays false while the six fields are set, so their change handlers do not
		// treat the new text as a manual edit.
		textInput = false;
		XField.setText(face.getXx());
		YField.setText(face.getYy());
		ZField.setText(face.getZz());
		RXField.setText(face.getRX());
		RYField.setText(face.getRY());
		RZField.setText(face.getRZ());
		textInput = true;
	}

	private void storeModelRGMount() {
		// Writes the mount values only while saveDataModel is true, but the centre of mass is
		// recomputed and pushed to the settings either way.
		if (saveDataModel) {
			model.set(X_STR_MASTER, rgSettings.getxMaster());
			model.set(Y_STR_MASTER, rgSettings.getyMaster());
			model.set(Z_STR_MASTER, rgSettings.getzMaster());
			model.set(RX_STR_MASTER, rgSettings.getRxMaster());
			model.set(RY_STR_MASTER, rgSettings.getRyMaster());
			model.set(RZ_STR_MASTER, rgSettings.getRzMaster());
			model.set(X_STR_SLAVE, rgSettings.getxSlave());
			model.set(Y_STR_SLAVE, rgSettings.getySlave());
			model.set(Z_STR_SLAVE, rgSettings.getzSlave());
			model.set(RX_STR_SLAVE, rgSettings.getRxSlave());
			model.set(RY_STR_SLAVE, rgSettings.getRySlave());
			model.set(RZ_STR_SLAVE, rgSettings.getRzSlave());
			model.set(R_BRACKET, rgSettings.getBracketRotation());
			model.set(M_ROTATION, rgSettings.getMasterRotation());
			model.set(S_ROTATION, rgSettings.getSlaveRotation());
			model.set(TCP_WIDTH, rgSettings.getMasterGripperWidth());
		}
		rgSettings.getMassCenter().calcTotalCOM(rgSettings.getBracketType(), rgSettings.getBracketRotation(),
				rgSettings.getMasterRotation(), rgSettings.getSlaveRotation());

		setCenterOfMass();
	}

	private void setCenterOfMass() {

		// For a dual gripper the flag passed to calcCoGForGripper is swapped when rgSettings
		// reports the slave selected, so the master gets false when it is selected and true when
		// it is not; a single gripper sets only the master centre.
		if (rgSettings.isDualGripper()) {

			if (rgSettings.isSlaveSelected()) {
				rgSettings.getMasterCOM().getTotalCOM().getCenter().set(face.calcCoGForGripper(true));

				rgSettings.getSlaveCOM().getTotalCOM().getCenter().set(face.calcCoGForGripper(false));

			} else {
				rgSettings.getMasterCOM().getTotalCOM().getCenter().set(face.calcCoGForGripper(false));

				rgSettings.getSlaveCOM().getTotalCOM().getCenter().set(face.calcCoGForGripper(true));
			}
		} else {
			rgSettings.getMasterCOM().getTotalCOM().getCenter().set(face.calcCoGForGripper(false));
		}
	}

	private void fillDropDownList() {
		// Selects the index of the stored bracket type after filling, so openView's pane logic
		// sees the saved bracket.
		fillBracketMenu.fill(bracket_slct);
		int storedBracketIndex = rgSettings.getBracketType().getIndex();
		bracket_slct.selectItemAtIndex(storedBracketIndex);

	}

	@Input(id = "offset")
	private void readOffset(InputEvent event) {
		// Runs only for typed text. The offset is normalised, the width is re-constrained because
		// its limits depend on the offset, and the field is rewritten with textInput off. The
		// offset key is stored without the saveDataModel check, and the mount values are stored
		// through storeModelRGMount.
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE && true == textInput) {
			rgSettings.setOffset(offsetInput.getText());
			rgSettings.setOffset(Offset.set(rgSettings.getOffset()));
			rgSettings.setMasterGripperWidth(constrainTCPWidth(rgSettings.getMasterGripperWidth()));
			textInput = false;
			offsetInput.setText(rgSettings.getOffset());
			textInput = true;
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
			otherSymbols.setDecimalSeparator('.');
			DecimalFormat dF = new DecimalFormat("#.#", otherSymbols);
			try {
				// A parse failure here is ignored, so the zoom keeps its previous offset while the
				// rest still updates.
				finger.offset2(dF.parse(rgSettings.getOffset().replace(',', '.')).doubleValue());
			} catch (Exception e) {

			}
			model.set(OFFSET, offsetInput.getText());
			widthField.setText(Integer.toString(rgSettings.getMasterGripperWidth()));
			face.setTCPwidth(rgSettings.getMasterGripperWidth());
			calcUpdateTextfields();
			storeModelRGMount();
		}
	}

	/**
	 * Acts only while saveDataModel is true. Clamped values are shown again before they are
	 * stored; text that does not parse shows the stored value again.
	 */
	private void compEvent() {
		if (saveDataModel) {
			try {
				getCompValues();
			} catch (NumberFormatException e) {
				// The fields are shown from the stored settings below.
			}
			// Shows the values as stored, so clamped input appears adjusted, e.g. a lag entry of
			// 0.2 reappears as 0.5.
			setCompComponents();
			storeCompDataModel();
		}
	}

	@Input(id = "compSoftStop")
	private void compSoftStopSet(InputEvent event) {
		// All five compensation widgets react only to ON_CHANGE and share compEvent.
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			compEvent();
		}
	}

	@Input(id = "compLagWarning")
	private void compLagWarningSet(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			compEvent();
		}
	}

	@Input(id = "compLagThr")
	private void compLagThrSet(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			compEvent();
		}
	}

	@Input(id = "compLookaheadTime")
	private void compLookaheadTimeSet(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			compEvent();
		}
	}

	@Input(id = "compGain")
	private void compGainSet(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			compEvent();
		}
	}

	@Input(id = "absolute")
	private void tFlangeTCP(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			calcUpdateTextfields();
		}
	}

	@Input(id = "relative")
	private void tRGTCP(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			setTranformationRGtoTCP(tRGTCP.isSelected());
			calcUpdateTextfields();
			storeModelRGMount();
		}
	}

	private void setMasterSlave() {
		/* Swap the view if the selected gripper differs from the settings */
		if (!master.isSelected()) {
			if (rgSettings.isSlaveSelected() == false) {
				face.exchange();
				calcUpdateTextfields();
			}
		} else if (rgSettings.isSlaveSelected() == true) {
			face.exchange();
			calcUpdateTextfields();
		}
	}

	@Input(id = "master")
	private void master(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			setMasterSlave();
		}

	}

	/**
	 * The type is always applied to rgSettings and stored only while saveDataModel is true.
	 */
	private void setTranformationRGtoTCP(boolean tcpType) {
		rgSettings.setTcpType(tcpType);
		if (saveDataModel)
			model.set(TCP, rgSettings.isTcpType());
	}

	/*
	 * Mount 3D model
	 */
	@Override
	public IMount3D getMount3D() {
		return face;
	}

	/*
	 * Set TCP values in the 3D model
	 */
	private void setX(float x) {
		face.setValX(x);
	}

	private void setY(float y) {
		face.setValY(y);
	}

	private void setZ(float z) {
		face.setValZ(z);
	}

	private void setRX(float rx) {
		face.setValRX(rx);
	}

	private void setRY(float ry) {
		face.setValRY(ry);
	}

	private void setRZ(float rz) {
		face.setValRZ(rz);
	}

	@Override
	public IRGSettings getRGSettings() {
		return rgSettings;
	}

	@Override
	public IHardwareHandler getHardwareHandler() {
		return hardwareHandler;

	}

	@Override
	public IHeaderView getHeaderView() {
		return header;
	}

	@Override
	public LanguageHandler getLanguageHandler() {
		return languageHandler;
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
		this.currentORInstallationNodeContributionHolder = currentORInstallationNodeContributionHolder;
	}

	@Override
	public void setFinger(Zoom finger) {
		this.finger = finger;
	}

	/**
	 * These injected collaborators must be set before initialize, since doInitialize uses the
	 * factories, settings, holder and language handler directly.
	 */
	public void setHardwareHandlerFactory(ObjectFactory<IHardwareHandler> hardwareHandlerFactory) {
		this.hardwareHandlerFactory = hardwareHandlerFactory;
	}

	public void setWidthAnimation(IWidthAnimation widthAnimation) {
		this.widthAnimation = widthAnimation;
	}

	public void setMount3dFactory(ObjectFactory<IMount3D> mount3dFactory) {
		this.mount3dFactory = mount3dFactory;
	}

	public void setRgSettings(IRGSettings rgSettings) {
		this.rgSettings = rgSettings;
	}

	public void setHeaderViewFactory(ObjectFactory<IHeaderView> headerViewFactory) {
		this.headerViewFactory = headerViewFactory;
	}

	public void setFillBracketMenu(IFillBracketMenu fillBracketMenu) {
		this.fillBracketMenu = fillBracketMenu;
	}

	public void setParameterSubstitutor(ParameterSubstitutor parameterSubstitutor) {
		this.parameterSubstitutor = parameterSubstitutor;
	}
	
	public void setGripperModel(GripperModel gripperModel) {
		this.gripperModel = gripperModel;
	}

	public void setScriptProcessor(ScriptProcessor scriptProcessor) {
		this.scriptProcessor = scriptProcessor;
	}

	/**
	 * Writes the static field, so the legacy key is shared by every instance.
	 */
	public void setEnableKeyLoadLegacyValue(String enableKeyLoadLegacyValue) {
		ORInstallationNodeContribution.enableKeyLoadLegacyValue = enableKeyLoadLegacyValue;
	}

    public void setSendRobotProgram(SendRobotProgram sendRobotProgram) {
    	this.sendRobotProgram = sendRobotProgram;
    }

	public void setToolConnectorControl(ToolConnectorControl toolConnectorControl) {
		this.toolConnectorControl =  toolConnectorControl;
	}

	public void setHardwareHandlerHolder(HardwareHandlerHolder hardwareHandlerHolder) {
		this.hardwareHandlerHolder = hardwareHandlerHolder;
	}

   
}
