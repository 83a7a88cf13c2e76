package jpos;

import java.util.regex.Pattern;

/** Checks e-mail addresses against the formula (a regular expression) set at head office. */
public class EmailValidator
{
  private static final String DEFAULT_FORMULA = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

  private final Pattern pattern;

  public EmailValidator(String formula)
  {
    // A null or empty formula falls back to the default: text, @, text, a dot, text, with no
    // spaces or second @.
    pattern = Pattern.compile(StringUtils.isNullOrEmpty(formula) ? DEFAULT_FORMULA : formula);
  }

  public boolean validate(String email)
  {
    // Null is invalid; surrounding spaces are ignored before matching.
    return email != null && pattern.matcher(email.trim()).matches();
  }
}
