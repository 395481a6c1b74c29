/*
 * Computes the preceding axis. From each input node it walks backwards in document order and
 * collects the nodes that pass the step's node test, leaving out the ancestors of the starting
 * node. Attributes start from their owner element and namespace nodes from their parent. A
 * positive position test in the first predicate caps how many nodes are collected per start. Each
 * start's matches are filtered and merged, and the merged list replaces the input sequence on the
 * context stack.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLNamespace;
import oracle.xdo11g.xslt.XSLTContext;

class XPathPrecedingAxis extends XPathAxis
{
    void getNodeList(XPathStep step, XSLTContext context)
        throws XSLException, XQException
    {
        OXMLSequence sequence = context.peekExprValue();
        boolean anyNode = step.anyNode;
        int nodeType = step.nodeType;
        String nameSpace = step.nameSpace;
        String name = step.name;
        XPathPredicate predicates = step.predicates;
        OXMLSequence matches = context.pushExprValue();
        OXMLSequence merged = context.pushExprValue();
        // Example: for preceding::x[2] the first predicate reports 2, so the walk stops as soon as
        // two x nodes are found. Nodes are found in reverse document order, so the second one
        // found is position 2.
        int positionLimit = 0;
        if(predicates != null && predicates.getPositionTest() > 0)
            positionLimit = predicates.getPositionTest();
        XMLNode node;
        XMLNode current;
        // The merge in the loop update runs after each start node's matches have been collected
        // and filtered.
        for(; sequence.next(); XPathSequence.mergeOrderedList(merged, matches, false))
        {
            node = XPathSequence.nextNode(sequence);
            // Type 2 is the DOM attribute node type.
            if(node.getNodeType() == 2)
                node = (XMLNode)((XMLAttr)node).getOwnerElement();
            else
            if(node instanceof XSLNamespace)
                node = (XMLNode)node.getParentNode();
            // The loop tracks the current ancestor of the start node so that climbing onto it can
            // be recognised and skipped.
            current = node;
            // walk backwards in document order, skipping the ancestors of the start node
            for(XMLNode ancestor = (XMLNode)node.getParentNode(); current != null;)
            {
                if(current.getPreviousSibling() != null)
                    for(current = (XMLNode)current.getPreviousSibling(); current.hasChildNodes(); current = (XMLNode)current.getLastChild());
                else
                if((current = (XMLNode)current.getParentNode()) != null && current.isSameNode(ancestor))
                {
                    ancestor = (XMLNode)ancestor.getParentNode();
                    continue;
                }
                // A null current means the walk has passed the root, and the loop condition then
                // ends it.
                if(current == null || !anyNode && !current.checkTypeNSName(nodeType, nameSpace, name))
                    continue;
                XPathSequence.addNode(matches, current);
                if(positionLimit > 0 && XPathSequence.getLength(matches) == positionLimit)
                    break;
            }

            // The collected nodes are in reverse document order, which gives the reverse-axis
            // positions the predicates expect.
            if(predicates != null && matches.getItemOccurrence() != 0)
                predicates.filter(matches, context);
        }

        sequence.reset();
        XPathSequence.concatSequence(sequence, merged);
        context.popExprValue(2);
    }
}
