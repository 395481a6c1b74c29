/*
 * Called once per failed run, on the worker thread, before the general error and over events.
 */
package oracle.xdo11g.async;

import java.util.EventListener;

public abstract interface XSLTransformerErrorListener extends EventListener
{
  public abstract void xslTransformerErrorCalled(XSLTransformerErrorEvent event);
}
