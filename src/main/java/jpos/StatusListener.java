package jpos;

import java.util.Vector;

/** Passes changes of the line status to head office on to the registered screens. */
public class StatusListener
{
  /**
   * Vector synchronises each add and remove.
   */
  private final Vector<IStatusListener> listeners = new Vector<>();

  public void registerListener(IStatusListener listener)
  {
    listeners.add(listener);
  }

  public void unregisterListener(IStatusListener listener)
  {
    listeners.remove(listener);
  }

  public void setStatus(boolean status)
  {
    // Iterates over a copy, so a listener may register or unregister itself while it is being
    // notified.
    for (IStatusListener listener : new Vector<>(listeners))
      listener.statusChanged(status);
  }
}
