package obtaVex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * Closes the dialog being shown (ORDialogCreator.dialogToBeShown). The dialog is hidden, as its
 * HIDE_ON_CLOSE operation does, which ends its modal setVisible call.
 */
public class CloseButtonAction implements ActionListener {

	@Override
	public void actionPerformed(ActionEvent e) {
		JDialog dialog = ORDialogCreator.dialogToBeShown;
		if (dialog != null) {
			dialog.setVisible(false);
		}
	}
}
