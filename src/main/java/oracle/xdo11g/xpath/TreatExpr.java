package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

/**
 * TreatExpr parses 'treat as' expressions and checks that a value matches
 * a given sequence type.
 */
class TreatExpr extends XSLExprBase
{
    private OXMLSequenceType    seqType;

    static XSLExprBase parse( XSLParseString expr )
        throws XSLException, XQException
    {

        XSLExprBase leftxpath = null;

        // The operand is parsed with CastableAsExpr under XPath 2.0 and with ComparisonExpr
        // otherwise.
        if( XSLExpr.isXPath20Compatible( expr ) )
        {
            leftxpath = CastableAsExpr.parse( expr );
        }
        else
        {
            leftxpath = ComparisonExpr.parse( expr );
        }

        // Check if the next token is the TREAT token
        if( expr.peekToken( 23 ) )
        {
            TreatExpr treatExpr = new TreatExpr();

            // Preserve the version info from the parser
            //
            treatExpr.setCompatibilityFlags( expr.getXSLTVersion(),
                                        expr.isBackwardCompatibilityMode(),
                                        expr.isForwardCompatibilityMode() );
            treatExpr.leftExpr = leftxpath;
            // Parse the sequence type.
            treatExpr.seqType = XPathSeqType.parse( expr );
            return treatExpr;
        }

        return leftxpath;

    }

    /**
     * Method to cache any sub expressions.
     */
    @Override
    void cacheSubExpr() throws XQException
    {
        if( leftExpr.canCacheExpr() )
            leftExpr = leftExpr.createCachedExpr();
    }

    /**
     * Method to check if any sub expressions can be cached.
     */
    @Override
    boolean canCacheExpr()
    {
        return leftExpr.canCacheExpr();
    }

    /**
     * Returns the normalized expression string for this expression.
     * @return the normalized expression string.
     * @see oracle.xdo11g.xpath.XPathSeqType
     */
    @Override
    String getNormalizedExpr() throws XQException
    {
        StringBuffer b = new StringBuffer();
        b.append( 23 );
        b.append( XPathSeqType.getNormalizedExpr( seqType ) );
        b.append( leftExpr.getNormalizedExpr() );
        return b.toString();
    }

    /**
     * Check if this expression uses POSITION or LAST FN.
     * @return true if posfn is used in the expression, false otherwise
     */
    @Override
    boolean checkPosLastFN()
    {
        return leftExpr.checkPosLastFN();
    }

    @Override
    public void evaluate( XSLTContext state )
        throws XSLException, XQException
    {
        // Preserve the version info in the parser
        //
        state.setCompatibilityFlags( this.getXSLTVersion(),
                                     this.isBackwardCompatibilityMode(),
                                     this.isForwardCompatibilityMode() );
        leftExpr.evaluate( state );
        OXMLSequence oxSeq = (OXMLSequence) state.peekExprValue();

        // On success the left expression's result is left on the stack as this expression's value.
        if( oxSeq.isOfType( seqType ) == true )
        {
            return;
        }
        else
        {
            throw new XPathException(
                                1036,
                                XPathSequence.getTypeString( oxSeq ),
                                seqType.getDataType().getName());
        }
    }
}
