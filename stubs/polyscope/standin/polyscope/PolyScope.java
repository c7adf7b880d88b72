// Stand-in for PolyScope (the host program): runs the plug-in's bundle in Felix and shows its screens.
package standin.polyscope;

import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.URCapAPIFacade;
import com.ur.urcap.api.domain.script.ScriptWriter;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import standin.robot.Robot;

/**
 * Usage: PolyScope [--generation g3|g5] [--version 5.11.0] [--serial 20185500001]
 * [--installation FILE] [--bundle JAR]. Standard input lines are robot controls.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class PolyScope {
	private static final String[] TABS = { "Installation", "Program", "Script" };

	private final Robot robot = new Robot(29999, 30001);
	private final Host host;
	private final File installationFile;
	private final MapDataModel installationModel = new MapDataModel();
	private Felix felix;
	private InstallationNodeService installationService;
	private SwingProgramNodeService rgService;
	private ProgramNodeService tcpService;
	private InstallationNodeContribution installation;
	private HtmlView installationView;
	private SwingProgramNodeView rgView;
	private final JPanel rgPanel = new JPanel();
	private ProgramNodeContribution currentRGNode;
	private final DefaultListModel<Node> nodes = new DefaultListModel<Node>();
	private final JList<Node> nodeList = new JList<Node>(nodes);
	private final JPanel nodeArea = new JPanel(new BorderLayout());
	private Node selectedNode;
	private final JTextArea scriptArea = new JTextArea();
	private final JTabbedPane tabs = new JTabbedPane();
	private int shownTab = -1;
	private JFrame frame;

	/** A program node with its view. */
	private static final class Node {
		private final ProgramNodeContribution contribution;
		private final JComponent view;
		private final String serviceTitle;
		private HtmlView html;
		private boolean defined = true;

		Node(ProgramNodeContribution contribution, JComponent view, String serviceTitle) {
			this.contribution = contribution;
			this.view = view;
			this.serviceTitle = serviceTitle;
		}

		@Override
		public String toString() {
			String title = contribution.getTitle();
			return (defined ? "" : "! ") + (title == null || title.isEmpty() ? serviceTitle : title);
		}
	}

	private PolyScope(String version, String serial, File installationFile) {
		this.host = new Host(robot, version, serial);
		this.installationFile = installationFile;
	}

	public static void main(String[] args) throws Exception {
		final PolyScope polyScope = start(args);
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				polyScope.shutdown();
			}
		}));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			polyScope.robot.control(line);
		}
	}

	/** Starts the robot, the bundle in Felix and the window (no window when headless). */
	public static PolyScope start(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		options.put("generation", "g3");
		options.put("version", "5.11.0");
		options.put("serial", "20185500001");
		for (int i = 0; i < args.length; i += 2) {
			if (!args[i].startsWith("--") || i + 1 == args.length) {
				throw new IllegalArgumentException("Usage: PolyScope [--generation g3|g5] [--version 5.11.0] "
						+ "[--serial 20185500001] [--installation FILE] [--bundle JAR]");
			}
			options.put(args[i].substring(2), args[i + 1]);
		}
		System.setProperty("polyscope.generation", options.get("generation"));
		String installationPath = options.get("installation");
		final PolyScope polyScope = new PolyScope(options.get("version"), options.get("serial"),
				installationPath == null ? null : new File(installationPath));
		polyScope.startBundle(options.containsKey("bundle") ? new File(options.get("bundle")) : defaultBundle());
		onEdt(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				polyScope.buildWindow();
				return null;
			}
		});
		return polyScope;
	}

	public static File defaultBundle() {
		File[] jars = new File("target").listFiles();
		if (jars != null) {
			for (File jar : jars) {
				if (jar.getName().endsWith(".jar") && !jar.getName().endsWith("-sources.jar")) {
					return jar;
				}
			}
		}
		throw new IllegalStateException("No bundle in target/: build it with mvn package, or give --bundle JAR");
	}

	/** The com.ur.urcap.api packages in the class directory that holds them, for the framework to export. */
	private static String apiPackages() throws Exception {
		Path source = new File(URCapAPI.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
		Set<String> packages = new TreeSet<String>();
		Stream<Path> paths = Files.walk(source);
		for (Iterator<Path> it = paths.iterator(); it.hasNext();) {
			String name = source.relativize(it.next()).toString().replace(File.separatorChar, '/');
			if (name.startsWith("com/ur/urcap/api/") && name.endsWith(".class")) {
				packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
			}
		}
		paths.close();
		StringBuilder sb = new StringBuilder();
		for (String p : packages) {
			sb.append(sb.length() == 0 ? "" : ",").append(p);
		}
		return sb.toString();
	}

	private void startBundle(File bundleJar) throws Exception {
		robot.start();
		URCapAPIFacade.setURCapAPI(host);
		felix = startFelix(bundleJar);
		BundleContext context = felix.getBundleContext();
		installationService = service(context, InstallationNodeService.class);
		rgService = service(context, SwingProgramNodeService.class);
		tcpService = service(context, ProgramNodeService.class);
		DaemonService daemonService = service(context, DaemonService.class);
		host.setDaemonService(daemonService);
		daemonService.init(host);

		if (installationFile != null && installationFile.exists()) {
			installationModel.load(installationFile);
		}
		installation = installationService.createInstallationNode(host, installationModel);
		host.setInstallation(installation);
	}

	/** Starts Felix with the API packages exported and the bundle started, as PolyScope loads a URCap. */
	public static Felix startFelix(File bundleJar) throws Exception {
		File target = new File("target");
		target.mkdirs();
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory(target.toPath(), "felix-cache").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, apiPackages());
		Felix felix = new Felix(config);
		felix.start();
		BundleContext context = felix.getBundleContext();
		Bundle bundle = context.installBundle(bundleJar.toURI().toString());
		bundle.start();
		// PolyScope's injection service: the plug-in resolves the PolyScope version when it appears.
		context.registerService(new String[] { "com.ur.injection.Builder" }, new ServiceFactory<Object>() {
			@Override
			public Object getService(Bundle b, ServiceRegistration<Object> registration) {
				return new Object();
			}

			@Override
			public void ungetService(Bundle b, ServiceRegistration<Object> registration, Object service) {
			}
		}, null);
		return felix;
	}

	public static <T> T service(BundleContext context, Class<T> type) {
		// getServiceReference yields a single service of the type, so only that one is used even
		// when the bundle registers several. The real host offers each registered service as its
		// own node.
		ServiceReference<T> reference = context.getServiceReference(type);
		if (reference == null) {
			throw new IllegalStateException("The bundle registered no " + type.getName());
		}
		return context.getService(reference);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private static <T> T onEdt(final Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return task.call();
		}
		final List<T> result = new ArrayList<T>();
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					try {
						result.add(task.call());
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			});
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
		return result.get(0);
	}

	private void buildWindow() throws IOException {
		installationView = new HtmlView(read(installationService.getHTML()), installation);
		tabs.addTab(TABS[0], new JScrollPane(installationView.getPanel()));

		JButton addRG = new JButton("Add " + rgService.getTitle(Locale.getDefault()));
		addRG.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addRGNode();
			}
		});
		JButton addTCP = new JButton("Add " + tcpService.getTitle());
		addTCP.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addTCPNode();
			}
		});
		// A fixed width (an empty list asks for 256) keeps the node panels clear of the plug-in's frames.
		nodeList.setFixedCellWidth(140);
		nodeList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					selectNode(nodeList.getSelectedValue());
				}
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(addRG);
		buttons.add(addTCP);
		JPanel program = new JPanel(new BorderLayout());
		program.add(buttons, BorderLayout.NORTH);
		program.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(nodeList), new JScrollPane(nodeArea)),
				BorderLayout.CENTER);
		tabs.addTab(TABS[1], program);

		JButton generate = new JButton("Generate");
		generate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				scriptArea.setText(generateScript());
			}
		});
		JPanel script = new JPanel(new BorderLayout());
		script.add(generate, BorderLayout.NORTH);
		script.add(new JScrollPane(scriptArea), BorderLayout.CENTER);
		tabs.addTab(TABS[2], script);

		tabs.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				showTab(tabs.getSelectedIndex());
			}
		});
		// Node titles follow their data models and marks, as PolyScope's program tree does.
		new Timer(500, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shownTab == 1) {
					checkNodes();
				}
			}
		}).start();
		if (!GraphicsEnvironment.isHeadless()) {
			frame = new JFrame("PolyScope stand-in: " + installationService.getTitle());
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			});
			frame.setContentPane(tabs);
			frame.setSize(1280, 800);
			frame.setVisible(true);
		}
		// Shown after the window, the plug-in's own frames lie above it.
		showTab(0);
	}

	/** Calls closeView on what the left tab showed and openView on what the new one shows. */
	private void showTab(int tab) {
		if (shownTab == 0) {
			installation.closeView();
		} else if (shownTab == 1 && selectedNode != null) {
			selectedNode.contribution.closeView();
		}
		shownTab = tab;
		if (tab == 0) {
			installation.openView();
		} else if (tab == 1) {
			checkNodes();
			if (selectedNode != null) {
				selectedNode.contribution.openView();
			}
		} else if (tab == 2) {
			scriptArea.setText(generateScript());
		}
	}

	/** Asks each node isDefined(), as PolyScope's program tree does; an undefined node's title gets "! " before it. */
	private void checkNodes() {
		for (int i = 0; i < nodes.size(); i++) {
			nodes.get(i).defined = nodes.get(i).contribution.isDefined();
		}
		nodeList.repaint();
	}

	private void selectNode(Node node) {
		if (node == selectedNode) {
			return;
		}
		if (selectedNode != null && shownTab == 1) {
			selectedNode.contribution.closeView();
		}
		selectedNode = node;
		nodeArea.removeAll();
		if (node != null) {
			if (node.view == rgPanel) {
				currentRGNode = node.contribution;
			}
			nodeArea.add(node.view, BorderLayout.CENTER);
			if (shownTab == 1) {
				node.contribution.openView();
			}
		}
		nodeArea.revalidate();
		nodeArea.repaint();
		nodeList.repaint();
	}

	private ProgramNodeContribution addNode(final boolean rg) {
		try {
			return onEdt(new Callable<ProgramNodeContribution>() {
				@Override
				public ProgramNodeContribution call() throws Exception {
					Node node;
					if (rg) {
						if (rgView == null) {
							rgView = rgService.createView(host);
							rgView.buildUI(rgPanel, new ContributionProvider() {
								@Override
								public Object get() {
									return currentRGNode;
								}
							});
						}
						ProgramNodeContribution c = rgService.createNode(host, rgView, new MapDataModel(), host);
						node = new Node(c, rgPanel, rgService.getTitle(Locale.getDefault()));
					} else {
						ProgramNodeContribution c = tcpService.createNode(host, new MapDataModel());
						HtmlView view = new HtmlView(read(tcpService.getHTML()), c);
						node = new Node(c, new JScrollPane(view.getPanel()), tcpService.getTitle());
						node.html = view;
					}
					nodes.addElement(node);
					// The list's selection listener shows it.
					nodeList.setSelectedValue(node, true);
					return node.contribution;
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds an RG (Swing) program node, selects it and returns its contribution. */
	public ProgramNodeContribution addRGNode() {
		return addNode(true);
	}

	/** Adds a TCP (HTML) program node, selects it and returns its contribution. */
	public ProgramNodeContribution addTCPNode() {
		return addNode(false);
	}

	/** What the installation's and then each program node's generateScript write. */
	public String generateScript() {
		final StringBuilder sb = new StringBuilder();
		ScriptWriter writer = new ScriptWriter() {
			@Override
			public void appendLine(String line) {
				sb.append(line).append('\n');
			}
		};
		installation.generateScript(writer);
		for (int i = 0; i < nodes.size(); i++) {
			nodes.get(i).contribution.generateScript(writer);
		}
		return sb.toString();
	}

	public InstallationNodeContribution getInstallation() {
		return installation;
	}

	public HtmlView getInstallationView() {
		return installationView;
	}

	/** The HTML view of a program node added with addTCPNode, or null. */
	public HtmlView getNodeView(ProgramNodeContribution contribution) {
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).contribution == contribution) {
				return nodes.get(i).html;
			}
		}
		return null;
	}

	/** The installation node's DataModel. */
	public MapDataModel getInstallationModel() {
		return installationModel;
	}

	public Robot getRobot() {
		return robot;
	}

	/** The RG nodes' Swing view (null before the first RG node is added). */
	public SwingProgramNodeView getRGView() {
		return rgView;
	}

	/** The daemon's process, or null while it does not run. */
	public Process getDaemon() {
		return host.getDaemon();
	}

	/** How many undoable changes the plug-in recorded. */
	public int getRecordedChanges() {
		return host.getRecordedChanges();
	}

	/** Shows the tab with this name (Installation, Program, Script), with its openView/closeView. */
	public void selectTab(final String name) throws Exception {
		onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				tabs.setSelectedIndex(Arrays.asList(TABS).indexOf(name));
				return null;
			}
		});
	}

	/** Saves the installation file, stops the daemon, Felix and the robot; once. */
	public synchronized void shutdown() {
		if (felix == null) {
			return;
		}
		try {
			if (installationFile != null) {
				// The installation model is written on every shutdown with no save step by the
				// user, so any change made in the session is kept.
				installationModel.save(installationFile);
			}
			host.stop();
			felix.stop();
			felix.waitForStop(10000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		felix = null;
		robot.stop();
		if (frame != null) {
			frame.dispose();
		}
	}
}
