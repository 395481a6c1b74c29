/*
 * Parses a call to a stylesheet-defined function and runs it. parse collects the argument
 * expressions, wrapping cacheable ones when caching is on, and resolves the function from the
 * stylesheet's pool by name and argument count. evaluate then evaluates every argument in order on
 * the context before calling processAction.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.NSNameImpl;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLFunction;
import oracle.xdo11g.xslt.XSLTContext;

class XPathXSLFunction extends XSLExprBase {
    XSLFunction xslfunc;
    String ns, funcname;
    FastVector exprVector;

    static XSLExprBase parse(XSLParseString expr)
            throws XSLException, XQException {
        // Only token 113 with function type 602 is handled; anything else returns null with
        // nothing consumed.
        if ((expr.peekToken() == 113)
                && (expr.getFunctionType() == 602)) {
            XPathXSLFunction xfunc = new XPathXSLFunction();
            expr.nextToken();
            xfunc.setExprType(35651584);
            xfunc.ns = expr.getNamespace();
            xfunc.funcname = expr.getLocalName();
            NSNameImpl name = new NSNameImpl("", xfunc.funcname, xfunc.ns);
            xfunc.exprVector = new FastVector();
            int arity = 0;
            // Token 26 straight away means zero arguments; otherwise arguments are separated by
            // token 1 (else error 1020) until token 26 is reached.
            if (expr.peekToken() != 26) {
                XSLExprBase p = ExprSingle.parse(expr);
                if (expr.isCachingExpr() && p.canCacheExpr()) {
                    p = p.createCachedExpr();
                }
                xfunc.exprVector.addElement(p);
                arity++;
                while (expr.peekToken() != 26) {
                    if (expr.nextToken() != 1) {
                        throw new XPathException(1020);
                    }
                    XSLExprBase p2 = ExprSingle.parse(expr);
                    if (expr.isCachingExpr() && p2.canCacheExpr()) {
                        p2 = p2.createCachedExpr();
                    }
                    xfunc.exprVector.addElement(p2);
                    arity++;
                }
            }

            // The lookup uses both name and arity, so f(a, b) finds only a two-argument
            // definition; if none exists, error 1054 gives the namespace and name.
            xfunc.xslfunc = expr.xss.getUserDefinedFunctionFromPool(
                    name, arity);
            if (xfunc.xslfunc == null) {
                throw new XPathException(1054, xfunc.ns, xfunc.funcname);
            }

            // Consumes the closing token 26 that stopped the argument loop.
            expr.nextToken();

            return xfunc;
        }
        return null;
    }

    void cacheSubExpr() {
    }

    boolean canCacheExpr() {
        return false;
    }

    String getNormalizedExpr() throws XQException {
        // The key is namespace, colon and name, followed by each argument's key with no separator.
        StringBuffer sb = new StringBuffer();
        sb.append(ns);
        sb.append(":");
        sb.append(funcname);
        for (int i = 0; i < exprVector.size(); i++) {
            sb.append(((XSLExprBase)exprVector.elementAt(i))
                      .getNormalizedExpr());
        }
        return sb.toString();
    }

    boolean checkPosLastFN() {
        // True if any argument reports true.
        for (int i = 0; i < exprVector.size(); i ++) {
            if (((XSLExprBase)exprVector.elementAt(i)).checkPosLastFN()) {
                return true;
            }
        }
        return false;
    }

    public void evaluate(XSLTContext xstc)
            throws XSLException, XQException {
        int len = exprVector.size();
        // Arguments run left to right against the same context, all before processAction.
        for (int i = 0; i < len; i++) {
            ((XSLExprBase)exprVector.elementAt(i)).evaluate(xstc);
        }
        xslfunc.processAction(xstc);
    }
}
