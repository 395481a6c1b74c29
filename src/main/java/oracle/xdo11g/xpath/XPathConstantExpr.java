/*
 * Builds and evaluates a constant XPath expression: a string or numeric literal, or a call to
 * true() or false(). parse reads the literal from the XSLParseString and stores its typed value in
 * priExprValue. It also keeps a quoted text form in normalizedStr and copies the parser's version
 * and compatibility flags onto the expression. evaluate later pushes the stored value onto the
 * context's expression-value stack, or an empty sequence once setEmptySequence has been called.
 * The value never depends on the context, so the expression reports itself as cacheable and serves
 * as its own cached form.
 */
package oracle.xdo11g.xpath;

import java.math.BigDecimal;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathConstantExpr extends XSLExprBase
{

    static XSLExprBase parse(XSLParseString xslParseString)
            throws XSLException, XQException
    {
        XPathConstantExpr xpathconstantexpr = null;
        int token;
        // Token 109 starts a literal; the literal type then picks how the text is converted and
        // which expression type bit is set.
        if ((token = xslParseString.peekToken()) == 109)
        {
            xpathconstantexpr = new XPathConstantExpr();
            xslParseString.nextToken();
            int literalType = xslParseString.getLiteralType();
            if (literalType == 303)
            {
                xpathconstantexpr.setExprType(2);
                // The value is stored before the quotes are added in the next steps, so
                // priExprValue holds the bare text while normalizedStr holds it quoted, e.g. abc
                // is stored as abc and normalized as "abc".
                xpathconstantexpr.normalizedStr = xslParseString.getLiteralValue();
                xpathconstantexpr.priExprValue.setString(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.
                        TSTRING, xpathconstantexpr.normalizedStr);
                xpathconstantexpr.normalizedStr = "\"" + xpathconstantexpr.normalizedStr + "\"";
            }
            else
            if (literalType == 302)
            {
                String literalValue = xslParseString.getLiteralValue();
                xpathconstantexpr.setExprType(32);
                // When the parser is XPath 2.0 compatible this literal keeps exact decimal
                // precision as a BigDecimal; otherwise it becomes a double.
                if (XSLExpr.isXPath20Compatible(xslParseString))
                {
                    BigDecimal bigdecimal = new BigDecimal(literalValue);
                    xpathconstantexpr.priExprValue.setDecimal(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.
                            TDECIMAL, bigdecimal);
                } else
                {
                    double number = Double.parseDouble(literalValue);
                    xpathconstantexpr.priExprValue.setDouble(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.
                            TDOUBLE, number);
                }
                xpathconstantexpr.normalizedStr = "\"" + literalValue + "\"";
            }
            else
            if (literalType == 301)
            {
                String literalValue = xslParseString.getLiteralValue();
                xpathconstantexpr.setExprType(16);
                double number = Double.parseDouble(literalValue);
                xpathconstantexpr.priExprValue.setDouble(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.
                        TDOUBLE, number);
                xpathconstantexpr.normalizedStr = "\"" + literalValue + "\"";
            }
            else
            if (literalType == 300)
            {
                String literalValue = xslParseString.getLiteralValue();
                xpathconstantexpr.setExprType(0x100000);
                // In XPath 2.0 mode the text is parsed as a double, then kept as an int when it
                // fits the int range and as a BigDecimal otherwise, both tagged TINTEGER; for
                // example 42 is stored as int 42, while 3000000000 exceeds 2147483647 and is
                // stored as a decimal.
                if (XSLExpr.isXPath20Compatible(xslParseString))
                {
                    double number = Double.parseDouble(literalValue);
                    if (number >= -2147483648D && number <= 2147483647D)
                        xpathconstantexpr.priExprValue.setInt(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.
                                TINTEGER, (int)number);
                    else
                        xpathconstantexpr.priExprValue.setDecimal(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.
                                TINTEGER, new BigDecimal(number));
                } else
                {
                    double number = Double.parseDouble(literalValue);
                    xpathconstantexpr.priExprValue.setDouble(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.
                            TDOUBLE, number);
                }
                xpathconstantexpr.normalizedStr = "\"" + literalValue + "\"";
            }
        } else
        if (token == 113)
        {
            String localName = xslParseString.getLocalName();
            // Only the names true and false with function type 600 are folded into constants here.
            if (xslParseString.getFunctionType() == 600 && (localName.equals("true") || localName.equals("false")))
            {
                // The name token is consumed here; the following nextToken must then be token 26,
                // otherwise error 1019 reports the expected ")" against the current token.
                xslParseString.nextToken();
                xpathconstantexpr = new XPathConstantExpr();
                ((XPathItem)xpathconstantexpr.priExprValue).setCompatibilityFlags(xslParseString.
                        getXSLTVersion(), xslParseString.isBackwardCompatibilityMode(), xslParseString.isForwardCompatibilityMode());
                int functionIndex = xslParseString.lookUp(localName, XSLParseString.functionnames);
                // The normalized form is the index lookUp finds for the name in functionnames,
                // followed by "()".
                xpathconstantexpr.normalizedStr = functionIndex + "()";
                xpathconstantexpr.priExprValue.setBoolean(oracle.xdo11g.xqxp.datamodel.OXMLSequenceType.
                        TBOOLEAN, localName.equals("true"));
                if ((token = xslParseString.nextToken()) != 26)
                    throw new XPathException(1019, ")", xslParseString.getCurrentToken());
            }
        }
        // The flags copied here are handed back to the context by evaluate before the value is
        // pushed.
        xpathconstantexpr.setCompatibilityFlags(xslParseString.getXSLTVersion(), xslParseString.isBackwardCompatibilityMode(), xslParseString.isForwardCompatibilityMode());
        return xpathconstantexpr;
    }

    XPathConstantExpr()
    {
        priExprValue = new XPathItem();
        normalizedStr = null;
        emptySeq = false;
    }

    /**
     * A constant needs no separate cached copy, so the expression itself is returned.
     */
    XSLExprBase createCachedExpr()
    {
        return this;
    }

    void cacheSubExpr()
    {
    }

    boolean canCacheExpr()
    {
        return true;
    }

    public boolean isRelIndependent()
    {
        return true;
    }

    String getNormalizedExpr()
    {
        return normalizedStr;
    }

    void setEmptySequence()
    {
        emptySeq = true;
    }

    /**
     * Either branch leaves exactly one new sequence on the context stack for the caller to
     * consume.
     */
    public void evaluate(XSLTContext xsltcontext)
            throws XSLException, XQException
    {
        xsltcontext.setCompatibilityFlags(getXSLTVersion(), isBackwardCompatibilityMode(), isForwardCompatibilityMode());
        if (emptySeq)
        {
            OXMLSequence result = xsltcontext.pushExprValue();
            result.reset();
        } else
        {
            // The pushed sequence gets an item allocated from the context and filled by copyItem,
            // rather than priExprValue itself.
            XPathItem xpathitem = xsltcontext.allocItem();
            xpathitem.copyItem(priExprValue);
            OXMLSequence result = xsltcontext.pushExprValue();
            result.appendItem(xpathitem);
        }
    }

    /**
     * The mask 0x100038 contains the bits 0x100000, 0x20 and 0x10 that parse sets for numeric
     * literals and not the bit 2 set for strings; when the test passes the number is cast to int,
     * so 2.7 becomes 2, and otherwise 0 is returned.
     */
    int getPositionValue()
    {
        if (super.isExprType(0x100038))
            return (int)XPathItem.getNumberValue(priExprValue);
        else
            return 0;
    }

    boolean checkPosLastFN()
    {
        return false;
    }

    oracle.xdo11g.xqxp.datamodel.OXMLItem getValue()
    {
        return priExprValue;
    }

    /**
     * Typed value of the constant, set in parse and read by evaluate, getPositionValue and
     * getValue.
     */
    OXMLItem priExprValue;
    /**
     * Text form returned by getNormalizedExpr, with literals wrapped in double quotes.
     */
    String normalizedStr;
    /**
     * When true, evaluate pushes an empty sequence instead of priExprValue.
     */
    boolean emptySeq;
}
