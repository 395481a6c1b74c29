/*
 * XSLT error type built on XMLException: each constructor passes its arguments through, and a bare
 * message is sent with null and zero for the parent's other fields.
 */
package oracle.xdo11g.parser.v2;

import oracle.xdo11g.util.XMLException;

public class XSLException extends XMLException
{
  public XSLException(String message)
    {
      super(message, null, null, 0, 0, 1);
    }

  public XSLException(oracle.xdo11g.util.XMLError err, int errCode)
    {
      super(err, errCode);
    }

  public XSLException(oracle.xdo11g.util.XMLError err, int errCode, Exception exp)
    {
      super(err, errCode, exp);
    }

  public XSLException(oracle.xdo11g.util.XMLError err, Exception exp)
    {
      super(err, exp);
    }
}
