/*
 * Runs xsl:perform-sort. It collects an input sequence, either from the select expression or by
 * running the element's content into a temporary document fragment. It sorts that sequence with
 * the xsl:sort keys and reports the sorted nodes as output. appendChild keeps the sort keys apart
 * from the other children, and finalizeXSLNode requires at least one key. processAction pushes an
 * empty sequence onto the context's expression stack, fills it through getValue and calls
 * sortNodes before popping it, so the popped value is the sorted sequence.
 */
package oracle.xdo11g.xslt;

import java.io.PrintWriter;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

class XSLPerfSort extends XSLNode implements XSLConstants
 {

/**
 * Holds the first xsl:sort child; any later xsl:sort children are attached to it as secondary
 * keys, so this one node carries every key.
 */
private XSLSort     sortnode;
/**
 * Stays null when there is no select attribute; getValue then takes its input from the element's
 * content instead.
 */
private XSLExprBase select;


XSLPerfSort(XSLStylesheet xs) throws XSLException
 {
  super(xs);
  elementType = 6;
 }


public void appendChild(XSLNode xn) throws XSLException
 {
  super.appendChild(xn);

  // The order in which xsl:sort children arrive decides which key is primary: the first one seen
  // becomes sortnode.
  if ((xn.namespace == "http://www.w3.org/1999/XSL/Transform") && (xn.localName == "sort"))
   {
    if (sortnode == null)
     sortnode = (XSLSort) xn;
    else
     sortnode.addSecondaryKey((XSLSort) xn);
    // sort keys are kept apart from the ordinary children
    children.setSize(children.size() - 1);
   }

  else if ( (select != null ) && (xn.localName != "fallback") && (xn.namespace == "http://www.w3.org/1999/XSL/Transform"))
   {
    // With a select attribute, any XSLT-namespace child other than xsl:fallback is reported as an
    // error.
    xss.err.error1(1066, 
                   1, "xsl:perform-sort");
   }
 }


public void finalizeXSLNode() throws XSLException,XQException
 {
  // With no xsl:sort child there is nothing to sort by, so an error is reported.
  if (sortnode == null)
   xss.err.error2(1065, 
                  1, "xsl:sort", "xsl:perform-sort");
  else
   sortnode.finalizeXSLNode();

  super.finalizeXSLNode();
 }


public void setAttribute(String uri, String qname, String lname, String value)
 throws XSLException,XQException
 {
  // Only the no-namespace select attribute is compiled here; every attribute, select included, is
  // still passed on to the superclass.
  if (uri == "")
   if (lname == "select")
    select = XSLExprBase.createExpression(value, this, xss);

  super.setAttribute(uri, qname, lname, value);
 }


public void processAction(XSLTContext context)
 throws XSLException,XQException
 {
  if(context.isInDebugMode())
  {
   this.addJDWPDataBefore(context, this, "perform-sort","",(byte) -1);
  }
  setContextBaseURL(context);
  setDefaultCollation(context);


  OXMLSequence result;

  // pushExprValue gives the empty sequence that sits on the stack while getValue appends to it and
  // sortNodes works.
  result = context.pushExprValue();

  getValue(context, result);

  // sortNodes moves the context to each node that it sorts; the caller's context is given back.
  XMLNode savNode = context.getContextNode();
  int savSize = context.getContextSize(), savPosition = context.getContextPosition();
  sortnode.sortNodes(context);
  context.setContextNode(savNode);
  context.setContextSize(savSize);
  context.setContextPosition(savPosition);

  // The sorted sequence is taken off the stack and its nodes reported, as xsl:sequence does.
  result = context.popExprValue();
  while (result.next())
   context.reportNode(XPathSequence.nextNode(result));

  if(context.isInDebugMode())
  {
   this.addJDWPDataAfter(this, "perform-sort","",(byte) -1, null);
  }
 }



/**
 * Appends the input items to vs, using select when present and otherwise the nodes built by the
 * content.
 */
private void getValue(XSLTContext ctx, OXMLSequence vs)
 throws XSLException
 {
  XSLDocumentBuilder    xdb;
  XSLEventHandler       xeh, oldXEH;
  XMLNode               dn;

  if (select != null)
   {
    select.evaluate(ctx);
    // evaluate leaves its result on the stack; popping it here keeps the stack balanced and copies
    // its items into vs.
    XPathSequence.concatSequence(vs, ctx.popExprValue());
   }
  else
   {
    xdb = ctx.allocXSLDocumentBuilder();
    xeh = ctx.allocXSLEventHandler();

    xeh.reset(xdb, xdb, ctx);
    xdb.setVariableContext(true);

    // Output of the content is redirected to the temporary builder; the old handler is put back
    // after the nodes are collected.
    oldXEH = ctx.getEventHandler();
    ctx.setEventHandler(xeh);

    processChildren(ctx);

    // Pending events are flushed first so that the fragment is complete before it is read.
    xeh.flushEvents();

    dn = (XMLNode) xdb.getResultFragment().getFirstChild();

    // Each top-level node of the fragment becomes one item; content that writes three elements
    // gives vs three nodes in document order.
    while (dn != null)
     {
      XPathSequence.addNode(vs, dn);
      dn = (XMLNode) dn.getNextSibling();
     }

    ctx.setEventHandler(oldXEH);
    xdb.setVariableContext(false);

    // Builder and handler go back to the context's pools only after the old handler is restored.
    ctx.freeXSLDocumentBuilder(xdb);
    ctx.freeXSLEventHandler(xeh);
   }
 }

void printChildren(PrintWriter out, int depth)
 {
  // The sort node is printed first because appendChild removed it from children.
  if (sortnode != null)
   sortnode.printXSLNode(out, depth);

  super.printChildren(out, depth);
 }

}
