package oracle.xdo11g.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Vector;

import oracle.xdo11g.comp.CXMLReader;
import oracle.xdo11g.comp.CXMLStream;
import oracle.xdo11g.comp.CXMLWriter;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

import org.w3c.dom.DOMException;

/**
 * AttrDecl represents an attribute declaration of a DTD. It belongs to the ElementDecl of the
 * element it is declared for.
 */

public class AttrDecl
extends XMLNode implements Serializable, Externalizable
{
  /**
   * Attribute type names indexed by atttype: 0 CDATA, 1 ID, 2 IDREF, 3 IDREFS, 4 ENTITY,
   * 5 ENTITIES, 6 NMTOKEN, 7 NMTOKENS, 8 NOTATION, 9 enumeration (reported as NMTOKEN, as SAX
   * requires for an enumerated attribute).
   */
  static final String[] attrDeclTypes = { "CDATA", "ID", "IDREF", "IDREFS", "ENTITY",
                                          "ENTITIES", "NMTOKEN", "NMTOKENS", "NOTATION",
                                          "NMTOKEN" };

  /**
   * Default kind keywords indexed by attpres: 0 plain default value, 1 #REQUIRED, 2 #IMPLIED,
   * 3 #FIXED.
   */
  static final String[] attrDeclPresence = { null, "#REQUIRED", "#IMPLIED", "#FIXED" };

  /**
   * Data slot of the owning element declaration
   */
  private static final int ADECL_PARENT = 0;

  /**
   * Data slot of the qualified name
   */
  private static final int ADECL_QXNAME = 1;

  /**
   * Data slot of the default value
   */
  private static final int ADECL_DEFAULT = 2;

  /**
   * Data slot of the enumeration values
   */
  private static final int ADECL_ENUM = 3;

  /**
   * Number of data slots
   */
  private static final int ADECL_DATASZ = 4;

  /**
   * attribute type, an index into attrDeclTypes
   */
  int atttype;

  /**
   * default kind, an index into attrDeclPresence
   */
  int attpres;

 /**
  * Constructs an AttrDecl.
  */
  public AttrDecl()
  {
  }

 /**
  * Constructs an AttrDecl owned by the given document.
  * @param doc doc
  */
  AttrDecl(XMLDocument doc)
  {
    super(doc);
  }

  /**
   * Receives the type defined for this <code>Node</code>. In the case of AttrDecl it is
   * <code>ATTRIBUTE_DECLARATION_NODE (14)</code>.
   *
   * @return type of this node.
   */
  public short getNodeType()
  {
    return ATTRDECL;
  }

  /**
   * Returns the name of the declared attribute.
   *
   * @return node name.
   */
  public String getNodeName()
  {
    // The low two bits of flags select the storage: 1 keeps the values in the data array, 2 reads
    // the name through xdbGetNodeName, and any other value has no name.
    switch (flags & 3)
    {
      case 1 :
        return xdkGetQxName().getQName();
      case 2 :
        return xdbGetNodeName(xdbGetCtx(), nodeId);
      default :
        return null;
    }
  }

  /**
   * Returns the attribute type (0 CDATA, 1 ID, 2 IDREF, 3 IDREFS, 4 ENTITY, 5 ENTITIES,
   * 6 NMTOKEN, 7 NMTOKENS, 8 NOTATION, 9 enumeration).
   *
   * @return attribute type
   */
  public int getAttrType()
  {
    return atttype;
  }

  /**
   * Returns the default kind (0 default value, 1 #REQUIRED, 2 #IMPLIED, 3 #FIXED).
   *
   * @return attribute presence
   */
  public int getAttrPresence()
  {
    return attpres;
  }

  /**
   * Returns the declared default or fixed value.
   *
   * @return the value, or null for a #REQUIRED or #IMPLIED attribute.
   */
  public String getDefaultValue()
  {
    switch (flags & 3)
    {
      case 1 :
        // This node's slots start at nodeId in the shared data array; ADECL_DEFAULT is the third
        // of its four.
        return (String)data[(int)nodeId + ADECL_DEFAULT];
      case 2 :
        // With storage 2 the value cannot be read here, so the call reports NOT_SUPPORTED_ERR.
        throw new XMLDOMException( DOMException.NOT_SUPPORTED_ERR
                                   , 21997
                                   , getXMLError());
      default :
        return null;
    }
  }

  /**
   * Returns the values of an enumerated or NOTATION attribute.
   *
   * @return Vector of String values, or null for the other types.
   */
  public Vector getEnumerationValues()
  {
    switch (flags & 3)
    {
      case 1 :
        return (Vector)data[(int)nodeId + ADECL_ENUM];
      case 2 :
        throw new XMLDOMException( DOMException.NOT_SUPPORTED_ERR
                                   , 21997
                                   , getXMLError());
      default :
        return null;
    }
  }

  /**
   * Returns the type as written in a declaration: the type name, or the value list in
   * parentheses, preceded by NOTATION for a NOTATION attribute.
   */
  String getTypeString()
  {
    // Types 8 and 9 need a non-null value Vector. For example, the values a and b print as "(a|b)"
    // for type 9 and as "NOTATION (a|b)" for type 8.
    if (atttype != 8 && atttype != 9)
      return attrDeclTypes[atttype];
    StringBuffer sb = new StringBuffer((atttype == 8) ? "NOTATION (" : "(");
    Vector values = getEnumerationValues();
    for (int i = 0; i < values.size(); i++)
    {
      if (i > 0)
        sb.append('|');
      sb.append(values.elementAt(i));
    }
    return sb.append(')').toString();
  }

  // XML Based Serialization
  public void writeExternal(ObjectOutput oo)
  throws IOException
  {
    CXMLStream stream = new CXMLStream();
    stream.setObjectOutput(oo);
    CXMLWriter writer = (CXMLWriter) stream.getInfosetWriter();
    writer.init();
    writeNodeInfo(writer, true, false);
    writer.close();
    stream.close();
  }

  void writeNodeInfo(InfosetWriter writer, boolean deep, boolean shallow)
  {
    // Only a CXMLWriter can take this record; any other writer gets nothing written.
    if(!(writer instanceof CXMLWriter)) return;

    try {
      CXMLWriter cw = (CXMLWriter) writer;
      // Record layout: byte 32, name, type, default kind, default value, count and enumeration
      // values, external flag. ElementDecl peeks the first byte to find attribute records.
      cw.writeByte(32);
      cw.writeUTF(getNodeName());
      cw.writeByte(atttype);
      cw.writeByte(attpres);
      cw.writeUTF(getDefaultValue());
      Vector values = getEnumerationValues();
      // -1 marks a missing Vector, so readNodeInfo can tell a null enumeration from an empty one.
      cw.writeInt((values != null) ? values.size() : -1);
      for (int i = 0; values != null && i < values.size(); i++)
        cw.writeUTF((String)values.elementAt(i));
      cw.writeBoolean(isNodeFlag(EXTERNAL));
    } catch (IOException e) {
      // thrown from cw methods - should be no exception.
      throw new RuntimeException(e);
    }
  }

  public void readExternal(ObjectInput oi)
  throws IOException, ClassNotFoundException
  {
    CXMLStream stream = new CXMLStream();
    stream.setObjectInput(oi);
    CXMLReader reader = (CXMLReader) stream.getInfosetReader();
    reader.init();
    readNodeInfo(reader, true);
  }

  void readNodeInfo(InfosetReader reader, boolean deep)
  {
    // Only a CXMLReader can supply this record; any other reader leaves the node unchanged.
    if(!(reader instanceof CXMLReader)) return;

    try {
      CXMLReader cr = (CXMLReader) reader;
      cr.readByte();  // discard Begin tag.
      String name = cr.readUTF();
      // The record carries only the qualified name, so it is passed for both name arguments and
      // the other two are empty.
      xdkSetQxName(QxNameHash.create("", name, "", name));
      // Fields must be read in exactly the order writeNodeInfo writes them.
      atttype = cr.readByte();
      attpres = cr.readByte();
      xdkSetAttrDeclDefault(cr.readUTF());
      int n = cr.readInt();
      // A negative count means no enumeration, and the ENUM slot is then left unchanged.
      if (n >= 0)
      {
        Vector values = new Vector(n);
        for (int i = 0; i < n; i++)
          values.addElement(cr.readUTF());
        xdkSetEnumValue(values);
      }
      setNodeFlag(EXTERNAL, cr.readBoolean());
    } catch (IOException e) {
      // thrown from cr stream methods - should be no exception.
    }
  }

  // internal usage

  /**
   * get the owning element declaration
   */
  XMLNode xdkGetParentNode()
  {
    return (XMLNode)data[(int)nodeId + ADECL_PARENT];
  }

  /**
   * set the owning element declaration
   */
  void xdkSetParentNode(XMLNode ed)
  {
    data[(int)nodeId + ADECL_PARENT] = ed;
  }

  QxName xdkGetQxName()
  {
    return (QxName)data[(int)nodeId + ADECL_QXNAME];
  }

  void xdkSetQxName(QxName qxn)
  {
    data[(int)nodeId + ADECL_QXNAME] = qxn;
  }

  void xdkSetAttrDeclDefault(String value)
  {
    data[(int)nodeId + ADECL_DEFAULT] = value;
  }

  void xdkSetEnumValue(Vector values)
  {
    data[(int)nodeId + ADECL_ENUM] = values;
  }

  int xdkGetNodeArraySize()
  {
    // Called from the XMLNode constructor, so this must not depend on any field.
    return ADECL_DATASZ;
  }

  /**
   * Internal function for creating a clone
   *
   * @param doc the document of the new node.
   * @param op Operation requested
   *
   * @return XMLNode the new node
   */
  XMLNode xdkCopyNode(XMLDocument doc, int op)
  {
    // The owner is set by ElementDecl.addAttrDecl; the enumeration Vector is shared.
    AttrDecl ad = (AttrDecl)doc.createNodeFromType(ATTRDECL);
    // The QxName is the same object as the source's, just like the enumeration Vector.
    ad.xdkSetQxName(xdkGetQxName());
    ad.atttype = atttype;
    ad.attpres = attpres;
    // getDefaultValue throws for storage 2, so only a source node with storage 1 can be copied.
    ad.xdkSetAttrDeclDefault(getDefaultValue());
    ad.xdkSetEnumValue(getEnumerationValues());
    ad.setNodeFlag(EXTERNAL, isNodeFlag(EXTERNAL));
    return ad;
  }

  /**
   * Output the declaration to the output stream
   *
   * @param xos output stream
   * @param orig print declarations from the external subset or not
   * @exception IOException
   */
  void print(XMLOutputStream xos, boolean orig)
  throws IOException
  {
    // With orig true only declarations from the external subset are printed; with orig false only
    // the internal ones.
    if (orig != isNodeFlag(EXTERNAL))
      return;
    xos.writeChars("<!ATTLIST ");
    // The owner must have been set through xdkSetParentNode, because its name comes first in the
    // ATTLIST.
    xos.writeChars(xdkGetParentNode().getNodeName() + " ");
    xos.writeChars(getNodeName() + " ");
    xos.writeChars(getTypeString());
    // Presence 0 has no keyword and only the value follows; #FIXED is followed by its value, as in
    // <!ATTLIST e a CDATA #FIXED "x">.
    if (attpres != 0)
      xos.writeChars(" " + attrDeclPresence[attpres]);
    String value = getDefaultValue();
    if (value != null)
    {
      xos.writeChars(" ");
      xos.writeQuotedString(value);
    }
    xos.writeChars(">");
    xos.writeNewLine();
  }
}
