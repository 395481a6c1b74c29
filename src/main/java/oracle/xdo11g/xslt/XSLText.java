/*
 * Collects the literal content of an xsl:text instruction and, when executed, writes it to the
 * current event handler as character data, with escaping turned off if disable-output-escaping is
 * yes.
 */
package oracle.xdo11g.xslt;

import java.io.PrintWriter;

import oracle.xdo11g.xqxp.XQException;

/**
 * Represents the xsl:text instruction
 **/
class XSLText extends XSLNode implements XSLConstants
{
   private boolean disableoutput;
   private String text;

   XSLText(XSLStylesheet root) throws XSLException
   {
      super(root);
      localName = "text";
      elementType = 8;
      disableoutput = false;
      text = "";
   }

   @Override
   public void appendText(char[] text, int begin, int length) throws XSLException
   {  // xsl:text can contain only text
      if (length == 0)
         return;
      // Content may arrive in several chunks, which are concatenated, so "ab" then "cd" gives
      // "abcd"; a zero-length chunk is ignored.
      this.text = this.text + String.valueOf(text, begin, length);
   }

   /**
    * Process the xsl:text element.
    **/
   @Override
   public void processAction(XSLTContext context) throws XSLException
   {
      if (context.isInDebugMode())
        addJDWPDataBefore(context, this, "text", "", (byte) -1);

      XSLEventHandler dw = context.getEventHandler();
      // Under JAXP, unescaped text is bracketed by the standard disable- and
      // enable-output-escaping processing instructions so that the result receiver can honour it.
      if (context.getIsJAXP() && disableoutput)
         dw.processingInstruction("javax.xml.transform.disable-output-escaping", "", -1);
      dw.characters(text, disableoutput); 
      if (context.getIsJAXP() && disableoutput)
         dw.processingInstruction("javax.xml.transform.enable-output-escaping", "", -1);

      if (context.isInDebugMode())
      {
        addJDWPDataAfter(this, (byte) -1, context.getJDWPContentHandler());
      }
   }
   

   /**
    * Process xsl:text specific attributes
    **/
   @Override
   public void setAttribute(String namespace, String qname, 
                       String name, String value )
               throws XSLException,XQException
   {
      if (namespace == "")
      {
         // Only the exact value yes disables escaping; any other value leaves it off.
         if (name == "disable-output-escaping")
            disableoutput = value.equals("yes");
      }
      super.setAttribute(namespace, qname, name, value);
   }
   
   @Override
   void printXSLNode(PrintWriter out, int depth)
   {
      printIndent(out, depth);  
      // The collected text is printed as is, with no escaping of markup characters.
      out.println("<xsl:text>"+text+"</xsl:text>");      
   }  
}
