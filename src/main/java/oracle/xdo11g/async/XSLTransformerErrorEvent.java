/*
 * Carries the exception a failed run threw, with the transformer as source. getMessage returns
 * null when that exception has no message.
 */
package oracle.xdo11g.async;

import java.util.EventObject;

public class XSLTransformerErrorEvent extends EventObject
{
  protected Exception e;

  public XSLTransformerErrorEvent(Object source, Exception exception)
  {
    super(source);
    e = exception;
  }

  public String getMessage()
  {
    return e.getMessage();
  }

  public Exception getException()
  {
    return e;
  }
}
