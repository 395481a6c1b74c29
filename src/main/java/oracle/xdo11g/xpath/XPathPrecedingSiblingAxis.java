/*
 * Implements the preceding-sibling axis. For each input node it collects the previous siblings
 * that pass the step's node test and filters them with the predicates. It then merges them into a
 * scratch result, which replaces the input sequence on top of the context stack before the two
 * scratch sequences are popped.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathPrecedingSiblingAxis extends XPathAxis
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
        for(; sequence.next(); XPathSequence.mergeOrderedList(merged, matches, false))
        {
            XMLNode sibling = (XMLNode)XPathSequence.nextNode(sequence).getPreviousSibling();
            // Siblings are added nearest first. So in a predicate, position 1 is the immediately
            // preceding sibling, and [2] selects the one before that.
            for(; sibling != null; sibling = (XMLNode)sibling.getPreviousSibling())
                if(anyNode || sibling.checkTypeNSName(nodeType, nameSpace, name))
                    XPathSequence.addNode(matches, sibling);

            // The predicates filter each input node's siblings separately, before that group is
            // merged.
            if(predicates != null && matches.getItemOccurrence() != 0)
                predicates.filter(matches, context);
        }

        sequence.reset();
        XPathSequence.concatSequence(sequence, merged);
        context.popExprValue(2);
    }
}
