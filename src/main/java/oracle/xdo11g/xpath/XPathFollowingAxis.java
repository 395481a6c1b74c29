/*
 * Evaluates the XPath following axis for one location step. The input nodes are read from the top
 * of the context's expression-value stack, and two scratch sequences are pushed above them. One
 * collects the matches for a single source node, and the other accumulates the merged result.
 * Predicates are applied per source node, so positions count within that node's own following set.
 * At the end the merged result is concatenated into the input sequence and both scratch sequences
 * are popped.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLNamespace;
import oracle.xdo11g.xslt.XSLTContext;

class XPathFollowingAxis extends XPathAxis
{

    void getNodeList(XPathStep xpathStep, XSLTContext context)
        throws XSLException, XQException
    {
        OXMLSequence sourceNodes = context.peekExprValue();
        boolean anyNode = xpathStep.anyNode;
        int nodeType = xpathStep.nodeType;
        String namespace = xpathStep.nameSpace;
        String localName = xpathStep.name;
        XPathPredicate predicates = xpathStep.predicates;

        OXMLSequence currentNodeSet = context.pushExprValue();
        OXMLSequence targetNodes = context.pushExprValue();

        while (sourceNodes.next()) {
                   XMLNode sourceNode = (XMLNode)XPathSequence.nextNode(sourceNodes);
            boolean fromOwner = false;
            // Attributes and namespace nodes start from their owner, and fromOwner skips the climb
            // below, so the owner's descendants are included. For example, for an attribute of b
            // in a(b(c), d), the walk yields c and then d.
            if (sourceNode.getNodeType() == XMLNode.ATTRIBUTE_NODE) {
                // Need to start at parent of attribute
                sourceNode = (XMLNode)((XMLAttr)sourceNode).getOwnerElement();
                fromOwner = true;
            } else if (sourceNode instanceof XSLNamespace) {
               // Need to start at parent of namespace
               sourceNode = (XMLNode)sourceNode.getParentNode();
               fromOwner = true;
            }

            XMLNode node = (XMLNode)sourceNode;
            // An ordinary node's descendants do not follow it, so the loop climbs until this node
            // or an ancestor has a next sibling, tests that sibling and stops. If no ancestor has
            // a next sibling, node becomes null and nothing is collected for this source.
            while (node != null && !fromOwner) {
                if (node.getNextSibling() == null)
                    node = (XMLNode)node.getParentNode();
                else {
                    node = (XMLNode)node.getNextSibling();
                    if ((anyNode ||
                         node.checkTypeNSName(nodeType,
                                              namespace,
                                              localName))) {
                        XPathSequence.addNode(currentNodeSet, node);
                    }
                    break;
                }
            }
            // Pre-order walk onward from node: first child, else next sibling, else the next
            // sibling of the nearest ancestor that has one. From c in a(b(c), d), the climb above
            // already picked d, and here d has no child or later node, so the walk ends.
            while (node != null) {
                XMLNode prevNode = node;
                node = (XMLNode)prevNode.getFirstChild();
                if (node == null)
                    node = (XMLNode)prevNode.getNextSibling();
                if (node == null) {
                    prevNode = (XMLNode)prevNode.getParentNode();
                    while (prevNode != null) {
                        node = (XMLNode)prevNode.getNextSibling();
                        if (node != null)
                            break;
                        prevNode = (XMLNode)prevNode.getParentNode();
                    }
                }
                if ((node != null) &&
                    (anyNode ||
                     node.checkTypeNSName(nodeType, namespace, localName))) {
                    XPathSequence.addNode(currentNodeSet, node);
                }
            }

            if (predicates != null) {
                // Predicates run only when this source node produced at least one match.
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
