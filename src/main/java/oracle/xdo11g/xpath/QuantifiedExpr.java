package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLStylesheet;
import oracle.xdo11g.xslt.XSLTContext;

/**
 * A some/every expression with several bindings is a chain. Each QuantifiedExpr holds one
 * binding's range in leftExpr, and its rightExpr holds the next link. The last link's rightExpr is
 * the satisfies test. Every link shares the same operator.
 */
class QuantifiedExpr extends XSLExprBase
{
    QuantifiedExpr()
    {
        super.setExprType(4);
    }

    /*************************************************************************
     * Parses an XPATH QuantifiedExpr.
     *
     * <pre>
     * QuantifiedExpr  ::=  ('some' | 'every') '$' VarName 'in' ExprSingle
     *                      (',' '$' VarName 'in' ExprSingle)*
     *                      'satisfies' ExprSingle | IfExpr
     *  </pre>
     * @param expr the expression being parsed
     * @return the primary expression that was found.
     **************************************************************************/
    static XSLExprBase parse( XSLParseString expr )
        throws XSLException, XQException
    {
        int op = expr.peekToken();
        if( op != 14
            && op != 15 )
            return IfExpr.parse( expr );

        XSLStylesheet xsl = expr.getStylesheet();
        int n = 0;

        QuantifiedExpr quantExpr = new QuantifiedExpr();
        quantExpr.setCompatibilityFlags( expr.getXSLTVersion(),
                            expr.isBackwardCompatibilityMode(),
                            expr.isForwardCompatibilityMode() );
        quantExpr.operator = op;

        // This consumes the some/every keyword. The next token must be the variable token 112.
        expr.nextToken();

        int token = expr.nextToken();

        if( token != 112 )
            throw new XPathException( 1013,
                                      "quantified" );

        String namespace = expr.getNamespace();
        String localName = expr.getLocalName();
        // n counts pushed variables so that all of them are popped together after the satisfies
        // clause has been parsed.
        n++;

        if( expr.peekToken( 19 ) )
            quantExpr.leftExpr = ExprSingle.parse( expr );
        else
            throw new XPathException( 1013,
                                      "quantified" );

        // push one variable onto the stack
        xsl.pushVariable( namespace, localName );

        XSLExprBase context_expr = quantExpr;

        // parse any additional variable bindings
        while( expr.peekToken( 1 ) )
        {
            // Create a new quantified expression and link it into the
            // chain for the next binding.

            context_expr.rightExpr = new QuantifiedExpr();
            context_expr.rightExpr.setCompatibilityFlags(expr.getXSLTVersion(),
                            expr.isBackwardCompatibilityMode(),
                            expr.isForwardCompatibilityMode());
            context_expr.rightExpr.operator = op;

            // Each extra binding needs the separator token 7 followed by a variable token. Both
            // are consumed even when the first does not match.
            if( expr.nextToken() != 7
                || expr.nextToken() != 112 )
            {
                throw new XPathException(1013,
                                         "quantified");
            }

            // read the name of the bound variable
            namespace = expr.getNamespace();
            localName = expr.getLocalName();
            n++;

            if( expr.peekToken( 19 ) != true )
                throw new XPathException( 1013,
                                          "quantified" );

            context_expr.rightExpr.leftExpr = ExprSingle.parse( expr );

            // push one variable onto the stack
            xsl.pushVariable( namespace, localName );

            context_expr = context_expr.rightExpr;
        }

        if( !expr.peekToken( 16 ) )
            throw new XPathException( 1013,
                                      "quantified" );

        // The 'satisfies' expression ends the chain of bindings.
        context_expr.rightExpr = ExprSingle.parse( expr );

        // Pop all bound variables from the stack.
        xsl.popVariable( n );

        // cache the subexpr if it is a loop invariant
        if( expr.isCachingExpr() && !quantExpr.canCacheExpr() )
        {
            quantExpr.cacheSubExpr();
        }
        return quantExpr;

    }

    /**
     * Method to cache any sub expressions.
     */
    @Override
    void cacheSubExpr() throws XQException
    {
        if( leftExpr.canCacheExpr() )
            leftExpr = leftExpr.createCachedExpr();
        if( rightExpr.canCacheExpr() )
            rightExpr = rightExpr.createCachedExpr();
        return;
    }

    /**
     * This fucntion is used to check if a given expression can be cached
     *
     * @return boolean value of the result.
     */
    @Override
    boolean canCacheExpr()
    {
        if( leftExpr.canCacheExpr() && rightExpr.canCacheExpr() )
            return true;
        return false;

    }

    /**
     * Returns the normalized expression string for this expression.
     *
     * @return the normalized expression string.
     */
    @Override
    String getNormalizedExpr() throws XQException
    {
        StringBuffer b = new StringBuffer();
        b.append( operator );
        b.append( leftExpr.getNormalizedExpr() );
        b.append( 16 );
        b.append( rightExpr.getNormalizedExpr() );
        return b.toString();
    }

    /**
     * Check if this expression uses POSITION or LAST FN.
     *
     * @return true if posfn is used in the expression, false otherwise
     */
    @Override
    boolean checkPosLastFN()
    {
        return (leftExpr.checkPosLastFN() || rightExpr.checkPosLastFN());
    }

    /*************************************************************************
     * Evaluates this expression.
     **************************************************************************/
    @Override
    public void evaluate( XSLTContext state )
        throws XSLException, XQException
    {
        // Preserve the version info in the parser
        //
        state.setCompatibilityFlags( this.getXSLTVersion(),
                                     this.isBackwardCompatibilityMode(),
                                     this.isForwardCompatibilityMode() );
        // The range is evaluated onto the stack, and that same stack entry is later overwritten
        // with the boolean result. The net stack effect is therefore one value.
        leftExpr.evaluate( state );
        OXMLSequence  seq = (OXMLSequence) state.peekExprValue();

        // One reusable item on its own stack entry acts as the bound variable. It is refilled for
        // each item in the range.
        OXMLSequence topseq = (OXMLSequence) state.pushExprValue();
        XPathItem newItem = state.allocItem();
        topseq.appendItem( newItem );

        while( seq.next() == true )
        {
            newItem.copyItem( seq.getItem() );

            // bind the current item to the variable
            state.pushVariable( topseq );

            rightExpr.evaluate( state );
            OXMLSequence bSeq =
                (OXMLSequence) state.popExprValue();

            // some (14) stops at the first true result, and every (15) stops at the first false
            // one. Both unwind the variable and the binding entry before returning.
            if( XPathSequence.getBooleanValue( bSeq ) == true
                && operator == 14 )
            {
                seq.reset();
                XPathSequence.setBooleanValue( seq, true );
                // pop the variable from context
                state.popVariable( 1 );
                // pop the expression value from stack
                state.popExprValue( 1 );
                return;

            }

            if( XPathSequence.getBooleanValue( bSeq ) == false
                && operator == 15 )
            {
                seq.reset();
                XPathSequence.setBooleanValue( seq, false );
                // pop the variable from context
                state.popVariable( 1 );
                // pop the expression value from stack
                state.popExprValue( 1 );
                return;

            }

            // pop the variable from context
            state.popVariable( 1 );
        }
        // If the loop finishes, some found no true result and every found no false one. An empty
        // range therefore gives false for some and true for every.
        seq.reset();
        if( operator == 14 )
        {
            XPathSequence.setBooleanValue( seq, false );
        }
        else
        {
            XPathSequence.setBooleanValue( seq, true );
        }
        state.popExprValue( 1 );
        return;

    }

}
