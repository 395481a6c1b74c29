/*
 * Implements the child axis step. For each element in the input sequence it scans the element's
 * children, keeps those that pass the step's node test, and applies the step's predicates per
 * parent. The results replace the input sequence on the context's value stack. The scan can stop
 * early for first-node-only steps, for positional predicates and for lazy loading; when lazy
 * loading stays on, the result sequence is marked for it.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathChildAxis extends XPathAxis {
  void getNodeList( XPathStep step, XSLTContext ctx ) throws XSLException, XQException {
    OXMLSequence contextNodes =  ctx.peekExprValue();
    XMLNode node;
    
    boolean  anyNode = step.anyNode;

    int nodeType = step.nodeType;
    String namespace = step.nameSpace;
    String name = step.name;
    XPathPredicate predicate = step.predicates;
        
    OXMLSequence returnNodes = ctx.pushExprValue();
    OXMLSequence resultValue = ctx.pushExprValue();
    // Zero means no early stop; otherwise it holds the position the predicate tests for.
    int checkFirst = 0;
    boolean lazyLoad = step.lazyLoad; 
    // stop collecting children once a positional predicate is satisfied
    if((predicate!=null) && predicate.getPositionTest()>0)
      checkFirst = predicate.getPositionTest();
    // for each node in the input node-set, construct a new iterator of matching nodes
    while(contextNodes.next()) {
      node = XPathSequence.nextNode(contextNodes);
      
      // Non-element context nodes are skipped and contribute no children.
      if(!(node instanceof XMLElement))
        continue ;
     
      // Lazy loading survives only for a single context node that is scalable. Once it is cleared
      // it stays off for the rest of the loop, and the result is not marked.
      if ( lazyLoad && ((XPathSequence.getLength(contextNodes) > 1) 
                        || !(node.isScalable()) ) ){
        lazyLoad = false;
      }

      node = (XMLNode)node.getFirstChild();
     
      while(node!=null) {
        if((anyNode || node.checkTypeNSName(nodeType, namespace, name))) {
          XPathSequence.addNode(returnNodes, node);
          // The scan stops after the first match when lazy loading or firstNodeOnly is set, or
          // when the count reaches checkFirst. For example, with a position test of 3 the third
          // matching child ends the scan.
          if(lazyLoad 
             || step.firstNodeOnly 
             || (checkFirst>0 && XPathSequence.getLength(returnNodes)==checkFirst)) 
          {
            break;
          }
        }
        node = (XMLNode)node.getNextSibling();
      }

      if(predicate!=null && returnNodes.getItemOccurrence()!=0)
        predicate.filter(returnNodes, ctx);
      // Results are appended in context order after each parent's own predicate filtering.
      XPathSequence.concatSequence(resultValue, returnNodes);
    }
    contextNodes.reset();
    XPathSequence.concatSequence(contextNodes, resultValue);
    // mark the result for lazy loading
    if(lazyLoad == true)
      ((XPathSequence)contextNodes).setLazyLoad();

    ctx.popExprValue(2);
  }
}
