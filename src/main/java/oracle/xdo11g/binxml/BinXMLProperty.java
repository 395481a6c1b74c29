/*
 * Ties one schema component (element, attribute, complex type or simple type) to its binary-XML
 * identity: XSD node, type node, qualified name, type and property ids, and encoding type id.
 * Child properties are kept in a Vector at position kid number minus one. A separate map from
 * child property to kid number is searched by getKidNum, with a fallback through the child's type
 * annotation. Setting the XSD node caches its enumeration values, which getEnumID and getEnum
 * address by list position.
 */
package oracle.xdo11g.binxml;

import java.util.HashMap;
import java.util.Vector;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.schema.XSDAnnotation;
import oracle.xdo11g.parser.schema.XSDAny;
import oracle.xdo11g.parser.schema.XSDAttribute;
import oracle.xdo11g.parser.schema.XSDComplexType;
import oracle.xdo11g.parser.schema.XSDConstantValues;
import oracle.xdo11g.parser.schema.XSDDataValue;
import oracle.xdo11g.parser.schema.XSDElement;
import oracle.xdo11g.parser.schema.XSDNode;
import oracle.xdo11g.parser.schema.XSDSimpleType;

/**
 * BinXMLProperty is the structural description that tie together
 * XSD types with Binary XML. Essentially, a segment of complex type
 * has a list of elements, attributes and simple types.
 */
 
public class BinXMLProperty implements XSDConstantValues
{
  /**
   * Holds the last kid number passed to setKidNum for any child, or -1 before the first call.
   * getKidNum(prop) also returns it for a null argument or an absent map.
   */
  short kidnum = -1;
  HashMap kidnummap;
  Vector kids;
  boolean sequential = true; 
  /**
   * -1 for both ids means not yet assigned.
   */
  int typeId = -1;
  int propId = -1;
  XSDNode xnode;
  XSDNode typenode;
  QName qname;
  int csxencodingtypeid;
  int xtypecode;
  short maxkidnum = 0;  
  Vector enums; /* can be null */
  BinXMLSchema bxschema;
  
/* csx property flag defs */
  static final int BIN_XML_PROPERTY_ELEMENT = 1;
  /**
   * The kind tests compare xtypecode for equality rather than masking bits, so a code combining
   * two of these flags matches none of them.
   */
  static final int BIN_XML_PROPERTY_ATTRIBUTE = 2;
  static final int BIN_XML_PROPERTY_COMPLEX_TYPE = 4;
  static final int BIN_XML_PROPERTY_SIMPLE_TYPE = 8;
  
  BinXMLProperty()
  {
  }
  
  Vector getKidProperties ()
  {
    return kids;
  }
  
  void setKidProperties (Vector kids)
  {
    this.kids = kids;
  }
  
  /**
   * Kid numbers are 1-based. Insertion at kidnum-1 shifts later entries right: kids [a,b] with
   * addKid(c,2) become [a,c,b]. A kidnum beyond size+1 or below 1 makes Vector.add throw. The
   * contains check compares with equals, so re-adding the same child is ignored.
   */
  void addKid (BinXMLProperty kid, short kidnum)
  {
    if (kids == null)
      kids = new Vector ();
      
    if (kids.contains(kid))
      return;
    kids.add (kidnum - 1, kid);
    kids.set (kidnum - 1, kid);
  }
  
  /**
   * Besides recording the child's number, this overwrites the single kidnum field. The map is
   * created on first use with an initial capacity of 5.
   */
  void setKidNum (BinXMLProperty kid, short kidnum)
  {
    this.kidnum = kidnum;
    if (kidnummap == null)
      kidnummap = new HashMap (5);
    kidnummap.put (kid, Short.valueOf (kidnum));
  }
  
  void setKidNumMap(HashMap kidnummap)
  {
    this.kidnummap = kidnummap;
  }
  
  HashMap getKidNumMap()
  {
    return kidnummap;
  }
  
  void setBinXMLSchema (BinXMLSchema appschema)
  {
    this.bxschema = appschema;
  }
  
  BinXMLSchema getBinXMLSchema ()
  {
    return this.bxschema;
  }
  
  void setXSDTypeCode(int xtypecode)
  {
    this.xtypecode = xtypecode;
  }
  
  public boolean isSequential()
  {
    return this.sequential;
  }
  
  void setIsSequential (boolean val)
  {
    this.sequential = val; 
  }
  
  public int getTypeId()
  {
    return this.typeId;
  }
  
  void setTypeId (int typeId)
  {
    this.typeId = typeId;
  }
  
  void setCSXEncodingType (int csxid)
  {
    this.csxencodingtypeid = csxid;
  }
  
  public int getCSXEncodingType ()
  {
    return this.csxencodingtypeid;
  }
  
  void setTypeNode (XSDNode typenode)
  {
    this.typenode = typenode;
  }
  
  XSDNode getTypeNode ()
  {
    return this.typenode;
  }
  
  
  public QName getQName ()
  {
    return this.qname;
  }
  
  void setQName (QName qname)
  {
    this.qname = qname;
  }
  
  void setPropId (int propId)
  {
    this.propId = propId;
  }
  
  public int getPropId()
  {
    return this.propId;
  }
  
  boolean isSubstitutionGroupMember()
  {
    if (this.xnode instanceof XSDElement)
    {
      // Only elements qualify. The test looks for an unqualified substitutionGroup attribute on
      // the schema DOM node.
      if (this.xnode.getDomNode().getAttributeNodeNS ("", "substitutionGroup") != null)
        return true;
    }
    return false;
  }
  
  boolean isAnyAttr()
  {
    // Needs a non-null qname. It matches only the local name anyAttribute in the XML Schema
    // namespace.
    if (qname.getLocalPart().equals ("anyAttribute") &&
        qname.getNamespaceURI().equals ("http://www.w3.org/2001/XMLSchema"))
    {
      return true;
    }
    return false;
  }
  
  boolean isAnyElement()
  {
    return (xnode instanceof XSDAny);
  }
  
  boolean isAttribute()
  {
    if (xtypecode == BIN_XML_PROPERTY_ATTRIBUTE)
      return true;
    return false;
  }
  
  boolean isElement()
  {
    if (xtypecode == BIN_XML_PROPERTY_ELEMENT)
      return true;
    return false;
  }
  
  boolean isSimpleType()
  {
    if (xtypecode == BIN_XML_PROPERTY_SIMPLE_TYPE)
      return true;
    return false;
  }
  
  boolean isComplexType()
  {
    if (xtypecode == BIN_XML_PROPERTY_COMPLEX_TYPE)
      return true;
    return false;
  }
  
  XSDNode getXSDNode()
  {
    return xnode;
  }
  
  /**
   * The node must be non-null, because the enumeration list is rebuilt from its node type on every
   * call.
   */
  void setXSDNode (XSDNode xnode)
  {
    this.xnode = xnode;
    this.enums = generateEnumerationVector();
  }
    
  /**
   * Matches by reference identity, not equals, and returns the first matching position or -1.
   */
  int getEnumID (XSDDataValue dv)
  {
    if (enums == null)
      return -1;
    for (int i = 0; i < enums.size(); i++)
    {
      if ((XSDDataValue)enums.get(i) == dv)
        return i;
    }
    return -1;
  }
  
  /**
    * returns -1 if can't find enum
    */
  int getEnumID (String lexValue)
  {
    if (enums == null)
      return -1;
    for (int i = 0; i < enums.size(); i++)
    {
      if (((String)enums.get(i)).equals(lexValue))
        return i;
    }
    return -1;
  }
  
  String getEnum(int num)
  {
    // A missing list or an index at or past the end yields an empty string rather than an
    // exception.
    if (enums == null || num >= enums.size())
      return "";
    return (String)enums.get (num);
  }
  
  
  short getKidNum()
  {
    return kidnum;
  }
  
  /**
   * Lookup order: a null argument or no map gives kidnum, and a direct map hit gives its number.
   * Otherwise the child's type node annotation object is used as the key, and -1 is returned if
   * that fails too. For example, a child missing from the map whose type annotation holds a
   * property mapped to 3 yields 3.
   */
  public short getKidNum (BinXMLProperty kidprop)
  {
    if (kidprop == null)
      return kidnum;
    if (kidnummap == null)
      return kidnum;
    Short ikidnum = (Short)kidnummap.get(kidprop);
    if (ikidnum == null)
    {
      XSDNode t = kidprop.getTypeNode();
      if (t != null)
      {
        XSDAnnotation annotation = t.getAnnotation();
        if (annotation != null)
        {
          kidprop = (BinXMLProperty)annotation.getObject();
          Short akidnum = (Short)kidnummap.get(kidprop);
          return (akidnum == null) ? (short)-1 : akidnum.shortValue();
        }
        else
        {
          return -1;
        }
      }
      else
      {
        return -1;
      }
    }
    else
    {
      return ikidnum.shortValue();
    }
  }
  
  short getMaxKidNum()
  {
    // The count comes from the size of the kids Vector, not from the maxkidnum field.
    if (kids != null)
      return (short)kids.size();
    else
      return 0;
  }
  
  private Vector generateEnumerationVector()
  {
    Vector tvect = null;
    // Node types 1 to 4 are handled as complex type, simple type, element and attribute; any other
    // type leaves the result null. A complex type contributes enumerations only when it has simple
    // content. An attribute's type is cast to XSDSimpleType.
    switch (this.xnode.getNodeType())
    {
      case 1 : // complex type
        XSDComplexType type = (XSDComplexType)this.xnode;
        if (type.isSimpleContent())
          tvect = type.getSimpleType().getEnumeration();
        break;
      case 2 : // simple type
        tvect = ((XSDSimpleType)(this.xnode)).getEnumeration();
        break;
      case 3 : // element
        tvect = ((XSDElement)(this.xnode)).getEnumeratedValues();
        break;
      case 4 : // attribute
        XSDSimpleType simpleType = (XSDSimpleType)((XSDAttribute)this.xnode).getType();
        tvect = simpleType.getEnumeration();
        break;
    } 
    return tvect;
  }
}
