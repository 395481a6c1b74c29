/*
 * Stores the attributes of one element in parallel arrays indexed by attribute position, and
 * serves both the SAX1 AttributeList interface and namespace and type queries. addAttr appends at
 * count and doubles every array when they are full; reset only zeroes the count, so the arrays are
 * reused; copy fills this list from another. Index getters given an out-of-range position return
 * an empty string rather than throwing, except getValue, which returns null, and isSpecified,
 * which returns false. Name lookups scan linearly and return -1 when nothing matches.
 */
package oracle.xdo11g.parser.v2;

import javax.xml.namespace.QName;

import oracle.xdo11g.util.QxName;

import org.xml.sax.AttributeList;

public class SAXAttrList implements AttributeList, 
                                    TypedAttributes
{
  /**
   * Number of attributes in use. Entries at or beyond this position are stale and are ignored by
   * the range-checked getters.
   */
  int count;
  /**
   * Capacity shared by all nine arrays. addAttr doubles it and copy can raise it, so every array
   * keeps exactly this length.
   */
  int size;
  String prefix [];
  String name [];
  String qname [];
  String namespace [];
  boolean specified [];
  String values [];
  int []  attrType;
  QxName[] typename;
  /**
   * Filled only by setTypeInfo; addAttr does not write it.
   */
  int []typeid;
    
  public SAXAttrList(int size)
  {
    this.attrType = new int [size];
    this.specified = new boolean[size];
    this.values = new String [size];
    this.prefix = new String [size];
    this.name = new String [size];
    this.qname = new String [size];
    this.namespace  = new String [size];
    this.typename = new QxName[size];
    this.typeid = new int[size];
    this.size = size;
    this.count = 0;
  }
    
  public void reset()
  {
    count = 0;
  }
  
  public void addAttr (String prefix, String name, String qname,
                       String value,  boolean specified, int type)
  {
    // Passes an empty namespace, so getExpandedName returns just the local name for such
    // attributes.
    addAttr (prefix, name, qname, value, specified, type, "");
  }

  public void addAttr (String prefix, String name, String qname,
                String value,  boolean specified, int type, String namespace)
  {
    // Growth doubles the capacity. For example, a list built with size 4 grows to 8 when the fifth
    // attribute arrives, and to 16 at the seventeenth.
    if (count >= size)
      {
        String oprefix [] = this.prefix;
        String oname [] = this.name;
        String oqname [] = this.qname;
        String onamespace [] = this.namespace;
        String ovalues [] = this.values;
        int  oattrType [] = this.attrType;
        boolean ospecified[] = this.specified;
        QxName [] otypename = this.typename;
        int [] otypeid = this.typeid;

        size *= 2;
        this.prefix = new String [size];
        this.name = new String [size];
        this.qname = new String [size];
        this.namespace = new String [size];
        this.values  = new String [size];
        this.attrType = new int [size];
        this.specified = new boolean [size];
        this.typename = new QxName[size];
        this.typeid = new int[size];

        // Only the first count entries are copied; the rest of each new array stays null or zero.
        System.arraycopy (oprefix, 0, this.prefix,     0, count);
        System.arraycopy (oname, 0, this.name,     0, count);
        System.arraycopy (oqname, 0, this.qname,     0, count);
        System.arraycopy (onamespace, 0, this.namespace,     0, count);
        System.arraycopy (ovalues, 0, this.values,     0, count);
        System.arraycopy (oattrType,  0, this.attrType,  0, count);
        System.arraycopy (ospecified, 0, this.specified, 0, count);
        System.arraycopy(otypename, 0, this.typename, 0, count);
        System.arraycopy(otypeid, 0, this.typeid, 0, count);
      }
    this.prefix[count] = prefix;
    this.name[count]     = name;
    this.qname[count]    = qname;
    this.values[count]    = value;
    this.attrType[count]= type;
    this.specified[count] = specified;
    this.namespace[count] = namespace;
	    
    count ++;
  }

  	
  /**
   * The index is not checked against count, so it must already be below the capacity.
   */
  public void setValue (int i, String newValue)
  {
    values[i] = newValue;
  }


   // Search for our qualified name, return index or -1 if not present
  int indexOf (String name)
  {
    // Compares against the qualified name and returns the first match, so when names repeat the
    // earliest index wins.
    for (int i = 0; i < count; i ++)
      if (name.equals(qname[i]))
	return i;
    return -1;
  }


  //
  // Type information methods.
  //
  public void setTypeInfo (int i, int t, QxName s)
  {
    // Not range-checked against count.
    typename[i] = s;
    typeid[i] = t;

  }


  public QName getTypeName (int i)
  {
    return (QName)typename[i];
  }
    
  public int getPrimitiveTypeId (int i)
  {
    return typeid[i];
  }

  
  //
  // Implementation of AttributeList interface
  //
  public int getLength()
  {
    return count;
  }

  public String getName (int i)
  {
    if (i >= 0 && i < count)
      return qname[i];
    else
      return "";
  }
 
  /////////////////////////////////////////////////////////////////////
  // Additional methods for namespace information
  /////////////////////////////////////////////////////////////////////

  public String getPrefix (int i)
  {
    if (i < 0 || i >= count)
      return "";
    return this.prefix[i];
  }


  public String getQualifiedName (int i)
  {
    if (i < 0 || i >= count)
      return "";
    return this.qname[i];
  }

  public String getNamespace (int i)
  {
    if (i < 0 || i >= count)
      return "";
    return this.namespace[i];
  }

  /**
   * For example, namespace "ns" and local name "x" give "ns:x", while a null or empty namespace
   * gives just "x".
   */
  public String getExpandedName (int i)
  {
    if (i < 0 || i >= count)
      return "";
    String expandedName;
    String namespace = this.namespace[i];
    String name =  this.name[i];

    if(namespace == null || namespace.equals(""))
      expandedName = name;
    else
      expandedName = namespace + ":" + name;
    return expandedName;
  }
 
          
  public String getURI (int i)
  {
    if (i < 0 || i >= count)
      return "";
    return namespace[i];
  }

  public String getLocalName (int i)
  {
    if (i < 0 ||  i >= count)
      return "";
    return name[i];
  }


  public String getQName (int i)
  {
    if (i < 0 || i >= count)
      return "";
    return this.qname[i];
  }
   
  
  public String getType (int i)
  {
    if (i < 0 || i >=  count)
      return "";
    // Maps the numeric type code through AttrDecl's table of type names, so the stored code must
    // be a valid index into that table.
    return AttrDecl.attrDeclTypes[attrType[i]];
  }

  public boolean isSpecified (int i)
  {
    if (i < 0 || i >= count)
      return false;
    return specified[i];
  }
  
  /*
   * Get the value of an attribute given its index.
   *
   * @param i the position of the attribute
   */
  public String getValue(int i)
  {
    if (i >= 0 && i < count)
      return values[i];
    else
      return null;
  }


  /**
   * Both the local name and the namespace must be equal. The first match wins, and -1 means the
   * attribute is absent.
   */
  public int getIndex (String uri, String localPart)
  {
    int i = 0;
    for (; i < count; i ++)
      {
	if (name[i].equals(localPart) &&
	    namespace[i].equals(uri))
	  { return i; }
      }
    return -1;
  }


  public int getIndex (String qname)
  {
    int i = 0;
    for (; i < count; i ++)
      {
	if (this.qname[i].equals(qname))
	  return i;
      }
    return -1;
  }


   public String getType(String uri, String localName)
    {
      // An absent attribute gives index -1, which getType turns into an empty string.
      return getType(getIndex(uri, localName));
    }

  /*
   * Get the type of an attribute given its qualified name.
   *
   * @param qname the attribute qualified name.
   */
  public String getType(String qname)
    {
      return getType(getIndex(qname));
    }


    public String getValue(String uri, String localPart)
    {
      // An absent attribute gives index -1, for which getValue returns null.
      return getValue(getIndex(uri, localPart));
    }

  /*
   * Get the value of an attribute given its qualified name.
   *
   * @param qname the attribute qualified name.
   */
  public String getValue(String qname)
    {
      return getValue(getIndex(qname));
    }


  public void copy (SAXAttrList attrs)
  {
    // Reallocates only when the source has the larger capacity, so this list never shrinks. The
    // fresh arrays start empty, and the next steps copy count entries into them from the source.
    if (this.size < attrs.size)
      {
        size = attrs.size;
        prefix = new String[size];
        name = new String[size];
        qname = new String[size];
        namespace = new String[size];
        values  = new String[size];
        attrType = new int[size];
        specified = new boolean[size];
	typename = new QxName[size];
	typeid = new int[size];
      }
    count = attrs.count;
    System.arraycopy (attrs.prefix,     0, prefix,     0, count);
    System.arraycopy (attrs.name,     0, name,     0, count);
    System.arraycopy (attrs.qname,     0, qname,     0, count);
    System.arraycopy (attrs.namespace,     0, namespace,     0, count);
    System.arraycopy (attrs.values,     0, values,     0, count);
    System.arraycopy (attrs.attrType,  0, attrType,   0, count);
    System.arraycopy (attrs.specified, 0, specified,     0, count);
    System.arraycopy(attrs.typename, 0, typename,     0, count);
    System.arraycopy(attrs.typeid, 0, typeid,     0, count);
  }
}
