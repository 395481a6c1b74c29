/*
 * Implements every XMLDocumentHandler callback and inherits SAX HandlerBase, with all methods left
 * empty, so the parser can use it as a sink that ignores events. A subclass then overrides only
 * the events it needs. Both the NSName and the SAX2 forms of startElement and endElement do
 * nothing. setHandler discards its argument, so getHandler always returns null and this handler
 * never forwards events to another one.
 */
package oracle.xdo11g.parser.v2;

import org.xml.sax.Attributes;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

public class DefaultXMLDocumentHandler extends HandlerBase 
                   implements XMLDocumentHandler
{
  public void startElement(NSName qName, SAXAttrList attrList)
    throws SAXException
  {}

  public void startElement(String uri, String localName, String qName, 
                          Attributes attributes)
					  throws SAXException
  {}		    

  public void endElement(NSName qName) throws SAXException
  {}

  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {}		    

  public void setDoctype(DTD doctype)  throws SAXException
  {}


  public void endDoctype() throws SAXException
  {}

  public void setXMLDecl(String version, String encoding, String standalone)
    throws SAXException
  {}

  public void setTextDecl(String version, String encoding)
    throws SAXException
  {}

  public void comment(String s) throws SAXException
  {}

  public void cDATASection(char[] ch, int start, int length)
   throws SAXException
  {}

  public void setHandler(XMLDocumentHandler h) throws SAXException {}

  public XMLDocumentHandler getHandler()
  { return null; }

  public void setError(XMLError e) throws SAXException {}

  public void setXMLSchema(Object o) throws SAXException {}

  public void startPrefixMapping(String s, String s1) throws SAXException {}

  public void endPrefixMapping(String s) throws SAXException {}

  public void skippedEntity(String name) throws SAXException {}
}
