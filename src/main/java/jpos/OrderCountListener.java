package jpos;

import java.util.Vector;

/** Passes the count of customer orders waiting to be packed on to the registered panels. */
public class OrderCountListener
{
  private final Vector<PaOutstandingOrders> listeners = new Vector<>();

  public void registerListener(PaOutstandingOrders listener)
  {
    // A panel registered twice is told twice.
    listeners.add(listener);
  }

  public void unregisterListener(PaOutstandingOrders listener)
  {
    listeners.remove(listener);
  }

  public void setOrderCount(int count, Urgency urgency, int priorityCount)
  {
    // Iterates over a copy, so a listener can unregister during the call without a
    // ConcurrentModificationException.
    for (PaOutstandingOrders listener : new Vector<>(listeners))
      listener.setOrderCount(count, urgency, priorityCount);
  }
}
