package oracle.xdo11g.xqxp.datamodel;

import oracle.xdo11g.parser.schema.XMLSchema;
import oracle.xdo11g.parser.schema.XSDException;
import oracle.xdo11g.parser.schema.XSDNode;
import oracle.xdo11g.parser.schema.XSDSimpleType;

/**
 *  This class represents the type defined in schema by 
 *  xs:simpleType, for example, xs:string, xs:date
 */
class OXMLBuiltInType extends OXMLSequenceType {
  /**
   * Construct an empty instance
   */
  OXMLBuiltInType() {
  }

  /**
   * Construct instance from sequence type
   * 
   * @param type Schema type
   * @param occur Occurrence
   */
  OXMLBuiltInType(int type, int occur) {
    // The type numbers are codes for the primitive types; the special cases are handled before the
    // generic lookup.
    switch (type) {

    // untypedAtomic
    case 0:
      typeNode = XSDSimpleType.untypedAtomic;
      break;

    // yearMonthDuration
    case 20:
      typeNode = XSDSimpleType.yearMonthDuration;
      break;

    // dayTimeDuration
    case 21:
      typeNode = XSDSimpleType.dayTimeDuration;
      break;
      
    // integer
    case 22:
      try {
        // If the lookup throws, typeNode stays null, and setType then works on a null node.
        typeNode = (XSDNode) 
          XSDSimpleType.getBuiltInDatatypes().get("integer");
      } catch (XSDException e) {
        // TODO: handel this exception
      }
      break;
      
    default:
      typeNode = XSDSimpleType.getPrimitiveType(type);
    }

    setType();
    setValueFlag();
    // occur is used as an index into Occurs, so it must be within that array's bounds.
    this.occur = Occurs[occur];
  }

  /**
   * Get XSD simple type node for primitive type
   * @return Simple type node
   */
  public final XSDSimpleType getDataType() {
    return (XSDSimpleType) typeNode;
  }
  
  /**
   *  Get Built-in schematype 
   *  @param xs Schema
   *  @return Built-in schema type
   */
  protected final XSDNode getType(XMLSchema xs) {          
    // The schema argument is ignored because built-in types need no schema lookup.
    return typeNode;
  }
}
