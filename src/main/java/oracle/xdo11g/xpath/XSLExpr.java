/*
 * Implements the comma operator: parse builds a left-nested chain of ExprSingle operands joined by
 * token 1. evaluate runs both sides and appends the right result to the left one on the context
 * stack, so a single combined sequence remains. The class also provides the XPath 2.0
 * compatibility test used by XPathStep's kind tests.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

public class XSLExpr extends XSLExprBase {

    XSLExpr() {
        super.setExprType(4);
    }

    //comma
    public static XSLExprBase parse(XSLParseString expr) throws XSLException, XQException {
        XSLExprBase pe = ExprSingle.parse(expr);

        // Each comma wraps the tree built so far, so a, b, c becomes ((a, b), c).
        while (expr.peekToken(1)) {
            XSLExpr nex = new XSLExpr();
            nex.setCompatibilityFlags(expr.getXSLTVersion(),
                    expr.isBackwardCompatibilityMode(), expr.isForwardCompatibilityMode());
            nex.leftExpr = pe;
            nex.rightExpr = ExprSingle.parse(expr);
            pe = nex;
            // A node that cannot be cached as a whole gets its cacheable children wrapped instead.
            if (expr.isCachingExpr() && !pe.canCacheExpr()) {
                pe.cacheSubExpr();
            }
        }
        return pe;
    }

    void cacheSubExpr() throws XQException {
        if (leftExpr.canCacheExpr()) {
            leftExpr = leftExpr.createCachedExpr();
        }
        if (rightExpr.canCacheExpr()) {
            rightExpr = rightExpr.createCachedExpr();
        }
    }

    boolean canCacheExpr() {
        // Cacheable only when both sides are cacheable.
        return (leftExpr.canCacheExpr() && rightExpr.canCacheExpr());
    }

    String getNormalizedExpr() throws XQException {
        StringBuffer sb = new StringBuffer(leftExpr.getNormalizedExpr());
        sb.append(1);
        sb.append(rightExpr.getNormalizedExpr());
        return sb.toString();
    }

    boolean checkPosLastFN() {
      return leftExpr.checkPosLastFN() || rightExpr.checkPosLastFN();
    }


    public void evaluate(XSLTContext xstc)
        throws XSLException, XQException
    {
        xstc.setCompatibilityFlags(getXSLTVersion(),
                           isBackwardCompatibilityMode(), isForwardCompatibilityMode());
        leftExpr.evaluate(xstc);
        rightExpr.evaluate(xstc);
        // The right result is popped and concatenated into the left one still on top, so only the
        // combined sequence remains from this pair.
        OXMLSequence p = xstc.popExprValue();
        OXMLSequence x = xstc.peekExprValue();
        XPathSequence.concatSequence(x, p);
    }

    static boolean isXPath20Compatible(XSLParseString expr) {
      // True for version 20 outside backward-compatible mode, or version 10 in forward-compatible
      // mode; any other combination gives false.
      return (expr.getXSLTVersion() == 20 && !expr.isBackwardCompatibilityMode())
             //support kindtest for forward compatible mode
             || (expr.getXSLTVersion() == 10 && expr.isForwardCompatibilityMode());
    }

}
