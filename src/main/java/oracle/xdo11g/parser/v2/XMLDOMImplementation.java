package oracle.xdo11g.parser.v2;

import java.io.Serializable;
import java.sql.Connection;

import oracle.xdo11g.scalable.InfosetReader;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;

/**
*  <p>
*  This interface follows the DOM Level 3 Core interface
*  specifications as closely as possible. Unless otherwise specified in 
*  the specific method, it is up to the DOM Level 3 spec:
*  <a href="http://www.w3.org/TR/DOM-Level-3-Core">http://www.w3.org/TR/DOM-Level-3-Core</a>, on how to behave.
*  This DOM interface is the one on which method createDocument is called 
*  to create a Document object.
*  <B>Note:</B> The specific behavior of XDK DOM creation is described in
*  the method documentation of this interface.
*
* @see XMLDocument
* @keywords dom, document object model, implementation
*/
public class XMLDOMImplementation implements DOMImplementation, 
                              Serializable, DOMImplementationLS
{
  Connection          conn = null;
  String              kind; 
  int                 flags;
  boolean             scalable = false;
  String              accessMode = "oracle.xdo11g.parser.XMLDocument.UPDATEABLE";

  /**
   * Creates a client side implementation.
   */
  public XMLDOMImplementation()
  {
    flags |= 1;
  }

  /**
   * Test if the Implementation of a feature and version is implemented
   * in this DOMImplementation
   * @param feature Name of the feature to test.
   * @param version The version number of the feature to test.
   * @return true if the specified version of the feature is implemented.
   */ 
  public boolean hasFeature(String feature, 
                            String version)
  {
    // the low two bits select client (1) or thick (2) mode
    switch (flags & 3)
    {
    case 1:
      // Identity comparison, so this matches only an interned string equal to the feature name; an
      // equal but non-interned string falls through and returns false.
      if (feature == "oracle.xdo11g.AutoEvents")
        return (flags & 0x10000) == 0x10000;
      
      // Any other feature name is refused before versions are looked at, so a null or empty
      // version never makes an unknown feature pass.
      if (!feature.equalsIgnoreCase("xml") &&
          !feature.equalsIgnoreCase("core") &&
          !feature.equalsIgnoreCase("traversal") && 
          !feature.equalsIgnoreCase("range") && 
          !feature.equalsIgnoreCase("events") && 
          !feature.equalsIgnoreCase("mutationevents") && 
          !feature.equalsIgnoreCase("ls") &&
          !feature.equalsIgnoreCase("ls-async"))
        return false;
  
      // A null or empty version means "any version" of a recognised feature.
      if (version == null || version.equals(""))
        return true;
  
      if (feature.equalsIgnoreCase("xml") || 
          feature.equalsIgnoreCase("core"))
        return version.equals("1.0") || version.equals("2.0") ||
               version.equals("3.0");
                        
      if (feature.equalsIgnoreCase("ls") || 
          feature.equalsIgnoreCase("ls-async"))
        return version.equals("3.0");
        
      if (feature.equalsIgnoreCase("traversal") || 
          feature.equalsIgnoreCase("range") ||
          feature.equalsIgnoreCase("events") ||
          feature.equalsIgnoreCase("mutationevents"))
        return version.equals("2.0");
 
      return false;  
        
    // Thick mode only offers xml and core at 1.0 or 2.0, no 3.0.
    case 2:
      if (!feature.equalsIgnoreCase("xml") &&
          !feature.equalsIgnoreCase("core"))
        return false;
  
      if (version == null || version.equals(""))
        return true;
  
      if (feature.equalsIgnoreCase("xml") ||
          feature.equalsIgnoreCase("core"))
        return version.equals("1.0") || version.equals("2.0");
                        
      return false;
    }
    // Reached when neither mode bit pattern matches, e.g. flags with both low bits set.
    return false;
  }

  /**
   * Creates a document type node.
   * @param name the name of the document to create type for
   * @param publicId the external subset public identifier
   * @param systemId the external subset system identifier
   * @return A new Document type Object for use with document creation by that implementation
   */ 
  public DocumentType createDocumentType(String name,
                                         String publicId,
                                         String systemId)
    throws DOMException
  {
    DTD dtd;

    switch (flags & 3)
    {
    case 1:
      XMLUtil.validateQualifiedName(name);
      dtd = new DTD(name);
      dtd.xdkSetSystemId(systemId);
      dtd.xdkSetPublicId(publicId);
      // Flag 131072 marks the DTD as made here; createDocument refuses a doctype without it.
      dtd.setNodeFlag(131072);
      return dtd;
    case 2:  
      throw new XMLDOMException
        (XMLDOMException.NOT_SUPPORTED_ERR,
         XMLDOMException.UNSUPPORTED_OPERATION, 
         (new XMLDocument()).getXMLError());
    }
    // Reached only when the low two bits are neither 1 nor 2.
    return null;
  }

  /**
   * Creates an XMLDocument with the given document element.
   * @param namespaceURI specifies the namespace URI for the document
   * element to create, or null.
   * @param qualifiedName the qualified name of the document element to create
   * @param doctype if not null, the type of document to create. It must
   * have been created by this implementation.
   * @return A new Document Object with document element specified.
   */ 
  public Document createDocument(String namespaceURI, 
                                 String qualifiedName,
                                 DocumentType doctype)  throws DOMException
  {
    XMLDocument doc;
    DTD dtd;

    // A connection set through setAttribute makes a connection-backed document, and the doctype
    // argument is then ignored.
    if (conn == null)
    {
      doc = new XMLDocument();
      if (scalable)
        doc.setScalable("oracle.xdo11g.parser.XMLDocument.UPDATEABLE");
      if (doctype != null)
      {
        dtd = (DTD)doctype;
        // A doctype from another implementation lacks flag 131072 and is rejected with
        // WRONG_DOCUMENT_ERR.
        if (!dtd.isNodeFlag(131072))
        {
          throw new XMLDOMException(XMLDOMException.WRONG_DOCUMENT_ERR,
                                XMLDOMException.DOCUMENT_MISMATCH, 
                                  doc.getXMLError());
        }
        // The DTD is bound to the new document before it is appended as a child.
        dtd.setDocument(doc);
        doc.appendChild(dtd);
      }
    }
    else  
      doc = new XMLDocument(conn, 0L);

    if (qualifiedName != null)
    {
      // A null namespace becomes "" so validateQualifiedName and createElementNS receive a string.
      if (namespaceURI == null)
        namespaceURI = "";
      XMLUtil.validateQualifiedName(namespaceURI, qualifiedName);
      doc.appendChild(doc.createElementNS(namespaceURI, qualifiedName));
    }
    else if (namespaceURI != null)
    {
      // A namespace with no qualified name cannot form a document element, so it raises
      // NAMESPACE_ERR.
      throw new XMLDOMException(XMLDOMException.NAMESPACE_ERR,
                                XMLDOMException.INVALID_NAMESPACE, 
                                XMLDocument.defErr, namespaceURI, "");
    }
    return doc;
  }

  private static String XML_DTD = "http://www.w3.org/TR/REC-xml";
  private static String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

  /**
   * Create an XMLDocument that uses scalable feature.
   */
  public Document createDocument(final InfosetReader reader)  
    throws DOMException
  {
    // A reader that cannot seek is refused outright; a null reader gives a plain document.
    if (reader != null && !reader.isSeekSupported())
      throw new IllegalArgumentException();
    XMLDocument doc = new XMLDocument();
    if (scalable)
      doc.setScalable(accessMode);
    if (reader != null)
      doc.setInfosetReader(reader);
    return doc;
  }

  // DOM L3 specification related methods

  public void setFeature(String feature) 
    throws DOMException
  {
    // Only the AutoEvents name is acted on; other names are ignored, and a null feature throws
    // NullPointerException.
    if (feature.intern() == "oracle.xdo11g.AutoEvents")
      flags |= 0x10000;
  }
            
  public Object getFeature(String feature, 
                           String version)
  {
    // Unlike hasFeature, "mutationevents" is not listed here, so it always yields null, and the
    // client/thick mode is not checked.
    if (!feature.equalsIgnoreCase("xml") &&
        !feature.equalsIgnoreCase("core") &&
        !feature.equalsIgnoreCase("traversal") && 
        !feature.equalsIgnoreCase("range") && 
        !feature.equalsIgnoreCase("events") && 
        !feature.equalsIgnoreCase("ls") &&
        !feature.equalsIgnoreCase("ls-async"))
      return null;

    if (version == null || version.equals(""))
      return this;

    if (feature.equalsIgnoreCase("xml") &&
        version.equals("1.0"))
      return this;
                  
    if (feature.equalsIgnoreCase("ls") && 
        version.equals("3.0"))
      return this;
                  
    if (feature.equalsIgnoreCase("ls-async") && 
        version.equals("3.0"))
      return this;
                  
    if (feature.equalsIgnoreCase("traversal") && 
        version.equals("2.0"))
      return this;
                  
    if (feature.equalsIgnoreCase("range") && 
        version.equals("2.0"))
      return this;
                  
    if (feature.equalsIgnoreCase("events") && 
        version.equals("2.0"))
      return this;
                  
    if (feature.equalsIgnoreCase("core") && 
       (version.equals("1.0") ||
        version.equals("2.0") ||
        version.equals("3.0")))
      return this;

    return null;
  }

  public LSParser createLSParser(short mode,
                                 String schemaType)
    throws DOMException
  {
    switch (flags & 3)
    {
    case 1:
      if (mode != DOMImplementationLS.MODE_ASYNCHRONOUS &&
          mode != DOMImplementationLS.MODE_SYNCHRONOUS)
        throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
           XMLDOMException.INVALID_VALUE, XMLDocument.defErr, 
           "mode", Short.toString(mode));

      // A null schema type is allowed; otherwise only the DTD or XML Schema URI strings are
      // accepted.
      if (schemaType != null &&
          !schemaType.equals(XML_DTD) &&
          !schemaType.equals(XML_SCHEMA))
        throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
           XMLDOMException.INVALID_VALUE, XMLDocument.defErr, 
           "schema type", schemaType);

      return new XMLLSParser(mode, schemaType);

    case 2:
      throw new XMLDOMException
        (XMLDOMException.NOT_SUPPORTED_ERR,
         XMLDOMException.UNSUPPORTED_OPERATION, 
         (new XMLDocument()).getXMLError());
    }
    return null;
  }

  public LSSerializer createLSSerializer()
  {
    switch (flags & 3)
    {
    case 1:
      return new XMLLSSerializer();

    case 2:
      throw new XMLDOMException
        (XMLDOMException.NOT_SUPPORTED_ERR,
         XMLDOMException.UNSUPPORTED_OPERATION, 
         (new XMLDocument()).getXMLError());
    }
    return null;
  }
   
  public LSInput createLSInput()
  {
    switch (flags & 3)
    {
    case 1:
      return new XMLLSInput();

    case 2:
      throw new XMLDOMException
        (XMLDOMException.NOT_SUPPORTED_ERR,
         XMLDOMException.UNSUPPORTED_OPERATION, 
         (new XMLDocument()).getXMLError());
    }
    return null;
  }
  
  public LSOutput createLSOutput()
  {
    switch (flags & 3)
    {
    case 1:
      return new XMLLSOutput();

    case 2:
      throw new XMLDOMException
        (XMLDOMException.NOT_SUPPORTED_ERR,
         XMLDOMException.UNSUPPORTED_OPERATION, 
         (new XMLDocument()).getXMLError());
    }
    return null;
  }
  
  public void setAttribute(String name, 
                           Object attr) 
    throws IllegalArgumentException
  {
    String intname = name.intern();

    // Keys are matched by identity after intern; a value of the wrong type falls through to the
    // final IllegalArgumentException.
    if (intname == "oracle.xdo11g.parser.XMLDocument.Connection" &&
        attr instanceof Connection)
      conn = (Connection)attr;
    else if (intname == "oracle.xdo11g.parser.XMLDocument.Kind" &&
        attr instanceof String)
    {
      if (!attr.equals("oracle.xdo11g.parser.XMLDocument.THICK") &&
          !attr.equals("oracle.xdo11g.parser.XMLDocument.THIN"))
        throw new IllegalArgumentException();
      kind = (String)attr;
      // Switching to thick clears bit 1 and sets bit 2; choosing thin leaves the flags as they
      // are, so thick cannot be undone here.
      if (attr.equals("oracle.xdo11g.parser.XMLDocument.THICK"))
      {
        flags &= ~1;
        flags |= 2;
      }
    }
    else if (intname == "oracle.xdo11g.parser.XMLDocument.ACCESS_MODE" &&
             attr instanceof String)
    {    
      if (!attr.equals("oracle.xdo11g.parser.XMLDocument.UPDATEABLE") &&
          !attr.equals("oracle.xdo11g.parser.XMLDocument.READ_ONLY") &&
          !attr.equals("oracle.xdo11g.parser.XMLDocument.STREAM_READ") &&
          !attr.equals("oracle.xdo11g.parser.XMLDocument.FORWARD_READ"))
        throw new IllegalArgumentException();
      accessMode = (String)attr;
    }
    else if (intname == "oracle.xdo11g.parser.XMLDocument.SCALABLE_DOM" &&
             attr instanceof Boolean)
      scalable = (Boolean)attr;
    else
      throw new IllegalArgumentException();
  }
}
