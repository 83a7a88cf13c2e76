/*
 * Shows a style's picture in a resizable window that does not take focus, so the screen behind
 * keeps the keyboard. The window's bounds are read from the ini file when it is built. They are
 * written back whenever a visible window is hidden, including through OK or cancel. setImage
 * scales the picture to the label's current size.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Shows the picture of the style on the current line; its place on the screen is kept in its ini file.
 */
public class DlgImage extends PosDialog
{
    private JLabel lImage = new JLabel("", SwingConstants.CENTER);
    private String iniFile;

    public DlgImage(PosFrame frame, String title, String piniFile, boolean modal)
    {
        super(frame, title, modal);
        iniFile = piniFile;
        setResizable(true);
        setFocusableWindowState(false);
        getContentPane().add(lImage, BorderLayout.CENTER);
        setSize(new Dimension(320, 320));
        Properties props = new Properties();
        // Any failure falls back to centring on the frame at the 320 by 320 size set above. This
        // covers an unreadable file and a key that is missing or not a number.
        try (FileInputStream in = new FileInputStream(iniFile))
        {
            props.load(in);
            setBounds(Integer.parseInt(props.getProperty("x")), Integer.parseInt(props.getProperty("y")),
                    Integer.parseInt(props.getProperty("width")), Integer.parseInt(props.getProperty("height")));
        }
        catch (Exception e)
        {
            setLocationRelativeTo(frame);
        }
    }

    /** Shows the image in the file, or says that none is available. */
    public void setImage(String fileName, String title)
    {
        setTitle(title);
        if (fileName != null && new File(fileName).exists())
        {
            Image image = new ImageIcon(fileName).getImage();
            Dimension size = lImage.getSize();
            // Before the label is laid out its size is zero, and getScaledInstance rejects a zero
            // size, so the picture is then shown at its own size. Otherwise it is stretched to the
            // label's width and height, whatever its proportions.
            if (size.width > 0 && size.height > 0)
            {
                image = image.getScaledInstance(size.width, size.height, Image.SCALE_SMOOTH);
            }
            lImage.setIcon(new ImageIcon(image));
            lImage.setText("");
        }
        else
        {
            lImage.setIcon(null);
            lImage.setText(StoreParams.res.getString("No_image_available"));
        }
    }

    @Override
    public void setVisible(boolean visible)
    {
        // Only a visible window is saved, so hiding one that is already hidden does not overwrite
        // the file with bounds that were never shown.
        if (!visible && isVisible())
        {
            Properties props = new Properties();
            props.setProperty("x", String.valueOf(getX()));
            props.setProperty("y", String.valueOf(getY()));
            props.setProperty("width", String.valueOf(getWidth()));
            props.setProperty("height", String.valueOf(getHeight()));
            try (FileOutputStream out = new FileOutputStream(iniFile))
            {
                props.store(out, null);
            }
            catch (Exception e)
            {
                // the place is only a convenience
            }
        }
        super.setVisible(visible);
    }

    @Override
    public void okDialog()
    {
        setVisible(false);
    }

    @Override
    public void cancelDialog()
    {
        setVisible(false);
    }
}
