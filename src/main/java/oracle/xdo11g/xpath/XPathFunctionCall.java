/*
 * Compiles and evaluates XPath function calls inside XSLT expressions. parse reads a function
 * name, its arguments and the closing parenthesis. It then either binds the call to a function
 * from the FN, XDT or XS library (funcId -2, arguments in exprVector, coerced to the declared
 * argument types) or keeps a negative funcId for calls this class handles itself, with their
 * arguments in expr1 to expr3 or, for id(), in exprVector. evaluate works on the XSLTContext value
 * stack, and the pattern forms of key() and id() are answered by matchPattern and matchNodeList.
 * QName strings met at run time are resolved with the namespace resolver captured at parse time.
 */
package oracle.xdo11g.xpath;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import oracle.xdo11g.parser.schema.XSDSimpleType;
import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.parser.v2.NSResolver;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.parser.v2.XMLParser;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.NSNameImpl;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionLibrary;
import oracle.xdo11g.xqxp.functions.builtIns.FNFunctionLibrary;
import oracle.xdo11g.xqxp.functions.builtIns.XDTFunctionLibrary;
import oracle.xdo11g.xqxp.functions.builtIns.XSFunctionLibrary;
import oracle.xdo11g.xslt.XSLConstants;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLSortKey;
import oracle.xdo11g.xslt.XSLTContext;

class XPathFunctionCall extends XSLExprBase
                        implements XSLConstants, XSLExprConstants {
    /**
     * Holds one of three kinds of value: a negative id from XSLParseString.functionnames for calls
     * handled in this class; -2 for calls bound to a library function; or -56 and -55 once key()
     * and id() are parsed as match patterns. evaluate and both match methods switch on it.
     */
    int funcId;
    /**
     * Library function bound at parse time; whenever it is non-null, evaluate invokes it with the
     * exprVector arguments instead of using the funcId switch.
     */
    OXMLFunction func;
    /**
     * Arguments of the calls evaluated by the funcId switch, in argument order; unused slots stay
     * null, which the caching, normalizing and last/position checks all test for.
     */
    XSLExprBase expr1, expr2, expr3;
    /**
     * Literal key value or ID string of a key() or id() pattern; when the pattern's value comes
     * from a variable it is filled in on first match and then kept here.
     */
    String name1;
    /**
     * Key name of a key() pattern, built with an empty namespace from the first literal argument.
     */
    NSName nsname1;
    /**
     * Arguments of library calls and of id(); nargs counts the filled slots and bounds every loop
     * over the vector.
     */
    FastVector exprVector;
    int nargs;
    /**
     * Resolver taken from the parser, used at run time to split QName strings such as key, sort or
     * property names into namespace and local name.
     */
    NSResolver nsr;
    /**
     * The 24 XPath 1.0 core function names that function-available() reports as present without a
     * library lookup.
     */
    static String[] xpath10fnnames = { "count", "position", "last", "id", "not", "true", "false", "boolean", "lang",
      "number", "floor", "ceiling", "round", "sum", "string", "starts-with",
      "contains", "substring-before", "substring-after", "normalize-space",
      "translate", "concat", "substring", "string-length" };

    /**
     * Value of an xs:QName() call, built once at parse time from its string literal.
     */
    QName xsqname = null;
    private boolean debug = false;

    /**
     * Parses a call whose name token is next. It returns null before reading the opening
     * parenthesis unless that token is 113 and the function type is 600; setHasLastFN is called
     * for last() before the 600 check. Both the library branch and the special branch require the
     * closing parenthesis. When the parser is caching, they also replace cacheable argument
     * subexpressions with cached ones.
     */
    static XSLExprBase parse(XSLParseString parseString)
        throws XSLException, XQException {
        if (parseString.peekToken() != 113)
            return null;
        String fname = parseString.getLocalName();
        String fnamespace = parseString.getNamespace();
        if (fname.equals("last") && parseString.getStylesheet() != null)
            parseString.getStylesheet().setHasLastFN();
        int isXSLStyleSheet;
        // isXSLStyleSheet is 1 when XPath 1.0 compatibility rules apply: an XSLT 1.0 stylesheet,
        // or XSLT 2.0 in backward compatibility mode; any other version gives 0.
        int xsltVersion = parseString.getXSLTVersion();
        int fncatId = parseString.getFunctionType();
        if(fncatId != 600)
          return null;
        // XSLT 1.0, or XSLT 2.0 in backward compatibility mode
        if (xsltVersion == 20) {
            isXSLStyleSheet = parseString.isBackwardCompatibilityMode() ? 1
                                                                        : 0;

        } else {
            isXSLStyleSheet = ((xsltVersion == 10) ? 1 : 0);
        }
        // A name absent from the special-function table yields -2 and is bound to a library
        // function below.
        int id = parseString.lookUp(fname, XSLParseString.functionnames);
        XPathFunctionCall func = new XPathFunctionCall();
        // The call records the version and compatibility flags so that evaluate can set them on
        // the context before running.
        func.setCompatibilityFlags(parseString.getXSLTVersion(),
             parseString.isBackwardCompatibilityMode(), parseString.isForwardCompatibilityMode());
        parseString.nextToken(); // (
        func.nsr = parseString.nsr;
        // -2: not a special-cased function
        if (id == -157 &&
            !fnamespace.equals("http://www.w3.org/2001/XMLSchema"))
            id = -2;

        // As with -157 outside the XML Schema namespace just above, -158 and -159 keep their
        // special handling only in 1.0-compatible mode or in the XPath functions namespace.
        // Otherwise they are resolved through the libraries like any other name.
        if (isXSLStyleSheet == 0 &&
            (id == -158 ||
             id == -159) &&
            !fnamespace.equals("http://www.w3.org/2005/xpath-functions"))
            id = -2;

        if (id != -2)
            func.funcId = id;
        else {
            func.nargs = 0;
            func.exprVector = new FastVector();
            // Arguments are read until the closing parenthesis, so f() gives nargs 0. A separator
            // token (1) directly followed by ')' raises error 1019, which rejects f(a,).
            while (parseString.peekToken() != 26) {
                XSLExprBase xslexpr = ExprSingle.parse(parseString);
                func.exprVector.addElement(xslexpr);
                ++func.nargs;
                if (parseString.peekToken() == 1) {
                    parseString.nextToken();
                    if (parseString.peekToken() == 26)
                    throw new XPathException(1019,
                                          ")", parseString.getCurrentToken());
                }
            }
            // Lookup is by namespace, name and arity, so a known name called with the wrong number
            // of arguments also ends in error 1018.
            func.func = lookUp(fnamespace, fname, func.nargs);

            if (func.func == null)
                throw new XPathException(1018,
                                         fname);
            if (func.nargs > 0) {
                // In 1.0-compatible mode each argument gets the conversion its declared type calls
                // for. item()* parameters are passed through unchanged.
                if (isXSLStyleSheet != 0) {
                    for (int i = 0; i < func.nargs; ++i) {
                        XSLExprBase expr = (XSLExprBase)func.exprVector.
                            elementAt(i);
                        OXMLSequenceType argtype = func.func.getArgType(i);

                        if (argtype == OXMLSequenceType.ITEM_ZERO_OR_MORE)
                            continue;
                        else if (argtype.isOfType(OXMLSequenceType.
                                                  TSTRING) ||
                                 argtype.isOfType(OXMLSequenceType.
                                                  TSTRING_ZERO_OR_ONE) ||
                                 fname.equals("concat")) {
                            // String parameters, and every concat() argument whatever its declared
                            // type, are wrapped for string conversion unless the argument already
                            // satisfies isExprType(2).
                            if (expr.isExprType(2))
                                continue;

                            XPathCompatibiltyExpr expr1 =
                                new XPathCompatibiltyExpr(expr, true, false);

                            func.exprVector.setElementAt(expr1, i);
                        } else if (argtype.isOfType(OXMLSequenceType.
                                                    NUMERIC_ONE) ||
                                   argtype.isOfTypeIgnoreOccurence(OXMLSequenceType.
                                    NUMERIC_ZERO_OR_ONE)) {
                            // Numeric parameters are wrapped for number conversion unless the
                            // argument already carries expression type 32, 16 or 1048576.
                            if (!(expr.isExprType(32) ||
                                  expr.isExprType(16) ||
                                  expr.isExprType(1048576))) {
                                XPathCompatibiltyExpr expr1 =
                                    new XPathCompatibiltyExpr(expr,
                                                              true, true);
                                func.exprVector.setElementAt(expr1, i);
                            }
                        } else {
                            // Any other parameter type with occurrence code 2 gets a compatibility
                            // conversion to that type; every other occurrence gets a strict
                            // XPathConvertAsExpr.
                            if (argtype.getOccurence() == 2) {
                                XPathCompatibiltyExpr expr2 =
                                    new XPathCompatibiltyExpr(expr, argtype);

                                func.exprVector.setElementAt(expr2, i);
                            } else {
                                XPathConvertAsExpr expr1 =
                                    new XPathConvertAsExpr(expr, argtype);
                                func.exprVector.setElementAt(expr1, i);
                            }
                        }
                    }
                } else {
                    // Outside 1.0-compatible mode every argument except an item()* one is checked
                    // against its declared type through XPathConvertAsExpr.
                    for (int i = 0; i < func.nargs; ++i) {
                        XSLExprBase expr = (XSLExprBase)func.exprVector.
                            elementAt(i);
                        OXMLSequenceType argtype = func.func.getArgType(i);

                        if (argtype != OXMLSequenceType.ITEM_ZERO_OR_MORE) {
                            XPathConvertAsExpr expr1 =
                                new XPathConvertAsExpr(expr, argtype);
                            func.exprVector.setElementAt(expr1, i);
                        }
                    }
                }
            }

            if (func.func == null && id == -2)
                throw new XPathException(1015,
                                         fname);

            // The call's static expression type comes from the function's declared return type;
            // see setExprType for how it is packed.
            setExprType(func, func.func.getReturnType());
        }

        // Special calls parse their own arguments here, and each sets a fixed expression type.
        if (id != -2) {
            switch (func.funcId) {
            case -204:
                // current-grouping-key()
                func.setExprType(2);
                break;
            // 35651584, used for current-group() and the other node-valued calls below, equals
            // 2097152 | 33554432. These are the bits setExprType gives a node type with occurrence
            // code 2, 3 or 4.
            case -203:
                // current-group()
                func.setExprType(35651584);
                break;
            case -202:
                // sort()
                func.setExprType(35651584);
                // sort() takes exactly two arguments, the sort key name and the sequence to sort;
                // a missing second argument raises an error.
                func.expr1 = ExprSingle.parse(parseString);
                if (parseString.nextToken() != 1)
                throw new XPathException("sort function must take 2 parameters");
                func.expr2 = ExprSingle.parse(parseString);
                break;
            case -201:
                // unparsed-text()
                func.setExprType(33554434);
                // unparsed-text() takes one or two arguments; the optional second is kept in
                // expr2.
                func.expr1 = ExprSingle.parse(parseString);
                if (parseString.peekToken() == 1) {
                    parseString.nextToken();
                    func.expr2 = ExprSingle.parse(parseString);
                }
                break;
            case -159:
            case -158:
                // Both ids take one argument and yield a boolean; evaluate tests it with
                // testBooleanExpr, and -158 negates the result.
                func.setExprType(4);
                func.expr1 = ExprSingle.parse(parseString);
                break;
            case -157:
                // xs:QName()
                if (!fnamespace.equals("http://www.w3.org/2001/XMLSchema"))
                    throw new XPathException(1018, fname);
                // 17039360 equals 262144 | 16777216, the bits setExprType gives primitive id 18
                // with occurrence code 1.
                func.setExprType(17039360);
                // Only a literal token (109) of literal type 303 is accepted as the argument. The
                // QName is built from its text once here, so a variable or any computed argument
                // is error 1018.
                if (parseString.nextToken() != 109 ||
                    parseString.getLiteralType() != 303) {
                    throw new XPathException(1018, fname);
                }
                func.xsqname = new QName(parseString.getLiteralValue());
                break;
            case -156:
                // current()
                func.setExprType(35651584);
                break;
            case -114:
                // unparsed-entity-public-id()
                func.setExprType(2);
                func.expr1 = ExprSingle.parse(parseString);
                break;
            case -113:
                // unparsed-entity-uri()
                func.setExprType(2);
                func.expr1 = ExprSingle.parse(parseString);
                break;
            case -112:
                 //element-available
                 func.setExprType(4);
                 func.expr1 = ExprSingle.parse(parseString);
                 break;
            case -111:
                // function-available
                func.setExprType(4);
                func.expr1 = ExprSingle.parse(parseString);
                if (parseString.peekToken() == 1) {
                    parseString.nextToken();
                    func.expr2 = ExprSingle.parse(parseString);
                }
                break;
            case -110:
                 //system-property
                 func.setExprType(2);
                 func.expr1 = ExprSingle.parse(parseString);
                 break;
            case -99:
                // format-number()
                func.setExprType(2);
                func.expr1 = ExprSingle.parse(parseString);
                // format-number() needs a value and a picture string, and a third argument naming
                // the decimal format is optional. Two or three arguments pass; anything else is
                // error 1018.
                if (parseString.nextToken() != 1)
                    throw new XPathException(1018,
                                             "format-number");
                func.expr2 = ExprSingle.parse(parseString);

                if (parseString.peekToken() == 26)
                    break;
                if (parseString.nextToken() != 1)
                    throw new XPathException(1018,
                                             "format-number");
                func.expr3 = ExprSingle.parse(parseString);
                break;
            case -35:
                // generate-id()
                func.setExprType(2);
                // With no argument, generate-id() leaves expr1 null and evaluate uses the context
                // node instead.
                if (parseString.peekToken() == 26)
                    break;
                func.expr1 = XSLNodeSetExpr.parse(parseString);
                break;
            case -30:
                // document()
                func.setExprType(35651584);
                // document() takes a URI argument and an optional second one, whose first node
                // supplies the base URI at run time.
                func.expr1 = ExprSingle.parse(parseString);
                if (parseString.peekToken() == 1) {
                    parseString.nextToken();
                    func.expr2 = ExprSingle.parse(parseString);
                }
                break;
            case -28:
                 //key()
                 func.setExprType(35651584);
                 // In a match pattern, key() needs a literal key name. The value must be a literal
                 // in XSLT 1.0, while later versions also accept a variable reference.
                 if (parseString.isPattern()) { // special for match-pattern
                     int token;
                         if (parseString.nextToken() != 109 &&
                                 parseString.getLiteralType() !=
                                        303)
                         throw new XPathException(1017,
                                                     "Key", parseString.getCurrentToken());
                         func.nsname1 =  new NSNameImpl("", parseString.getLiteralValue(), "");
                         if (parseString.nextToken() != 1)
                            throw new XPathException(1018,
                                        "Key");
                         if (parseString.getXSLTVersion() == 10) {
                             if (parseString.nextToken() != 109 &&
                                 parseString.getLiteralType() !=
                                        303)
                             throw new XPathException(1017,
                                                    "Key", parseString.getCurrentToken());
                             func.name1 = parseString.getLiteralValue();
                         }
                         else {
                             token = parseString.peekToken();
                             if (token == 109 &&
                                         parseString.getLiteralType() ==
                                         303) {
                                 parseString.nextToken();
                                 func.name1 = parseString.getLiteralValue();
                             }
                             else if (token == 7) {
                                 // The variable restriction flag is saved and restored, so only
                                 // this one reference is parsed with the restriction lifted.
                                 boolean vr = parseString.isVarRestricted();
                                 parseString.setVarRestricted(false);
                                 func.expr2 = XPathVarReference.parse(parseString);
                                 parseString.setVarRestricted(vr);
                                 if (func.expr2 == null) {
                                    throw new XPathException(1051);
                                 }
                             }
                             else
                                 throw new XPathException(1051);
                         }
                         // The pattern form gets its own id so that matchPattern and
                         // matchNodeList, not the expression switch in evaluate, handle it.
                         func.funcId = -56;
                 } else {
                     // In an expression key() takes two arguments, the key name and the value to
                     // look up.
                     func.expr1 = ExprSingle.parse(parseString);
                     if (parseString.nextToken() != 1)
                        throw new XPathException(1018,
                              "Key");
                     func.expr2 = ExprSingle.parse(parseString);
                 }
                 break;
            case -26:
                 //id()
                 func.setExprType(35651584);
                 // id() keeps its argument in exprVector even in its special form, so nargs and
                 // the vector loops in caching, normalizing and checkPosLastFN cover it.
                 func.exprVector = new FastVector();
                 if (parseString.isPattern()) { // special for match-pattern
                     int token;
                     if (parseString.getXSLTVersion() == 10) {
                         if (parseString.nextToken() != 109 &&
                             parseString.getLiteralType() !=
                                    303)
                           throw new XPathException(1017,
                                                    "ID", parseString.getCurrentToken());
                         func.name1 = parseString.getLiteralValue();
                     }
                     else {
                         token = parseString.peekToken();
                         if (token == 109 &&
                                     parseString.getLiteralType() ==
                                     303) {
                             parseString.nextToken();
                             func.name1 = parseString.getLiteralValue();
                          }
                         else if (token == 7) {
                             boolean vr = parseString.isVarRestricted();
                             parseString.setVarRestricted(false);
                             func.exprVector.addElement(XPathVarReference.parse(parseString));
                             func.nargs++;
                             parseString.setVarRestricted(vr);
                             // A variable reference that fails to parse leaves null in slot 0,
                             // reported as error 1051.
                             if (func.exprVector.elementAt(0) == null) {
                                throw new XPathException(1051);
                             }
                         }
                         else
                            throw new XPathException(1051);
                     }

                     func.funcId = -55;
                } else {
                     // In an expression the single argument is converted to the declared argument
                     // type of the one-argument id() found in the default-namespace libraries.
                     func.func = lookUp("", "id", 1);
                     OXMLSequenceType argtype = func.func.getArgType(0);
                     XSLExprBase xslexpr = ExprSingle.parse(parseString);
                     XPathConvertAsExpr expr = new XPathConvertAsExpr(xslexpr, argtype);
                     func.exprVector.addElement(expr);
                     func.nargs++;
                 }
                 // func is set again for both forms from the real namespace and argument count.
                 // Whenever a function is found, evaluate invokes it rather than using the funcId
                 // switch.
                 func.func = lookUp(fnamespace, fname, func.nargs);
                 break;
            case -24:
                // position()
                func.setExprType(16);
                break;
            case -23:
                // count()
                func.setExprType(16);
                // count() parses its argument as a node-set expression and marks it with the
                // for-each evaluation hint.
                func.expr1 = XSLNodeSetExpr.parse(parseString);
                func.expr1.setEvaluationHints("for-each", Boolean.TRUE);
                break;
            default:
                break;
            }
        }
        // Every form must end at the closing parenthesis, so surplus arguments to a special call
        // are reported here as error 1019.
        if (parseString.nextToken() != 26)
            throw new XPathException(1019, ")",
                                     parseString.getCurrentToken());

        // When the call as a whole cannot be cached, its cacheable arguments are still cached one
        // by one.
        if (parseString.isCachingExpr() && !func.canCacheExpr())
            func.cacheSubExpr();

        return func;
    }

    /**
     * Finds a library function by name and arity. An empty namespace searches FN, then XDT, then
     * XS, and returns the first match. A non-empty namespace selects the one library whose
     * namespace equals it and returns null when none does, or when that library lacks the name at
     * that arity.
     */
    private static OXMLFunction lookUp(String namespace, String fname,
                                       int nargs) {
        OXMLFunctionLibrary lib = null;
        OXMLFunction f = null;
        if (namespace == "") {
            if ((f = FNFunctionLibrary.getInstance().getFunction(fname,
                                                                 nargs)) ==
                null) {
                if ((f = XDTFunctionLibrary.getInstance().getFunction(fname,
                      nargs)) ==
                    null)
                    f = XSFunctionLibrary.getInstance().getFunction(fname,
                          nargs);
            }
        } else {
            lib = FNFunctionLibrary.getInstance();
            if (!lib.getNamespace().equals(namespace)) {
                lib = XDTFunctionLibrary.getInstance();

                if (!lib.getNamespace().equals(namespace)) {
                    lib = XSFunctionLibrary.getInstance();
                    if (!lib.getNamespace().equals(namespace))
                        return null;
                }
            }

            f = lib.getFunction(fname, nargs);
        }
        return f;
    }

    /**
     * Builds the library call subsequence(argument, 1, 1), which yields at most the first item of
     * argument; both numeric arguments are separate constants of value 1.
     */
    private static XPathFunctionCall createFNSubsequence(XSLParseString parseString, XSLExprBase argument) {
        XPathFunctionCall fn = new XPathFunctionCall();

        fn.func = XPathFunctionCall.lookUp("", "subsequence", 3);
        fn.nargs = 3;
        fn.funcId = -2;
        fn.exprVector = new FastVector(3);
        fn.exprVector.addElement(argument);
        fn.exprVector.addElement(createXPathConstantExprFor1());
        fn.exprVector.addElement(createXPathConstantExprFor1());
        fn.nsr = parseString.nsr;
        return fn;
    }

    /**
     * @return XPathConstantExpr with value of 1
     */
    private static XPathConstantExpr createXPathConstantExprFor1() {
        XPathConstantExpr expr = new XPathConstantExpr();
        expr.priExprValue.setDouble(OXMLSequenceType.TDOUBLE, 1.0);
        expr.normalizedStr = "\"1\"";
        return expr;
    }

    /**
     * Builds a one-argument library call to fName from the default-namespace libraries; funcId -2
     * and a non-null func send it down evaluate's library path.
     */
    private static XPathFunctionCall createFNWithSingleArg(String fName, XSLParseString parseString, XSLExprBase argument) {
        XPathFunctionCall fn = new XPathFunctionCall();

        fn.func = XPathFunctionCall.lookUp("", fName, 1);
        fn.nargs = 1;
        fn.funcId = -2;
        fn.exprVector = new FastVector(1);
        fn.exprVector.addElement(argument);
        fn.nsr = parseString.nsr;
        return fn;
    }


    /**
     * Replaces each cacheable argument with its cached form and leaves the others as they are, so
     * a call that is only partly cacheable still reuses the values it can.
     */
    void cacheSubExpr() throws XQException {
        if (expr1 != null && expr1.canCacheExpr())
            expr1 = expr1.createCachedExpr();
        if (expr2 != null && expr2.canCacheExpr())
            expr2 = expr2.createCachedExpr();
        if (expr3 != null && expr3.canCacheExpr())
            expr3 = expr3.createCachedExpr();
        if (exprVector != null) {
            for (int i = 0; i < nargs; ++i) {
                XSLExprBase xslexpr =
                    (XSLExprBase)exprVector.elementAt(i);
                if (xslexpr.canCacheExpr())
                    exprVector.setElementAt(xslexpr.createCachedExpr(), i);
            }
        }
    }

    /**
     * A call is cacheable only when it has at least one argument and every argument is cacheable.
     * Calls with none, such as position(), current() or generate-id() without argument, depend on
     * the evaluation context and give false.
     */
    boolean canCacheExpr() {
        if (expr1 == null && expr2 == null && expr3 == null &&
            exprVector == null)
            return false;
        if (expr1 != null && !expr1.canCacheExpr())
            return false;
        if (expr2 != null && !expr2.canCacheExpr())
            return false;
        if (expr3 != null && !expr3.canCacheExpr())
            return false;
        if (exprVector != null) {
            for (int i = 0; i < nargs; ++i) {
                XSLExprBase xslexpr =
                    (XSLExprBase)exprVector.elementAt(i);
                if (!xslexpr.canCacheExpr())
                    return false;
            }
        }
        return true;
    }

    String getNormalizedExpr() throws XQException {
        // The key starts with funcId and, for library calls, the function name, then the
        // normalized arguments and any predicates, so two calls with equal ids, names and
        // arguments normalize alike.
        String ret = funcId + (func != null ? func.getFunctionName() : "") + "(";
        if (expr1 != null)
            ret += expr1.getNormalizedExpr();
        if (expr2 != null)
            ret += "," + expr2.getNormalizedExpr();
        if (expr3 != null)
            ret += "," + expr3.getNormalizedExpr();
        // Library arguments are joined with commas; for example funcId -2, function name f and
        // arguments A and B give "-2f(" + A's form + "," + B's form + ")".
        if (exprVector != null) {
            for (int i = 0; i < nargs; ++i) {
                XSLExprBase xslexpr =
                    (XSLExprBase)exprVector.elementAt(i);
                if (i == 0)
                    ret += xslexpr.getNormalizedExpr();
                else 
                    ret += "," + xslexpr.getNormalizedExpr(); 
            }
        }
        ret += ")";
        if ( predicates != null)
            ret += predicates.getNormalizedExpr();
        return ret;
    }

    /**
     * Evaluates the call and leaves exactly one result sequence on the context's value stack, with
     * any predicates applied. Library calls evaluate their arguments, pop them and push func's
     * result. Special calls push an empty result first and fill it, popping whatever temporary
     * values they push on top of it.
     */
    public void evaluate(XSLTContext xs)
        throws XSLException, XQException {

        // Puts the version and compatibility flags recorded at parse time onto the context before
        // anything is evaluated.
        xs.setCompatibilityFlags(getXSLTVersion(), isBackwardCompatibilityMode(), isForwardCompatibilityMode());
        if (func != null) {
            switch (nargs) {
                case 0:
                    xs.pushExprValue(func.invoke(xs));
                    break;
                case 1:
                    XSLExprBase xslexpr = (XSLExprBase)exprVector.elementAt(0);
                    xslexpr.evaluate(xs);
                    xs.pushExprValue(func.invoke(xs, xs.popExprValue()));
                    break;
                case 2:
                    XSLExprBase xslexpr1 =
                        (XSLExprBase)exprVector.elementAt(0);
                    xslexpr1.evaluate(xs);
                    // The first value is only peeked, so it stays on the stack while the second
                    // argument is evaluated; popExprValue(2) then drops both before the result is
                    // pushed.
                    OXMLSequence arg1 = xs.peekExprValue();
                    XSLExprBase xslexpr2 =
                        (XSLExprBase)exprVector.elementAt(1);
                    xslexpr2.evaluate(xs);
                    OXMLSequence arg2 = xs.peekExprValue();
                    xs.popExprValue(2);
                    xs.pushExprValue(func.invoke(xs, arg1, arg2));
                    break;
                default:
                    OXMLSequence[] arguments =
                                   new XPathSequence[nargs];
                    // Three or more arguments are gathered the same way. Each is rewound so that
                    // invoke reads it from its first item, and then all nargs values are popped at
                    // once.
                    for (int i = 0; i < nargs; i++) {
                        XSLExprBase xslexpr3 =
                            (XSLExprBase)exprVector.elementAt(i);
                        xslexpr3.evaluate(xs);
                        arguments[i] = xs.peekExprValue();
                        // rewind the argument sequence
                        XPathSequence.restart(arguments[i]);
                    }
                    xs.popExprValue(nargs);
                    xs.pushExprValue(func.invoke(xs, arguments));
                    break;
            }
            // Predicates are applied once the library result is on the stack; the special branch
            // below does the same after its switch.
            if (predicates != null)
                filterPredicates(xs);
            return;
        }

        // Special calls build their value in this sequence, pushed before any argument is
        // evaluated. Argument values pushed above it are popped again, so it ends on top.
        OXMLSequence result = xs.pushExprValue();
        XMLNode contextNode = xs.getContextNode();
        switch (funcId) {
            case -204:
                // current-grouping-key()
                {
                    String key;
                    // Inside a sorted group the key of the group at the current sorting index is
                    // used; otherwise the grouping key currently on the context is used.
                    if(xs.isSortingGroup())
                      key = xs.peekCurrentGroupingKey(xs.getSortingGrpIdx());
                    else
                      key = xs.peekCurrentGroupingKey();
                    XPathSequence.setStringValue(result, key);
                }
                break;
            case -203:
                // current-group()
                {
                  XPathSequence resultofcg = null;
                  if(xs.isSortingGroup()) {
                    XPathSequence cgroup = (XPathSequence)xs.getSortingGroupData(xs.getSortingGrpIdx());
                    resultofcg = cgroup;
                  }
                  else
                    resultofcg = (XPathSequence)xs.peekExprValue4Grouping();
                  // A paged node list is restarted and handed to the result as is. Otherwise the
                  // group is cloned, and every node of the clone is appended to the result in
                  // order.
                  if(resultofcg.pagedNodeList != null) {
                    resultofcg.pagedNodeList.start();
                    ((XPathSequence)result).setPagedNodeList(resultofcg.pagedNodeList);
                  }
                  else {
                    XPathSequence cur_grp_copy = (XPathSequence)resultofcg.clone();
                    if(debug)
                      System.out.println("XPathFuncCall's curgrp started: ");
                    while (cur_grp_copy.next()) {
                      XMLNode node = XPathSequence.nextNode(cur_grp_copy);
                      if(debug) {
                          try { node.print(System.out); } catch(IOException ec){}
                      }
                      XPathSequence.addNode(result, node);
                    }
                    if(debug)
                      System.out.println("XPathFuncCall's curgrp finished: ");
                  }
                }
                break;
            case -202:
                evaluateSortFN(xs, result);
                break;
            case -201:
                evaluateUnparsedTextFN(xs,result);
                break;
            case -159:
                // -159 yields the argument's boolean value and -158 its negation.
                XPathSequence.setBooleanValue(result, expr1.testBooleanExpr(xs));
                break;
            case -158:
                XPathSequence.setBooleanValue(result, !expr1.testBooleanExpr(xs));
                break;
            case -157:
                {
                    // Returns the QName fixed at parse time as a single item; nothing is
                    // evaluated.
                    XPathItem nsQName = xs.allocItem();
                    nsQName.setQName(OXMLSequenceType.TQNAME, xsqname);
                    result.appendItem(nsQName);
                }
                break;
            case -156:
                // current()
                XPathSequence.addNode(result, xs.getCurrentNode());
                break;
            case -114:
                {
                    // The argument's string value names an unparsed entity in the source document
                    // of the context node; the value found there is returned as a string.
                    String string_value = expr1.getStringValue(xs);
                    XPathSequence.setStringValue(result, xs.getSrcContext(contextNode).getUnparsedEntityPublicId(string_value));
                }
                break;

            case -113:
                {
                    String string_value = expr1.getStringValue(xs);
                    XPathSequence.setStringValue(result, xs.getSrcContext(contextNode).getUnparsedEntityUri(string_value));
                }
                break;

            case -112:
                // element-available()
                {
                    // True only for the local name output in the namespace ending in
                    // /XSL/Transform/java. Every other name gives false, including one with no
                    // namespace.
                    NSNameImpl qname = XPathSequence.resolveQname(expr1.getStringValue(xs), nsr);
                    String qns = qname.getNamespace();
                    boolean eresult = false;
                    if(qns != null) {
                      if ((qns.intern() == "http://www.oracle.com/XSL/Transform/java")) {
                          if(qname.getLocalName() == "output")
                            eresult = true;
                          else
                            eresult = false;
                      }
                    }
                    XPathSequence.setBooleanValue(result, eresult);
                }
                break;

            case -111:
                // function-available()
                {
                    // A missing second argument leaves arity 0. User-defined functions are checked
                    // first. In the namespace ending in /XSL/Transform/java only node-set counts,
                    // and a namespace extending it with a class name is answered by
                    // XSLExtFunctions.checkMethod. With no namespace, the XPath 1.0 names and
                    // special-table names count, as does a library function of the given arity
                    // truncated to int. So substring counts at any arity.
                    String fqname = expr1.getStringValue(xs);
                    double arity = 0;
                    if(expr2 != null)
                       arity = expr2.getNumberValue(xs);
                    NSNameImpl qname = XPathSequence.resolveQname(fqname, nsr);
                    boolean result_faa = false;
                    if(xs.xsl.getUserDefinedFunctionFromPool(qname) != null)
                      result_faa = true;
                    else {
                    String qname_uri = qname.getNamespace();
                    if (qname_uri != null) {
                        String qname_uri_intern = qname_uri.intern();
                        if (qname_uri_intern == "http://www.oracle.com/XSL/Transform/java")
                        {
                            if ((qname.getLocalName()) == "node-set")
                                result_faa = true;
                            else
                                result_faa = false;
                        }
                        else if (qname_uri_intern.
                                 startsWith("http://www.oracle.com/XSL/Transform/java/"))
                            result_faa =
                                    XSLExtFunctions.checkMethod(qname.getNamespace().substring("http://www.oracle.com/XSL/Transform/java/".length()),
                                                                qname.getLocalName());
                        else if (qname_uri_intern == "") {
                            if (lookUpXPath10Fn(qname.getLocalName()))
                                result_faa = true;
                            else if (XSLParseString.functionnames.get(qname.getLocalName()) == null) {
                               if (lookUp(qname.getNamespace(), qname.getLocalName(), new Double (arity).intValue()) != null)
                                        result_faa = true;
                               else
                                        result_faa = false;
                               }
                            else
                               result_faa = true;
                         } else
                            result_faa = false;
                      } else
                        result_faa = false;
                     }
                    XPathSequence.setBooleanValue(result, result_faa);
                }
                break;

            case -110:
                // system-property()
                {
                    String string_value = expr1.getStringValue(xs);
                    NSNameImpl qname = XPathSequence.resolveQname(string_value, nsr);
                    // The result defaults to the empty string, and only names in the XSLT
                    // namespace are answered. version is returned as the number 2.0 and the other
                    // known names as strings.
                    XPathSequence.setStringValue(result, "");
                    if ((qname.getNamespace()).equals("http://www.w3.org/1999/XSL/Transform")) {
                        if ((qname.getLocalName()).equals("version"))
                            XPathSequence.setNumberValue(result, 2.0);
                        else if ((qname.getLocalName()).equals("vendor"))
                            XPathSequence.setStringValue(result, "Example Vendor Inc.");
                        else if ((qname.getLocalName()).equals("vendor-url"))
                            XPathSequence.setStringValue(result, "http://vendor.example");
                        else if ((qname.getLocalName()).equals("product-name"))
                            XPathSequence.setStringValue(result, XMLParser.getReleaseVersion());
                        else if ((qname.getLocalName()).equals("product-version"))
                            XPathSequence.setStringValue(result, XMLParser.getReleaseVersion());
                        else if ((qname.getLocalName()).equals("is-schema-aware"))
                            XPathSequence.setStringValue(result, "no");
                        else if ((qname.getLocalName()).equals("supports-serialization"))
                            XPathSequence.setStringValue(result, "yes");
                        else if ((qname.getLocalName()).equals("supports-backwards-compatibility"))
                            XPathSequence.setStringValue(result, "yes");
                       else
                          XPathSequence.setStringValue(result, "");
                    }
                }
                break;

            case -99:
                // format-number()
                {
                    // With a third argument, the format name is resolved against the context
                    // element, or its parent when the context node is not an element. The
                    // context's number format then takes those symbols and the pattern in
                    // localized form. With two arguments a new DecimalFormat uses default-locale
                    // symbols, e.g. pattern 0.00 turns 2.5 into 2.50 where the decimal separator
                    // is a period.
                    double d = expr1.getNumberValue(xs);

                    String pattern = expr2.getStringValue(xs);
                    DecimalFormat form;
                    if (expr3 != null) {
                        String format_name = expr3.getStringValue(xs);
                        XMLElement sroot;
                        if (!(contextNode instanceof XMLElement)) {
                            sroot = (XMLElement)contextNode.getParentNode();
                        } else
                            sroot = (XMLElement)contextNode;

                        DecimalFormatSymbols dfs =
                            xs.getDecimalFormat(XPathSequence.resolveQname(format_name, sroot));
                        form = xs.getNumberFormat();
                        form.setDecimalFormatSymbols(dfs);
                        form.applyLocalizedPattern(pattern);
                    } else
                        form = new DecimalFormat(pattern);


                    XPathSequence.setStringValue(result, form.format(d));
                    // The context's number format is reset to the decimal-format locale because
                    // the three-argument branch changes the symbols and pattern of the format it
                    // takes from the context.
                    xs.setNumberFormat(xs.getDecimalFormatLocale());
                }
                break;
            case -35:
                // generate-id()
                if (expr1 != null) {
                    // Only the first node of the argument is used; an empty argument gives the
                    // empty string.
                    expr1.evaluate(xs);
                    OXMLSequence xmls = xs.popExprValue();
                    if (xmls.next()) {
                        XMLNode genNode =
                            XPathSequence.nextNode(xmls);
                        XPathSequence.setStringValue(result,
                            genNode.getUniqueId());
                    }
                    else
                        XPathSequence.setStringValue(result, "");
                } else
                    XPathSequence.setStringValue(result,
                        contextNode.getUniqueId());
                break;
            case -30:
                evaluateDocumentFN(xs, result);
                break;
            case -28:
                // key()
                {
                    // For a node sequence, each node's text is looked up under the key and a clone
                    // of each matching set is appended in turn. Any other value is looked up once
                    // by its string value. The key value is popped last, which leaves result on
                    // top.
                    NSNameImpl keyName = XPathSequence.resolveQname(expr1.getStringValue(xs), nsr);
                    expr2.evaluate(xs);
                    OXMLSequence keyv = xs.peekExprValue();
                    if (keyv.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE))
                        while (keyv.next()) {
                            OXMLItem item = keyv.getItem();
                            XMLNode n = item.getNode();
                            String string_value = n.getText();
                            OXMLSequence vNodeSet = xs.getKeyNodes(keyName, string_value,
                                contextNode);

                            XPathSequence.concatSequence(result, (OXMLSequence)vNodeSet.clone());
                        }
                    else {
                        String string_value = XPathSequence.getStringValue(keyv);
                        OXMLSequence vNodeSet = xs.getKeyNodes(keyName, string_value,
                            contextNode);

                        XPathSequence.concatSequence(result, (OXMLSequence)vNodeSet.clone());
                    }
                    xs.popExprValue();
                }
                break;
            case -24:
                // position()
                XPathSequence.setNumberValue(result,
                                         xs.getContextPosition());
                break;
            case -23:
                // count()
                {
                    int count = 0;
                    // While streaming, the nodes are counted by walking the streamed sequence;
                    // otherwise the length of the fully evaluated sequence is used. Both paths pop
                    // the argument afterwards.
                    if (expr1.isStreamable() && xs.isStreaming()) {
                        expr1.streamingEvaluate(xs);
                        OXMLSequence seq = xs.peekExprValue();
                        while (seq.next())
                            count++;
                        xs.popExprValue();
                    } else {
                        expr1.evaluate(xs);
                        count = XPathSequence.getLength(xs.popExprValue());
                    }
                    XPathSequence.setNumberValue(result, count);
                }
                break;
            default:
                break;
        }

        if (predicates != null)
            filterPredicates(xs);
    }

    /**
     * expr1 names the sort key, resolved through nsr; an unknown name is error 1052. expr2's value
     * is pushed and the key's sort node is run on the context. The value then on top of the stack
     * is merged into result and popped.
     */
    private void evaluateSortFN(XSLTContext xsltContext,
                                OXMLSequence result)
        throws XSLException, XQException {
        String sortContextName = expr1.getStringValue(xsltContext);
        NSNameImpl nsn = XPathSequence.resolveQname(sortContextName, nsr);
        XSLSortKey sKey = xsltContext.xsl.getSortKey(nsn);
        if (sKey == null)
            throw new XPathException(1052,
                                     sortContextName);
        expr2.evaluate(xsltContext);
        sKey.getSortNode().sortNodes(xsltContext);
        XPathSequence.mergeSequence(result, xsltContext.peekExprValue());
        xsltContext.popExprValue();
    }

    private void evaluateDocumentFN(XSLTContext xsltcontext,
                                    OXMLSequence result)
        throws XSLException, XQException {
        String baseURLString = null;
        expr1.evaluate(xsltcontext);
        OXMLSequence argumentsEvaluated = xsltcontext.peekExprValue();
        URIResolver uriResolver = xsltcontext.getURIResolver();
        DOMParser domParser = xsltcontext.getParser();
        int k = 0;
        // The second argument supplies the base URI as the system id of its first node. A non-node
        // or empty value leaves it unset, and the context's base URL is used instead.
        if (expr2 != null) {
            expr2.evaluate(xsltcontext);
            OXMLSequence seq2 = xsltcontext.popExprValue();
            if (seq2.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE) &&
                seq2.next()) {
                OXMLItem s = (OXMLItem)seq2.getItem();
                XMLNode xnode = s.getNode();
                baseURLString = xnode.getSystemId();
            }
        }
        URL uri = null;
        try {
            // A base that cannot be parsed as a URL becomes error 1021, with the cause attached.
            uri = (baseURLString != null ? new URL(baseURLString) : xsltcontext.getBaseURL());
        } catch (Exception ge) {
            XPathException xe =
                    new XPathException(1021, ge.getMessage());
            xe.setException(ge);
            throw xe;
        }

        // For a node sequence each node's text is an href and contributes one document, in order.
        if (argumentsEvaluated.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
            while (argumentsEvaluated.next()) {
                OXMLItem item =
                    (OXMLItem)argumentsEvaluated.getItem();
                XMLNode n = item.getNode();
                String hrefn = n.getText();

                try {
                    // A non-empty href goes to the URIResolver first. A DOMSource's node is used
                    // as the document root; any other Source is parsed with the context's parser.
                    // Either root is registered as a source context before being added.
                    if (!hrefn.equals("") && uriResolver != null) {
                        Source source =
                            uriResolver.resolve(hrefn, baseURLString);
                        if (source != null) {
                            XMLElement n_sroot;
                            if (source instanceof DOMSource)
                                n_sroot =
                                        (XMLElement)((DOMSource)source).getNode();
                            else {
                                domParser.parse(SAXSource.sourceToInputSource(source));
                                n_sroot = domParser.getDocument();
                            }
                            xsltcontext.addSourceContext(n_sroot, (XMLDocument)n_sroot);
                            XPathSequence.addNode(result, n_sroot);
                            continue;
                        }
                    }

                    // An empty href stands for the base URL itself; otherwise it is resolved
                    // against it, so base file:/a/b.xsl with href c.xml gives file:/a/c.xml.
                    URL uri2 = (hrefn.equals("") ? uri : new URL(uri, hrefn));
                    XMLElement n_tree = null;
                    if (uri2 != null) {
                        // A document already loaded for the URL is taken from the context. Only a
                        // new URL is parsed and registered, and in secure mode that raises 21028,
                        // which the catch below turns into 1021.
                        n_tree = xsltcontext.getDocument(uri2);
                        if (n_tree == null &&
                            k == 0) {
                            if (xsltcontext.isSecure()) //security
                                throw new XPathException(21028,
                                                         uri2.toString());
                            domParser.parse(uri2);
                            n_tree = domParser.getDocument();
                            xsltcontext.addDocument(uri2, n_tree);
                            xsltcontext.addSourceContext(n_tree, (XMLDocument)n_tree);
                        }
                    } else {
                        // With no URL at all, meaning an empty href and no base, the stylesheet's
                        // own document is returned; error 1037 is raised when the stylesheet has
                        // none.
                        n_tree = xsltcontext.xsl.getDocument();
                        if (n_tree == null)
                            throw new XPathException(1037,
                                                     "document(''), when stylesheet built using InputStream or Reader");
                    }

                    XPathSequence.addNode(result, n_tree);
                } catch (Exception e) {
                    // Every failure here, including the XPathExceptions thrown above, is rethrown
                    // as error 1021 carrying the original exception.
                    XPathException xe =
                        new XPathException(1021,
                                           e.getMessage());
                    xe.setException(e);
                    throw xe;
                }
            }
            // The first argument was only peeked, so it is popped here, leaving result on top of
            // the stack.
            xsltcontext.popExprValue();
        } else {
            // Any other value is used as a single href through its string value, under the same
            // resolver, cache and security rules.
            String h = XPathSequence.getStringValue(argumentsEvaluated);
            try {
                if (!h.equals("") && uriResolver != null) {
                    Source source =
                        uriResolver.resolve(h, baseURLString);
                    if (source != null) {
                        XMLElement n_sroot;
                        if (source instanceof DOMSource)
                            n_sroot =
                                    (XMLElement)((DOMSource)source).getNode();
                        else {
                            domParser.parse(SAXSource.sourceToInputSource(source));
                            n_sroot = domParser.getDocument();
                        }
                        xsltcontext.addSourceContext(n_sroot, (XMLDocument)n_sroot);
                        XPathSequence.addNode(result, n_sroot);
                        // Returning early must also pop the peeked argument.
                        xsltcontext.popExprValue();
                        return;
                    }
                }
                URL uri2 = (h.equals("") ? uri : new URL(uri, h));
                XMLElement n_tree = null;
                if (uri2 != null) {
                    n_tree = xsltcontext.getDocument(uri2);
                    if (n_tree == null) {
                        if (xsltcontext.isSecure()) //security
                            throw new XPathException(21028,
                                                     uri2.toString());
                        domParser.parse(uri2);
                        n_tree = domParser.getDocument();
                        xsltcontext.addDocument(uri2, n_tree);
                        xsltcontext.addSourceContext(n_tree, (XMLDocument)n_tree);
                    }
                } else {
                    n_tree = xsltcontext.xsl.getDocument();
                    if (n_tree == null)
                        throw new XPathException(1037,
                                                 "document(''), when stylesheet built using InputStream, Reader");
                }

                XPathSequence.addNode(result, n_tree);
            } catch (Exception e) {
                XPathException xe =
                    new XPathException(1021, e.getMessage());
                xe.setException(e);
                throw xe;
            }
            xsltcontext.popExprValue();
        }
    }

    /**
     * Reads the resource at each URI in the first argument as text and appends one string item per
     * URI. The encoding comes from the optional second argument, and error 1053 is raised when it
     * is null.
     */
    private void evaluateUnparsedTextFN(XSLTContext xsltContext,
                                        OXMLSequence result)
        throws XSLException, XQException {
        String encoding = null;
        expr1.evaluate(xsltContext); //This is the parsed sequence.
        OXMLSequence evaluated = xsltContext.peekExprValue();
        // An empty first argument gives an empty result; its value is popped before returning.
        if (XPathSequence.getLength(evaluated) == 0) {
            xsltContext.popExprValue();
            return;
        }
        if (expr2 != null) {
            expr2.evaluate(xsltContext);
            encoding = XPathSequence.getStringValue(xsltContext.popExprValue());
        }
        if(encoding == null) throw new XPathException(1053);
        while (evaluated.next()) {
            OXMLItem item = evaluated.getItem();
            URL base;
            // A string item resolves against the context's base URL, a node against its own system
            // id, and any other item type against the base URL.
            switch (item.getPrimitiveType()) {
                case 2:
                    base = xsltContext.getBaseURL();
                    break;
                case 2097152:
                    // node: resolve against the node's system id
                    XPathItem.nodeCheck(item);
                    String baseUril = item.getNode().getSystemId();
                    try {
                        base = new URL(baseUril);
                    } catch (MalformedURLException ex) {
                        throw new XSLException(ex.getMessage());
                    }
                    break;
                default:
                    base = xsltContext.getBaseURL();
            }
            String uriString = XPathItem.getStringValue(item);
            URL uri;
            try {
                uri = new URL(base, uriString);
            } catch (MalformedURLException ex) {
                throw new XSLException(ex.getMessage());
            }
            //Now that we have the URL lets go get it.
            if (xsltContext.isSecure()) //security
                throw new XPathException(21028, uri.toString());
            // The whole resource is read byte by byte into a buffer that doubles when full. After
            // 1024 bytes it grows to 2048 with the first 1024 copied, so there is always room for
            // the next byte.
            int bufsize = 1024;
            byte[] bytebuffer = new byte[bufsize];
            byte[] p_bytebuffer;
            String string_buf = null;
            int curpos = 0;
            int data;
            try {
                InputStream inputStream = uri.openStream();
                while ((data = inputStream.read()) != -1) {
                    bytebuffer[curpos++] = (byte)data;
                    if (curpos == bufsize) {
                       p_bytebuffer = new byte[bufsize *= 2];
                       System.arraycopy(bytebuffer, 0, p_bytebuffer, 0, bufsize/2);
                       bytebuffer = p_bytebuffer;
                       p_bytebuffer = null;
                    }
                }
                inputStream.close();
            } catch (IOException ex) {
                throw new XSLException(ex.getMessage());
            }
            try {
                // The buffer is trimmed to the curpos bytes actually read before decoding. An
                // unknown encoding name becomes an XSLException.
                byte[] resizedBuffer = new byte[curpos];
                System.arraycopy(bytebuffer, 0, resizedBuffer, 0, curpos);
                bytebuffer = null;
                string_buf = new String(resizedBuffer, encoding);
            } catch (UnsupportedEncodingException ex) {
                throw new XSLException(ex.getMessage());
            }
            OXMLItem newItem = xsltContext.allocItem();
            newItem.setString(OXMLSequenceType.TSTRING, string_buf);
            result.appendItem(newItem);
        }

        //Clean up!
        xsltContext.popExprValue();
    }


    /**
     * Tests node n against a key() or id() pattern and returns this on a match, null otherwise.
     * The root of n's source document never matches, and any other funcId returns null.
     */
    public XSLExprBase matchPattern(XMLNode n, float pr, XSLTContext xs) throws XSLException, XQException {
        if (n == xs.getSrcRoot(n))
            return null; // error -- implicite root template

        switch (funcId) {
            case -56:
                // key() pattern
                {
                    // A value taken from a variable is read on first use and stored in name1, so
                    // later matches reuse it.
                    if (name1 == null)
                        name1 = expr2.getStringValue(xs);
                    // check whether this node is in the nodeset
                    // defined by key
                    OXMLSequence outputNode = xs.getKeyNodes(nsname1, name1, n);
                    // n matches when it is in the key's node set for name1, as looked up relative
                    // to n.
                    if (XPathSequence.contains(outputNode, n))
                        return this;
                }
                break;
            case -55:
                // id() pattern
                {
                    if (name1 == null)
                        name1 = ((XSLExprBase)exprVector.elementAt(0)).
                            getStringValue(xs);

                    // For id(), the element registered under ID name1 in n's source must be n
                    // itself.
                    XMLElement elm = xs.getSrcContext(n).getIDElement(name1);
                    // the element carrying this ID must be the node itself
                    if ((elm != null && elm == n))
                        return this;
                }
                break;
            default:
                return null;
        }
        return null;
    }

    /**
     * Like matchPattern but against a candidate list. It is true when any node of ns is in the
     * key's node set, or when ns contains the element with ID name1.
     */
    boolean matchNodeList(XMLNode n, OXMLSequence ns, XSLTContext xs) throws
            XSLException, XQException {
        switch (funcId) {
            case -56:
                {
                    if (name1 == null)
                        name1 = expr2.getStringValue(xs);
                    // check whether this node is in the nodeset
                    // defined by key
                    OXMLSequence outputNodes = xs.getKeyNodes(nsname1, name1, n);
                    // This loop advances ns with next(), so the candidate sequence is consumed by
                    // the search.
                    while (ns.next()) {
                        XMLNode currentNode = XPathSequence.nextNode(ns);
                        if (XPathSequence.contains(outputNodes, currentNode))
                            return true;
                    }
                }
                break;
            case -55:
                {
                    if (name1 == null)
                        name1 = ((XSLExprBase)exprVector.elementAt(0)).
                            getStringValue(xs);

                    XMLElement elm = xs.getSrcContext(n).getIDElement(name1);
                    // the element carrying this ID must be in the list
                    if ((elm != null &&
                         XPathSequence.contains(ns, elm)))
                        return true;
                }
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Reports whether last() or position() occurs in this call or its arguments. && binds tighter
     * than ||, so position() is found by funcId alone, and last() only as a library function. When
     * exprVector exists its answer is final, since no branch that builds the vector also fills
     * expr1 to expr3.
     */
    boolean checkPosLastFN() {
        // last() or position()
        if (func != null && func.getFunctionName().equals("last") ||
            funcId == -24)
            return true;
        if (exprVector != null) {
            for (int i = 0; i < nargs; ++i) {
                XSLExprBase xslexpr =
                    (XSLExprBase)exprVector.elementAt(i);
                if (xslexpr.checkPosLastFN())
                    return true;
            }
            return false;
        }
        if (expr1 != null)
            if (expr1.checkPosLastFN())
                return true;
        if (expr2 != null)
            if (expr2.checkPosLastFN())
                return true;
        if (expr3 != null)
            if (expr3.checkPosLastFN())
                return true;
        return false;
    }

    /**
     * Packs a sequence type into one int as a primitive bit OR an occurrence bit. Any atomic type
     * keeps primitive bit 1 and a node type gets 2097152. Primitive ids 0 to 19 map to 1 << id, 20
     * and 21 share 64, and 22 gives 1048576. For example, id 4 with occurrence 1 gives 16 |
     * 16777216 = 16777232.
     */
    private static void setExprType(XSLExprBase expr, OXMLSequenceType type) {
        // primitive type bit of the expression type
        int priExpr = 1;
        if (!type.isOfTypeIgnoreOccurence(OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE)) {
            if (type.isNode()) {
                priExpr = 2097152;
            } else {
                switch (type.getPrimitiveId()) {
                    case 0:
                        priExpr = 1;
                        break;
                    case 1:
                        priExpr = 2;
                        break;
                    case 2:
                        priExpr = 4;
                        break;
                    case 3:
                        priExpr = 8;
                        break;
                    case 4:
                        priExpr = 16;
                        break;
                    case 5:
                        priExpr = 32;
                        break;
                    case 6:
                        priExpr = 64;
                        break;
                    case 7:
                        priExpr = 128;
                        break;
                    case 8:
                        priExpr = 256;
                        break;
                    case 9:
                        priExpr = 512;
                        break;
                    case 10:
                        priExpr = 1024;
                        break;
                    case 11:
                        priExpr = 2048;
                        break;
                    case 12:
                        priExpr = 4096;
                        break;
                    case 13:
                        priExpr = 8192;
                        break;
                    case 14:
                        priExpr = 16384;
                        break;
                    case 15:
                        priExpr = 32768;
                        break;
                    case 16:
                        priExpr = 65536;
                        break;
                    case 17:
                        priExpr = 131072;
                        break;
                    case 18:
                        priExpr = 262144;
                        break;
                    case 19:
                        priExpr = 524288;
                        break;
                    case 20:
                    case 21:
                        priExpr = 64;
                        break;
                    case 22:
                        priExpr = 1048576;
                        break;
                    default:
                        break;
                }
            }
        }

        // occurrence bits of the expression type
        int occurExpr = 33554432;
        // Occurrence code 0 maps to 134217728 and 1 to 16777216; codes 2 to 4 and any other code
        // keep 33554432.
        switch (type.getOccurence()) {
            case 0:
                occurExpr = 134217728;
                break;
            case 1:
                occurExpr = 16777216;
                break;
            case 2:
            case 3:
            case 4:
                occurExpr = 33554432;
                break;
            default:
                break;
        }
        expr.setExprType(priExpr | occurExpr);
    }

    /**
     * Derives a primitive id from the type's schema data type. Flags 32, 64 and 128 give 22, 20
     * and 21, checked in that order; otherwise the data type's basic type is returned. The ids 20
     * to 22 are the ones setExprType maps specially.
     */
    private static int getPrimitiveId(OXMLSequenceType type) {
        XSDSimpleType st = type.getDataType();
        if (st.hasFlag(32))
            return 22;
        else if (st.hasFlag(64))
            return 20;
        else if (st.hasFlag(128))
            return 21;
        else
            return st.getBasicType();
    }

    /**
     * Linear, case-sensitive scan of xpath10fnnames; an exact match of the whole name is required.
     */
    static boolean lookUpXPath10Fn(String fname) {
      for(int i=0;i<xpath10fnnames.length;i++)
        if(fname.equals(xpath10fnnames[i]))
            return true;
      return false;
    }
}
