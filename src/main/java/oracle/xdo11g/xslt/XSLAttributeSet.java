/*
 * Holds one xsl:attribute-set, whose name is resolved to a namespace and local name when the
 * attribute is set. When run, it first applies the attribute sets it uses and then its own
 * xsl:attribute children.
 */
package oracle.xdo11g.xslt;

import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.xqxp.XQException;

class XSLAttributeSet extends XSLNode implements XSLConstants {

  XSLAttributeSet(XSLStylesheet xss) throws XSLException {
    super(xss);
    elementType = 4;
  }

  public void processAction(XSLTContext context)
    throws XSLException, XQException {
    setContextBaseURL(context);
    setDefaultCollation(context);
    // Attribute sets it uses are processed before its own children, so its own attributes are
    // emitted after theirs.
    processAttrSets(context);
    processChildren(context);
  }

  NSName getName() { return attrsetName; }  // namespace/localname

  public void setAttribute(String namespace, String qName, String localname,
                           String value) throws XSLException, XQException {
    if(namespace == "" && localname == "name") {
      attrsetName = resolveQname(value);
    }
    super.setAttribute(namespace, qName, localname, value);
  }

  public void startContent() throws XSLException {
    //if the name attribute is not specified, error
    if(attrsetName == null)
      xss.err.error2(1009, 1, "name", getQualifiedName());
  }

  private NSName attrsetName;
}
