/*
 * Wraps an expression so that its value is coerced or checked. One constructor turns on
 * conversion, either to string or to number. The other records an expected sequence type to check
 * against, or to atomize for ANYATOMIC_ZERO_OR_ONE. evaluate runs the wrapped expression and keeps
 * only the first item of the value on top of the stack. It then converts or checks that value in
 * place.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

// XPath-1.0 compatibility
class XPathCompatibiltyExpr extends XSLExprBase {
    boolean conversion = false, numberConv = false, atomize = false;
    OXMLSequenceType eType;

    XPathCompatibiltyExpr(XSLExprBase lexpr, boolean conv, boolean numconv) {
        leftExpr = lexpr;
        conversion = conv;
        numberConv = numconv;
    }

    XPathCompatibiltyExpr(XSLExprBase lexpr, OXMLSequenceType etype) {
        leftExpr = lexpr;
        eType = etype;
        conversion = false;
        numberConv = false;
        // This is an identity comparison, so only that exact type constant turns on atomizing.
        if(eType == OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE)
            atomize = true;                  
    }
    
    public void evaluate(XSLTContext ctx) throws XSLException, XQException {
   leftExpr.evaluate(ctx);
    
        XPathItem leftValue = ((XPathSequence)ctx.peekExprValue()).retainFirstItem();

        // without conversion the value is only atomized or checked
        // against the expected type.
        if(conversion) {
            // An empty value gets a new item, NaN as a double for number conversion or an empty
            // string otherwise, so later steps always see one item.
            if(leftValue == null) {
                leftValue = (XPathItem)ctx.createItem();
                if(numberConv)
                    leftValue.setDouble(OXMLSequenceType.TDOUBLE, Double.NaN);
                else
                    leftValue.setString(OXMLSequenceType.TSTRING, "");
                ((XPathSequence)ctx.peekExprValue()).appendItem(leftValue);
            }
            // For number conversion a node is first replaced by its lexical string and then
            // converted, so a node with text "12" yields 12; an atomic value skips the string
            // step.
            if(!numberConv || leftValue.isNode())
                leftValue.setString(OXMLSequenceType.TSTRING, leftValue.getLexicalValue());
            if(numberConv) 
                leftValue.convert2Double();
        } else {
            XPathSequence arg1 = (XPathSequence)ctx.peekExprValue();

            if(atomize)
                arg1.atomizeInPlace();
            else // raise error for the function type mismatch.
                if(!arg1.isOfType(eType))
                    throw new XPathException(23006);
        }
    }

    boolean checkPosLastFN() 
    {
        return leftExpr.checkPosLastFN();
    }

    String getNormalizedExpr() 
    {
        // The normalized form is the empty string for any operand.
        return "";
    }

    boolean canCacheExpr() { 
        return leftExpr.canCacheExpr();
    }
    
    void cacheSubExpr() 
    {
        if(leftExpr.canCacheExpr())
            leftExpr = leftExpr.createCachedExpr();
    }

}
