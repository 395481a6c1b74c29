/*
 * Evaluates the XPath following-sibling axis for one location step. It uses the same stack
 * protocol as the following axis: input is read from the top of the context's expression stack,
 * and two scratch sequences are pushed for per-node matches and the merged result. The output is
 * then concatenated into the input sequence and both scratch sequences are popped.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathFollowingSiblingAxis extends XPathAxis
{

    void getNodeList(XPathStep xpathStep, XSLTContext context)
        throws XSLException, XQException
    {
        OXMLSequence sourceNodes  = context.peekExprValue();
        boolean anyNode           = xpathStep.anyNode;
        int nodeType              = xpathStep.nodeType;
        String namespace          = xpathStep.nameSpace;
        String localName          = xpathStep.name;
        XPathPredicate predicates = xpathStep.predicates;
        OXMLSequence  currentNodeSet = context.pushExprValue();
        OXMLSequence targetNodes = context.pushExprValue();

        int nodePosition = 0;

        // A positive position test from the predicates caps how many matching siblings are
        // collected per source node; zero leaves the sibling scan unbounded.
        if ((predicates != null) && (predicates.getPositionTest() > 0))
            nodePosition = predicates.getPositionTest();

        while (sourceNodes.next()) {
            XMLNode sourceNode =(XMLNode) XPathSequence.nextNode(sourceNodes);
            XMLNode node = (XMLNode)sourceNode.getNextSibling();
            while (node != null) {
                if ((anyNode ||
                     node.checkTypeNSName(nodeType, namespace, localName))) {
                    XPathSequence.addNode(currentNodeSet, node);
                    // With a positional predicate, siblings past the tested
                    // position can't affect the outcome, so stop the search.
                    if (nodePosition > 0 &&
                        XPathSequence.getLength(currentNodeSet) == nodePosition)
                        break;
                }
                node = (XMLNode)node.getNextSibling();
            }

            // Each source node's sibling set is filtered on its own, so a predicate like a
            // position counts from that node, before it is merged into the accumulated result.
            if (predicates != null) {
                if (currentNodeSet.getItemOccurrence() != 0)
                    predicates.filter(currentNodeSet, context);
            }

            XPathSequence.mergeOrderedList(targetNodes, currentNodeSet, true);
        }

        sourceNodes.reset();
        XPathSequence.concatSequence(sourceNodes, targetNodes);
        context.popExprValue(2);
    }

}
