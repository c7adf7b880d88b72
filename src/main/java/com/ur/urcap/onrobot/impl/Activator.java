/*
 * On bundle start, reads the gripper model from a properties file, finds the one firmware file
 * bundled for that model's platform, and picks Spring profiles for platform, gripper type and
 * control box generation. It then builds a parent environment context and a child application
 * context, and registers four URCap services from the child with OSGi. The model id, control box
 * type, firmware pairs and hardware version are static, so other code reads them through this
 * class once start has run. start must keep its order, and stop closes both contexts.
 */
package com.ur.urcap.onrobot.impl;

import com.valrovio.model.ModelId;
import com.valrovio.model.controlbox.ControlBoxType;
import com.valrovio.model.controlbox.URSoftware;
import com.valrovio.util.Pair;
import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import ixvaTec.HardwareVersion;

/**
 *
 * The Activator triggered on startup and stopped after stop
 */
public class Activator implements BundleActivator {


    // -----------------------------------------
    // List of Application Context files
    // -----------------------------------------
    private final String[] appCtxFileList = new String[] {
            "/spring/applicationContext-RG.xml"
    };

    /**
     * Same file that WriteOnRobotGripperPropertiesFile writes; both sides rely on the key below
     * holding a ModelId constant name.
     */
    private static final File gripperPropertyFile = new File("/home/onrobot/onrobot.gripper.properties");
    private static final String GRIPPER_MODEL_KEY = "gripper.model";
    /**
     * Set by findGripperModel during start and read afterwards by getFirmwareAvailable and the
     * profile switch in start.
     */
    public static ModelId appRuntimeModelId = ModelId.UNKNOWN;
    public static ControlBoxType appRuntimeControlBoxId = ControlBoxType.CB_UNKNOWN;

    public static final String PLATFORM2_HARDWAREVERSION1_FIRMWARE_PATH="/firmware/platform2/hardwareversion1";

    /**
     * Resolves appRuntimeModelId. No file gives RG2. A readable gripper.model value goes to
     * ModelId.valueOf, which needs the exact constant name, so "P2RG6" gives P2RG6 while "p2rg6"
     * fails, becomes null and is replaced by RG2 at the end. A missing property or an IOException
     * leaves the current value unchanged.
     */
    private void findGripperModel()
    {
        if (!gripperPropertyFile.exists()) {
            System.out.println("No file found named "+gripperPropertyFile.getAbsolutePath());
            appRuntimeModelId = ModelId.RG2;
        } else {
            System.out.println("Found file "+gripperPropertyFile.getAbsolutePath());
            Properties prop = new Properties();
            InputStream input = null;
            try {
                input = new FileInputStream(gripperPropertyFile);
                prop.load(input);
                String modelName = prop.getProperty(GRIPPER_MODEL_KEY);
                if (modelName==null)
                {
                    System.out.println("Property "+GRIPPER_MODEL_KEY+" is not defined in file "+gripperPropertyFile);
                }
                else
                {
                    ModelId modId = null;
                    try {
                        modId = ModelId.valueOf(modelName);
                    } catch (IllegalArgumentException e) {
                        System.out.println("Value of property " + GRIPPER_MODEL_KEY + " is not recognized: '" + modelName + "'");
                    }
                    // May store null on purpose; the check after the try block turns that into
                    // RG2.
                    appRuntimeModelId=modId;
                }
            } catch (IOException e) {
                System.out.println("Failed to read property file: "+gripperPropertyFile);
            } finally {
                // Closing in finally releases the stream even when load throws; a close failure is
                // only logged.
                if (input!=null) {try {input.close();} catch (Exception e){System.out.println("Exception: "+e);}}
            }
        }
        if (appRuntimeModelId==null) {
            System.out.println("Defaulting to RG2");
            appRuntimeModelId = ModelId.RG2;
        }
    }

    public static String PLATFORM2_FIRMWARE_NAME_WILDCARD = "firmware_*.bin";
    /**
     * Captures the version from the whole URL path; with matches(), ".../firmware_2.1.bin" yields
     * "2.1", and a name with no slash before it does not match.
     */
    public static Pattern PLATFORM2_FIRMWARE_VERSION_PATTERN = Pattern.compile(".*/firmware_(.*)\\.bin");

    public static String PLATFORM1_FIRMWARE_PATH_RG2 = "/firmware/rg2";
    public static String PLATFORM1_FIRMWARE_PATH_RG6 = "/firmware/rg6";
    /**
     * Platform 1 counterparts: the RG2 or RG6 folder is chosen by model, and the pattern captures
     * "1.4" from ".../FWupdate_1.4.script".
     */
    public static String PLATFORM1_FIRMWARE_NAME_WILDCARD = "FWupdate_*.script";
    public static Pattern PLATFORM1_FIRMWARE_VERSION_PATTERN = Pattern.compile(".*/FWupdate_(.*)\\.script");


    /**
     * Filled by scanForFirmware for the model's platform only, so the other field stays null.
     */
    private static Pair<String,URL> platform1Firmware;
    private static Pair<String,URL> platform2HardwareVersion1Firmware;

    /**
     * Returns the (version, URL) pair for the running model. Platform 1 ignores the hardware
     * version, platform 2 is served only for hardware version 1, and every other combination logs
     * and returns null. hardwareVersion is assigned at the end of registerServices, so this is
     * meant to be called after start has completed.
     */
    public static Pair<String, URL> getFirmwareAvailable() {
        int platformId = appRuntimeModelId.getPlatformId();
        int hardwareVersionId = hardwareVersion.getVersionHW();
        switch(platformId) {
            case 1:
                return platform1Firmware;
            case 2:
                switch(hardwareVersionId) {
                    case 1:
                        return platform2HardwareVersion1Firmware;
                    default:
                        System.out.println("Unrecognized platformId,hardwareversion:" + platformId + ","+hardwareVersionId);
                        return null;
                }
            default:
                System.out.println("Unrecognized platformId:" + platformId);
                break;
        }
        return null;
    }

    private static HardwareVersion hardwareVersion;
    /**
     * Obtained from the parent context and registered as a bundle service listener in
     * registerServices.
     */
    private static URSoftware uRSoftware;
    /**
     * Both contexts are closed when the bundle stops.
     */
    private ClassPathXmlApplicationContext appParentCtx;
    /**
     * Child context whose parent is appParentCtx, so beans in the RG files can refer to beans from
     * the environment file.
     */
    private ClassPathXmlApplicationContext appCtx;

    /**
     * Searches only the given folder, without recursion, for entries matching the glob and
     * requires exactly one. None or several throw IllegalStateException, which aborts bundle
     * start. The version is then taken from the URL path with the pattern; platformId only labels
     * messages.
     */
    private Pair<String,URL> scanForFirmware(BundleContext context,
                                             String platformId,
                                             String folderPath,
                                             String firmwareWildcard,
                                             Pattern firmwareVersionPattern)
    {
        Enumeration<URL> firmwares = context.getBundle().findEntries(folderPath, firmwareWildcard, false);
        List<URL> firmwareList = new ArrayList<URL>(1);
        // findEntries returns null when nothing matches
        while (firmwares != null && firmwares.hasMoreElements())
        {
            URL u = firmwares.nextElement();
            System.out.println("Firmware URL=" + u.toString());
            firmwareList.add(u);
        }

        if (firmwareList.isEmpty()) {
            throw new IllegalStateException(
                    "Failed to find "+platformId+" firmware file");
        }
        if (firmwareList.size()!=1) {
            throw new IllegalStateException("Multiple "+platformId+" firmware files were found");
        }

        URL u=firmwareList.get(0);

        String urlPath = u.getPath();
        Matcher m = firmwareVersionPattern.matcher(urlPath);
        if (m.matches())
        {
            String FIRMWARE_VERSION = m.group(1);
            System.out.println("Firmware version = "+FIRMWARE_VERSION);
            return new Pair<>(FIRMWARE_VERSION,u);
        }
        else
        {
            throw new IllegalStateException("ERROR: no version found in firmware name");
        }

    }

    /**
     * Chooses the folder for the model's platform and stores the result in the matching static
     * field; a model that is neither platform 1 nor platform 2 throws. For platform 1, RG2 uses
     * the RG2 folder and every other platform 1 model uses the RG6 folder.
     */
    private void scanForFirmware(BundleContext context) {

        if (appRuntimeModelId.isPlatform1())
        {
            String path =
                    (appRuntimeModelId.equals(ModelId.RG2) ? PLATFORM1_FIRMWARE_PATH_RG2 : PLATFORM1_FIRMWARE_PATH_RG6);
            platform1Firmware = scanForFirmware(context,"platform1",
                    path,PLATFORM1_FIRMWARE_NAME_WILDCARD, PLATFORM1_FIRMWARE_VERSION_PATTERN);
        }
        else if (appRuntimeModelId.isPlatform2())
        {
            System.out.println("Looking for firmware for Platform2");
            platform2HardwareVersion1Firmware = scanForFirmware(context,"platform2",
                    PLATFORM2_HARDWAREVERSION1_FIRMWARE_PATH,PLATFORM2_FIRMWARE_NAME_WILDCARD, PLATFORM2_FIRMWARE_VERSION_PATTERN);
        }
        else
        {
            throw new IllegalStateException("Unrecognized platform");
        }
    }


    /**
     * Builds the parent context from the environment XML and hooks its URSoftware bean to OSGi
     * service events. It then builds the child context from appCtxFiles, checks language files,
     * and looks up four beans by name to register under their URCap service interfaces. Both
     * contexts turn off XML validation and load classes and resources through this bundle's class
     * loader.
     */
    private void registerServices(BundleContext context,
                                  final List<String> appCtxFiles, final String[] contextProfiles)
    {
        final ClassLoader bundleClassLoader = getClass().getClassLoader();
        appParentCtx =
            new ClassPathXmlApplicationContext("/spring/applicationContext-Environment.xml") {
                @Override
                protected void initBeanDefinitionReader(XmlBeanDefinitionReader reader) {
                    super.initBeanDefinitionReader(reader);
                    reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
                    reader.setBeanClassLoader(bundleClassLoader);
                    setClassLoader(bundleClassLoader);
                }
            };

        appParentCtx.getEnvironment().setActiveProfiles(contextProfiles);

        uRSoftware = appParentCtx.getBean(URSoftware.class);
        // The listener is added before tryResolveVersionEarly, so service events arriving from
        // then on reach URSoftware.
        context.addServiceListener(uRSoftware);
        uRSoftware.tryResolveVersionEarly();

        //build the full context
        appCtx =
            new ClassPathXmlApplicationContext(appCtxFiles.toArray(new String[0]),appParentCtx) {
                @Override
                protected void initBeanDefinitionReader(XmlBeanDefinitionReader reader) {
                    super.initBeanDefinitionReader(reader);
                    reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
                    reader.setBeanClassLoader(bundleClassLoader);
                    setClassLoader(bundleClassLoader);
                }
            };

        appCtx.getEnvironment().setActiveProfiles(contextProfiles);

        LanguageHandler languageHandler = (LanguageHandler)appCtx.getBean("language-handler");
        languageHandler.checkLanguageFilesAreUsed(context);

        // Beans are fetched by name and cast; a missing name or a bean of another type makes start
        // fail.
        DaemonService daemonService = (DaemonService) appCtx.getBean("daemon-service");
        InstallationNodeService onRobotInstallationNodeService =
                (InstallationNodeService)appCtx.getBean("or-installation-node-service");
        SwingProgramNodeService onRobotSwingProgramNodeService =
                (SwingProgramNodeService)appCtx.getBean("or-swing-program-node-service");
        ProgramNodeService onRobotProgramNodeTCPService =
                (ProgramNodeService)appCtx.getBean("or-program-node-tcp-service");

        System.out.println("***\nRegistering services\n***\n");
        context.registerService(InstallationNodeService.class, onRobotInstallationNodeService, null);
        context.registerService(SwingProgramNodeService.class, onRobotSwingProgramNodeService, null);
        context.registerService(ProgramNodeService.class, onRobotProgramNodeTCPService, null);
        context.registerService(DaemonService.class, daemonService, null);

        // Assigned last, so getFirmwareAvailable can only use it after registration succeeded.
        hardwareVersion = appCtx.getBean(HardwareVersion.class);
    }


    /*
	 * (non-Javadoc)
	 *
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
    @Override
    public void start(BundleContext context) throws Exception {
        // findGripperModel must run before scanForFirmware and the profile switch, which both read
        // appRuntimeModelId.
        findGripperModel();
        scanForFirmware(context);

        List<String> appCtxFiles = new ArrayList<String>();
        List<String> contextProfiles = new ArrayList<String>();

        appCtxFiles.addAll(Arrays.asList(appCtxFileList));

        //
        // Select the platform and gripper type profiles
        //
        switch(appRuntimeModelId) {
            // Two profiles per known model, platform then gripper type; for P2RG6 the list becomes
            // profile.platform2, profile.rg6type. Any other model adds none here.
            case RG2:
                contextProfiles.add("profile.platform1");
                contextProfiles.add("profile.rg2type");
                break;
            case P2RG2:
                contextProfiles.add("profile.platform2");
                contextProfiles.add("profile.rg2type");
                break;
            case RG6:
                contextProfiles.add("profile.platform1");
                contextProfiles.add("profile.rg6type");
                break;
            case P2RG6:
                contextProfiles.add("profile.platform2");
                contextProfiles.add("profile.rg6type");
                break;
            default:
                break;
        }

        // "g5" selects CB5, while null, "g3" and any other value select CB3. A g5 setup with RG2
        // therefore ends with profile.platform1, profile.rg2type, profile.cb5.
        String cbGeneration = System.getProperty("polyscope.generation");
        System.out.println("cbGeneration="+cbGeneration);
        if (cbGeneration==null) {
            //default
            appRuntimeControlBoxId = ControlBoxType.CB3;
        } else if (cbGeneration.equals("g3")) {
            appRuntimeControlBoxId = ControlBoxType.CB3;
        } else if (cbGeneration.equals("g5")) {
            appRuntimeControlBoxId = ControlBoxType.CB5;
        } else {
            appRuntimeControlBoxId = ControlBoxType.CB3;
        }
        if (appRuntimeControlBoxId.equals(ControlBoxType.CB3)) {
            contextProfiles.add("profile.cb3");
        } else {
            contextProfiles.add("profile.cb5");
        }

        registerServices(context,appCtxFiles,contextProfiles.toArray(new String[0]));
    }


    @Override
    public void stop(BundleContext context) throws Exception {
        // Null checks cover a start that threw before the contexts were built; the child is closed
        // before its parent.
        if (appCtx != null) {
            appCtx.close();
        }
        if (appParentCtx != null) {
            appParentCtx.close();
        }
    }


}
