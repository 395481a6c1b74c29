/*
 * Parses a variable reference into an expression that, when evaluated, pushes a new sequence on
 * the context's value stack and fills it with the variable's value. The index is resolved through
 * the stylesheet at parse time; evaluation tries that index first, falls back to a lookup by name,
 * then applies any predicates.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.util.NSNameImpl;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

public class XPathVarReference extends XSLExprBase {
    private NSName nsname;

    static XSLExprBase parse(XSLParseString expr) throws XSLException {

      // With a stylesheet that is not 2029-compatible, restricted-variable parsing is error 1013;
      // with no stylesheet the check is skipped.
      if (expr.isVarRestricted()
        && expr.xss != null
        && !expr.xss.is2029Compatible()) {
        throw new XPathException(1013, expr.getExprString());
      }

      // Returns null without consuming anything when the next token is not 7.
      if (expr.peekToken() != 7) {
            return null;
        }
        XPathVarReference pvr;
        expr.nextToken();
        // The token after 7 must be a QName (112), else error 1019.
        if (expr.nextToken() != 112) {
            throw new XPathException(1019,
                    "QNAME", expr.getCurrentToken());
        }
        pvr = new XPathVarReference();
        pvr.nsname = new NSNameImpl("", expr.getLocalName(), expr.getNamespace());
        if (expr.xss != null) {
            pvr.varIdx = expr.xss.getVariableIndex(pvr.nsname);
        }
        pvr.setExprType(35651584);
        return pvr;
    }

    void cacheSubExpr() {
    }

    boolean canCacheExpr() {
        return false;
    }

    String getNormalizedExpr() {
        StringBuffer sb = new StringBuffer();
        sb.append(7);
        sb.append(nsname.getNamespace());
        sb.append(":");
        sb.append(nsname.getLocalName());
        return sb.toString();
    }

    public void evaluate(XSLTContext xstc)
        throws XSLException, XQException
    {
        OXMLSequence xsl = xstc.pushExprValue();
        OXMLSequence var = xstc.getVariable(nsname, varIdx);
        if (var == null) {
          // If the name lookup's value is rejected by setObjectValue, error 1031 names the
          // variable.
          if (!((XPathSequence)xsl).setObjectValue(xstc.getVariable(nsname))) {
            throw new XPathException(1031, nsname.getQualifiedName());
          }
        } else {
          ((XPathSequence)var).copyInto((XPathSequence)xsl);
        }

        if (predicates != null) {
            filterPredicates(xstc);
        }
    }

    boolean checkPosLastFN() {
        return false;
    }

    /**
     * Stays -1 unless parse resolves an index through the stylesheet.
     */
    private int varIdx = -1;
}
