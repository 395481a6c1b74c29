package oracle.xdo11g.xslt;

import oracle.xdo11g.xqxp.XQException;

//
// XSLOtherElements implements all other XSL elements.
//
class XSLOtherElements extends XSLNode implements XSLConstants
{
    XSLOtherElements(XSLStylesheet xss)
      throws XSLException
    {
      super (xss);
      // Prepare all XSLOtherElements for action.
      elementType = 4;
    }

    /**
     * The element itself does nothing; only its children are processed.
     */
    public void processAction(XSLTContext context) 
      throws XSLException, XQException
    {
      if (context.isInDebugMode())
      {
        addJDWPDataBefore(context, this, "xsl:unimplemented", "",
                          (byte) -1); // Not available bytecode
      }

      // Processing continues on the children of this element, which
      // supports the forward compatibility principle.
      setContextBaseURL(context);
      setDefaultCollation(context);
      this.processChildren(context);

      if (context.isInDebugMode())
      {
        addJDWPDataAfter(this, (byte)-1, context.getJDWPContentHandler());
      }
    }
}
