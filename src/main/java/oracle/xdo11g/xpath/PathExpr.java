package oracle.xdo11g.xpath;

import java.util.ArrayList;

import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

/**
 * Represents a sequence of one or more XPATH location steps, optionally
 * anchored at the source root.
 */
class PathExpr extends XSLExprBase
{
    private XSLExprBase  filter = null;
    private boolean      root = false;
    private boolean      matchroot = false;
    private FastVector   stepVector;
    private String[]     anchorName = new String[2];
    int                  anchorType = -1;

    /**
     * Precondition: when filter is non-null, the next token is the separator that follows it. It
     * is consumed here, and the first step is parsed with that separator.
     */
    PathExpr( XSLParseString expr, XSLExprBase filter )
        throws XSLException, XQException
    {
        stepVector = new FastVector();

        XPathStep   step;
        int         token;
        boolean     rootPath = false;

        token = expr.peekToken();
        // Only peekToken has run at this point, so with no filter and no leading separator the
        // first step starts at the current token.
        super.setExprType( 35651584 );

        this.filter = filter;
        if( this.filter != null )
        {
            expr.nextToken();
        }
        else if( token == 5 )
        {
            // A leading token 5 both roots evaluation at the source root and requires a pattern
            // match to end at that root. With no step after it, the path is the root alone.
            rootPath = true;
            this.root = true;
            this.matchroot = true;
            token = 5;
            expr.nextToken();
            anchorType = 1;
        }
        else if( token == 6 )
        {
            // A leading token 6 roots evaluation at the source root but does not set matchroot, so
            // pattern matching does not demand a return to the root.
            this.root = true;
            token = 6;
            expr.nextToken();
        }
        else
        {
            // A relative path with no separator is parsed as if preceded by token 5, which makes
            // its first step a plain child-style step.
            token = 5;
        }

        // parse the first location step
        step = new XPathStep( expr, token );
        // Only a rooted path may have zero steps. Any other path with no first step fails with
        // error 1013, which reports the full expression text.
        if( step.found == false )
        {
            // if the path is a single root '/', there are no steps
            if( rootPath == true )
                return;     // if
            // otherwise, missing location step is an error
            else
                throw new XPathException( 1013,
                                          new String( expr.getExprString() ) );
        }
        stepVector.addElement( step );

        // A filter or root anchor makes the pattern more specific than a bare name test, so it
        // uses the fixed 0.5 priority and not the step's own priority.
        if( this.filter != null || root == true )
        {
            priority = 0.5f;
        }
        else
        {
            priority = step.priority;
        }

        // read in additional location steps separated by '/' or '//'
        token = expr.peekToken();
        // Each further step must follow a separator. A trailing separator with no step after it is
        // reported as error 1013.
        while( token == 5
             || token == 6 )
        {
            expr.nextToken();
            step = new XPathStep( expr, token );
            if( step.found == true )
            {
                stepVector.addElement( step );
                priority = 0.5f;    // mixed steps always have default priority
            }
            else
                throw new XPathException( 1013,
                                          new String( expr.getExprString() ) );

            token = expr.peekToken();
        }

        // take the anchoring info from the last location step
        anchorType = step.getAnchorType();
        step.getAnchorName( anchorName );
    }

    /*************************************************************************
     * Parses an XPATH path expression. If a filter expression is found that
     * is not followed by further location steps, the filter expression
     * itself is returned.
     * @param expr the expression being parsed
     * @return the expression that was found.
     **************************************************************************/
    static XSLExprBase parse( XSLParseString expr )
        throws XSLException, XQException
    {
        // A filter expression that is not a node set, or that has no following separator, is
        // returned as is, so PathExpr wraps only filters that really continue into location steps.
        XSLExprBase filter = XPathFilterExpr.parse( expr );
        XSLExprBase pathExpr = null;
        int         token;

        if( filter != null )
        {
            // a filter expression that isn't a node set stands on its own
            if( filter.isExprType( 10485760 ) == false )
            {
                // A non-node-set filter used as a pattern gets the fixed 0.5 priority.
                filter.setPriority( 0.5f );
                return filter;
            }

            // a node set filter not followed by '/' or '//' stands on its own
            token = expr.peekToken();
            if( token != 5 && token != 6 )
                return filter;
        }

        pathExpr =  new PathExpr( expr, filter );

        // Preserve the version info from the parser
        //
        pathExpr.setCompatibilityFlags( expr.getXSLTVersion(),
                                        expr.isBackwardCompatibilityMode(),
                                        expr.isForwardCompatibilityMode() );

        return pathExpr;
    }

    /*************************************************************************
     * Returns true if this path expression can be evaluated in streaming mode.
     **************************************************************************/
    @Override
    public boolean isStreamable()
    {
        // A path that starts with a filter always needs full evaluation.
        if( filter != null )
            return false;
        // Streaming is allowed only for these step shapes: a first step on axis 11 with no
        // predicates, and steps on axis 3 anchored with type 1 whose predicates are
        // simple-context. At most one separator 6 may appear in the whole path.
        boolean     hasPrecedingSep = false;
        XPathStep   step;
        int         size = stepVector.size();
        for( int i = 0; i < size; i++ )
        {
            step = (XPathStep) stepVector.elementAt( i );
            if( step.prevSeparator == 6 )
            {
                if( hasPrecedingSep )
                {
                    // If there are two or more '//' separators, then
                    // streaming evaluation won't work.
                    return false;
                }
                else
                    hasPrecedingSep = true;
            }
            if( ( step.axisClass.getAxisType() == 11
                  && i == 0 )
                && ( step.predicates == null ) )
            {
                // Matching current node in first location step,
                // so streaming is still supported
                continue;
            }
            else if( step.axisClass.getAxisType() == 3
                     && step.getAnchorType() == 1 )
            {
                // Matching root node, so streaming is still supported
                if( ( step.predicates != null )
                    && ( step.predicates.isSimpleContext() != true ) )
                {
                    return false;
                }
                continue;
            }
            else
            {
                // Any other step is not streamable.
                return false;
            }
        }
        return true;
    }

    /*************************************************************************
     * @see oracle.xdo11g.xpath.XSLExprBase#getStepList
     *************************************************************************/
    @Override
    public ArrayList getStepList()
    {
        // A new list is returned, so a caller can change it without changing the step vector.
        ArrayList list = new ArrayList( stepVector.size() );
        for( int i = 0; i < stepVector.size(); i++ )
            list.add( stepVector.elementAt( i ) );

        return list;
    }

    /*************************************************************************
     * @see oracle.xdo11g.xpath.XSLExpr#getAnchorType
     **************************************************************************/
    @Override
    public int getAnchorType()
    {
        return anchorType;
    }

    /*************************************************************************
     * @see oracle.xdo11g.xpath.XSLExpr#getAnchorName
     **************************************************************************/
    @Override
    public void getAnchorName( String anchorName_a[] )
    {
        anchorName_a[0] = anchorName[0];
        anchorName_a[1] = anchorName[1];
    }

    /*************************************************************************
     * @see oracle.xdo11g.xpath.XSLExprBase#setEvaluationHints
     *************************************************************************/
    @Override
    public void setEvaluationHints( String varName, Object expr )
    {
        // Evaluation hints affect only the last step, which produces the path's result.
        int size = stepVector.size();

        if( size != 0 )
        {
            ((XPathStep) stepVector.elementAt( size - 1 ))
                .setEvaluationHints( varName, expr );
        }
    }

    /**
     * Check if this expression uses POSITION or LAST FN.
     * @return true if posfn is used in the expression, false otherwise
     */
    @Override
    boolean checkPosLastFN()
    {
        if( filter != null )
            return filter.checkPosLastFN();
        else
            return false;

    }

    /**
     * Method to cache any sub expressions.
     */
    @Override
    void cacheSubExpr() throws XQException
    {
        // Only the leading filter can be cached. The steps depend on the context node and are
        // never cached.
        if( filter == null || filter.canCacheExpr() == false )
            return;
        else
            filter = filter.createCachedExpr();
    }

    /**
     * Method to check if any sub expressions can be cached.
     */
    @Override
    boolean canCacheExpr()
    {
        if( filter != null && filter.canCacheExpr() == false )
            return false;
        else
            return true;
    }

    /**
     * Returns the normalized expression string for this expression.
     * @return the normalized expression string.
     */
    @Override
    String getNormalizedExpr() throws XQException
    {
        StringBuffer b = new StringBuffer();

        if( filter != null )
            b.append( filter.getNormalizedExpr() );

        // Steps add their own separators to the normalized form, so nothing is placed between them
        // here.
        int size = stepVector.size();
        for( int i = 0; i < size; ++i ) {
            b.append( ((XSLExprBase)stepVector.elementAt( i ))
                      .getNormalizedExpr());
        }
        return b.toString();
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

        OXMLSequence    oxSeq;
        XPathStep       step;
        XMLNode         curNode = null;

        // set the source or filter expression as the first step
        if( filter != null )
            filter.evaluate( state );

        else
        {
            curNode = state.getContextNode();
            oxSeq = state.pushExprValue();

            if( root == true )
            {
                XPathSequence.addNode( oxSeq, state.getSrcRoot( curNode ) );
            }
            else
            {
                XPathSequence.addNode( oxSeq, curNode );
            }
        }

        // execute each of the rest of the location steps in order
        int     size = stepVector.size();
        for( int i = 0; i < size; i++ )
        {
            step = (XPathStep) stepVector.elementAt( i );
            step.evaluate( state );
        }

        // The final nodelist should be in document order
        XPathSequence.makeDocOrder( state.peekExprValue() );
    }

    /*************************************************************************
     * Executes a streaming evaluation of this expression and puts the results
     * on the X stack.
     * @param state the current XSLTContext
     * @exception XSLException for any error encountered while evaluating.
     *************************************************************************/
    @Override
    public void streamingEvaluate ( XSLTContext state )
        throws XSLException, XQException
    {
        XPathSequence   oxSeq;
        XPathStep       pathStep;
        StreamingSequence  streamingSeq, parentSeq;
        XMLNode         curNode = null;
        int             size = stepVector.size();

        // No nodes are produced here. A chain of lazy StreamingSequence cursors is built and
        // attached to the pushed sequence, which is marked started so that consumers pull from the
        // chain.
        curNode = state.getContextNode();

        if( root == true )
            curNode = state.getSrcRoot( curNode );

        oxSeq = (XPathSequence) state.pushExprValue();
        streamingSeq = null;
        parentSeq = null;

        // The seed sequence has no step and no parent, so its next() returns true exactly once,
        // for curNode.
        streamingSeq = new StreamingSequence( null, state, null, curNode );

        // Set up a chain of STREAMING sequences, one for each location step.
        // This sequence of steps will be driven by a composite cursor.
        // Self axis steps reuse the preceding sequence.
        //
        parentSeq = streamingSeq;
        for( int i = 0; i < size; i++ )
        {
            pathStep = (XPathStep) stepVector.elementAt( i );
            // Axis 11 steps are skipped in the chain and reuse the previous sequence. This is
            // valid because isStreamable allows such a step only first and only without
            // predicates.
            if( pathStep.axisClass.getAxisType() != 11 )
            {
                streamingSeq = new StreamingSequence( pathStep, state,
                                                      parentSeq, null );
                parentSeq = streamingSeq;
            }
        }
        oxSeq.streamResult = streamingSeq;
        oxSeq.started = true;
    }

    /***********************************************************************
     * Set the priority value for this XSLT pattern
     *
     * @param priority the priority value
     **********************************************************************/
    @Override
    public void setPriority( float priority )
        throws XSLException
    {
        this.priority = priority;
        return;
    }

    @Override
    public XSLExprBase matchPattern( XMLNode contextNode, float contextPriority,
                                     XSLTContext state )
        throws XSLException, XQException
    {
        // Pattern matching works from the candidate node backwards through the steps toward the
        // start of the path. curNode holds a single match. When a step yields several possible
        // contexts, curNode becomes null and the nodes are in sequence.
        XMLNode curNode = contextNode;
        OXMLSequence    sequence=null;
        OXMLSequence    altSeq=null;
        int             size, step;
        XPathStep       xpathStep;

        sequence = state.curNodeList;
        altSeq = state.altNodeList;

        size = stepVector.size();

        // a pattern with location steps never matches the source root itself
        if( size > 0 && contextNode == state.getSrcRoot( contextNode ) )
            return null;

        // otherwise, whenever a step matches, it is stored in altNodeList
        // and when the next step matches, they are reversed
        sequence.reset();

        // go through the steps backwards, starting with the end node
        for( step = size-1; step >= 0; step-- )
        {
            xpathStep = (XPathStep) stepVector.elementAt( step );
            altSeq.reset();

            if( curNode != null )
            {
                curNode = xpathStep.matchPattern( state, curNode, altSeq );
            }
            else
            {
                // With no single node and an empty candidate list, no earlier step can match, so
                // the match fails at once.
                if( sequence.getItemOccurrence() == 0 )
                    return null;

                curNode = xpathStep.matchPattern(state, sequence, altSeq);
            }
            // if this step matched a list of nodes, continue with that list
            if( curNode == null )
            {
                // The step wrote its matches into altSeq, so the two buffers are swapped to make
                // those matches the input of the next, earlier step. Both lists belong to the
                // context and are reused across calls.
                OXMLSequence tempSeq = sequence;
                sequence = altSeq;
                altSeq = tempSeq;
            }
        }

        // a path anchored at '/' must lead back to the source root
        if( matchroot )
        {
            // For a "/"-anchored pattern, the walk back must end on the source root, either as the
            // single node or as a member of the list.
            XMLElement  root = state.getSrcRoot( contextNode );

            if( curNode != null )
            {
                if( curNode == root )
                    return this;
                else
                    return null;
            }
            else
            {
                // look for the root node in the current list
                // match succeeds if the current context is found in
                // the selection for this rule.

                if( XPathSequence.contains( sequence, root ) == true )
                    return this;
                else
                    return null;
            }
        }

        // a leading filter expression must match the nodes reached
        if( filter != null )
        {
            // add a node to the node list
            if( curNode != null )
                XPathSequence.addNode( sequence, curNode );

            return filter.matchNodeList( contextNode, sequence, state )
                ? this : null;
        }
        else
            return (curNode != null || sequence.getItemOccurrence() != 0)
                ? this : null;
    }

}
