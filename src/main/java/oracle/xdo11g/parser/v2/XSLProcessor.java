package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.util.Locale;

import javax.xml.transform.TransformerException;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;

/**
 * The XSLProcessor class implements XSL processing.
 * The processor uses the XSL Stylesheet object as 
 * the transformer that converts the XML input into an output XML document. 
 * The result of a transformation can be:
 * <ul>
 *      <li> Sent to an OutputStream or PrintWriter;</li>  
 *      <li> Returned as a document fragment;</li>
 *      <li> Emitted as SAX events to an XMLDocumentHandler or a ContentHandler.</li>
 * </ul>
 * All work is delegated to the underlying oracle.xdo11g.xslt.XSLProcessor.
 */
public class XSLProcessor
{
  /**
   * Every method forwards to this one instance. The setters configure it, not any XSLStylesheet
   * passed to processXSL.
   */
  oracle.xdo11g.xslt.XSLProcessor xslp = new oracle.xdo11g.xslt.XSLProcessor();
  /**
   * Serializes a processed XML document to a {@link org.xml.sax.ContentHandler ContentHandler}.
   * @param style - XSL stylesheet		
   * @param doc - XML document to process
   * @param out - ContentHandler 
   * @throws XSLException if the stylesheet cannot be executed
   */
  public void processXSL(XSLStylesheet style, 
                            XMLDocument doc, ContentHandler out) 
                                throws XSLException
  {
    // Only the wrapped xss of the stylesheet is handed on. A null style therefore throws
    // NullPointerException before any work starts, and the same holds for every processXSL
    // overload.
    xslp.processXSL(style.xss,doc,out);
  }

  /**
   * Serializes a processed XML document to an {@link XMLDocumentHandler XMLDocumentHandler}.
   * @param style - XSL stylesheet		
   * @param doc - XML document to process
   * @param out - XMLDocumentHandler 
   * @throws XSLException if the stylesheet cannot be executed
   */
  public void processXSL(XSLStylesheet style, 
                            XMLDocument doc, XMLDocumentHandler out) 
                                throws XSLException
  {
    xslp.processXSL(style.xss,doc,out);
  }

  /**
   * Serializes a processed XML document to an {@link java.io.OutputStream OutputStream}.
   * @param style - XSL stylesheet		
   * @param doc - XML document to process
   * @param out - OutputStream 
   * @throws XSLException if the stylesheet cannot be executed		
   * @throws IOException if an I/O error occurs
   */
  public void processXSL(XSLStylesheet style, 
                            XMLDocument doc, OutputStream out)
                              throws XSLException,IOException
  {
    xslp.processXSL(style.xss,doc,out);
   
  }

  /**
   * Serializes a processed XML document to a {@link java.io.PrintWriter PrintWriter}.
   * @param style - XSL stylesheet		
   * @param doc - XML document to process
   * @param out - PrintWriter 
   * @throws XSLException if the stylesheet cannot be executed		
   * @throws IOException if an I/O error occurs
   */
  public void processXSL(XSLStylesheet style, 
                            XMLDocument doc, PrintWriter out)
                              throws XSLException,IOException
  {
    xslp.processXSL(style.xss,doc,out);
  }

  /**
   * Processes an XML document and returns the result as a fragment.
   * @param style - XSL stylesheet		
   * @param doc - XML document to process
   * @return XMLDocumentFragment 
   * @throws XSLException if the stylesheet cannot be executed		
   */
  public XMLDocumentFragment processXSL(XSLStylesheet style, 
                                            XMLDocument doc)  
                                               throws XSLException
  {
    return xslp.processXSL(style.xss,doc);
  }

 /**
   * Serializes a processed XML element to a {@link org.xml.sax.ContentHandler ContentHandler}.
   * @param style - XSL stylesheet		
   * @param elem - XML element to process
   * @param out - ContentHandler 
   * @throws XSLException if the stylesheet cannot be executed
   */
  public void processXSL(XSLStylesheet style,
                            XMLElement elem, ContentHandler out) 
                               throws XSLException
  {
    xslp.processXSL(style.xss,elem,out);
  }


  /**
   * Serializes a processed XML element to an {@link XMLDocumentHandler XMLDocumentHandler}.
   * @param style - XSL stylesheet		
   * @param elem - XML element to process
   * @param out - XMLDocumentHandler 
   * @throws XSLException if the stylesheet cannot be executed
   */
  public void processXSL(XSLStylesheet style,
                            XMLElement elem, XMLDocumentHandler out) 
                               throws XSLException
  {
    xslp.processXSL(style.xss,elem,out);
  }

  /**
   * Serializes a processed XML element to an {@link java.io.OutputStream OutputStream}.
   * @param style - XSL stylesheet		
   * @param elem - XML element to process
   * @param out - OutputStream 
   * @throws XSLException if the stylesheet cannot be executed
   * @throws IOException if an I/O error occurs
   */
  public void processXSL(XSLStylesheet style, 
                            XMLElement elem, OutputStream out)
                               throws XSLException, IOException
  {
    xslp.processXSL(style.xss,elem,out);
  }


  /**
   * Serializes a processed XML element to a {@link java.io.PrintWriter PrintWriter}.
   * @param style - XSL stylesheet		
   * @param elem - XML element to process
   * @param out - PrintWriter 
   * @throws XSLException if the stylesheet cannot be executed
   * @throws IOException if an I/O error occurs
   */
  public void processXSL(XSLStylesheet style, 
                            XMLElement elem, PrintWriter out)
                               throws XSLException, IOException
  {
    xslp.processXSL(style.xss,elem,out);
  }


  /**
   * Processes an XML element and returns the result as a fragment.
   * @param style - XSL stylesheet		
   * @param elem - XML element to process
   * @return XMLDocumentFragment 
   * @throws XSLException if the stylesheet cannot be executed
   */
  public XMLDocumentFragment processXSL(XSLStylesheet style, 
                                            XMLElement elem)
                                               throws XSLException
  {
    return xslp.processXSL(style.xss,elem);
  }

  /**
   * Processes an XML document fragment using SAX events.
   * @param style - XSL stylesheet		
   * @param frag - XML fragment
   * @param out - XMLDocumentHandler 
   * @throws XSLException if the stylesheet cannot be executed
   */
  public void processXSL(XSLStylesheet style, 
                            XMLDocumentFragment frag, 
                                XMLDocumentHandler out) 
                                    throws XSLException
  {
    xslp.processXSL(style.xss,frag,out);
  }
  
  /**
   * Serializes a processed XML document fragment to an OutputStream.
   * @param style - XSL stylesheet		
   * @param frag - XML document fragment to process
   * @param out - OutputStream object
   * @throws XSLException if the stylesheet cannot be executed		
   * @throws IOException if an I/O error occurs
   */
  public void processXSL(XSLStylesheet style, 
                            XMLDocumentFragment frag, OutputStream out) 
                                throws XSLException,IOException
  {
    this.xslp.processXSL(style.xss,frag,out);
  }

  /**
   * Serializes a processed XML document fragment to a PrintWriter.
   * @param style - XSL stylesheet		
   * @param frag - XML document fragment to process
   * @param out - PrintWriter object
   * @throws XSLException if the stylesheet cannot be executed		
   * @throws IOException if an I/O error occurs
   */
  public void processXSL(XSLStylesheet style, 
                            XMLDocumentFragment frag, PrintWriter out) 
                                throws XSLException,IOException
  {
    xslp.processXSL(style.xss,frag,out);
  }

/**
   * Processes an XML document fragment without serializing it to an output stream.
   * @param style - XSL stylesheet		
   * @param frag - XML document fragment to process
   * @return XMLDocumentFragment object
   * @throws XSLException if the stylesheet cannot be executed		
   */
  public XMLDocumentFragment processXSL(XSLStylesheet style, 
                                            XMLDocumentFragment frag) 
                                                throws XSLException
  {
    return xslp.processXSL(style.xss,frag);
  }

  /**
   * Processes an XML document read from an InputStream without serializing it 
   * to an output stream.
   * @param style - XSL stylesheet		
   * @param input - InputStream object
   * @param base - URL of the document
   * @return XMLDocumentFragment object
   * @throws XSLException if the stylesheet cannot be executed		
   */
  public XMLDocumentFragment processXSL(XSLStylesheet style,
                                            InputStream input, URL base) 
                                                throws XSLException
  {
    // The base URL accompanies the stream because a stream carries no location of its own.
    return xslp.processXSL(style.xss,input,base);
  }

  /**
   * Processes a URL-loaded XML document without serializing it 
   * into an output stream.  
   * @param style - XSL stylesheet		
   * @param xmlurl - the URL of the XML document
   * @param xsurl - the base URL of the document
   * @return XMLDocumentFragment object
   * @throws XSLException if the stylesheet cannot be executed		
   */
  public XMLDocumentFragment processXSL(XSLStylesheet style,
                                            URL xmlurl,
                                                URL xsurl) 
                                                    throws XSLException
  {
    // The second URL is passed through unchanged as the base URL of the document.
    return xslp.processXSL(style.xss,xmlurl,xsurl);
  }

  /**
   * Processes an XML document read from a Reader without serializing it 
   * into an output stream.  
   * @param style - XSL stylesheet		
   * @param reader - Reader object
   * @param base - URL of the document
   * @return XMLDocumentFragment object
   * @throws XSLException if the stylesheet cannot be executed		
   */
  public XMLDocumentFragment processXSL(XSLStylesheet style,
                                            Reader reader, URL base) 
                                                throws XSLException
  {
    return xslp.processXSL(style.xss,reader,base);
  }

  /**
   * Creates a new XSLStylesheet from the document.
   * @param doc - XML document for the stylesheet
   * @return XSLStylesheet object
   * @throws XSLException if the stylesheet cannot be created		
   */
  public XSLStylesheet newXSLStylesheet(
                          XMLDocument doc)
                            throws XSLException
  {
    // The returned wrapper holds the very stylesheet object the processor created, through the
    // package-private constructor.
    return new XSLStylesheet(xslp.newXSLStylesheet(doc));
  }

  /**
   * Creates a new XSLStylesheet from the stream.
   * @param doc - InputStream for the XML document
   * @return XSLStylesheet
   * @throws XSLException if the stylesheet cannot be created		
   */
  public XSLStylesheet newXSLStylesheet(
                          InputStream doc)
                              throws XSLException
  {
    return new XSLStylesheet(xslp.newXSLStylesheet(doc));
  }

  /**
   * Creates a new XSLStylesheet from the URL.
   * @param doc - URL for the XML document
   * @return XSLStylesheet object
   * @throws XSLException if the stylesheet cannot be created		
   */
  public XSLStylesheet newXSLStylesheet(
                                  URL doc)
                                       throws XSLException
  {
    return new   XSLStylesheet(xslp.newXSLStylesheet(doc));
  }

  /**
   * Builds a stylesheet from a Reader, the same way as the other overloads.
   */
  public XSLStylesheet newXSLStylesheet(
                                  Reader doc)
                                      throws XSLException
  {
    return new XSLStylesheet(xslp.newXSLStylesheet(doc));
  }

  /**
   * Sets a transformation attribute.
   * @param name - attribute name
   * @param value - attribute value
   * @exception IllegalArgumentException if the attribute cannot be set
   */
  public void setAttribute(String name, Object value) 
                             throws IllegalArgumentException
  {
    xslp.setAttribute(name, value);
  }

  /**
   * Sets the OutputStream that is used to write error messages.
   * @param stream - OutputStream object
   * @throws IOException if an I/O error occurs
   */
  public final void setErrorStream
    (OutputStream stream) throws IOException
  {
    xslp.setErrorStream(stream);
  }

  /**
   * Sets the locale of the processor.
   * @param locale - a <CODE>java.util.Locale</CODE> object
   * @see java.util.Locale
   */
  public void setLocale(Locale locale)
  {
    xslp.setLocale(locale);
  }

  /**
   * Sets the locale for formatting decimals
   * @param locale - a <CODE>java.util.Locale</CODE> object
   * @see java.util.Locale
   */
  public void setDecimalFormatLocale(Locale locale)
  {
    xslp.setDecimalFormatLocale(locale);
  }

  /**
   * Shows or masks warnings during XSL transformation.
   * @param show - boolean <CODE>true</CODE> to show.
   */
  public final void showWarnings(boolean show)
  {
    xslp.showWarnings(show);
  }

  /**
   * Enables or disables 2029 compatibility mode.
   * @param enable - boolean <CODE>true</CODE> to enable.
   */
  public void set2029Compatibility(boolean enable)
  {
    xslp.set2029Compatibility(enable);
  }

  /**
   * Sets a URL to translate any incomplete URL used to reference a document.
   * @param url - URL object
   */
  public void setBaseURL(URL url)
  {
    xslp.setBaseURL(url);
  }

  /**
   * Sets an EntityResolver object for resolving external 
   * XML Entities at parse-time
   * @param resolver - EntityResolver
   * @see org.xml.sax.EntityResolver
   */
  public void setEntityResolver(EntityResolver resolver)
  {
    xslp.setEntityResolver(resolver);
  }

  /**
   * Sets the value of a parameter to be used in a transformation.
   * @param namespace - namespace for the parameter
   * @param name - parameter name
   * @param value - parameter value
   * @throws XSLException if the parameter cannot be set		
   */
  public void setParam(String namespace, String name, Object value)
                           throws XSLException
  {
    // These parameters are set on the processor and keyed by namespace and name.
    // XSLStylesheet.setParam sets its own parameters on the stylesheet, keyed by name only.
    xslp.setParam(namespace, name, value);
  }

  /**
   * Returns the current value of the given parameter 
   * in a transformation.
   * @param namespace - parameter namespace
   * @param name - parameter name
   * @return Object parameter 
   * @throws XSLException if the parameter cannot be read		
   * @see #setParam
   */
  public Object getParam(String namespace, String name)
                           throws XSLException
  {
    return xslp.getParam(namespace, name);
  }

  /**
   * Removes the value of a parameter that has been set for 
   * a transformation.
   * @param namespace - parameter namespace
   * @param name - parameter name
   * @throws XSLException if the parameter cannot be removed		
   * @see #setParam
   */
  public void removeParam(String namespace, String name)
                            throws XSLException
  {
    xslp.removeParam(namespace, name);
  }

  /**
   * Removes the values of all parameters that have been set for
   * a transformation.
   * @throws XSLException if the parameters cannot be reset		
   */
  public void resetParams()
                      throws XSLException
  {
    xslp.resetParams();
  }

  /**
   * Sets the default output encoding.
   * @param encoding - default encoding
   */
  public void setOutputEncoding(String encoding)
  {
    xslp.setOutputEncoding(encoding);
  }

  public void setXSLTVersion(XSLTVersion version)
  {
    // A null version throws NullPointerException here, before the underlying processor is called.
    xslp.setXSLTVersion(version.version);
  }

  /**
   * Lookup by name alone, with no namespace. It throws transformer and I/O exceptions, not
   * XSLException.
   */
  public Object getParam(String name) throws TransformerException, IOException
  {
    return xslp.getParam(name);
  }

  /**
   * The version field and the int constructor are package-private. Outside code can use only
   * XSLT10, XSLT20 or the public constructor.
   */
  public final static class XSLTVersion 
  {
    int version;
    public XSLTVersion()
    {
      // The public constructor always yields code 10, the same code as XSLT10 but a different
      // instance. Compare by code, not identity.
      this(10);
    }
    XSLTVersion(int version)
    {
      this.version = version;
    }
  };

  /**
   * The codes 10 and 20 are passed unchanged to the underlying processor by setXSLTVersion.
   */
  public static final XSLTVersion XSLT10 = new XSLTVersion(10);
  public static final XSLTVersion XSLT20 = new XSLTVersion(20);
}
