/*
 * Builds and runs the XPath or operator. parse chains AndExpr operands into a left-leaning tree of
 * OrExpr nodes. evaluate tests each operand as a boolean and pushes one boolean result onto the
 * context's value stack. Caching, normalization and the position()/last() check each combine the
 * answers of both operands.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class OrExpr extends XSLExprBase {

    OrExpr(){
      super.setExprType(4);
    }

    /**
     * Operands come from AndExpr. Repeated 108 tokens fold to the left; without one the AndExpr
     * result is returned unchanged.
     */
    static XSLExprBase parse(XSLParseString paramStr) throws XSLException, XQException {
      XSLExprBase expr = AndExpr.parse(paramStr);

      // For 'a or b or c' the first pass builds Or(a, b) and the second builds Or(Or(a, b), c), so
      // the leftmost operands are tested first.
      while (paramStr.peekToken(108)) {
        XSLExprBase parentPath = new OrExpr();
        parentPath.setCompatibilityFlags(paramStr.getXSLTVersion(),
                                         paramStr.isBackwardCompatibilityMode(),
                                         paramStr.isForwardCompatibilityMode());
        parentPath.leftExpr = expr;
        parentPath.rightExpr = AndExpr.parse(paramStr);
        parentPath.operator = 108;
        expr = parentPath;
        // A node whose operands can both be cached counts as cacheable as a whole. Only a node
        // with an uncacheable operand swaps its cacheable operands for cached copies here.
        if ((paramStr.isCachingExpr())&&(!expr.canCacheExpr())){
          expr.cacheSubExpr();
        }
      }
      return expr;
    }


    void cacheSubExpr( )throws XQException{
      if (leftExpr.canCacheExpr()) leftExpr=leftExpr.createCachedExpr();
      if (rightExpr.canCacheExpr()) rightExpr=rightExpr.createCachedExpr();
    }

    boolean canCacheExpr(){
      return leftExpr.canCacheExpr()&&rightExpr.canCacheExpr();
    }

    String getNormalizedExpr()throws XQException{
      StringBuffer normed=new StringBuffer(leftExpr.getNormalizedExpr());
      // The token code 108 sits between the two normalized operands, so 'a or b' and 'b or a' give
      // different strings.
      normed.append(108);
      normed.append(rightExpr.getNormalizedExpr());
      return normed.toString();
    }

    boolean checkPosLastFN(){
      return (leftExpr.checkPosLastFN()||rightExpr.checkPosLastFN());
    }

    public void evaluate(XSLTContext context)throws XSLException, XQException{
      context.setCompatibilityFlags(getXSLTVersion(),
                                    isBackwardCompatibilityMode(),
                                    isForwardCompatibilityMode());

      // || short-circuits, so the right operand is not tested when the left one is true.
      boolean b = leftExpr.testBooleanExpr(context)||rightExpr.testBooleanExpr(context);
      // The result goes into a newly pushed stack value; it does not replace an operand's value as
      // InstanceOfExpr does.
      XPathSequence.setBooleanValue(context.pushExprValue(),b);
    }
}
