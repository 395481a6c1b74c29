/*
 * Called on the worker thread: started first, then error if the run failed, then over, which also
 * follows a caught failure.
 */
package oracle.xdo11g.async;

import java.util.EventListener;

public abstract interface XSLTransformerListener extends EventListener
{
  public abstract void xslTransformerError(XSLTransformerEvent event);

  public abstract void xslTransformerOver(XSLTransformerEvent event);

  public abstract void xslTransformerStarted(XSLTransformerEvent event);
}
