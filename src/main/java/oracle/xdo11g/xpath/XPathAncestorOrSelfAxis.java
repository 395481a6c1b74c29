/*
 * Implements the ancestor-or-self axis step, working the same way as the ancestor axis but testing
 * each context node itself before climbing. Matches for each context node are filtered by the
 * step's predicates, merged in reverse order, and written back into the input sequence on the
 * context's value stack.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathAncestorOrSelfAxis extends XPathAxis 
{
    void getNodeList(XPathStep step, XSLTContext ctx) 
        throws XSLException, XQException {
    
        OXMLSequence  nodeList = ctx.peekExprValue();

        boolean  anyNode = step.anyNode;

        int nodeType = step.nodeType;
        String namespace = step.nameSpace;
        String name = step.name;
        XPathPredicate  predicate = step.predicates;
    
        OXMLSequence  returnNodes = ctx.pushExprValue();
        OXMLSequence  resultValue = ctx.pushExprValue();
    
        // for each node in the input node-set, construct a new iterator of matching nodes
        while(nodeList.next()) {
            XMLNode n = XPathSequence.nextNode(nodeList);
      
            // The context node is tested first, so when it matches it is position 1 for the
            // predicate, followed by its parent and so on upward.
            if(anyNode || n.checkTypeNSName(nodeType, namespace, name))
                XPathSequence.addNode(returnNodes, n);
            
            // An attribute climbs to its owner element here; every other node climbs to its
            // parent.
            if(n instanceof XMLAttr)
                n = (XMLNode)((XMLAttr)n).getOwnerElement();
            else
                n = (XMLNode)n.getParentNode();

            while(n!=null) {
                if(anyNode || n.checkTypeNSName(nodeType, namespace, name))
                    XPathSequence.addNode(returnNodes, n);
                n = (XMLNode)n.getParentNode();
            }

            if(predicate!=null && returnNodes.getItemOccurrence()!=0)
                predicate.filter(returnNodes, ctx);

            // The reverse-order merge flag matches this axis being marked non-forward in
            // XPathAxis.
            XPathSequence.mergeOrderedList(resultValue, returnNodes, false);
        }

        nodeList.reset();
        XPathSequence.concatSequence(nodeList, resultValue);
        // Pops the two scratch sequences, leaving the merged result in the input's stack slot.
        ctx.popExprValue(2);
    }
}
