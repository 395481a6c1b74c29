/*
 * Runs xsl:apply-templates. At build time sort and with-param children are pulled out of the
 * normal children, and startContent fills in defaults for select and mode. At run time the select
 * expression is evaluated, sorted and cleared of whitespace nodes. Each selected node becomes the
 * context node in turn, its matching template in the given mode runs, and the context size,
 * position and node are then restored.
 */
package oracle.xdo11g.xslt;

import java.io.PrintWriter;
import java.util.Hashtable;

import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.NSNameImpl;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

/**
 * <code>xsl:apply-templates</code>.
 */
class XSLApplyTemplates extends XSLNode implements XSLConstants {

  XSLApplyTemplates(XSLStylesheet xss) throws XSLException {
    super(xss);
    localName = "apply-templates";
    elementType = 4;
  }

  public void processAction(XSLTContext context)
    throws XSLException, XQException {
    processAction(context, mode);
  }

  private void processAction(XSLTContext context, NSName usemode)
    throws XSLException, XQException {
    if(context.isInDebugMode()){
      addJDWPDataBefore(context,(XSLNode)this,"xsl:apply-templates", "", (byte)-1);
       }
    setContextBaseURL(context);
    setDefaultCollation(context);
    // Note. Since '//node()' does not catch attributes, so no tests
    // are needed to test namespace or attr nodes.
    XMLNode savedContext = context.getContextNode();

    // An xml:space value of "preserve" or "default" on the context element switches the source
    // whitespace mode for this call. Any other value leaves the mode untouched, and xteset stays
    // false so nothing is reset at the end.
    boolean xteset = false;
    if (savedContext.getNodeType() == XMLNode.ELEMENT_NODE) {
      XMLElement telmnt = (XMLElement)savedContext;
      String xmlSpace =
          telmnt.getAttributeNS("http://www.w3.org/XML/1998/namespace", "space");
      xteset = !xmlSpace.equals("");
      if (xteset) {
        if (xmlSpace.equals("preserve"))
          context.setSrcWhiteSpaceMode(true);
        else if (xmlSpace.equals("default"))
          context.setSrcWhiteSpaceMode(false);
        // else invalid arg
        else
          xteset = false;
      }
    }
      
    // The result is left on the context's expression stack. It is peeked here, sorted in place
    // first if a sort is present, and popped once the loop is done.
    expr.evaluate(context);
    if(sortnode != null) sortnode.sortNodes(context);
    OXMLSequence seq = context.peekExprValue();
    XPathSequence.removeWhiteSpace(seq); // important!!!

    Hashtable params = null;
    // In the non-2029 mode parameters are evaluated once, against the original context. In
    // 2029-compatible mode they are evaluated inside the loop, with each selected node as context.
    if(nParams > 0 && xss.is2029Compatible() == false) {
      params = context.allocHashtable();
      for(int i=0; i<nParams; i++) {
        XSLVariable param = (XSLVariable)paramList.elementAt(i);
        params.put(param.getName(), param.getValue(context));
      }
    }
    
    // setContextSize returns the old size, so the outer size and position can be restored after
    // the loop.
    int savedContextSize = context.setContextSize(XPathSequence.getLength(seq));
    int savedContextPosition = context.getContextPosition();
    int position = 1;
    while(seq.next()) {
      XMLNode node = XPathSequence.nextNode(seq);
      context.setContextPosition(position++);
      context.setContextNode(node);
      context.setCurrentNode(node);
      if(xss.is2029Compatible() && nParams > 0) {
        params = context.allocHashtable();
        for(int i=0; i<nParams; i++) {
          XSLVariable param = (XSLVariable)paramList.elementAt(i);
          params.put(param.getName(), param.getValue(context));
        }
      }

      XSLTemplate node_tmpl = xss.getMatchingTemplate(node, usemode, context);
      // A built-in element template just applies templates to its children again. This calls its
      // first child directly with the current mode, so a non-default mode carries through the
      // built-in rule.
      if(node_tmpl.isBuiltInElementTemplate) {
        ((XSLApplyTemplates)node_tmpl.children.elementAt(0)).processAction(context, usemode);
      }
      else {
        // The matched template's index is recorded while it runs so that apply-imports inside it
        // can find the template's imports. It is restored afterwards for the enclosing template.
        int savedTmpl = context.getCurrentTmpl();
        context.setCurrentTmpl(node_tmpl.index);
        node_tmpl.setParams(params, context);
        node_tmpl.processAction(context);
        context.setCurrentTmpl(savedTmpl);
      }

    }

    context.setContextSize(savedContextSize);
    context.setContextPosition(savedContextPosition);
    context.setContextNode(savedContext);
    context.setCurrentNode(savedContext);

    context.popExprValue();
    
    if (xteset) context.resetSrcWhiteSpaceMode();
    
    if(params != null) context.freeHashtable(params);
    if(context.isInDebugMode()){
    addJDWPDataAfter((XSLNode)this,(byte)-1,null);
    }
  }

  /**
   * The first xsl:sort becomes the primary key and later ones become secondary keys. Both sort and
   * with-param children are removed from the children list, so processChildren never runs them as
   * instructions.
   */
  public void appendChild(XSLNode node) throws XSLException {
    super.appendChild(node);
    if(node.namespace == "http://www.w3.org/1999/XSL/Transform") {
      if(node.localName == "sort") {
        if(sortnode == null) sortnode = (XSLSort)node;
        else sortnode.addSecondaryKey((XSLSort)node);
        children.setSize(children.size()-1);
      }
      if(node.localName == "with-param") {
        if(paramList == null) paramList = new FastVector(4);
        paramList.addElement((node));
        nParams++;
        children.setSize(children.size()-1);
      }
    }
  }

  public void setAttribute(String namespace, String qName, String localName,
                           String value) throws XSLException, XQException {
    if(namespace == "") {
      if(localName == "select")
        expr = XSLExprBase.createExpression(value, this, xss);
      else if(localName == "mode")
        mode = resolveQname(value);
    }
    super.setAttribute(namespace, qName, localName, value);
  }

  /**
   * Without a select attribute the default expression node() is used, and without a mode an empty
   * name is used, so processAction never sees a null expression or mode.
   */
  public void startContent() throws XSLException, XQException {
    // select-attribute
    if(expr == null) {
      expr = XSLExprBase.createExpression("node()", this, xss);
    }
    if(mode == null) mode = new NSNameImpl();
  }

  public void finalizeXSLNode() throws XSLException, XQException {
    if(sortnode != null) sortnode.finalizeXSLNode();
    for(int i=0; i<nParams; i++) {
      XSLNode param = (XSLNode)paramList.elementAt(i);
      param.finalizeXSLNode();
    }
    super.finalizeXSLNode();
  }

  void printChildren(PrintWriter out, int block) {
    if(sortnode != null) sortnode.printXSLNode(out, block);
    for(int i=0; i<nParams; i++) {
      XSLNode param = (XSLNode)paramList.elementAt(i);
      param.printXSLNode(out, block);
    }
    super.printChildren(out, block);
  }

  private XSLSort sortnode;
  private FastVector paramList;
  private int nParams;
  private XSLExprBase expr;
  private NSName mode;
}
