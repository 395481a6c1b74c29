/*
 * Models the variable-like elements, told apart by the local name passed in, such as variable,
 * param and with-param. setAttribute resolves the name and compiles select, and startContent
 * reports a missing name or a duplicate within the parent. endContent registers local bindings,
 * except with-param, with the stylesheet. getValue computes the value from select, or by running
 * the children into a new result tree; processAction pushes that value onto the context's variable
 * stack.
 */
package oracle.xdo11g.xslt;

import java.net.URL;
import java.util.LinkedList;

import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

/**
 * Represents a xsl variable
 **/
public class XSLVariable extends XSLNode implements XSLConstants
{
   private XSLExprBase exp;  //expression to compute value
   private NSName xslVarName;

   XSLVariable(XSLStylesheet sheet, String name) throws XSLException
   {
      super(sheet);
      localName = name;
      elementType = 7;
   }

   @Override
   public void processAction(XSLTContext context) throws XSLException,XQException
   {
      if (context.isInDebugMode())
        addJDWPDataBefore(context, this, "variable", getName().getExpandedName(), (byte) -1);

      XPathSequence value = getValue(context);
      context.pushVariable(value);

      if (context.isInDebugMode())
      {
        // In debug mode, the value is also appended to the value list of the last debug frame.
        LinkedList frames = context.xsl.getFrames();
        int size = frames.size();
        LinkedList values = (LinkedList)context.xsl.frameValues.get(size-1);
        values.add(value);
        addJDWPDataAfter(this, (byte) -1, null);
      }
   }

   @Override
   public void setAttribute(String namespace, String qname,
                            String name, String value )
         throws XSLException,XQException
   {
      if (namespace == "")
      {
         if (name == "name")
            xslVarName = resolveQname(value);
         else
         if (name == "select")
            exp = XSLExprBase.createExpression(value, this, xss);
      }
      super.setAttribute(namespace, qname, name, value);
   }

   @Override
   public void startContent() throws XSLException
   {
      // The duplicate check with the parent runs only when a name is present.
      if (xslVarName == null)
         xss.err.error2(1009
                        , 1, "name", getQualifiedName());
      else
      if (parent.checkDuplicate(this))
         xss.err.error1(1050,
                        1, xslVarName.getQualifiedName());

   }

   @Override
   void endContent() throws XSLException,XQException
   {
      super.endContent();     //process the children
      // Top-level bindings and with-param are not registered; other bindings are registered with
      // the stylesheet by namespace and local name, after the children have been processed.
      if (!isTopLevel() && localName != "with-param" )
         xss.pushVariable(xslVarName.getNamespace(), xslVarName.getLocalName());
   }


   public NSName getName()
   {
      return xslVarName;
   }

   XPathSequence getValue(XSLTContext context)
                 throws XSLException, XQException
   {
      XPathSequence retval = null;
      URL saveBaseURL = null;
      // The caller's default collation is saved here and restored before returning, because
      // setDefaultCollation may replace it for this element.
      String defaultUri = context.getDefaultCollation();
      if (baseURL != null)            //check for xml:base
      {
         saveBaseURL = context.getBaseURL();
         context.setBaseURL(baseURL);
      }
      setDefaultCollation(context);
      if (exp != null)
      {
         exp.evaluate(context);
         // Popping the result restores the expression stack to its state before evaluate; the
         // sequence is cloned before being returned.
         OXMLSequence seq = context.popExprValue();
         retval = (XPathSequence)((XPathSequence)seq).clone();
      }
      else
      {  // No select
       /* 2. Create an empty XPathValue object X

        * 3. Create a ResultDocument R
        * 4. Evaluate the sequence constructor in the temporary output state
        *    using R as the current output destination,
        *    and emulating the actions that would occur if these nodes were written to a sequential output destination
        *    but constructing a tree representation instead.
        * 5. Make the evaluation result document R the value of the new XPathValue object X.
        * */
         retval = new XPathSequence(context);
         // Without select, the children run with a pooled document builder as the output target,
         // so their output builds a tree instead of going to the real result.
         XSLDocumentBuilder rcvr = context.allocXSLDocumentBuilder();
         XSLEventHandler dw = context.allocXSLEventHandler();
         dw.reset(rcvr, rcvr, context);
         rcvr.setVariableContext(true);
         // The current handler is saved and restored so that output after this variable goes to
         // the caller's destination again.
         XSLEventHandler saveDw = context.getEventHandler();
         context.setEventHandler(dw);
         processChildren(context);
         dw.flushEvents();
         // Version 2.0 wraps the built fragment as a single node item; other versions store it as
         // a document-fragment value.
         if (version == 20)
         {
             OXMLItem item = (OXMLItem)context.allocItem();
             item.setNode(rcvr.getResultFragment());
             retval.appendItem(item);
         }
         else
             XPathSequence.setDocumentFragmentValue(retval, rcvr.getResultFragment());
        
         context.setEventHandler(saveDw);
         rcvr.setVariableContext(false);
         // The pooled builder and handler are returned to the context only after the original
         // handler has been restored.
         context.freeXSLDocumentBuilder(rcvr);
         context.freeXSLEventHandler(dw);
      }
      if (baseURL != null)            //check for xml:base
         context.setBaseURL(saveBaseURL);
      context.setDefaultCollation(defaultUri);
      return retval;
   }

}
