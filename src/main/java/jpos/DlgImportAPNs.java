package jpos;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JFileChooser;

/** Picks a text file of barcodes to import, one a line (a line may go on with ",qty" and ",location"). */
public class DlgImportAPNs extends PosDialog {

	private JFileChooser fileChooser = new JFileChooser();
	private Vector<String> vAPNs;
	/**
	 * The caller owns the buffer. Writing the folder into it is how the folder is handed back.
	 */
	private StringBuffer sbFilePath;

	private DlgImportAPNs(PosFrame frame, String title, Vector<String> pvAPNs, StringBuffer psbFilePath) {
		super(frame, title, true);
		vAPNs = pvAPNs;
		sbFilePath = psbFilePath;
		// Enter is the file chooser's: it takes the typed name and then approves it
		setAcceptOnEnter(false);
		// An empty path leaves the chooser at its default folder.
		if (sbFilePath.length() > 0) {
			fileChooser.setCurrentDirectory(new File(sbFilePath.toString()));
		}
		fileChooser.addActionListener(e -> {
			// Any command other than approve, such as the chooser's own Cancel, closes the dialog.
			if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
				okDialog();
			} else {
				cancelDialog();
			}
		});
		getContentPane().add(fileChooser, BorderLayout.CENTER);
		pack();
		PosUtils.centreWindow(this);
	}

	/** Shows the dialog and adds the lines of the chosen file to vAPNs; sbFilePath keeps the folder for next time. */
	public static void showDialog(PosFrame frame, String title, Vector<String> vAPNs, StringBuffer sbFilePath) {
		new DlgImportAPNs(frame, title, vAPNs, sbFilePath).setVisible(true);
	}

	@Override
	public void okDialog() {
		File file = fileChooser.getSelectedFile();
		if (file != null) {
			try {
				// readAllLines reads the whole file before anything is added, so a failed read
				// adds no lines. Blank lines are added as they stand.
				vAPNs.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
				// A bare file name has no parent. Storing "" then sends the next dialog to the
				// default folder.
				sbFilePath.replace(0, sbFilePath.length(), file.getParent() == null ? "" : file.getParent());
			} catch (Exception e) {
				PosUtils.logError(e);
				DlgMessage.showMessage(frParent, StoreParams.res.getString("Unable_to_read_file"), getTitle(), 0);
				// The dialog stays open so another file can be picked.
				return;
			}
		}
		dispose();
	}

	@Override
	public void cancelDialog() {
		dispose();
	}

	@Override
	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}
}
