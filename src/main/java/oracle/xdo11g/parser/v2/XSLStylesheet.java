package oracle.xdo11g.parser.v2;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;

import oracle.xdo11g.jaxp.JXTransformer;
import oracle.xdo11g.jdwp.LineTable;
import oracle.xdo11g.jdwp.VariableTable;
import oracle.xdo11g.jdwp.XSLJDWPUtil;
import oracle.xdo11g.jdwp.XSLJDWPVirtualMachine;

/**
 * The XSLStylesheet class implements XSL Stylesheet objects
 * by wrapping an oracle.xdo11g.xslt.XSLStylesheet.
 */
public class XSLStylesheet implements Templates
{
  /**
   * XSLProcessor reads this field directly on every call. Every constructor assigns it before
   * returning.
   */
  public oracle.xdo11g.xslt.XSLStylesheet xss;

  /**
   * Creates an XSLStylesheet object. 
   * @throws XSLException if the stylesheet cannot be created
   */
  public XSLStylesheet() throws XSLException
  {
    xss = new oracle.xdo11g.xslt.XSLStylesheet();
  }

  /**
   * Creates an XSLStylesheet object from an XML document and a base URL.
   * @param doc - XML document (the stylesheet)
   * @param base - URL to translate any incomplete URLs used to reference the stylesheet.
   * @throws XSLException if the stylesheet cannot be created
   */
  public XSLStylesheet(XMLDocument doc, URL base) throws XSLException
  {
    xss = new oracle.xdo11g.xslt.XSLStylesheet(doc,base);
  }

  /**
   * Creates an XSLStylesheet object using the InputStream and baseURL parameters.
   * @param input - InputStream (the XSL stylesheet)
   * @param base - URL to translate any incomplete URLs used to reference the stylesheet.
   * @throws XSLException if the stylesheet cannot be created
   */
  public XSLStylesheet(InputStream input, URL base) throws XSLException
  {
    xss = new oracle.xdo11g.xslt.XSLStylesheet(input, base);
  }

  /**
   * Creates an XSL stylesheet object using the input URL.
   * @param url - URL of the XML document
   * @param baseURL - baseURL of the document
   * @throws XSLException if the stylesheet cannot be created
   */
  public XSLStylesheet(URL url, URL baseURL) throws XSLException
  {
    xss = new oracle.xdo11g.xslt.XSLStylesheet(url,baseURL);
  }

  /**
   * Creates an XSLStylesheet object using a Reader.
   * @param r - XML stylesheet input
   * @param baseURL - base URL of the document
   * @throws XSLException if the stylesheet cannot be created
   */
  public XSLStylesheet(Reader r, URL baseURL) throws XSLException
  {
    xss = new oracle.xdo11g.xslt.XSLStylesheet(r, baseURL);
  }

  //package-private.
  // XSLProcessor will use it to create the XSLStylesheet object.
  XSLStylesheet(oracle.xdo11g.xslt.XSLStylesheet xss) throws XSLException
  {
    // Keeps the given instance without copying. Parameters set through this wrapper therefore act
    // on an object that other holders may share.
    this.xss = xss;
  }
      
  /**
   * Returns the output media type.
   * @return String object
   */
  public String getOutputMediaType()
  {
    return xss.getOutputMediaType();
  }

  /**
   * Returns the output encoding of the stylesheet.
   * @return String object
   */
  public String getOutputEncoding()
  {
    return xss.getOutputEncoding();
  }

  /**
   * Removes the value of a parameter that has been set 
   * for the stylesheet object.
   * @param name - the parameter to be removed
   * @exception XSLException if the parameter cannot be removed
   */
  public void removeParam(String name) throws XSLException
  {
    xss.removeParam(name);
  }

  /**
   * Removes the values of all parameters that have been set for a stylesheet.
   * @exception  XSLException if the parameters cannot be reset
   * @see oracle.xdo11g.parser.v2.XSLStylesheet#setParam
   */
  public void resetParams() throws XSLException
  {
    xss.resetParams();
  }

  /**
   * Sets the value of a parameter to be used in the transformation.
   * @param name - parameter name
   * @param value - parameter value
   * @exception XSLException if the parameter cannot be set
   */
  public void setParam(String name, String value) throws XSLException
  {
    xss.setParam(name, value);
  }

  /**
   * Executes the XSL Stylesheet object with the given context.
   * @param context - a complete XSLT execution context for the stylesheet
   * @exception XSLException if the stylesheet cannot be executed
   */
  public void execute(XSLTContext context) throws XSLException
  {
    // The context must be an oracle.xdo11g.xslt.XSLTContext at run time; any other subclass throws
    // ClassCastException here.
    xss.execute((oracle.xdo11g.xslt.XSLTContext) context);
  }

  /**
   * Issue an error message generated from an XSL stylesheet.
   * @param   message - error message
   * @param   code - error code
   * @exception   XSLException for the reported error
   */
  public void error(String message, int code) throws XSLException
  {
    xss.error(message, code);
  }

  /**
   * Returns the output properties specified by the stylesheet.
   * @return Properties object
   */
  public Properties getOutputProperties()
  {
    return xss.getOutputProperties();
  }

  /**
   * Makes a new JXTransformer object and sets the XSL stylesheet to this object.
   * @return Transformer object
   */
  public Transformer newTransformer()
  {
    // Each call builds a new transformer, but all of them wrap this same xss.
    return xss.newTransformer();
  }

  /**
   * Registers each document as a debugger class, adding to the virtual machine's ID tables and the
   * stylesheet's method, line and variable tables. This wrapper's lock serializes concurrent
   * callers.
   */
  public synchronized void getJDWPClassesIDs(XMLDocument[] xmlDocs)
  {
    oracle.xdo11g.xslt.XSLStylesheet xss = this.xss;
    XSLJDWPVirtualMachine virtMachine = xss.getJDWPVirtualMachine();

    Hashtable classes2IDs = virtMachine.getClasses2IDs();
    Hashtable iDs2Classes = virtMachine.getIDs2Classes();

    // IDs continue after the entries already registered and are 1-based. With 3 existing entries
    // and two documents, the documents get IDs 4 and 5.
    int classID = iDs2Classes.size();

    for (int i=0; i<xmlDocs.length; i++)
    {
      // The system ID is the class signature key. A repeated system ID maps the signature to the
      // newest ID only. A null one makes Hashtable.put throw NullPointerException.
      String classSignature = xmlDocs[i].getSystemId();
      int newClassID = 1 + classID + i ;

      Integer xslClassID = new Integer(newClassID);
      
      virtMachine.getXMLSourceClassIDs().add(xslClassID);
      
      classes2IDs.put(classSignature,
            xslClassID);
      iDs2Classes.put (xslClassID,
            classSignature); 
      
      // Build methodID2methodName and methodName2methodID
      Hashtable[] methID2methName = xss.getClassID2methodID();
      Hashtable[] methName2methID = xss.getClassID2methodName();
      // The arrays are indexed by class ID minus one, so they must hold at least newClassID slots.
      // The result is reassigned because the returned array may differ from the one passed in.
      methID2methName =
        XSLJDWPUtil.ensureHashtableSize(methID2methName,newClassID);
      methName2methID =
        XSLJDWPUtil.ensureHashtableSize(methName2methID,newClassID);

      Hashtable methodID2methodName = new Hashtable();
      // Each document is registered as one class with exactly one method, ID 1 named "$$1". The
      // two maps built below are inverses of each other.
      Integer xslMethodID = new Integer(1); // single method per document
      String xslMethodName = "$$1";
      methodID2methodName.put (xslMethodID, xslMethodName);
      methID2methName[newClassID -1] = methodID2methodName;

      Hashtable methodName2methodID = new Hashtable();
      methodName2methodID.put (xslMethodName, xslMethodID);
      methName2methID[newClassID -1] = methodName2methodID;

      // The arrays are stored back on every pass, so a grown array replaces the one the stylesheet
      // held.
      xss.setClassID2methodID(methID2methName);
      xss.setClassID2methodName(methName2methID);
      
      // The line table spans the document from its start line to its end line, under the class and
      // method IDs above.
      LineTable lt = new LineTable(newClassID, xslMethodID.intValue(),
        xmlDocs[i].getStartLineNumber(),xmlDocs[i].getEndLineNumber());
      xss.getLineTables().push(lt);
      xss.getJDWPMethod().makeLineTable(lt);

      
      // building the variable tables
      VariableTable vt = new VariableTable(newClassID, 
             xslMethodID.intValue(), xss, xmlDocs[i].getStartLineNumber());
      xss.getVariableTables().push(vt);
      xss.getJDWPMethod().makeVariableTable(vt);
    }
  }
}
