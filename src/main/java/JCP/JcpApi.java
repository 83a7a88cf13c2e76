package JCP;

import java.util.concurrent.locks.LockSupport;

/**
 * Holds the program's main thread parked while the POS runs; shutdown unparks it so that main can end.
 */
public class JcpApi
{
    private static final JcpApi instance = new JcpApi();
    private volatile Thread mainThread;
    private volatile boolean unparked;

    public static JcpApi getInstance()
    {
        return instance;
    }

    public void parkMainThread()
    {
        mainThread = Thread.currentThread();
        // Loops because park can return early; the flag also covers an unpark that comes before
        // mainThread is set, so main never waits forever.
        while (!unparked)
        {
            LockSupport.park(this);
        }
    }

    public void unparkMainThread()
    {
        unparked = true;
        if (mainThread != null)
        {
            LockSupport.unpark(mainThread);
        }
    }
}
