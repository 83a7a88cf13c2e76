package jpos;

import java.util.regex.Pattern;

/** Replaces every match of a regular expression (used to mask secrets in logged text). */
public class RegexOperation
{
  private final Pattern pattern;
  private final String replacement;

  public RegexOperation(String regex, String replacement)
  {
    pattern = Pattern.compile(regex);
    this.replacement = replacement;
  }

  public String replace(String text)
  {
    // Null passes through unchanged. The replacement follows Matcher.replaceAll rules, so "$1"
    // inserts a group.
    return text == null ? null : pattern.matcher(text).replaceAll(replacement);
  }
}
