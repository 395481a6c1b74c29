/*
 * Runs xsl:attribute. The name and namespace attributes are attribute value templates evaluated on
 * each run. The namespace comes from the namespace attribute if present, else from the name's
 * prefix, else it is empty. The event handler gets a start event, the child content as the value,
 * and an end event.
 */
package oracle.xdo11g.xslt;

import oracle.xdo11g.util.XMLUtil;
import oracle.xdo11g.xqxp.XQException;

class XSLAttribute extends XSLNode {

  XSLAttribute(XSLStylesheet xss) throws XSLException {
    super(xss);
    elementType = 5;
  }

  public void processAction(XSLTContext context)
    throws XSLException, XQException {
    setContextBaseURL(context);
    setDefaultCollation(context);
    XSLEventHandler handler = context.getEventHandler();
    String name = attrNameVal.getValue(context);
    String prefix = XMLUtil.getPrefix(name);
    String localname;
    if(prefix != "") localname = XMLUtil.getLocalName(name);
    else {
      localname = name.intern();
    }
    String namespace;
    // An explicit namespace attribute overrides the prefix. If the name has no prefix, the
    // stylesheet supplies a new one, because a namespaced attribute needs a prefix.
    if(attrNSVal != null) {
      namespace = attrNSVal.getValue(context).intern();
      if(prefix == "") prefix = xss.getNewNamespacePrefix();
    }
    else if(prefix != "") {
      namespace = resolveNamespacePrefix(prefix);
      // A prefix with no bound namespace is reported as error 1008.
      if(namespace == "" || namespace == null) {
        context.getError().error1(1008, 1, prefix);
      }
    } else namespace = "";
    
    if(context.isInDebugMode()){
    addJDWPDataBefore(context,(XSLNode)this,"attribute", name, (byte)-1);
    }
    // The namespace is declared to the handler before the attribute starts. The xml prefix is
    // skipped.
    if(namespace != "" && !prefix.equals("xml")) {
        handler.namespaceAttr(prefix, namespace);
    }

    handler.startAttribute(prefix, localname, namespace);
    // The child instructions produce the attribute's value between the start and end events.
    processChildren(context);
    handler.endAttribute(prefix, localname, namespace);
    if(context.isInDebugMode()){
    addJDWPDataAfter((XSLNode)this,(byte)-1,null);
    }
  }

  public void setAttribute(String namespace, String qName, String localname,
                           String value) throws XSLException, XQException {
    if(namespace == "") {
      if(localname == "name")
        attrNameVal = new XSLNode.AttrValueTmpl(value, this);
      else if(localname == "namespace")
        attrNSVal = new XSLNode.AttrValueTmpl(value, this);
    }
    super.setAttribute(namespace, qName, localname, value);
  }

  /**
   * Only name is required; the namespace may be absent.
   */
  public void startContent() throws XSLException {
    //if the name attribute is not specified, error
    if(attrNameVal == null)
      xss.err.error2(1009, 1, "name", getQualifiedName());
  }

  private AttrValueTmpl attrNameVal;
  private AttrValueTmpl attrNSVal;
}
