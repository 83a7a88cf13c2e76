package jpos.basscom;

/** A number that can be set by a method it is passed to, and that may not be set at all. */
public abstract class NumberBuffer<T extends Number>
{
  protected T value;

  /**
   * Passing null makes the buffer unset again.
   */
  public void setValue(T value)
  {
    this.value = value;
  }

  public boolean isNull()
  {
    return value == null;
  }

  public boolean isNotNull()
  {
    return value != null;
  }

  @Override
  public String toString()
  {
    // An unset value prints as an empty string, not "null".
    return value == null ? "" : value.toString();
  }
}
