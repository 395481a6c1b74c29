/*
 * Builds and evaluates left-nested trees of binary arithmetic. `parse` joins operands from
 * `parseMultExpr` on token 100, and `parseMultExpr` joins `UnaryExpr` operands on token 101, so
 * operands joined by 101 group before those joined by 100. Both levels create `AdditiveExpr`
 * nodes. At evaluation, the left and then the right child push results on the context's expression
 * stack. The right result is popped and handed to `XPathSequence` together with the left sequence,
 * which stays in its stack slot.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class AdditiveExpr extends XSLExprBase {
    AdditiveExpr(){
      super.setExprType(1048632);
    }

    static XSLExprBase parse(XSLParseString paramStr) throws XSLException, XQException {
      XSLExprBase expr=parseMultExpr(paramStr);
      // The loop makes each new node take the whole tree so far as its left child. Operands x, y
      // and z joined by two matches become ((x op y) op z).
      while (paramStr.peekToken(100)){
        XSLExprBase parentPath=new AdditiveExpr();
        // The node keeps the version and compatibility settings that were in force when it was
        // parsed, and `evaluate` later applies them to the context.
        parentPath.setCompatibilityFlags(paramStr.getXSLTVersion(),
                                         paramStr.isBackwardCompatibilityMode(),
                                         paramStr.isForwardCompatibilityMode());
        parentPath.operator=paramStr.getOperator();
        parentPath.leftExpr=expr;
        parentPath.rightExpr=parseMultExpr(paramStr);
        expr=parentPath;
        // The cache check runs only after both children are set, because `canCacheExpr` reads
        // both. If the whole node can be cached, it is left for an enclosing node to wrap.
        // Otherwise each child that can be cached is wrapped on its own.
        if ((paramStr.isCachingExpr())&&(!expr.canCacheExpr())){
          expr.cacheSubExpr();
        }

      }
      return expr;
    }

    static XSLExprBase parseMultExpr(XSLParseString paramStr) throws XSLException, XQException {
      XSLExprBase expr=UnaryExpr.parse(paramStr);
      // This level binds tighter: each right operand comes from `UnaryExpr`, so a chain joined by
      // token 101 is complete before the outer loop sees token 100.
      while (paramStr.peekToken(101)){
        XSLExprBase pathExprBase=new AdditiveExpr();
        pathExprBase.setCompatibilityFlags(paramStr.getXSLTVersion(),
                                           paramStr.isBackwardCompatibilityMode(),
                                           paramStr.isForwardCompatibilityMode());
        pathExprBase.operator=paramStr.getOperator();
        pathExprBase.leftExpr=expr;
        pathExprBase.rightExpr=UnaryExpr.parse(paramStr);
        expr=pathExprBase;
        if ((paramStr.isCachingExpr())&&(!expr.canCacheExpr())){
          expr.cacheSubExpr();
        }

      }
      return expr;
    }


    /**
     * Each child that reports itself cacheable is replaced in place by the node its
     * `createCachedExpr` returns.
     */
    void cacheSubExpr( )throws XQException{
      if (leftExpr.canCacheExpr()) leftExpr=leftExpr.createCachedExpr();
      if (rightExpr.canCacheExpr()) rightExpr=rightExpr.createCachedExpr();
    }

    boolean canCacheExpr(){
      return leftExpr.canCacheExpr()&&rightExpr.canCacheExpr();
    }

    /**
     * The text is the left child's text, the operator number and the right child's text, built
     * recursively.
     */
    String getNormalizedExpr()throws XQException{
      StringBuffer normed=new StringBuffer(leftExpr.getNormalizedExpr());
      normed.append(operator);
      normed.append(rightExpr.getNormalizedExpr());
      return normed.toString();
    }

    /**
     * Reports true when either operand reports true.
     */
    boolean checkPosLastFN(){
      return (leftExpr.checkPosLastFN()||rightExpr.checkPosLastFN());
    }

    public void evaluate(XSLTContext context)throws XSLException, XQException{
      context.setCompatibilityFlags(getXSLTVersion(),
                                    isBackwardCompatibilityMode(),
                                    isForwardCompatibilityMode());
      leftExpr.evaluate(context);

      // The left result is peeked and not popped, so it stays on the stack beneath the right
      // result and receives the combined value.
      OXMLSequence expSeq=context.peekExprValue();
      rightExpr.evaluate(context);

     // The choice uses this node's own flags rather than the context's, which each child's
     // `evaluate` resets. Version 20 without backward compatibility, or version 10 with forward
     // compatibility, selects `arithmetic20`. For example, version 20 with backward compatibility
     // falls to `arithmetic`.
     if ((getXSLTVersion()==20&&
           !isBackwardCompatibilityMode())||
          (getXSLTVersion()==10&&
           isForwardCompatibilityMode()))
      XPathSequence.arithmetic20(expSeq,context.popExprValue(),operator);
    else
      XPathSequence.arithmetic(expSeq,context.popExprValue(),operator);

    }
  }
