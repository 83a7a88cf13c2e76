package jpos;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import jpos.ui.LabelSubHeading;

/** Shows that the POS is starting while it runs the start-up work (devices, gateways, ...) away from the screen's thread. */
public class DlgInitialisingComponents extends JDialog {

	private DlgInitialisingComponents(PosFrame frame) {
		// Application modal, so setVisible blocks the caller until the work's done() closes the
		// dialog.
		super(frame, "", ModalityType.APPLICATION_MODAL);
		// The user cannot close the dialog. Only done() does.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setUndecorated(true);
		LabelSubHeading lMessage = new LabelSubHeading();
		lMessage.setText("Starting the POS, please wait...");
		JProgressBar progress = new JProgressBar();
		progress.setIndeterminate(true);
		getContentPane().setLayout(new BorderLayout(0, 10));
		((javax.swing.JComponent) getContentPane()).setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createRaisedBevelBorder(), BorderFactory.createEmptyBorder(20, 20, 20, 20)));
		getContentPane().add(lMessage, BorderLayout.CENTER);
		getContentPane().add(progress, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(400, 110));
		pack();
		setLocationRelativeTo(frame);
	}

	/** Runs the work while the dialog shows over the frame; returns when the work is done. */
	public static void InitialiseComponents(PosFrame frame, final Runnable work) {
		final DlgInitialisingComponents dlg = new DlgInitialisingComponents(frame);
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() {
				work.run();
				return null;
			}

			@Override
			protected void done() {
				// done() runs on the event thread once doInBackground ends, including when the
				// work threw. That exception stays in the worker, since get() is never called.
				dlg.dispose();
			}
		}.execute();
		// execute comes first, because this modal setVisible does not return until done() has
		// disposed the dialog.
		dlg.setVisible(true);
	}
}
