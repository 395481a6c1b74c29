package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

/*--------------------------------------------------*/
// intersect / except expression.
//
/**
 * This class is for the XPath 2.0 intersect and except operators.
 */
class IntersectExceptExpr extends XSLExprBase
{
  /*--------------------------------------------------*/
  // Construcor
  //
  IntersectExceptExpr()
  {
    super.setExprType(35651584);
    priority = 0.5f;
  }

  /*--------------------------------------------------*/
  // parser
  //
  /**
   * Parse path expressions joined by intersect (206) or except (207). Repeated operators fold
   * to the left; without one the PathExpr itself is returned, which patterns rely on.
   */
  static XSLExprBase parse(XSLParseString xslstr)
         throws XSLException, XQException
  {
    XSLExprBase expr = PathExpr.parse(xslstr);

    // 103 matches either keyword. getOperator then says which one, 206 or 207, and is read before
    // the right operand is parsed.
    while (xslstr.peekToken(103))
    {
      XSLExprBase ie_expr = new IntersectExceptExpr();
      ie_expr.setCompatibilityFlags(xslstr.getXSLTVersion(),
                                    xslstr.isBackwardCompatibilityMode(),
                                    xslstr.isForwardCompatibilityMode());
      ie_expr.operator = xslstr.getOperator();
      ie_expr.leftExpr = expr;
      // Each fold takes the result so far as its left operand, so "a intersect b except c" becomes
      // (a intersect b) except c.
      ie_expr.rightExpr = PathExpr.parse(xslstr);
      expr = ie_expr;

      // Checked after every fold, so a long chain is looked at once per operator.
      if (xslstr.isCachingExpr() && !expr.canCacheExpr())
        expr.cacheSubExpr();
    }

    return expr;
  }

  /*--------------------------------------------------*/
  // caching
  //
  void cacheSubExpr() throws XQException
  {
    if (leftExpr.canCacheExpr()) leftExpr = leftExpr.createCachedExpr();
    if (rightExpr.canCacheExpr()) rightExpr = rightExpr.createCachedExpr();
  }

  boolean canCacheExpr()
  {
    return leftExpr.canCacheExpr() && rightExpr.canCacheExpr();
  }

  /*-------------------------------------------------*/
  // Get normalized form of this expression
  //
  String getNormalizedExpr() throws XQException
  {
    StringBuffer nexpr = new StringBuffer(leftExpr.getNormalizedExpr());
    nexpr.append(operator);
    nexpr.append(rightExpr.getNormalizedExpr());
    return (nexpr.toString());
  }

  /*--------------------------------------------------*/
  // Does this expr contains position() or last()?
  //
  boolean checkPosLastFN()
  {
    return (leftExpr.checkPosLastFN() || rightExpr.checkPosLastFN());
  }

  /*--------------------------------------------------*/
  // Evaluation
  //
  /**
   * Evaluate both operands and keep, in the left operand's order, the left nodes that are
   * (intersect) or are not (except) in the right operand.
   */
  public void evaluate(XSLTContext ctx) throws XSLException, XQException
  {
    ctx.setCompatibilityFlags(getXSLTVersion(),
                              isBackwardCompatibilityMode(),
                              isForwardCompatibilityMode());
    leftExpr.evaluate(ctx);
    // l is peeked, not popped. It stays on the stack and takes the result, while r is popped, so
    // the stack ends one value higher.
    OXMLSequence l = ctx.peekExprValue();
    rightExpr.evaluate(ctx);
    OXMLSequence r = ctx.popExprValue();

    // Both operands may be empty but must hold only nodes. They are checked after both are
    // evaluated, and on error 1022 l is still on the stack.
    if (!l.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE) ||
        !r.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE))
      throw new XPathException(1022);

    // Any operator other than 206 is handled as except.
    if (operator == 206)
      XPathSequence.intersectSequence(l, r);
    else
      XPathSequence.exceptSequence(l, r);
  }

  /*--------------------------------------------------*/
  // Match pattern
  //
  /**
   * For intersect both operands must match the node; for except the left one must match and
   * the right one must not. The operands are tried with no priority threshold.
   */
  public XSLExprBase matchPattern(XMLNode node,
                                  float min_priority,
                                  XSLTContext ctx)
         throws XSLException, XQException
  {
    // min_priority is not passed on. Each operand is tried with -1000 instead.
    if (leftExpr.matchPattern(node, -1000F, ctx) == null)
      return null;

    // Tested only after the left operand matched.
    boolean rightMatch = (rightExpr.matchPattern(node, -1000F, ctx) != null);

    // For intersect the right operand must match. For except it must not, so with 207 and a right
    // match, true == false yields null.
    return (rightMatch == (operator == 206)) ? this : null;
  }
}
