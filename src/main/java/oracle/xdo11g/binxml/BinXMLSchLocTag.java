/*
 * Holds a tag's namespace URI, local name, qualified name and depth, fixed at construction. An
 * XSDValidator can be attached afterwards, and getValidator returns null until setValidator is
 * called.
 */
package oracle.xdo11g.binxml;

import oracle.xdo11g.parser.schema.XSDValidator;

class BinXMLSchLocTag
{
  String nsuri, localname, qname;
  int dep;
  XSDValidator validator;

  BinXMLSchLocTag (String nsuri, String localname, String qname, int dep)
  {
    this.nsuri = nsuri;
    this.localname = localname;
    this.qname = qname;
    this.dep = dep;
  }

  void setValidator (XSDValidator validator)
  {
    this.validator = validator;
  }

  XSDValidator getValidator ()
  {
    return this.validator;
  }
  
  String getNamespaceURI()
  {
    return this.nsuri;
  }

  String getLocalName ()
  {
    return this.localname;
  }
  
  String getQName ()
  {
    return this.qname;
  }

  int getDepth()
  {
    return this.dep;
  }
}
