/*
 * Carries out xsl:namespace, which emits a namespace node to the current event handler.
 * setAttribute stores the name as an attribute value template and compiles select, and
 * startContent reports an error if name is missing. At run time the value is sent as character
 * events between startNamespace and endNamespace, and the evaluated name is passed to
 * endNamespace.
 */
package oracle.xdo11g.xslt;

import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;

//
// XSLNamespace2 implements namespace generation: xsl:namespace.
//
class XSLNamespace2 extends XSLNode implements XSLConstants
{
    XSLNamespace2(XSLStylesheet xss)
      throws XSLException
    {
        super (xss);
        elementType = 7;
    }

    public void processAction(XSLTContext context) 
       throws XSLException, XQException
    {
      if (context.isInDebugMode())
      {
        // Not available bytecode
        addJDWPDataBefore(context, this, "http://www.w3.org/1999/XSL/Transform", "", (byte) -1);
      }

        setContextBaseURL(context);
        setDefaultCollation(context);

        XSLEventHandler xeh = context.getEventHandler();

        xeh.startNamespace();

        // A select expression wins: its string value is the namespace value, and the children are
        // processed only when select is absent.
        if (this.selectExpr != null)
        {
          this.selectExpr.evaluate(context);
  
          String nsContentValue = 
            XPathSequence.getStringValue(context.popExprValue());

          xeh.characters(nsContentValue, false);
        }
        else 
          this.processChildren(context);

        // The name template is evaluated only after the content has been emitted, and its value
        // goes with the closing event.
        xeh.endNamespace(this.ncname.getValue(context));

        if (context.isInDebugMode())
        {
          addJDWPDataAfter(this, "http://www.w3.org/1999/XSL/Transform", "", (byte)-1, null);
        }
    }

    public void setAttribute (String namespace, String prefix, 
                              String name, String value) 
      throws XSLException, XQException
    {
        if (namespace == "")
        {
            if (name == "name")
            {
                this.ncname = new XSLNode.AttrValueTmpl(value, this);
            }
            else if (name == "select")
            {
                // Compile expression at stylesheet compilation time
               this.selectExpr =  XSLExprBase.createExpression(value, this, xss);
            }
        }
        super.setAttribute(namespace, prefix, name, value);
    }

  public void startContent()
    throws XSLException
  {
    // name is required; without it, error 1009 is reported, naming the missing attribute.
    if (this.ncname == null)
    {
      xss.err.error2(1009, 1,
                     "name", this.getQualifiedName());
    }
  }
    
    // Attribute of the xsl:namespace
    private XSLNode.AttrValueTmpl ncname;

    // Compiled select expression
    private XSLExprBase selectExpr; 
}
