/*
 * Holds a parsed XSLT stylesheet and runs it. While the stylesheet is built, endContent walks the
 * top-level declarations of each module and files them into per-kind tables: templates, named
 * templates, global variables, keys, attribute sets, outputs, decimal formats, aliases and
 * extension libraries. It then adds three built-in fallback templates. At run time execute binds
 * global variables and parameters in the XSLTContext, picks the template that matches the context
 * node and runs it; getMatchingTemplate, getMatchingImportTemplate and getNextMatchingTemplate
 * share currentTmpl to remember the last match. executeDebug does the same under a JDWP debugger,
 * reporting events and blocking on a suspend counter, and flushErrors turns collected XMLError
 * entries into an XSLException.
 */
package oracle.xdo11g.xslt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;

import oracle.xdo11g.jaxp.JXTransformer;
import oracle.xdo11g.jdwp.XSLDebugProp;
import oracle.xdo11g.jdwp.XSLJDWPClassPrepareEvent;
import oracle.xdo11g.jdwp.XSLJDWPDebugger;
import oracle.xdo11g.jdwp.XSLJDWPEventManager;
import oracle.xdo11g.jdwp.XSLJDWPEventRequestGroup;
import oracle.xdo11g.jdwp.XSLJDWPEventRequestManager;
import oracle.xdo11g.jdwp.XSLJDWPEventValue;
import oracle.xdo11g.jdwp.XSLJDWPMethod;
import oracle.xdo11g.jdwp.XSLJDWPObjectReference;
import oracle.xdo11g.jdwp.XSLJDWPOutQueue;
import oracle.xdo11g.jdwp.XSLJDWPReferenceType;
import oracle.xdo11g.jdwp.XSLJDWPStackFrame;
import oracle.xdo11g.jdwp.XSLJDWPThreadDeathEvent;
import oracle.xdo11g.jdwp.XSLJDWPThreadReference;
import oracle.xdo11g.jdwp.XSLJDWPThreadStartEvent;
import oracle.xdo11g.jdwp.XSLJDWPUtil;
import oracle.xdo11g.jdwp.XSLJDWPVirtualMachine;
import oracle.xdo11g.parser.schema.XMLSchema;
import oracle.xdo11g.parser.schema.XSDException;
import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.parser.v2.NSResolver;
import oracle.xdo11g.parser.v2.SAXParser;
import oracle.xdo11g.parser.v2.XMLDeclPI;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.parser.v2.XMLText;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.NSNameImpl;
import oracle.xdo11g.util.XMLError;
import oracle.xdo11g.util.XMLUtil;
import oracle.xdo11g.xpath.XPathException;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

import org.xml.sax.ContentHandler;

/**
 * XSL Tranformation Stylesheet Class.
 * XSLStylesheet is the XSL transformation context used in XSLProcessor.
 **/

public class XSLStylesheet extends XSLNode
                           implements XSLConstants,
				      Templates
{
  /**
   * Creates the lookup tables that endContent and the add methods fill. The no-argument
   * constructor calls it first, so every other constructor has the tables before parsing starts.
   * If the XMLSchema can't be built, that failure is rethrown as an XSLException carrying only its
   * message.
   */
  void init() throws XSLException
  {
    namedTemplates = new HashMap(20);
    attributeSets  = new HashMap(20);
    keyHashtable = new HashMap(20);
    decimalFormats = new HashMap(20);
    namespaceAliasHashtable = new HashMap(20);
    outputSet = new HashMap(20);
    outputSet2 = new HashMap(20);

    varList = new FastVector(5);

    spaceElems = new FastVector(5);

    imports = new FastVector(5);

    output = new XSLOutput(this);

    varNamesVec  = new FastVector(16);
    varNamespace = new FastVector(16);

    try {
      schema = new XMLSchema();
    }
    catch (XSDException ex) {
      throw new XSLException(ex.getMessage());
    }
  }

  /**
   * XSLStylesheet constructor. args:(void)
   **/
  public XSLStylesheet() throws XSLException
  {
    super();

    init();

    elementType   = 2;
        namespace = "http://www.w3.org/1999/XSL/Transform";
    localName     = "stylesheet";
    dbgProp = new XSLDebugProp();
  }

  /**
   * XSLStylesheet constructor. args:(document, base url (source) )
   **/
  public XSLStylesheet(XMLDocument document, URL url) throws XSLException
  {
    // this() runs init first, so the declaration tables exist before the parse below fills them.
    this();
    // Each source constructor uses a fresh XSLProcessor whose builder is bound to this stylesheet,
    // so parsing the source works on this object rather than on a new one.
    XSLProcessor  xslProcessor = new XSLProcessor();
    xslProcessor.xslBuilder = new XSLBuilder( this );
    xslProcessor.setBaseURL(url);
    xslProcessor.newXSLStylesheet(document);

    // The XSLDebugProp made by the no-argument constructor is replaced by a fresh one once parsing
    // has finished.
    dbgProp = new XSLDebugProp();
  }

  /**
   * XSLStylesheet constructor. args:(inputstream, base url (source) )
   **/
  public XSLStylesheet(InputStream stream, URL url) throws XSLException
  {
    this();
    XSLProcessor  xslProcessor = new XSLProcessor();
    xslProcessor.xslBuilder = new XSLBuilder( this );
    xslProcessor.setBaseURL(url);
    xslProcessor.newXSLStylesheet(stream);

    dbgProp = new XSLDebugProp();
  }

  /**
   * XSLStylesheet constructor. args:(url(screen), base url)
   **/
  public XSLStylesheet(URL url, URL baseUrl) throws XSLException
  {
    this();
    XSLProcessor  xslProcessor = new XSLProcessor();
    xslProcessor.xslBuilder = new XSLBuilder( this );
    xslProcessor.setBaseURL(baseUrl);
    xslProcessor.newXSLStylesheet(url);

    dbgProp = new XSLDebugProp();
  }

  /**
   * XSLStylesheet constructor. args:(reader, base url)
   **/
  public XSLStylesheet(Reader reader, URL url) throws XSLException
  {
    this();
    XSLProcessor  xslProcessor = new XSLProcessor();
    xslProcessor.xslBuilder = new XSLBuilder( this );
    xslProcessor.setBaseURL(url);
    // Unlike the other source constructors, this one keeps the XSLDebugProp created by the
    // no-argument constructor.
    xslProcessor.newXSLStylesheet(reader);
  }

  /**
   * Runs when the content of the stylesheet element is complete. Each child is one stylesheet
   * module, and its children are the top-level declarations, which are sent to an add method by
   * namespace and local name. Modules and declarations are visited in index order, which decides
   * which of two same-named variables wins. With no children the method returns at once, so no
   * built-in templates are created.
   */
  void endContent() throws XSLException, XQException
  {
    if (children == null) return;

    int size = children.size();

    // The compatibility flags go onto the global output before any xsl:output declaration is
    // merged into it.
    output.setCompatibilityFlags(version, bkwdCompFlag, fwdCompFlag);

    // The first module becomes the namespace context that setParam, removeParam and
    // processVariables use to resolve prefixes in parameter names and parameter expressions.
    topLevelStylesheetRoot = (XSLNode) children.elementAt( 0 );

    /*
      Get all xsl:* and xslj:* children
      and put them into the corresponding
      places (e.g., templates, variables, attribute sets, etc.)
    */

    for (int i = 0; i < size; i++) {
      FastVector grandchildren = ((XSLNode)children.elementAt( i )).children;
      if (grandchildren == null) continue;

      int size1 = grandchildren.size();
      for (int j = 0; j < size1; j++) {
        XSLNode node = (XSLNode)grandchildren.elementAt( j );
        String uri = node.getURI();
        String localName = node.getLocalName();
        // Declarations in any other namespace are skipped. For xsl:namespace-alias, prefixes are
        // resolved against the module that holds the declaration, not against the first module.
        if (uri == "http://www.w3.org/1999/XSL/Transform") {
          if (localName == "template")
                addTemplate((XSLTemplate)node);
          else if ((localName == "variable") || (localName == "param"))
                addVariable((XSLVariable)node);
          else if (localName == "attribute-set")
                addAttributeSet((XSLAttributeSet)node);
          else if (localName == "key")
                addKey((XSLKey)node);
          else if ((localName == "strip-space") ||
                   (localName == "preserve-space"))
                addSpaceElem((XSLSpaceElem)node);
          else if (localName == "output")
                addOutput((XSLOutput)node);
          else if (localName == "namespace-alias")
                addNamespaceAlias(node.getAttribute("", "stylesheet-prefix"),
                                  node.getAttribute("", "result-prefix"),
                                  (NSResolver)children.elementAt( i ));
          else if (localName == "decimal-format")
                addDecimalFormat(node);
        }
        else if (uri == "http://www.oracle.com/XSL/Transform/java") {
          // In the Oracle Java namespace only output and extlib are recognised. Output goes
          // through the same addOutput, which tells the two forms apart by the node's URI.
          if (localName == "output")
                addOutput((XSLOutput)node);
          else if (localName == "extlib")
                addExtLib(node);
        }
      } // for each grandchild
    } // for each child

    finalizeXSLNode();

    // Add built in templates.
    addBuiltInTemplate();

    // Set once the declarations and built-in templates are in place; getClassStatus hands this
    // value to the debugger side.
    jdwpStatus = 7;

    // Any error reported while filing declarations, such as a bad decimal-format character, is
    // thrown here as an XSLException.
    flushErrors(err);
  }

  /*
   * get output media type
   */
  public String getOutputMediaType()
  {
    return output.getMediaType();
  }

  /*
   * return the XMLStreamFilter to strip whitespace
   */
  public XMLStreamFilter getSpaceFilter()
  {
    // init always creates spaceElems, so after construction a filter is returned even when no
    // strip-space or preserve-space was declared.
    if (spaceElems == null) return null;

    XMLStreamFilter wsfilter = new XMLStreamFilter();
    wsfilter.setWSProperty(spaceElems);

    return wsfilter;
  }

  /**
   * get the encoding of the main xsl:output.
   *
   * @return output encoding.
   */
  public String getOutputEncoding()
  {
    return output.getEncoding();
  }

  /**
   * Builds the key the same way setParam does, so a parameter can be removed with the same name
   * string it was set with. A prefix the first module can't resolve maps to the empty namespace.
   * If no parameter was ever set, there is nothing to remove.
   */
  public void removeParam(String name) throws XSLException
  {
    if (params == null) return;

    String      namespaceURI = "";
    String      localName = XMLUtil.getLocalName(name);
    String      prefix = XMLUtil.getPrefix(name);

    if (prefix != "") {
      namespaceURI = topLevelStylesheetRoot.resolveNamespacePrefix(prefix);
      if (namespaceURI == null) namespaceURI = "";
    }
    NSNameImpl       nsName = new NSNameImpl(prefix, localName, namespaceURI);

    params.remove(nsName);
  }

  /**
   * Empties the table but keeps it, so later setParam calls reuse the same Hashtable.
   */
  public void resetParams() throws XSLException
  {
    if (params != null) params.clear();
  }

  /**
   * Stores a parameter value by expanded name. The value stays a String, and processVariables
   * parses every String as an XPath expression, so a literal needs its own quotes: "'abc'" yields
   * the string abc, while abc alone is read as a path. A prefixed name needs endContent to have
   * run, because the prefix is resolved through the first module.
   */
  public void setParam(String name,
                       String value) throws XSLException
  {
    String      namespaceURI = "";
    String      localName = XMLUtil.getLocalName(name);
    String      prefix = XMLUtil.getPrefix(name);

    if (prefix != "") {
      namespaceURI = topLevelStylesheetRoot.resolveNamespacePrefix(prefix);
      if (namespaceURI == null) namespaceURI = "";
    }
    NSNameImpl       nsName = new NSNameImpl(prefix, localName, namespaceURI);

    if (params == null) {
      params = new Hashtable(20);
    }
    params.put(nsName, value);
  }

  /**
   * Runs the stylesheet with the parameters stored by setParam. An XQException that wraps an
   * XSLException rethrows the wrapped exception unchanged; any other XQException becomes a new
   * XSLException with the same message, so callers only ever see XSLException.
   */
  public void execute(XSLTContext xstContext) throws XSLException
  {
    try {
      execute(xstContext, params);
    }
    catch (XQException ex) {
      Exception nex;

      if (((nex = ex.getException()) != null) && (nex instanceof XSLException)) {
        throw (XSLException)nex;
      }

      throw new XSLException(ex.getMessage());
    }
  }

  /**
   * The transform itself. The template for the context node is chosen in the empty default mode,
   * given no parameters, and run. XPath and XQuery failures are not thrown here; they are written
   * to the context's XMLError. The finally block then flushes that XMLError, and flushErrors
   * throws when any error was recorded, so each failure still reaches the caller.
   */
  void execute(XSLTContext xstContext, Hashtable ht)
    throws XSLException, XQException
  {
    XMLElement contextNode = (XMLElement)xstContext.getJDWPContextNode();
    XMLError err = xstContext.getError();
    XPathException ex;

    // After setHasLastFN, streaming is switched off on the context before anything runs.
    if (hasLastFN) {
      xstContext.setStreaming(false);
    }

    try {
      xstContext.setSpaceInfo(spaceElems);
      // Globals must be bound before the first template runs, since template bodies can refer to
      // them.
      processVariables(xstContext, ht);

      XSLTemplate  template = getMatchingTemplate(contextNode,
                                                  new NSNameImpl(), xstContext);

      template.setParams(null, xstContext);
      template.processAction(xstContext);
    }
    catch (XPathException e) {
      ex = e;
      err.setException(e);
      err.error(ex.errId, 1, ex.errParams);
    }
    catch (XQException e) {
      Exception nex;

      if (((nex = e.getException()) != null) &&
          (nex instanceof XPathException)) {
        err.setException(nex);
        err.error(((XPathException)nex).errId,
                  1, ((XPathException)nex).errParams);
      }
      else {
        err.setException(e);
        String errId;
        // When an XQException wraps an XPathException, the wrapped exception supplies the error id
        // and parameters. Otherwise the XQuery error code is mapped to an XPath error id, and id
        // 23002 is used when no mapping exists.
        if ((errId = XMLError.getXPathErrorID(e.getErrorCode())) == null)
          err.error0(23002, 1);
        else
          err.error0(Integer.parseInt(errId), 1);
      }
    }
    finally {
      flushErrors(err);
    }
  }

  // jdwp support
  void executeDebug(XSLTContext xstContext, ContentHandler handler)
  throws XSLException, XQException
  {
    // Same as execute, but under the attached JDWP debugger and with the parameters stored by
    // setParam.
    executeDebug(xstContext, params, handler);
  }

  void executeDebug(XSLTContext xstContext, Hashtable ht,
                    ContentHandler handler)
  throws XSLException, XQException
  {
    // The debug run goes in this order: bind the debugger objects to this context, optionally
    // start suspended, report class-prepare and thread-start events, run the transform between the
    // before and after debug hooks, then report thread death and VM death. Each suspension point
    // polls waitMode every 30 ms. It leaves the poll once decrSuspendCount has brought the count
    // back to zero or the debugger is disposed.
    initializeDebug(xstContext);

    XMLElement      contextNode = (XMLElement)xstContext.getJDWPContextNode();
    XMLError  err = xstContext.getError();
    String  jdwpErrorMesg = null;

    try {
      xstContext.setSpaceInfo(spaceElems);

      // After setSuspendFlag(true), the run holds here before doing any work until it is resumed.
      if (suspendFlag) suspendDebugger(true);

      // Interrupts are swallowed, so only the suspend count or disposal ends the wait.
      while (waitMode()) {
        try {
          Thread.sleep(30);
        }
        catch (InterruptedException imre) {};
      }

      jdwpErrorMesg = getJDWPErrorMesg();

      // A JDWP error message set during the wait stops the run. The finally block still flushes
      // errors but skips the death events, because the message is non-null.
      if (jdwpErrorMesg != null) return;

      // Report ClassPrepare Events
      XSLJDWPEventValue classEV = reportInitialClassPrepareEvent();
      // Suspend policy 2 makes the run wait here the same way as at the initial suspend.
      if (classEV != null) {
	// suspend policy 2: suspend all
	if (classEV.getSuspendPolicy() == 2) {
	  suspendDebugger(true);
	  while (waitMode()) {
	    try {
	      Thread.sleep(30);
	    }
	    catch (InterruptedException imre) {};
	  }
	}
      }

      // Report Initial Thread Start Events
      XSLJDWPThreadStartEvent threadSE = reportInitialThreadStartEvent();
      if (threadSE != null) {
	XSLJDWPEventValue threadSEV = new XSLJDWPEventValue(threadSE, this);

	if (threadSEV.getSuspendPolicy() == 2) {
	  suspendDebugger(true);
	  while (waitMode()) {
	    try {
	      Thread.sleep(30);
	    }
	    catch (InterruptedException imre) {};
	  }
	}
      }

      // Debug data for the top-level declarations is opened before the global variables are
      // evaluated and closed after the root template finishes.
      addJDWPDataBefore(xstContext, this, this, "xsl:stylesheet",
                        "none (top declarations)", (byte)10);

      processVariables(xstContext, ht);

      XSLTemplate  template = getMatchingTemplate(contextNode,
                                                  new NSNameImpl(), xstContext);

      template.setParams(null, xstContext);
      template.processAction(xstContext);

      addJDWPDataAfter(this, (byte)9, null);

    } // try finished
    catch (XPathException ex) {
      // Only XPathException is caught here; an XQException leaves executeDebug once the finally
      // block has run.
      err.setException(ex);
      err.error(ex.errId, 1, ex.errParams);
    }
    finally {
      flushErrors(err);

      // Death events are sent whenever no JDWP error stopped the run, even if the transform itself
      // failed, because this is inside finally.
      if (jdwpErrorMesg == null) {
	// Report Thread Death Event
	XSLJDWPThreadDeathEvent threadDE = reportThreadDeathEvent();
	if (threadDE != null) {
	  XSLJDWPEventValue threadDEV = new XSLJDWPEventValue(threadDE, this);
	  XSLJDWPUtil.printTrace(dbgProp, "Thread Death occured");

	  if (threadDEV.getSuspendPolicy() == 2) {
	    suspendDebugger(true);
	    while (waitMode()) {
	      try {
		Thread.sleep(30);
	      }
	      catch (InterruptedException imre) {};
	    }
	  }
	}

	// Report VM Death Event
	new XSLJDWPEventValue((byte)99, this);
	XSLJDWPUtil.printTrace(dbgProp, "VM Death occured");
      }
    } // finally

  }

  /**
   * Finds the first class-prepare request without modifiers and creates a class-prepare event
   * under its request id for every class the virtual machine lists. The class name comes from the
   * class's URL string; if that string isn't a valid URL or the lookup throws, the raw string is
   * used as the name. The event value for the last class enumerated is returned. The result is
   * null when there is no such request or no class is listed. jdwpDebugger must already be set.
   */
  private XSLJDWPEventValue reportInitialClassPrepareEvent()
  {
    XSLJDWPEventRequestManager eventReqManager =
      jdwpDebugger.getEventRequestManager();
    int classPrepareEventReqSize = eventReqManager.size();

    for (int p=0; p<classPrepareEventReqSize; p++) {
      XSLJDWPEventRequestGroup eventRequestGroup =
	(XSLJDWPEventRequestGroup)eventReqManager.get(p);

      // event kind 8: class prepare
      if ((eventRequestGroup.getEventKind() == 8) &&
	  (eventRequestGroup.getModifiers() == 0)) {
	String ruleUrl = null;
	XSLJDWPClassPrepareEvent classPrepareEvent = null;
	XSLJDWPEventValue eventValue = null;
	String originalClsName = null;

	// Report all class prepare events by the order of having been loaded.
	Hashtable loadedClsIDs = jdwpVM.getAllClassesByID();
	Enumeration loadedClsIDsEmu = loadedClsIDs.keys();

	while (loadedClsIDsEmu.hasMoreElements()) {
	  try {
	    Object key = loadedClsIDsEmu.nextElement();
	    ruleUrl = (String)loadedClsIDs.get((Integer)key);

	    originalClsName = XSLJDWPUtil.getClassName(new URL(ruleUrl));
	  }
	  catch (Exception e) {
	    originalClsName = ruleUrl;
	  }

	  int reqId = eventRequestGroup.getRequestID();
	  classPrepareEvent = new XSLJDWPClassPrepareEvent(this, reqId,
							   originalClsName,
							   ruleUrl);
	  if (classPrepareEvent != null) {
	    eventValue = new XSLJDWPEventValue(classPrepareEvent, this);
	  }
	}
	return eventValue;
      }
    }

    return null;
  }

  /**
   * Returns a thread-start event for the first thread-start request without modifiers, or null
   * when there is none; only the request id is carried over.
   */
  XSLJDWPThreadStartEvent reportInitialThreadStartEvent()
  {
    XSLJDWPEventRequestManager eventReqManager = jdwpDebugger.getEventRequestManager();
    int size = eventReqManager.size();

    for (int p=0; p<size; p++) {
      XSLJDWPEventRequestGroup eventRequestGroup = (XSLJDWPEventRequestGroup)eventReqManager.get(p);

      // event kind 6: thread start
      if ((eventRequestGroup.getEventKind() == 6) &&
	  (eventRequestGroup.getModifiers() == 0)) {
	int requestId = eventRequestGroup.getRequestID();

	return new XSLJDWPThreadStartEvent(requestId);
      }
    }

    return null;
  }


  /**
   * Same search as reportInitialThreadStartEvent, but for the first thread-death request without
   * modifiers.
   */
  private XSLJDWPThreadDeathEvent reportThreadDeathEvent()
  {
    XSLJDWPEventRequestManager eventReqManager = jdwpDebugger.getEventRequestManager();
    int size = eventReqManager.size();

    for (int p=0; p<size; p++) {
      XSLJDWPEventRequestGroup eventRequestGroup = (XSLJDWPEventRequestGroup)eventReqManager.get(p);

      // event kind 7: thread death
      if ((eventRequestGroup.getEventKind() == 7) &&
	  (eventRequestGroup.getModifiers() == 0)) {
	int requestId = eventRequestGroup.getRequestID();

	return new XSLJDWPThreadDeathEvent(requestId);
      }
    }

    return null;
  }

  public void fireVMSTART()
  {
    new XSLJDWPEventValue((byte)90, this);
  }

  /**
   * Works as a counter: each true adds one and each false removes one, so nested suspends need the
   * same number of resumes before waitMode lets the run go on. Example: two suspends followed by
   * one resume leave the count at 1, and the run keeps waiting.
   */
  public synchronized void suspendDebugger(boolean suspend)
  {
    if (suspend) {
      incrSuspendCount();
    } else {
      decrSuspendCount();
    }
  }

  /**
   * True only while the count is positive and the debugger is not disposed, so disposal releases a
   * waiting run even when the count is still positive.
   */
  public boolean waitMode()
  {
    if ((!(jdwpDebugger.getDispose())) &&  (getSuspendCount() > 0))
      return true;

      return false;
  }

  String getJDWPErrorMesg()
  {
    return jdwpErrMesg;
  }

  public void setJDWPErrorMesg(String jdwpErrorMesg)
  {
    jdwpErrMesg = jdwpErrorMesg;
  }

  /**
   * Builds the three fallback templates by hand. Each gets the stylesheet's compatibility flags
   * and is finished with startContent and endContent, like a parsed node. They are not passed to
   * addTemplate, so they sit outside templates and its lookup vectors and are reached only through
   * getMatchingTemplate when nothing else matched.
   */
  void addBuiltInTemplate() throws XSLException, XQException
  {
    XSLApplyTemplates applyTemplates;

    // Top-level Template.
    builtinElementTemplate = new XSLTemplate(this);
    builtinElementTemplate.setCompatibilityFlags(version,
                                                 bkwdCompFlag,
                                                 fwdCompFlag);
    // The element and root fallback holds a single apply-templates with no select, so processing
    // continues into the node's children.
    builtinElementTemplate.setAttribute("", "", "match", "*|/");
    builtinElementTemplate.isBuiltInElementTemplate = true;

    applyTemplates = new XSLApplyTemplates(this);
    applyTemplates.setCompatibilityFlags(version, bkwdCompFlag, fwdCompFlag);
    applyTemplates.startContent();
    applyTemplates.endContent();

    builtinElementTemplate.startContent();
    builtinElementTemplate.appendChild(applyTemplates);
    builtinElementTemplate.endContent();

    // Text and Attribute Template.
    builtinTextTemplate = new XSLTemplate(this);
    builtinTextTemplate.setCompatibilityFlags(version, bkwdCompFlag, fwdCompFlag);
    // Text and attribute nodes fall back to writing their own string value through value-of
    // select=".".
    builtinTextTemplate.setAttribute("", "", "match", "text()|@*");

    XSLValueOf valueOf = new XSLValueOf(this);
    valueOf.setCompatibilityFlags(version, bkwdCompFlag, fwdCompFlag);
    valueOf.setAttribute("", "", "select", ".");
    valueOf.startContent();
    valueOf.endContent();

    builtinTextTemplate.startContent();
    builtinTextTemplate.appendChild(valueOf);
    builtinTextTemplate.endContent();

    // Empty Template.
    builtinNullTemplate = new XSLTemplate(this);
    builtinNullTemplate.setCompatibilityFlags(version, bkwdCompFlag, fwdCompFlag);
    // Every other node falls back to a template with no content, which produces nothing.
    builtinNullTemplate.setAttribute("", "", "match", "node()");
    builtinNullTemplate.startContent();
    builtinNullTemplate.endContent();
  }

  /**
   * Keys with the same name form a chain: the newest key is stored in the table and links to the
   * one stored before it through setNextKey. Example: declaring k first as A and then as B leaves
   * B in the table with B linked to A, and getKey returns B.
   */
  void addKey(XSLKey key) throws XSLException
  {
    if (keyHashtable == null)
      keyHashtable = new HashMap(20);

    // allow multiple keys with the same name (don't throw an exception on duplicate).
    // chain keys with the same name and return the first as getKey().
    XSLKey ekey = (XSLKey)keyHashtable.get(key.getName());
    if (ekey != null) {
      key.setNextKey(ekey);
    }

    keyHashtable.put(key.getName(), key);
  }

  /**
   * Binds each top-level variable and param to a global in the context, in varList order. A param
   * whose name is in p takes the supplied value instead of its declaration: a String is parsed as
   * XPath against the first module and evaluated, a StringBuffer becomes a plain string value, and
   * any other object is stored as an extension value. Every other entry is evaluated from its
   * declaration.
   */
  void processVariables(XSLTContext xstContext, Hashtable p)
               throws XSLException, XQException
  {
    int     size = varList.size();

    // With no globals, the only work left is to clear the three debug frame lists.
    if (size == 0) { // no global variables: just clear the debug frames
      getFrames().clear();
      getFrameValues().clear();
      getFrameParams().clear();
      return;
    }

    for (int i = 0; i < size; i++) {
      XSLVariable   xslVar = (XSLVariable)varList.elementAt(i);

      NSName nsName = xslVar.getName();

      // Only entries declared as param can be overridden; a variable whose name matches a supplied
      // value is still evaluated from its declaration.
      if ((p != null) && (xslVar.getLocalName() == "param")) {
        Object  obj = null;

        if (p != null)
          obj = p.get(nsName);

        if (obj != null) {
          OXMLSequence    xpathvalue;

          if (obj instanceof String) {
            XSLExprBase expr =
              XSLExprBase.createExpression((String)obj, topLevelStylesheetRoot, this);

            xpathvalue = xstContext.pushExprValue();
            expr.evaluate(xstContext);
            XPathSequence.concatSequence(xpathvalue, xstContext.popExprValue());
          }
          else if (obj instanceof StringBuffer) {
            xpathvalue = xstContext.pushExprValue();
            XPathSequence.setStringValue(xpathvalue, obj.toString());
          }
          else {
            xpathvalue = xstContext.pushExprValue();
            XPathSequence.setExtensionValue(xpathvalue, obj);
          }

          xstContext.setGlobalVariable(nsName, xpathvalue);

          continue;
        }
      }

      // In debug mode each evaluation is wrapped in before and after debug data. The computed
      // value is appended to the value list of the newest frame, but only when a frame exists.
      if (xstContext.isInDebugMode())
        addJDWPDataBefore(xstContext, this, xslVar, "variable",
                          nsName.getExpandedName(), (byte)-1);

      XPathSequence xpathSeq = xslVar.getValue(xstContext);

      if (xstContext.isInDebugMode()) {
        // record the value in the current debug frame, if any
        int frameNum = frames.size();

        if (frameNum > 0)
          ((LinkedList)frameValues.get(frameNum-1)).add(xpathSeq);

        addJDWPDataAfter(xslVar, (byte)-1, null);
      }

      xstContext.setGlobalVariable(nsName, xpathSeq);
    }
  }

  /**
   * Maps the URI of the stylesheet prefix to the URI of the result prefix. If either prefix can't
   * be resolved, the alias is dropped without an error. A later alias for the same stylesheet URI
   * replaces the earlier one.
   */
  void addNamespaceAlias(String stylesheetPrefix,
                         String resultPrefix,
                         NSResolver resolver )
  {
    String  resultURI;
    String  stylesheetURI;

    stylesheetURI = resolver.resolveNamespacePrefix(stylesheetPrefix);
    resultURI = resolver.resolveNamespacePrefix(resultPrefix);

    if ((stylesheetURI == null) || (resultURI == null)) return;

    namespaceAliasHashtable.put(stylesheetURI, resultURI);
  }

  /**
   * Returns the result URI aliased to a stylesheet URI, or null when no alias was declared for it.
   */
  String getNamespaceAlias(String namespace)
  {
    return (String)namespaceAliasHashtable.get(namespace);
  }

  // Classify templates by type.
  FastVector        textTemplates = new FastVector();
  /**
   * Per-node-type template lists used by getMatchingTemplate. elemTemplates maps an element's
   * local name to its vector of candidate templates. otherElemTmpl serves elements that have no
   * vector of their own, textTemplates serves text nodes and otherTemplates serves all other
   * nodes. Each vector stays in the order templates were added, because getMatchingTemplate scans
   * it from the end.
   */
  HashMap   elemTemplates = new HashMap();
  FastVector        otherElemTmpl = new FastVector();
  FastVector        otherTemplates = new FastVector();

  /**
   * allElemTmplVector lists every vector an element-wildcard template must join, and allTmplVector
   * lists every vector a template of type -1 must join. baseElemVector keeps those wide templates,
   * so a name vector created later can start with them.
   */
  FastVector allElemTmplVector = new FastVector();
  FastVector allTmplVector = new FastVector();
  FastVector baseElemVector = new FastVector();
  boolean initVector = false;

  /**
   * otherElemTmpl belongs to both lists, while the text and other vectors belong only to
   * allTmplVector, so element wildcards never reach text or other nodes.
   */
  void initializeVectors()
  {
    initVector = true;
    allElemTmplVector.addElement( otherElemTmpl );
    allTmplVector.addElement( otherElemTmpl );
    allTmplVector.addElement( textTemplates );
    allTmplVector.addElement( otherTemplates );
  }

  // Add template to the template array and to the per-node-type lookup vectors.
  void addTemplate(XSLTemplate aTemplate) throws XSLException
  {
    // A template's index is its position in order of addition; getMatchingImportTemplate scans
    // templates backwards by that index.
    if (!initVector) initializeVectors();

    // When the array is full it doubles, going from 5 slots to 10, then 20 and so on, with the old
    // entries copied across.
    if (templSize <= numTempl) {
      XSLTemplate[] newTemplates = new XSLTemplate[templSize * 2];
      for (int i = 0; i < templSize; i++)
        newTemplates[i] = templates[i];

      templSize *= 2;
      templates = newTemplates;
    }

    aTemplate.index = numTempl;
    templates[numTempl++] = aTemplate;
    FastVector vector;

    // Element templates with a local name go into that name's vector. Element templates without
    // one go into baseElemVector and every element vector. Text templates go into textTemplates.
    // Templates of type -1 go into baseElemVector and every vector. All other templates go into
    // otherTemplates.
    switch (aTemplate.anchorNodeType) {
        case XMLNode.ELEMENT_NODE:
          if (aTemplate.anchorNodeLocalName != null) {
            vector = (FastVector)elemTemplates.get(aTemplate.anchorNodeLocalName);

            // A new name vector is first seeded with the wide templates seen so far and then
            // registered, so later wide templates reach it as well. Example: after match="*" and
            // then match="a", the vector for a holds [*, a]; a later wildcard is appended, giving
            // [*, a, *].
            if (vector == null) {
              vector = new FastVector();
              // Put base element templates at beginning of vector.
              int size = baseElemVector.size();
              for (int i = 0; i < size; i++)
                vector.addElement( baseElemVector.elementAt(i) );
              elemTemplates.put(aTemplate.anchorNodeLocalName, vector);

              // add the new vector
              allElemTmplVector.addElement( vector );
              allTmplVector.addElement( vector );
            }
          }
          else {
            baseElemVector.addElement( aTemplate );
            int size = allElemTmplVector.size();
            for( int i=0; i<size; i++ ) {
                ((FastVector)allElemTmplVector.elementAt(i)).addElement( aTemplate );
            }
            break;
          }
          vector.addElement(aTemplate);
          break;

        case XMLNode.TEXT_NODE:
          textTemplates.addElement(aTemplate);
          break;

        default: // other node type or unknown match
          if( aTemplate.anchorNodeType == -1 ) {
            baseElemVector.addElement( aTemplate );
            int size = allTmplVector.size();
            for( int i=0; i<size; i++ ) {
                ((FastVector)allTmplVector.elementAt(i)).addElement( aTemplate );
            }
          }
          else otherTemplates.addElement(aTemplate);
          break;
    }
  }

  // Add formatting object to hashmap of decimalFormats.
  void addDecimalFormat(XSLNode formatNode) throws XSLException
  {
    // Builds DecimalFormatSymbols from an xsl:decimal-format element and keys them by the
    // element's resolved name. Every attribute has a default. A single-character attribute whose
    // value isn't exactly one character reports error 1030 naming the attribute and falls back to
    // the default, so a bad value never stops filing. Example: grouping-separator="." gives '.',
    // while decimal-separator=",," reports the error and uses '.'. infinity and NaN accept any
    // string.
    String          s;
    // Starts from the default locale's symbols; the setters below overwrite the fields this
    // element can specify.
    DecimalFormatSymbols fmtsy = new DecimalFormatSymbols();
    NSName          nsName;

    nsName = formatNode.resolveQname((String)formatNode.getAttribute("", "name"));
    // The symbols object is stored before its fields are set, but because the same object is
    // filled in afterwards, lookups see the finished values. A later format with the same name
    // replaces this one.
    decimalFormats.put(nsName, fmtsy);

    s = (String)formatNode.getAttribute("", "decimal-separator");
    if (s == null)
      s = ".";
    else if (s.length() != 1) {
      err.error2(1030, 1,
                 s, "decimal-separator");
      s = ".";
    }
    fmtsy.setDecimalSeparator(s.charAt(0));

    s = (String)formatNode.getAttribute("", "grouping-separator");
    if (s == null)
      s = ",";
    else if (s.length() != 1) {
      err.error2(1030, 1,
                 s, "grouping-separator");
      s = ",";
    }
    fmtsy.setGroupingSeparator(s.charAt(0));

    s = (String)formatNode.getAttribute("", "infinity");
    if (s == null) s = "Infinity";
    fmtsy.setInfinity(s);

    s = (String)formatNode.getAttribute("", "minus-sign");
    if (s == null)
      s = "-";
    else if (s.length() != 1) {
      err.error2(1030, 1,
                 s, "minus-sign");
      s = "-";
    }
    fmtsy.setMinusSign(s.charAt(0));

    s = (String)formatNode.getAttribute("", "NaN");
    if (s == null) s = "NaN";
    fmtsy.setNaN(s);

    s = (String)formatNode.getAttribute("", "percent");
    if (s == null)
      s = "%";
    else if (s.length() != 1) {
      err.error2(1030, 1,
                 s, "percent");
      s = "%";
    }
    fmtsy.setPercent(s.charAt(0));

    s = (String)formatNode.getAttribute("", "per-mille");
    if (s == null)
      s = "\u2030";
    else if (s.length() != 1) {
      err.error2(1030, 1,
                 s, "per-mille");
      s = "\u2030";
    }
    fmtsy.setPerMill(s.charAt(0));

    s = (String)formatNode.getAttribute("", "zero-digit");
    if (s == null)
      s = "0";
    else if (s.length() != 1) {
      err.error2(1030, 1,
                 s, "zero-digit");
      s = "0";
    }
    fmtsy.setZeroDigit(s.charAt(0));

    s = (String)formatNode.getAttribute("", "digit");
    if (s == null)
      s = "#";
    else if (s.length() != 1) {
      err.error2(1030, 1,
                 s, "digit");
      s = "#";
    }
    fmtsy.setDigit(s.charAt(0));

    s = (String)formatNode.getAttribute("", "pattern-separator");
    if (s == null)
      s = ";";
    else if (s.length() != 1) {
      err.error2(1030, 1,
                 s, "pattern-separator");
      s = ";";
    }
    fmtsy.setPatternSeparator(s.charAt(0));
  }

  public DecimalFormatSymbols getDecimalFormat(NSNameImpl name)
  {
    return (DecimalFormatSymbols)decimalFormats.get(name);
  }

  /**
   * Returns the newest key of that name; older keys of the same name are reached through its
   * chain.
   */
  XSLKey getKey(NSName key)
  {
    return (XSLKey)keyHashtable.get(key);
  }

  void addSpaceElem(XSLSpaceElem elem) throws XSLException
  {
    if (spaceElems == null) spaceElems = new FastVector(5);
    spaceElems.addElement(elem);
  }

  /**
   * A later top-level variable or param with the same name replaces the earlier one in place,
   * keeping its position, so evaluation order follows the first declaration. Example: declaring x,
   * y and then x again gives [x2, y].
   */
  void addVariable(XSLVariable var) throws XSLException
  {
    NSName nsName = var.getName();

    // a top-level variable with the same name replaces the earlier one
    for (int i = 0; i < varList.size(); ++ i) {
      XSLVariable tmpVar = (XSLVariable)varList.elementAt(i);

      if (tmpVar.getName().equals(nsName)) {
        varList.setElementAt(var, i);
        return;
      }
    }

    varList.addElement(var);
  }

  /**
   * Pushes onto two parallel stacks that must grow and shrink together; popVariable and
   * getVariableIndex rely on their sizes matching.
   */
  public void pushVariable(String namespace, String name)
  {
    varNamesVec.addElement(name);
    varNamespace.addElement(namespace);
  }

  /**
   * truncate variable stack by the specified amount.
   */
  public void popVariable(int amount)
  {
    // Both stacks are cut to size minus amount; an amount of 0 leaves them unchanged.
    int     newsize = varNamesVec.size() - amount;
    varNamesVec.setSize(newsize);
    varNamespace.setSize(newsize);
  }

  /**
   * Searches from the top of the stack, so the innermost binding wins, and returns its distance
   * from the top, with the top entry counting as 1. Example: with names [a, b, a], looking up a
   * finds index 2 and returns 1, and looking up b returns 2. A name not on the stack gives -2.
   */
  public int getVariableIndex(NSName name)
  {
    int     retval = -2;

    String          s = name.getLocalName();
    String          ns = name.getNamespace();
    int       size = varNamesVec.size();

    for (int i = size-1; i >= 0; i--) {
      if (varNamesVec.elementAt(i).equals(s)
          && varNamespace.elementAt(i).equals(ns))
      {
        retval = size - i;
        break;
      }
    }

    return retval;
  }

  /**
   * An xsl:output without a name merges into the global output. A named one is keyed by its
   * resolved QName in outputSet2, and the first node with that name becomes the target that later
   * ones merge into. An xslj:output is keyed in outputSet by its raw name string, without prefix
   * resolution. The first node stored for a name is also merged into itself.
   */
  void addOutput(XSLOutput outputNode) throws XSLException
  {
    String name;
    XSLOutput output;

    /* check if it's xslj:output */
    boolean jversion =
      (outputNode.getURI() == "http://www.oracle.com/XSL/Transform/java");

    name = (String)outputNode.getAttribute("", "name");

    if( jversion == false ) {
      if ((name == null) || (name.length() == 0)) {
        output = this.output; /* global one */
        output.merge(outputNode);
      }
      else {
        NSName nsname = resolveQname(name);
        output = (XSLOutput)outputSet2.get(nsname);
        if (output == null) {
          output = outputNode;
          outputSet2.put(nsname, outputNode);
        }
        output.merge(outputNode); // merge to the right place.
      }
    }

    else  // xslj:output
    {
      output = (XSLOutput)outputSet.get(name);
      if (output == null) {
        output = outputNode;
        outputSet.put(name, outputNode);
      }
      output.merge(outputNode);
    }
  }

  /**
   * Looks up an xslj:output by its raw name string exactly as written; getOutput2 uses resolved
   * names instead and returns the global output for null.
   */
  XSLOutput getOutput(String Qname)
  {
    return (XSLOutput)outputSet.get(Qname);
  }

  XSLOutput getOutput2(NSName nsname)
  {
    if (nsname == null) return this.output;
    else
      return (XSLOutput)outputSet2.get(nsname);
  }

  /**
   * The first template for a name is stored directly. A second one turns the entry into a Vector,
   * and every later one is inserted at its front, so the Vector is newest first. Example: A, B and
   * C stored in that order give [C, B, A], and getNamedTemplate returns C.
   */
  void addNamedTemplate(NSName nsName, XSLTemplate template) throws XSLException
  {
    Object obj;

    // templates with the same name are kept in a vector, newest first.
    if ((obj = namedTemplates.get(nsName)) == null)
      namedTemplates.put(nsName, template);
    else if (obj instanceof XSLTemplate) {
      Vector        vec = new Vector(5);
      vec.insertElementAt((XSLTemplate)obj, 0);
      vec.insertElementAt(template, 0);
      namedTemplates.put(nsName, vec);
    }
    else {
      ((Vector)obj).insertElementAt(template, 0);
    }
  }

  /**
   * Attribute sets with the same name merge: the later set's children are appended to the set
   * stored first, which stays in the table.
   */
  void addAttributeSet(XSLAttributeSet attrSet) throws XSLException
  {
    NSName nsName;
    XSLAttributeSet aSet;
    FastVector grandchildren;
    int size, i;

    nsName = (NSName)attrSet.getName();

    if ((aSet = (XSLAttributeSet)attributeSets.get(nsName)) != null) {
      grandchildren = attrSet.children;
      size = grandchildren.size();
      for (i = 0; i < size; i++)
        aSet.appendChild((XSLNode)grandchildren.elementAt( i ));
    }
    else attributeSets.put(nsName, attrSet);
  }

  /**
   * Finds another template that matches the context node in the current template's mode. A sorted
   * copy of the filled slots is made and the current template is located in it. The search then
   * walks from the slot just before it down to index 0. The first match becomes the current
   * template and is returned; the result is null when nothing matches.
   */
  XSLTemplate getNextMatchingTemplate(XSLTContext cprst) throws XSLException, XQException
  {
    int j;
    float maxPriority;
    XSLExprBase nxprs;

    // drop trailing empty slots, then sort
    XSLTemplate[] tmpls = normalizeTemplates(this.templates);
    sortTemplates(tmpls);

    XSLTemplate tmpl = this.templates[currentTmpl];
    // This loop has an empty body; it only stops at the current template's position in the sorted
    // copy.
    for (j=0; j<tmpls.length && tmpl!=tmpls[j]; j++);

    XMLNode node = cprst.getContextNode();
    XSLTemplate     template;

    // maxPriority stays at -1000 through the loop, so every matchTemplate call gets the same bar.
    maxPriority = (float)-1000;
    // traverse templates in reverse order
    NSName mode = templates[currentTmpl].getMode();

    int i = j;
    for(i--; i >= 0; i--) {
      template = tmpls[i];
      nxprs = (XSLExprBase) template.matchTemplate(node, mode, maxPriority, cprst);
      if( nxprs != null ) {
          /* record result and exit. */
          int idx = 0;
          // currentTmpl indexes templates, not the sorted copy, so the match's position is looked
          // up again in templates.
          for( ;idx < templates.length  && template != templates[idx]; idx++ );
          currentTmpl = idx;
          return template;
      }
    }
    return null;
  }

  /**
   * Returns a new array of the filled slots. The non-null slots are counted and that many are
   * copied from the start, which works because addTemplate fills templates from index 0 without
   * gaps.
   */
  private XSLTemplate[] normalizeTemplates(XSLTemplate[] tmpls)
  {
      int last = 0;
      for ( int i = 0; i < tmpls.length; i++ )
      {
          if ( tmpls[i] != null )
              last++;
      }

      XSLTemplate[] templates = new XSLTemplate[last];
      System.arraycopy(tmpls, 0, templates, 0, last);

      return templates;
  }

  /**
   * Builds a sort key with the negated import priority in the high 32 bits and the template
   * priority in the low bits. Ascending keys put higher import priority first and, within one
   * import priority, lower template priority first. Example: import priority 2 with priority 1
   * gives -8589934591, and import priority 1 with priority 5 gives -4294967291, so the first
   * template sorts ahead. The cast drops any fractional part of the priority.
   */
  private long makeKey(XSLTemplate tmpl)
  {
      return ((0L - tmpl.getImportPriority()) << 32) + (long) tmpl.getPriority();
  }

  /**
   * Sorts in place by makeKey with a bubble sort and returns the same array. Equal keys are never
   * swapped, so ties keep their input order.
   */
  private XSLTemplate[] sortTemplates(XSLTemplate[] tmpls)
  {
    XSLTemplate swap;
      for ( int i = tmpls.length-1; i >= 0; i-- )
      {
          for ( int j = 0; j < i; j++ )
          {
              if (makeKey(tmpls[j]) > makeKey (tmpls[j+1]))
              {
                  swap = tmpls[j];
                  tmpls[j] = tmpls[j+1];
                  tmpls[j+1] = swap;
              }
          }
      }

      return tmpls;
  }

  /**
   * Chooses the template for a node in a mode. XML declarations and DTD nodes get the empty
   * fallback at once. Otherwise the candidate vector is chosen by node kind and scanned from its
   * last entry, so among equal priorities the last one added wins. A template is tried only if its
   * declared priority beats the best so far, and the priority of the matched expression becomes
   * the new bar. The winner's index is kept in currentTmpl for the apply-imports and next-match
   * searches.
   */
  XSLTemplate getMatchingTemplate(XMLNode node, NSName mode, XSLTContext cprst)
               throws XSLException, XQException
  {
    if ((node instanceof XMLDeclPI) || (node instanceof DTD))
        return builtinNullTemplate;

    int j;
    FastVector tmplFVec;
    XSLTemplate maxTmpl = null;
    XSLTemplate template;
    float maxPriority = (float)-1000;
    XSLExprBase nxprs;

    // Limit search to templates of the same import priority/level

    if (node instanceof XMLElement) {
      // An element with no vector of its own uses otherElemTmpl, which holds only the wide
      // templates.
      String name = ((XMLElement)node).getNodeLocalName();
      tmplFVec = (FastVector)elemTemplates.get(name);
      if (tmplFVec == null)
            tmplFVec = otherElemTmpl;
    }
    else if (node instanceof XMLText) {
      tmplFVec = textTemplates;
    }
    else {
      tmplFVec = otherTemplates;
    }


    // mImportLevel stays -1 until the first match; after that, the scan ends at the first template
    // with a greater importLevel.
    int mImportLevel = -1;

    for (j = tmplFVec.size()-1; j >= 0; j--) {
      template = (XSLTemplate)tmplFVec.elementAt(j);
      if (mImportLevel != -1 &&
          template.importLevel > mImportLevel) break; // at this point, maxTmpl is going to have a priority that's higher than any remaining ones

      if (template.getPriority() > maxPriority) {
        nxprs = template.matchTemplate(node, mode, maxPriority, cprst);
        if( nxprs != null ) {
          /* record the best match so far */
          currentTmpl = template.index;
          maxTmpl = template;
          maxPriority = nxprs.getPriority();
          mImportLevel = template.importLevel;
        }
      }
    }

    // When nothing matched, elements get the apply-templates fallback, text and attribute nodes
    // get the value-of fallback, and anything else gets the empty template. For the first two,
    // currentTmpl becomes -1, so a later getMatchingImportTemplate returns null.
    if (maxTmpl == null) {
              if (node instanceof XMLElement) {
                  currentTmpl = -1;
                  maxTmpl = builtinElementTemplate;
              } else if (node.getNodeType() == XMLNode.TEXT_NODE || node.getNodeType() == XMLNode.ATTRIBUTE_NODE) {
                  currentTmpl = -1;
                  maxTmpl = builtinTextTemplate;
              } else maxTmpl = builtinNullTemplate;
    }

    return maxTmpl;
  }


  /**
   * Searches templates added before the current one. It first steps back from currentTmpl to the
   * nearest template whose importLevel is above the current one, returning null if there is none.
   * From there it walks toward index 0 and stops at the first template whose importPriority is not
   * greater than the current template's, or whose importLevel falls below that of the best match.
   * The best match is picked by priority as in getMatchingTemplate, and currentTmpl moves to it,
   * so a nested call continues from there.
   */
  XSLTemplate getMatchingImportTemplate(XSLTContext cprst)
               throws XSLException, XQException
  {
    XMLNode node = cprst.getContextNode();

    XSLTemplate maxTmpl = null;
    XSLTemplate     template;

    float maxPriority = (float)-1000;
    int     maxLevel = -1;
    int i = -1;

    // After a fallback template or before any match, there is nothing to search from.
    if( currentTmpl <= -1 )
        return null;

    int impPrec = templates[currentTmpl].importPriority;
    int currentLevel = templates[currentTmpl].importLevel;
    XSLExprBase nxprs;
    // The search uses the current template's mode; the caller cannot choose one.
    NSName mode = templates[currentTmpl].getMode();

    int lastIdx = -1;
    for( i=currentTmpl; i>=0; i-- ) {
        if( templates[i].importLevel > currentLevel ) {
            lastIdx = i;
            break;
        }
    }
    if ( lastIdx == -1 )
        return null;

    for( i=lastIdx; i >= 0; i-- ) {
      template = templates[i];
      if( template.importPriority <= impPrec ) return maxTmpl;
      if( maxLevel != -1 && template.importLevel < maxLevel )
          return maxTmpl;

      if( maxPriority < template.getPriority() ) {
        nxprs = (XSLExprBase) template.matchTemplate(node, mode, maxPriority, cprst);
        if( nxprs != null ) {
          /* record the best match so far */
          currentTmpl = i;
          maxTmpl = template;
          maxPriority = nxprs.getPriority();
          maxLevel = template.importLevel;
        }
      }
    }
    return maxTmpl;
  }

  /**
   * For a name declared more than once, this returns the newest declaration, the front of the
   * Vector.
   */
  XSLTemplate getNamedTemplate(NSName nsName) throws XSLException
  {
    Object obj;

    if ((obj = namedTemplates.get(nsName)) == null)
      return null;
    else if (obj instanceof XSLTemplate) {
      return (XSLTemplate)obj;
    }
    else {
      return (XSLTemplate)((Vector)obj).elementAt(0);
    }
  }

    /**
     * With a single declaration, that template itself is returned. With several, a copy is sorted
     * by makeKey and the entry just before xslTemplate is returned, or null when xslTemplate sorts
     * first. If xslTemplate is not among them, the loop ends at size and the last sorted entry is
     * returned.
     */
    XSLTemplate getSortedNamedTemplate(XSLTContext cprst,
                                       XSLTemplate xslTemplate)
    throws XSLException
    {
      NSName     name;
      Object     obj;

      name = xslTemplate.templateNSName;

      if ((obj = namedTemplates.get(name)) == null)
        return null;
      else if (obj instanceof XSLTemplate) {
        return (XSLTemplate)obj;
      }
      else {
        XSLTemplate[] tmpls = convertNamedTemplates((Vector)obj);
        sortTemplates(tmpls);
        int size = tmpls.length;
        int i = 0;
        for (i=0; i<size; i++)
          {
            if (tmpls[i] == xslTemplate) break;
          }
          if(i==0) return null;
          else return tmpls[i-1];

      }
  }

  /**
   * Copies the Vector into an array in its newest-first order, ready to be sorted.
   */
  private XSLTemplate[] convertNamedTemplates(Vector tmpl)
  {
      int size = tmpl.size();
      XSLTemplate[]  tmpls = new XSLTemplate[size];
      for (int i=0; i<size; i++)
      {
          tmpls[i] = (XSLTemplate)tmpl.get(i);
      }
      return tmpls;
  }

    /**
     * Because the Vector is newest first, the template returned is the one declared just before
     * xslTemplate. Example: with [C, B, A], B gives A and A gives null. A template not in the
     * Vector also gives null, since the loop ends at size.
     */
    XSLTemplate getImportedNamedTemplate(XSLTContext cprst,
                                         XSLTemplate xslTemplate)
    throws XSLException
    {
      // Return null if:
      // - a template with that name cannot be found
      // - xslTemplate is the last in the series
      // Otherwise, find it and return the immediate next one.
      NSName     name;
      Object     obj;

      name = xslTemplate.templateNSName;

      if ((obj = namedTemplates.get(name)) == null) {
        return null;
      }
      else if (obj instanceof XSLTemplate) {
        // Return null since there's no other templates with the same name
        return null;
      }
      else {
        // Find that template, and return the one right after.
        Vector vec = (Vector)obj;

        int size = vec.size();
        int i=0;
        for(i=0; i<size; i++)
        {
          if(xslTemplate == (XSLTemplate)vec.elementAt(i)) break;
        }

        if (i>=(size-1)) return null;
        else return (XSLTemplate)vec.elementAt(i+1);
      }
    }

  XSLAttributeSet getAttributeSet(NSName nsName) throws XSLException
  {
    return (XSLAttributeSet)attributeSets.get(nsName);
  }

  /**
   * Prefixes are made from a per-stylesheet counter: ns0, then ns1, and so on.
   */
  String getNewNamespacePrefix() throws XSLException
  {
    return "ns" + namespacePrefixCount++;
  }

  /**
   * Registers extension element classes from an xslj:extlib declaration; only language Java is
   * handled. Each child maps its name to its classname under the key implements:name, the same
   * form getExtensionElement builds. Example: implements urn:e with a child named run gives the
   * key urn:e:run. A later child with the same key overwrites the earlier one.
   */
  private void addExtLib(XSLNode extLib) throws XSLException
  {
    String implementsUrl =
      (String)extLib.getAttribute("", "implements");

    String language =
      (String)extLib.getAttribute("", "language");

    if (!language.equals("Java")) {
	// only Java is supported
	return;
    }

    if (extElements == null) {
      extElements = new HashMap(20);
    }

    FastVector children = extLib.children;
    int size = children.size();

    // Entries are keyed by "implements:name"; later ones overwrite earlier ones.
    for (int i = 0; i < size; i++) {
	XSLNode extElement = (XSLNode)children.elementAt(i);
	String elementName =
	    (String)extElement.getAttribute("", "name");
	String classname =
	    (String)extElement.getAttribute("", "classname");

	extElements.put(implementsUrl + ":" + elementName, classname);
    }
  }

  /**
   * Takes a whitespace-separated list of prefixes, resolves each through resolver and records the
   * resulting URI. The map serves as a set, with the URI as both key and value. Example: "a b"
   * records the URIs bound to a and to b.
   */
  void addExtensionNamespace(NSResolver resolver, String xslvalue)
  {
    StringTokenizer tokens = new StringTokenizer(xslvalue);
    int size = tokens.countTokens();
    String nsPrefix = null;
    String nsURI = null;
    String extnUri;

    if (extNamespaces == null) {
      extNamespaces = new HashMap(20);
    }

    for (int i = 0; i < size; i++) {
      nsPrefix = tokens.nextToken();
      nsURI = resolver.resolveNamespacePrefix(nsPrefix);
      extnUri = nsURI;

      extNamespaces.put(extnUri, extnUri);
    }
  }

  boolean isExtensionNamespace(String namespace)
  {
    if (extNamespaces != null) {
      return extNamespaces.get(namespace) != null;
    }
    else {
      return false;
    }
  }

  /**
   * Get the extension element's class name.
   * @param namespace the namespace URI of the extension element.
   * @param localpart the local name of the extension element.
   * @return the class name registered for that element, or null.
   */
  String getExtensionElement(String namespace, String localpart)
  {
    if (extElements != null) {
      return (String)extElements.get(namespace + ":" + localpart);
    }
    else {
      return null;
    }
  }

  public XMLSchema getSchema() { return schema; }

  public void error(String errMesg, int severity) throws XSLException
  {
    err.error(severity, 1, errMesg);
  }

  public void error(XSLNode node, String errMesg, int severity) throws XSLException
  {
    err.error(severity, 1, errMesg);
  }

  /**
   * After the error stream is flushed, the first recorded error, if any, is thrown as an
   * XSLException carrying the whole XMLError; the XMLError is reset only when nothing was
   * recorded. A failure while writing the error stream is itself recorded as error 1900, so it
   * also ends in the exception.
   */
  void flushErrors(XMLError err) throws XSLException
  {
    try {
      err.flushErrorStream();
    }
    catch (IOException ex) {
      err.setException(ex);
      err.error1(1900, 1,
                 ex.getMessage());
    }

    int ecode;
    if ((ecode = err.getFirstError()) != -1) throw new XSLException(err, ecode);
    else err.reset();
  }

  void setDocument(XMLDocument xsldoc) { this.xsldoc = xsldoc; }

  public XMLDocument getDocument() { return xsldoc; };

  void set2029Compatibility(boolean compat)
  {
    compat2029 = compat;
  }

  public boolean is2029Compatible()
  {
    return compat2029;
  }

  /**
   * executeDebug reads this flag to decide whether to start suspended.
   */
  void setSuspendFlag(boolean flag) {
    suspendFlag = flag;
  }

  /**
   * The count methods are synchronized, so callers on different threads update and read one
   * consistent count.
   */
  synchronized void incrSuspendCount() {
    suspendCount++;
    XSLJDWPUtil.printTrace(dbgProp, "After incrSuspendCount, supendCount = "+suspendCount);
  }

  public synchronized void decrSuspendCount() {
    suspendCount--;
    XSLJDWPUtil.printTrace(dbgProp, "After decrSuspendCount, supendCount = "+suspendCount);
  }

  public synchronized int getSuspendCount() {
    return suspendCount;
  }

  public XSLJDWPEventManager getEventManager() {
    return jdwpEventManager;
  }

  /**
   * Returns 1 from construction and 7 once endContent has finished.
   */
  public int getClassStatus() {
    return jdwpStatus;
  }

  /**
   * Returns the global variable list itself, so changes made through the result affect
   * processVariables.
   */
  public FastVector getFields()
  {
    return varList;
  }

  // Delegate functions
  public XSLJDWPVirtualMachine getJDWPVirtualMachine()
  {
    return jdwpVM;
  }

  public XSLJDWPMethod getJDWPMethod()
  {
    return jdwpMethod;
  }

  public XSLJDWPObjectReference getJDWPObjectReference()
  {
    return jdwpOR;
  }

  public XSLJDWPThreadReference getJDWPThreadReference()
  {
    return jdwpTR;
  }

  public XSLJDWPReferenceType getJDWPReferenceType()
  {
    return jdwpRT;
  }

  public XSLJDWPStackFrame getJDWPStackFrame()
  {
    return jdwpSF;
  }

  public XSLJDWPOutQueue getJDWPOutQueue()
  {
    // Null until setJDWPDebugger has been called.
    if (jdwpDebugger == null) return null;
    else return jdwpDebugger.getOutQueue();
  }

  // setJDWPDebugger for delegate functions

  void setJDWPDebugger(XSLJDWPDebugger dbg)
  {
    // Must be called before executeDebug, because event reporting and waitMode both read
    // jdwpDebugger. The virtual machine, thread and reference-type delegates are pointed at the
    // same debugger.
    jdwpDebugger = dbg;
    jdwpVM.setVM(dbg);
    jdwpTR.setVM(dbg);
    jdwpRT.setVM(dbg);
  }

  public XSLJDWPDebugger getJDWPDebugger()
  {
    return jdwpDebugger;
  }

  public Hashtable[] getClassID2methodID()
  {
    return classID2methodID;
  }

  public Hashtable[] getClassID2methodName()
  {
    return classID2methodName;
  }

  public void setClassID2methodID(Hashtable[] id)
  {
    classID2methodID = id;
  }

  public void setClassID2methodName(Hashtable[] names)
  {
    classID2methodName = names;
  }
  // END of delegate functions

  public Hashtable getClassMethodParams()
  {
    return classMethodParams;
  }

  public XSLDebugProp getXSLDebugProp()
  {
    return dbgProp;
  }

  public LinkedList getFrameValues()
  {
    return frameValues;
  }

  public LinkedList getFrameParams()
  {
    return frameParams;
  }

  public LinkedList getFrames()
  {
    return frames;
  }

  /******************** JDWP Support ************************************/

  void initializeDebug(XSLTContext xstContext)
  {
    // the following object might already be initialized by somebody else
    // e.g., for example, test harnesses...
    // in that case, we don't create new instance for those object.
    if (jdwpOR == null) {
      // Objects that are already set are kept; only the reference type is rebound to the current
      // context on every call.
      jdwpOR = new XSLJDWPObjectReference(xstContext);
      jdwpVM.setJDWPObjectReference(jdwpOR);
    }
    if (jdwpSF == null) {
      jdwpSF = new XSLJDWPStackFrame();
      jdwpSF.setXSLTContext(xstContext);
    }

    jdwpRT.setXSLTContext(xstContext);
  }

  public Stack getLineTables()
  {
    return lineTables;
  }

  public Stack getVariableTables()
  {
    return variableTables;
  }

  // end jdwp

  public Properties getOutputProperties()
  {
    // Properties.clone makes a shallow copy of the table, so callers who change the result leave
    // the stylesheet's output settings untouched.
    return (Properties)output.getProps().clone();
  }

    public Transformer newTransformer()
    {
        // The JAXP Templates entry point. Each call makes a new JXTransformer over this stylesheet
        // and copies the secure setting only when one was set.
        JXTransformer trans = new JXTransformer(this );

        if ( secure != null )
            trans.setSecure(secure);

        return trans;
    }

    public XSLOutput getXSLOutput()
    {
        return output;
    }

    public void setSecure( Boolean b )
    {
        secure = b;
    }

    public void setHasLastFN()
    {
        // Once set, the flag stays on, and every later execute call disables streaming.
        hasLastFN = true;
    }

    //User Defined Functions support
    void addUserDefinedFunctionToPool(XSLFunctionDS funcds) throws XSLException
    {
        // Rejects names without a prefix. Also rejects a function whose namespace, local name,
        // arity and import precedence all equal those of an earlier one; the same name with a
        // different arity or precedence is stored alongside. Example: f:g with arity 1 added twice
        // at precedence 0 throws, while at precedences 0 and 1 both are stored.
        String prefix = funcds.funcqname.getPrefix();
        if(prefix == null || prefix == "")
            throw new XSLException(funcds.funcqname.getLocalName()+" is not a legal qname, xsl:function must have a prefix");

        //the origin function pool is null, just add the value
        if(funcpool == null){
            funcpool = new Vector(5,5);
            funcpool.add(funcds);
        }
        else{
            //make sure it is not a duplicated one
            for(int i=0; i<funcpool.size(); i++){
                XSLFunctionDS dup = (XSLFunctionDS)funcpool.get(i);
                if(funcds.funcqname.getNamespace().equals(dup.funcqname.getNamespace()) && 
                   funcds.funcqname.getLocalName().equals(dup.funcqname.getLocalName()) &&
                   funcds.arity == dup.arity && funcds.importprecedence == dup.importprecedence){
                    throw new XSLException(dup.funcqname.getQualifiedName()+" is already defined with arity of "+dup.arity+" and import precedence of "+dup.importprecedence);
                }
            }
            funcpool.add(funcds);
        }
    }
    
    /**
     * This version does not keep arity info.
     */
    public XSLFunction getUserDefinedFunctionFromPool(String fnUri, String fnName) throws XSLException{
        return getUserDefinedFunctionFromPool(new NSNameImpl("", fnName, fnUri));
    }

    /**
     * This version does not keep arity info.
     */
    public XSLFunction getUserDefinedFunctionFromPool(NSName qname) throws XSLException
    {
        // Names whose URI starts with the Oracle Java extension namespace give null, except
        // node-set. Otherwise the pool is scanned in registration order.
        XSLFunctionDS funcds = null;
        
        if(funcpool == null)
            return null;
        else{
            String qnamespace = qname.getNamespace();
            String qlocalname = qname.getLocalName();
            //java function check
            if((qnamespace.startsWith("http://www.oracle.com/XSL/Transform/java")) && (!qlocalname.equals("node-set"))) //oracle extension function
                return null;
            int i;
            // Arity is ignored here: the first registered function of that name is returned. An
            // empty pool or an unknown name gives null.
            for(i=0; i<funcpool.size(); i++){
                funcds = (XSLFunctionDS)funcpool.get(i);
                if(!funcds.funcqname.getNamespace().equals(qname.getNamespace()) ||
                   !funcds.funcqname.getLocalName().equals(qname.getLocalName())){
                    continue;
                }
                else
                    break;
            }
            if(i == funcpool.size())
                return null;
            else 
                return funcds.node;
        }
    }
    
    /**
     * Requires an exact match on namespace, local name and arity and returns the first such
     * function, throwing when the pool is empty or nothing matches. Precedence is not compared, so
     * the earliest registered of several same-arity definitions wins.
     */
    public XSLFunction getUserDefinedFunctionFromPool(NSName qname, int arity) throws XSLException
    {
        XSLFunctionDS funcds = null;
        
        if(funcpool == null)
            throw new XSLException(qname.getLocalName()+" function under namespace "+qname.getNamespace()+" with "+arity+" param(s) is not defined.");
        else{
            int i;
            for(i=0; i<funcpool.size(); i++){
                funcds = (XSLFunctionDS)funcpool.get(i);
                if(funcds.arity != arity ||
                   !funcds.funcqname.getNamespace().equals(qname.getNamespace()) ||
                   !funcds.funcqname.getLocalName().equals(qname.getLocalName())){
                    continue;
                }
                else
                    break;
            }
            if(i == funcpool.size())
                throw new XSLException(qname.getLocalName()+" function under namespace "+qname.getNamespace()+" with "+arity+" param(s) is not defined.");
            else 
                return funcds.node;
        }
    }
    
    //User Defined Sort keys support 
    void addSortKey(NSName qname, XSLSortKey node)
    {
        // A later sort key with the same name replaces the earlier one.
        if(sortkeypool == null)
            sortkeypool = new HashMap(5);
        sortkeypool.put(qname, node);
    }

    public XSLSortKey getSortKey(NSName qname)
    {
        if(sortkeypool == null)
            return null;
        return (XSLSortKey)sortkeypool.get(qname);
    }

    /**
     * Expands use-character-maps references depth-first into the shared expandedCharacterMaps and
     * returns it. Each name the map refers to is expanded first and then appended; the name passed
     * in is not appended. Example: if A uses B and B uses C, getCharacterMap(A) appends C and then
     * B, leaving [C, B]. The list is never cleared, so repeated calls keep appending. An undefined
     * name reports error 1063 and adds nothing.
     */
    Vector getCharacterMap(NSName name) throws XSLException 
    {
        if (expandedCharacterMaps == null)
            expandedCharacterMaps = new Vector(5, 5);
        if (characterMaps == null)
            characterMaps = new HashMap(5);
        XSLCharacterMap  cmap = 
            (XSLCharacterMap)characterMaps.get(name);
        if (cmap == null) {
            //
            // raise error, since use-character-maps="foo" was not previously defined
            //
            err.error1(1063, 
                                        1, 
                                        name.getExpandedName());
        }
        else {
            Vector mmaps = cmap.getMaps();
            if (mmaps != null) {
                for (int i=0; i<mmaps.size(); i++) {
                    NSName mname = (NSName)mmaps.get(i);
                    getCharacterMap(mname);
                    expandedCharacterMaps.add(mname);
                }
            }
        }
        return expandedCharacterMaps;
    }

    /**
     * Builds one character-to-string table from expandedCharacterMaps in list order, so when two
     * maps define the same character, the later map wins. Names with no stored map are skipped.
     * Example: with [C, B] where both map x, B's string is kept.
     */
    Properties mergeCharacterMap()
    {
        Vector map = null;
        Properties mergedMap = new Properties();
        for (int i = 0; i < expandedCharacterMaps.size(); i++) {
            NSName name = (NSName)expandedCharacterMaps.get(i);
            if (characterMaps.get(name) == null)
                continue; // undefined: getCharacterMap reported 1063
            map = ((XSLCharacterMap)characterMaps.get(name)).getMap();
            if (map != null) {
                for (int j = 0; j < map.size(); j++) {
                    XSLOutputCharacter oc = (XSLOutputCharacter) map.get(j);
                    mergedMap.put(oc.getCharacter(), oc.getString());
                }
            }
        }
        return mergedMap;
    }
    
    /**
     * The same name at the same importLevel reports error 1064. A new map with a lower importLevel
     * than the stored one replaces it, and one with a higher importLevel is ignored. Example: with
     * a map stored at level 2, a new one at level 1 replaces it and a new one at level 3 is
     * dropped.
     */
    void addCharacterMap(NSName name, XSLCharacterMap newCMap) throws XSLException
    {
        if (characterMaps == null) {
            characterMaps = new HashMap(5);
        }
        XSLCharacterMap  existedCMap = 
            (XSLCharacterMap)characterMaps.get(name);
        if (existedCMap == null) {
            characterMaps.put(name, newCMap);
        }
        else if (existedCMap.importLevel == newCMap.importLevel) {
            //
            // raise error, since import/include conflict
            //
            err.error1(1064, 
                           1,
                           name.getExpandedName());
        }
        else if (existedCMap.importLevel > newCMap.importLevel) {
            characterMaps.put(name, newCMap);
        }
    }
    
    public void setPrecedingAxis( boolean b )
    {
        precedingAxis = b;
    }

    public boolean getPrecedingAxis()
    {
        return precedingAxis;
    }

  /**
   * Properties.
   **/
  XSLTemplate[] templates = new XSLTemplate[5];
  /**
   * numTempl counts the filled slots and templSize is the array length; addTemplate doubles the
   * array when the two meet.
   */
  int numTempl = 0;
  int templSize = 5;

  int importLevel = 0;
  /**
   * Index into templates of the last matched template, shared by the three matching methods; it is
   * -1 before any match and after a fallback template is chosen.
   */
  int currentTmpl = -1;

  XSLTemplate builtinElementTemplate;
  XSLTemplate builtinTextTemplate;
  XSLTemplate builtinNullTemplate;

  Stack nodeListStack;
  /**
   * Each value is either one XSLTemplate or a newest-first Vector of same-named templates.
   */
  HashMap namedTemplates;
  HashMap attributeSets;
  FastVector imports;
  int namespacePrefixCount = 0;
  URL baseURL;
  XSLNode    topLevelStylesheetRoot = null;
  FastVector    varList;
  /**
   * Parameter values keyed by NSNameImpl. setParam creates the table on first use, and execute and
   * executeDebug pass it to processVariables.
   */
  Hashtable   params;
  HashMap decimalFormats;
  HashMap namespaceAliasHashtable;
  /**
   * Holds the newest XSLKey for each name, with older same-named keys chained behind it.
   */
  HashMap keyHashtable;
  XMLError err;
  FastVector spaceElems;
  int numSpaceElems;
  boolean fwdCompFlag = false;
  boolean debugFlag = false;
  XSLNode  dbgNode;
  boolean  suspendFlag = false;
  /**
   * Read and changed only through the synchronized suspend methods.
   */
  int   suspendCount = 0;
  XSLJDWPDebugger jdwpDebugger;
  XSLDebugProp dbgProp;
  String jdwpErrMesg;
  Stack  variableTables = new Stack();
  Stack  lineTables = new Stack();
  Hashtable  classMethodParams = new Hashtable();
  Stack      glbLineTable = new Stack();
  Stack      glbVarTable = new Stack();
  Hashtable  classID2methodID[] = new Hashtable[5];
  Hashtable  classID2methodName[] = new Hashtable[5];
  XSLJDWPMethod jdwpMethod = new XSLJDWPMethod();
  XSLJDWPThreadReference jdwpTR = new XSLJDWPThreadReference();
  /**
   * frameValues is indexed by the size of frames in processVariables, so each frame needs a
   * matching value list.
   */
  private LinkedList      frames = new LinkedList();
  LinkedList frameParams = new LinkedList();
  LinkedList frameValues = new LinkedList();
  XSLJDWPReferenceType jdwpRT = new XSLJDWPReferenceType();
  XSLJDWPObjectReference jdwpOR;
  XSLJDWPStackFrame jdwpSF;
  XSLJDWPVirtualMachine jdwpVM = new XSLJDWPVirtualMachine();
  /**
   * Reported by getClassStatus and changed by endContent.
   */
  int jdwpStatus = 1;
  XSLJDWPEventManager jdwpEventManager = new XSLJDWPEventManager(this);
  boolean warning = false;
  OutputStreamWriter out;
  XSLOutput output;
  /**
   * outputSet2 holds named xsl:output entries by resolved QName, and outputSet holds xslj:output
   * entries by raw name string.
   */
  HashMap outputSet2;
  HashMap outputSet;
  boolean compat2029 = false;

  /**
   * Parallel stacks of variable local names and namespaces kept in step by pushVariable and
   * popVariable.
   */
  private     FastVector    varNamesVec;
  private     FastVector    varNamespace;
  private     HashMap extNamespaces;
  /**
   * Extension element class names keyed by implements:name.
   */
  private     HashMap extElements;

    XMLSchema schema;
    SAXParser parser;
    XMLDocument xsldoc;

    private Properties xslfuncns = null;

    /**
     * User-defined functions in registration order; lookups return the first match.
     */
    private Vector funcpool;
    private HashMap sortkeypool;
    /**
     * The accumulated result of getCharacterMap; it is never cleared and is read by
     * mergeCharacterMap.
     */
    Vector expandedCharacterMaps;
    HashMap characterMaps;

    boolean precedingAxis;

    private Boolean secure;
    
    /**
     * Set by setHasLastFN; while true, execute turns streaming off on the context.
     */
    private boolean hasLastFN = false;
}
