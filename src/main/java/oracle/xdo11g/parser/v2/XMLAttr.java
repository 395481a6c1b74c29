/*
 * Represents a DOM attribute node whose data is held in one of two ways, chosen by flags & 3: 1
 * means slots in a shared data array indexed from nodeId, and 2 means a native node reached
 * through the xdb* calls with a context and node handle. Most methods branch on that value. For
 * the array-backed kind, the value is held either as a plain string in the value slot or as Text
 * and EntityReference children. getFirstChild and getLastChild turn the string into a text child
 * on first use. Flag bits mark explicitly specified attributes, namespace declarations and IDs.
 * print, writeNodeInfo and readNodeInfo write and restore those flags together with the name and
 * value.
 */
package oracle.xdo11g.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import oracle.xdo11g.parser.schema.XSDAttribute;
import oracle.xdo11g.parser.schema.XSDElement;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * XMLAttr
`XMLAttr` represents an attribute of an `XMLElement` object. The typical
usage for this class is to get the name of an attribute, use
`getQualifiedName` to get the fully qualified name.
Use `getNamespace` to get the uniform resource identifier(URI) associated with
this name, or use `getPrefix` to return the stripped-off prefix. To retrieve
the value of an attribute, use `getValue`.

@see #getNextAttribute()
@see #getPrevAttribute()
@see #getExpandedName()
*
*/
public class XMLAttr extends XMLNSNode implements Attr, NSName, Externalizable
{
  /**
   * Bit masks in the inherited flags word, above the low bits that select the storage kind. print
   * skips attributes without SPECIFIED_ATTR unless serializing, NS_ATTR marks xmlns declarations,
   * and isId reads IS_ID.
   */
  public final static int SPECIFIED_ATTR = 1<<16;
  static final int ATTR_IN_USE           = 1<<17;
  public final static int NS_ATTR        = 1<<18;
  static final int IS_ID                 = 1<<19;

  /**
   * Slot offsets added to nodeId to index the shared data array for array-backed attributes. For
   * example, with nodeId 12 the value sits at data[14]. ATTR_DATASZ is the slot count, and an
   * optional type-name slot sits right after the others at that offset.
   */
  private static final int ATTR_PARENT    = 0;
  private static final int ATTR_QXNAME    = 1;
  private static final int ATTR_VALUE     = 2;
  private static final int ATTR_NEXTNODE  = 3;
  private static final int ATTR_FIRSTCHILD= 4;
  private static final int ATTR_LASTCHILD = 5;
  private static final int ATTR_DATASZ    = 6;

  protected XMLAttr(XMLDocument doc)
  {
    super(doc);
  }

  /**
   * The qualified name is validated against the URI before any storage. Native-backed nodes are
   * created with an empty value. Array-backed nodes store a QxName and are marked specified, and
   * NS_ATTR is set when the local name or prefix is xmlns. checkNamespace then rejects prefix/URI
   * combinations that break the namespace rules.
   */
  protected XMLAttr(XMLDocument doc, String uri, String qname)
  {
    super(doc);

    oracle.xdo11g.util.XMLUtil.validateQualifiedName(uri, qname);

    // flags & 3: 1 = XDK node, 2 = XDB node
    switch (flags & 3)
    {
    case 2:
      setNodeId(
        doc.xdbCreateAttribute(xdbGetCtx(), doc.nodeId, uri, qname, ""));
      break;

    case 1:
    {
      QxName qxname = QxNameHash.create(uri, qname);
      xdkSetQxName(qxname);

      setNodeFlag(SPECIFIED_ATTR);

      String name   = qxname.getLocalPart();
      String prefix = qxname.getPrefix();

      // Namespace definition attribute
      //
      if ("xmlns".equals(name) || "xmlns".equals(prefix))
        setNodeFlag(NS_ATTR);

      break;
    }
    }

    checkNamespace();
  }

  /**
   * Public no-argument constructor, which Externalizable requires in order to rebuild the object
   * before readExternal fills it.
   */
  public XMLAttr()
  {
  }

  public XMLAttr(String name, String value)
  {
    this(name, "", "", value);
  }

  /**
   * Builds prefix:name when a non-empty prefix is given, otherwise the bare name. Null namespace
   * and null prefix are stored as empty strings so the QxName never holds null parts.
   * checkNamespace runs last, so a prefix paired with a namespace that getNamespaceURI reports as
   * null raises NAMESPACE_ERR.
   */
  public XMLAttr(String name, String prefix, String namespace, String value)
  {
    String qname = name;
    // Any empty prefix, interned or not, leaves the qualified name as the bare local name.
    if (prefix != null && !prefix.equals(""))
      qname = prefix + ":" + name;
    if (namespace == null)
      namespace = "";
    if (prefix == null || prefix.equals(""))
      prefix = "";

    xdkSetQxName(QxNameHash.create(namespace, name, prefix, qname));

    // Namespace definition attribute
    //
    if (name == "xmlns" || prefix.equals("xmlns"))
      setNodeFlag(NS_ATTR);

    xdkSetNodeValue(value);
    checkNamespace();
  }

  /**
   * Stores the given name parts as-is and skips checkNamespace. prefix must not be null, since
   * prefix.equals is called on it.
   */
  public XMLAttr(String name, String prefix, String qname, String namespace,
                 String value)
  {
    xdkSetQxName(QxNameHash.create(namespace, name, prefix, qname));
    xdkSetNodeValue(value);

    if (name == "xmlns" || prefix.equals("xmlns"))
      setNodeFlag(NS_ATTR);
  }

  /**
   * Native accessors for native-backed attributes: ctx comes from xdbGetCtx and nodeId is the
   * native handle.
   */
  native boolean xdbIsSpecified(long ctx, long nodeId);
  native long    xdbGetOwnerElement(long ctx, long nodeId);

  // Node interface

  public short getNodeType()
  {
    return Node.ATTRIBUTE_NODE;
  }

  /**
   * For array-backed nodes the name is the full qualified name, for example p:a, not the local
   * part.
   */
  public String getNodeName()
  {
    switch (flags & 3)
    {
    case 1: return xdkGetQxName().getQName();
    case 2: return xdbGetNodeName(xdbGetCtx(), nodeId);
    default:     return null;
    }
  }

  public String getName() { return getNodeName(); }

  /**
   * Outside 902-compatible mode, nodes with flag bit 256 report null here, and the same holds for
   * getNamespaceURI and getPrefix.
   */
  public String getLocalName()
  {
    if (!XMLParser.is902compatible && isNodeFlag(256))
      return null;

    switch (flags & 3)
    {
    case 1:
      return xdkGetQxName().getLocalPart();

    case 2:
      return xdbGetLocalName(xdbGetCtx(), nodeId);

    default:
      return null;
    }
  }

  public String getNamespaceURI()
  {
    if (!XMLParser.is902compatible && isNodeFlag(256))
      return null;

    switch (flags & 3)
    {
    case 1:
    {
      String uri = xdkGetQxName().getNamespaceURI();
      // Outside 902-compatible mode an empty URI is reported as null, as the DOM expects for
      // attributes without a namespace.
      if (uri == "" && !XMLParser.is902compatible)
        uri = null;
      return uri;
    }

    case 2:
      return xdbGetNamespaceURI(xdbGetCtx(), nodeId);

    default:
      return null;
    }
  }

  public String getPrefix()
  {
    if (!XMLParser.is902compatible && isNodeFlag(256))
      return null;

    switch (flags & 3)
    {
    case 1:
    {
      String prefix = xdkGetQxName().getPrefix();
      if (prefix == "" && !XMLParser.is902compatible)
        prefix = null;
      return prefix;
    }
    case 2:
      return xdbGetPrefix(xdbGetCtx(), nodeId);

    default:
      return null;
    }
  }

  /**
   * Nodes with flag bit 256 defer to the superclass. Otherwise the checks run in order and the
   * first failure throws, before the stored name is changed.
   */
  public void setPrefix(String prefix) throws DOMException
  {
    if (isNodeFlag(256))
    {
      super.setPrefix(prefix);
      return;
    }

    switch (flags & 3)
    {
    case 1:
    {
      if (prefix == null)
        prefix = "";
      // A null prefix is treated as empty. Prefixes beginning with any of these six characters are
      // rejected, and the first character is reported in the error.
      if (prefix.startsWith("!") || prefix.startsWith("#")
         || prefix.startsWith("@") || prefix.startsWith(",")
         || prefix.startsWith("<") || prefix.startsWith(">"))
        throw new XMLDOMException(DOMException.INVALID_CHARACTER_ERR,
        21007, getXMLError(), prefix.substring(0, 1));

      QxName qxname   = xdkGetQxName();
      String namespaceURI = qxname.getNamespaceURI();

      // The bare xmlns attribute cannot take a prefix at all.
      if ("xmlns".equals(qxname.getQName()))
        throw new XMLDOMException(DOMException.NAMESPACE_ERR,
          21016, getXMLError(), namespaceURI, prefix);

      // The xmlns prefix is accepted only when the attribute is already in the xmlns namespace,
      // and accepting it also marks the node as a namespace declaration.
      if (prefix.equals("xmlns"))
      {
        if (!"http://www.w3.org/2000/xmlns/".equals(getNamespaceURI()))
          throw new XMLDOMException(DOMException.NAMESPACE_ERR,
            21016, getXMLError(), namespaceURI, prefix);

        setNodeFlag(NS_ATTR);
      }

      if (!(namespaceURI.equals("http://www.w3.org/XML/1998/namespace"))
          && prefix.equals("xml"))
        throw new XMLDOMException(DOMException.NAMESPACE_ERR,
          21016, getXMLError(), namespaceURI, prefix);

      // Runs for every prefix, including null or empty, so any prefix change on an attribute with
      // no namespace throws.
      if (namespaceURI.equals(""))
        throw new XMLDOMException(DOMException.NAMESPACE_ERR,
          21016, getXMLError(), namespaceURI, prefix);

      // QxName.setPrefix returns a QxName that must be stored back. The resulting qualified name
      // is then validated once more.
      qxname = qxname.setPrefix(prefix);
      xdkSetQxName(qxname);

      oracle.xdo11g.util.XMLUtil.validateQualifiedName(namespaceURI, getNodeName());
      break;
    }

    case 2:
      xdbSetPrefix(xdbGetCtx(), nodeId, prefix);
      break;

    default:
      // header flags, do nothing
    }
  }

  /**
  Returns the value of the attribute's node.

  @return The value of the attribute (node value) as a String.
  */
  public String getValue()
  {
    return getNodeValue();
  }

  /**
   * Child nodes take precedence over the value slot. Once getFirstChild or appendChild has moved
   * the value into children, the value is rebuilt from them with getText.
   */
  public String getNodeValue() throws DOMException
  {
    switch (flags & 3)
    {
    case 1:
    {
      String value = "";
      // If there are children (Text and EntityRef, it is a Reference
      // value
      //
      if (xdkGetFirstChild() != null)
          value = getText();
      else
        value = xdkGetNodeValue();

      return value;
    }

    case 2:
        return xdbGetNodeValue(xdbGetCtx(), nodeId);

    default:
      return null;
    }
  }

  /**
  Sets the value of the attribute to a new string.

  @param value The new String value for the attribute.
  */
  public void setValue(String value) throws DOMException
  {
    setNodeValue(value);
  }

  /**
   * When the value is held as children, the old value is read from them and the children are
   * removed before the new string is stored in the value slot. Mutation events are fired only for
   * attributes attached to an element. Any write marks the attribute as specified.
   */
  public void setNodeValue(String value) throws DOMException
  {
    switch (flags & 3)
    {
    case 1:
      checkReadOnly();
      // mutation events enabled on the document
      if (isDocumentFlag(65536))
      {
        XMLNode parent = xdkGetParentNode();
        String oldValue = xdkGetNodeValue();

        if (oldValue == null)
        {
          oldValue = getText();

          for (Node child = xdkGetFirstChild(); child != null;
               child = child.getNextSibling())
            removeChild(child);
        }

        xdkSetNodeValue(value);

        if (parent != null)
        {
          fireDOMMutationEvent(
            "DOMAttrModified", parent,this, oldValue, value, getNodeName(),
            true, false, (short) 1);
          fireDOMMutationEvent(
            "DOMSubtreeModified", parent, null, null, null, null,
             true, false, (short) 0);
        }
      }
      else
      {
        String oldValue = xdkGetNodeValue();
        if (oldValue == null)
        {
          oldValue = getText();

          for (Node child = xdkGetFirstChild(); child != null;
               child = child.getNextSibling())
            removeChild(child);
        }

        xdkSetNodeValue(value);
      }
      setNodeFlag(SPECIFIED_ATTR);
      break;

    case 2:
      xdbSetNodeValue(xdbGetCtx(), nodeId, value);
      break;
    }
  }

  /**
   * DOM attributes have no parent node. The element that holds this attribute is found through
   * getOwnerElement, which reads the parent slot.
   */
  public Node getParentNode()
  {
    return null;
  }

  /**
  Retrieves the element that this attribute belongs to.

  @return The element node the attribute belongs to.
  */
  public Element getOwnerElement()
  {
    switch (flags & 3)
    {
    case 1:
      return (Element) xdkGetParentNode();

    case 2:
    {
      // A native handle of 0 means the attribute has no owner element.
      long elem = xdbGetOwnerElement(xdbGetCtx(), nodeId);
      if (elem != 0L)
      {
        return (Element)xdbGetNodeFromId(elem, (short) 1);
      }
      else
        return null;
    }

    default:
      return null;
    }
  }

  public boolean isId()
  {
    switch (flags & 3)
    {
    case 1:
      return isNodeFlag(IS_ID);

    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
        21997, getXMLError());

    default:
      return false;
    }
  }

  public boolean getSpecified()
  {
    switch (flags & 3)
    {
    case 1:
      return isNodeFlag(SPECIFIED_ATTR);

    case 2:
      return xdbIsSpecified(xdbGetCtx(), nodeId);

    default:
      return false;
    }
  }

  public Node getNextSibling() { return null; }
  public Node getPreviousSibling() { return null; }

  /**
   * Looks for the attribute declaration in the owner element's schema declaration by namespace and
   * local name. A declared element without a matching attribute gives an empty type info. When
   * there is no element declaration, the type info is built from the node name. The owner element
   * must be present, since its result is cast and used directly.
   */
  public TypeInfo getSchemaTypeInfo()
  {
    switch (flags & 3)
    {
    case 1:
    {
      // XSD: look for schema type
      XSDElement xsd_element
        = ((XMLElement)getOwnerElement()).getElementDeclaration();
      if (xsd_element != null)
      {
        XSDAttribute xsd_attr
          = xsd_element.getAttributeDeclaration(getNamespaceURI(),
                                                getLocalName());
        if (xsd_attr != null)
          return new XMLTypeInfo(xsd_attr);
        else
          return new XMLTypeInfo();
      }
      // If we had a DTD, this is where we would look
      return new XMLTypeInfo(getNodeName());
    }
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
      21997, getXMLError());
    default:
      return null;
    }
  }

  // DOM Level 3

  public short canRemoveChild(Node refChild)
  {
    switch (flags & 3)
    {
    case 1:
      return 5;
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
      21997, getXMLError());
    default:
      return 7;
    }
  }

  // NSName Interface -----------------------------------------------------

  public String getQualifiedName()
  {
    return getNodeName();
  }

  /**
   * Unlike getNamespaceURI, this ignores 902-compatible mode and flag 256 and returns an empty
   * string rather than null for no namespace. checkTypeNSName relies on this.
   */
  public String getNamespace()
  {
    switch (flags & 3)
    {
    case 1:
      return xdkGetQxName().getNamespaceURI();

    case 2:
    {
      String uri = xdbGetNamespaceURI(xdbGetCtx(), nodeId);
      if (uri == null) uri = "";
      return uri;
    }

    default:
      return null;
    }
  }

  /**
   * Determines the expanded name for an XMLAttr node based on the namespace and
   * local name. It is expressed as uri:localname.
   *
   * @return A Java string containing this XML attribute's expanded name if there is a namespace URI;
   *         otherwise getLocalName() is returned.
   *         The string representing the expanded name may not have well-formed XML syntax.
   */
  public String getExpandedName()
  {
    String uri = getNamespaceURI();

    if (uri != null)
      return uri+":"+getLocalName();
    else
      return getLocalName();
  }

  // XDOM2 Interface ------------------------------------------------------

  public XMLAttr getNextAttribute()
  {
    switch (flags & 3)
    {
    case 1:
      return (XMLAttr)xdkGetNextNode();

    case 2:
    {
      XMLElement elem = (XMLElement)getOwnerElement();
      if (elem != null)
      {
        XMLAttrList attrlst = (XMLAttrList)elem.getAttributes();
        return attrlst.xdbGetNextAttr(this);
      }
      return null;
    }

    default:
      return null;
    }
  }

  /**
   * Walks the owner's attribute chain from the first attribute until it reaches this one, keeping
   * the node before it. The first attribute therefore gets null, and the cost grows with the
   * attribute's position.
   */
  public XMLAttr getPrevAttribute()
  {
    switch (flags & 3)
    {
    case 1:
      XMLElement elem = (XMLElement)xdkGetParentNode();

      if (elem == null)
        return null;

      XMLAttr attr = null;
      for (XMLAttr curr = (XMLAttr) elem.xdkGetFirstAttr();
          curr != this;
          curr = (XMLAttr)curr.xdkGetNextNode())
        attr = curr;

      return attr;

    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
      21997, getXMLError());

    default:
      return null;
    }
  }

  /**
   * When the value is a string, the text is appended to it, so ab plus c gives abc. Otherwise a
   * text child is appended. The native value is read, joined and written back. Returns this.
   */
  public XMLNode addText(String str)
  {
    switch (flags & 3)
    {
    case 1:
      if (xdkGetNodeValue() != null)
        xdkSetNodeValue(xdkGetNodeValue().concat(str));
      else
      {
        XMLText txn = (XMLText)(getDocument().createTextNode(str));
        appendChild(txn);
      }
      break;
    case 2:
      str   = xdbGetNodeValue(xdbGetCtx(), nodeId).concat(str);
      xdbSetNodeValue(xdbGetCtx(), nodeId, str);
      break;
    }
    return this;
  }

  // XSLT2 ----------------------------------------------------------------

  /**
   * Writes contents of an `XMLAttr` to an object output stream.
   *
   * @param out OutputStream to an `ObjectOutput`
   *
   @html.doc.ignore
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
  }

  /**
   * Writes one attribute event with the name, the type name when the node has a type slot, the
   * primitive type ID, the value and the specified flag. Values held as children are flattened
   * through getNodeValue. readNodeInfo reads the same fields back.
   */
  void writeNodeInfo(InfosetWriter out,
                     boolean isCOT, boolean precompute)
  {
    // attribute event
    out.createEvent(10);

    out.setQName(xdkGetQxName());

    // PSVI type name
    if (isNodeFlag(16384))
      out.setTypeName(xdkGetTypeQxName());

    out.setPrimitiveTypeId(this.getPrimitiveTypeId());

    out.setValue(getNodeValue());

    if (isNodeFlag(SPECIFIED_ATTR))
      out.setEventFlags(SPECIFIED_ATTR);
    out.save();
  }

  /**
   * Reads contents of an `XMLAttr` from an object input stream.
   *
   * @param oin Input stream containing an `ObjectInput`.
   * @throws java.io.IOException if an I/O error occurs while reading an object from the object input stream.
   * @throws java.lang.ClassNotFoundException if the class corresponding to an object being deserialized cannot be found.
   *
   @html.doc.ignore
  */
  public void readExternal(ObjectInput oin) throws IOException, ClassNotFoundException
  {
    super.readExternal(oin);
  }

  /**
   * A type name that is present always sets flag 16777216. It is stored only when flag 16384 shows
   * the node has a type slot. A primitive type ID of -1 means none was written.
   */
  void readNodeInfo(InfosetReader in, boolean isLittleEndian)
  {
    QxName qname = (QxName)in.getQName();
    xdkSetQxName(qname);

    // PSVI type name
    QxName typeName = (QxName) in.getTypeName();
    if (typeName != null)
    {
      setNodeFlag(16777216);
      if (isNodeFlag(16384))
        xdkSetTypeQxName(typeName);
    }

    int ptype_id = in.getPrimitiveTypeId();
    if (ptype_id != -1)
        setPrimitiveTypeId(ptype_id);

    xdkSetNodeValue(in.getValue());
    // ORing in the event flags restores SPECIFIED_ATTR as saved by writeNodeInfo.
    flags |= in.getEventFlags();
    String name   = qname.getLocalPart();
    String prefix = qname.getPrefix();

    // Namespace definition attribute
    //
    if ("xmlns".equals(name) || "xmlns".equals(prefix))
      setNodeFlag(NS_ATTR);
  }

  /**
   * Reading has a side effect: a string value becomes a single text child, and the value slot is
   * cleared so later reads go through the children. getLastChild does the same, so whichever is
   * called first performs the conversion.
   */
  public Node getFirstChild()
  {
    switch (flags & 3)
    {
    case 1:
    {
      // Convert 'NodeValue' to a text node
      //
      XMLText text = null;
      String value = xdkGetNodeValue();
      if (value != null)
      {
        text = (XMLText)getDocument().createTextNode(value);
        xdkSetFirstChild(text);
        xdkSetLastChild(text);
        text.xdkSetParentNode(this);
        xdkSetNodeValue(null);
        return text;
      }

      return xdkGetFirstChild();
    }

    case 2:
    {
      // A native child handle of 0 means the attribute has no children.
      long id = xdbGetFirstChild(xdbGetCtx(), nodeId);
      if (id != 0)
      {
        return xdbGetNodeFromId(id);
      }
      else
        return null;
    }

    default:
      return null;
    }
  }

  public Node getLastChild()
  {
    switch (flags & 3)
    {
    case 1:
    {
      // Convert 'NodeValue' to a text node
      //
      XMLText text = null;
      String value = xdkGetNodeValue();
      if (value != null)
      {
        text = (XMLText)getDocument().createTextNode(value);
        xdkSetFirstChild(text);
        xdkSetLastChild(text);
        text.xdkSetParentNode(this);
        xdkSetNodeValue(null);
        return text;
      }

      return xdkGetLastChild();
    }

    case 2:
    {
      long id = xdbGetLastChild(xdbGetCtx(), nodeId);
      if (id != 0)
      {
        return xdbGetNodeFromId(id);
      }
      else
        return null;
    }

    default:
      return null;
    }
  }

  // Internal -------------------------------------------------------------

  XMLNode xdkGetParentNode()
  {
    // Each slot accessor indexes the shared data array at nodeId plus a fixed offset, with nodeId
    // narrowed to int.
    return (XMLNode)data[(int)nodeId + ATTR_PARENT];
  }

  void xdkSetParentNode(XMLNode p)
  {
    data[(int)nodeId + ATTR_PARENT] = p;
  }

  QxName xdkGetQxName()
  {
    return (QxName)data[(int)nodeId + ATTR_QXNAME];
  }

  void xdkSetQxName(QxName qxn)
  {
    data[(int)nodeId + ATTR_QXNAME] = qxn;
  }

  /**
   * The type slot exists only when flag 16384 is set, which matches xdkGetNodeArraySize.
   * xdkSetTypeQxName does not check this, so callers must ensure the slot exists.
   */
  QxName xdkGetTypeQxName()
  {
    if (isNodeFlag(16384))
      return (QxName)data[(int)nodeId + getTypeOffset()];
    else
      return null;
  }

  void xdkSetTypeQxName(QxName qxn)
  {
    data[(int)nodeId + getTypeOffset()] = qxn;
  }

  String xdkGetNodeValue()
  {
    return (String)data[(int)nodeId + ATTR_VALUE];
  }

  void xdkSetNodeValue(String value)
  {
    data[(int)nodeId + ATTR_VALUE] = value;
  }

  XMLNode xdkGetNextNode()
  {
    return (XMLNode)data[(int)nodeId + ATTR_NEXTNODE];
  }

  void xdkSetNextNode(Object next)
  {
    data[(int)nodeId + ATTR_NEXTNODE] = next;
  }

  XMLNode xdkGetFirstChild()
  {
    return (XMLNode)data[(int)nodeId + ATTR_FIRSTCHILD];
  }

  void xdkSetFirstChild(Object child)
  {
    data[(int)nodeId + ATTR_FIRSTCHILD] = child;
  }

  XMLNode xdkGetLastChild()
  {
    return (XMLNode)data[(int)nodeId + ATTR_LASTCHILD];
  }

  void xdkSetLastChild(Object child)
  {
    data[(int)nodeId + ATTR_LASTCHILD] = child;
  }

  // Pools ----------------------------------------------------------------

  int xdkGetNodeArraySize()
  {
    // one extra slot for the type name
    return isNodeFlag(16384) ? ATTR_DATASZ + 1 : ATTR_DATASZ;
  }

  int getTypeOffset() {
    return ATTR_DATASZ;
  }

  // Misc -----------------------------------------------------------------

  InfosetReader.Offset xdkGetOffset()
  {
    // Offsets come from the owner element, so the attribute must be attached.
    return ((XMLElement)xdkGetParentNode()).xdkGetOffset();
  }

  /**
   * Returns the source root that contains this XMLAttr.
   *
   *  @return The `XMLElement` object that contains this XMLAttr, if not
   *  in the source tree, returns `null`.
  */
  public XMLElement getSrcRoot()
  {
    XMLNode elem = (XMLNode)getOwnerElement();
    return (elem != null) ? elem.getSrcRoot() : null;
  }

  /**
   * copyflags bit 0x10 copies schema type data, and bit 8 asks for no children. When bit 8 is set,
   * a missing string value becomes an empty string. Flag 16384 is set on the target document only
   * around the create call and cleared right after it.
   */
  XMLNode xdkCopyNode(XMLDocument ctxdoc, int copyflags)
  {
    // copy type (if any)

    boolean copyschema = ((copyflags & 0x10) == 16);
    QxName tyname = null;
    if (copyschema)
    {
      tyname = (QxName)getSchemaTypeName();
      if (tyname != null)
        ctxdoc.setNodeFlag(16384); // preserve type name info
    }

    XMLAttr attr;
    // Nodes with flag bit 256 are recreated with createAttribute, and all others with
    // createAttributeNS using the URI and qualified name.
    if (isNodeFlag(256))
      attr = (XMLAttr)ctxdoc.createAttribute(getNodeName());
    else
      attr = (XMLAttr)ctxdoc.createAttributeNS(getNamespaceURI(), getNodeName());
    ctxdoc.resetNodeFlag(16384);

    if (tyname != null)
      attr.xdkSetTypeQxName(tyname);
    if (copyschema && isNodeFlag(16777216)) // preserve primitive type info
    {
      attr.setPrimitiveTypeId(this.getPrimitiveTypeId());
      attr.setNodeFlag(16777216);
    }

    String value = xdkGetNodeValue();
    if (value != null)
      attr.xdkSetNodeValue(value);
    else if (value == null && (copyflags & 8) == 8)
      attr.xdkSetNodeValue("");


    // The specified, namespace-declaration, ID and 256 bits are copied one by one onto the new
    // node.
    attr.setNodeFlag(SPECIFIED_ATTR , isNodeFlag(SPECIFIED_ATTR));
    attr.setNodeFlag(NS_ATTR        , isNodeFlag(NS_ATTR));
    attr.setNodeFlag(IS_ID          , isNodeFlag(IS_ID));
    attr.setNodeFlag(256            , isNodeFlag(256));

    // no children requested
    if ((copyflags & 8) == 8)
      return attr;

    // Children are copied deeply only when the value is held as children. getFirstChild then
    // cannot trigger a string-to-text conversion on the source, because its value slot is null.
    if (value == null)
    {
      XMLNode child = (XMLNode)getFirstChild();
      while (child != null)
      {
        attr.appendChild(child.xdkCopyNode(ctxdoc, copyflags));
        child = (XMLNode)child.getNextSibling();
      }
    }

    return attr;
  }

  /**
   * A null nsUri or localName matches anything. For example, (ATTRIBUTE_NODE, null, a) matches an
   * attribute with local name a in any namespace.
   */
  public boolean checkTypeNSName(int nodeType, String nsUri, String localName)
  {
    return  (nodeType == Node.ATTRIBUTE_NODE) &&
            ((nsUri == null) || (nsUri.equals(getNamespace()))) &&
            ((localName == null) || (localName.equals(getNodeLocalName())));
  }

  /**
   * Attributes accept only Text and EntityReference children, and any other type raises
   * HIERARCHY_REQUEST_ERR.
   */
  void checkChildType(int type) throws DOMException {
    switch (type)
    {
      case Node.TEXT_NODE:
      case Node.ENTITY_REFERENCE_NODE:
        return;
      default:
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
          21003, getXMLError(),
          oracle.xdo11g.util.XMLUtil.nodeTypeToString(type),
          oracle.xdo11g.util.XMLUtil.nodeTypeToString(getNodeType()));
    }
  }

  /**
   * Enforces three namespace rules: a prefix needs a namespace, the xml prefix needs the XML
   * namespace, and the local name xmlns needs the xmlns namespace.
   */
  void checkNamespace() {
    String lName = getLocalName();
    String  pre = getPrefix();
    String nsuri = getNamespaceURI();

    if (nsuri == null && pre != null)
        throw new XMLDOMException(DOMException.NAMESPACE_ERR,
                                  21016,
                                  XMLDocument.defErr,
                                  nsuri,
                                  pre);
    if (!"http://www.w3.org/XML/1998/namespace".equals(nsuri) && "xml".equals(pre))
        throw new XMLDOMException(DOMException.NAMESPACE_ERR,
                                  21016,
                                  XMLDocument.defErr,
                                  nsuri,
                                  pre);

    if (!"http://www.w3.org/2000/xmlns/".equals(nsuri) && "xmlns".equals(lName))
        throw new XMLDOMException(DOMException.NAMESPACE_ERR,
                                  21016,
                                  XMLDocument.defErr,
                                  nsuri,
                                  pre);
  }



  /**
   * Non-serializing output omits attributes that were not explicitly specified.
   */
  void print(XMLOutputStream out, boolean pretty) throws IOException {
    print(out, pretty, false);
  }


  /**
   * Writes a space, the name, an equals sign and the quoted value. Native-backed attributes that
   * are not specified are skipped even when serializing.
   */
  void print(XMLOutputStream out, boolean pretty, boolean serialize) throws IOException {

    switch (flags & 3)
    {
      case 1:
        if (!serialize && !isNodeFlag(SPECIFIED_ATTR))
          return;
        break;
      case 2:
        if (!xdbIsSpecified(xdbGetCtx(),nodeId))
          return;
        break;
    }
    out.writeChars(" ");
    out.writeChars(getNodeName());
    out.writeChars("=");
    out.write(34);
    // Escapes &, < and the double quote, plus CR, LF and tab as character references so
    // normalization on reparse keeps them. For example, a"b followed by a newline is written as
    // a&quot;b&#xA;. The quote character 34 delimits the value.
    final String text = getText();
    // A null text still produces an empty pair of quotes.
    if (text != null) {
      final int length = text.length();
      final char[] charactersToBeWritten = new char[length];
      text.getChars(0,length,charactersToBeWritten,0);
      for (int i=0;i<length;i++)
        if (charactersToBeWritten[i] == '&')
          out.writeChars("&amp;");
        else if (charactersToBeWritten[i] == '<')
          out.writeChars("&lt;");
        else if (charactersToBeWritten[i] == '\"')
          out.writeChars("&quot;");
        else if (text.charAt(i) == '\r')
          out.writeChars("&#xD;");
        else if (text.charAt(i) == '\n')
          out.writeChars("&#xA;");
        else if (text.charAt(i) == '\t')
          out.writeChars("&#x9;");
        else
          out.write(charactersToBeWritten[i]);
    }
    out.write(34);
    out.flush();
  }

  // Traversable ----------------------------------------------------------

  Node traverseUp(XMLNode par, boolean refsAndAttrFirst)
  {
    if (this == par) return null;
    XMLElement elem = (XMLElement)getOwnerElement();
    Node n = elem.getFirstChild();
    if (n != null) return n;

    if (elem == par) return null;

    n = elem.getNextSibling();
    return (n != null) ? n : elem.traverseUp(par, refsAndAttrFirst);
  }

  /**
   * Successor and predecessor move only among the attributes of the same element.
   */
  Node getSuccessor(XMLNode par, boolean refsAndAttrFirst)
  {
      return getNextAttribute();
  }

  Node getPredecessor(XMLNode par, boolean refsAndAttrFirst)
  {
    return getPrevAttribute();
  }
}
