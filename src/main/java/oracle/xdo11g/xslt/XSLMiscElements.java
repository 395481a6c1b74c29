package oracle.xdo11g.xslt;

import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;

//
// XSLMiscElements implements a number of misc xsl elements.
//
class XSLMiscElements extends XSLNode implements XSLConstants
{
  /**
   * Builds xsl:message, xsl:comment or xsl:processing-instruction. Only message gets element type
   * 7; the other two share type 5.
   */
  XSLMiscElements(String localName, XSLStylesheet xss)
    throws XSLException
  {
    super (xss);

    if (localName == "message")
    {
      this.elementType = 7;
    }    
    else
    {
      this.elementType = 5;
    }
  }

  public void processAction(XSLTContext context) 
    throws XSLException, XQException
  {
    // Need to set base URI and XPath default collation so that their
    // current context values are available in the compiled XPath expressions
    setContextBaseURL(context);
    setDefaultCollation(context);
    // In case of miscellaneous XSL Transform error, report on this element
    context.getError().setLocator(this);

    XSLEventHandler xeh = context.getEventHandler();

    if (this.localName == "processing-instruction")
    {
      // The PI target is an attribute value template, so it is evaluated on every call. A missing
      // name attribute leaves piTagVal null and fails here.
      String target = piTagVal.getValue(context);

      if (context.isInDebugMode())
      {
        addJDWPDataBefore(context, this, "processing-instruction", target, (byte) -1); // Not available bytecode
      }

      xeh.startProcessingInstruction(target);

      // Content of the PI is specified either as content of this element OR
      // in the Select expression
      if (this.select4pi != null)
      {
        this.select4pi.evaluate(context);
        String piContentValue = XPathSequence.getStringValue(context.popExprValue());
        context.getEventHandler().characters(piContentValue,false);
      }
      else 
      {
        this.processChildren(context);
      }

      xeh.endProcessingInstruction(target, getXSLTVersion());

      if (context.isInDebugMode())
      {
        addJDWPDataAfter(this, (byte)-1, context.getJDWPContentHandler());
      }
    }

    else if (this.localName == "comment")
    {
      if (context.isInDebugMode())
      {
        addJDWPDataBefore(context, this, "comment", "", (byte) -1); // Not available bytecode
      }
      
      xeh.startComment();
      // Content of the comment is specified either as content of this element OR
      // in the Select expression.
      if (this.select4comment != null)
      {
        this.select4comment.evaluate(context);
        
        String commentContentValue = XPathSequence.getStringValue(context.popExprValue());
        context.getEventHandler().characters(commentContentValue,false);
      }
      else 
      {
        this.processChildren(context);
      }

      xeh.endComment(getXSLTVersion());

      if (context.isInDebugMode())
      {
        addJDWPDataAfter(this, (byte)-1, context.getJDWPContentHandler());
      }
    }

    else if (this.localName == "message")
    {
      if (context.isInDebugMode())
      {
        addJDWPDataBefore(context, this, "message", "", (byte) -1); // Not available bytecode
      }

      xeh.startMessage();
      // Start by calculating the message content.
      if (this.select4mesg != null)
      {
        this.select4mesg.evaluate(context);
        
        String msgContentValue = XPathSequence.getStringValue(context.popExprValue());
        context.getEventHandler().characters(msgContentValue,false);
      }

      this.processChildren(context);
      xeh.endMessage();

      // terminate is read only after the message has been emitted, so the message is still output
      // before processing stops.
      String terminate = null;
      
      if (this.avtMsgVal != null)
      {
        terminate = this.avtMsgVal.getValue(context);
      }

      if (terminate != null)
      {
        // "yes" stops the transformation. "no" or an absent attribute carries on, and any other
        // value raises a separate error.
        if (terminate.equals("yes"))
        {
            xss.err.error0 (1060, 0);
            throw new XSLException(xss.err, 0);
        }
        else if (!terminate.equals("yes") && !terminate.equals("no"))
        {
            xss.err.error0 (1061, 0);
            throw new XSLException(xss.err, 0);
        }
      }
      if (context.isInDebugMode())
      {
        addJDWPDataAfter(this, (byte)-1, null);
      }
    }
  }

  //
  // process attributes according to the name of the element.
  //
  public void setAttribute (String namespace, String prefix,
                            String name, String value) 
    throws XSLException, XQException
  {
    // Attributes are read according to element kind. Those that do not apply to this element go
    // only to the base class.
    if (this.localName == "processing-instruction")
    {
      if (namespace == "")
      {
        if (name == "name")
          this.piTagVal = new XSLNode.AttrValueTmpl(value, this);
        else if (name == "select")
        {
          // Force value to be an XPath expression at 
          // compile time
          this.select4pi = XSLExprBase.createExpression(value, this, xss);
        }
      }
    }
    else if (this.localName == "message")
    {
      if (namespace == "")
      {
        if (name == "terminate")
        {
          this.avtMsgVal = new XSLNode.AttrValueTmpl(value, this);
        }
        else if (name == "select")
        {
          // Force value to be an XPath expression at 
          // compile time
          this.select4mesg = XSLExprBase.createExpression(value, this, xss);
        }
      }
    }
    else
      if (this.localName == "comment")
      {
        if (namespace == "")
        {
          if (name == "select")
          {
            // Force value to be an XPath expression at 
            // compile time
            this.select4comment = XSLExprBase.createExpression(value, this, xss);
          }
        }
      }
    super.setAttribute(namespace, prefix, name, value);
  }

  // Check for paradox error tests
  public void appendChild(XSLNode child) throws XSLException
  {
    super.appendChild(child);
    
    if (this.select4comment != null && this.localName == "comment")
    {
      // Cant have select AND children
      xss.err.error1 (1066, 1, "xsl:comment");
    }
    if (this.select4pi != null && this.localName == "processing-instruction")
    {
      // Cant have select AND children
      xss.err.error1 (1066, 1, "xsl:processing-instruction");
    }
  }
  
  // Attribute
  private XSLNode.AttrValueTmpl piTagVal;
  private XSLNode.AttrValueTmpl avtMsgVal;

  // Value of the compiled select expression
  private XSLExprBase select4comment;
  private XSLExprBase select4pi;
  private XSLExprBase select4mesg;
}
