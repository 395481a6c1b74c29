/*
 * Parses and evaluates a call to an extension function identified by its namespace. parse derives
 * a class name from the namespace, parses the comma-separated argument expressions and asks the
 * parser for a registered OXMLFunction of that arity. evaluate then takes one of three routes.
 * node-set turns a result tree fragment into a node, a registered function is invoked on the
 * argument sequences, and otherwise a Java constructor or method is found by reflection and
 * called. Each route leaves one result sequence on the context stack, and predicates are applied
 * to it last.
 */
package oracle.xdo11g.xpath;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

import oracle.xdo11g.parser.v2.XMLDocumentFragment;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathExtFunction extends XSLExprBase
{

    static XSLExprBase parse(XSLParseString xslParseString)
            throws XSLException, XQException
    {
        XPathExtFunction xpathextfunction = null;
        int token;
        // Only function token 113 with function type 601 is handled; otherwise null is returned.
        if ((token = xslParseString.peekToken()) == 113 && xslParseString.getFunctionType() == 601)
        {
            xpathextfunction = new XPathExtFunction();
            String namespace = xslParseString.getNamespace();
            // The bare Oracle Java namespace gives no class name; with a suffix after the trailing
            // slash the suffix is the class name, e.g. that prefix followed by java.lang.Math
            // gives java.lang.Math; any other namespace is used whole as the class name.
            if (namespace.equals("http://www.oracle.com/XSL/Transform/java"))
                xpathextfunction.oraExtNS = true;
            else
            if (namespace.startsWith("http://www.oracle.com/XSL/Transform/java/"))
            {
                xpathextfunction.classname = namespace.substring("http://www.oracle.com/XSL/Transform/java/".length());
                xpathextfunction.oraExtNS = true;
            } else
            {
                xpathextfunction.classname = namespace;
            }
            xpathextfunction.setCompatibilityFlags(xslParseString.getXSLTVersion(), xslParseString.isBackwardCompatibilityMode(), xslParseString.isForwardCompatibilityMode());
            xslParseString.nextToken();
            xpathextfunction.setExprType(0x800000);
            xpathextfunction.fnname = xslParseString.getLocalName();
            xpathextfunction.exprVector = new FastVector();
            // Token 26 closes the argument list, so an immediate 26 means no arguments.
            if ((token = xslParseString.peekToken()) != 26)
            {
                XSLExprBase xslexprbase = ExprSingle.parse(xslParseString);
                // An argument is swapped for its cached form when the parser caches expressions
                // and the argument allows it.
                if (xslParseString.isCachingExpr() && xslexprbase.canCacheExpr())
                    xslexprbase = xslexprbase.createCachedExpr();
                xpathextfunction.exprVector.addElement(xslexprbase);
                // Each further argument must be preceded by token 1, else error 1020; the loop's
                // update clause appends the argument just parsed, so all arguments end up in
                // source order after the first one added above.
                for (; (token = xslParseString.peekToken()) != 26; xpathextfunction.exprVector.addElement(xslexprbase))
                {
                    if ((token = xslParseString.nextToken()) != 1)
                        throw new XPathException(1020);
                    xslexprbase = ExprSingle.parse(xslParseString);
                    if (xslParseString.isCachingExpr() && xslexprbase.canCacheExpr())
                        xslexprbase = xslexprbase.createCachedExpr();
                }

            }
            token = xslParseString.nextToken();
            // The argument count is part of the function lookup.
            xpathextfunction.func = xslParseString.getFunction(namespace, xpathextfunction.fnname, xpathextfunction.exprVector.size());
            xpathextfunction.methodHash = new Hashtable(20);
            // From XSLT version 20 up, node-set returns its first argument directly and this
            // wrapper is dropped.
            if (xpathextfunction.fnname == "node-set")
            {
                xpathextfunction.setExprType(0x2200000);
                if (xslParseString.getXSLTVersion() >= 20)
                    return (XSLExprBase)xpathextfunction.exprVector.elementAt(0);
            }
        }
        return xpathextfunction;
    }

    XPathExtFunction()
    {
        oraExtNS = false;
        func = null;
    }

    void cacheSubExpr()
    {
    }

    boolean canCacheExpr()
    {
        return false;
    }

    /**
     * Builds classname.fnname(arg1,arg2,...) from each argument's own normalized form.
     */
    String getNormalizedExpr()
            throws XQException
    {
        int size = exprVector.size();
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(classname);
        stringbuffer.append('.');
        stringbuffer.append(fnname);
        stringbuffer.append('(');
        if (size > 0)
        {
            stringbuffer.append(((XSLExprBase)exprVector.elementAt(0)).getNormalizedExpr());
            for (int index = 1; index < size; index++)
            {
                stringbuffer.append(',');
                stringbuffer.append(((XSLExprBase)exprVector.elementAt(index)).getNormalizedExpr());
            }

        }
        stringbuffer.append(')');
        return stringbuffer.toString();
    }

    /**
     * True when any argument's checkPosLastFN returns true.
     */
    boolean checkPosLastFN()
    {
        for (int index = 0; index < exprVector.size(); index++)
            if (((XSLExprBase)exprVector.elementAt(index)).checkPosLastFN())
                return true;

        return false;
    }

    public void evaluate(XSLTContext xsltcontext)
            throws XSLException, XQException
    {
        xsltcontext.setCompatibilityFlags(getXSLTVersion(), isBackwardCompatibilityMode(), isForwardCompatibilityMode());
        int size = exprVector.size();
        // The node-set route reuses the sequence its argument pushed: it is reset and refilled
        // with the fragment, so no extra push or pop is needed; a result that is not a tree
        // fragment raises error 1019.
        if (fnname == "node-set")
        {
            ((XSLExprBase)exprVector.elementAt(0)).evaluate(xsltcontext);
            OXMLSequence oxmlsequence = xsltcontext.peekExprValue();
            XMLDocumentFragment xmldocumentfragment = XPathSequence.getResultTreeValue(oxmlsequence);
            if (xmldocumentfragment == null)
                throw new XPathException(1019, "result-tree-fragment", XPathSequence.getTypeString(oxmlsequence));
            oxmlsequence.reset();
            XPathSequence.addNode(oxmlsequence, xmldocumentfragment);
        } else
        {
            // Without a registered function, only the Oracle Java namespaces may fall back to
            // reflection; any other namespace raises error 1016.
            if (!oraExtNS && func == null)
                throw new XPathException(1016, "http://www.oracle.com/XSL/Transform/java/");
            if (func != null)
            {
                // Each argument pushes one sequence; after all are collected, those size sequences
                // are popped and the function's result is pushed in their place.
                OXMLSequence aoxmlsequence[] = new OXMLSequence[size];
                for (int index = 0; index < size; index++)
                {
                    ((XSLExprBase)exprVector.elementAt(index)).evaluate(xsltcontext);
                    aoxmlsequence[index] = xsltcontext.peekExprValue();
                }

                xsltcontext.popExprValue(size);
                xsltcontext.pushExprValue(func.invoke(xsltcontext, aoxmlsequence));
            } else
            {
                // The result sequence is pushed before the arguments, so popping the size argument
                // sequences afterwards leaves it on top as the call's result.
                OXMLSequence result = xsltcontext.pushExprValue();
                FastVector fastvector = new FastVector(size);
                for (int index = 0; index < exprVector.size(); index++)
                {
                    ((XSLExprBase)exprVector.elementAt(index)).evaluate(xsltcontext);
                    fastvector.addElement(xsltcontext.peekExprValue());
                }

                evaluateMethod(classname, fnname, fastvector, result);
                xsltcontext.popExprValue(size);
            }
        }
        if (predicates != null)
            filterPredicates(xsltcontext);
    }

    /**
     * Resolves and calls a Java constructor or method and writes the outcome into the given
     * sequence. The resolved member is cached per calling thread in methodHash, which is emptied
     * once it holds 64 entries, so a thread usually skips the lookup on later calls.
     */
    void evaluateMethod(String className, String methodName, FastVector fastvector, OXMLSequence oxmlsequence)
            throws XPathException, XQException
    {
        Method method = null;
        Constructor constructor = null;
        int callKind = -1;
        Object cached = null;
        Thread thread = Thread.currentThread();
        if (thread != null)
            cached = methodHash.get(thread);
        if (cached == null)
        {
            if (methodHash.size() >= 64)
                methodHash.clear();
            // The name new selects a constructor matched against the argument sequences; any other
            // name selects a method of that name.
            if (methodName.equals("new"))
            {
                constructor = XSLExtFunctions.getConstructor(className, fastvector);
                callKind = 0;
                if (thread != null)
                    methodHash.put(thread, constructor);
            } else
            {
                method = XSLExtFunctions.getMethod(className, methodName, fastvector);
                if (thread != null)
                    methodHash.put(thread, method);
            }
        } else
        if (cached instanceof Method)
            method = (Method)cached;
        else
        {
            constructor = (Constructor)cached;
            callKind = 0;
        }
        // A cached or freshly found method is classified here: static methods are called without
        // an instance, others as instance methods.
        if (callKind == -1)
            if (Modifier.isStatic(method.getModifiers()))
                callKind = 2;
            else
                callKind = 1;
        switch (callKind)
        {
        case 0:
            XSLExtFunctions.callConstructor(constructor, fastvector, oxmlsequence);
            break;

        case 1:
            XSLExtFunctions.callMethod(method, fastvector, oxmlsequence);
            break;

        case 2:
            XSLExtFunctions.callStaticMethod(method, fastvector, oxmlsequence);
            break;
        }
    }

    /**
     * Left null for the bare Oracle Java namespace, since parse assigns it only in the other two
     * cases.
     */
    String classname;
    String fnname;
    FastVector exprVector;
    private boolean oraExtNS;
    OXMLFunction func;
    /**
     * Maps a thread to the Method or Constructor it resolved for this expression.
     */
    private Hashtable methodHash;
    /**
     * Values of callKind in evaluateMethod, which uses the literals 0, 1 and 2 directly.
     */
    static final int CONSTRUCTOR = 0;
    static final int INST_METHOD = 1;
    static final int STATIC_METHOD = 2;
    /**
     * Entry limit that evaluateMethod checks with the literal 64.
     */
    static final int CACHE_SIZE = 64;
}
