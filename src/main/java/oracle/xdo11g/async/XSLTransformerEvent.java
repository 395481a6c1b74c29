/*
 * Carries the id of the transformer that fired it, not which event occurred.
 */
package oracle.xdo11g.async;

import java.util.EventObject;

public class XSLTransformerEvent extends EventObject
{
  protected int id;

  public XSLTransformerEvent(Object source, int id)
  {
    super(source);
    this.id = id;
  }

  public int getID()
  {
    return id;
  }
}
