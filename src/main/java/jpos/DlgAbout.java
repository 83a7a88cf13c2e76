/*
 * Shows an about dialog: a logo in the centre and, below it, a single column of localised lines.
 * These give the version and build number, contact details, and the local host name with the
 * default locale. The constructor calls jbInit, which fills each label from StoreParams.res, lays
 * the lines out in grid rows 0 to 7, then packs and centres the window. getBuildNumber feeds the
 * version line from a properties file. OK and Cancel both just dispose the dialog.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jpos.ui.LabelNormal;
import jpos.ui.LabelStrong;
import jpos.ui.LabelSubHeading;

public class DlgAbout extends PosDialog {

	private JPanel paMain = new JPanel();
	private BorderLayout borderLayout = new BorderLayout();
	private JLabel lLogo = new JLabel();
	private ImageIcon iLogo;
	private JPanel paFoot = new JPanel();
	private GridBagLayout gridBagLayout = new GridBagLayout();
	private LabelNormal lCountry = new LabelNormal();
	private LabelNormal lAdrs1 = new LabelNormal();
	private LabelNormal lAdrs2 = new LabelNormal();
	private LabelNormal lWWW = new LabelNormal();
	private LabelSubHeading lVersion = new LabelSubHeading();
	private LabelNormal lPhone = new LabelNormal();
	private LabelStrong lApparel21 = new LabelStrong();
	private LabelNormal lMachine = new LabelNormal();

	/**
	 * Any exception from jbInit is only logged, so the dialog can still be shown with only part of
	 * its content built.
	 */
	public DlgAbout(PosFrame frame, String title, boolean modal) {
		super(frame, title, modal);
		try {
			jbInit();
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}

	}

	private void jbInit() throws Exception {
                // The file name is appended directly to sParams.imagepath, so that path must
                // already end with a separator.
                iLogo = new ImageIcon(sParams.imagepath+"basslogo.jpg");
		lLogo.setHorizontalAlignment(SwingConstants.CENTER);
		lLogo.setIcon(iLogo);
		paMain.setLayout(borderLayout);
		paFoot.setLayout(gridBagLayout);
		lCountry.setHorizontalAlignment(SwingConstants.CENTER);
		lCountry.setText(StoreParams.res.getString("Australia"));
		lAdrs1.setHorizontalAlignment(SwingConstants.CENTER);
		lAdrs1.setText(StoreParams.res.getString("badrs1"));
		lAdrs2.setHorizontalAlignment(SwingConstants.CENTER);
		lAdrs2.setText(StoreParams.res.getString("badrs2"));
		lWWW.setHorizontalAlignment(SwingConstants.CENTER);
		lWWW.setText(StoreParams.res.getString("www_BassSoftware_com"));
		lVersion.setHorizontalAlignment(SwingConstants.CENTER);
		// The version pattern gets StoreParams.VERSION as argument 0 and the build number string
		// as argument 1.
		lVersion.setText(MessageFormat.format(StoreParams.res.getString("AP21POS_version_build"),StoreParams.VERSION,getBuildNumber()));
		lPhone.setText(StoreParams.res.getString("BassPhoneFax"));
		lApparel21.setText(StoreParams.res.getString("Bass_Software_Pty_Ltd"));
		lMachine.setHorizontalAlignment(SwingConstants.CENTER);
		// Starts empty so that a failed host name lookup still leaves a usable line, which then
		// begins with ", ".
		String tillName = "";
		try {
			tillName = MessageFormat.format(StoreParams.res.getString("Till_Name"),InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {}
		// Locale.getDefault().toString() gives text such as "en_AU", which is placed into the
		// "Locale" pattern.
		String locale = MessageFormat.format(StoreParams.res.getString("Locale"), Locale.getDefault().toString());
		lMachine.setText(tillName+", "+locale);

		getContentPane().add(paMain);
		// In the BorderLayout the logo takes the centre and any extra space, while the footer
		// keeps its preferred height at the bottom.
		paMain.add(lLogo, BorderLayout.CENTER);
		paMain.add(paFoot, BorderLayout.SOUTH);
		// Each line gets its own row in column 0. Only rows 0 and 7 have 5 px of space above and
		// below, which sets the version and machine lines apart from the block between them.
		paFoot.add(lVersion, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
		paFoot.add(lApparel21, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		paFoot.add(lWWW, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		paFoot.add(lPhone, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		paFoot.add(lAdrs1, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		paFoot.add(lAdrs2, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		paFoot.add(lCountry, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		paFoot.add(lMachine, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));

		// pack runs before centring so that centreWindow works with the final size of the dialog.
		pack();
		PosUtils.centreWindow(this);
	}

	/**
	 * This method reads a BuildNumbers.properties file from the file system looking for
	 * the PosClientBuildNumber property. It returns the value, or 0 if it can't read
	 * the file or property.
	 * @return build number
	 */
	private String getBuildNumber() {
		// Try-with-resources closes the stream even when load throws.
		try (FileInputStream buildNumbersFile = new FileInputStream("BuildNumbers.properties")) { // paths are relative to the current working directory.
			Properties properties = new Properties();
			properties.load(buildNumbersFile);
			String buildNumber = properties.getProperty("PosClientBuildNumber");
			// A missing property gives the same "0" as an unreadable file, so the caller cannot
			// tell the two cases apart.
			return buildNumber == null ?  "0" : buildNumber;
		} catch (Exception e) {
			return "0";
		}
	}

	/**
	 * No result is handed back, so cancel and OK behave the same.
	 */
	@Override
	public void cancelDialog() {
		dispose();
	}

	@Override
	public void okDialog() {
		dispose();
	}

	/**
	 * Returns false for every key; this dialog handles no keys itself.
	 */
	@Override
	public boolean myKeyPressed(KeyEvent e) {return false;}

}
