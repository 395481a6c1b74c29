package oracle.xdo11g.xslt;

import java.io.PrintWriter;

import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.XMLDeclPI;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

/**
 * XSL for-each node implementation.
 */
class XSLForEach extends XSLNode implements XSLConstants {

    /**
     * Constructs the node's implementation.
     *
     * @param xss the XSLStylesheet to add this node.
     */
    XSLForEach(XSLStylesheet xss)
      throws XSLException {
        super(xss);
        elementType = 6;
    }


    /**
     * Processes the for-each node.
     *
     * @param  c     the XSLTContext to process this node with
     * @see XQException
     */
    public void processAction(XSLTContext c)
      throws XSLException, XQException {
        if (c.isInDebugMode())
            addJDWPDataBefore(c, this, "for-each", "", (byte)-1);

        setContextBaseURL(c);
        setDefaultCollation(c);
        XMLNode savNode = c.getContextNode();
        boolean vBool = false;
        if (savNode.getNodeType() == 1) {
          String vString = ((XMLElement)savNode).getAttribute("xml:space");
          // Any non-empty xml:space value on the context element is taken as an override, but only
          // "preserve" and "default" apply one; any other value leaves the mode alone and clears
          // vBool so nothing is reset afterwards.
          vBool = !vString.equals("");
          if (vBool) {
            if (vString.equals("preserve"))
              c.setSrcWhiteSpaceMode(true);
            else if (vString.equals("default"))
              c.setSrcWhiteSpaceMode(false);
            else
              vBool = false;        
          }
        }
        // The streaming path is used only when the expression supports it and the context is
        // streaming; every other case takes the ordinary evaluation.
        if ((! expr.isStreamable()) || (! c.isStreaming())) {
            expr.evaluate(c);
        } else
            expr.streamingEvaluate(c);
        // The template, size and position are saved after evaluating select, so the restore below
        // gives the caller back exactly what it had before the loop.
        int savTmpl = c.getCurrentTmpl();
        int saveContextSize = c.getContextSize();
        int saveContextPosition = c.getContextPosition();
        // Sorting rearranges the sequence on top of the expression stack before it is read by
        // peekExprValue, so the loop sees nodes in sorted order.
        if (sortnode != null)
            sortnode.sortNodes(c);
        OXMLSequence vNodes = c.peekExprValue();
        if (((XPathSequence)vNodes).hasTextNode())
          XPathSequence.removeWhiteSpace(vNodes);
        
        c.setCurrentTmpl(-1);
        // A streaming sequence cannot be measured up front, so its context size is left as the
        // caller's value.
        if (! ((XPathSequence)vNodes).isStreaming())
            c.setContextSize(XPathSequence.getLength(vNodes));
        int pos = 1;
        
        while (vNodes.next()) {
            XMLNode vNode = XPathSequence.nextNode(vNodes);
            // XML declaration and DTD nodes still use up a position number, so the positions of
            // the remaining nodes match their place in the selected sequence.
            if (vNode instanceof XMLDeclPI || vNode instanceof DTD) {
                ++pos;
                continue;
            }
            c.setContextPosition(pos++);
            c.setContextNode(vNode);
            c.setCurrentNode(vNode);
            processChildren(c);
        }

        // The caller's state is restored in this order, and the evaluated sequence is popped only
        // here, because the children read the context during the loop.
        c.setContextNode(savNode);
        c.setCurrentNode(savNode);        
        c.setCurrentTmpl(savTmpl);
        c.setContextSize(saveContextSize);
        c.setContextPosition(saveContextPosition);
        c.popExprValue();
        // The whitespace mode is reset only when this node actually changed it above.
        if (vBool)
          c.resetSrcWhiteSpaceMode();

        if (c.isInDebugMode())
            addJDWPDataAfter(this, "for-each", "", (byte)-1, null);
    }


    /**
     * Appends a child node implementation to this node.
     *
     * @param  child the node to be added as a child.
     */
    public void appendChild(XSLNode child)
      throws XSLException {
        super.appendChild(child);
        // The string comparison uses ==, so it matches only when the node's namespace and local
        // name are the very same String instances as these literals.
        if (child.namespace == "http://www.w3.org/1999/XSL/Transform" &&
            child.localName == "sort") {
            if (sortnode == null)
                sortnode = (XSLSort)child;
            else
                sortnode.addSecondaryKey((XSLSort)child);
            // Remove secondary or additional sort elements from the children list
            // as we know they have already been processed.
            children.setSize(children.size() - 1);
        }
    }


    /**
     * Sets a named attribute for this node. If the attribute is already set,
     * this method overwrites its value else creates a new entry.
     *
     * @param  namespace the namespace of the attribute.
     * @param  localname the local name of the attribute.
     * @param  qName     the qualified name of the attribute.
     * @param  value     the attribute's value.
     */
    public void setAttribute(String namespace,
                             String localname,
                             String qName,
                             String value)
      throws XSLException, XQException {
        // Attribute names are compared by identity, so this relies on the parser handing over the
        // same String instances as these literals.
        if (namespace == "" && qName == "select")
            expr = XSLExprBase.createExpression(value, this, xss);
        super.setAttribute(namespace, localname, qName, value);
    }


    /**
     * Notifies the parser that the content of the node is next to be set.
     */
    public void startContent()
      throws XSLException {
        if (expr == null) // missing mandatory attribute select
            xss.err.error2(1009, 1, "select",
                           getQualifiedName());
    }


    public void finalizeXSLNode()
      throws XSLException, XQException {
      // The sort node is no longer in children, so it is finalized and printed here instead of by
      // the superclass.
      if (sortnode != null)
        sortnode.finalizeXSLNode();
      super.finalizeXSLNode();
    }

    
    void printChildren(PrintWriter out, int indent) {
      if (sortnode != null)
        sortnode.printXSLNode(out, indent);
      super.printChildren(out, indent);
    }
    
    
    private XSLSort sortnode;
    private XSLExprBase expr;
}
