/*
 * Implements the parent axis. Each input node is mapped to its parent, and an attribute is mapped
 * to its owner element. The parent is kept only if it passes the step's node test and predicates.
 * Survivors are merged into a scratch result, which then replaces the contents of the input
 * sequence on top of the context stack. The two scratch sequences pushed at the start are popped
 * together at the end.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathParentAxis extends XPathAxis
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
            XMLNode parent;
            // the parent of an attribute is its owner element
            if(node instanceof XMLAttr)
                parent = (XMLNode)((XMLAttr)node).getOwnerElement();
            else
            if((parent = (XMLNode)node.getParentNode()) == null)
                continue;
            // When anyNode is set the type, namespace and name test is skipped entirely.
            if(!anyNode && !parent.checkTypeNSName(nodeType, nameSpace, name))
                continue;
            XPathSequence.addNode(matches, parent);
            // Predicates are applied right after each parent is added, so they run once per input
            // node.
            if(predicates != null)
                predicates.filter(matches, context);
            // A parent that the predicates removed leaves nothing to merge, so the merge is
            // skipped.
            if(matches.getItemOccurrence() != 0)
                XPathSequence.mergeOrderedList(merged, matches, true);
        }

        sequence.reset();
        XPathSequence.concatSequence(sequence, merged);
        context.popExprValue(2);
    }
}
