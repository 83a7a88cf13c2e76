package jpos;

import javax.swing.SwingUtilities;

import JCP.JcpApi;

/**
 * Starts the POS: the menu controller opens the start-up screen, and the main thread waits until the
 * POS shuts down.
 */
public class Main
{
    public static void main(String[] args) throws Exception
    {
        SwingUtilities.invokeAndWait(PosMenuController::getInstance);
        JcpApi.getInstance().parkMainThread();
        System.exit(0);
    }
}
