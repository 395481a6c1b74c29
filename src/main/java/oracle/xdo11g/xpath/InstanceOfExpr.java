package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

/**
 * InstanceOfExpr parses 'instance of' expressions and tests whether a value
 * matches a given sequence type.
 */
class InstanceOfExpr extends XSLExprBase
{
    private OXMLSequenceType    seqType;

    InstanceOfExpr()
    {
        super.setExprType(4);
    }

    /**
     * When no 'instance of' token follows, the operand is returned unchanged, so plain expressions
     * pass through this level.
     */
    static XSLExprBase parse( XSLParseString expr )
        throws XSLException, XQException
    {
        XSLExprBase leftxpath = null;

        // The operand is parsed with TreatExpr under XPath 2.0 and with ComparisonExpr
        // otherwise.
        if( XSLExpr.isXPath20Compatible( expr ) )
        {
            leftxpath = TreatExpr.parse( expr );
        }
        else
        {
            leftxpath = ComparisonExpr.parse( expr );
        }

        // Check if the next token is the INSTANCE OF token
        if( expr.peekToken( 20 ) )
        {
            InstanceOfExpr instExpr = new InstanceOfExpr();

            // Preserve the version info from the parser
            //
            instExpr.setCompatibilityFlags( expr.getXSLTVersion(),
                                            expr.isBackwardCompatibilityMode(),
                                            expr.isForwardCompatibilityMode() );
            instExpr.leftExpr = leftxpath;
            // Parse the sequence type.
            instExpr.seqType = XPathSeqType.parse( expr );
            // A missing or unparsable sequence type after 'instance of' is error 1013.
            if( instExpr.seqType == null )
                throw new XPathException( 1013, "instance of" );
            // Only when the whole expression cannot be cached is the cacheable operand cached by
            // itself.
            if( expr.isCachingExpr() && !instExpr.canCacheExpr() )
                instExpr.cacheSubExpr();
            return instExpr;
        }

        return leftxpath;
    }

    /**
     * Method to cache any sub expressions.
     */
    @Override
    void cacheSubExpr() throws XQException
    {
        // Only the operand is replaced. The sequence type is kept as parsed.
        if( leftExpr.canCacheExpr() )
            leftExpr = leftExpr.createCachedExpr();
    }

    /**
     * Method to check if any sub expressions can be cached.
     */
    @Override
    boolean canCacheExpr()
    {
        // Depends only on the operand. seqType is not consulted.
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
        // Appends "20" as digits, followed by the type and then the operand. Reordering these
        // changes every normalized instance-of string.
        b.append( 20 );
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
        // position() and last() can occur only in the operand.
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
        // The operand runs after the flags above are set, so it is evaluated under this
        // expression's version settings.
        leftExpr.evaluate( state );

        // The operand's value is replaced in place on the stack by the boolean result.
        OXMLSequence oxSeq = state.peekExprValue();
        XPathSequence.setBooleanValue( oxSeq, oxSeq.isOfType( seqType ) );
    }
}
