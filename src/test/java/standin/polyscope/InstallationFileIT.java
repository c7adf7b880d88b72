// Integration tests: installation files loaded by the plug-in's installation node under the PolyScope stand-in.
package standin.polyscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static standin.polyscope.Ui.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallationFileIT {
	/**
	 * Each test gets a fresh folder for its installation files, and JUnit deletes the folder after
	 * the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private PolyScope ps;

	/**
	 * Stops the last instance that start created, also when a test fails partway through.
	 */
	@After
	public void stop() {
		if (ps != null) {
			ps.shutdown();
		}
	}

	/**
	 * Starts with the given installation file, calls awaitStoring and returns the installation
	 * view. The field keeps the newest instance so that stop shuts it down.
	 */
	private HtmlView start(File installation) throws Exception {
		ps = PolyScope.start(new String[] { "--generation", "g3", "--installation", installation.getPath() });
		awaitStoring(ps);
		return ps.getInstallationView();
	}

	private static boolean selected(HtmlView view, String id) {
		return ((AbstractButton) view.getComponent(id)).isSelected();
	}

	@Test
	public void savedInstallationComesBackOnScreen() throws Exception {
		File file = new File(folder.getRoot(), "saved.installation");
		HtmlView view = start(file);
		edt(() -> ((JComboBox<?>) view.getComponent("bracket_slct")).setSelectedIndex(2));
		click(view, "tcp_start");
		// Typed with a decimal comma; after reloading, the offset must read 6.2 with a point.
		type(view, "offset", "6,2");
		type(view, "compGain", "300");
		// The values set above must be in the file after this shutdown, since the second start
		// reads them back from it.
		ps.shutdown();

		HtmlView loaded = start(file);
		assertEquals(2, ((JComboBox<?>) loaded.getComponent("bracket_slct")).getSelectedIndex());
		assertFalse(selected(loaded, "tcp_start"));
		assertEquals("6.2", text(loaded, "offset"));
		assertEquals("300", text(loaded, "compGain"));
	}

	@Test
	public void legacyEnableKeyDisablesTheGripper() throws Exception {
		File file = folder.newFile("legacy.installation");
		// Only the older enable key is present, set to false. The node must show the gripper as
		// disabled, and a disabled gripper produces an empty script.
		Files.write(file.toPath(), "rg2Settings.isEnableRG2()=b:false\nfingertip_offset=s:5.5\n".getBytes("UTF-8"));
		HtmlView view = start(file);
		assertFalse(selected(view, "enablebox"));
		assertEquals("5.5", text(view, "offset"));
		assertEquals("", ps.generateScript());
	}

	@Test
	public void installationOfAnotherModelKeepsValuesAndGetsThisModelsId() throws Exception {
		File file = folder.newFile("rg6.installation");
		// The file names RG6 while the running model is RG2; the offset is kept and the stored id
		// is replaced by RG2.
		Files.write(file.toPath(), "installationNode.dataModel.model.id=s:RG6\nfingertip_offset=s:7.0\n".getBytes("UTF-8"));
		HtmlView view = start(file);
		assertEquals("7.0", text(view, "offset"));
		assertEquals("RG2", ps.getInstallationModel().get("installationNode.dataModel.model.id", ""));
	}
}
