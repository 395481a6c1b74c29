/*
 * Maps a namespace, within an evaluation context, to the function library serving it.
 */
package oracle.xdo11g.xqxp.functions;

public interface OXMLFunctionNSResolver {
  public OXMLFunctionLibrary getLibrary(OXMLFunctionContext context, String namespace);
}
