/*
 * Parses an optional cast-as suffix after a comparison expression and, at run time, converts the
 * operand's atomized value to the named type. parse either returns the comparison expression
 * unchanged or wraps it in an XPathCastExpr. The wrapper holds the target type and whether an
 * empty operand is allowed. evaluate runs the operand, then converts the first item of the value
 * on top of the context stack in place.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.util.QxName;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class XPathCastExpr extends XSLExprBase {
    private OXMLSequenceType stype;
    private boolean optional = false;

    static XSLExprBase parse(XSLParseString parent) throws XSLException, XQException {
        XSLExprBase returnObj = ComparisonExpr.parse(parent);
    
        if(parent.peekToken(21)) {
            // After token 21, the next token must be of kind 114 with item type 711; otherwise
            // error 1013 is raised.
            if(!parent.peekToken(114) || 
               parent.getItemType() != 711 )
                throw new XPathException(1013, "cast as");

          XPathCastExpr retObj = new XPathCastExpr();         
          retObj.leftExpr = returnObj;
          retObj.stype = OXMLSequenceType.createValueType(new QxName(parent.getNamespace(), parent.getLocalName()), 1);
          
          // check that type is supported
          try { retObj.stype.getDataType(); }
          catch(XQException e) { 
            throw new XPathException(1013, "cast as"); 
          }
      
          retObj.optional = false;
          // Only occurrence indicator 722 is accepted after the type, and it marks the cast
          // optional. Any other indicator is an error, and no indicator leaves the cast required.
          if(parent.peekToken(115)) {
                if(parent.getOccurIndicator() != 722) 
                    throw new XPathException(1013, "cast as");
                else retObj.optional = true;
            }
             returnObj = retObj;
        }
        // The flags are set on whichever object is returned, including an unwrapped comparison
        // expression.
        returnObj.setCompatibilityFlags(parent.getXSLTVersion(), parent.isBackwardCompatibilityMode(),
                parent.isForwardCompatibilityMode());
        return returnObj;
    }

    void cacheSubExpr() throws XQException
    {
        if(leftExpr.canCacheExpr())
            leftExpr = leftExpr.createCachedExpr();
    }

    boolean canCacheExpr()
    { 
        return leftExpr.canCacheExpr();
    }

    String getNormalizedExpr() throws XQException
    {
        StringBuffer buf = new StringBuffer();
        // append(int) writes "21" as text, followed by the namespace, ":", the type name and the
        // operand's form. For example, type "int" in namespace N over operand "x" gives
        // "21N:intx".
        buf.append(21);
        buf.append(stype.getDataType().getTargetNS());
        buf.append(":");
        buf.append(stype.getDataType().getName());
        buf.append(leftExpr.getNormalizedExpr());
        return buf.toString();
    }

    boolean checkPosLastFN()
    {
        return leftExpr.checkPosLastFN();
    }
  
    public void evaluate(XSLTContext ctx) throws XSLException, XQException {
        ctx.setCompatibilityFlags(getXSLTVersion(), isBackwardCompatibilityMode(), isForwardCompatibilityMode());
        leftExpr.evaluate(ctx);
        OXMLSequence rightValue= ctx.peekExprValue();

        // when the LHS expr is the empty sequence, the result 
        // of a cast will be the empty sequence too.
        if(rightValue.getItemOccurrence() == 0 && optional) {
            // The fresh empty sequence is pushed above the empty operand value.
            ctx.pushExprValue();
        } else {	
            rightValue.atomizeInPlace();

            // atomized sequence of more number of items, raise type error.
            if(rightValue.getItemOccurrence()  == 2)
                throw new XPathException(1019, "singleton", "sequence");

            // Only the first item is converted, in place, and restart rewinds the sequence so
            // consumers read it from the start. An empty operand that is not optional is left as
            // an empty value with nothing converted.
            if(rightValue.next() == true) {
                rightValue.getItem().convert(stype);
                XPathSequence.restart(rightValue);
            }
        }    
    }
}
