/*
 * Event codes that run() passes to fireXSLTransformerEvent: 0 started, 1 over, 2 error.
 */
package oracle.xdo11g.async;

interface XSLTransformerConstants
{
  public static final int XSL_GEN_STARTED = 0;

  public static final int XSL_GEN_ENDED = 1;

  public static final int XSL_GEN_ERROR = 2;
}
