/*
 * Fans each SAX content event out to a set of registered content handlers, calling them in array
 * order with the same arguments. Handlers live in a growable array plus a separate count of live
 * entries. addContentHandler appends, and removeContentHandler fills the gap with the last entry,
 * so order is not kept after a removal. If a handler throws, the loop stops there and later
 * handlers miss that event.
 */
package oracle.xdo11g.parser.v2;

import oracle.xdo11g.comp.CXMLHandlerBase;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class XMLMultiHandler implements ContentHandler 
{
  public void setDocumentLocator(Locator locator)
  {
    for (int i=0; i<numCntHandler ; i++) {
      cntHandlerArr[i].setDocumentLocator(locator);
    }
  }

  public void startDocument() throws SAXException
  {
    for (int i=0; i<numCntHandler ; i++) {
      cntHandlerArr[i].startDocument();
    }
  }
  
  public void endDocument() throws SAXException
  {
    for (int i=0; i<numCntHandler ; i++) {
      cntHandlerArr[i].endDocument();
    }
  }
  
  public void startPrefixMapping(java.lang.String prefix, java.lang.String uri) throws SAXException
  {
    for (int i=0; i<numCntHandler ; i++) {
      cntHandlerArr[i].startPrefixMapping(prefix, uri);
    }
  }
  
  public void endPrefixMapping(String prefix) throws SAXException
  {
    for (int i=0; i<numCntHandler ; i++) {
      cntHandlerArr[i].endPrefixMapping(prefix);
    }
  }

  public void startElement(String namespaceURI,
			   String localName,
			   String qName,
			   Attributes attr) throws SAXException
  {
    for (int i=0; i<numCntHandler ; i++) {
      cntHandlerArr[i].startElement(namespaceURI, localName, qName, attr);
    }
  }
  
  public void endElement(String namespaceURI,
			 String localName,
			 String qName) throws SAXException
  {
    for (int i=0; i<numCntHandler ; i++) {
      cntHandlerArr[i].endElement(namespaceURI, localName, qName);
    }
  }
  
  public void characters(char[] ch,
			 int start,
			 int length) throws SAXException
  {
    for (int i=0; i<numCntHandler ; i++) {
      cntHandlerArr[i].characters(ch, start, length);
    }
  }

  public void ignorableWhitespace(char[] ch,
				  int start,
				  int length) throws SAXException
  {
    for (int i=0; i<numCntHandler ; i++) {
      cntHandlerArr[i].ignorableWhitespace(ch, start, length);
    }
  }

  public void processingInstruction(String target,
				    String data) throws SAXException
  {
    for (int i=0; i<numCntHandler ; i++) {
      cntHandlerArr[i].processingInstruction(target, data);
    }
  }

  public void skippedEntity(String name) throws SAXException
  {
    for (int i=0; i<numCntHandler ; i++) {
      cntHandlerArr[i].skippedEntity(name);
    }
  }

  public void setProperty(String name, Object value)
  {
    for (int i=0; i<numCntHandler ; i++) {
      ContentHandler ch = cntHandlerArr[i];
      // CXMLHandlerBase is tested first. Handlers of neither type are skipped without notice.
      if (ch instanceof CXMLHandlerBase)
	((CXMLHandlerBase) ch).setProperty(name, value);
      else if (ch instanceof XMLContentHandler)
	((XMLContentHandler) ch).setProperty(name, value);
    }
  }

  public void addContentHandler(ContentHandler ch)
  {
    int oldlen = cntHandlerArr.length;
    // The array doubles when full: it starts with 4 slots, so the fifth add copies into an 8-slot
    // array.
    if (oldlen<=numCntHandler) {
      ContentHandler[] newarr = new ContentHandler[oldlen*2] ;
      System.arraycopy(cntHandlerArr, 0, newarr, 0, oldlen);
      cntHandlerArr = newarr;
    }
    // Duplicates are not checked, so a handler added twice receives every event twice.
    cntHandlerArr[numCntHandler++] = ch;
  }

  public ContentHandler[]  getContentHandlers() {
    // Returns the backing array itself, which may have more slots than handlers. Only the first
    // getNumContentHandlers() entries are live.
    return cntHandlerArr;
  }

  public int getNumContentHandlers() {
    return numCntHandler;
  }

  public boolean removeContentHandler(ContentHandler ch) {
    for (int i=0; i<numCntHandler; i++) {
      // Matching is by reference, and only the first occurrence is removed.
      if (cntHandlerArr[i] == ch) {
	// Moving the last handler into the freed slot avoids shifting, but changes the order in which
	// handlers are called.
	cntHandlerArr[i] = cntHandlerArr[numCntHandler-1];
	numCntHandler--;
	return true;
      }
    }
    return false;
  }

  // private fields.
  private ContentHandler[] cntHandlerArr = new ContentHandler[4];
  private int numCntHandler = 0;
}
