/*
 * Parses chains of token 107 into left-nested `AndExpr` nodes and evaluates them to a boolean.
 * Operands come from `InstanceOfExpr` in XPath 2.0 mode and from `ComparisonExpr` otherwise.
 * Evaluation tests the left operand first and tests the right one only if the left is true, then
 * pushes a new slot holding the result.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class AndExpr extends XSLExprBase {

    AndExpr(){
      super.setExprType(4);
    }

    static XSLExprBase parse(XSLParseString paramStr) throws XSLException, XQException {


      XSLExprBase expr = null;
      // The mode is computed once, so every operand in one chain is parsed by the same grammar
      // level.
      boolean isXPath20Compatible = XSLExpr.isXPath20Compatible(paramStr);

      if (isXPath20Compatible)
        expr = InstanceOfExpr.parse(paramStr);
      else
        expr = ComparisonExpr.parse(paramStr);


      // The loop builds left-nested nodes: three operands give ((a and b) and c), with each new
      // node holding the previous tree as `leftExpr`.
      while (paramStr.peekToken(107)) {
        XSLExprBase parentPath = new AndExpr();
        parentPath.setCompatibilityFlags(paramStr.getXSLTVersion(),
                                         paramStr.isBackwardCompatibilityMode(),
                                         paramStr.isForwardCompatibilityMode());
        parentPath.leftExpr = expr;
        if (isXPath20Compatible)
          parentPath.rightExpr = InstanceOfExpr.parse(paramStr);
        else
          parentPath.rightExpr = ComparisonExpr.parse(paramStr);

        // The operator is fixed to 107 rather than read from the parse string. `getNormalizedExpr`
        // relies on the same constant.
        parentPath.operator = 107;
        expr = parentPath;
        // The cache check follows the same rule as the other binary nodes. When the node as a
        // whole is not cacheable, its cacheable children are wrapped one by one.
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
      // `append(int)` adds the decimal digits "107" between the two operands' texts.
      normed.append(107);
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

      // With `&&`, the right operand's `testBooleanExpr` is never called when the left one returns
      // false. Either branch pushes exactly one new slot for the result.
      if (leftExpr.testBooleanExpr(context)&&rightExpr.testBooleanExpr(context))
        XPathSequence.setBooleanValue(context.pushExprValue(),true);
      else
        XPathSequence.setBooleanValue(context.pushExprValue(),false);
    }
}
