/*
 * Parses one location step from the expression token stream, then evaluates it or matches nodes
 * against it. The constructor reads an optional axis, a node test and optional predicates. It
 * stores the axis in axisClass, the node kind in nodeType, the name and namespace (null meaning
 * any) and a match priority, and setNodeType then interns the names and prepares the predicates.
 * At run time evaluate asks the axis for a node list, taking a shortcut after separator 6. The two
 * matchPattern methods test nodes against the step and return the parent or ancestors for the
 * previous step of a pattern, sharing the context's expression-value stack with the axes and
 * predicates.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.TypedAttributes;
import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLStylesheet;
import oracle.xdo11g.xslt.XSLTContext;

/**
 * Holds one parsed step; the constructor fills the fields from the token stream, and getNodeList
 * calls receive this step as their first argument.
 */
public class XPathStep extends XSLExprBase {

    /**
     * Code returned by getNodeTest, or 403 for the abbreviated any-node form; 451 is the only
     * value that lets getAnchorName and the for-each lazy-load hint take effect.
     */
    int nodeTestType;
    /**
     * Node kind passed to checkTypeNSName when matching; starts at 1 and becomes 2 for the
     * attribute forms, 9 for document-node, and other values for the remaining kind tests.
     */
    int nodeType;
    /**
     * Local name to match; setNodeType turns "*" into null, and matchQName treats null as any
     * name.
     */
    String name;
    /**
     * Namespace URI to match, with the same "*"-to-null rule as name; a name of xmlns forces the
     * xmlns namespace URI here.
     */
    String nameSpace;
    /**
     * Stays null when no step was parsed, in which case setNodeType does nothing.
     */
    XPathAxis axisClass = null;
    /**
     * Separator token read before this step: 5 makes matching return the parent and normalizes as
     * "/", 6 switches evaluate to descendant handling, and any other value normalizes as "//".
     */
    int prevSeparator;
    /**
     * Cleared when the step starts with a token other than 111 or 110, meaning nothing was parsed.
     */
    boolean found = true;
    /**
     * True for node test 403 and the abbreviated forms; such a step passes every name and type
     * check and reports anchor type -1.
     */
    boolean anyNode = false;
    /**
     * Copied from the parser; in a pattern only axis type 3 may be written explicitly, and the
     * abbreviated forms are not recognised.
     */
    boolean isPattern;
    /**
     * Set only by setEvaluationHints, and only for steps without predicates.
     */
    boolean lazyLoad, firstNodeOnly;

    XPathStep(XSLParseString expr, int ps)
        throws XSLException, XQException
    {
        // The flags are kept on the step so that evaluate can put them back on the context before
        // walking the axis.
        setCompatibilityFlags(expr.getXSLTVersion(),
                expr.isBackwardCompatibilityMode(), expr.isForwardCompatibilityMode());
        isPattern = expr.isPattern();
        prevSeparator = ps;
        super.setExprType(35651584);
        // Default kind; only the attribute forms and the kind tests change it.
        nodeType = 1;
        int token = expr.peekToken(); //1st token after the separator
        // Inside a pattern, tokens 3 and 4 skip this branch and, being neither 111 nor 110, end
        // with found false.
        if (!isPattern && (token == 3 || token == 4)) {
            //abbreviated step: any node on a fixed axis
            expr.nextToken();
            nodeTestType = 403;
            anyNode = true;
            // Token 3 selects axis 11 and token 4 selects axis 8; because of the early return, no
            // name, xmlns check or predicates are parsed for these forms.
            if (token == 3)
                axisClass = XPathAxis.getInstance(11);
            else
                axisClass = XPathAxis.getInstance(8);
            setNodeType();
            return;
        }
        //abbreviation for attribute axis--"@"QName
        if (token == 111
            && expr.getAxisType() == 503) {
            expr.nextToken();
            if (expr.nextToken() != 110) {
                return;
            }
            axisClass = XPathAxis.getInstance(2);
            nodeType = 2;
            name = expr.getLocalName();
            nameSpace = expr.getNamespace();
            nodeTestType = expr.getNodeTest();
            // Priority follows the node-test code: 451 gives 0, 450 gives -0.5 and any other code
            // gives -0.25, the same values the name tests below use.
            if (nodeTestType == 451) {
                priority = 0; //simplest
            } else if (nodeTestType == 450) {
                priority = -0.5f; //simple
            } else {
                priority = -0.25f; //simpler
            }
        } else {
            // Any other leading token means no step starts here.
            if (token != 111 && token != 110) {
                found = false;
                return;
            }
            token = expr.nextToken();
            if (tryAxis(expr.getAxisType())) {
                int axisType = axisClass.getAxisType();
                // Axis types 9 and 10 are reported through setPrecedingAxis, but only when a
                // stylesheet is attached.
                if (axisType == 9
                    || axisType == 10) {
                    XSLStylesheet xss = expr.getStylesheet();
                    if (xss != null) xss.setPrecedingAxis(true);
                }
                // Patterns reject every explicit axis whose type is not 3, reporting the whole
                // expression text with error 1013.
                if (isPattern && axisClass.getAxisType() != 3) {
                    throw new XPathException(
                            1013,
                            new String(expr.getExprString()));
                }
                // Moves past the axis token so that the node test becomes current.
                token = expr.nextToken();
            } else {
                //default axis--child axis
                axisClass = XPathAxis.getInstance(3);
            }
            //test node type
            nodeTestType = expr.getNodeTest(); //1st node test token
            // Kind tests (400 to 408) must end with token 26, else error 1019 naming ")" and the
            // current token; name tests 450, 451 and 453 just take the lexer's name and namespace.
            switch (nodeTestType) {
            case 400:
                nodeType = 7;
                token = expr.nextToken();
                // An optional literal (token 109) names the target and sets priority 0; without
                // one the name is "*", which setNodeType turns into null so that any name matches.
                if (token == 109) {
                    name = expr.getLiteralValue();
                    priority = 0; //simplest
                    token = expr.nextToken();
                } else {
                    priority = -0.5f; //simple
                    name = "*";
                }
                if (token != 26) {
                    throw new XPathException(1019,
                            ")", expr.getCurrentToken());
                }
                break;
            case 401:
                nodeType = 8;
                priority = -0.5f; //simple
                token = expr.nextToken();
                if (token != 26) {
                    throw new XPathException(1019,
                        ")", expr.getCurrentToken());
                }
                break;
            case 402:
                nodeType = 3;
                priority = -0.5f; //simple
                token = expr.nextToken();
                if (token != 26) {
                    throw new XPathException(1019,
                        ")", expr.getCurrentToken());
                }
                break;
            case 404:
                // Kind tests 404 to 408 are accepted only when isXPath20Compatible holds;
                // otherwise error 1013 names the test.
                if (!XSLExpr.isXPath20Compatible(expr)) {
                    throw new XPathException(1013,
                                    "document-node");
                }

                nodeType = 9;
                // An inner test after token 117 must be kind 405 or 407. The helpers get node type
                // 9, so they leave this step's name fields alone, and they consume the inner
                // closing token before the outer one is checked below.
                if (expr.peekToken(117)) {
                    int token2 = expr.getKindTest();
                    if (token2 == 405) {
                        parseElementTest(expr, 9, name, nameSpace);
                    } else if (token2 == 407) {
                        parseSchemaElementTest(expr, 9, name, nameSpace);
                    } else {
                        throw new XPathException(
                                1013,
                                "document-node");
                    }
                }
                token = expr.nextToken();
                if (token != 26) {
                    throw new XPathException(1019,
                        ")", expr.getCurrentToken());
                }
                break;
            case 405:
                if (!XSLExpr.isXPath20Compatible(expr)) {
                    throw new XPathException(1013,
                                    "element");
                }

                nodeType = 1;
                parseElementTest(expr, 1, name, nameSpace);
                break;
            case 407:
                if (!XSLExpr.isXPath20Compatible(expr)) {
                    throw new XPathException(1013,
                                    "schema-element");
                }

                parseSchemaElementTest(expr, 1, name, nameSpace);
                break;
            case 406:
                if (!XSLExpr.isXPath20Compatible(expr)) {
                    throw new XPathException(1013,
                                    "attribute");
                }
                nodeType = 2;
                // This test always forces the attribute axis, replacing any axis parsed before it.
                axisClass = XPathAxis.getInstance(2);

                int token2 = expr.peekToken();
                // Token 120 supplies the attribute name, while token 119 leaves name null so that
                // any name matches; after token 1 a second 120 token is required, and it is
                // consumed without being stored.
                if (token2 == 120 || token2 == 119) {
                    expr.nextToken();
                    if (token2 == 120) {
                        nameSpace = expr.getNamespace();
                        name = expr.getLocalName();
                    }
                    if (expr.peekToken(1)) {
                      if (expr.nextToken() != 120) {
                          throw new XPathException(1013,
                                          "attribute");
                      }
                    }
                }

                token = expr.nextToken();
                if (token != 26) {
                    throw new XPathException(1019,
                        ")", expr.getCurrentToken());
                }
                break;
            case 408:
                if (!XSLExpr.isXPath20Compatible(expr)) {
                    throw new XPathException(1013,
                                    "schema-attribute");
                }

                // The name is mandatory here: any token other than 120 is error 1013.
                if (expr.nextToken() != 120) {
                    throw new XPathException(1013,
                                    "schema-attribute");
                }

                nameSpace = expr.getNamespace();
                name = expr.getLocalName();

                token = expr.nextToken();
                if (token != 26) {
                    throw new XPathException(1019,
                        ")", expr.getCurrentToken());
                }
                break;
            case 403:
                // Gives the same any-node result as the abbreviated forms, but reached through the
                // full syntax and with priority -0.5.
                priority = -0.5f; //simple
                token = expr.nextToken();
                if (token != 26) {
                    throw new XPathException(1019,
                        ")", expr.getCurrentToken());
                }
                anyNode = true;
                break;
            case 450:
                name = expr.getLocalName();
                nameSpace = expr.getNamespace();
                priority = -0.5f; //simple
                break;
            case 451:
                name = expr.getLocalName();
                nameSpace = expr.getNamespace();
                priority = 0.0f; //simplest
                break;
            case 453:
                name = expr.getLocalName();
                nameSpace = expr.getNamespace();
                priority = -0.25f; //simpler
                break;
            // Unlisted codes leave name, namespace and priority unchanged.
            default:
                break;
            }
        }

        // Runs after every branch that did not return early, including the attribute forms, so an
        // xmlns name always looks in the xmlns namespace.
        if ((name != null) && (name.equals("xmlns"))) {
            nameSpace = "http://www.w3.org/2000/xmlns/";
        }

        //predicates (if exist)
        if (expr.peekToken() == 27) {
            predicates = new XPathPredicate(expr);
            priority = 0.5f;
        }
        // Must run after name, namespace and predicates are final, since it normalizes all three.
        setNodeType();
    }

    /**
     * Parses the optional contents of an element kind test and its closing token 26 (else error
     * 1019). The name and nameSpace parameters are overwritten from the lexer, so the values
     * passed in are never read, and the step's own fields change only when nodeType is 1.
     */
    private void parseElementTest(XSLParseString expr, int nodeType, String name,
            String nameSpace) throws XPathException {

        int token = expr.peekToken();

        // Token 120 carries a name; token 119 accepts any name and stores nothing.
        if (token == 120 || token == 119) {
            expr.nextToken();
            if (token == 120) {
                // The step's fields take the name only for a plain element test, not inside
                // document-node(...).
                nameSpace = expr.getNamespace();
                name = expr.getLocalName();
                if (nodeType == 1) {
                    this.nameSpace = nameSpace;
                    this.name = name;
                }
            }
            // After token 1 a type name (token 120) must follow, and a following token 115 is
            // allowed only with occurrence indicator 722; either failure is error 1013.
            if (expr.peekToken(1)) {
                token = expr.nextToken();
                if (token != 120) {
                    throw new XPathException(1013, "element");
                }
                if (expr.peekToken(115)
                    && expr.getOccurIndicator() != 722)
                    throw new XPathException(1013, "element");
            }
        }
        token = expr.nextToken();
        if (token != 26) {
            throw new XPathException(1019,
                ")", expr.getCurrentToken());
        }
    }

    /**
     * Parses schema-element contents: a mandatory name token 120 (else error 1013), copied to the
     * step only for nodeType 1, then the closing token 26 (else error 1019).
     */
    private void parseSchemaElementTest(XSLParseString expr, int nodeType, String name,
            String nameSpace) throws XPathException {
        int token = expr.nextToken();
        if (token != 120) {
            throw new XPathException(1013, "schema-element");
        }
        nameSpace = expr.getNamespace();
        name = expr.getLocalName();
        if (nodeType == 1) {
            this.nameSpace = nameSpace;
            this.name = name;
        }

        token = expr.nextToken();
        if (token != 26) {
            throw new XPathException(1019,
                ")", expr.getCurrentToken());
        }
    }

    /**
     * Returns -1 for any-node steps, and nodeType otherwise.
     */
    public int getAnchorType() {
      return anyNode? -1: nodeType;
    }

    /**
     * Only for node test 451, fills retVal[0] with the interned namespace and retVal[1] with the
     * interned local name; for other tests the array is left as passed, and it needs at least two
     * slots.
     */
    public void getAnchorName(String[] retVal) {
        if (nodeTestType == 451) {
            retVal[0] = nameSpace.intern();
            retVal[1] = name.intern();
        }
    }

    //Try to create an axisClass via axis and set nodeType,
    //if successful, return true; otherwise return false.
    private boolean tryAxis(int axisType) throws XSLException{
        // Parser axis codes 501 to 513 map to XPathAxis instances; only 503 also changes nodeType
        // (to 2), and an unknown code returns false with axisClass untouched.
        switch (axisType) {
        case 501:
            axisClass = XPathAxis.getInstance(3);
            break;
        case 502:
            axisClass = XPathAxis.getInstance(4);
            break;
        case 503:
            axisClass = XPathAxis.getInstance(2);
            nodeType = 2;
            break;
        case 504:
            axisClass = XPathAxis.getInstance(11);
            break;
        case 505:
            axisClass = XPathAxis.getInstance(6);
            break;
        case 506:
            axisClass = XPathAxis.getInstance(12);
            break;
        case 507:
            axisClass = XPathAxis.getInstance(8);
            break;
        case 508:
            axisClass = XPathAxis.getInstance(0);
            break;
        case 509:
            axisClass = XPathAxis.getInstance(9);
            break;
        case 510:
            axisClass = XPathAxis.getInstance(5);
            break;
        case 511:
            axisClass = XPathAxis.getInstance(7);
            break;
        case 512:
            axisClass = XPathAxis.getInstance(10);
            break;
        case 513:
            axisClass = XPathAxis.getInstance(1);
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Leaves nodeType unchanged: it returns at once when no step was parsed, then normalizes the
     * name fields and prepares the predicates.
     */
    private void setNodeType() throws XSLException, XQException {
        if ((!found) || (axisClass == null)) {
            return;
        }
        // Interning gives later comparisons and anchor lookups canonical strings; "*" becomes
        // null, which matchQName treats as a wildcard.
        nameSpace = (nameSpace == null)? null :
                    (nameSpace.equals("*"))? null : nameSpace.intern();
        name = (name == null)? null :
               (name.equals("*"))? null : name.intern();

        // isSimpleContext is queried only after separator 6 or in a pattern, while getPositionTest
        // runs for every predicated step.
        if (predicates != null) {
            if (prevSeparator == 6
                || isPattern) {
                predicates.isSimpleContext();
            }
            predicates.getPositionTest();
        }
    }

    /**
     * Ignored unless the step has no predicates and hint is Boolean.TRUE. "value-of" sets
     * firstNodeOnly, "for-each" sets lazyLoad only for node test 451, and any other action changes
     * nothing.
     */
    public void setEvaluationHints(String action, Object hint) {
      if (predicates == null && Boolean.TRUE.equals(hint)) {
        if ("value-of".equals(action)) {
          firstNodeOnly = true;
        } else if ("for-each".equals(action)) {
          if (nodeTestType != 451) return;
          lazyLoad = true;
        }
      }
    }

    void cacheSubExpr() {
    }

    /**
     * A step can always be wrapped by createCachedExpr, as callers such as XPathXSLFunction.parse
     * do when caching is on.
     */
    boolean canCacheExpr() {
        return true;
    }

    public boolean isRelIndependent() {
      // True when there are no predicates, or when the predicates themselves report independence.
      return !(predicates != null && !predicates.isRelIndependent());
    }

    /**
     * Builds a key from the separator, axis type, node-test code, namespace and name, then the
     * predicates' key, with no delimiter between the numbers; null fields print as "null". For
     * example, separator 5, axis type 3, test 451, namespace u and name a give /3451u:a.
     */
    String getNormalizedExpr() throws XQException {
        StringBuffer sb = new StringBuffer();
        if (prevSeparator == 5) {
            sb.append("/");
        } else {
            sb.append("//");
        }
        sb.append(axisClass.axisType);
        sb.append(nodeTestType);
        sb.append(nameSpace);
        sb.append(":");
        sb.append(name);
        if (predicates != null) {
            sb.append(predicates.getNormalizedExpr());
        }
        return sb.toString();
    }

    boolean checkPosLastFN() { return false; }

    /**
     * produce a nodelist using its axis
     **/
    public void evaluate(XSLTContext xstc)
        throws XSLException, XQException
    {

        // The context takes this step's version flags for the axis walk.
        xstc.setCompatibilityFlags(getXSLTVersion(),
                           isBackwardCompatibilityMode(), isForwardCompatibilityMode());

        // After separator 6, predicates that need their own context, or any axis other than type
        // 3, go through getDescNodeList; otherwise a single walk of axis type 4 is used.
        if (prevSeparator == 6) {
            if ((predicates != null && !predicates.isSimpleContext())
                || axisClass.getAxisType() != 3) {
                XPathAxis.getDescNodeList(this, xstc);
            } else {
                //optimization: child::node()[x]/predicated-axis => descendant::
                XPathAxis daxis = XPathAxis.getInstance(4);
                daxis.getNodeList(this, xstc);
            }
        } else {
            axisClass.getNodeList(this, xstc);
        }

    }

    public boolean isDescendantStep() {
      // True only for a type-3 axis step written after separator 6.
      return prevSeparator == 6
             && axisClass.getAxisType() == 3;
    }

    public boolean matchQName(String namespaceURI, String localname) {
        // Null name or namespace acts as a wildcard. For example, name a with a null namespace
        // matches (x, a) and (null, a) but not (x, b); an any-node step matches everything.
        return anyNode || ((name == null || name.equals(localname))
               && (nameSpace == null || nameSpace.equals(namespaceURI)));
    }

    public boolean filter(int context, TypedAttributes attrs) {
        // With no predicates, every candidate passes.
        return predicates == null || predicates.filter(context, attrs);
    }

    /**
     * Tests each node in nodes against this step, filters the matches by predicates, and writes
     * the parents (after separator 5) or ancestors of the survivors into retVal. Returns the
     * single node when retVal holds exactly one item, advancing its cursor to read it, and null
     * for zero or several items.
     */
    XMLNode matchPattern(XSLTContext ctx, OXMLSequence nodes, OXMLSequence retVal)
        throws XSLException, XQException {
        //1. create a node list matching name, etc
        OXMLSequence pattern1 = ctx.pushExprValue();
        while (nodes.next()) {
            XMLNode n = XPathSequence.nextNode(nodes);
            if (anyNode || n.checkTypeNSName(nodeType, nameSpace, name))
                XPathSequence.addNode(pattern1, n);
        }
        //2. evaluate predicates
        if (predicates != null) {
            // Simple predicates filter the list in place; otherwise the axis is evaluated from the
            // candidates' parents, and the candidates are intersected with the iparents sequence.
            if (predicates.isSimpleContext()) {
                predicates.filter(pattern1, ctx);
            } else {
                OXMLSequence iparents = ctx.pushExprValue();
                XPathSequence.getParentList(pattern1, iparents);
                axisClass.getNodeList(this, ctx);
                XPathSequence.intersectSequence(pattern1, iparents);
                ctx.popExprValue();
            }

        }
        //3. get the parent or ancestor list
        if (pattern1.getItemOccurrence() != 0) {
            if (prevSeparator == 5) {
                XPathSequence.getParentList(pattern1, retVal);
            } else {
                XPathAxis.getAncestor(pattern1, retVal, ctx);
            }
        }
        ctx.popExprValue();
        if (retVal.getItemOccurrence() == 1) {
          retVal.next();
          return XPathSequence.nextNode(retVal);
        }
        return null;
    }

    //This one is much faster since it doesn't need to
    //get parent/ancesters
    XMLNode matchPattern(XSLTContext ctx, XMLNode n,
        OXMLSequence retVal)
        throws XSLException, XQException {

        if (anyNode || n.checkTypeNSName(nodeType, nameSpace, name)) {
            XMLNode target;
            // Attributes (node type 2) are reached through getOwnerElement, because a DOM
            // attribute has no parent node.
            if (n.getNodeType() == 2) {
                target = (XMLNode)((XMLAttr)n).getOwnerElement();
            } else {
                target = (XMLNode)n.getParentNode();
            }

            if (predicates != null) {
                // Predicates that need their own context are checked by evaluating the axis from
                // target and testing whether n is in the pushed sequence; that sequence is popped
                // on both exits.
                if (!predicates.isSimpleContext()) {
                    OXMLSequence parents = ctx.pushExprValue();
                    XPathSequence.addNode(parents, target);
                    axisClass.getNodeList(this, ctx);
                    if (XPathSequence.contains(parents, n)) {
                        if (prevSeparator == 5) {
                            ctx.popExprValue();
                            return target;
                        } else {
                            XPathAxis.getAncestor(n, retVal);
                        }
                    }
                    ctx.popExprValue();
                    return null;
                }
                // Simple predicates are tested on n alone.
                if (!predicates.filterNode(n, ctx)) {
                    return null;
                }
            }

            if (prevSeparator == 5) {
                return target; //quick exit
            }
            XPathAxis.getAncestor(n, retVal);
        }
        return null;
    }

}
