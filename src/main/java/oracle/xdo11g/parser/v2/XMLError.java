/*
 * Stores parse messages through the inherited store and, on flush, replays them to a SAX
 * ErrorHandler, then a DOMErrorHandler, then the error stream. For the DOM handler this object is
 * itself the DOMError, with its dom fields overwritten for each message in turn. flushErrors wraps
 * any failure in XMLParseException, while flushErrors1 lets I/O and SAX exceptions through
 * unchanged. flushNodes marks the offending node and all its ancestors with properties and records
 * that path for getListTrees.
 */
package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XMLError is a mechanism to save messages for SAX parsing
 * and allowing flushing them through SAX Errorhandler interface.
 */
public class XMLError extends oracle.xdo11g.util.XMLError implements DOMError
{
  public XMLError()
  {
  }
  // implement the DOMError interface starts
  public short getSeverity()
  {
    return domSeverity;
  }
  public String getMessage()
  {
    return domMesg;
  }
  public void setMessage(int i, String msg)
  {
    // Replaces the stored text of message i; i must lie within the inherited message array or an
    // ArrayIndexOutOfBoundsException follows.
    mesg[i] = msg;
  }
  public String getType()
  {
    return domType;
  }
  public Object getRelatedException()
  {
    return domRelatedException;
  }
  public Object getRelatedData()
  {
    return domRelatedData;
  }
  public org.w3c.dom.DOMLocator getLocation()
  {
    return domLoc;
  }
  // implement DOMError interface ends

  public void setErrorHandler(ErrorHandler err)
  {
    // Registering a handler also calls showWarnings(true), as setDOMErrorHandler does.
    showWarnings(true);
    this.err = err;
  }

  public ErrorHandler getErrorHandler()
  {
    return err;
  }

  public void error(
    int count,
    int type,
    String code,
    String msg,
    String related,
    int line,
    int column,
    boolean resolved)
    throws XMLParseException
  {
    // Only line, column and related are passed on; count, type, code, msg and resolved are not
    // used here.
    error(line, column, related);
  }

  public void flushErrors() throws XMLParseException
  {
    // errLine is -1 when no error is stored; otherwise it indexes the message arrays, as
    // exp[errLine] in flushErrors1 shows.
    int errLine = getFirstError();
    try {
      // The order matters: a fatal message makes flushErrorHandler throw, so the DOM handler and
      // error stream are then skipped.
      if (err != null)
        flushErrorHandler();
      if (domErr != null)
        flushDOMErrorHandler();
      flushErrorStream();
    } catch (Exception e) {
      if (errLine != -1)
        throw new XMLParseException(this, errLine, e);
      else
        throw new XMLParseException(this, e);
    }
    // Messages are reset only when nothing was an error; when this throws, they stay stored.
    if (errLine != -1)
      throw new XMLParseException(this, errLine);
    else
      reset();
  }

  /**
   * Flushes all stored error messages into the registered ErrorHandler,
   * DOMErrorHandler and error stream.
   * I/O and SAX exceptions raised while flushing are rethrown as they are.
   * @exception XMLParseException
   * @see ErrorHandler
   */
  public void flushErrors1()
    throws XMLParseException, SAXParseException, SAXException, IOException
  {
    int errLine = getFirstError();

    try {
      if (err != null)
        flushErrorHandler();
      if (domErr != null)
        flushDOMErrorHandler();
      flushErrorStream();
    } catch (Exception e) {
      // The SAXParseException that flushErrorHandler throws for a fatal message leaves here as it
      // is; only other exceptions are wrapped.
      if (e instanceof IOException)
        throw (IOException) e;
      if (e instanceof SAXParseException)
        throw (SAXParseException) e;
      if (e instanceof SAXException)
        throw (SAXException) e;
      if (errLine != -1)
        throw new XMLParseException(this, errLine, e);
      else
        throw new XMLParseException(this, e);
    }
    if (errLine != -1) {
      // An IOException stored as the first error's cause is rethrown directly. With a SAX handler
      // set, the errors have already reached it, so no exception is raised and the store is reset.
      if (exp[errLine] != null && exp[errLine] instanceof IOException)
        throw (IOException) exp[errLine];
      else if (err == null)
        throw new XMLParseException(this, errLine);
    }
    reset();
  }

  // store the offending nodes - propertize their parents and add them to the list
  public void flushNodes(String errMessage, String attrQName)
  {
    // The stack receives the offending node first, then each ancestor up to the one whose
    // getParentNode is null. So its bottom is the error node and its top is the outermost
    // ancestor.
    Stack  errStack = new Stack();
    // The locator must be a DOMLocator here or a ClassCastException results.
    XMLNode currentNode = ((DOMLocator)this.getLocator()).getCurrentNode();
    XMLNode parentNode;

    // we check for errors related to value of attributes
    if (errMessage.indexOf("Attribute") != -1 || errMessage.indexOf("attribute") != -1)
    {
      XMLElement   tempElement = (XMLElement)currentNode;
      // If the element has no attribute named attrQName, the message goes on the element itself.
      XMLAttr      currentAttr = (XMLAttr)tempElement.getAttributeNode(attrQName);
      if (currentAttr != null)
        currentAttr.setProperty(this.validateErrNodeStr, errMessage);
      else
        currentNode.setProperty(validateErrNodeStr,  errMessage);
    }
    else
    {
      currentNode.setProperty(validateErrNodeStr, errMessage);
    }
    errStack.push(currentNode);
    while ((parentNode = (XMLNode)currentNode.getParentNode()) != null)
    {
      errStack.push(parentNode);
      // Ancestors get only the Boolean parent flag; only the error node or attribute carries the
      // message.
      parentNode.setProperty(this.validateErrParentStr, new Boolean(true));
      currentNode = parentNode;
    }
    // errStacklist gets one stack per call and is never cleared in this class.
    errStacklist.addElement(errStack);
  }

  public Vector getListTrees()
  {
    return errStacklist;
  }
 
  // set the errHandler flag
  public void setDOMErrorOption(boolean flag)
  {
    this.docErrFlag = flag;
  }

  // get the error Handler Flag
  public boolean getDOMErrorOption()
  {
    return this.docErrFlag;
  }

  void flushErrorHandler() throws SAXException, IOException
  {
    SAXParseException spe;
    int nerrs = getNumMessages();
    String emesg;
    if (nerrs == 0)
      return;
    for (int i = 0; i < nerrs; i++)
    {
      emesg = formatErrorMesg(i);
      // The SAX exception carries the message's stored cause only when there is one.
      if (exp[i] == null)
        spe = new SAXParseException(emesg, pubId[i], sysId[i], line[i], col[i]);
      else
        spe =
          new SAXParseException(emesg, pubId[i], sysId[i], line[i], col[i], exp[i]);
      switch (types[i])
      {
        case 0 : // fatal error
          // A fatal message with an IOException cause skips the handler; any other fatal message
          // is reported and then thrown, so later messages are never delivered.
          if (exp[i] instanceof IOException)
            throw (IOException) exp[i];
          err.fatalError(spe);
          throw spe;
        case 1 : // error
          err.error(spe);
          break;
        case 2 : // warning
          err.warning(spe);
          break;
      }
    }
  }

  void flushDOMErrorHandler()
  {
    int nerrs = getNumMessages();
    if (nerrs == 0)
      return;
    for (int i = 0; i < nerrs; i++)
    {
      // Message i is formatted before its text is copied into domMesg.
      formatErrorMesg(i);
      // message types: 2 = warning, 1 = error, otherwise fatal error
      if (types[i] == 2)
        domSeverity = DOMError.SEVERITY_WARNING;
      else if (types[i] == 1)
        domSeverity = DOMError.SEVERITY_ERROR;
      else
        domSeverity = DOMError.SEVERITY_FATAL_ERROR;
      // The handler reads message i through this object's getters during handleError; after the
      // loop they keep the last message.
      domMesg = this.mesg[i];
      domType = this.type[i];
      domRelatedException = this.exp[i];
      domRelatedData = this.relatedData[i];
      // create a Locator object that can be accessed from the Error object
      domLoc = new DOMLocator();
      // The locator carries a node only when the related data is an XMLNode.
      if (domRelatedData != null && domRelatedData instanceof XMLNode)
        domLoc.setCurrentNode((XMLNode)domRelatedData);
      else
        domLoc.setCurrentNode(null);
      domErr.handleError(this);
    }
  }

  void setDOMErrorHandler(DOMErrorHandler newdomErr)
  {
    showWarnings(true);
    this.domErr = newdomErr;
  }

  /**
   * Holds one path stack per flushNodes call.
   */
  Vector errStacklist = new Vector();
  ErrorHandler err;
  DOMErrorHandler domErr;
  short domSeverity;
  String domMesg;
  String domType;
  Object domRelatedException;
  Object domRelatedData;
  DOMLocator domLoc;
  private boolean docErrFlag = false;
  /**
   * Property keys used by flushNodes: the first carries the message, the second marks ancestors.
   */
  private String validateErrNodeStr = "oracle.xdo11g.schemavalidator.nodeerr";
  private String validateErrParentStr = "oracle.xdo11g.schemavalidator.parenterr";

}
