package jpos.crypt;

import java.util.function.UnaryOperator;

import jpos.RegexOperation;

/** A named chain of operations that normalise a value before it is hashed into a blind index. */
public class StringTransform
{
  /**
   * Has no operations, so transform returns the value unchanged.
   */
  public static final StringTransform NO_TRANSFORMATION = new StringTransform("None");

  private final String name;
  private final UnaryOperator<String>[] operations;

  @SafeVarargs
  public StringTransform(String name, UnaryOperator<String>... operations)
  {
    this.name = name;
    this.operations = operations;
  }

  public static UnaryOperator<String> createRegexReplaceOperation(String regex, String replacement)
  {
    return new RegexOperation(regex, replacement)::replace;
  }

  /** Keeps the last characters only. */
  public static UnaryOperator<String> createLastXCharactersOperation(int count)
  {
    // e.g. count 4 turns "123456789" into "6789"; shorter values pass through.
    return s -> s.length() <= count ? s : s.substring(s.length() - count);
  }

  public String getName()
  {
    return name;
  }

  /**
   * Applies the operations in order; null input, or an operation that returns null, stops the
   * chain and gives null.
   */
  public String transform(String value)
  {
    for (UnaryOperator<String> operation : operations)
    {
      if (value == null)
        break;
      value = operation.apply(value);
    }
    return value;
  }
}
