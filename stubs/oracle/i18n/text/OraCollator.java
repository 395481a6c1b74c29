/*
 * Stand-in for the maker's i18n library (oracle.i18n.text.OraCollator), which cannot be had here.
 * java.text.Collator does the work. "BINARY" is code-point order; any other name is a language
 * tag (or a URI with a "lang=" parameter) that java.text.Collator has a locale for, optionally
 * ending in "_CI" (case-insensitive) or "_AI" (accent-insensitive). Other names throw
 * IllegalArgumentException, which callers report as an unsupported collation (FOCH0002).
 */
package oracle.i18n.text;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

public class OraCollator
{
  /** Null for BINARY (code-point order). */
  private final Collator collator;

  private OraCollator(Collator collator)
  {
    this.collator = collator;
  }

  /** The character set is not used: Java strings are always Unicode. */
  public static OraCollator getInstance(String collationName, String charSet)
  {
    if (collationName.equalsIgnoreCase("BINARY"))
      return new OraCollator(null);
    String name = collationName;
    int strength = Collator.TERTIARY;
    if (name.endsWith("_CI"))
      strength = Collator.SECONDARY;
    else if (name.endsWith("_AI"))
      strength = Collator.PRIMARY;
    if (strength != Collator.TERTIARY)
      name = name.substring(0, name.length() - 3);
    int lang = name.indexOf("lang=");
    if (lang >= 0)
    {
      name = name.substring(lang + 5);
      int amp = name.indexOf('&');
      if (amp >= 0)
        name = name.substring(0, amp);
    }
    Locale locale = Locale.forLanguageTag(name.replace('_', '-'));
    if (locale.getLanguage().length() == 0
        || !Arrays.asList(Collator.getAvailableLocales()).contains(new Locale(locale.getLanguage())))
      throw new IllegalArgumentException("unsupported collation: " + collationName);
    Collator c = Collator.getInstance(locale);
    c.setStrength(strength);
    return new OraCollator(c);
  }

  public int compare(String a, String b)
  {
    if (collator == null)
      return Arrays.compare(a.codePoints().toArray(), b.codePoints().toArray());
    return collator.compare(a, b);
  }

  /**
   * Returns {start, end} of the first match of pattern in source (end exclusive), or {-1, -1}.
   */
  public int[] matchFirst(String source, String pattern)
  {
    if (collator == null)
    {
      int i = source.indexOf(pattern);
      return new int[] { i, i < 0 ? -1 : i + pattern.length() };
    }
    for (int i = 0; i < source.length(); i++)
      for (int j = i + 1; j <= source.length(); j++)
        if (collator.compare(source.substring(i, j), pattern) == 0)
          return new int[] { i, j };
    return new int[] { -1, -1 };
  }

  /**
   * Returns {start, end} of the match of pattern in source that ends last (end exclusive), or
   * {-1, -1}.
   */
  public int[] matchLast(String source, String pattern)
  {
    if (collator == null)
    {
      int i = source.lastIndexOf(pattern);
      return new int[] { i, i < 0 ? -1 : i + pattern.length() };
    }
    for (int j = source.length(); j > 0; j--)
      for (int i = j - 1; i >= 0; i--)
        if (collator.compare(source.substring(i, j), pattern) == 0)
          return new int[] { i, j };
    return new int[] { -1, -1 };
  }
}
