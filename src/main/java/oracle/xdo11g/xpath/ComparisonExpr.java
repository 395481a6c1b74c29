/*
 * Parses at most one comparison after an operand and evaluates it. The operand comes from
 * `RangeExpr` in XPath 2.0 mode and from `AdditiveExpr` otherwise. When the next token type is
 * 105, the operator is sorted into one of four groups: general, value, node or order. Evaluation
 * runs both sides, pops the right result and passes both sequences to the `XPathSequence` method
 * for that group. If the operator fits no group, the operand is returned alone.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLParser;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class ComparisonExpr extends XSLExprBase {


    /**
     * This is the group chosen at parse time. It holds one of the four static codes below, and
     * `evaluate` dispatches on it.
     */
    short compType;
    static short GENERALCOMP=1;
    static short VALUECOMP=2;
    static short NODECOMP=3;
    static short ORDERCOMP=4;

    ComparisonExpr(){
      super.setExprType(4);
    }

    static XSLExprBase parse(XSLParseString paramStr) throws XSLException, XQException {


      XSLExprBase expr = null;
      boolean isXPath20Compatible = XSLExpr.isXPath20Compatible(paramStr);

      if (isXPath20Compatible)
        expr = RangeExpr.parse(paramStr);
      else
        expr = AdditiveExpr.parse(paramStr);


      // The token is consumed by `nextToken` only after its operator falls into a group. An
      // operator that fits no group leaves the parse position unchanged.
      if (paramStr.peekToken() == 105){
        XSLExprBase comparePath=new ComparisonExpr();
        comparePath.setCompatibilityFlags(paramStr.getXSLTVersion(),
                                          paramStr.isBackwardCompatibilityMode(),
                                          paramStr.isForwardCompatibilityMode());

        int op=paramStr.getOperator();
        if (ComparisonExpr.isGeneralCompOp(op))
              ((ComparisonExpr)comparePath).compType=GENERALCOMP;
          else
          if (ComparisonExpr.isValueCompOp(op))
              ((ComparisonExpr)comparePath).compType=VALUECOMP;
          else
          if (ComparisonExpr.isNodeCompOp(op))
              ((ComparisonExpr)comparePath).compType=NODECOMP;
          else
          if (ComparisonExpr.isOrderCompOp(op))
              ((ComparisonExpr)comparePath).compType=ORDERCOMP;
              else
                return expr;

              paramStr.nextToken();

              comparePath.operator=op;
              comparePath.leftExpr=expr;
              // In 2.0 mode the right side is a single `RangeExpr`, so only one comparison is
              // allowed. Otherwise `parse` recurses, and a chain nests to the right: x op y op z
              // becomes x op (y op z).
              if (isXPath20Compatible)
                comparePath.rightExpr=RangeExpr.parse(paramStr);
              else
                comparePath.rightExpr=parse(paramStr);

              expr=comparePath;
              // Cacheable children are wrapped individually only when the comparison as a whole is
              // not cacheable.
              if ((paramStr.isCachingExpr())&&(!expr.canCacheExpr())){
                expr.cacheSubExpr();
              }
      }
      return expr;
    }

    // GeneralComp ::= = | != | < | <= | > | >=
    static boolean isGeneralCompOp(int op){
      return (op==216)||(op==217)||(op==218)||(op==219)||(op==220)||(op==221);
    }

    // ValueComp ::= eq | ne | lt | le | gt | ge
    static boolean isValueCompOp(int op){
      return (op==210)||(op==211)||(op==212)||(op==213)||(op==214)||(op==215);
    }

    // the second node operator is only accepted in 10.1.0 compatibility mode
    static boolean isNodeCompOp(int op){
      if (XMLParser.getIs1010Compatible())
        return (op==208)||(op==209);
      else
        return (op==208);
    }

    static boolean isOrderCompOp(int op){
      return (op==222)||(op==223);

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
      normed.append(operator);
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
      leftExpr.evaluate(context);

      // The left result stays on the stack under the right result. Only the right one is popped
      // below, and the left slot receives the outcome.
      OXMLSequence expSeq=context.peekExprValue();
      rightExpr.evaluate(context);

      if (compType==GENERALCOMP){
        // XPath 1.0 rules apply for version 10 without forward compatibility, or for version 20
        // with backward compatibility. For example, version 10 with forward compatibility gives
        // false.
        boolean isXPath10Compatible=((getXSLTVersion()==10)&&
                                  !isForwardCompatibilityMode())||
                                  ((getXSLTVersion()==20)&&isBackwardCompatibilityMode());
        XPathSequence.compareGeneral(expSeq,context.popExprValue(),operator,isXPath10Compatible);
      }
      // This is not chained to the general-comparison test, but `compType` holds only one code, so
      // exactly one branch pops the right result.
      if (compType==VALUECOMP)
        XPathSequence.compareValue(expSeq,context.popExprValue(),operator);
      else
      if (compType==NODECOMP||compType==ORDERCOMP)
        XPathSequence.compareNodeAndOrder(expSeq,context.popExprValue(),operator);
    }
  }
