package oracle.xdo11g.xslt;

import java.util.Hashtable;

import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.xqxp.XQException;

/**
 * Node for xsl:next-match. Its xsl:with-param children are kept apart from its content.
 */
class XSLNextMatch extends XSLNode implements XSLConstants
{
  XSLNextMatch (XSLStylesheet xss)
    throws XSLException
  {
    super (xss);
    localName = "next-match";
    elementType = 4;
  }

  public void processAction(XSLTContext context) 
    throws XSLException, XQException
  {
    if (context.isInDebugMode())
    {
      addJDWPDataBefore(context, this, "next-match", "",
                        (byte) -1); // Not available bytecode
    }

    // Need to set base URI and XPath default collation so that their
    // current context values are available in the compiled XPath expressions
    setContextBaseURL(context);
    setDefaultCollation(context);

    Hashtable saveParams = null;

    // The xsl:next-match element behaves like xsl:apply-templates,
    // with select="self::node()", and mode and params from the rule
    // that invoked the current template.

    // Same way as xsl:apply-templates
    // Capture the parameters if not captured already.
    if (nParams > 0)
    {
      saveParams = context.allocHashtable();

      for (int i = 0; i < nParams; i ++)
      {
        XSLVariable wp = (XSLVariable)(paramList.elementAt(i));
        saveParams.put(wp.getName(), wp.getValue(context));
      }
    }

    // Current Template Index needs to be >-1
    int tmplIdx = context.getCurrentTmpl();

    XSLTemplate tmpl = null;
    // context is normal
    if (tmplIdx > -1) 
    {
      tmpl = xss.getNextMatchingTemplate(context);
    } 
    else
    {
      if (tmplIdx == -2)
      {
        tmpl = xss.getSortedNamedTemplate(context, this.getCurrentTemplate());
      }
    }
    if (tmpl!=null)
    {
      // Setup parameters. Ok if nParams==0.
      tmpl.setParams(saveParams, context);
      tmpl.processAction(context);
    }

    // Need to call after getNextMatchingTemplate/getSortedNamedTemplate.
    if (saveParams!=null)
    {
      context.freeHashtable(saveParams);
    }

    if (context.isInDebugMode())
    {
      addJDWPDataAfter(this, "next-match", "", (byte)-1, null);
    }
  }

  //
  // Accept various child XSLT node: xsl:with-param
  //
  public void appendChild (XSLNode child)
    throws XSLException
  {
    super.appendChild(child);
    if (child.namespace == "http://www.w3.org/1999/XSL/Transform" && child.localName == "with-param")
    {
      if (paramList == null)
        paramList = new FastVector(4);
      paramList.addElement(child);
      nParams ++;
      // Removes the with-param from the content so it is not executed as output.
      children.setSize(children.size()-1);
    }
  }

  // This method is called when the stylesheet is being processed.  Here we can
  // be sure that all modules to be imported and included have been imported
  // and included, and no more modules will come.  Here we finalize the with
  // param  child nodes.
  public void finalizeXSLNode()
    throws XSLException, XQException
  {
    for (int i=0; i<nParams; i++)
    {
      XSLNode child = (XSLNode)(paramList.elementAt(i));
      child.finalizeXSLNode();
    }
    super.finalizeXSLNode();
  }

  private FastVector paramList;
  private int nParams;
}
