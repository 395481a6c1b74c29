package oracle.xdo11g.xpath;

import java.util.ArrayList;

import oracle.xdo11g.parser.v2.NSResolver;
import oracle.xdo11g.parser.v2.XMLDocumentFragment;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLNode;
import oracle.xdo11g.xslt.XSLStylesheet;
import oracle.xdo11g.xslt.XSLTContext;

// The base abstract class for all the XPath expressions.
public abstract class XSLExprBase implements XSLExprConstants {
    // Left operand of this expression.
    XSLExprBase leftExpr;
    // Right operand of this expression.
    XSLExprBase rightExpr;
    // The expression types bits.
    int exprType;
    // Predicates, if any.
    XPathPredicate predicates;  
    // The operator.
    int operator;
    // Priority for match pattern.
    float priority;
    // XSLT version for expression. 
    int version;
    // if backward compatibility in effect.
    boolean bkwdCompFlag;
    // If fwd compatibility in effect.
    boolean fwdCompFlag;

    // Create an expression tree for the given expression string. 
    public static XSLExprBase createExpression(
       String exprString,
       NSResolver nsResolver,
       XSLStylesheet xslStylesheet) throws XSLException, XQException {
        // Expression must be non-empty.
        if ("".equals(exprString)) {
            // Only the empty string is rejected here; a null string passes this check and reaches
            // the parser.
            throw new XPathException(1025);
        }
        XSLParseString parseString =
           new XSLParseString(exprString, nsResolver,xslStylesheet);
        // When the namespace resolver is a stylesheet node, it also supplies the version and
        // compatibility flags. Otherwise fixed defaults are used. Either way the flags go on the
        // parse string before parsing, so the parser sees them.
        if(nsResolver instanceof XSLNode) {
	    XSLNode xslNode = (XSLNode)nsResolver;
	    parseString.setCompatibilityFlags(xslNode.getXSLTVersion(), xslNode.isBackwardCompatibilityMode(), xslNode.isForwardCompatibilityMode());
	}
	else {
	   // There is no compat notion for XPath
	    parseString.setCompatibilityFlags(10, false, false);
	
	}
        // Parsing reads tokens from parseString. Whatever it leaves unread is checked below.
        XSLExprBase base = XSLExpr.parse(parseString);
	// Only the root of the tree receives the flags here. They are copied from the parse string,
	// not from the resolver.
	base.setCompatibilityFlags(parseString.getXSLTVersion(), parseString.isBackwardCompatibilityMode(), parseString.isForwardCompatibilityMode());

        // Any token left after a complete expression is error 1026, which carries the expression
        // text, so trailing text is never ignored. This check runs before caching, so no cached
        // wrapper is built for a string with trailing text.
        int tk = parseString.nextToken();
        if (tk != EOF) {
            throw new XPathException(1026, 
                                     new String(parseString.getExprString()));
        }
	// If the expression is toplevel and is constant
	if(parseString.isCachingExpr() && base.canCacheExpr())
	    return base.createCachedExpr();
        return base;
    }
    

    // Create a pattern tree for the given pattern string. 
    public static XSLExprBase createPattern(
       String exprString,
       NSResolver nsResolver,  boolean isVarRestricted,
       XSLStylesheet xslStylesheet) throws XSLException, 
    XQException {
        // Pattern string must be non-empty.
        if ("".equals(exprString)) {
            throw new XPathException(1025);
        }
        XSLParseString parseString =
           new XSLParseString(exprString, nsResolver, xslStylesheet);
        if(nsResolver instanceof XSLNode) {
	    XSLNode xslNode = (XSLNode)nsResolver;
	    parseString.setCompatibilityFlags(xslNode.getXSLTVersion(), xslNode.isBackwardCompatibilityMode(), xslNode.isForwardCompatibilityMode());
	}
	else {
	    // There is no compat notion for XPath
	    parseString.setCompatibilityFlags(10, false, false);
	}
	// Both settings go on the parse string before parsing, so the pattern parser can read them.
	parseString.setVarRestricted(isVarRestricted);
	parseString.setPattern(true);
        // pattern is a simple node set expression.
        XSLExprBase base = XSLNodeSetExpr.parse(parseString);
	base.setCompatibilityFlags(parseString.getXSLTVersion(), parseString.isBackwardCompatibilityMode(), parseString.isForwardCompatibilityMode());

        // Check to see if we've nothing left to parse.
        int tk = parseString.nextToken();
        // Same trailing-token rule as for expressions. Unlike createExpression, a pattern is never
        // wrapped in a cached expression.
        if (tk != EOF) {
            throw new XPathException(1026, 
                                     new String(parseString.getExprString()));
        }
        return base;
    }

    // Set evaluation hints for the expression tree of this pattern.
    public void setEvaluationHints(String key, Object value) {}

    // Can this expression be evaluated in streaming mode?
    public boolean isStreamable() {
        return false;
    }

    // Retrieve the step list of a location path expression.
    public ArrayList getStepList() {
        return null;
    }

    // Check if we're a simple location or identifier() expression.
    public boolean isSimpleExpr() { return false; }

    // Set the expression type. Complex types are OR-ed together.
    void setExprType(int et) {
        exprType = et;
    }

    // Return the expression type.
    int getExprType() {
        return exprType;
    }

    // Are we of this particular type bit?
    boolean isExprType(int et) {
        // The mask drops bit 0 (ANYSIMPLEVALUE) and the sequence bits from 0x01000000 up, so only
        // value-kind bits are compared. For exprType SINGLE_STRING (0x01000002), both STRINGVALUE
        // and STRING_SEQ test true, SINGLETON tests false, and ANYSIMPLEVALUE never tests true for
        // any type.
        return (exprType & et & 0x00FFFFFE) != 0;
    }

    // Create a cached expression node onto this expression. 
    XSLExprBase createCachedExpr() throws XQException {
        // The wrapper holds this tree together with its normalized text.
        return new CachedExpr(this, getNormalizedExpr());
    }

    // Can we cache the value of our expression?
    public boolean canCacheValue() {
        return canCacheExpr();
    }

    // Will the result of this expression change upon the context relative node?
    public boolean isRelIndependent() { return false; }

    // Cache the value of subexpressions of this expression.
    abstract void cacheSubExpr() throws XQException;

    // Check if we can cache the value of our expression.
    abstract boolean canCacheExpr();

    // Get the normalized expression.
    abstract String getNormalizedExpr() throws XQException;

    // Check if this predicate contains position() or last().
    abstract boolean checkPosLastFN();

    // Pure evaluation of an expression. The result is left at the top of 
    // the evaluation stack.
    public abstract void evaluate(XSLTContext ctx) throws XSLException, XQException;

    // public evaluate() for streaming
    public void streamingEvaluate(XSLTContext ctx) throws XSLException, XQException {
    	evaluate(ctx);
    }

    // PUBLIC EVALUATION METHODS FOLLOW
    
    // Get the OXML nodeset. The result value is popped from the top
    // of the evaluation stack. 
    public OXMLSequence getValue(XSLTContext ctx) throws XSLException, 
    XQException {
        // evaluate() leaves its result on the evaluation stack, and each public getter pops it
        // exactly once, which keeps the stack balanced. An evaluate() that pushes nothing, or more
        // than one value, breaks every getter. Here the popped value is concatenated into a new
        // sequence returned to the caller.
        evaluate(ctx);
        XPathSequence lhs = new XPathSequence(ctx);
	XPathSequence.concatSequence(lhs, ctx.popExprValue());
        return lhs;
    }
    
    // Get the boolean value. The result value is popped from the top
    // of the evaluation stack.
    public boolean testBooleanExpr(XSLTContext ctx) throws XSLException, 
    XQException {
        evaluate(ctx);
        return XPathSequence.getBooleanValue(ctx.popExprValue());
    }

    // Get the string value. The result value is popped from the
    // top of the evaluation stack.
    public String getStringValue(XSLTContext ctx) throws XSLException, 
    XQException {
        evaluate(ctx);
        return XPathSequence.getStringValue(ctx.popExprValue());
    }

    // Get the number value. The result value is popped from the
    // top of the evaluation stack.
    public double getNumberValue(XSLTContext ctx) throws XSLException, 
    XQException {
        evaluate(ctx);
        return XPathSequence.getNumberValue(ctx.popExprValue());
    }

    // Get the value as result tree.
    XMLDocumentFragment getResultTree(XSLTContext ctx) throws XSLException, 
    XQException {
	evaluate(ctx);
	return XPathSequence.getResultTreeValue(ctx.popExprValue());
    }

    // Get the value as Java Object.
    Object getExtensionValue(XSLTContext ctx) throws XSLException, 
    XQException {
	evaluate(ctx);
	return XPathSequence.getExtensionValue(ctx.popExprValue());
    }

    // Check if we're a node@name expression tree.
    boolean isAttrExpr() {
        if (operator == 210 && leftExpr instanceof XPathStep 
            && leftExpr instanceof XPathConstantExpr &&
            ((XPathStep) leftExpr).getAnchorType() == 2) {
            return true;
        }
        return false;
    }

    // Statically determine if this expression is trivially a position()==n comparison.
    // Returns a value of 0 if not or the statically computable n.
    final int getPositionTest() {
        // Only operators 210 to 221 are treated as comparisons here, and 211 and 217 never
        // qualify. With the constant on the left, 210, 216, 214, 220, 215 and 221 qualify. With
        // the constant on the right, 212, 218, 213 and 219 take the place of 214, 220, 215 and
        // 221.
        if (operator >= 210 && operator <= 221) {
            // position() = position() etc. is not usual.
            if (operator == 211 || operator == 217) {
                return 0;
            }
            // check 1 = position().
            if (leftExpr instanceof XPathConstantExpr
                && rightExpr instanceof XPathFunctionCall && 
                (operator == 210 || operator == 216 || operator == 214 ||
                 operator == 220 || operator == 215 || operator == 221)) {
                XPathFunctionCall fexpr = (XPathFunctionCall) rightExpr;
                XPathConstantExpr cexpr = (XPathConstantExpr) leftExpr;
                if (fexpr.funcId == POSITIONFN) {
                    return cexpr.getPositionValue();
                }
            }
            // check position() = 1.
            if (leftExpr instanceof XPathFunctionCall
                && rightExpr instanceof XPathConstantExpr && 
                (operator == 210 || operator == 216 || operator == 212 ||
                 operator == 218 || operator == 213 || operator == 219)) {
                XPathFunctionCall fexpr = (XPathFunctionCall) leftExpr;
                XPathConstantExpr cexpr = (XPathConstantExpr) rightExpr;
                if (fexpr.funcId == POSITIONFN) {
                    return cexpr.getPositionValue();
                }
            }
        } else if (operator == TK_ANDOP) {
            // When both sides give nonzero results, the smaller wins; for example, 3 and 5 give 3.
            int ln = leftExpr.getPositionTest();
            int rn = rightExpr.getPositionTest();
            if (ln == 0 || rn <= ln) {
                return rn;
            }
            if (rn == 0 || ln <= rn) {
                return ln;
            }
        } else if (this instanceof XPathConstantExpr) {
            // A bare constant predicate such as [2] is read as a position test.
            return ((XPathConstantExpr) this).getPositionValue();
        }
        return 0;
    }

    // Get the OXML nodeset and apply predicates and the filter (if any) on them.
    // Result value (if any) is left at the top of the evaluation stack. 
    protected void filterPredicates(XSLTContext ctx) throws XPathException, XSLException, XQException {
        // The sequence is peeked, not popped, so it stays on the stack for the predicates to work
        // on and remains there as the result. Anything other than a sequence of zero or more nodes
        // fails with 1022 before filtering. predicates must be set, since it is dereferenced
        // without a check.
        OXMLSequence lhs = ctx.peekExprValue();
        if (!lhs.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
            throw new XPathException(1022);
        }
        
        predicates.filter(lhs, ctx);
    }

    // Does this expression actually match against the patternString and the current context?         
    // Returns the matching expression, or null.
    public XSLExprBase matchPattern(XMLNode contextNode, float priority, XSLTContext ctx) 
        throws XSLException, XQException { return null; }

    // Does this expression match a node/parent/document in the chain of ancestors?             
    boolean matchNodeList(XMLNode contextNode, OXMLSequence ctxDocument, XSLTContext ctx)
        throws XSLException, XQException {return false; } 

    // Get the priority for pattern matching.
    public float getPriority() throws XSLException {
        // Stays 0.0 until setPriority is called.
        return priority;
    }

    // Set the priority for pattern matching.
    public void setPriority(float priority) throws XSLException {
        this.priority = priority;
    }

    // Get the NodeType if this is a pattern of the form NodeType, XSLElement or XSLAttr.
    public int getAnchorType() throws XSLException {
        // -1 means no anchor; subclasses that are anchored patterns return their node type.
        return -1;
    }
    
    // If this is a pattern node of the form XSLElement or XSLAttr, it fills in the name being matched
    // as [prefix, localName].
    public void getAnchorName(String name[]) throws XSLException {      
    }

    /**
     * Sets the flags on this node only. The factory methods call it on the root of the tree.
     */
    void setCompatibilityFlags(int xslVersion, boolean bkwdComp, boolean fwdComp) {
	this.version = xslVersion;
	this.bkwdCompFlag = bkwdComp;
	this.fwdCompFlag = fwdComp;
    }

    int getXSLTVersion() {
	return version;
    }

    boolean isBackwardCompatibilityMode() {
	return bkwdCompFlag;
    }

    boolean isForwardCompatibilityMode() {
	return fwdCompFlag;
    }
}
