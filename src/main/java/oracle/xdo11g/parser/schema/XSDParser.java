/*
 * Routes parser events two ways. Namespace-aware element events and character data go to an
 * XSDValidator. The String-name element events and the other document events are forwarded to the
 * handler stored by setHandler, and are dropped while no handler is set. setHandler also wraps the
 * same handler in an XMLContentHandler and registers it with the validator, so one handler
 * receives both paths. The schema is supplied through setXMLSchema and the error reporter through
 * setError.
 */
package oracle.xdo11g.parser.schema;

import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.parser.v2.SAXAttrList;
import oracle.xdo11g.parser.v2.XMLContentHandler;
import oracle.xdo11g.parser.v2.XMLDocumentHandler;
import oracle.xdo11g.parser.v2.XMLError;

import org.xml.sax.AttributeList;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Document handler that passes element and character events to an
 * XSDValidator and forwards the other events to the registered handler.
 *
 */
public class XSDParser extends XSDConstants implements XMLDocumentHandler {

    //XSDValidator is being used to pass through the tokens
    XSDValidator validator = new XSDValidator();
    /**
     * Receiver of the pass-through events; it stays null until setHandler is called.
     */
    private XMLDocumentHandler xmlHandler;
    /**
     * Constructs an XMLSchemaParser.
     */

    public XSDParser() throws XSDException {}
    
    /**
     * Stores the handler for direct forwarding and also registers a wrapped copy with the
     * validator.
     */
    public void setHandler(XMLDocumentHandler handler) throws SAXException 
    {
        xmlHandler = handler;
        XMLContentHandler xmlContentHandler = new XMLContentHandler(handler);
        validator.addContentHandler(xmlContentHandler);
    }

    public XMLDocumentHandler getHandler() 
    {
        return xmlHandler;
    }  
    
    public void setError(XMLError err) throws SAXException 
    {
        validator.setError(err);
    }
    /**
     * The object is cast to XMLSchema, so any other type throws ClassCastException before the
     * validator is reached.
     */
    public void setXMLSchema(Object obj) throws SAXException 
    {
        validator.setXMLSchema((XMLSchema)obj);
    }
          
    /**
     * Splits the tag into namespace, local name and qualified name for the validator; the
     * attribute list is passed on unchanged.
     */
    public void startElement(NSName tag, SAXAttrList alist) throws SAXException {
        validator.startElement(tag .getNamespace(), tag.getLocalName(),
                    tag.getQualifiedName(), alist);
    }

    public void endElement(NSName tag) throws SAXException {
        validator.endElement(tag.getNamespace(), tag.getLocalName(),tag.getQualifiedName());
    }
        
    /**
     * Character data goes only to the validator and is never handed directly to xmlHandler.
     */
    public void characters(char ch[], int start, int length)
        throws SAXException
    {
        validator.characters(ch, start, length);
    }

    
    /** XMLDocumentHandler interface passthrough
     */

    public void startElement(String name, AttributeList atts) throws SAXException
    {
        // The String-name overloads bypass the validator entirely and reach the handler as they
        // are.
        if (xmlHandler != null)
          xmlHandler.startElement(name, atts);          
    }
    
    public void endElement(String name) throws SAXException 
    {
        if (xmlHandler != null)
          xmlHandler.endElement(name);
    }
    
    public void setXMLDecl(String version, String encoding, String standalone) 
        throws SAXException
    {
        if (xmlHandler != null)
          xmlHandler.setXMLDecl(version, encoding, standalone);
    }
    
    public void setTextDecl(String version, String encoding) 
        throws SAXException
    {
        if (xmlHandler != null)
          xmlHandler.setTextDecl(version, encoding);
    }
    
    public void comment(String data)
        throws SAXException
    {
        if (xmlHandler != null)
          xmlHandler.comment(data);
    }
    
    /**
     * Unlike ordinary characters, CDATA sections go straight to the handler and do not pass
     * through the validator.
     */
    public void cDATASection(char ch[], int start, int length)
       throws SAXException
    {
        if (xmlHandler != null)
          xmlHandler.cDATASection(ch, start, length);
    }
    
    public void setDoctype(DTD doctype) throws SAXException
    {
        if (xmlHandler != null)
          xmlHandler.setDoctype(doctype);
    }
    
    public void endDoctype() throws SAXException
    {
        if (xmlHandler != null)
          xmlHandler.endDoctype();
    }
    
    public void startDocument() throws SAXException 
    {
        if (xmlHandler != null)
         xmlHandler.startDocument();
    }
    
    public void endDocument() throws SAXException 
    {
        if (xmlHandler != null)
          xmlHandler.endDocument();
    }
    
    /**
     * The locator is given to the validator only; xmlHandler never receives it from this class.
     */
    public void setDocumentLocator (Locator locator)
    {
        validator.setDocumentLocator(locator);
    }
      
    public void processingInstruction(String target, String data)
        throws SAXException
    {
        if (xmlHandler != null)
          xmlHandler.processingInstruction(target, data);
    }
    
    public void ignorableWhitespace(char ch[], int start, int length)
        throws SAXException
    {
        if (xmlHandler != null)
          xmlHandler.ignorableWhitespace(ch, start, length);
    }

}
