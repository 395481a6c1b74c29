/*
 * Namespace token whose URI is kept in the inherited localName field; getNamespaceURI reads it
 * back from there.
 */
package oracle.xdo11g.binxml;

class BinXMLNamespaceToken extends BinXMLToken
{
  BinXMLNamespaceToken(long id, String namespaceUri)
  {
    super(id, namespaceUri);
  }
  
  String getNamespaceURI()
  {
    return this.localName;
  }
}
