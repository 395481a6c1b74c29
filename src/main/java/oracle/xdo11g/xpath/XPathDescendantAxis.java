/*
 * Collects, for each node in the top sequence of the context stack, its descendants in document
 * order that pass the step's node test, excluding the node itself. The step's predicates are
 * applied separately to each context node's matches. Results are merged into a scratch sequence
 * that replaces the input sequence's contents before the two scratch sequences are popped.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathDescendantAxis extends XPathAxis
{

    XPathDescendantAxis()
    {
    }

    void getNodeList(XPathStep step, XSLTContext ctx)
        throws XSLException, XQException
{
    OXMLSequence contextNodes = ctx.peekExprValue();
    boolean anyNode = step.anyNode;
    int nodeType = step.nodeType;
    String nameSpace = step.nameSpace;
    String name = step.name;
    XPathPredicate predicate = step.predicates;
    OXMLSequence returnNodes = ctx.pushExprValue();
    OXMLSequence resultValue = ctx.pushExprValue();
    // stop collecting once a positional predicate is satisfied
    int positionTest = 0;
    if (predicate != null && predicate.getPositionTest() > 0)
        positionTest = predicate.getPositionTest();
    while(contextNodes.next()) 
    {
        XMLNode node = XPathSequence.nextNode(contextNodes);
        XMLNode next = node;
        XMLNode root = node;
        // Non-elements and childless elements have no descendants, so they are skipped without any
        // filtering or merging.
        if (!(root instanceof XMLElement) || !root.hasChildNodes())
        {
            continue;
        }
        // Same non-recursive preorder walk as the descendant-or-self axis: first child, else next
        // sibling, else the next sibling of the nearest ancestor below the context node.
        while(next != null) 
        {
            next = (XMLNode)node.getFirstChild();
            if (next == null)
                next = (XMLNode)node.getNextSibling();
            if (next == null)
                for(node = (XMLNode)node.getParentNode(); !node.isSameNode(root); node = (XMLNode)node.getParentNode())
                {
                    next = (XMLNode)node.getNextSibling();
                    if (next != null)
                        break;
                }

            if (next != null)
            {
                if (anyNode || next.checkTypeNSName(nodeType, nameSpace, name))
                {
                    XPathSequence.addNode(returnNodes, next);
                    // With positionTest 2, for example, the walk ends right after the second
                    // matching node is added; the break leaves only the walk, so the collected
                    // nodes are still filtered and merged.
                    if (positionTest > 0 && XPathSequence.getLength(returnNodes) == positionTest)
                        break;
                }
                node = next;
            }
        }
        if (predicate != null && returnNodes.getItemOccurrence() != 0)
            predicate.filter(returnNodes, ctx);
        XPathSequence.mergeOrderedList(resultValue, returnNodes, true);
    }
    contextNodes.reset();
    XPathSequence.concatSequence(contextNodes, resultValue);
    ctx.popExprValue(2);
}

}
