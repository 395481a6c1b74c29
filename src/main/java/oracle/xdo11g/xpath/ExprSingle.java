/*
 * Chooses the parser for a single expression from the next token type. In XPath 2.0 mode, tokens
 * 13, 10, 14 or 15, and 26 lead to `ForExpr`, `IfExpr`, `QuantifiedExpr` and an empty-sequence
 * constant respectively. Every other token, and every token outside 2.0 mode, goes to `OrExpr`.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xslt.XSLException;

class ExprSingle implements XSLExprConstants{

    static protected XSLExprBase parse(XSLParseString paramStr)  throws XSLException, XQException{
      XSLExprBase expr = null;
      // The token type is only peeked here. The chosen parser checks the token again itself, as
      // `ForExpr.parse` does with token 13.
      int ttype=paramStr.peekToken();

      boolean isXPath20Compatible = XSLExpr.isXPath20Compatible(paramStr);

      if ((ttype == 13)&&isXPath20Compatible)
        expr = ForExpr.parse(paramStr);
      else if ((ttype == 10)&&isXPath20Compatible)
        expr = IfExpr.parse(paramStr);
      else if ((ttype == 14 || ttype == 15)&&isXPath20Compatible)
        expr = QuantifiedExpr.parse(paramStr);
      else if ((ttype == 26)&&isXPath20Compatible){
        // For token 26 no parser runs. A constant node set to the empty sequence is returned.
        expr = new XPathConstantExpr();
        ((XPathConstantExpr)expr).setEmptySequence();
      }
      else
        expr = OrExpr.parse(paramStr);
      return expr;
    }


}
