/*
 * SAX Attributes with per-index lookup of a type QName and a primitive type id.
 */
package oracle.xdo11g.parser.v2;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public interface TypedAttributes extends Attributes
{
  public QName getTypeName (int index);
  public int getPrimitiveTypeId(int index);
}
