/*
 * Adapts SAX2 ContentHandler, LexicalHandler and DeclHandler callbacks onto a SAX1
 * DocumentHandler. When that handler is an XMLDocumentHandler, it receives more: elements arrive
 * as a reused NSNameImpl plus a SAXAttrList, text inside CDATA sections goes to cDATASection, and
 * comments, the doctype, the XML declaration and text declarations are forwarded. Any other
 * handler gets only the basic SAX1 events. The declarations and doctype are reported only once
 * xmlParser is set. A text declaration is reported only for an entity that externalEntityDecl
 * recorded earlier.
 */
package oracle.xdo11g.parser.v2;

import java.util.Hashtable;

import oracle.xdo11g.util.NSNameImpl;

import org.xml.sax.Attributes;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to translate SAX events to ContentHandler
 * interface methods. If the handler is sub-class of XMLDocumentHandler
 * XML specific events will also be raised.
 */
public class XMLContentHandler extends DefaultHandler implements LexicalHandler, DeclHandler 
{
  /**
   * One NSNameImpl is refilled on every element start and end, so a handler that keeps the object
   * past its callback sees it overwritten by the next event.
   */
  NSNameImpl           nsName;
  /**
   * Reusable attribute buffer for createSAXAttrList; its contents are replaced on each
   * startElement whose attributes are not already a SAXAttrList.
   */
  SAXAttrList           saxAttrList;
  DocumentHandler       docHandler;
  XMLDocumentHandler    xmlHandler;
  /**
   * Set only by the constructor; every branch that uses nsName or xmlHandler tests this first,
   * since both stay null for a plain DocumentHandler.
   */
  boolean               isXMLHandler;

  /**
   * Incremented by startCDATA and decremented by endCDATA, so it is above zero exactly while
   * inside a CDATA section.
   */
  int                   cDATASectionDepth;
  /**
   * Neither constructor sets this; while it is null, startDocument, startDTD, endDTD and
   * startEntity skip all XML-specific reporting.
   */
  XMLParser              xmlParser;
  /**
   * Used as a set of external entity names (each key maps to itself); it stays null until the
   * first externalEntityDecl call.
   */
  Hashtable             externalEntities;

  /*
   * Default Constructor.
   */
  public XMLContentHandler() 
  {
    this(new DefaultXMLDocumentHandler());
  }

  /*
   * Constructor
   */
  public XMLContentHandler(DocumentHandler dh) 
  {
    this.docHandler = dh;
    // nsName is created only in this branch, so the plain-handler paths never touch it.
    if (dh instanceof XMLDocumentHandler) {
      xmlHandler = (XMLDocumentHandler) dh;
      isXMLHandler = true;
      nsName = new NSNameImpl();
    }
    saxAttrList = new SAXAttrList(4);
  }

  public void setDocumentLocator(Locator locator) {
    docHandler.setDocumentLocator(locator);
  }


/* DocumentHandler Callback Methods */

  public void startDocument() throws SAXException 
  {
    if (isXMLHandler && xmlParser !=null) 
    {
      // The XML declaration is read from the parser's reader state and reported before
      // docHandler.startDocument, so the handler learns it first.
      NonValidatingParser npv = xmlParser.parser;
      // xml declaration
      if (npv.reader.xmlDecl) 
      {
        xmlHandler.setXMLDecl(npv.reader.xmlDeclVersion,
                              npv.reader.xmlDeclEncoding,
                              npv.reader.xmlDeclStandalone);
      }
    }
    docHandler.startDocument();
  }

  public void endDocument() throws SAXException 
  {
    docHandler.endDocument();
  }

  /*
   * SAX2.0 Callback method of namespace prefix to URI mapping
   */
  public void startPrefixMapping(String prefix, String StringURI) throws SAXException { }

  /* SAX2.0 Callback method of namespace prefix to URI unmapping */
  public void endPrefixMapping(String prefix) throws SAXException { }

  public void startElement(String namespaceURI,
                           String localName,
                           String qName,
                           Attributes atts) throws SAXException
  {
    // Attributes are converted before branching so both the XML and the plain handler receive a
    // SAXAttrList.
    SAXAttrList attrs = createSAXAttrList(atts, this.saxAttrList);

    if (isXMLHandler) 
    {
      nsName.setNamespace(namespaceURI);
      nsName.setLocalName(localName);
      nsName.setQualifiedName(qName);
      // The prefix is derived from qName rather than taken from the SAX arguments, which carry
      // none.
      nsName.setPrefix(XMLUtil.getPrefix(qName));
      xmlHandler.startElement(nsName, attrs);
    } else
      docHandler.startElement(qName, attrs);

  }

  public void endElement(String nsURI,
                         String localName,
                         String qName) throws SAXException 
  {
    if (isXMLHandler) 
    {
      nsName.setNamespace(nsURI);
      nsName.setLocalName(localName);
      nsName.setQualifiedName(qName);
      nsName.setPrefix(XMLUtil.getPrefix(qName));
      xmlHandler.endElement(nsName);
    } 
    else
      docHandler.endElement(qName);
  }

  public void characters(char[] ch, int start, int len) throws SAXException 
  {
    // Without an XML handler, text inside a CDATA section falls through to characters like any
    // other text.
    if (isXMLHandler && cDATASectionDepth>0)
      xmlHandler.cDATASection(ch, start, len);
    else
      docHandler.characters(ch, start, len);
  }

  public void ignorableWhitespace(char[] ch, int start, int len)
    throws SAXException 
  {
    docHandler.ignorableWhitespace(ch, start, len);
  }

  public void processingInstruction(String target, String data)
    throws SAXException 
  {
    docHandler.processingInstruction(target, data);
  }

  public void skippedEntity(String name) throws SAXException 
  {
  }

  /* LexicalHandler Callback Methods */

  public void startDTD(String rootName, String publicId, String systemId) throws SAXException 
  {
    if (isXMLHandler && xmlParser !=null) 
    { //DOCTYPE declarations

      DTD dtd = xmlParser.parser.dtd;
      // The else belongs to the inner if. A fixed DTD is never edited: a copy takes the root name
      // and ids, or a fresh empty DTD does when useDTDForValidation is set. Otherwise the parser's
      // own DTD is updated in place.
      if (xmlParser.parser.fixedDTD)
        // The parser's DTD is fixed, so it is not modified here.
        if (!xmlParser.useDTDForValidation)
          dtd = (DTD)dtd.xdkCopyNode((XMLDocument) dtd.getOwnerDocument(),5);
        else
          dtd = new DTD();                      
        
      dtd.setRootTag(rootName);
      dtd.xdkSetSystemId(systemId);
      dtd.xdkSetPublicId(publicId);
      ((XMLDocumentHandler) docHandler).setDoctype(dtd);
    }
  }

  
  public void endDTD() throws SAXException 
  {
    if (isXMLHandler && xmlParser !=null) 
    { //DOCTYPE declarations
      xmlHandler.endDoctype();
    }
  }

  public void startEntity(String name) throws SAXException 
  {
    if (isXMLHandler && externalEntities != null) 
    {
      // Only names recorded by externalEntityDecl raise setTextDecl; internal entities are never
      // recorded, so entering one reports nothing.
      if (externalEntities.get(name) != null && xmlParser != null) 
      {
        NonValidatingParser npv = xmlParser.parser;
        // text declaration
        if (npv.reader.xmlDecl) 
        {
          xmlHandler.setTextDecl(npv.reader.xmlDeclVersion,
                                 npv.reader.xmlDeclEncoding);
        }
      }
    }
  }

  public void endEntity(String name) throws SAXException 
  {
  }

  public void startCDATA() throws SAXException 
  {
    cDATASectionDepth++;
  }

  public void endCDATA() throws SAXException 
  {
    cDATASectionDepth--;
  }

  public void comment(char[] ch, int start, int length) throws SAXException 
  {
    if (isXMLHandler) 
    {
      // Comment text becomes a String only for an XML handler; a plain handler receives no
      // comments.
      xmlHandler.comment(new String(ch, start, length));
    }
  }

/* DeclHandler Callback Methods */

  public void elementDecl(String name, String model) throws SAXException 
  {
  }

  
  public void attributeDecl(String eName,
                            String aName,
                            String type,
                            String mode,
                            String value) throws SAXException 
  {
  }

  
  public void internalEntityDecl(String name, String value) throws SAXException 
  {
  }

  
  public void externalEntityDecl(String name,
                                 String publicId,
                                 String systemId) throws SAXException 
  {
    if (externalEntities == null) 
      externalEntities = new Hashtable(5);
      // The put runs on every call, not only when the table is created; a repeated name just
      // replaces its own entry.
      externalEntities.put(name,name);
    
  }


  public void setProperty(String name, Object value) 
  {
  }

/* Util method */

  public static SAXAttrList createSAXAttrList(Attributes atts,
                         SAXAttrList saxAttrs) 
  {

    // if atts is SAXAttrList, directly return atts
    if (atts instanceof SAXAttrList)
      return (SAXAttrList)atts;

    // A SAXAttrList input was already returned unchanged above; a null atts fails the instanceof
    // test and then throws NullPointerException here.
    int attLen = atts.getLength();
    // The shared buffer is cleared first so attributes from the previous element do not remain.
    saxAttrs.reset();
    for (int i = 0; i < attLen; i++) 
    {
      String attrName = atts.getQName(i);
      saxAttrs.addAttr(XMLUtil.getPrefix(attrName),
                       atts.getLocalName(i),
                       attrName,
                       atts.getValue(i),
                       true,                     // specified
                       typeToInt(atts.getType(i)),
                       atts.getURI(i));
    }
    return saxAttrs;
  }


  static int typeToInt(String type) 
  {
    // Interning makes == against the string literals valid, since literals are interned; for
    // example "IDREFS" maps to 3, "CDATA" to 0 and any unlisted type to -1, while a null type
    // throws NullPointerException.
    String s = type.intern();
    if (s == "ID")
      return 1;
    else if (s == "IDREF")
      return 2;
    else if (s == "IDREFS")
      return 3;
    else if (s == "ENTITY")
      return 4;
    else if (s == "ENTITIES")
      return 5;
    else if (s == "NMTOKEN")
      return 6;
    else if (s == "NMTOKENS")
      return 7;
    else if (s == "NOTATION")
      return 8;
    else if (s == "CDATA")
      return 0;
    else
      return -1;
  }
}
