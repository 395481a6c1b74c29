/*
 * Entry point for XSLT transforms. It builds stylesheets from a DOM, stream, URL or reader through
 * xslBuilder, and runs them against documents, elements or fragments, writing to a ContentHandler,
 * XMLDocumentHandler, OutputStream, PrintWriter or a new fragment. Every transform overload ends
 * in processXSL(stylesheet, XMLElement, ContentHandler). That method calls init, attaches the
 * event handler to the shared XSLTContext, executes the stylesheet with or without the debugger,
 * and cleans up in finally. The overloads that take a raw source first parse it into docBuilder.
 * Parse and build failures go through reportException, which records them in the shared XMLError
 * and throws. The context, parser, builders and error object are kept on the instance and reused
 * by every call.
 */
package oracle.xdo11g.xslt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import oracle.xdo11g.jaxp.JXUtil;
import oracle.xdo11g.jdwp.XSLDebugProp;
import oracle.xdo11g.jdwp.XSLJDWPDebugger;
import oracle.xdo11g.jdwp.XSLJDWPUtil;
import oracle.xdo11g.parser.v2.DocumentBuilder;
import oracle.xdo11g.parser.v2.SAXParser;
import oracle.xdo11g.parser.v2.XMLContentHandler;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLDocumentFragment;
import oracle.xdo11g.parser.v2.XMLDocumentHandler;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLError;
import oracle.xdo11g.parser.v2.XMLParseException;
import oracle.xdo11g.parser.v2.XMLParser;
import oracle.xdo11g.scalable.PageManager;
import oracle.xdo11g.util.NSNameImpl;
import oracle.xdo11g.util.XMLUtil;
import oracle.xdo11g.xpath.XPathException;
import oracle.xdo11g.xqxp.XQException;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class XSLProcessor implements XSLConstants {
   /**
    * Source-parsing overloads put the parser back to this URL after they parse with their own
    * base.
    */
   URL baseURL;

   /**
    * Parses both stylesheets and source documents; its content handler is switched to xslBuilder
    * or docBuilder by each call.
    */
   SAXParser parser;

   XSLBuilder xslBuilder;

   DocumentBuilder docBuilder;

   /**
    * Passed to eventHandler together with the content handler; overloads set it before delegating,
    * and the finally block restores sLexHandler.
    */
   LexicalHandler lexHandler;

   XSLEventHandler eventHandler;

   XSLTContext context;

   /**
    * Keys are NSNameImpl values built from an empty prefix, the name and the URI; the table stays
    * null until the first setParam.
    */
   Hashtable params;

   /**
    * Created by init on first use; later calls to init only reset it.
    */
   XMLError err;
   OutputStream errOut;
   boolean warnings;

   Locale errLocale;

   /**
    * Created on first use; debug() chooses between execute and executeDebug and decides whether a
    * debugger is started.
    */
   XSLDebugProp debugProp;

   public XSLProcessor() {
      context = new XSLTContext();
      parser = new SAXParser();
      xslBuilder = new XSLBuilder();
      docBuilder = new DocumentBuilder();
      eventHandler =  new XSLEventHandler();
      lexHandler =sLexHandler;
   }


   public void processXSL(XSLStylesheet stylesheet,
                          XMLDocument doc,
                          ContentHandler c) throws XSLException {
      processXSL(stylesheet, (XMLElement) doc, c);
   }



   public void processXSL(XSLStylesheet stylesheet,
                          XMLDocument doc,
                          XMLDocumentHandler h) throws XSLException {
      // The wrapper supplies both content and lexical events, so it also serves as the lexical
      // handler.
      XMLContentHandler c = new XMLContentHandler(h);
      lexHandler = (LexicalHandler)c;
      processXSL(stylesheet, doc, (ContentHandler) c);
   }


   public void processXSL(XSLStylesheet stylesheet, XMLDocument doc,
      OutputStream out) throws XSLException,IOException {
      XSLSAXPrintDriver sax = getPrintHandler(stylesheet, out);
      lexHandler = sax;
      processXSL(stylesheet, doc, (ContentHandler) sax);
      // The print driver may hold buffered output, so it is flushed once the transform returns.
      sax.flush();
   }


   public void processXSL(XSLStylesheet stylesheet, XMLDocument doc,
      PrintWriter w) throws XSLException,IOException {
      XSLSAXPrintDriver sax = getPrintHandler(stylesheet, w);
      lexHandler = sax;
      processXSL(stylesheet, doc, sax);
      sax.flush();
   }


   public XMLDocumentFragment processXSL(XSLStylesheet stylesheet,
                                         XMLDocument doc) throws XSLException {
      XSLDocumentBuilder builder=null;


     // For the THICK kind the result fragment is built using the connection set through
     // setAttribute.
     if ("oracle.xdo11g.parser.XMLDocument.THICK".equals(domKind)){
       builder = new XSLDocumentBuilder(domConn);
     }
     else{
       builder = new XSLDocumentBuilder();
     }


     Object df = null;
     lexHandler = builder;
     processXSL(stylesheet, doc, (ContentHandler)builder);
     return builder.getResultFragment();
   }


   public void processXSL(XSLStylesheet stylesheet,
                          XMLElement e,
                          ContentHandler c) throws XSLException  {
     // When debug properties are present, a debugger is configured from them and started before
     // the transform begins.
     if(debugProp == null)
     {
       debugProp = new XSLDebugProp();
     }
      if(debugProp.debug())
       {
         XSLJDWPUtil.printForTest("Debug properties set");
         XSLJDWPDebugger debuggr = new XSLJDWPDebugger(stylesheet);
         debuggr.setTransportType(debugProp.getTransport());
         debuggr.setServer(debugProp.getServer());
         debuggr.setHostName(debugProp.getHostname());
         debuggr.setPort(debugProp.getPort());
         debuggr.setSuspend(debugProp.getSuspend());
         stylesheet.setSuspendFlag(debugProp.getSuspend());
         debuggr.setErrorStream(this.errOut);
         stylesheet.setJDWPDebugger(debuggr);
         debuggr.run();
       }
       try{

     init();

     // A handler that is itself lexical replaces whatever lexical handler the calling overload
     // set.
     if (c instanceof LexicalHandler) {
        lexHandler = (LexicalHandler) c;
     }

     eventHandler.reset(c, lexHandler, context);


     // startDocument and endDocument are sent only when reportDocEvents allows it for the handler.
     if (XMLUtil.reportDocEvents(eventHandler, XMLParser.getReportedCHClasses()))
      {
       eventHandler.startDocument();
      }

     if (e instanceof XMLDocument)
      {
       // For a document with flag 2048, flag 2097152 is also set unless the stylesheet uses the
       // preceding axis; after execution its infoset reader is closed.
       if (e.isNodeFlag(2048) && !stylesheet.precedingAxis) {
          e.setNodeFlag(2097152);
       }
       // A document is its own source root; for an element, its source root and owner document are
       // registered instead.
       context.addSourceContext(e, (XMLDocument) e);
      }
     else
      context.addSourceContext(e.getSrcRoot(), (XMLDocument) e.getOwnerDocument() );
     context.setEventHandler(eventHandler);
     // The given node starts as the only context item, so both size and position are 1.
     context.setContextSize(1);
     context.setContextPosition(1);
     context.setContextNode(e);
     context.setStyleSheet(stylesheet);
     context.setIsJAXP(isJAXP);

     // Four paths: with or without params, each with or without debugging; the debug paths also
     // give c to the context for the debugger.
     if (params != null) {
           if(!debugProp.debug())
            {
             stylesheet.execute(context, params);
            }
           else
            {
             context.setDebugMode(true);
             context.setJDWPContentHandler(c);
             stylesheet.executeDebug(context, params,c);
            }
          }
        else {
           if(!debugProp.debug())
            {
             stylesheet.execute(context);
            }
           else
            {
             context.setDebugMode(true);
             context.setJDWPContentHandler(c);
             stylesheet.executeDebug(context,c);
            }
          }

       if(e instanceof XMLDocument) {
          if(e.isNodeFlag(2048))
             ((XMLDocument)e).getInfosetReader().close();
       }

     if (XMLUtil.reportDocEvents(eventHandler, XMLParser.getReportedCHClasses()))
      {
       eventHandler.endDocument();
      }
    }
    catch (XSLException xe)
     {
         // A terminate request ends the transform without an error, and the finally block still
         // flushes the events produced so far.
         if (xe.getMessage().equals("TERMINATE PROCESSING"))
         {
             return;
         }
         else
         {
             throw xe;
         }
     }
 catch (XQException xq)
 {
    // Inside an XQException a terminate request is rethrown as an XSLException. Other errors are
    // mapped from their code to an XPath message, or to message 23002 when there is no mapping.
    Exception oe = xq.getException();
    if ( oe !=null && oe instanceof XSLException ) 
    {
        XSLException xe = (XSLException)oe;
        if (xe.getMessage().equals("TERMINATE PROCESSING"))
        {
            throw (XSLException)oe;    
        }
    }
   
    String msg=null;
    String errId = XMLError.getXPathErrorID(xq.getErrorCode());
    if ( errId != null ) 
    {
        msg = err.getMessage0(Integer.parseInt(errId));
    }
    else
    {
        msg = err.getMessage0(23002);
    } 
    
    throw new XSLException(msg);
    
 }
    finally
     {
      // Runs on success and on failure: it clears the context, sends pending events to the
      // handler, detaches both handlers and restores the default lexical handler.
      context.reset();
      eventHandler.flushEvents();
      eventHandler.reset(null, null, context);
      lexHandler =sLexHandler;
     }

   }


   public void processXSL(XSLStylesheet stylesheet,
                          XMLElement e,
                          XMLDocumentHandler h) throws XSLException{
      XMLContentHandler c = new XMLContentHandler(h);
      lexHandler = (LexicalHandler)c;
      processXSL(stylesheet, e, (ContentHandler) c);
   }


   public void processXSL(XSLStylesheet stylesheet, XMLElement e,
      OutputStream out) throws XSLException, IOException {
      XSLSAXPrintDriver sax = getPrintHandler(stylesheet, out);
      lexHandler = sax;
      processXSL(stylesheet, e, (ContentHandler) sax);
      sax.flush();

   }


   public void processXSL(XSLStylesheet stylesheet, XMLElement e,
      PrintWriter w) throws XSLException,IOException {
      XSLSAXPrintDriver sax = getPrintHandler(stylesheet, w);
      lexHandler = sax;
      processXSL(stylesheet, e, (ContentHandler) sax);
      sax.flush();
   }


    public XMLDocumentFragment processXSL(XSLStylesheet stylesheet,
                                         XMLElement e) throws XSLException {
     XSLDocumentBuilder builder=null;

     if ("oracle.xdo11g.parser.XMLDocument.THICK".equals(domKind)){
       builder = new XSLDocumentBuilder(domConn);
     }
     else{
       builder = new XSLDocumentBuilder();
     }

     Object df = null;
     lexHandler = builder;
     processXSL(stylesheet, e, (ContentHandler)builder);
     return builder.getResultFragment();
   }

   public void processXSL(XSLStylesheet stylesheet, XMLDocumentFragment e,
      XMLDocumentHandler c) throws XSLException {
      // Fragments are processed by the XMLElement overloads.
      processXSL(stylesheet, (XMLElement)e, c);
   }

   public void processXSL(XSLStylesheet stylesheet, XMLDocumentFragment e,
      OutputStream out) throws XSLException,IOException {
      processXSL(stylesheet, (XMLElement)e, out);
   }

   public void processXSL(XSLStylesheet stylesheet, XMLDocumentFragment e,
      PrintWriter w) throws XSLException,IOException {
      processXSL(stylesheet, (XMLElement)e, w);
   }

   public XMLDocumentFragment processXSL(XSLStylesheet stylesheet,
                                         XMLDocumentFragment e)
                                         throws XSLException {
      return processXSL(stylesheet, (XMLElement)e);
   }

   /**
    * Parses the stream into docBuilder, then transforms the result. The parser's base URL is set
    * to base only for this parse and reset to baseURL even if parsing fails.
    */
   public XMLDocumentFragment processXSL(XSLStylesheet stylesheet, InputStream
      doc, URL base) throws XSLException {
      try
       {
        init();
       // Debug properties are read again for each parse, and they decide docBuilder's debug mode.
       debugProp = new XSLDebugProp();
       docBuilder.setDebugMode(debugProp.debug());
       parser.setContentHandler(docBuilder);
       parser.setBaseURL(base);
        parser.parse(doc);
       }
      catch (Exception e)
       {
        // reportException always throws, so the transform below runs only after a successful
        // parse.
        reportException(e, 1005);
       }
      finally
       {
        parser.setBaseURL(baseURL);
       }


      return processXSL(stylesheet, docBuilder.getDocument());
   }


   public XMLDocumentFragment processXSL(XSLStylesheet stylesheet, URL xmlURL,
      URL base) throws XSLException {
      try
       {
        init();
       debugProp = new XSLDebugProp();

       docBuilder.setDebugMode(debugProp.debug());
       parser.setContentHandler(docBuilder);
       parser.setBaseURL(base);
        parser.parse(xmlURL);
       }
      catch (Exception e)
       {
        reportException(e, 1006);
       }
      finally
       {
        parser.setBaseURL(baseURL);
       }
      return processXSL(stylesheet, docBuilder.getDocument());
   }


   public XMLDocumentFragment processXSL(XSLStylesheet stylesheet, Reader doc,
      URL base) throws XSLException {
      try
       {
        init();
       debugProp = new XSLDebugProp();
       docBuilder.setDebugMode(debugProp.debug());
       parser.setContentHandler(docBuilder);
       parser.setBaseURL(base);
        parser.parse(doc);
       }
      catch (Exception e)
       {
        reportException(e, 1007);
       }
      finally
       {
        parser.setBaseURL(baseURL);
       }
      return processXSL(stylesheet, docBuilder.getDocument());
   }


   /**
    * Builds a stylesheet from an existing DOM by replaying its SAX events into xslBuilder, then
    * attaches that document.
    */
   public XSLStylesheet newXSLStylesheet(XMLDocument xslDoc) throws XSLException {
      try
       {
        init();
        xslDoc.reportSAXEvents(xslBuilder);
       }
      catch (Exception e)
       {
        reportException(e, 1900);
       }

      XSLStylesheet stylesheet = xslBuilder.getStylesheet();
      stylesheet.setDocument(xslDoc);
      return stylesheet;
   }


   public XSLStylesheet newXSLStylesheet(InputStream xsl) throws XSLException {
      try
       {
        init();
        parser.setContentHandler(xslBuilder);
        parser.parse(xsl);
       }
      catch (Exception e)
       {
        reportException(e, 1000);
       }
      return xslBuilder.getStylesheet();
   }


   public XSLStylesheet newXSLStylesheet(URL xsl) throws XSLException {
      try
       {
        init();
        // setBaseURL stores the stylesheet URL as baseURL, so later source parses are reset to it
        // as well.
        setBaseURL(xsl);
        parser.setContentHandler(xslBuilder);
        parser.parse(xsl);
       }
      catch (Exception e)
       {
        reportException(e, 1000);
       }
      return xslBuilder.getStylesheet();
   }


   public XSLStylesheet newXSLStylesheet(Reader xsl) throws XSLException {
      try
       {
        init();
        parser.setContentHandler(xslBuilder);
        parser.parse(xsl);
       }
      catch (Exception e)
       {
        reportException(e, 1000);
       }
      return xslBuilder.getStylesheet();
   }


    /**
     * The name is interned and compared by identity with the known keys. An unknown name or a
     * value of the wrong type throws IllegalArgumentException, and the document kind accepts only
     * THICK or THIN.
     */
    public void setAttribute(String name, Object value)
      throws IllegalArgumentException
    {
        String ref = name.intern();
       if (ref == "http://javax.xml.XMLConstants/feature/secure-processing" && (value instanceof Boolean)) {
             boolean sp = ((Boolean)value).booleanValue();
             context.setSecure(sp);
             xslBuilder.setSecure(sp);
            }
          else if (ref == "oracle.xdo11g.parser.DOMParser.PartialDOM" && (value instanceof Boolean) ) {
             context.getParser().setAttribute(ref, value);
            }
           else if (ref == "oracle.xdo11g.parser.DOMParser.PageManager" && (value instanceof PageManager) ) {
             context.setPageManager( (PageManager)value);
             context.getParser().setAttribute(ref, value);
            }
           else if (ref == "oracle.xdo11g.parser.XMLDocument.Connection" && (value instanceof Connection) ) {
             // The connection goes to docBuilder and the context, and the fragment-returning
             // overloads use it for THICK results.
             domConn = (Connection)value;
             docBuilder.setAttribute(ref, domConn);
             context.setConnection(domConn);
            }
           else if (ref == STREAMING_PROCESSING && (value instanceof Boolean) ) {
             context.setStreaming( (Boolean)value);
            }
           else if (ref == "oracle.xdo11g.parser.XMLDocument.Kind" && (value instanceof String)) {
             if (value.equals("oracle.xdo11g.parser.XMLDocument.THICK") || value.equals("oracle.xdo11g.parser.XMLDocument.THIN")){
               domKind = (String) value;
               docBuilder.setAttribute(ref, domKind);
               context.setDOMKind(domKind);
             }
             else throw new IllegalArgumentException();
            }
           else throw new IllegalArgumentException();
    }

    /**
     * Copied into the error object only when init first creates it, as are the locale and the
     * warnings flag.
     */
    public final void setErrorStream(OutputStream err) throws IOException {
    errOut = err;
   }

   public void setLocale(Locale locale)
   {
     errLocale=locale;
   }

   public void setDecimalFormatLocale(Locale locale)
   {
     context.setDecimalFormatLocale(locale);
   }

   public final void showWarnings(boolean warns) {
    warnings = warns;
   }

   public void set2029Compatibility(boolean flag)
   {
     xslBuilder.set2029Compatibility(flag);
   }

   /**
    * The same base URL is used by the parser and by the stylesheet builder.
    */
   public void setBaseURL(URL base) {
      baseURL = base;
      parser.setBaseURL(base);
      xslBuilder.setBaseURL(base);
   }


     public void setEntityResolver(EntityResolver er) {
      parser.setEntityResolver(er);
      xslBuilder.setEntityResolver(er);
   }

    public void setURIResolver(URIResolver resolver) {
     context.setURIResolver(resolver);
    }

   public void setParam(String uri, String name, Object value)
                                                 throws XSLException {
      if (params == null)
      params = new Hashtable(20);
      // Setting the same URI and name again replaces the earlier value; a null value throws
      // NullPointerException, as Hashtable does.
      params.put(new NSNameImpl("", name, uri), value);
   }


   public Object getParam(String uri, String name) throws XSLException {
      Object value = null;
      if (params != null) {
         NSNameImpl key = new NSNameImpl("", name, uri);
         value = params.get(key);
      }
      // Null both when no parameters exist and when this name was never set.
      return value;
   }

   public void removeParam(String uri, String name) throws XSLException {
      if (params != null)
      params.remove(new NSNameImpl("", name, uri));
   }


   public void resetParams() throws XSLException {
      if (params != null)
      params.clear();
   }


   public static boolean supportsJDWP() {
      return true;
   }


   /**
    * Turns a parse or build failure into an XSLException. A wrapped XPathException is reported
    * with its own id and parameters, and a wrapped XSLException is rethrown unchanged. Any other
    * wrapped exception is handled again by recursion with the same id: for a SAXException wrapping
    * an IOException, the recursive call records the IOException message under errId and throws. An
    * XMLParseException adds no new message.
    */
   private void reportException(Exception e, int errId) throws XSLException {
      if (e instanceof SAXException) {
         Exception exc = ((SAXException)e).getException();

         if (exc != null) {
            if (exc instanceof XPathException) {
               XPathException pe = (XPathException)exc;
               err.error(pe.errId, 1, pe.errParams);
            }
            else if (exc instanceof XSLException)
            {
                throw (XSLException)exc;
            }
         else reportException(exc,errId);
         }
         else err.error1(errId, 1, e.getMessage());
      }
      else if (e instanceof XMLParseException) {
      }
      else err.error1(errId, 1, e.getMessage());

      // If flushing the error stream fails, that failure is recorded too, and the throw below
      // still happens.
      try {
         err.flushErrorStream();
      }
      catch (IOException ioe) {
         err.setException(ioe);
         err.error1(1900, 1,
            ioe.getMessage());
      }

      throw new XSLException(err, err.getFirstError(), e);
   }


   /**
    * Creates the error object once, copying errOut, errLocale and warnings into it. It then resets
    * the context, both builders and the parser, and gives them all this one error object.
    * Whitespace is kept and CDATA sections are not retained.
    */
   private void init() {
      if (err != null)
      err.reset();
      else {
         err = new XMLError();

         if (errOut != null)
         err.setErrorStream(errOut);

         if (errLocale != null)
        					    err.setLocale(errLocale);
         err.showWarnings(warnings);
      }

      context.init();
      context.setError(this.err);
     docBuilder.reset();
     docBuilder.setXMLError(err);
     docBuilder.retainCDATASection(false);
      xslBuilder.reset();
      xslBuilder.setError(this.err);
      parser.reset();
      parser.setError(this.err);
      parser.setPreserveWhitespace(true);
   }

   public void setOutputEncoding(String s)
 {
  // The override is applied by getPrintHandler to every later stream or writer output.
  extencspecified = true;
  extEncoding = s;
 }

   public void setXSLTVersion(XSLTVersion v)
   {
       // Only the two constants below are accepted, compared by identity.
       if ( v==XSLT10 )
       {
           xslBuilder.setXSLTVersion(10);   
       }
       else if ( v==XSLT20 )
       {
           xslBuilder.setXSLTVersion(20); 
       }
       else
       {
           throw new IllegalArgumentException();
       }
   }
   public void setXSLTVersion(int v)
   {
       // Only 10 selects XSLT 1.0; any other value, 30 for example, selects XSLT 2.0.
       if ( v==10 )
       {
           setXSLTVersion(XSLT10); 
       }
       else
       {
           setXSLTVersion(XSLT20);
       }
   }

   boolean extencspecified=false;
   String extEncoding;


   Connection domConn;
   String domKind;

   boolean isJAXP = false;


   /**
    * Static, so every processor shares this default as its lexical handler between runs.
    */
   static XMLContentHandler sLexHandler=new XMLContentHandler();

   /**
    * When set, replaces the stylesheet's own output settings in the print handlers.
    */
   XSLOutput m_xslOutput = null;

   public void setXSLOutput(XSLOutput xso)
   {
      m_xslOutput = xso;
   }

   public void setIsJAXP(boolean isJAXP)
   {
      this.isJAXP = isJAXP;

   }

   public final static String STREAMING_PROCESSING = "StreamingProcessing" ;

   /**
    * Uses m_xslOutput if set and otherwise the stylesheet's output settings; an explicit encoding
    * is applied afterwards, so it overrides both.
    */
   private XSLSAXPrintDriver getPrintHandler(XSLStylesheet xslStyleSheet,
                                             OutputStream out)
                                             throws IOException
   {
     XSLSAXPrintDriver sax = null;

     if (m_xslOutput == null)
     {
        sax = new XSLSAXPrintDriver(out, xslStyleSheet.output);
     }
     else
     {
        sax = new XSLSAXPrintDriver(out, m_xslOutput);
     }

     if (extencspecified)
     {
        sax.setOutputEncoding(extEncoding);
     }

     return sax;
   }

   private XSLSAXPrintDriver getPrintHandler(XSLStylesheet xslStyleSheet,
                                             PrintWriter out)
                                             throws IOException
   {
     XSLSAXPrintDriver sax = null;

     if (m_xslOutput == null)
     {
        sax = new XSLSAXPrintDriver(out, xslStyleSheet.output);
     }
     else
     {
        sax = new XSLSAXPrintDriver(out, m_xslOutput);
     }

     if (extencspecified)
     {
        sax.setOutputEncoding(extEncoding);
     }

     return sax;
   }

   public Object getParam(String name) throws TransformerException,IOException
   {
     Object value = null;
     if(params != null)
     {
       // JXUtil splits the name into its URI and local part, and the same key shape as setParam is
       // used to look it up.
       NSNameImpl key = new NSNameImpl("",JXUtil.getLocalName(name),JXUtil.getURI(name));
       value = params.get(key);
     }
     return value;
   }

    /**
     * setXSLTVersion compares against these instances by identity.
     */
    public static final XSLTVersion XSLT10 = new XSLTVersion(10);
    public static final XSLTVersion XSLT20 = new XSLTVersion(20);


    public static final class XSLTVersion
    {
        int version;
        XSLTVersion(int xsltVersion)
        {
            version = xsltVersion;
        }
    }

}
