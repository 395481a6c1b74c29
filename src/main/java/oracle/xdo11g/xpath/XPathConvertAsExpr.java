/*
 * Wraps another expression and checks that its result matches a target sequence type, converting
 * items where allowed. evaluate runs the wrapped expression, then works on the sequence left on
 * top of the context stack, so the converted sequence stays in place as this expression's result.
 * Non-atomic targets are only type-checked. Atomic targets are first atomized, then each item may
 * be cast, and error 23006 is raised when the final sequence still does not match.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathConvertAsExpr extends XSLExprBase
{

    XPathConvertAsExpr(XSLExprBase xslexprbase, oracle.xdo11g.xqxp.datamodel.OXMLSequenceType oxmlsequencetype)
    {
        leftExpr = xslexprbase;
        eType = oxmlsequencetype;
        atomic = eType.isOfType(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE);
        // True unless eType is one of the three generic any-atomic types, compared by reference;
        // only then are per-item casts attempted.
        notgeneric = eType != oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE && eType != oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.ANYATOMIC_ONE && eType != oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;
        numeric = eType.isOfType(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.NUMERIC_ZERO_OR_ONE) || eType.isOfType(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.NUMERIC_ZERO_OR_MORE) || eType.isOfType(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.NUMERIC_ONE);
        dbl = eType.isOfTypeIgnoreOccurence(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.TDOUBLE);
        flt = eType.isOfTypeIgnoreOccurence(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.TFLOAT);
        str = eType.isOfTypeIgnoreOccurence(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.TSTRING);
    }

    public void evaluate(XSLTContext xsltcontext)
            throws XSLException, XQException
    {
        leftExpr.evaluate(xsltcontext);
        XPathSequence xpathsequence = (XPathSequence)xsltcontext.peekExprValue();
        if (!atomic)
        {
            // Non-atomic target types get no conversion, only the match check.
            if (!xpathsequence.isOfType(eType))
                throw new XPathException(23006);
        } else
        {
            // Atomizing first turns nodes into atomic values, so the casts below see typed items.
            xpathsequence.atomizeInPlace();
            if (notgeneric)
                while (xpathsequence.next()) 
                {
                    OXMLItem oxmlitem = xpathsequence.getItem();
                    // Untyped items are cast to double for a numeric target and straight to eType
                    // for any other target.
                    if (oxmlitem.matchesType(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.TUNTYPED))
                        if (numeric)
                            oxmlitem.convert(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.TDOUBLE);
                        else
                            oxmlitem.convert(eType);
                    if (numeric)
                    {
                        int primitiveType = oxmlitem.getPrimitiveType();
                        // For a double target, items of primitive types 3, 5 and 22 are promoted
                        // to double; for a float target only type 5 is promoted to float; other
                        // items are left for the final check.
                        if (dbl)
                        {
                            if (primitiveType == 3)
                                oxmlitem.convert(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.TDOUBLE);
                            else
                            if (primitiveType == 5)
                                oxmlitem.convert(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.TDOUBLE);
                            else
                            if (primitiveType == 22)
                                oxmlitem.convert(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.TDOUBLE);
                        } else
                        if (flt && primitiveType == 5)
                            oxmlitem.convert(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.TFLOAT);
                    }
                    // anyURI values satisfy a string target by being converted to string.
                    if (str && oxmlitem.matchesType(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.TANYURI))
                        oxmlitem.convert(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.TSTRING);
                }
            if (!xpathsequence.isOfType(eType))
                throw new XPathException(23006);
            // The loop above moved the sequence's cursor to its end, so it is restarted for
            // whoever reads the result next.
            XPathSequence.restart(xpathsequence);
        }
    }

    boolean checkPosLastFN()
    {
        return leftExpr.checkPosLastFN();
    }

    String getNormalizedExpr()
    {
        return "";
    }

    boolean canCacheExpr()
    {
        return leftExpr.canCacheExpr();
    }

    void cacheSubExpr()
    {
        // Only the wrapped expression is replaced by its cached form; this wrapper stays as it is.
        if (leftExpr.canCacheExpr())
            leftExpr = leftExpr.createCachedExpr();
    }

    /**
     * Target type and the flags derived from it once in the constructor, so evaluate only tests
     * booleans per item.
     */
    OXMLSequenceType eType;
    boolean notgeneric;
    boolean atomic;
    boolean numeric;
    boolean flt;
    boolean dbl;
    boolean str;
}
