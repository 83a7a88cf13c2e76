package jpos;

/** An exception whose message is already translated for the user. */
public class TranslatedException extends Exception
{
  private static final long serialVersionUID = 1L;

  /** @param key the translate key of the message, with its arguments */
  public TranslatedException(String key, Object... args)
  {
    // The message is translated once, when the exception is made.
    super(SP.getRS(key, args));
  }
}
