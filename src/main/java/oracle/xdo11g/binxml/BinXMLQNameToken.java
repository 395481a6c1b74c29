/*
 * Token for an element or attribute name: the local name goes to the base class, plus a namespace
 * id and an attribute flag. The constructor leaves uri unset, so getNamespace returns null unless
 * the field is assigned directly.
 */
package oracle.xdo11g.binxml;

class BinXMLQNameToken extends BinXMLToken
{ 
  String uri;
  long namespaceId;
  boolean isAttr;
  
  BinXMLQNameToken (long id, long namespaceId, String localName, boolean isAttr)
  {
    super (id, localName);
    this.namespaceId = namespaceId;
    this.isAttr = isAttr;
  }
  
  String getNamespace()
  {
    return this.uri;
  }
  
  long getNamespaceId()
  {
    return this.namespaceId;
  }
  
  boolean isAttr()
  {
    return this.isAttr;
  }
}
