/*
 * Memoizes a subexpression's result per context node. The result is stored as a property on the
 * current `XMLNode` under the key given at construction. The first evaluation on a node runs the
 * wrapped expression and stores a clone of its result. Later evaluations on that node push a clone
 * of the stored sequence instead. A `CachedExpr` reports itself as not cacheable, so it is never
 * wrapped a second time.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class CachedExpr extends XSLExprBase{
    /**
     * This is the key under which results are stored on each context node. It is supplied by the
     * creator and is not recomputed here.
     */
    private String normalizedExpr;

    CachedExpr(XSLExprBase expr,String expStr){
      leftExpr=expr;
      normalizedExpr=expStr;
    }

    void cacheSubExpr( ){
     // keep it as a single cache node
    }

    /**
     * Returning false stops enclosing nodes from wrapping this node again in `cacheSubExpr`.
     */
    boolean canCacheExpr(){
      return false;
    }

    /**
     * Returns the wrapped expression's text, not the stored key.
     */
    String getNormalizedExpr()throws XQException{
      return leftExpr.getNormalizedExpr();
    }

    boolean checkPosLastFN(){
      return leftExpr.checkPosLastFN();
    }

    public void evaluate(XSLTContext context)throws XSLException, XQException{
      context.setCompatibilityFlags(getXSLTVersion(),
                                    isBackwardCompatibilityMode(),
                                    isForwardCompatibilityMode());

      XMLNode node=context.getContextNode();

      // Properties belong to a node, so the same expression is computed once for each distinct
      // context node. A null result means nothing has been stored yet for this node.
      OXMLSequence result=(OXMLSequence)node.getProperty(normalizedExpr);

      if (result == null){
        leftExpr.evaluate(context);
        // A clone is stored, while the evaluated sequence stays on the stack as this call's
        // result.
        result=(OXMLSequence)context.peekExprValue().clone();
        node.setProperty(normalizedExpr,result);
      }
      else{
        // On a hit, a fresh slot is pushed and filled from a clone, so a hit, like a miss, leaves
        // a result on the stack.
        XPathSequence.concatSequence(context.pushExprValue(),(OXMLSequence)result.clone());
      }
    }
  }
