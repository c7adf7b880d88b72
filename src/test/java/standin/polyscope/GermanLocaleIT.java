// Integration test: the plug-in's screens in a German JVM locale under the PolyScope stand-in, laid out clear of its frames.
package standin.polyscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static standin.polyscope.Ui.*;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.Test;

public class GermanLocaleIT {

	@Test
	public void screensShowTheGermanTexts() throws Exception {
		// Set before start, so the plug-in loads its German texts from the first screen on.
		Locale.setDefault(Locale.GERMANY);
		PolyScope ps = PolyScope.start(new String[] { "--generation", "g3" });
		try {
			HtmlView view = ps.getInstallationView();
			// The plug-in's frames lie above the window, on free space: header and mounting view, zoom, width animation.
			awaitStoring(ps);
			assertFramesClear(2);
			press(view, "setpane");
			assertFramesClear(2);
			press(view, "mountpane");
			assertEquals("RG aktivieren", text(view, "enableRGLbl"));
			assertEquals("Halterung", text(view, "bracketLbl"));
			assertEquals("Doppelt", ((JComboBox<?>) view.getComponent("bracket_slct")).getItemAt(1));
			// The German file is read as UTF-8 so umlauts come through. Each label on the
			// installation panel is then checked against it.
			Properties german = new Properties();
			try (InputStream in = GermanLocaleIT.class.getResourceAsStream("/languages/de-DE.property")) {
				german.load(new InputStreamReader(in, "UTF-8"));
			}
			for (JLabel label : all(view.getPanel(), JLabel.class)) {
				String key = label.getText();
				// A label showing a key of the file means the text was not translated. A key whose
				// German value equals the key itself is allowed.
				assertFalse("raw key " + key, german.containsKey(key) && !german.getProperty(key).equals(key));
			}

			ps.selectTab("Program");
			ps.addRGNode();
			assertFramesClear(1);
			// The RG node's view is reached by reflection, through getGUI and then the getters for
			// the width label and the perform-action button.
			Object gui = ps.getRGView().getClass().getMethod("getGUI").invoke(ps.getRGView());
			assertEquals("Breite", ((JLabel) gui.getClass().getMethod("getWidthInputLabel").invoke(gui)).getText());
			assertEquals("Aktion jetzt ausführen",
					((AbstractButton) gui.getClass().getMethod("getPerformActionNowButton").invoke(gui)).getText());
		} finally {
			// In finally, so the instance is stopped even when an assertion fails.
			ps.shutdown();
		}
	}
}
