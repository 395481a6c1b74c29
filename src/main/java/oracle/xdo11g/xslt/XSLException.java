/*
 * Exception type for this XSLT package, extending the parser's exception class; each constructor
 * passes its arguments unchanged to the matching superclass constructor.
 */
package oracle.xdo11g.xslt;

import oracle.xdo11g.util.XMLError;

public class XSLException extends oracle.xdo11g.parser.v2.XSLException {

  public XSLException(String msg) {
    super(msg);
  }

  public XSLException(XMLError err, int num) {
    super(err, num);
  }

  XSLException(XMLError err, int num, Exception e) {
    super(err, num, e);
  }

  XSLException(XMLError err, Exception e) {
    super(err, e);
  }
}
