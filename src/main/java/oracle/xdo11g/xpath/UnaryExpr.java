/*
 * Parses and evaluates a prefix sign applied to a path expression. parse consumes the run of sign
 * tokens and parses the operand through XSLNodeSetExpr. It wraps the operand in a UnaryExpr only
 * when the net sign is negative. evaluate runs the operand and combines its value, left on the
 * context's value stack, with a one-item sequence holding -1. Caching, normalization and the
 * position/last check all delegate to the single operand held in leftExpr.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLParser;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class UnaryExpr extends XSLExprBase {
    UnaryExpr() {
        super.setExprType(1048632);
    }

    static XSLExprBase parse(XSLParseString parent) throws XSLException, XQException {
        // Each token of kind 104 whose operator is 201 flips the sign, so an even count cancels:
        // two in a row leave sign at 1, and the operand is returned unwrapped with no UnaryExpr
        // node. Operator 200 is rejected only in version 10; in other versions the token is
        // consumed with no effect.
        int sign = 1;
                
        while(parent.peekToken(104)) {
            if(parent.getOperator() == 201)
                sign = sign * -1;
            else if(parent.getXSLTVersion() == 10 &&
                    parent.getOperator() == 200 ) {
                // unary plus is not allowed in XPath 1.0
                throw new XPathException(1013, parent.getExprString());
            }
        }
        XSLExprBase exprObj = XSLNodeSetExpr.parse(parent);
                
        if(sign==-1) {
            UnaryExpr parentObj = new UnaryExpr();
            // The node keeps the parser's version and mode flags because evaluate chooses its
            // arithmetic path from them.
            parentObj.setCompatibilityFlags(parent.getXSLTVersion(), parent.isBackwardCompatibilityMode(),
                    parent.isForwardCompatibilityMode());
            parentObj.leftExpr = exprObj;
            exprObj = parentObj;
        }
        return exprObj;
    }

    boolean checkPosLastFN()
    {
        return leftExpr.checkPosLastFN();
    }

    void cacheSubExpr() throws XQException
    {
        if(leftExpr.canCacheExpr())
            leftExpr = leftExpr.createCachedExpr();
    }

    boolean canCacheExpr()
    {
        return leftExpr.canCacheExpr();
    }

    String getNormalizedExpr() throws XQException
    {
        StringBuffer argExpr = new StringBuffer(leftExpr.getNormalizedExpr());
        // insert(0, int) prefixes the decimal text of 201, so an operand that normalizes to "x"
        // gives "201x".
        argExpr.insert(0, 201);
        return argExpr.toString();
    }
    
    public void evaluate(XSLTContext ctx) throws XSLException, XQException 
    {
        ctx.setCompatibilityFlags(getXSLTVersion(), isBackwardCompatibilityMode(), isForwardCompatibilityMode());
        leftExpr.evaluate(ctx);
        // The 2.0-style path is taken for version 20 outside backward-compatible mode, or for
        // version 10 in forward-compatible mode. Only on this path can the -1 be an integer, which
        // is chosen when the parser is not 1010-compatible.
        if((this.getXSLTVersion()==20 &&
           ! this.isBackwardCompatibilityMode()) || 
           (this.getXSLTVersion()==10 &&
           this.isForwardCompatibilityMode())) {
            XPathSequence minusItem = new XPathSequence(ctx);
            OXMLItem item = minusItem.ctx.allocItem();
            if (XMLParser.getIs1010Compatible())
                item.setDouble(OXMLSequenceType.TDOUBLE, (double)-1);
            else
                item.setInt(OXMLSequenceType.TINTEGER, (int)-1);
            minusItem.appendItem(item);
            XPathSequence.arithmetic20(ctx.peekExprValue(),minusItem,202);
        } else {
            // The 1.0-style path always uses a double -1 with the older arithmetic routine.
            XPathSequence minusItem = new XPathSequence(ctx);
            OXMLItem item = minusItem.ctx.allocItem();
            item.setDouble(OXMLSequenceType.TDOUBLE, (double)-1);
            minusItem.appendItem(item);
            XPathSequence.arithmetic(ctx.peekExprValue(),minusItem,202);
        }
    }
}
