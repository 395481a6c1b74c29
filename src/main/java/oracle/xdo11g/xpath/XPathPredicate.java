/*
 * Holds the bracketed predicates of one step as parsed expressions, kept in source order. It
 * evaluates them in three ways: over a node sequence with context position and size set, on a
 * single node as plain booleans, and against a position number plus an attribute list without a
 * tree. Each predicate in the sequence form filters the survivors of the one before it. It also
 * answers static questions about the predicates: whether they can be cached, what their position
 * test is, whether they are streamable, and whether they need a full context.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.TypedAttributes;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathPredicate
    implements XSLExprConstants
{

    FastVector predicates;

    /**
     * The count is taken once at the end of the constructor, and every loop below uses it.
     */
    private int predicateSize;

    /**
     * A value of -1 means the position test has not been computed yet.
     */
    private int position;

    /**
     * Works as a three-state cache: -1 is unknown, 0 is simple, 1 is not simple.
     */
    private int simpleCtx;

    static final int OTHER_TEST = 0;

    static final int CHILD_VALUE = 1;

    static final int ATTR_VALUE = 2;

    static final int POSITION_TEST = 3;

    XPathPredicate(XSLParseString parseString)
        throws XSLException, XQException
    {
        position = -1;
        simpleCtx = -1;
        // Pattern mode is switched off while the bracket contents are parsed as full expressions,
        // and it is restored after the last bracket.
        boolean pattern = parseString.isPattern();
        parseString.setPattern(false);
        predicates = new FastVector(5);
        // Each pass consumes one opening token, one expression and one closing token. A missing
        // closing token raises error 1019, naming "]".
        while(parseString.peekToken() == 27)
        {
            parseString.nextToken();
            predicates.addElement(XSLExpr.parse(parseString));
            if(parseString.nextToken() != 28)
                throw new XPathException(1019, "]", parseString.getCurrentToken());
        }

        predicateSize = predicates.size();
        parseString.setPattern(pattern);
    }

    void cacheSubExpr()
        throws XQException
    {
        for(int i = 0; i < predicateSize; i++)
        {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            // Cacheable expressions are replaced in place by their cached form.
            if(expr.canCacheExpr())
                predicates.setElementAt(expr.createCachedExpr(), i);
        }

    }

    /**
     * Returns true only if every predicate can be cached, so an empty list returns true.
     */
    boolean canCacheExpr()
    {
        for(int i = 0; i < predicateSize; i++)
        {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            if(!expr.canCacheExpr())
                return false;
        }

        return true;
    }

    /**
     * Returns true only if every predicate is independent, so an empty list returns true.
     */
    public boolean isRelIndependent()
    {
        for(int i = 0; i < predicateSize; i++)
        {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            if(!expr.isRelIndependent())
                return false;
        }

        return true;
    }

    String getNormalizedExpr()
        throws XQException
    {
        // Example: two predicates e1 and e2 produce "[e1][e2]".
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < predicateSize; i++)
        {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            buffer.append('[');
            buffer.append(expr.getNormalizedExpr());
            buffer.append(']');
        }

        return buffer.toString();
    }

    boolean isSimpleContext()
    {
        // The answer is computed on the first call only. One predicate of the flagged expression
        // type, or one that uses the position or last functions, makes the context not simple.
        if(simpleCtx == -1)
        {
            simpleCtx = 0;
            for(int i = 0; i < predicateSize; i++)
            {
                XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
                if(expr.isExprType(0x100038) || expr.checkPosLastFN())
                {
                    simpleCtx = 1;
                    break;
                }
            }

        }
        return simpleCtx == 0;
    }

    boolean isStreamable()
    {
        for(int i = 0; i < predicateSize; i++)
        {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            // Every predicate must be a positive position test or an attribute expression. An
            // empty list counts as streamable.
            if(expr.getPositionTest() <= 0 && !expr.isAttrExpr())
                return false;
        }

        return true;
    }

    int getPositionTest()
    {
        // A result of -1 matches the "not computed" marker, so in that case the first predicate is
        // asked again on every call.
        if(position != -1)
            return position;
        // Only the first predicate is consulted, so this assumes at least one predicate exists.
        XSLExprBase expr = (XSLExprBase)predicates.elementAt(0);
        position = expr.getPositionTest();
        return position;
    }

    boolean filter(int nodePosition, TypedAttributes attributes)
    {
        for(int i = 0; i < predicateSize; i++)
        {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            int positionTest = expr.getPositionTest();
            if(positionTest != -1)
            {
                if(nodePosition != positionTest)
                    return false;
                continue;
            }
            // attribute value test: the left side names the attribute, the right side is the expected value
            XPathStep step = (XPathStep)expr.leftExpr;
            XPathConstantExpr constant = (XPathConstantExpr)expr.rightExpr;
            int index;
            for(index = 0; index < attributes.getLength(); index++)
            {
                String localName = attributes.getLocalName(index);
                String uri = attributes.getURI(index);
                String value = attributes.getValue(index);
                if(!step.matchQName(uri, localName))
                    continue;
                // The first attribute whose name matches decides the result. A different value
                // fails at once.
                if(value.equals(XPathItem.getStringValue(constant.getValue())))
                    break;
                return false;
            }

            // If no attribute had the named QName, the predicate fails.
            if(index == attributes.getLength())
                return false;
        }

        return true;
    }

    void filter(OXMLSequence sequence, XSLTContext context)
        throws XSLException, XQException
    {
        OXMLSequence filtered = context.pushExprValue();
        // The previous context size is returned and saved, so it can be restored along with the
        // position and node.
        int savedSize = context.setContextSize(XPathSequence.getLength(sequence));
        int savedPosition = context.getContextPosition();
        XMLNode savedNode = context.getContextNode();
        for(int i = 0; i < predicateSize; i++)
        {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            // Every predicate restarts numbering at 1 over the survivors of the previous
            // predicate. For example, [2][1] keeps only the second node.
            filtered.reset();
            for(int index = 1; sequence.next(); index++)
            {
                XMLNode node = XPathSequence.nextNode(sequence);
                context.setContextNode(node);
                context.setContextPosition(index);
                expr.evaluate(context);
                OXMLSequence result = context.popExprValue();
                // a numeric result selects the node at that position only
                if(result.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE))
                {
                    if(XPathSequence.getNumberValue(result) == (double)index)
                    {
                        XPathSequence.addNode(filtered, node);
                        break;
                    }
                } else
                if(XPathSequence.getBooleanValue(result))
                {
                    XPathSequence.addNode(filtered, node);
                }
            }

            // The context size becomes the survivor count so that the next predicate sees the
            // right value for last().
            context.setContextSize(XPathSequence.getLength(filtered));
            // The input sequence's contents are replaced with the survivors.
            sequence.reset();
            XPathSequence.concatSequence(sequence, filtered);
        }

        context.setContextSize(savedSize);
        context.setContextPosition(savedPosition);
        context.setContextNode(savedNode);
        context.popExprValue();
    }

    /**
     * Results are taken only as booleans, and no context position or size is set. The first false
     * result ends the evaluation, and the saved context node is restored on both exits.
     */
    boolean filterNode(XMLNode node, XSLTContext context)
        throws XSLException, XQException
    {
        XMLNode savedNode = context.getContextNode();
        context.setContextNode(node);
        for(int i = 0; i < predicateSize; i++)
        {
            XSLExprBase expr = (XSLExprBase)predicates.elementAt(i);
            expr.evaluate(context);
            if(!XPathSequence.getBooleanValue(context.popExprValue()))
            {
                context.setContextNode(savedNode);
                return false;
            }
        }

        context.setContextNode(savedNode);
        return true;
    }
}
