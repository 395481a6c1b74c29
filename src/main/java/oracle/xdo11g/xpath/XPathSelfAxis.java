/*
 * Implements the self axis. Each input node that passes the step's node test and predicates is
 * merged into a scratch result. That result then replaces the input sequence on top of the context
 * stack, and the two scratch sequences are popped.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathSelfAxis extends XPathAxis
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
        while(sequence.next())
        {
            XMLNode node = XPathSequence.nextNode(sequence);
            // When anyNode is set, every input node passes the test.
            if(!anyNode && !node.checkTypeNSName(nodeType, nameSpace, name))
                continue;
            XPathSequence.addNode(matches, node);
            // The predicates run on this one node each time, so a position predicate such as [1]
            // keeps it and [2] removes it.
            if(predicates != null)
                predicates.filter(matches, context);
            // Nothing is merged for a node that the predicates removed.
            if(matches.getItemOccurrence() != 0)
                XPathSequence.mergeOrderedList(merged, matches, true);
        }

        sequence.reset();
        XPathSequence.concatSequence(sequence, merged);
        context.popExprValue(2);
    }
}
