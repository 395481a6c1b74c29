/*
 * Implements the attribute axis step. For each element in the input sequence it walks the
 * element's attribute list, keeps attributes that pass the step's node test, and filters them with
 * the step's predicates. It appends the results in context-node order and writes them back into
 * the input sequence on the context's value stack.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathAttributeAxis extends XPathAxis {
  void getNodeList( XPathStep step, XSLTContext ctx) throws XSLException, XQException {
    OXMLSequence contextNodes =  ctx.peekExprValue();
    XMLNode node;
    XMLAttr attr, nextAttr;
    
    boolean  anyNode = step.anyNode;

    int nodeType = step.nodeType;
    String namespace = step.nameSpace;
    String name = step.name;
    XPathPredicate predicate = step.predicates;

    OXMLSequence returnNodes = ctx.pushExprValue();
    OXMLSequence resultValue = ctx.pushExprValue();
    
    // for each node in the input node-set, construct a new iterator of matching nodes
    while(contextNodes.next()) {
      node = XPathSequence.nextNode(contextNodes);
      // Only elements are searched for attributes; any other context node yields nothing.
      if(node instanceof XMLElement) {
        attr = (XMLAttr)((XMLElement)node).getFirstAttribute();
      }
      else attr = null;
      while(attr!=null) {
        nextAttr = attr.getNextAttribute();
        if(anyNode || attr.checkTypeNSName(nodeType, namespace, name)) {
          XPathSequence.addNode(returnNodes, attr);
        }
        attr = nextAttr;
      }

      // Predicates run once per context node, so position counting restarts for each element's
      // attributes.
      if(predicate!=null && returnNodes.getItemOccurrence()!=0)
        predicate.filter(returnNodes, ctx);

      // Results are appended with concatSequence rather than merged, so they follow the order of
      // the context nodes.
      XPathSequence.concatSequence(resultValue, returnNodes);
    }
    
    contextNodes.reset();
    XPathSequence.concatSequence(contextNodes, resultValue);
    // Pops the two pushed work sequences, leaving the result in the input's slot.
    ctx.popExprValue(2);
  }
}
