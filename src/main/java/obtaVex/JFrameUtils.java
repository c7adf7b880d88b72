package obtaVex;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Helpers for the URCap's dialogs.
 */
public class JFrameUtils {

	private JFrameUtils() {
	}

	/**
	 * Returns a new panel with the title as a bold heading above the given panel, which fills the
	 * rest.
	 */
	public static JPanel createDialogContent(String title, JPanel panel) {
		JPanel content = new JPanel(new BorderLayout());
		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16f));
		titleLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(titleLabel, BorderLayout.NORTH);
		content.add(panel, BorderLayout.CENTER);
		return content;
	}
}
