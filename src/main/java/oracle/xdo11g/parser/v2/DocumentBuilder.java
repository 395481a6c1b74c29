/*
 * Builds an in-memory node tree from SAX content, lexical and declaration callbacks. startDocument
 * creates the document, either from an NFDocument factory or directly as an XMLDocument. Each
 * later callback creates a node through docf and links it under currentParent with addChild.
 * lastChild tracks the sibling chain so the next node links after it. startElement pushes a new
 * parent and endElement pops it. When the factory returns null for an element, a depth counter
 * skips that whole subtree. In strict PSVI mode, type information from the XSDValidator is copied
 * onto elements and attributes as they are created.
 */
package oracle.xdo11g.parser.v2;

import java.sql.Connection;
import java.util.ArrayList;

import oracle.xdo11g.parser.schema.XSDComplexType;
import oracle.xdo11g.parser.schema.XSDElement;
import oracle.xdo11g.parser.schema.XSDNode;
import oracle.xdo11g.parser.schema.XSDSimpleType;
import oracle.xdo11g.parser.schema.XSDValidator;
import oracle.xdo11g.util.QxName;

import org.w3c.dom.EntityReference;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

public class DocumentBuilder extends DefaultXMLDocumentHandler
    implements XMLConstants, ContentHandler, LexicalHandler, DeclHandler {
  public DocumentBuilder() {
    err = new XMLError();
    // The default comes from the system property read once in the static block, and setDebugMode
    // can override it per builder.
    debugFlag = debugModeProperty;
    currentParent = null;
  }

  /**
   * Unlike init, this also drops the PSVI setting and the validator, so the builder is ready for
   * an unrelated parse.
   */
  public void reset() {
    init();
    psvi = false;
    validator = null;
  }

  void init() {
    currentParent = null;
    lastChild = null;
    locator = null;
    dtd = null;
    // docf is cleared only when it is the document itself, which startDocument sets up when no
    // factory was given. An externally supplied factory survives the reset.
    if (doc == docf)
      docf = null;
    doc = null;
    root = null;
  }

  void setXSDValidator(XSDValidator validator) {
    this.validator = validator;
  }

  void setPSVI(boolean isPSVI) {
    psvi = isPSVI;
  }

  void setCompactDoc(boolean on) {
    // The inverted value is only applied in startDocument, as node flag 33554432 on the new
    // document.
    compactOff = !on;
  }

  public void startElement(NSName nsname,
                           SAXAttrList saxal) throws SAXException {
    startElement(nsname.getNamespace(), nsname.getLocalName(),
                 nsname.getQualifiedName(), saxal);
  }

  public void startElement(String namespaceURI, String localName, String qName,
                           Attributes attrs) throws SAXException {
    // chopping() increments the element depth even while a subtree is being skipped, so the
    // decrement in endElement stays balanced.
    if (chopping())
      return;
    XMLElement dtde = null;
    ArrayList attrTypes = null;
    XSDSimpleType attrTypedef = null;
    if (psvi && validator != null &&
        validator.getCurrentMode() == "strict") {
      XSDNode typedef = validator.getTypeDefinition();
      // A definition of node type 2 is used directly as the simple type; otherwise the complex
      // type's simple type supplies the primitive id.
      if (typedef.getNodeType() == 2)
        attrTypedef = (XSDSimpleType)typedef;
      else
        attrTypedef = ((XSDComplexType)typedef).getSimpleType();
      XSDNode namedBase = typedef.getNamedBaseType();
      // When the type has a user-defined named base, flag 16384 is set on the factory only around
      // this one creation, and the base's qualified name is recorded as the element's type.
      if (namedBase == null || namedBase.isBuiltInDataType())
        dtde = (XMLElement)docf.createElement(namespaceURI, qName);
      else {
        docf.setNodeFlag(16384);
        dtde = (XMLElement)docf.createElement(namespaceURI, qName);
        docf.resetNodeFlag(16384);
        dtde.xdkSetTypeQxName((QxName)namedBase.getQName());
      }
      if (attrTypedef != null)
        dtde.setPrimitiveTypeId(attrTypedef.getBuiltInId());
      XSDElement elemd = validator.getElementDeclaration();
      if (elemd != null) {
        if (elemd.isElementGlobal())
          dtde.setNodeFlag(8388608);
        if (validator.elementNilled())
          dtde.setNodeFlag(4194304);
      }
      // The returned list is read by attribute position i in the loop below, in parallel with
      // saxal.
      attrTypes = validator.getAttrTypes();
      dtde.setNodeFlag(16777216);
    } else
      dtde = (XMLElement)docf.createElement(namespaceURI, qName);
    // A null from the factory means this element is dropped. startChopping records the current
    // depth so every descendant event is ignored until the matching endElement.
    if (dtde == null) {
      startChopping();
      return;
    }
    if (debugFlag)
      dtde.setDebugInfo(locator.getLineNumber(), locator.getColumnNumber(),
                        locator.getSystemId());
    if (dtd != null) {
      ElementDecl elemDecl = dtd.findElementDecl(dtde.getNodeName());
      if (elemDecl != null) {
        int contentType = elemDecl.getContentType();
        // With a DTD, an element whose declared content type is 2 or 3 gets flag 65536; any other
        // declared type gets 131072.
        if (contentType != 3 && contentType != 2)
          dtde.setNodeFlag(131072);
        else
          dtde.setNodeFlag(65536);
      }
    }
    // Non-SAXAttrList input is copied into one reused buffer, so the list is only valid until the
    // next startElement.
    SAXAttrList saxal = createSAXAttrList(attrs);
    int count = saxal.count;
    XMLAttr curAttr = null;
    for (int i = 0; i < count; i++) {
      if (attrTypes != null && attrTypes.get(i) != null) {
        attrTypedef =
          (XSDSimpleType)((XSDSimpleType)attrTypes.get(i)).getNamedBaseType();
        if (!attrTypedef.isBuiltInDataType())
          docf.setNodeFlag(16384);
      }
      XMLAttr dtda =
        (XMLAttr)docf.createAttribute(saxal.namespace[i], saxal.qname[i],
                                      saxal.values[i]);
      // The flag is reset after every attribute so it cannot carry over to the next one.
      docf.resetNodeFlag(16384);
      if (dtda == null)
        continue;
      if (psvi && attrTypedef != null) {
        dtda.setPrimitiveTypeId(attrTypedef.getBuiltInId());
        if (!attrTypedef.isBuiltInDataType())
          dtda.xdkSetTypeQxName((QxName)attrTypedef.getQName());
        dtda.setNodeFlag(16777216);
      }
      // With low bits 1, attributes are chained directly in source order and each takes its
      // specified flag from the parser; with low bits 2, the ordinary setAttributeNode path is
      // used.
      switch (dtde.flags & 3) {
      case 1:
        if (curAttr == null)
          dtde.xdkSetFirstAttr(dtda);
        else
          curAttr.xdkSetNextNode(dtda);
        curAttr = dtda;
        dtda.xdkSetParentNode(dtde);
        dtda.setNodeFlag(131072);
        dtda.setNodeFlag(65536, saxal.specified[i]);
        break;
      case 2:
        dtde.setAttributeNode(dtda);
      }
      // Attributes of type 1 are registered as IDs, and the document maps the attribute value to
      // this element.
      if (saxal.attrType[i] == 1) {
        dtde.setIdAttributeNode(dtda, true);
        doc.addID(dtda.getValue(), dtde);
      }
      if (debugFlag)
        dtda.setDebugInfo(locator.getLineNumber(), locator.getColumnNumber(),
                          locator.getSystemId());
      // An xml:base attribute in the XML namespace marks the element with flag 262144.
      if (saxal.name[i].equals("base") &&
          saxal.namespace[i].equals("http://www.w3.org/XML/1998/namespace")) {
        dtde.setNodeFlag(262144);
      }
    }
    // The element is linked under the old parent before it becomes the new parent. lastChild is
    // cleared because it has no children yet.
    addChild(dtde);
    currentParent = dtde;
    lastChild = null;
  }

  public void endElement(NSName nsname) throws SAXException {
    endElement(nsname.getNamespace(), nsname.getLocalName(),
               nsname.getQualifiedName());
  }

  public void endElement(String namespaceURI, String localName,
                         String qName) throws SAXException {
    // Returns true only for elements that were really added. Trace: a dropped element starts
    // chopping at depth n. Its child raises the depth to n+1 and, on ending, drops it back to n
    // and returns false. The dropped element's own end brings the depth to n-1, below n, which
    // resets chopping and also returns false, since nothing was pushed.
    if (stopChopping()) {
      switch (currentParent.flags & 3) {
      case 1:
        (currentParent).xdkSetLastChild(lastChild);
        lastChild = currentParent;
        if (debugFlag)
          currentParent.setDebugInfoEndTagLineNum(locator.getLineNumber());
        break;
      case 2:
      }
      currentParent = (XMLNode)currentParent.getParentNode();
    }
  }

  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  public Locator getLocator() {
    return locator;
  }

  public XMLDocument getDocument() {
    // root may be a fragment node set by setFragmentRoot, in which case no document is returned.
    if (root instanceof XMLDocument)
      return (XMLDocument)root;
    else
      return null;
  }

  public XMLNode getRoot() {
    return root;
  }

  public XMLNode getCurrentNode() {
    return currentParent;
  }

  public void startDocument() throws SAXException {
    // A factory wrapper creates the document itself; a null result aborts the parse with error
    // message 180.
    if (docf instanceof NodeFactory.NFDocument) {
      doc = docf.createDocument();
      if (doc == null)
        throw new SAXException(err.getMessage0(180));
    } else {
      // kind is compared by reference; setAttribute interns the value, and only the THICK kind
      // uses the connection-backed constructor.
      if (kind != "oracle.xdo11g.parser.XMLDocument.THICK")
        doc = new XMLDocument();
      else
        doc = new XMLDocument(conn, 0L);
      // Without a factory the new document also acts as factory. init and endDocument later clear
      // docf again in this case.
      if (docf == null)
        docf = doc;
    }
    doc.err = err;
    if (debugFlag)
      doc.setDebugMode(true);
    if (locator != null) {
      int lineno = locator.getLineNumber();
      doc.setStartLineNumber(lineno);
      doc.setDebugInfo(lineno, locator.getColumnNumber(),
                       locator.getSystemId());
    }
    if (xmlParser != null) {
      Boolean bool =
        (Boolean)xmlParser.getAttribute("oracle.xdo11g.parser.XMLParser.ExpandEntityRef");
      if (bool != null)
        expanderef = bool.booleanValue();
      NonValidatingParser nvp = xmlParser.parser;
      // After the XML declaration values are copied, lastChild is set to whatever first child the
      // document then holds, so later top-level nodes link after it.
      if (nvp.reader.xmlDecl) {
        doc.setVersion(nvp.reader.xmlDeclVersion);
        doc.setStandalone(nvp.reader.xmlDeclStandalone);
        doc.setEncoding(nvp.reader.xmlDeclEncoding);
        doc.setInputEncoding(nvp.reader.encoding);
        lastChild = (XMLNode)doc.getFirstChild();
      }
    }
    if (compactOff)
      doc.setNodeFlag(33554432);
    else
      doc.resetNodeFlag(33554432);
    // The document becomes both root and current parent; all later addChild calls hang beneath it.
    root = doc;
    currentParent = doc;
  }

  public void endDocument() throws SAXException {
    switch (currentParent.flags & 3) {
    case 1:
      // Closes the document's own child chain, as endElement does for elements, before marking it
      // document-ordered.
      currentParent.xdkSetLastChild(lastChild);
      lastChild = null;
      doc.setDocOrdered(true);
      break;
    case 2:
    }
    if (locator != null)
      doc.setEndLineNumber(locator.getLineNumber());
    currentParent = null;
    // Clearing the self-factory keeps a finished document from being reused as the factory for the
    // next parse.
    if (doc == docf)
      docf = null;
  }

  public void setDoctype(DTD dtd) throws SAXException {
    this.dtd = dtd;
    if (currentParent != null) {
      addChild(dtd);
    }
    // The DTD becomes the current parent until endDoctype. While it is, processingInstruction and
    // comment add nothing.
    currentParent = dtd;
  }

  public void endDoctype() throws SAXException {
    currentParent = (XMLNode)currentParent.getParentNode();
  }

  public void characters(char[] ch, int start,
                         int length) throws SAXException {
    if (chopIt)
      return;
    // Inside a CDATA section with retention on, text is routed to cDATASection. It only calls back
    // here when retention is off, so the two cannot loop.
    if (retainCDATA && cDATASectionDepth > 0) {
      cDATASection(ch, start, length);
      return;
    }
    XMLText dtdt = null;
    // node type 3 is a text node
    if (lastChild != null && lastChild.getNodeType() == 3)
      ((XMLText)lastChild).addText(ch, start, length);
    else {
      // Adjacent character chunks merge into one text node. Only when the previous sibling is not
      // text is a new node created.
      dtdt = (XMLText)docf.createTextNode(ch, start, length);
      if (dtdt != null) {
        addChild(dtdt);
        if (debugFlag)
          dtdt.setDebugInfo(locator.getLineNumber(), locator.getColumnNumber(),
                            locator.getSystemId());
      }
    }
  }

  public void cDATASection(char[] ch, int start,
                           int length) throws SAXException {
    if (chopIt)
      return;
    if (!retainCDATA) {
      characters(ch, start, length);
      return;
    }
    // Each call creates its own CDATA node, unlike characters, which merges into an existing text
    // node.
    XMLCDATA dtdt = (XMLCDATA)docf.createCDATASection(new String(ch, start, length));
    if (dtdt != null) {
      if (debugFlag)
        dtdt.setDebugInfo(locator.getLineNumber(), locator.getColumnNumber(),
                          locator.getSystemId());
      addChild(dtdt);
    }
  }

  public void ignorableWhitespace(char[] ch, int start,
                                  int length) throws SAXException {
  }

  public void processingInstruction(String target,
                                    String data) throws SAXException {
    if (currentParent == dtd)
      return;
    XMLPI dtdt = (XMLPI)docf.createProcessingInstruction(target, data);
    if (dtdt == null)
      return;
    addChild(dtdt);
    if (debugFlag)
      dtdt.setDebugInfo(locator.getLineNumber(), locator.getColumnNumber(),
                        locator.getSystemId());
  }

  public void setXMLDecl(String version, String encoding,
                         String standalone) throws SAXException {
  }

  public void setTextDecl(String version, String encoding) throws SAXException {
  }

  public void comment(String text) throws SAXException {
    if (currentParent == dtd)
      return;
    XMLComment comment = (XMLComment)docf.createComment(text);
    if (comment != null) {
      addChild(comment);
      if (debugFlag)
        comment.setDebugInfo(locator.getLineNumber(), locator.getColumnNumber(),
                             locator.getSystemId());
    }
  }

  public void startDTD(String name, String publicId,
                       String systemId) throws SAXException {
    // THICK documents get no doctype node, and nothing is built without a parser to read the DTD
    // from.
    if (kind == "oracle.xdo11g.parser.XMLDocument.THICK")
      return;
    if (xmlParser == null)
      return;
    DTD ndtd = xmlParser.parser.dtd;
    DTD ret = ndtd;
    // With a fixed DTD not used for validation, the parser's DTD is copied into this document, or
    // into a scratch document if none exists yet. Its root tag and identifiers are then taken from
    // this declaration.
    if (xmlParser.parser.fixedDTD) {
      if (!xmlParser.useDTDForValidation) {
        if (doc == null) {
          XMLDocument docu = null;
          if (docf instanceof NodeFactory.NFDocument) {
            docu = docf.createDocument();
            if (docu == null)
              throw new SAXException(err.getMessage0(180));
          } else
            docu = new XMLDocument();
          ret = (DTD)ndtd.xdkCopyNode(docu, 5);
        } else
          ret = (DTD)ndtd.xdkCopyNode(doc, 5);
        ret.setRootTag(name);
        ret.xdkSetSystemId(systemId);
        ret.xdkSetPublicId(publicId);
      } else
        ret = docf.createDoctype(name, publicId, systemId);
    } else if (docf != null) {
      // Otherwise a fresh doctype is created and installed in the parser and its reader, so
      // declarations parsed afterwards are stored in it.
      ret = docf.createDoctype(name, publicId, systemId);
      if (ret != null) {
        xmlParser.parser.dtd = ret;
        xmlParser.parser.reader.dtd = ret;
      }
    }
    if (ret != null)
      setDoctype(ret);
  }

  public void endDTD() throws SAXException {
    if (dtd != null)
      endDoctype();
  }

  public void startEntity(String name) throws SAXException {
    // An entity reference node is added only when expansion is off; startDocument reads this
    // setting from the parser's ExpandEntityRef attribute.
    if (!expanderef) {
      EntityReference dtdt = docf.createEntityReference(name);
      if (dtdt != null)
        addChild((XMLEntityReference)dtdt);
    }
  }

  public void endEntity(String name) throws SAXException {
  }

  public void startCDATA() throws SAXException {
    // A depth counter rather than a flag keeps characters in CDATA mode until every startCDATA has
    // a matching endCDATA.
    cDATASectionDepth++;
  }

  public void endCDATA() throws SAXException {
    cDATASectionDepth--;
  }

  public void comment(char[] ch, int start,
                      int length) throws SAXException {
    comment(new String(ch, start, length));
  }

  //DeclHandler interface
  public void elementDecl(String name,
                          String model) throws SAXException {
  }

  public void attributeDecl(String eName, String aName, String type,
                            String mode,
                            String value) throws SAXException {
  }

  public void internalEntityDecl(String name,
                                 String value) throws SAXException {
  }

  public void externalEntityDecl(String name, String publicId,
                                 String systemId) throws SAXException {
  }

  // Non standard XMLContentHandler specific callbacks
  public void setDebugMode(boolean debugFlag) {
    this.debugFlag = debugFlag;
  }

  public void retainCDATASection(boolean retain) {
    retainCDATA = retain;
  }

  private boolean chopping() {
    elems++;
    return chopIt;
  }

  private void startChopping() {
    // chopstart is the depth of the dropped element; stopChopping ends skipping once the depth
    // falls below it.
    chopstart = elems;
    chopIt = true;
  }

  private boolean stopChopping() {
    elems--;
    if (elems < chopstart) {
      chopIt = false;
      chopstart = 0;
      return false;
    } else
      return !chopIt;
  }

  private SAXAttrList createSAXAttrList(Attributes attrs) {
    if (attrs instanceof SAXAttrList)
      return (SAXAttrList)attrs;
    if (saxAttrList == null)
      saxAttrList = new SAXAttrList(4);
    return XMLContentHandler.createSAXAttrList(attrs, saxAttrList);
  }

  public void addChild(XMLNode child) {
    // With no parent yet, the first node becomes both root and current parent, which lets a tree
    // be built from a bare node.
    if (currentParent == null) {
      currentParent = child;
      root = child;
      return;
    }
    switch (currentParent.flags & 3) {
    case 1:
      // Low bits 1 link the child directly into a doubly linked sibling chain ending at lastChild;
      // low bits 2 use the standard appendChild.
      if (lastChild == null)
        currentParent.xdkSetFirstChild(child);
      else {
        child.xdkSetPrevNode(lastChild);
        lastChild.xdkSetNextNode(child);
      }
      lastChild = child;
      child.xdkSetParentNode(currentParent);
      break;
    case 2:
      currentParent.appendChild(child);
    }
    return;
  }

  public void setNodeFactory(XMLDocument doc) {
    docf = doc;
  }

  public void setNodeFactory(NodeFactory nf) {
    // The wrapper makes startDocument and startDTD delegate document creation to the factory.
    docf = nf.createNFDocument();
  }

  public void resetNodeFactory() {
    docf = null;
  }

  public void setXMLError(XMLError err) {
    this.err = err;
  }

  public void setFragmentRoot(XMLNode froot) {
    // Later nodes are built beneath this existing node instead of a new document, unless
    // startDocument is called afterwards.
    root = froot;
    currentParent = root;
  }

  public void setAttribute(String key, Object value) throws IllegalArgumentException {
    // Interning lets the keys and the stored kind be compared by reference. Unknown keys, values
    // of the wrong type and kinds other than THICK or THIN throw IllegalArgumentException.
    key = key.intern();
    if (key == "oracle.xdo11g.parser.XMLDocument.Connection" && (value instanceof Connection))
      conn = (Connection)value;
    else if (key == "oracle.xdo11g.parser.XMLDocument.Kind" && (value instanceof String)) {
      if (value.equals("oracle.xdo11g.parser.XMLDocument.THICK") ||
          value.equals("oracle.xdo11g.parser.XMLDocument.THIN"))
        kind = ((String)value).intern();
      else
        throw (new IllegalArgumentException());
    } else
      throw (new IllegalArgumentException());
  }

  void setValidator(XSDValidator validator) {
    this.validator = validator;
  }

  XMLError err;
  Locator locator;
  /**
   * Node that receives new children; it is null before startDocument and after endDocument.
   */
  XMLNode currentParent;
  /**
   * Last child linked under currentParent, or null when it has none yet; addChild appends after
   * it.
   */
  XMLNode lastChild;
  DTD dtd;
  /**
   * doc is the document being built; docf creates every node and may be that same document.
   */
  protected XMLDocument doc,docf;
  protected XMLNode root;

  boolean debugFlag = false;
  private static boolean debugModeProperty = false;
  boolean retainCDATA = false;
  boolean expanderef = true;
  boolean compactOff = false;
  boolean chopIt = false;
  /**
   * Current element nesting depth, counted even for skipped elements so chopping can find the end
   * of a dropped subtree.
   */
  int elems = 0;
  int chopstart = 0;
  int cDATASectionDepth = 0;
  boolean psvi;
  static {
    String prop;
    try {
      // getProperty may throw SecurityException, so a failed read falls back to debug mode off;
      // any value other than "true" also means off.
      prop = System.getProperty("oracle.xdo11g.parser.debugmode", "false");
    } catch (Exception e) {
      prop = "false";
    }
    if (prop.equals("true"))
      debugModeProperty = true;
    else
      debugModeProperty = false;
  }

  SAXAttrList saxAttrList;
  XMLParser xmlParser;
  XSDValidator validator;

  Connection conn;
  String kind;

}
