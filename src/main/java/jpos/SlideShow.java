/*
 * Runs a full-screen slide show on its own thread, showing the folder's jpg, jpeg, png and gif
 * files in name order for five seconds each and looping back to the first. The window is built and
 * each picture set on the Swing event thread, while this thread only loads images and sleeps.
 * endSlidShow, also called by a click, clears the running flag and interrupts the sleep, after
 * which the window is disposed.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Shows the pictures of the store's slide show folder one after another over the screen, until ended
 * or clicked.
 */
public class SlideShow extends Thread
{
    private static final long SLIDE_MILLIS = 5000;
    private PosFrame frParent;
    private StoreParams sParams;
    private JWindow window;
    private JLabel lSlide = new JLabel("", SwingConstants.CENTER);
    /**
     * Volatile because the click handler on the event thread clears it while the show thread reads
     * it in its loop.
     */
    private volatile boolean running = false;

    public SlideShow(PosFrame frame, StoreParams psParams)
    {
        frParent = frame;
        sParams = psParams;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void endSlidShow()
    {
        running = false;
        // Interrupting wakes the thread from its sleep at once instead of after the rest of the
        // five seconds.
        interrupt();
    }

    @Override
    public void run()
    {
        // The extension test is on the lower-cased name, so upper-case extensions match too.
        File[] files = new File(sParams.slideShowPath).listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif)"));
        if (files == null || files.length == 0)
        {
            // With no folder or no pictures the thread ends without opening a window, and
            // isRunning stays false.
            return;
        }
        Arrays.sort(files);
        running = true;
        // Tasks passed to invokeLater run in order, so the window exists before the first picture
        // task below reads its size.
        SwingUtilities.invokeLater(() -> {
            window = new JWindow(frParent);
            window.getContentPane().setBackground(Color.BLACK);
            window.getContentPane().add(lSlide, BorderLayout.CENTER);
            window.setBounds(frParent.getGraphicsConfiguration().getBounds());
            lSlide.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    endSlidShow();
                }
            });
            window.setVisible(true);
        });
        try
        {
            // The index wraps modulo the file count, so the show loops until running is cleared.
            for (int i = 0; running; i = (i + 1) % files.length)
            {
                Image image = new ImageIcon(files[i].getPath()).getImage();
                // Each picture is scaled to the window size, so its proportions are not kept.
                SwingUtilities.invokeLater(() -> lSlide.setIcon(new ImageIcon(image.getScaledInstance(window.getWidth(), window.getHeight(), Image.SCALE_SMOOTH))));
                Thread.sleep(SLIDE_MILLIS);
            }
        }
        catch (InterruptedException e)
        {
            // ended
        }
        running = false;
        // Runs whether the loop ended by the flag or by interrupt, so the window always closes.
        SwingUtilities.invokeLater(() -> window.dispose());
    }
}
