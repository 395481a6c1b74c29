package oracle.xdo11g.xslt;

import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.parser.v2.XMLText;
import oracle.xdo11g.xqxp.XQException;

class XSLCopy extends XSLNode implements XSLConstants
{
  private boolean cpns = true;
  XSLCopy(XSLStylesheet xss) throws XSLException
  {
    super(xss);
    elementType = INST_TEMPLATE;
  }
  /**
   * <p>The xsl:copy instruction inserts a copy of the current node in the result
     tree.</p>
     <p>
     An element node is copied together with the attribute sets and the
     content of the instruction; its namespaces are copied unless
     copy-namespaces is "no". A document node without a parent contributes
     only the attribute sets and the content.
     </p>
  */
  public void processAction(XSLTContext xslCxt) throws XSLException, XQException
  {
    if(xslCxt.isInDebugMode()) {
      addJDWPDataBefore(xslCxt, this,XSLConstants.COPY, "",
                        (byte) -1);
    }

    setContextBaseURL(xslCxt);
    setDefaultCollation(xslCxt);

    XSLEventHandler EH = xslCxt.getEventHandler();
    XMLNode curNode = xslCxt.getContextNode();
    int nodeType = curNode.getNodeType();

      int version = getXSLTVersion();
      switch(nodeType)
      {
      case XMLNode.ATTRIBUTE_NODE:
      {
        XMLAttr attr = (XMLAttr)curNode;
        String prefix = attr.getNodePrefix();
        String uri = attr.getNamespace();
        // Namespace declarations that appear as attributes are not copied as ordinary attributes.
        if(!prefix.equals("xmlns") && !attr.getNodeLocalName().equals("xmlns"))
        {
          // The xml prefix is bound by definition and the empty prefix needs no declaration, so
          // only other prefixes get a namespace attribute.
          if(!prefix.equals("xml") && !prefix.equals(""))
            EH.namespaceAttr(prefix, uri);

          EH.attribute(prefix, attr.getNodeLocalName(), uri, attr.getNodeValue());
        }
        break;
      }
      case XMLNode.TEXT_NODE:
        EH.characters(((XMLText)curNode).getNodeValue(),false);
        break;
      case XMLNode.DOCUMENT_NODE:
      case XMLNode.ELEMENT_NODE:
      case XMLNode.DOCUMENT_FRAGMENT_NODE:
	      // A document or fragment node without a parent is the tree root: only attribute sets and
	      // content are output, with no element wrapper. Any node with a parent is cast to an
	      // element.
	      if(curNode.getParentNode() != null){
        XMLElement elem = (XMLElement)curNode;

        EH.startElement(elem.getQName());
        String xmlspace = elem.getAttribute("xml:space");
        // getAttribute gives an empty string when the attribute is absent; any value other than
        // preserve or default is ignored and the mode is not reset.
        boolean isXmlspaceAttrSet = !xmlspace.equals("");
        if (isXmlspaceAttrSet) {
          if(xmlspace.equals("preserve"))
            xslCxt.setSrcWhiteSpaceMode(true);
          else
            if (xmlspace.equals("default"))
              xslCxt.setSrcWhiteSpaceMode(false);
            else isXmlspaceAttrSet = false;
        }
        // Attribute sets are output right after the start tag so their attributes go to the new
        // element before any child content.
        processAttrSets(xslCxt);
        // copy-namespaces: no
        //would not intercept the namespace prefix-name pairs to sink,
        if(cpns) copyNamespaces(elem, EH);
        processChildren(xslCxt);
        // Restores the whitespace mode only when this element changed it.
        if (isXmlspaceAttrSet)
          xslCxt.resetSrcWhiteSpaceMode();

        EH.endElement();
	      }else{
          processAttrSets(xslCxt);
          processChildren(xslCxt);
      }
        break;
      case XMLNode.PROCESSING_INSTRUCTION_NODE:
        EH.processingInstruction(curNode.getNodeName(), curNode.getNodeValue(), version);
        break;
      case XMLNode.COMMENT_NODE:
        EH.comment(curNode.getNodeValue(), version);
        break;
      }
      if(xslCxt.isInDebugMode()){
       addJDWPDataAfter(this, (byte) -1,
                        xslCxt.getJDWPContentHandler());
      }
  }
  public void setAttribute(String namespace, String localName, String uri, String rawName )
                                    throws XSLException,XQException
  {
    if(namespace == ""){
      // copy-namespaces is on unless its value is exactly "no"; under version 1.0 it is forced
      // back on.
      if( uri == COPY_NAMESPACES){
       cpns = rawName.intern() !="no";
    }
    }
     // XSLT 1.0 always copies namespaces
     if (version == XSLConstants.V10)
        cpns = true;
    super.setAttribute( namespace, localName, uri,rawName);
  }

}
