/*
 * Evaluates the namespace axis for one path step. It reads the current node sequence from the top
 * of the context's expression-value stack and gathers, for each element in it, the namespace nodes
 * whose name passes the step's test. The step's predicates filter each element's group, and the
 * groups are merged into one result. That result then overwrites the input sequence in place, and
 * the two scratch sequences are popped.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathNamespaceAxis extends XPathAxis
{
    void getNodeList(XPathStep step, XSLTContext context)
        throws XSLException, XQException
    {
        OXMLSequence sequence = context.peekExprValue();
        boolean anyNode = step.anyNode;
        String name = step.name;
        XPathPredicate predicates = step.predicates;
        // Both scratch sequences sit above the input on the context stack, and the pop of two at
        // the end removes exactly them, leaving the input as the result.
        OXMLSequence matches = context.pushExprValue();
        OXMLSequence merged = context.pushExprValue();
        while(sequence.next())
        {
            XMLNode node = XPathSequence.nextNode(sequence);
            // only element nodes carry namespace nodes
            if(node.getNodeType() != 1)
                continue;
            XMLNode nsNodes[] = context.getNSNodes((XMLElement)node);
            for(int i = 0; i < nsNodes.length; i++)
            {
                XMLNode nsNode = nsNodes[i];
                // The name test passes type 0 and a null namespace, so the step's nodeType and
                // nameSpace are not consulted here.
                if(!nsNode.checkTypeNSName(0, null, name))
                    continue;
                XPathSequence.addNode(matches, nsNode);
            }

            // Predicates run per element, so positions count within one element's namespace nodes.
            if(predicates != null && matches.getItemOccurrence() != 0)
                predicates.filter(matches, context);
            XPathSequence.mergeOrderedList(merged, matches, false);
        }

        // The reset followed by the concat replaces the input's contents with the merged nodes.
        sequence.reset();
        XPathSequence.concatSequence(sequence, merged);
        context.popExprValue(2);
    }
}
