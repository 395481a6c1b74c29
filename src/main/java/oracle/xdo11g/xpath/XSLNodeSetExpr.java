/*
 * Represents a union of node-set expressions and evaluates it, matches patterns against it, and
 * propagates priority and caching over its operands. `parse` builds the union only when a
 * separator token follows the first operand; otherwise it returns that operand itself. Evaluation
 * leaves one merged sequence on the context's value stack. Pattern matching returns the operand
 * with the highest priority that matches.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

/*--------------------------------------------------*/
// Normal NodeSet expression.
//
/**
 * This class is for XPath/XSLT expression.
 */
class XSLNodeSetExpr extends XSLExprBase
{
  /*--------------------------------------------------*/
  // Construcor
  //
  XSLNodeSetExpr() throws XSLException
  {
    // 35651584 is the expression-type flag set given to every union node.
    super.setExprType(35651584);
    exprVector = new FastVector();
  }

  /*--------------------------------------------------*/
  // parser
  //
  /**
   * Parse a union of node-set expressions.
   */
  static XSLExprBase parse(XSLParseString xslstr)
         throws XSLException, XQException
  {
    XSLNodeSetExpr nset_expr = null;
    // Operands are parsed at the next-tighter precedence level, so intersect/except bind more
    // tightly than this separator.
    XSLExprBase expr = IntersectExceptExpr.parse(xslstr);

    // Token 102 separates operands; without it, no union node is created and the single operand is
    // returned.
    if (xslstr.peekToken() == 102)
    {
      nset_expr = new XSLNodeSetExpr();
      nset_expr.setCompatibilityFlags(xslstr.getXSLTVersion(),
                                      xslstr.isBackwardCompatibilityMode(),
                                      xslstr.isForwardCompatibilityMode());
      nset_expr.exprVector.addElement(expr);
      // Every operand must carry type flag 2097152, otherwise error 1038 is raised.
      if (!expr.isExprType(2097152))
        throw new XPathException(1038);

      while (xslstr.peekToken(102))
      {
        expr = IntersectExceptExpr.parse(xslstr);
        if (!expr.isExprType(2097152))
          throw new XPathException(1038);
        nset_expr.exprVector.addElement(expr);

        // The union's priority is raised to the highest priority seen among the operands added in
        // this loop.
        if (nset_expr.priority < expr.priority)
          nset_expr.priority = expr.priority;
      }

      expr = nset_expr;

      // If the union as a whole cannot be cached, each cacheable operand is cached individually
      // instead.
      if (xslstr.isCachingExpr() && !nset_expr.canCacheExpr())
        nset_expr.cacheSubExpr();
    }

    return expr;
  }

  /*--------------------------------------------------*/
  // caching
  //
  void cacheSubExpr() throws XQException
  {
    int num = exprVector.size();

    for (int i = 0; i < num; i++)
    {
      XSLExprBase expr = (XSLExprBase) exprVector.elementAt(i);
      if (expr.canCacheExpr())
        exprVector.setElementAt(expr.createCachedExpr(), i);
    }
  }

  /*--------------------------------------------------*/
  // checking caching expression
  //
  boolean canCacheExpr()
  {
    int num = exprVector.size();
    for (int i = 0; i < num; i++)
    {
      XSLExprBase expr = (XSLExprBase) exprVector.elementAt(i);
      // A single uncacheable operand makes the whole union uncacheable.
      if (!expr.canCacheExpr())
        return false;
    }
    return true;
  }

  /*------------------------------------------------------------*/
  // Check if this expression is path expression or not.
  // 
  public boolean isRelIndependent()
  {
    int num = exprVector.size();

    for (int i = 0; i < num; i++)
    {
      XSLExprBase expr = (XSLExprBase) exprVector.elementAt(i);
      // The union is independent only if every operand is.
      if (!expr.isRelIndependent())
        return false;
    }

    return true;
  }

  /*-------------------------------------------------*/
  // Get normalized form of this expression
  //
  String getNormalizedExpr() throws XQException
  {
    XSLExprBase expr = (XSLExprBase) exprVector.elementAt(0);
    StringBuffer nexpr = new StringBuffer(expr.getNormalizedExpr());
    int num = exprVector.size();

    for (int i = 1; i < num; i++)
    {
      XSLExprBase nextexpr = (XSLExprBase) exprVector.elementAt(i);
      // `StringBuffer.append(int)` writes the decimal text of the number between the operands'
      // normalized forms.
      nexpr.append(102);
      nexpr.append(nextexpr.getNormalizedExpr());
    }

    return (nexpr.toString());
  }

  /*--------------------------------------------------*/
  // Does this expr contains position() or last()?
  //
  boolean checkPosLastFN()
  {
    int num = exprVector.size();

    for (int i = 0; i < num; i++)
    {
      XSLExprBase expr = (XSLExprBase) exprVector.elementAt(i);

      // True as soon as any operand uses `position()` or `last()`.
      if (expr.checkPosLastFN())
        return true;
    }
    return false;
  }

  /*--------------------------------------------------*/
  // Evaluation
  //
  /**
   * Evaluate every sub-expression and merge the results into the first one.
   */
  public void evaluate(XSLTContext ctx) throws XSLException, XQException
  {
    ctx.setCompatibilityFlags(getXSLTVersion(),
                              isBackwardCompatibilityMode(),
                              isForwardCompatibilityMode());
    int num = exprVector.size();

    XSLExprBase firstExpr = (XSLExprBase) exprVector.elementAt(0);
    firstExpr.evaluate(ctx);
    // The first result is only peeked, so it stays on the stack and accumulates every later
    // operand's nodes.
    OXMLSequence firstResSeq = ctx.peekExprValue();

    for (int i = 1; i < num; i++)
    {
      XSLExprBase nextexpr = (XSLExprBase) exprVector.elementAt(i);
      nextexpr.evaluate(ctx);
      // Each later result is popped before merging, so exactly one sequence remains on the stack,
      // as for a single expression.
      OXMLSequence nextResSeq = ctx.popExprValue();
      XPathSequence.mergeSequence(firstResSeq, nextResSeq);
    }
  }

  /*--------------------------------------------------*/
  // Match pattern
  //
  /**
   * Return the matching sub-expression with the highest priority, or null.
   */
  public XSLExprBase matchPattern(XMLNode node,
                                  float min_priority,
                                  XSLTContext ctx)
         throws XSLException, XQException
  {
    XSLExprBase matchedExpr = null;
    int num = exprVector.size();

    for (int i = 0; i < num; i++)
    {
      XSLExprBase expr = (XSLExprBase) exprVector.elementAt(i);
      float exprPriority = expr.getPriority();

      // Operands whose priority is not strictly above the current bound are skipped without being
      // matched.
      if (exprPriority <= min_priority)
        continue;

      if (expr.matchPattern(node, min_priority, ctx) != null)
      {
        matchedExpr = expr;
        // Raising the bound means later operands must have a strictly higher priority to win. With
        // priorities 0.5, 0.5 and -0.5, a bound of -1, and all three matching, the first operand
        // is returned.
        min_priority = expr.getPriority();
      }
    }

    return matchedExpr;
  }

  /*--------------------------------------------------*/
  // Set priority
  //
  public void setPriority(float priority) throws XSLException
  {
    int num = exprVector.size();

    for (int i = 0; i < num; i++)
    {
      XSLExprBase expr = (XSLExprBase) exprVector.elementAt(i);
      // An explicit priority overrides each operand's own value, so later pattern matching
      // compares equal priorities.
      expr.setPriority(priority);
    }

    super.priority = priority;
  }

  /*--------------------------------------------------*/
  // variables and methods
  //
  private FastVector exprVector; /**< Semantic expression */
}
