/*
 * Exposes the XMLParser as a SAX1 Parser and a SAX2 XMLReader by passing features, properties and
 * handlers to the shared inner parser object. The constructor installs a HandlerBase as entity
 * resolver and DTD handler, and an XMLContentHandler as content, lexical and declaration handler,
 * so parsing works before any handler is set. setDocumentHandler likewise wraps a SAX1 handler in
 * an XMLContentHandler. Property and handler setters only store references on the inner parser,
 * and the validation feature is turned into a validation mode when set outside a parse.
 */
package oracle.xdo11g.parser.v2;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.Parser;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

public class SAXParser extends XMLParser
  implements org.xml.sax.XMLReader, Parser, XMLConstants  {
  ContentHandler cntHandler;

  static final String LEXICAL_HANDLER_PROPERTY =
    "http://xml.org/sax/properties/lexical-handler";
  static final String DECL_HANDLER_PROPERTY =
    "http://xml.org/sax/properties/declaration-handler";
  public static final String REPORT_CHARS_CHUNKS =
    "oracle.xdo11g.parser.SAXParser.CharChunks";


  public SAXParser() 
  {
    // HandlerBase supplies the standard SAX1 default callbacks for entity resolution and DTD
    // events.
    HandlerBase hbase = new HandlerBase();
    super.parser.entResolver = hbase;
    super.parser.dtdHandler = hbase;
    super.parser.err = new XMLError();
    
    // Install an XMLContentHandler as content, lexical and
    // declaration handler by default.
    XMLContentHandler chandler = new XMLContentHandler();
    try
    {
      setProperty(LEXICAL_HANDLER_PROPERTY,chandler);
      setProperty(DECL_HANDLER_PROPERTY,chandler);

      setContentHandler(chandler);
    }
    catch (Exception e)
    {
      // A failure while installing the default handlers is recorded on the error object with code
      // 1900 instead of being thrown from the constructor.
      super.parser.err.setException(e);
      super.parser.err.error0(1900, 0);
    }
  }

  public void setDocumentHandler(DocumentHandler dh) 
  {
    /* Wrap the DocumentHandler in an XMLContentHandler, which also
       serves as lexical and declaration handler.
    */
    XMLContentHandler chandler = new XMLContentHandler(dh);
    // Links the wrapper back to this parser; the default handler built in the constructor is not
    // given this link.
    chandler.xmlParser = this;

    try
    {
      setProperty(LEXICAL_HANDLER_PROPERTY,chandler);
      setProperty(DECL_HANDLER_PROPERTY,chandler);

      setContentHandler(chandler);
    }
    catch (Exception e)
    {
      super.parser.err.setException(e);
      super.parser.err.error0(1900, 0);
    }

  }
  
  // SAX2.0 features
  public boolean getFeature(String name)
    throws SAXNotRecognizedException, SAXNotSupportedException 
  { 
    return super.parser.getFeature (name);
  }


  public void setFeature(String name, boolean state)
    throws SAXNotRecognizedException,SAXNotSupportedException 
  { 
    // Interning lets the validation feature name be matched against the literal with an identity
    // comparison.
    String name2 = name.intern();
    // While a parse is running, or for any other feature, the name goes straight to the inner
    // parser. Otherwise true selects validation mode 2 and false selects mode 0.
    if (super.parser.parsing || name2 != "http://xml.org/sax/features/validation")
      super.parser.setFeature (name2, state); 
    else if (state)
      setValidationMode(2);
    else
      setValidationMode(0);
  }


  // SAX2.0 properties
  public Object getProperty(java.lang.String name)
    throws SAXNotRecognizedException, SAXNotSupportedException 
  {
    if (name.equals (LEXICAL_HANDLER_PROPERTY))
      return super.parser.lexHandler;
    else if (name.equals(DECL_HANDLER_PROPERTY))
      return super.parser.declHandler;
    else if (name.equals (REPORT_CHARS_CHUNKS))
      if (super.parser.charChunks)
        return Boolean.TRUE;
      else
        return Boolean.FALSE;
    // Unknown names raise SAXNotRecognizedException with message code 502, as they do in
    // setProperty.
    throw new SAXNotRecognizedException
      (super.parser.err.getMessage1(502,
				    name));
  }
  
  public void setProperty(java.lang.String name, java.lang.Object value) 
    throws SAXNotRecognizedException, SAXNotSupportedException 
  { 
    if (name.equals (LEXICAL_HANDLER_PROPERTY))
      {
	// A value of the wrong type raises SAXNotSupportedException with code 503 and leaves the
	// current handler unchanged.
	if (!(value instanceof LexicalHandler))
	  throw new SAXNotSupportedException
	    (super.parser.err.getMessage1 (503, name));
	super.parser.lexHandler = (LexicalHandler)value;
      }
    else if (name.equals(DECL_HANDLER_PROPERTY)) 
      {
	if (!(value instanceof DeclHandler))
	  throw new SAXNotSupportedException
	    (super.parser.err.getMessage1 (503, name));
	super.parser.declHandler = (DeclHandler)value;
      } 
    else if (name.equals(REPORT_CHARS_CHUNKS)) 
      {
	if (!(value instanceof Boolean))
	  throw new SAXNotSupportedException
	    (super.parser.err.getMessage1
	     (503, name));
	super.parser.charChunks = ((Boolean)value).booleanValue();
      } 
    else if (name.equals("http://java.sun.com/xml/jaxp/properties/schemaLanguage")) 
      {
        // The two JAXP schema properties are stored through setAttribute instead of as fields on
        // the inner parser.
        setAttribute(name, value);
      } 
    else if (name.equals("http://java.sun.com/xml/jaxp/properties/schemaSource")) 
      {
        setAttribute(name, value);
      } 
    else 
      throw new SAXNotRecognizedException
	(super.parser.err.getMessage1
	 (502, name));
  }
  
  // SAX2.0 methods
  public void setDTDHandler(DTDHandler handler) 
  {
    super.parser.dtdHandler = handler;
  }

  public DTDHandler getDTDHandler() 
  {
    return super.parser.dtdHandler;
  } 

  public void setContentHandler(ContentHandler handler) 
  { 
    // The previous handler is passed along with the new one before the field is overwritten, so
    // the superclass receives both.
    super.setContentHandler(handler,cntHandler);
    this.cntHandler=handler; 
  }

  @Override
  public void setLexHandler(LexicalHandler handler) 
  { 
    super.setLexHandler(handler); 
  }

  public ContentHandler getContentHandler() { return cntHandler; }
}
