/*
 * Stand-in for the maker's i18n library (oracle.i18n.text.OraBoot), which cannot be had here.
 * A collation is known exactly when OraCollator accepts its name.
 */
package oracle.i18n.text;

public class OraBoot
{
  private static final OraBoot instance = new OraBoot();

  public static OraBoot getInstance()
  {
    return instance;
  }

  /** Returns the collation name when it is supported, null otherwise. */
  public String getLinguisticFileName(String collationName)
  {
    try
    {
      OraCollator.getInstance(collationName, null);
      return collationName;
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }
}
