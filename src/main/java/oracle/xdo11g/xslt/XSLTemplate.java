/*
 * Models one xsl:template. At compile time, setAttribute parses match, name, priority and mode,
 * and appendChild moves xsl:param children into the separate formalParams list. startContent then
 * checks that match or name is present, settles the priority and caches the pattern's anchor type
 * and name. At run time, matchTemplate tests a node in a mode, setParams pushes one value per
 * formal param onto the context's variable stack, and processAction runs the remaining children.
 * Each run-time method puts the template's base URL into the context and restores the saved one
 * afterwards.
 */
package oracle.xdo11g.xslt;

import java.io.PrintWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;

import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.NSNameImpl;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;

/**
 * Represents the xsl:template instruction
**/
class XSLTemplate extends XSLNode implements XSLConstants
{
  private XSLExprBase pattern;  // pattern to match elements
  private float       priority; // priority of the pattern
  private NSName      mode;     // Optional mode attribute
  /**
   * Stays -1 when there is no match pattern; otherwise startContent copies it from the pattern.
   */
  int                  anchorNodeType  = -1;
  /*
   * Cache of the anchor node's local name
   */
  String               anchorNodeLocalName = null;

  /* Anchor Node name in NS[0] and local name in [1]. */
  private String[]     anchorNodeName      = new String[2];
  private String      anchorNodeNamespace = null;

  String      patternString; // Save the string used in the pattern match
  int         importPriority;    // set by stylesheet
  int         index;
  int         importLevel;
  /**
   * Holds only the xsl:param children, in document order; nParams counts them and bounds every
   * loop over them.
   */
  FastVector  formalParams;
  private int nParams;
  NSName      templateNSName;         //named template
  boolean isBuiltInElementTemplate = false;
  

  // Constructor
  XSLTemplate(XSLStylesheet style) throws XSLException
  {
    super(style);
    localName = "template";
    elementType = 6;
  }

  /**
   * Match the node against this template's pattern in the given mode
   */
  XSLExprBase matchTemplate(XMLNode node, NSName modeTo,
                            float priorityFrom,
                            XSLTContext context) throws XSLException,XQException
  {
    // Check Mode
    if (modeTo.equals(mode) && pattern != null)
    {
      // The pattern is matched under the template's own base URL, and the caller's URL is put back
      // before returning.
      URL savedBaseURL = context.getBaseURL();
      context.setBaseURL(baseURL);
      XSLExprBase matchingPattern = pattern.matchPattern(node, priorityFrom, context);
      context.setBaseURL(savedBaseURL);

      if (matchingPattern != null)
         return matchingPattern;
    }
    return null;
  }

  /**
   * Process the sequence constructor contained in xsl:template
   */
  @Override
  public void processAction(XSLTContext context)
         throws XSLException, XQException
  {
    if (context.isInDebugMode())
    {
      // Debug data needs a label, so a template with no match attribute reports the empty string.
      if (patternString == null)
        patternString = "";
      addJDWPDataBefore(context, this, "xsl:template", patternString, (byte) 40);
    }

    context.getError().setLocator(this);
    // Saving and restoring around processChildren limits this template's xml:base to its own body.
    URL saveBaseURL = context.getBaseURL();
    context.setBaseURL(baseURL);
    setDefaultCollation(context);
    processChildren(context);
    context.setBaseURL(saveBaseURL);
    
    if (context.isInDebugMode())
    {
      addJDWPDataAfter(this, (byte) 41, null);
    }
  }

  /**
   * Append a xsl:param node into the children list
   */
  @Override
  public void appendChild(XSLNode child) throws XSLException
  {
    super.appendChild(child);

    // Only params in the XSLT namespace are moved; the namespace and local name are compared by
    // identity with the literals.
    if ((child instanceof XSLVariable && 
         (child.namespace == "http://www.w3.org/1999/XSL/Transform") &&
         (child.localName == "param")))
    {
       if (formalParams == null)
        formalParams = new FastVector(4);

       formalParams.addElement(child);
       nParams++;
       // super.appendChild already appended the param, so shrinking by one drops that last entry;
       // processChildren then never runs params, and setParams pushes them instead.
       children.setSize(children.size()-1);
    }
  }

  /**
   * Set an attribute on xsl:template
   */
  @Override
  public void setAttribute(String namespace, String qname,
                           String name, String value )
         throws XSLException,XQException
  {
    // Attributes in other namespaces skip these checks and go straight to the superclass; an
    // unknown attribute with no namespace reports an error.
    if (namespace == "")
    {
      if (name == "priority")
      {
        // The text is parsed as a float, so "0.5" gives 0.5f, and non-numeric text throws
        // NumberFormatException.
        priority = (new Float(value)).floatValue();
      }
      else
      if (name == "name")
      {
        templateNSName = resolveQname(value);
        // The template is registered with the stylesheet under its resolved QName as soon as the
        // attribute is read, before startContent runs.
        xss.addNamedTemplate(templateNSName, this);
      }
      else
      if (name == "match")
      {
        pattern = XSLExprBase.createPattern(value, this, true, xss);
        patternString = value;
      }
      else
      if (name == "mode")
      {
        mode = resolveQname(value);
      }
      else
      {
        /* Throwing error if attribute is not valid */
        xss.err.error2(1030, 1, name, "template");
      }
    }
    super.setAttribute(namespace, qname, name, value);
  }

  /**
   * Check for the required attributes
   */
  @Override
  public void startContent() throws XSLException
  {
    if (pattern == null && templateNSName == null) // Match or name must be present
    {
      xss.err.error2(1009, 1, "match", "template");
    }

    // An explicit priority is pushed into the pattern; without one, the template takes the
    // priority the pattern computed for itself.
    if (getAttribute("", "priority") != null)
    {
      if (pattern != null)
        pattern.setPriority(priority);
    }
    else
    {
      if (pattern != null)
      {
        priority = pattern.getPriority();
      }
    }

    if (pattern != null)
    {
      // Cache the node type and local name
      anchorNodeType = pattern.getAnchorType();
      // Fills the two-slot array with the namespace at [0] and the local name at [1].
      pattern.getAnchorName(anchorNodeName);
      anchorNodeNamespace = anchorNodeName[0];
      anchorNodeLocalName = anchorNodeName[1];
    }

    if (mode == null)
    {
      // A missing mode becomes an empty NSNameImpl, so the modeTo.equals(mode) test in
      // matchTemplate compares against a non-null default mode.
      mode = new NSNameImpl(); // Null Mode
    }
  }

  // Called at the end of the xsl:template element
  @Override
  void endContent() throws XSLException,XQException
  {
    super.endContent();
  }

  @Override
  public void finalizeXSLNode() throws XSLException,XQException
  {
    // Params were removed from children, so they are finalized here; super.finalizeXSLNode only
    // reaches the remaining children.
    for (int ii=0; ii<nParams; ++ii)
      ((XSLNode)formalParams.elementAt(ii)).finalizeXSLNode();

    super.finalizeXSLNode();      //process the children
  }

  /**
   * Return the mode of this template
   */
  NSName getMode()
  {
    return mode;
  }

  /**
   * Return the priority of this template;
   */
  float getPriority()
  {
    return priority;
  }

  /**
   * Return the import priority (i.e. precedence) of this template;
   */
  int getImportPriority()
  {
    return importPriority;
  }

  void setParams(Hashtable formParams, XSLTContext context) 
       throws XSLException, XQException
  {
    context.getError().setLocator(this);

    URL saveBaseURL = context.getBaseURL();
    context.setBaseURL(baseURL);

    if (context.isInDebugMode())
    {
      LinkedList frames = xss.getFrames();
      // Opens a new debug frame, marked by a null entry, unless the last frame is already one.
      // frameValues and frameParams each get a matching entry, so index size-1 addresses this
      // frame.
      if (frames.size() == 0 || (frames.size() > 0 && frames.getLast() != null))
      {
        frames.add(null);
        xss.frameValues.add(new LinkedList());
        xss.frameParams.add(new Integer(1));
      }
    }

    if (formParams != null)
    {
      // A passed value, looked up by the param's NSName, wins; otherwise the param's default is
      // evaluated. Exactly one value is pushed per param, in declaration order.
      for (int i=0; i < nParams; i++)
      {
        XSLVariable param = (XSLVariable)formalParams.elementAt(i);
        XPathSequence argument =
              (XPathSequence) formParams.get(param.getName());
        if (argument == null) 
        {
          argument = param.getValue(context);
        }
        context.pushVariable(argument);
        if (context.isInDebugMode())
          addParamValuesNums(xss, xss.getFrames().size()-1, argument);
      }
    }
    else
    {
      // With no argument table, every param takes its default value.
      for (int i=0; i < nParams; i++)
      {
        XSLVariable param = (XSLVariable)formalParams.elementAt(i);
        XPathSequence argument = param.getValue(context);
        context.pushVariable(argument);
        if (context.isInDebugMode())
          addParamValuesNums(xss, xss.getFrames().size()-1, argument);
      }
    }
    context.setBaseURL(saveBaseURL);
  }

  private void addParamValuesNums(XSLStylesheet xss, int index, 
                                  XPathSequence value)
  {
    ((LinkedList)xss.frameValues.get(index)).add(value);
    // Adds one to the frame's param count, so a fresh frame's 1 becomes 2 after the first value.
    Integer num = (Integer)xss.frameParams.get(index);
    int inum = num.intValue();
    inum++;
    xss.frameParams.set(index, new Integer(inum));
  }

  @Override
  void printChildren (PrintWriter out, int depth)
  {
    // Params are printed first because they no longer appear among the children.
    for (int i=0; i< nParams; ++i)
      ((XSLNode)formalParams.elementAt(i)).printXSLNode(out, depth);

    super.printChildren(out, depth);
  }

}
