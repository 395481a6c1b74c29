/*
 * Parses and evaluates XPath primary expressions, optionally followed by predicates. The static
 * parse dispatches on the next token to a variable reference, a constant, a function call or a
 * parenthesized sub-expression. Only the parenthesized case builds an instance of this class, with
 * leftExpr holding the inner expression. An instance left without predicates is unwrapped during
 * parsing, so each instance that survives carries predicates, and evaluate, caching, normalization
 * and the relative-independence check all use them.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathFilterExpr extends XSLExprBase
{

    static XSLExprBase parse(XSLParseString tokens)
        throws XSLException, XQException
    {
        // In pattern mode a leading function call is accepted only for id and key; any other
        // function name makes the whole parse return null.
        if (tokens.isPattern() && tokens.peekToken() == 113) {
            String fnName = tokens.getLocalName();
            if (fnName.equals("id") || fnName.equals("key")) {
                return XPathFunctionCall.parse(tokens);
            }
            return null;
        }

        XSLExprBase expr = null;
        expr = XPathFilterExpr.getPrimaryExpr(tokens);
        // Null means the next token cannot start a primary expression, and the caller gets no
        // expression.
        if (expr == null) {
            return null;
        }

        // Node-typed primary expression followed by a predicate
        if (expr.isExprType(10485760) &&
            tokens.peekToken() == 27) {
            expr.predicates = new XPathPredicate(tokens);
        }

        // Without predicates the parentheses add nothing, so the inner expression replaces the
        // wrapper. With predicates, sub-expressions are cached when the token source asks for
        // caching and the filter cannot be cached as a whole.
        if (expr instanceof XPathFilterExpr) {
            if (expr.predicates != null) {
                if (tokens.isCachingExpr() && !expr.canCacheExpr())
                    expr.cacheSubExpr();
            }
            else
                expr = expr.leftExpr;
        }

        return expr;
    }


    public void evaluate(XSLTContext context) throws XSLException, XQException
    {
        // The inner expression runs first, and filterPredicates then narrows the value it
        // produced.
        leftExpr.evaluate(context);
        filterPredicates(context);
    }

    void cacheSubExpr() throws XQException
    {
        // A cacheable left expression is swapped for its cached form, and the predicates then
        // cache their own sub-expressions independently.
        if (leftExpr.canCacheExpr()) 
            leftExpr = leftExpr.createCachedExpr(); 
        predicates.cacheSubExpr();
    }

    boolean canCacheExpr()
    {
        return (leftExpr.canCacheExpr() && predicates.canCacheExpr());
    }


    public boolean isRelIndependent()
    {
        return  (leftExpr.isRelIndependent() && predicates.isRelIndependent());
    }

  String getNormalizedExpr() throws XQException
  {
      // Wraps the inner expression's normalized text in parentheses, then appends the predicates'
      // normalized text.
      StringBuffer parseString = new StringBuffer();
      parseString.append('(');
      parseString.append(leftExpr.getNormalizedExpr());
      parseString.append(')');
      parseString.append(predicates.getNormalizedExpr());
      return parseString.toString();
  }

  boolean checkPosLastFN()
  {
      // Only the inner expression is consulted here; the predicates are not checked.
      return (leftExpr.checkPosLastFN());
  }
    private static XSLExprBase getPrimaryExpr(XSLParseString tokens)
        throws XSLException, XQException
    {
        XPathFilterExpr expr = null;
        switch (tokens.peekToken()) {

            // variable reference
            case 7:
                return XPathVarReference.parse(tokens);

            // parenthesized expression
            case 25:
                // Consumes the opening parenthesis and parses a full expression inside it. The
                // wrapper copies that expression's type, so the node-type test for predicates in
                // parse sees the inner type.
                tokens.nextToken();
                expr = new XPathFilterExpr();
                expr.leftExpr = XSLExpr.parse(tokens);
                expr.setExprType(expr.leftExpr.getExprType());
                // The next token must close the parenthesis; otherwise error 1019 reports the
                // expected ')' and the token actually found.
                if (tokens.nextToken() != 26)
                    throw new XPathException(1019,
                                             ")",
                                             tokens.getCurrentToken());
                return expr;

            case 109:
                return XPathConstantExpr.parse(tokens);

            // function call
            case 113:
                String localName = tokens.getLocalName();
                tokens.getNamespace();
                int fnType = tokens.getFunctionType();
                // Type 600 with the name true or false is parsed as a constant, and other type-600
                // names become ordinary function calls. Type 601 goes to the extension-function
                // parser, and any other type goes to the XSL function parser.
                if (fnType == 600) {
                    if (localName.equals("true") || localName.equals("false"))
                        return XPathConstantExpr.parse(tokens);
                    else
                        return XPathFunctionCall.parse(tokens);
                }
                else if (fnType == 601)
                    return XPathExtFunction.parse(tokens);
                else
                    return XPathXSLFunction.parse(tokens);

            default:
                return null;
        }
    }
}
