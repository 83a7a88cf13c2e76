package jpos;

/** How urgent the outstanding customer orders are. */
public enum Urgency
{
  /**
   * Declared from least to most urgent.
   */
  NORMAL, ALERT, CRITICAL
}
