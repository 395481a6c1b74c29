/*
 * Extends the SAX1 DocumentHandler with callbacks that take parsed element names and attribute
 * lists, XML and text declarations, comments, CDATA sections, a DTD and a schema object. It also
 * takes an error object, and setHandler and getHandler let an implementation hold another handler
 * of the same kind.
 */
package oracle.xdo11g.parser.v2;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

public interface XMLDocumentHandler extends DocumentHandler
{

  public void startElement(NSName elemName, SAXAttrList atts) throws SAXException;
  
  public void endElement(NSName elemName) throws SAXException;

  public void setXMLDecl(String version, String encoding, String sdec) throws SAXException;

  public void setTextDecl(String version, String encoding) throws SAXException;

  public void comment(String comment) throws SAXException;

  public void cDATASection(char[] ch,int start,int end) throws SAXException;
  
  public void setHandler(XMLDocumentHandler handler) throws SAXException;

  public XMLDocumentHandler getHandler();

  public void setError(XMLError xmlError) throws SAXException;

  public void setXMLSchema(Object sch) throws SAXException;

  public void setDoctype(DTD dtd) throws SAXException;

  public void endDoctype() throws SAXException;
}
