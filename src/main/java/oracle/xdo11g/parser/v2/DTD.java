/*
 * Represents a document type declaration as a DOM node and holds its entity, parameter entity,
 * notation and element declarations. Each accessor switches on the two low flag bits. In mode 1,
 * values sit in slots of the shared data array at nodeId plus a DTD_* index. In mode 2, they come
 * from native calls given a context and nodeId, and most lookup and editing calls throw instead.
 * Declarations enter through addEntity, addElementDecl and addNotation, which index them by name
 * in per-kind tables and also append them to one ordered children list. Printing, copying, schema
 * conversion and the byte-tagged stream format all walk that list.
 */
package oracle.xdo11g.parser.v2;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo11g.comp.CXMLReader;
import oracle.xdo11g.comp.CXMLStream;
import oracle.xdo11g.comp.CXMLWriter;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;

public class DTD
  extends XMLNode
  implements DocumentType, Externalizable, DTD2SchemaConstants
{
  /**
   * Marks the node as mode 1, the value that the flags & 0x3 switches throughout the class test
   * for, so declarations are kept in the data array.
   */
  public DTD()
  {
    setNodeFlag(1, 3);
  }

  /**
   * Stores the root name as the QxName that getRootTag and getNodeName later read back.
   */
  DTD(String rootName) {
    this();
    xdkSetQxName(QxNameHash.create("", rootName, "", rootName));
  }

  DTD(XMLDocument ownerDoc) {
    super(ownerDoc);
    // Copies the owner document's two low flag bits, so the DTD answers through the same branch
    // (array slots or native calls) as its document.
    setNodeFlag(ownerDoc.flags & 0x3, 3);
  }

  public short getNodeType() {
    return 10;
  }

  /**
   * Mode 1 gives the qualified name of the stored QxName, mode 2 asks the native layer, and any
   * other mode yields null.
   */
  public String getNodeName() {
    switch (this.flags & 0x3)
    {
    case 1:
      return xdkGetQxName().getQName();
    case 2:
      return xdbGetNodeName(xdbGetCtx(), this.nodeId); }
    return null;
  }

  public String getName()
  {
    return getRootTag();
  }

  /**
   * In mode 1 a missing table still gives an empty DTDDecl, never null. In mode 2 a zero native
   * handle means there is nothing to return, and the method falls through to null. Only general
   * entities are exposed here; parameter entities live in their own table.
   */
  public NamedNodeMap getEntities() {
    Hashtable table;
    switch (this.flags & 0x3)
    {
    case 1:
      table = xdkGetEntities();
      return table == null ? new DTDDecl() : new DTDDecl(table);
    case 2:
      long handle = xdbGetDTDEntities(xdbGetCtx(), this.nodeId);
      if (handle != 0L)
        return new DTDDecl(getDocument(), handle);
      break;
    }
    return null;
  }

  public NamedNodeMap getNotations()
  {
    Hashtable table;
    switch (this.flags & 0x3)
    {
    case 1:
      table = xdkGetNotations();
      return table == null ? new DTDDecl() : new DTDDecl(table);
    case 2:
      long handle = xdbGetDTDNotations(xdbGetCtx(), this.nodeId);
      if (handle != 0L)
        return new DTDDecl(getDocument(), handle);
      break;
    }
    return null;
  }

  /**
   * Element declarations can only be reached in mode 1; mode 2 throws XMLDOMException.
   */
  public NamedNodeMap getElementDecls()
  {
    Hashtable table;
    switch (this.flags & 0x3)
    {
    case 1:
      table = xdkGetElementDecls();
      return table == null ? new DTDDecl() : new DTDDecl(table);
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }
    return null;
  }

  /**
   * Declarations are kept in a separate children list rather than as DOM children, so the DTD
   * reports none.
   */
  public boolean hasChildNodes()
  {
    return false;
  }

  public String getPublicId()
  {
    switch (this.flags & 0x3)
    {
    case 1:
      return xdkGetPublicId();
    case 2:
      return xdbGetDTDPublicId(xdbGetCtx(), this.nodeId); }
    return null;
  }

  public String getSystemId()
  {
    switch (this.flags & 0x3)
    {
    case 1:
      return xdkGetSystemId();
    case 2:
      return xdbGetDTDSystemId(xdbGetCtx(), this.nodeId); }
    return null;
  }

  /**
   * Without the INTERNAL_SUBSET flag the result is an empty string. With it, the declarations are
   * printed in full (externalOnly false) into a buffer starting at 4096 bytes. When
   * XMLParser.is902compatible is set, they are wrapped in a DOCTYPE header and a closing bracket.
   * An IOException from the stream makes the method return null.
   */
  public String getInternalSubset()
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
    XMLOutputStream out = new XMLOutputStream(buffer);
    if (isNodeFlag(65536)) {
      try
      {
        if (XMLParser.is902compatible) {
          out.writeChars("<!DOCTYPE ");
          out.writeChars(getRootTag());
          out.writeChars(" [");
          out.writeNewLine();
          out.addIndent(1);
        }

        printChildren(out, false);

        if (XMLParser.is902compatible) {
          out.addIndent(-1);
          out.writeChars("]>");
          out.writeNewLine();
        }

        // The flush has to come before toString, or output still held in the XMLOutputStream would
        // be missing from the buffer.
        out.flush();
        return buffer.toString(); } catch (IOException ioe) {
      }
    }
    else {
      return "";
    }
    return null;
  }

  /**
   * The owning document is read from element 0 of the data array, not from nodeId plus DTD_PARENT;
   * the create methods and getOwnerImplementation cast the same element. A DTD flagged
   * DETACHED_DTD reports no owner.
   */
  public Document getOwnerDocument()
  {
    if (isNodeFlag(131072))
      return null;
    return (XMLDocument)this.data[0];
  }

  /**
   * A null name leaves the current QxName unchanged; a mode 2 DTD cannot be renamed and throws.
   */
  public void setRootTag(String rootName)
  {
    switch (this.flags & 0x3)
    {
    case 1:
      if (rootName != null)
        xdkSetQxName(QxNameHash.create("", rootName, "", rootName));
      break;
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }
  }

  /**
   * Returns the local part of the stored QxName in mode 1, or null when none was set.
   */
  public String getRootTag()
  {
    switch (this.flags & 0x3)
    {
    case 1:
      QxName qxName = xdkGetQxName();
      if (qxName != null)
        return qxName.getLocalPart();
      break;
    case 2:
      return xdbGetDTDName(xdbGetCtx(), this.nodeId); }
    return null;
  }

  /**
   * General entity lookups fall back to the static builtin table when the declared table lacks the
   * name; parameter entity lookups use only the parameter table. Example: on a DTD with no
   * declarations, findEntity("amp", false) returns the builtin entry while findEntity("amp", true)
   * returns null.
   */
  public final Entity findEntity(String entityName, boolean parameterEntity) {
    Object found = null;
    switch (this.flags & 0x3)
    {
    case 1:
      if (!parameterEntity) {
        Hashtable table = xdkGetEntities();
        if (table != null)
          found = (Entity)table.get(entityName);
        if (found == null)
          found = builtin.get(entityName);
      }
      else {
        Hashtable table = xdkGetParEntities();
        if (table != null)
          found = (Entity)table.get(entityName);
      }
      if (found != null) {
        return (Entity)found;
      }
      return null;
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }

    return null;
  }

  /**
   * Returns null both when no element was ever declared and when the name is unknown.
   */
  public final ElementDecl findElementDecl(String elementName)
  {
    switch (this.flags & 0x3)
    {
    case 1:
      Hashtable table = xdkGetElementDecls();
      return table == null ? null : (ElementDecl)table.get(elementName);
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }

    return null;
  }

  public final Notation findNotation(String notationName)
  {
    switch (this.flags & 0x3)
    {
    case 1:
      Hashtable table = xdkGetNotations();
      return table == null ? null : (Notation)table.get(notationName);
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }

    return null;
  }

  /**
   * Builds a new XML Schema document from the mode 1 declarations. Notations become notation
   * elements. Each element declaration the builder gathers for the root tag becomes a content
   * model element, whose child references are converted against the list of defined names. If the
   * builder returns no declarations, the schema holds only the notations.
   */
  public XMLDocument convertDTD2Schema()
  {
    switch (this.flags & 0x3) {
    case 1:
      XMLDocument schemaDoc = new XMLDocument();
      DTD2SchemaBuilder builder = new DTD2SchemaBuilder();
      XMLElement[] notationElems = builder.getNotationDecls(this, schemaDoc);
      ElementDecl[] decls = builder.getElementDecls(this, getRootTag());
      if (decls == null) {
        return builder.buildSchemaTree(null, notationElems, schemaDoc);
      }
      String[] definedNames = builder.getDefinedElems(decls);

      int count = decls.length;
      XMLElement[] contentRoots = new XMLElement[count];
      XMLElement[] clonedRoots = new XMLElement[count];
      ElementDecl decl = null;
      XMLElement extension = null; XMLElement complexType = null;
      for (int j = 0; j < count; j++)
      {
        decl = decls[j];
        XMLElement[] attrElems = builder.getAttrDecls(decl, schemaDoc);

        contentRoots[j] = decl.getContentModelRoot(schemaDoc, decl);
        contentRoots[j] = builder.convert2ref(contentRoots[j], definedNames);
        XMLElement typeElem;
        // Attributes must sit inside a complexType. If one exists along the first-child chain of
        // the content model, the attributes are appended to it. Otherwise the element gets a
        // complexType, simpleContent and extension based on xs:string, so it keeps text content
        // while carrying the attributes.
        if (attrElems != null)
        {
          // descend through first children looking for an existing xs:complexType
          for (typeElem = (XMLElement)contentRoots[j].getFirstChild(); 
            (typeElem != null) && (!typeElem.getNodeName().equals("xs:complexType"));
            typeElem = (XMLElement)typeElem.getFirstChild());
          if (typeElem != null) {
            for (int k = 0; k < attrElems.length; k++) {
              typeElem.appendChild(attrElems[k]);
            }
          }
          else {
            complexType = (XMLElement)schemaDoc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:complexType");
            XMLElement simpleContent = (XMLElement)schemaDoc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:simpleContent");
            extension = (XMLElement)schemaDoc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:extension");
            extension.setAttributeNS("", "base", "xs:string");
            simpleContent.appendChild(extension);
            complexType.appendChild(simpleContent);
            contentRoots[j].appendChild(complexType);

            for (int k = 0; k < attrElems.length; k++) {
              extension.appendChild(attrElems[k]);
            }
            // The inline complexType now defines the element's type, so a type attribute left from
            // the content model would clash with it and is removed.
            contentRoots[j].removeAttributeNS("", "type");
          }
        }
        // A deep clone is what buildSchemaTree receives; contentRoots keeps the working copy.
        clonedRoots[j] = ((XMLElement)contentRoots[j].cloneNode(true));
      }
      return builder.buildSchemaTree(clonedRoots, notationElems, schemaDoc);
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }

    return null;
  }

  /**
   * Like the two OutputStream variants, this prints only the declarations (externalOnly true),
   * with no DOCTYPE wrapper, then calls finalFlush; only mode 1 is supported.
   */
  public void printExternalDTD(PrintWriter writer) throws IOException
  {
    switch (this.flags & 0x3)
    {
    case 1:
      XMLOutputStream out = new XMLOutputStream(writer);
      print(out, true);
      out.finalFlush();
      break;
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }
  }

  public void printExternalDTD(OutputStream target) throws IOException
  {
    switch (this.flags & 0x3)
    {
    case 1:
      XMLOutputStream out = new XMLOutputStream(target);
      // With no encoding given, the byte stream is written as UTF-8.
      out.setEncoding("UTF-8", true, true);
      print(out, true);
      out.finalFlush();
      break;
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }
  }

  public void printExternalDTD(OutputStream target, String encoding) throws IOException
  {
    switch (this.flags & 0x3)
    {
    case 1:
      XMLOutputStream out = new XMLOutputStream(target);
      out.setEncoding(encoding, true, true);
      print(out, true);
      out.finalFlush();
      break;
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }
  }

  /**
   * Wraps the ObjectOutput in a CXML stream and writes this node with its declarations;
   * readExternal reads the same layout back.
   */
  public void writeExternal(ObjectOutput objectOut) throws IOException
  {
    CXMLStream cxmlStream = new CXMLStream();
    cxmlStream.setObjectOutput(objectOut);
    CXMLWriter cxmlWriter = (CXMLWriter)cxmlStream.getInfosetWriter();
    cxmlWriter.init();
    writeNodeInfo(cxmlWriter, true, false);
    cxmlWriter.close();
    cxmlStream.close();
  }

  /**
   * Writes a byte-tagged record in this order: start marker 31, root tag, internal-subset flag,
   * system id, public id, each declaration in list order, then end marker 22. readNodeInfo expects
   * exactly this order. Any writer that is not a CXMLWriter is ignored. An IOException is rethrown
   * unchecked because the signature declares none.
   */
  public void writeNodeInfo(InfosetWriter infosetWriter, boolean withChildren, boolean deep)
  {
    if (!(infosetWriter instanceof CXMLWriter))
      return;
    try {
      CXMLWriter cxmlWriter = (CXMLWriter)infosetWriter;
      cxmlWriter.writeByte(31);
      cxmlWriter.writeUTF(getRootTag());
      cxmlWriter.writeBoolean(isNodeFlag(65536));
      // The ids come straight from the array slots rather than through the mode switch, so this
      // path relies on mode 1 data.
      cxmlWriter.writeUTF(xdkGetSystemId());
      cxmlWriter.writeUTF(xdkGetPublicId());

      if (withChildren) {
        Vector children = xdkGetDTDChildren();
        if (children != null) {
          int size = children.size();
          for (int j = 0; j < size; j++)
            ((XMLNode)children.elementAt(j)).writeNodeInfo(infosetWriter, true, deep);
        }
      }
      // The end marker is what lets readNodeInfo leave its declaration loop.
      cxmlWriter.writeByte(22); } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  public void readExternal(ObjectInput objectIn)
    throws IOException, ClassNotFoundException
  {
    CXMLStream cxmlStream = new CXMLStream();
    cxmlStream.setObjectInput(objectIn);
    CXMLReader cxmlReader = (CXMLReader)cxmlStream.getInfosetReader();
    // The reader is initialised before reading, mirroring the writer init in writeExternal.
    cxmlReader.init();
    readExternalNodeInfo(cxmlReader);
  }

  /**
   * There are two paths. A reader that is not a CXMLReader supplies a finished doctype, whose
   * fields and declarations are copied into this node. A CXMLReader is read field by field, in the
   * order writeNodeInfo wrote them.
   */
  public void readNodeInfo(InfosetReader infosetReader, boolean withChildren)
  {
    if (!(infosetReader instanceof CXMLReader)) {
      DTD sourceDTD = infosetReader.getDoctype();
      xdkSetQxName(sourceDTD.xdkGetQxName());
      xdkSetSystemId(sourceDTD.xdkGetSystemId());
      xdkSetPublicId(sourceDTD.xdkGetPublicId());
      setNodeFlag(65536, sourceDTD.isNodeFlag(65536));

      Vector sourceChildren = sourceDTD.xdkGetDTDChildren();
      if (sourceChildren == null)
        return;
      XMLDocument ownerDoc = getDocument();
      int size = sourceChildren.size();
      for (int i = 0; i < size; i++) {
        XMLNode child = (XMLNode)sourceChildren.elementAt(i);
        short type = child.getNodeType();
        // Each declaration is copied with this DTD's flags and registered by node type: 13 element
        // declaration, 12 notation, 6 entity. A child of any other type is not registered.
        XMLNode copy = child.xdkCopyNode(ownerDoc, this.flags);
        if (type == 13)
          addElementDecl((ElementDecl)copy);
        else if (type == 12)
          addNotation((XMLNotation)copy);
        else if (type == 6) {
          addEntity((XMLEntity)copy, ((XMLEntity)copy).isParameterEntity());
        }
      }
      return;
    }

    try
    {
      CXMLReader cxmlReader = (CXMLReader)infosetReader;
      // Skips the start marker that writeNodeInfo wrote first.
      cxmlReader.readByte();
      setRootTag(cxmlReader.readUTF());
      setNodeFlag(65536, cxmlReader.readBoolean());

      xdkSetSystemId(cxmlReader.readUTF());
      xdkSetPublicId(cxmlReader.readUTF());

      if (withChildren) {
        XMLDocument ownerDoc = getDocument();

        Object declNode = null;
        // The marker is only peeked, so each child's readNodeInfo gets the stream still positioned
        // at it: 17 entity, 18 notation, 19 element declaration. The end marker 22 is consumed
        // here. Any other byte stops the loop and stays unread.
        while (true) {

          switch (cxmlReader.peekByte()) {
          case 17:
            declNode = (XMLEntity)ownerDoc.createNodeFromType((short)6);
            ((XMLNode)declNode).readNodeInfo(infosetReader, true);
            addEntity((XMLEntity)declNode, ((XMLEntity)declNode).isParameterEntity());
            break;
          case 18:
            declNode = (XMLNotation)ownerDoc.createNodeFromType((short)12);
            ((XMLNotation)declNode).readNodeInfo(infosetReader, false);
            addNotation((XMLNotation)declNode);
            break;
          case 19:
            declNode = (ElementDecl)ownerDoc.createNodeFromType((short)13);
            ((ElementDecl)declNode).readNodeInfo(infosetReader, true);
            addElementDecl((ElementDecl)declNode);
            break;
          case 22:
            cxmlReader.readByte();
            return;
          default:
            return; } 
        }
      }
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Creates a new DTD in targetDoc with the same name, ids and internal-subset flag. With bit 8 of
   * copyFlags set, or with no declarations, the copy is returned bare. Otherwise each element
   * declaration, notation and entity is copied in list order and re-registered through the add
   * methods, which rebuild the copy's name tables and children list.
   */
  XMLNode xdkCopyNode(XMLDocument targetDoc, int copyFlags) {
    DTD copyDTD = (DTD)targetDoc.createNodeFromType((short)10);
    copyDTD.xdkSetQxName(xdkGetQxName());
    copyDTD.xdkSetSystemId(xdkGetSystemId());
    copyDTD.xdkSetPublicId(xdkGetPublicId());
    copyDTD.setNodeFlag(65536, isNodeFlag(65536));

    Vector children = xdkGetDTDChildren();
    if (((copyFlags & 0x8) == 8) || (children == null)) {
      return copyDTD;
    }
    int size = children.size();
    for (int i = 0; i < size; i++) {
      XMLNode child = (XMLNode)children.elementAt(i);
      short type = child.getNodeType();
      XMLNode childCopy = child.xdkCopyNode(targetDoc, copyFlags);
      if (type == 13) {
        copyDTD.addElementDecl((ElementDecl)childCopy);
      } else if (type == 12) {
        copyDTD.addNotation((XMLNotation)childCopy);
      } else if (type == 6) {
        copyDTD.addEntity((XMLEntity)childCopy, ((XMLEntity)childCopy).isParameterEntity());
      }
    }
    return copyDTD;
  }

  /**
   * Picks the general or parameter table and creates it with capacity 20 on first use. A duplicate
   * name replaces the table entry, but the entity is still appended to the children list, so the
   * list can hold both and printing emits both. Unlike the other add methods, this sets no back
   * reference to the DTD on the entity.
   */
  final void addEntity(XMLEntity entity, boolean parameterEntity) {
    switch (this.flags & 0x3)
    {
    case 1:
      if (!parameterEntity) {
        Hashtable table = xdkGetEntities();
        if (table == null) {
          table = new Hashtable(20);
          xdkSetEntities(table);
        }
        table.put(entity.getNodeName(), entity);
      }
      else {
        Hashtable table = xdkGetParEntities();
        if (table == null) {
          table = new Hashtable(20);
          xdkSetParEntities(table);
        }
        table.put(entity.getNodeName(), entity);
      }
      xdkAppendDTDNode(entity);
      break;
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }
  }

  /**
   * Also sets the declaration's back reference to this DTD before appending it to the ordered
   * children list.
   */
  final void addElementDecl(ElementDecl decl) {
    switch (this.flags & 0x3)
    {
    case 1:
      Hashtable table = xdkGetElementDecls();
      if (table == null) {
        table = new Hashtable(20);
        xdkSetElementDecls(table);
      }
      table.put(decl.getNodeName(), decl);
      decl.xdkSetDTD(this);
      xdkAppendDTDNode(decl);
      break;
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }
  }

  /**
   * Same pattern as addElementDecl: lazy table with capacity 20, name replaces any earlier entry,
   * back reference set, then appended to the list.
   */
  final void addNotation(XMLNotation notation) {
    switch (this.flags & 0x3)
    {
    case 1:
      Hashtable table = xdkGetNotations();
      if (table == null) {
        table = new Hashtable(20);
        xdkSetNotations(table);
      }
      table.put(notation.getNodeName(), notation);
      notation.xdkSetDTD(this);
      xdkAppendDTDNode(notation);
      break;
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }
  }

  // Node fields live in the shared data array, at nodeId plus a DTD_* slot index.
  XMLNode xdkGetParentNode()
  {
    return (XMLNode)this.data[(0 + (int)this.nodeId)];
  }
  void xdkSetParentNode(XMLNode parent) {
    this.data[(0 + (int)this.nodeId)] = parent;
  }
  QxName xdkGetQxName() {
    return (QxName)this.data[(1 + (int)this.nodeId)];
  }
  void xdkSetQxName(QxName qxName) {
    this.data[(1 + (int)this.nodeId)] = qxName;
  }
  Vector xdkGetDTDChildren() {
    return (Vector)this.data[(2 + (int)this.nodeId)];
  }
  void xdkSetDTDChildren(Vector children) {
    this.data[(2 + (int)this.nodeId)] = children;
  }
  String xdkGetSystemId() {
    return (String)this.data[(3 + (int)this.nodeId)];
  }
  void xdkSetSystemId(String systemId) {
    this.data[(3 + (int)this.nodeId)] = systemId;
  }
  String xdkGetPublicId() {
    return (String)this.data[(4 + (int)this.nodeId)];
  }
  void xdkSetPublicId(String publicId) {
    this.data[(4 + (int)this.nodeId)] = publicId;
  }
  /**
   * When flag 2048 is set, the next sibling is built on demand. The slot may hold a NodeReference,
   * whose node is returned if get() yields one and whose offset is reused otherwise. It may also
   * hold a bare Offset, a plain node that is returned directly, or anything else, which gives
   * null. A node built from an offset is stored back as a NodeReference, given this DTD's parent,
   * and recorded as the parent's last child. It is linked back to this node unless the document
   * has flag 2097152.
   */
  XMLNode xdkGetNextNode() {
    Object next = this.data[(5 + (int)this.nodeId)];
    InfosetReader.Offset offset;
    if (isNodeFlag(2048))
    {
      // lazily materialize the next sibling from the infoset reader
      XMLNode cached;
      if ((next instanceof NodeReference)) {
        NodeReference ref = (NodeReference)next;
        cached = (XMLNode)ref.get();

        if (cached != null) {
          return cached;
        }
        offset = ref.offset;
      } else {
        if ((next instanceof InfosetReader.Offset)) {
          offset = (InfosetReader.Offset)next;
        }
        else
        {
          if ((next instanceof XMLNode)) {
            return (XMLNode)next;
          }
          return null;
        }

      }

      XMLNode parent = xdkGetParentNode();
      XMLNode created = getDocument().createNodeFromOffset(offset, xdkGetReader(), parent);

      NodeReference newRef = new NodeReference(created, offset);
      xdkSetNextNode(newRef);
      created.xdkSetParentNode(parent);
      parent.xdkSetLastChild(newRef);

      if (!getDocument().isNodeFlag(2097152)) {
        created.xdkSetPrevNode(this);
      }
      return created;
    }
    return (XMLNode)next;
  }
  /**
   * Under flag 2048, storing a concrete node first calls xdkKeepNode; offsets and references are
   * stored as they are.
   */
  void xdkSetNextNode(Object next) {
    if ((isNodeFlag(2048)) && ((next instanceof XMLNode)))
    {
      xdkKeepNode();
    }
    this.data[(5 + (int)this.nodeId)] = next;
  }
  XMLNode xdkGetPrevNode() {
    return (XMLNode)this.data[(6 + (int)this.nodeId)];
  }
  void xdkSetPrevNode(XMLNode prev) {
    this.data[(6 + (int)this.nodeId)] = prev;
  }
  Hashtable xdkGetEntities() {
    return (Hashtable)this.data[(7 + (int)this.nodeId)];
  }
  void xdkSetEntities(Hashtable table) {
    this.data[(7 + (int)this.nodeId)] = table;
  }
  Hashtable xdkGetParEntities() {
    return (Hashtable)this.data[(8 + (int)this.nodeId)];
  }
  void xdkSetParEntities(Hashtable table) {
    this.data[(8 + (int)this.nodeId)] = table;
  }
  Hashtable xdkGetElementDecls() {
    return (Hashtable)this.data[(9 + (int)this.nodeId)];
  }
  void xdkSetElementDecls(Hashtable table) {
    this.data[(9 + (int)this.nodeId)] = table;
  }
  Hashtable xdkGetNotations() {
    return (Hashtable)this.data[(10 + (int)this.nodeId)];
  }
  void xdkSetNotations(Hashtable table) {
    this.data[(10 + (int)this.nodeId)] = table;
  }

  /**
   * Slots 0 to 10 always exist. Flag 2048 adds slots 11 and 12 for the offset and reader, giving
   * 13.
   */
  int xdkGetNodeArraySize() {
    return isNodeFlag(2048) ? 13 : 11;
  }

  void print(OutputStream target, boolean externalOnly) throws IOException {
    XMLOutputStream out = new XMLOutputStream(target);
    print(out, externalOnly);
    out.finalFlush();
  }

  /**
   * With externalOnly false the full DOCTYPE is written. A public id gives PUBLIC followed by both
   * quoted ids; a system id alone gives SYSTEM with that id; with neither, only the root name
   * appears. Declarations go in brackets only when INTERNAL_SUBSET is set. With externalOnly true,
   * only the declarations are printed, and the flag is passed on to each one's print.
   */
  void print(XMLOutputStream out, boolean externalOnly) throws IOException
  {
    if (!externalOnly) {
      out.writeChars("<!DOCTYPE ");
      out.writeChars(getRootTag());
      if (getPublicId() != null) {
        out.writeChars(" PUBLIC ");
        out.writeQuotedString(getPublicId());
        out.writeChars(" ");
        out.writeQuotedString(getSystemId());
      } else if (getSystemId() != null) {
        out.writeChars(" SYSTEM ");
        out.writeQuotedString(getSystemId());
      }

      if (isNodeFlag(65536)) {
        out.writeChars(" [");
        out.writeNewLine();

        out.addIndent(1);
        printChildren(out, false);
        out.addIndent(-1);

        out.writeChars("]>");
        out.writeNewLine();
      }
      else {
        out.writeChars(">");
        out.writeNewLine();
      }
    } else {
      printChildren(out, true);
    }
    out.flush();
  }

  /**
   * Prints the declarations in insertion order, the order in which the add methods appended them.
   */
  void printChildren(XMLOutputStream out, boolean externalOnly) throws IOException
  {
    Vector children = xdkGetDTDChildren();
    if (children != null) {
      int size = children.size();
      for (int j = 0; j < size; j++)
        ((XMLNode)children.elementAt(j)).print(out, externalOnly);
      out.flush();
    }
  }

  /**
   * Creates the ordered children list when the first declaration arrives.
   */
  private void xdkAppendDTDNode(Node declNode)
  {
    Vector children = xdkGetDTDChildren();
    if (children == null) {
      children = new Vector();
      xdkSetDTDChildren(children);
    }
    children.addElement(declNode);
  }

  /**
   * Creates an entity in the owner document without registering it; the caller must pass it to
   * addEntity. flagged sets node flag 65536 on the entity.
   */
  XMLEntity createEntityDecl(String entityName, boolean flagged) {
    switch (this.flags & 0x3)
    {
    case 1:
      XMLEntity entity = (XMLEntity)((XMLDocument)this.data[0]).createNodeFromType((short)6);
      entity.xdkSetQxName(QxNameHash.create("", entityName, "", entityName));
      if (flagged) {
        entity.setNodeFlag(65536);
      }
      return entity;
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }

    return null;
  }

  /**
   * Always sets node flag 65536 on the new declaration and, like the other create methods, does
   * not register it.
   */
  ElementDecl createElementDecl(String elementName)
  {
    switch (this.flags & 0x3)
    {
    case 1:
      ElementDecl decl = (ElementDecl)((XMLDocument)this.data[0]).createNodeFromType((short)13);
      decl.xdkSetQxName(QxNameHash.create("", elementName, "", elementName));
      decl.setNodeFlag(65536);
      return decl;
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }

    return null;
  }

  /**
   * Sets the content model type on top of the plain declaration; mode 2 throws here before the
   * inner call is reached.
   */
  ElementDecl createElementDecl(String elementName, byte modelType) {
    switch (this.flags & 0x3)
    {
    case 1:
      ElementDecl decl = createElementDecl(elementName);
      decl.xdkGetContentModel().type = modelType;
      return decl;
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }

    return null;
  }

  XMLNotation createNotationDecl(String notationName) {
    switch (this.flags & 0x3)
    {
    case 1:
      XMLNotation notation = (XMLNotation)((XMLDocument)this.data[0]).createNodeFromType((short)12);
      notation.xdkSetQxName(QxNameHash.create("", notationName, "", notationName));
      return notation;
    case 2:
      throw new XMLDOMException((short)9, 21997, getXMLError());
    }

    return null;
  }
  InfosetReader.Offset xdkGetOffset() {
    return (InfosetReader.Offset)this.data[(11 + (int)this.nodeId)];
  }
  InfosetReader xdkGetReader() {
    return (InfosetReader)this.data[(12 + (int)this.nodeId)];
  }
  /**
   * Offset and reader are written together; xdkGetNextNode reads the reader back through
   * xdkGetReader when it builds a sibling.
   */
  void xdkSetOffset(InfosetReader.Offset offset, InfosetReader infosetReader) {
    this.data[(11 + (int)this.nodeId)] = offset;
    this.data[(12 + (int)this.nodeId)] = infosetReader;
  }

  private native long xdbGetDTDEntities(long ctx, long node);

  private native long xdbGetDTDNotations(long ctx, long node);

  private native String xdbGetDTDPublicId(long ctx, long node);

  private native String xdbGetDTDSystemId(long ctx, long node);

  private native String xdbGetDTDName(long ctx, long node);

  /**
   * Takes the implementation from the document in element 0, without the DETACHED_DTD check that
   * getOwnerDocument makes.
   */
  public XMLDOMImplementation getOwnerImplementation()
  {
    XMLDocument ownerDoc = (XMLDocument)this.data[0];
    XMLDOMImplementation impl = (XMLDOMImplementation)ownerDoc.getImplementation();
    return impl;
  }

  /**
   * Shared by every DTD instance, filled once by the static block, and consulted by findEntity
   * only for general entities.
   */
  static Hashtable builtin = new Hashtable(20);
  static final int INTERNAL_SUBSET = 65536;
  static final int DETACHED_DTD = 131072;
  private static final int DTD_PARENT = 0;
  private static final int DTD_QXNAME = 1;
  private static final int DTD_CHILDREN = 2;
  private static final int DTD_SYSID = 3;
  private static final int DTD_PUBID = 4;
  private static final int DTD_NEXTNODE = 5;
  private static final int DTD_PREVNODE = 6;
  private static final int DTD_ENTITIES = 7;
  private static final int DTD_PARENTITIES = 8;
  private static final int DTD_ELEMDECLS = 9;
  private static final int DTD_NOTATIONS = 10;
  private static final int DTD_OFFSET = 11;
  private static final int DTD_READER = 12;
  /**
   * Equals the slot count without the offset and reader slots, the value xdkGetNodeArraySize
   * returns when flag 2048 is clear.
   */
  private static final int DTD_DATASZ = 11;

  /**
   * Runs once at class load, so the six entries are in place before any findEntity call can reach
   * the table.
   */
  static
  {
    builtin.put("apos", new XMLEntity("apos", false, 39, true));

    builtin.put("quot", new XMLEntity("quot", false, 34, true));

    builtin.put("amp", new XMLEntity("amp", false, 38, true));

    builtin.put("lt", new XMLEntity("lt", false, 60, true));

    builtin.put("gt", new XMLEntity("gt", false, 62, true));

    builtin.put("nbsp", new XMLEntity("nbsp", false, 160, true));
  }
}
