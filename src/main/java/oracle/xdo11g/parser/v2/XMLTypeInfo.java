/*
 * Implements DOM TypeInfo for a schema-validated element or attribute. The type name and namespace
 * come from the XSD type found on the given node, or a bare name is stored alone. isDerivedFrom
 * answers from the derivation method that complex and simple types record.
 */
package oracle.xdo11g.parser.v2;

import oracle.xdo11g.parser.schema.XSDAttribute;
import oracle.xdo11g.parser.schema.XSDComplexType;
import oracle.xdo11g.parser.schema.XSDElement;
import oracle.xdo11g.parser.schema.XSDNode;
import oracle.xdo11g.parser.schema.XSDSimpleType;

import org.w3c.dom.TypeInfo;

public class XMLTypeInfo implements TypeInfo
{
    String typeName = null;
  String typeNamespace = null;
  /**
   * Null unless built from an XSDNode; isDerivedFrom then returns false.
   */
  XSDNode nodeType = null;

  XMLTypeInfo()
    {
    }

  XMLTypeInfo(String name)
    {
      typeName = name;
    }

  /**
   * An XSDElement's type is read from the element, and any other node is cast to XSDAttribute.
   * Name and namespace are then taken from that type.
   */
  XMLTypeInfo(XSDNode node)
    {
        if(node instanceof XSDElement)
	{
            nodeType = ((XSDElement)node).getType();
	}
	else
	{
            nodeType = ((XSDAttribute)node).getType();
	}
	typeName = nodeType.getName();
      typeNamespace = nodeType.getTargetNS();
    }
  public String getTypeName()
	{
	  return typeName;
	}
    public String getTypeNamespace()
  {
    return typeNamespace;
  }
    public boolean isDerivedFrom(String ns_uri,
				 String type_name,
				 int derivation_method)
    {
      if(nodeType == null)
        return false;

      // Complex types record extension or restriction. DERIVATION_ANY, being 0, accepts either, so
      // a type derived by extension gives true for both ANY and EXTENSION.
      if(nodeType instanceof XSDComplexType){
        String derivedMethod =
          ((XSDComplexType)nodeType).getDerivedMethod();
        if((derivation_method == DERIVATION_ANY ||
	    derivation_method == DERIVATION_EXTENSION) &&
           derivedMethod.equals("extension"))
          return true;
	if((derivation_method == DERIVATION_ANY ||
	    derivation_method == DERIVATION_RESTRICTION) &&
           derivedMethod.equals("restriction"))
          return true;
      }
      else if(nodeType instanceof XSDSimpleType){
        // Simple types record list, restriction or union, and each is checked the same way.
        String derivedMethod =
          ((XSDSimpleType)nodeType).getDerivedMethod();
	if((derivation_method == DERIVATION_ANY ||
	    derivation_method == DERIVATION_LIST) &&
           derivedMethod.equals("list"))
          return true;
        if((derivation_method == DERIVATION_ANY ||
	    derivation_method == DERIVATION_RESTRICTION) &&
           derivedMethod.equals("restriction"))
          return true;
        if((derivation_method == DERIVATION_ANY ||
	    derivation_method == DERIVATION_UNION) &&
           derivedMethod.equals("union"))
          return true;
      }
      return false;
    }

    // Matches any derivation method
    public static final int DERIVATION_ANY              = 0x00000000;
}
