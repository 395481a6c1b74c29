package oracle.xdo11g.xslt;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xpath.XPathItem;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;

 /*
  * <xsl:copy-of>element</xsl:copy-of>
  * Represents  xsl:copy-of instruction
  */
class XSLCopyOf extends XSLNode implements XSLConstants
{
  private XSLExprBase exp = null;
  private boolean cpns = true;
  XSLCopyOf(XSLStylesheet xss) throws XSLException
  {
    super(xss);
    elementType = EMPTY;
  }
  /**
    * <p>The xsl:copy-of instruction provides a convenient way of copying a
    * sequence node in the result tree.
    *</p>
    * <p>The effect of xsl:copy-of instruction is to insert a copy of each node
    * in the result sequence into the result tree. Atomic values are written
    * as text.
    *</p>
  */
  public void processAction(XSLTContext xslCxt) throws XSLException,XQException
  {
    if(xslCxt.isInDebugMode()){
      addJDWPDataBefore(xslCxt, this,XSLConstants.COPY_OF, "",
                       (byte) -1);
    }

    setContextBaseURL(xslCxt);
    setDefaultCollation(xslCxt);

    XSLEventHandler eh = xslCxt.getEventHandler();
    exp.evaluate(xslCxt);

    OXMLSequence seq = xslCxt.popExprValue();

    // -- a sequence containing only one node is very common,
    // we optimize it here.
    if (seq.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
      XMLNode node;

      // With a single root document or fragment, its children are copied rather than the root
      // itself, since a document node cannot sit inside the result tree.
      if (seq.getItemOccurrence() == 1) {
        seq.next();
        node = seq.getItem().getNode();
        if ((node.getNodeType() == XMLNode.DOCUMENT_NODE ||
              node.getNodeType() == XMLNode.DOCUMENT_FRAGMENT_NODE) &&
              node.getParentNode() == null) {
          // -- for node set which has a document root,
          // we will move the children up.
          XMLNode cnode = (XMLNode)node.getFirstChild();
          while (cnode != null) {
            xslCxt.reportNode(cnode, cpns);
            cnode = (XMLNode)cnode.getNextSibling();
          }
        }
        else { // -- otherwise, copy it directly.
          xslCxt.reportNode(node, cpns);
        }
      }
      else { // sequence contains various nodes.
        while (seq.next()) {
          xslCxt.reportNode(XPathSequence.nextNode(seq), cpns);
        }
      }
    }

    // -- atomic values go here.
    else {
      // Under 2.0 each atomic item is written as its own text event, taking the first item before
      // the loop; under 1.0 the whole sequence is converted to one string.
      if (version >= XSLConstants.V20) {
        seq.next();
        String value = XPathItem.getStringValue(seq.getItem());
        eh.characters(value, false);
        while (seq.next()) {
          value = XPathItem.getStringValue(seq.getItem());
          eh.characters(value, false);
        }
      } else {
        String value = XPathSequence.getStringValue(seq);
        eh.characters(value, false);
      }
    }

    if(xslCxt.isInDebugMode()){
     addJDWPDataAfter(this, (byte) -1,
                      xslCxt.getJDWPContentHandler());
    }
  }
  public void setAttribute(String namespace, String localName, String uri, String rawName)
                                      throws XSLException,XQException
  {
    // copy-namespaces is on unless its value is exactly "no"; under version 1.0 it is forced back
    // on.
    if(namespace == "" ) {
      if(uri == SELECT)
        exp = XSLExprBase.createExpression(rawName, this, xss);
      else if (uri == COPY_NAMESPACES)
        cpns = rawName.intern() != "no";
    }
    // XSLT 1.0 always copies namespaces
    if (version == XSLConstants.V10)
      cpns = true;
    super.setAttribute(namespace, localName, uri,rawName);
  }
  public void startContent() throws XSLException{
    // throw an exception if select attribute is missing
    if (exp == null) {
      xss.err.error2(1009, ERROR, SELECT, getQualifiedName());
    }
  }
}
