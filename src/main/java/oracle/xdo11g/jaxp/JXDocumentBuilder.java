/*
 * Turns JAXP parse and create requests into calls on one DOMParser, which the constructor creates
 * and every parse reuses. Each parse overload wraps its input as an InputSource and ends in
 * parse(InputSource), which returns the parser's document. The factory sets the package-private
 * connection and DOM kind. newDocument and getDOMImplementation create the connection-backed THICK
 * document only when the kind is exactly the THICK string. Otherwise they use the plain
 * XMLDocument.
 */
package oracle.xdo11g.jaxp;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;

import javax.xml.parsers.DocumentBuilder;

import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.XMLDOMImplementation;
import oracle.xdo11g.parser.v2.XMLDocument;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JXDocumentBuilder extends DocumentBuilder {
  private DOMParser domParser;
  private Connection domConn;
  private String domKind;
  
  /**
   * Constructor
   *
   */
  JXDocumentBuilder() {
    domParser = new DOMParser();
  }

  /** 
   * Method for getting the DOM parser
   *
   */
  DOMParser getDOMParser() {
    return domParser;
  }

  public Document parse(InputStream is) throws SAXException, IOException
  {
    if (is==null)
      throw new IllegalArgumentException("InputStream cannot be null");
    is.available(); // throw IOException if it's closed already
    return parse(new InputSource(is));
  }

  public Document parse(InputStream is,String fileUrl)
          throws SAXException, IOException
  {
    if (is==null)
      throw new IllegalArgumentException("InputStream cannot be null");
    is.available(); // throw IOException if it's closed already
    InputSource inputSource = new InputSource(is);
    // The system id gives relative references inside the document, such as a DTD path, a base to
    // resolve against.
    inputSource.setSystemId(fileUrl);
    return parse(inputSource);
  }

  public Document parse(InputSource is) throws SAXException, IOException
  {
    if (is==null)
      throw new IllegalArgumentException("InputSource is null");
    domParser.parse(is);
    // The same parser serves every call, so the returned document is whatever that parser built on
    // this call.
    return domParser.getDocument();
  }

  public boolean isNamespaceAware() {
    // Always true, whatever the factory's namespace-aware setting was.
    return true;
  }

  public boolean isValidating() {
    return domParser.getValidationMode();
  }

  public void setEntityResolver(EntityResolver er) {
    domParser.setEntityResolver(er);
  }

  public void setErrorHandler(ErrorHandler eh) {
    domParser.setErrorHandler(eh);
  }

  public Document newDocument() {
    // If setDOMKind was never called, domKind is null and the plain document is returned. The
    // factory skips that call when it holds no attributes.
    if ("oracle.xdo11g.parser.XMLDocument.THICK".equals( domKind ) ){
      return new XMLDocument(domConn, 0L);
    }
    
    return new XMLDocument();
  }

  public DOMImplementation getDOMImplementation() {
    XMLDOMImplementation dom_impl = new XMLDOMImplementation();
    
    // Set the proper attributes for a thick document
    if ("oracle.xdo11g.parser.XMLDocument.THICK".equals( domKind ))
    {
      // Mirrors newDocument: for the THICK kind, the stored connection (possibly null) and the
      // kind are handed to the implementation as attributes.
      dom_impl.setAttribute( "oracle.xdo11g.parser.XMLDocument.Connection", domConn );
      dom_impl.setAttribute( "oracle.xdo11g.parser.XMLDocument.Kind",
          "oracle.xdo11g.parser.XMLDocument.THICK" );
    }
    
    return dom_impl;
  }

  /**
   * Method for setting the connection for a thick document
   *
   */
  void setConnection(Connection connection) {
    this.domConn = connection;    
  }

  /**
  * Method for setting the DOM kind for a document 
  *
  */
  void setDOMKind(String domKind) {
    this.domKind = domKind;
    // A null kind falls back to the THIN name, so later checks never see null after this call.
    if (domKind == null) {
      this.domKind = "oracle.xdo11g.parser.XMLDocument.THIN";
    }
  }
}
