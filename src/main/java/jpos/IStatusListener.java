package jpos;

/** Told when the line to head office goes up or down. */
public interface IStatusListener
{
  /**
   * status is true when the line is up.
   */
  void statusChanged(boolean status);
}
