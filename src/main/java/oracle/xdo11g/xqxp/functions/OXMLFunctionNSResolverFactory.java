/*
 * Supplies the resolver used to find function libraries by namespace.
 */
package oracle.xdo11g.xqxp.functions;

public interface OXMLFunctionNSResolverFactory {
  public OXMLFunctionNSResolver getResolver();
}
