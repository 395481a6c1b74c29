package oracle.xdo11g.util;

/**
 * XMLProperties
 *
 */
public
interface XMLProperties{

  /***************************************************************************************
   *                          Set method and get method
   ***************************************************************************************/

  /**
   * sets one of the names in the property.
   */
  public
  Object setXMLProperty(String name, Object value);


  /**
   * retrieves one of the names in the property.
   */
  public
  Object getXMLProperty(String name);


  /**
   * Query if a particular property is supported.
   * @return a boolean value indicting if the specified property is supported.
   */
  public
  boolean isXMLPropertySupported(String name);


  /**
   * Query if particular property is read-only.
   * @return a boolean value indicting if the specified property is read-only.
   */
  public
  boolean isXMLPropertyReadOnly(String name);

}
