/*
 * Parses and evaluates a conditional. The form is token 10, a condition from `XSLExpr.parse`, then
 * tokens 26 and 11, a then-expression, token 12 and an else-expression from `ExprSingle`. Any
 * missing token raises error 1018. Evaluation runs the condition, pops it as a boolean and
 * evaluates only the chosen branch. Without token 10, parsing falls through to `InstanceOfExpr`.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class IfExpr extends XSLExprBase {
  /**
   * This is the condition. It is kept apart from `leftExpr` and `rightExpr`, which hold the
   * then-branch and else-branch.
   */
  private XSLExprBase testExpr;

  static XSLExprBase parse(XSLParseString paramStr) throws XSLException, XQException {

    XSLExprBase expr=null;

    if (paramStr.peekToken(10)){
      expr=new IfExpr();
      expr.setCompatibilityFlags(paramStr.getXSLTVersion(),
                                 paramStr.isBackwardCompatibilityMode(),
                                 paramStr.isForwardCompatibilityMode());

      // Token 26 directly after token 10 means the condition is missing, which raises error 1018.
      if (paramStr.peekToken()!=26){
        ((IfExpr)expr).testExpr=XSLExpr.parse(paramStr);

        // Each `nextToken` consumes one token. Any token other than the one expected at that point
        // raises error 1018.
        if (paramStr.nextToken() != 26)
          throw new XPathException(1018,"if");


        if (paramStr.nextToken() != 11)
          throw new XPathException(1018,"if");

        expr.leftExpr=XSLExpr.parse(paramStr);

        if (paramStr.nextToken() != 12)
          throw new XPathException(1018,"if");

        expr.rightExpr=ExprSingle.parse(paramStr);
        // The node's type combines both branches' bits, because either branch may supply the
        // result.
        expr.setExprType(expr.leftExpr.getExprType()|expr.rightExpr.getExprType());
        if ((paramStr.isCachingExpr())&&(!expr.canCacheExpr())){
          expr.cacheSubExpr();
        }

        return expr;
      }
      else{
        throw new XPathException(1018,"if");
      }
    }
    return InstanceOfExpr.parse(paramStr);
  }



  /**
   * All three children are checked and wrapped independently, including the condition.
   */
  void cacheSubExpr()throws XQException{
    if (((IfExpr)this).testExpr.canCacheExpr())
      ((IfExpr)this).testExpr=((IfExpr)this).testExpr.createCachedExpr();
    if (leftExpr.canCacheExpr()) leftExpr=leftExpr.createCachedExpr();
    if (rightExpr.canCacheExpr()) rightExpr=rightExpr.createCachedExpr();
  }

  boolean canCacheExpr(){
    return testExpr.canCacheExpr()&&leftExpr.canCacheExpr()&&rightExpr.canCacheExpr();
  }

  String getNormalizedExpr()throws XQException{
    StringBuffer normed=new StringBuffer();
    // The key spells "10", the condition, "11", the then-branch, "12" and the else-branch, so
    // swapping the branches changes the key.
    normed.append(10);
    normed.append(testExpr.getNormalizedExpr());
    normed.append(11);
    normed.append(leftExpr.getNormalizedExpr());
    normed.append(12);
    normed.append(rightExpr.getNormalizedExpr());
    return normed.toString();
  }

  boolean checkPosLastFN(){
    return (leftExpr.checkPosLastFN()||rightExpr.checkPosLastFN()||testExpr.checkPosLastFN());
  }

  public void evaluate(XSLTContext context)throws XSLException, XQException{
    context.setCompatibilityFlags(getXSLTVersion(),
                                  isBackwardCompatibilityMode(),
                                  isForwardCompatibilityMode());
    testExpr.evaluate(context);
    // Popping removes the condition's value before the chosen branch pushes its own, so one result
    // is left on the stack.
    if (XPathSequence.getBooleanValue(context.popExprValue()))
      leftExpr.evaluate(context);
    else
      rightExpr.evaluate(context);
  }


}
