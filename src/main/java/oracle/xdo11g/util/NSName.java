/*
 * Declares read-only access to a qualified name's parts and combined forms.
 */
package oracle.xdo11g.util;

public interface NSName {

  public String getQualifiedName();

  public String getNamespace();

  public String getPrefix();

  public String getLocalName();

  public String getExpandedName();

}
