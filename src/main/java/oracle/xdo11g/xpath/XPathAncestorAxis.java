/*
 * Implements the ancestor axis step. For each context node it climbs from the owner element (for
 * an attribute) or from the parent up to the root, keeps the nodes that pass the step's node test,
 * and applies the step's predicates. All results are merged into one sequence, which replaces the
 * input sequence on the context's value stack.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathAncestorAxis extends XPathAxis {
  void getNodeList( XPathStep step, XSLTContext ctx) throws XSLException, XQException {
    
    OXMLSequence nodeList = ctx.peekExprValue();

    boolean  anyNode = step.anyNode;

    int nodeType = step.nodeType;
    String namespace = step.nameSpace;
    String name = step.name;
    XPathPredicate predicate = step.predicates;
    
    OXMLSequence returnNodes = ctx.pushExprValue();
    OXMLSequence resultValue = ctx.pushExprValue();
    
    // for each node in the input node-set, construct a new iterator of matching nodes
    while(nodeList.next()) {
      XMLNode n = XPathSequence.nextNode(nodeList);
      
      if(n instanceof XMLAttr) {
        n = (XMLNode)((XMLAttr)n).getOwnerElement();
      } else {
        n = (XMLNode)n.getParentNode();
      }

      // Nodes are added nearest first, so the predicate sees positions counted outward from the
      // closest ancestor.
      while(n!=null) {
        if(anyNode || n.checkTypeNSName(nodeType, namespace, name))
          XPathSequence.addNode(returnNodes, n);
        n = (XMLNode)n.getParentNode();
      }

      if(predicate!=null && returnNodes.getItemOccurrence()!=0)
        predicate.filter(returnNodes, ctx);

      // The false flag matches this axis being marked reverse in XPathAxis.
      XPathSequence.mergeOrderedList(resultValue, returnNodes, false);
    }
    nodeList.reset();
    XPathSequence.concatSequence(nodeList, resultValue);
    // Pops exactly the two sequences pushed above, leaving the input slot holding the result.
    ctx.popExprValue(2);
  }
}
