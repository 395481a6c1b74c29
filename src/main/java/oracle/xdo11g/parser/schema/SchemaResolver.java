package oracle.xdo11g.parser.schema;

import javax.xml.namespace.QName;

/**
 * Used for resolve a schema url or namespace.
 */
public interface SchemaResolver
{
  /**
   * Resolve a schema using namespace or QName.
   * @param namespace the namespace of the object to be resolved.
   * @param qname the QName of the object to be resolved.
   * @return the resolved schema.
   */
  XMLSchema resolve(String namespace, QName qname);
}
