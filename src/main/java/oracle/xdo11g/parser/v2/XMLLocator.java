package oracle.xdo11g.parser.v2;

import org.xml.sax.ext.Locator2;

/**
  Extension to Locator interface so that we have access to more information that
  we are supplying.
 */
public interface XMLLocator extends Locator2
{
   /**
    Returns the value of : "no" if standalone was explicitly set 
    to "no"; "yes" if standalone was explicitly set to "yes"; otherwise
    null
    */
   public String getStandalone();

   /**
    Returns the value of: encoding attribute in an explicit xml
    declaration; if none, returns null.
   */
   public String getDeclEncoding();
}
