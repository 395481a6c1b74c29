package oracle.xdo11g.parser.v2;

import java.net.URL;
import java.util.Locale;

/**
 * Interface used to transform XMLDocument tree into Java object
 */
public interface ObjectBuilder
{
 /**
  * Set current Locale.
  *
  * @param loc Locale
  */
  public void setLocale(Locale loc);

 /**
  * Set current error.
  *
  * @param err XML Error object
  */
  public void setError(XMLError err);

 /**
  * Do XML to Java and return generated object.
  *
  * @param xmldoc XMLDocument object
  * @param publicID Public identifier 
  * @param systemID System identifier
  * @param baseURI Base URI
  */
  public Object build(XMLDocument xmldoc, String publicID, String systemID, URL baseURI)
    throws Exception;

 /**
  * Do XML to Java and return generated object.
  *
  * @param trace XML text
  * @param baseURI Base URI
  */
  public Object build(String trace, URL baseURI)
    throws Exception;

  /**
   * Returns generated object.
   */
  public Object getObject();
}
