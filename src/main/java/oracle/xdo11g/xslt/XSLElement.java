/*
 * Emits an element whose name and namespace come from attribute value templates captured in
 * setAttribute, and startContent reports error 1009 when name is missing. processAction evaluates
 * the templates, starts the element, declares its namespace and applies attribute sets, but
 * neither runs the children nor closes the element. Instead, finalizeXSLNode appends an
 * end-element node and passes this node's children to parent.children.insertAfter, with this node
 * as the anchor.
 */
package oracle.xdo11g.xslt;

import oracle.xdo11g.util.QxNameHash;
import oracle.xdo11g.util.XMLUtil;
import oracle.xdo11g.xqxp.XQException;

/*
 * Represents the <xsl:element> instruction.
 */
class XSLElement extends XSLNode implements XSLConstants
{
  private XSLNode.AttrValueTmpl elemNameVal;
  private XSLNode.AttrValueTmpl elemNSVal;
  XSLElement(XSLStylesheet xss) throws XSLException
  {
    super(xss);
    elementType = INST_TEMPLATE;
  }

  public void processAction(XSLTContext xslCxt) throws XSLException, XQException
  {
    setContextBaseURL(xslCxt);
    setDefaultCollation(xslCxt);

    XSLEventHandler EH = xslCxt.getEventHandler();

    // evaluate the name attribute value template
    String name = elemNameVal.getValue(xslCxt);
    String prefix = XMLUtil.getPrefix(name) ;
    String uri;
    String lname;

    // A name whose prefix is empty, such as item, is interned and used whole as the local name;
    // otherwise XMLUtil.getLocalName takes the local part.
    if( prefix != "")
      lname = XMLUtil.getLocalName(name);
    else
      lname = name.intern();

    // A namespace attribute takes precedence over the prefix; an unbound prefix is reported as
    // error 1008, and with neither the element is in no namespace.
    if (elemNSVal != null) { // namespace attribute exists.
      uri = (elemNSVal.getValue(xslCxt)).intern();
    }
    else if (prefix != ""){
      uri  = resolveNamespacePrefix(prefix);
      if (uri == "" || uri == null) {
        xslCxt.getError().error1(1008, ERROR, prefix);
      }
    }
    else{
      uri  = ""; // XMLConstants.NULL_NAMESPACE
    }

    //for jdwp debug
    if(xslCxt.isInDebugMode()){
      addJDWPDataBefore(xslCxt,this, ELEMENT, name,
                        (byte) -1);
    }

    EH.startElement(QxNameHash.create(uri, lname, prefix));
    // A declaration is emitted only for a non-empty URI, so an element in no namespace gets none.
    if(uri != "")
      EH.namespaceAttr(prefix, uri);

    processAttrSets(xslCxt);



    if (xslCxt.isInDebugMode()) {
      // without xsl:attribute or xsl:message children the element
      // can be flushed to the debug output immediately.
      if (!hasAttributeInsChild() && !isXSLMessageChildren()) {
        flushPartialOutput(EH, xslCxt.getJDWPContentHandler());
      }
    }

  }
  public void setAttribute(String namespace, String tln, String qName, String uri)
                                  throws XSLException, XQException
  {
    if( namespace == "")
    {
      if(qName == NAME)
      {
        elemNameVal = new XSLNode.AttrValueTmpl(uri, this);
      }
      else if ( qName == NAMESPACE)
      {
        elemNSVal = new XSLNode.AttrValueTmpl(uri, this);
      }
    }
    super.setAttribute(namespace, tln, qName, uri);
  }
  public void startContent() throws XSLException{
    // throw an exception if name attribute is missing
    if (elemNameVal == null) {
      xss.err.error2(1009, ERROR, NAME, getQualifiedName());

    }
  }
  public void finalizeXSLNode() throws XSLException,XQException{
    super.finalizeXSLNode();

    XSLNode endNode = createEndElement(xss);
    endNode.nVars = this.nVars;
    appendChild( endNode );
    parent.children.insertAfter( children, this );
  }
}
