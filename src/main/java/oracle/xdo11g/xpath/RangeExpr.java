/*
 * Parses and evaluates an XPath integer range. parse reads one additive operand and, if the next
 * token is the range token, a second one, and wraps both in a RangeExpr; otherwise it returns the
 * first operand unchanged. evaluate turns both operands into numbers, requires them to be whole,
 * and pushes a sequence of consecutive integers onto the context's expression-value stack. The
 * caching and position checks just combine the answers of the two operands.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLParser;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class RangeExpr extends XSLExprBase {
    RangeExpr() {
        super.setExprType(34603064);
    }

    static XSLExprBase parse(XSLParseString expr)
        throws XSLException, XQException
    {
        XSLExprBase leftExpr = AdditiveExpr.parse(expr);

        // If a to token exist then process a range expression
        if (expr.peekToken( 106 ) == true) {
            XSLExprBase rangeExpr = new RangeExpr();
            rangeExpr.setCompatibilityFlags( expr.getXSLTVersion(),
                        expr.isBackwardCompatibilityMode(),
                        expr.isForwardCompatibilityMode() );
            rangeExpr.leftExpr = leftExpr;
            rangeExpr.rightExpr = AdditiveExpr.parse( expr );

            leftExpr = rangeExpr;

            // If caching is on but the range as a whole cannot be cached, each operand that can be
            // cached is replaced by its cached form.
            if(expr.isCachingExpr() && !leftExpr.canCacheExpr())
                leftExpr.cacheSubExpr();
        }
        return leftExpr;
    }

    /**
     * Method to cache any sub expressions.
     */
    @Override
    void cacheSubExpr() throws XQException {
        if ( leftExpr.canCacheExpr() )
            leftExpr = leftExpr.createCachedExpr();
        if ( rightExpr.canCacheExpr() )
            rightExpr = rightExpr.createCachedExpr();
        return;
    }

    /**
     * Method to check if any sub expressions can be cached.
     */
    @Override
    boolean canCacheExpr() {
        if ( leftExpr.canCacheExpr() && rightExpr.canCacheExpr() )
            return true;
        return false;
    }

    /**
     * Returns the normalized expression string for this expression.
     * @return the normalized expression string.
     */
    @Override
    String getNormalizedExpr() throws XQException {
        StringBuffer b = new StringBuffer( leftExpr.getNormalizedExpr() );
        b.append( 106 );
        b.append( rightExpr.getNormalizedExpr() );
        return b.toString();
    }

    /**
     * Check if this expression uses POSITION or LAST FN.
     * @return true if posfn is used in the expression, false otherwise
     */
    @Override
    boolean checkPosLastFN() {
        return ( leftExpr.checkPosLastFN() || rightExpr.checkPosLastFN() );
    }

    @Override
    public void evaluate(XSLTContext state)
        throws XSLException, XQException
    {
        // Preserve the version info in the parser
        //
        state.setCompatibilityFlags( this.getXSLTVersion(),
                                     this.isBackwardCompatibilityMode(),
                                     this.isForwardCompatibilityMode() );

        // Both bounds are read as numbers before anything is pushed, so operand evaluation cannot
        // disturb the result sequence.
        double rstart = leftExpr.getNumberValue(state);
        double rend = rightExpr.getNumberValue(state);

        // intValue truncates toward zero and saturates outside int range, so 2.5 becomes 2 and
        // fails the check below with error 1055. A NaN start passes because of the isNaN test and
        // becomes 0. A NaN end fails, because 0 != NaN is true.
        int lstart = new Double(rstart).intValue();
        int lend = new Double(rend).intValue();

        if (lstart != rstart && !Double.isNaN(rstart))
            throw new XPathException(1055,
                                     new Double(rstart).toString());
        if (lend != rend)
            throw new XPathException(1055,
                                     new Double(rend).toString());

        // The result sequence is pushed before it is filled and stays on the stack as this
        // expression's value.
        OXMLSequence seq = state.pushExprValue();
        OXMLItem item;
        int step;

        // With equal bounds the step is 1, so 3 to 3 yields the single item 3, and 2 to 4 yields
        // 2, 3, 4.
        step = (lstart <= lend) ? 1 : -1;
        if( step == 1 ) {
            for (int i = lstart ; i <= lend; i++) {
                item = state.allocItem();
                item.setInt(OXMLSequenceType.TINTEGER, i);
                seq.appendItem(item);
            }
        } else if (XMLParser.getIs1010Compatible()) {
            for (int i = lstart ; i >= lend; i-- ) {
                item = state.allocItem();
                item.setInt(OXMLSequenceType.TINTEGER, i);
                seq.appendItem(item);
            }
        } else {
            // Result is an empty sequence
            //
            seq.setKnownType(OXMLSequenceType.EMPTY_SEQUENCE);
        }
    }
}
