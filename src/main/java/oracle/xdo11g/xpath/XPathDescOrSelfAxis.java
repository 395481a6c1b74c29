package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathDescOrSelfAxis extends XPathAxis
{

    XPathDescOrSelfAxis()
    {
    }

    void getNodeList(XPathStep xpathstep, XSLTContext xsltcontext)
        throws XSLException, XQException
{
    OXMLSequence oxmlsequence = xsltcontext.peekExprValue();
    boolean anyNode = xpathstep.anyNode;
    int nodeType = xpathstep.nodeType;
    String nameSpace = xpathstep.nameSpace;
    String name = xpathstep.name;
    XPathPredicate xpathpredicate = xpathstep.predicates;
    OXMLSequence oxmlsequence1 = xsltcontext.pushExprValue();
    OXMLSequence oxmlsequence2 = xsltcontext.pushExprValue();
    while(oxmlsequence.next()) 
    {
        XMLNode xmlnode = XPathSequence.nextNode(oxmlsequence);
        XMLNode xmlnode1 = xmlnode;
        XMLNode xmlnode2 = xmlnode;
        if (anyNode || xmlnode2.checkTypeNSName(nodeType, nameSpace, name))
            XPathSequence.addNode(oxmlsequence1, xmlnode2);
        if (!(xmlnode2 instanceof XMLElement) || !xmlnode2.hasChildNodes())
            xmlnode1 = null;
        while(xmlnode1 != null)
        {
            xmlnode1 = (XMLNode)xmlnode.getFirstChild();
            if (xmlnode1 == null)
                xmlnode1 = (XMLNode)xmlnode.getNextSibling();
            if (xmlnode1 == null)
                for(xmlnode = (XMLNode)xmlnode.getParentNode(); !xmlnode.isSameNode(xmlnode2); xmlnode = (XMLNode)xmlnode.getParentNode())
                {
                    xmlnode1 = (XMLNode)xmlnode.getNextSibling();
                    if (xmlnode1 != null)
                        break;
                }

            if (xmlnode1 != null)
            {
                if (anyNode || xmlnode1.checkTypeNSName(nodeType, nameSpace, name))
                    XPathSequence.addNode(oxmlsequence1, xmlnode1);
                xmlnode = xmlnode1;
            }
        }

        if (xpathpredicate != null && oxmlsequence1.getItemOccurrence() != 0)
            xpathpredicate.filter(oxmlsequence1, xsltcontext);
        XPathSequence.mergeOrderedList(oxmlsequence2, oxmlsequence1, true);
    }
    oxmlsequence.reset();
    XPathSequence.concatSequence(oxmlsequence, oxmlsequence2);
    xsltcontext.popExprValue(2);
}

}
