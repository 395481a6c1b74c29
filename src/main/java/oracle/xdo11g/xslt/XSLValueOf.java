/*
 * Implements xsl:value-of. setAttribute compiles select and records disable-output-escaping and
 * the separator, and startContent reports a missing select. processAction evaluates the
 * expression, reads the result from the context's expression stack and writes it as character
 * events. For version 1.0, only the first item's string is written; for later versions, every item
 * is written, joined by the separator or by a single space.
 */
package oracle.xdo11g.xslt;

import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

/**
 * Represents the xsl:value-of element
 **/
class XSLValueOf extends XSLNode implements XSLConstants
{
   private XSLExprBase xslStringExpr;    //select expression
   private boolean disableoutput;
   private String separator;   //XSLT 2.0 separator

   // Constructor
   XSLValueOf(XSLStylesheet root) throws XSLException
   {
      super(root);
      xslStringExpr = null;
      disableoutput = false;
      separator = null;
      localName = "value-of";
      elementType = 3;
   }

   /**
    * Evaluate the select expression and write out the result.
    **/
   @Override
   public void processAction(XSLTContext context)
      throws XSLException,XQException
   {
      if (context.isInDebugMode())
        addJDWPDataBefore(context, this, "xsl:value-of", "", (byte) -1);

      setContextBaseURL(context);
      setDefaultCollation(context);

      XSLEventHandler dw = context.getEventHandler();

      // Streaming evaluation is used only when the expression supports it and the context is
      // streaming; both paths leave the result on the expression stack.
      if (xslStringExpr.isStreamable() && context.isStreaming())
      {
        xslStringExpr.streamingEvaluate(context);
      }
      else
        xslStringExpr.evaluate(context);

      // peek leaves the result on the stack; popExprValue after the output removes it, keeping the
      // stack balanced.
      OXMLSequence value = context.peekExprValue();
      if (version == 10)
      {
         String str = "";
         // For 1.0, only the first item counts, so the sequence (a, b) writes "a" and an empty
         // sequence writes "".
         if (value.next())
            str = ((XPathSequence)value).getItemString();

         if (context.getIsJAXP() && disableoutput)
            dw.processingInstruction("javax.xml.transform.disable-output-escaping", "", -1);
         dw.characters(str, disableoutput);
         if (context.getIsJAXP() && disableoutput)
            dw.processingInstruction("javax.xml.transform.enable-output-escaping", "", -1);
      }
      else
      {
          //XSLT 2.0: separator support
          if (value.next())
          {
              String str;
              str = ((XPathSequence)value).getItemString();
              if (context.getIsJAXP() && disableoutput)
                  dw.processingInstruction("javax.xml.transform.disable-output-escaping", "", -1);
              dw.characters(str, disableoutput);
              // The separator is written before each item after the first, so (a, b, c) with
              // separator "," writes "a,b,c", and with no separator writes "a b c". An empty
              // sequence writes nothing and emits no escaping instructions.
              while (value.next())
              {
                  str = ((XPathSequence)value).getItemString();
                  if (separator != null)
                      dw.characters(separator, disableoutput);
                  else
                      dw.characters(" ", disableoutput);
                  dw.characters(str, disableoutput);
              }
              if (context.getIsJAXP() && disableoutput)
                  dw.processingInstruction("javax.xml.transform.enable-output-escaping", "", -1);
          }
      }
      context.popExprValue();

      if (context.isInDebugMode())
        addJDWPDataAfter(this, (byte) -1, context.getJDWPContentHandler());
   }

   /**
    * Setting the different types of attribute values
    **/
   @Override
   public void setAttribute(String namespace, String qname,
                            String name, String value )
          throws XSLException,XQException
   {
      if (namespace == "")
      {
         if (name == "select")
         {
             xslStringExpr = XSLExprBase.createExpression(value, this, xss);
         }
         else
         if (name == "disable-output-escaping")
            disableoutput = value.equals("yes");
         else if (name == "separator")  //XSLT 2.0
            separator = value.intern();
      }
      super.setAttribute(namespace, qname, name, value);
   }

   @Override
   public void finalizeXSLNode() throws XSLException
   {
      if (version == 10)
      {
         // For 1.0, the expression is given a value-of evaluation hint before the children are
         // finalized.
         xslStringExpr.setEvaluationHints("value-of", java.lang.Boolean.TRUE);
      }
      super.finalizeXSLNode();
   }

   @Override
   public void startContent()
      throws XSLException
   {
      // Runs after the attributes are set; select is required, so its absence reports an error
      // here.
      if (xslStringExpr == null)        //select attribute must be present
         xss.err.error2(1009
                        , 1, "select", getQualifiedName());
   }
}
