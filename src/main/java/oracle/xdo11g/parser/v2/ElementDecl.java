package oracle.xdo11g.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import oracle.xdo11g.comp.CXMLReader;
import oracle.xdo11g.comp.CXMLStream;
import oracle.xdo11g.comp.CXMLWriter;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * ElementDecl represents a DOM element declaration.
 */

public class ElementDecl
extends XMLNode implements Serializable, Externalizable
{
  /**
   * content model type - it's defined as a constant EMPTY
   */
  public static final byte EMPTY = 1;

  /**
   * content model type - it's defined as a constant ANY
   */
  public static final byte ANY = 2;

  /**
   * content model type - it's defined as a constant MIXED
   */
  public static final byte MIXED = 3;

  /**
   * content model type - it's defined as a constant ELEMENTS
   */ 
  public static final byte ELEMENTS = 4;

  /**
   * cp type - it's defined as a constant ELEMENT
   */
  public static final int ELEMENT = 1001;

  /**
   * cp type - it's defined as a constant OR
   */
  public static final int OR = 1002;

  /**
   * cp type - it's defined as a constant COMMA
   */
  public static final int COMMA = 1003;

  /**
   * cp type - it's defined as a constant QMARK
   */
  public static final int QMARK = 1004;

  /**
   * cp type - it's defined as a constant ASTERISK
   */
  public static final int ASTERISK = 1005;

  /**
   * cp type - it's defined as a constant PLUS
   */
  public static final int PLUS = 1006;

  /**
   * node flag - declaration comes from the external subset
   */
  static final int EXTERNAL = 128;

  /**
   * node flag - the element has been declared
   */
  static final int ELEMENT_DECLARED = 65536;

  /**
   * node flag - an ID attribute is declared for the element
   */
  static final int ID_ATTR_DECL = 131072;

  /**
   * Data slot of the DTD
   */
  private static final int EDECL_DTD = 0;

  /**
   * Data slot of the qualified name
   */
  private static final int EDECL_QXNAME = 1;

  /**
   * Data slot of the content model
   */
  private static final int EDECL_CMODEL = 2;

  /**
   * Data slot of the attribute declarations
   */
  private static final int EDECL_ADECLS = 3;

  /**
   * Number of data slots
   */
  private static final int EDECL_DATASZ = 4;


 /**
  * Constructs an ElementDecl with an empty content model.
  */
  public ElementDecl()
  {
    // The content model is installed before any accessor runs, because getContentType,
    // validateContent and the print and write paths read it without a null check. ELEMENT_DECLARED
    // starts set, so getContentElements does not return null for a new declaration.
    xdkSetContentModel(new ContentModel());
    setNodeFlag(ELEMENT_DECLARED);
  }

 /**
  * Constructs an ElementDecl owned by the given document.
  * @param doc doc
  */
  ElementDecl(XMLDocument doc)
  {
    super(doc);
    xdkSetContentModel(new ContentModel());
    setNodeFlag(ELEMENT_DECLARED);
  }

  /**
   * Receives the type defined for this <code>Node</code>. This value is defined in 
   * the NodeType enumeration In the case of ElementDecl it is 
   * <code>ELEMENT_DECLARATION_NODE (13)</code>.
   * 
   * @return type of this node.
   */
  public short getNodeType()
  {
    return 13;
  }
  
  /**
   * Returns the name of this <code>Node</code>. The meaning of this name is 
   * implementation dependent.
   * 
   * @return node name.
   */
  public String getNodeName() 
  {
    // low two flag bits: 1 = node data kept locally, 2 = xdb-backed node
    switch (flags & 3) 
    {
      case 1 :
        return xdkGetQxName().getQName();
      case 2 : 
        return xdbGetNodeName(xdbGetCtx(), nodeId);
      // Every accessor here branches on the low two flag bits the same way. Mode 1 uses the local
      // data slots, mode 2 throws NOT_SUPPORTED_ERR, and any other value yields a neutral result
      // such as null, false or -1.
      default :
        return null;
    }
  }
  
 /**
  * Validates the content; that is, if this element decl has a content 
  * model, then it will be used to validate the element.
  * 
  * @param element Element object of element.
  * @return true if content model validates successfully; otherwise false.
  */
  public boolean validateContent(Element element)
  {
    switch (flags & 3) 
    {
      case 1 :
        ContentModel cmodel = xdkGetContentModel();
        // EMPTY fails on any child at all, including text or comments. ANY accepts without looking
        // at the DTD. Only MIXED and ELEMENTS reach the content model.
        if(cmodel.type == EMPTY)
          return !element.hasChildNodes();
        else if(cmodel.type == ANY)
          return true;
        return cmodel.validateContent((XMLElement)element, xdkGetDTD());
        
      case 2:
        throw new XMLDOMException( DOMException.NOT_SUPPORTED_ERR
                                   , 21997
                                   , getXMLError());
      default:
        return false;
    }
  }

 /**
  *Returns the list of expected children elements if it is not EMPTY nor ANY.
  *If EMPTY or ANY, the result of getContentElements() is returned.
  *
  * @param element element
  * @return The list of expected Elements
  */
  public Vector expectedElements(Element element)
  {
    switch (flags & 3) 
    {
      case 1 :
        ContentModel cmodel = xdkGetContentModel();
        // For EMPTY this passes through getContentElements, which returns null, so callers must
        // handle a null result here as well as an empty one.
        if(cmodel.type == EMPTY || cmodel.type == ANY)
          return getContentElements();
        return cmodel.expectedElements((XMLElement)element, xdkGetDTD());
        
      case 2 :
        throw new XMLDOMException( DOMException.NOT_SUPPORTED_ERR
                                   , 21997
                                   , getXMLError());
      default :
        return null;
    }
  }

 /**
  * Returns the attribute decl <code>NamedNodeMap</code> containing the DTDs
  * of all attributes defined on this element.
  *
  * @return map of {name, attr_decl} for attrdeclns of this element.
  */
  public NamedNodeMap getAttrDecls()
  {
    switch (flags & 3) 
    {
      case 1 :
        Vector adecls = xdkGetAttrDecls();
        return (adecls != null) ?  new DTDDecl(adecls) : null;
        
      case 2 : 
        throw new XMLDOMException( DOMException.NOT_SUPPORTED_ERR
                                   , 21997
                                   , getXMLError());
      default : 
        return null;
    }
  }

 /**
  * Returns the attribute decl with a given node name.
  *
  * @param name name.
  * @return attrdecl corresponding to the name, otherwise null.
  */
  public final AttrDecl findAttrDecl(String name)
  {
    switch (flags & 3) 
    {
      case 1 :
        Vector v = xdkGetAttrDecls();
        if(v != null)
        {
          // The lookup name is built with an empty prefix and namespace, and the qualified name
          // equals the local name. A name such as "a:b" is therefore compared whole. This matches
          // how readNodeInfo stores names. The first match in list order wins.
          QxName qn = QxNameHash.create("",name,"",name);
          Enumeration attrs = v.elements();
          while (attrs.hasMoreElements()) 
          {
            AttrDecl ad = (AttrDecl)attrs.nextElement();
            if(qn.equals(ad.xdkGetQxName()))
            {
              return ad;
            }
          }
        }
        return null;
        
      case 2 :
        throw new XMLDOMException( DOMException.NOT_SUPPORTED_ERR
                                   , 21997
                                   , getXMLError());
      default :
        return null;
    }
  }

  /**
   * Returns the content type
   *
   * @return content type (either of EMPTY, ANY, MIXED or ELEMENTS)
   */
  public int getContentType()
  {
    switch (flags & 3) 
    {
      case 1 :
        return xdkGetContentModel().type;
        
      case 2 : 
        throw new XMLDOMException( DOMException.NOT_SUPPORTED_ERR
                                   , 21997
                                   , getXMLError());
      default :
        return -1;
    }
  }

  /**
   * Returns the element names which can be used as immediate children nodes
   * of this Element node.
   *
   * @return Vector of element names, or null if the content type is EMPTY
   * or the element is not declared.
   */
  public final Vector getContentElements()
  {
    switch (flags & 3) 
    {
      case 1 :
        ContentModel cmodel = xdkGetContentModel();
        if(!isNodeFlag(ELEMENT_DECLARED)) return null;
        Vector ret = new Vector();
        // EMPTY gives null. ANY lists every element declared in the DTD, in DTD order, or null
        // when there is no DTD. Otherwise the result is a clone of the model's list, so callers
        // may change it without altering the model.
        if (cmodel.type ==  EMPTY) 
          return null;
        else if (cmodel.type ==  ANY) 
        {
          DTD dtd = xdkGetDTD();
          if ( dtd == null ) return null;
          Vector eles = dtd.xdkGetDTDChildren();
          Enumeration elemdecls = eles.elements();
          while (elemdecls.hasMoreElements()) 
          {
            Object decl = elemdecls.nextElement();
            if (decl instanceof ElementDecl)
              ret.addElement( ((ElementDecl)decl).getNodeName() );
          }
        }
        else
          ret = (Vector)cmodel.getContentElements().clone();
        return ret;
        
      case 2 :
        throw new XMLDOMException( DOMException.NOT_SUPPORTED_ERR
                                   , 21997
                                   , getXMLError());
      default :
        return null;
    }
  }

 /**
  * Returns the parse tree.
  *
  * @return The root of the content model parse tree
  */
  public final Node getParseTree()
  {
    switch (flags & 3) 
    {
      case 1 :
        // EMPTY and ANY have no parsed model, and so no parse tree.
        ContentModel cmodel = xdkGetContentModel();
        return (cmodel.content == null) ? null : cmodel.getRoot();
      case 2 :
        throw new XMLDOMException( DOMException.NOT_SUPPORTED_ERR
                                   , 21997
                                   , getXMLError());
      default :
        return null;
    }
  }

  // XML Based Serialization
  public void writeExternal(ObjectOutput oo)
  throws IOException
  {
    // This writes the deep form, so attribute declarations are included and readExternal reads
    // them back.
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
    // Only CXMLWriter has the byte-level calls used below; any other writer gets nothing written.
    if(!(writer instanceof CXMLWriter)) return;

    try {
      CXMLWriter cw = (CXMLWriter) writer;
      // Record layout: byte 19, name, type byte, model string (only for MIXED and ELEMENTS), then
      // the declared, ID and external flags, then attribute records when deep, then byte 22.
      // readNodeInfo reads in exactly this order.
      cw.writeByte(19);
      cw.writeUTF(getNodeName());
      ContentModel cm = xdkGetContentModel();
      cw.writeByte(cm.type);
      if (cm.type != EMPTY && cm.type != ANY)
        cw.writeUTF(cm.getStringValue());
      cw.writeBoolean(isNodeFlag(ELEMENT_DECLARED));
      cw.writeBoolean(isNodeFlag(ID_ATTR_DECL));
      cw.writeBoolean(isNodeFlag(EXTERNAL));
  
      if(deep)
      {
        Vector attrs = xdkGetAttrDecls();
        if (attrs != null) 
        {
          int adslen = attrs.size();
          for(int i = 0 ; i < adslen ; i++)
            ((AttrDecl)attrs.elementAt(i)).writeNodeInfo(writer, false, false);
        }
      }
      // readNodeInfo's loop stops on this end byte.
      cw.writeByte(22);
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
    if(!(reader instanceof CXMLReader)) return;

    try {
      CXMLReader cr = (CXMLReader) reader;
      cr.readByte();  // discard Begin tag.
      String name = cr.readUTF();
      // The name is stored with an empty prefix and namespace, the same form findAttrDecl and
      // getAttrDeclIndex build for lookups.
      xdkSetQxName(QxNameHash.create("", name, "", name));
      ContentModel cm = xdkGetContentModel();
      // The existing content model object is updated in place. Its type must be read first,
      // because it decides whether a model string follows.
      cm.type = cr.readByte();
      if (cm.type != EMPTY && cm.type != ANY)
      {
        cm.parseContentModel(cr.readUTF());
      }
      setNodeFlag(ELEMENT_DECLARED, cr.readBoolean());
      setNodeFlag(ID_ATTR_DECL, cr.readBoolean());
      setNodeFlag(EXTERNAL, cr.readBoolean());
      if (deep)
      {
        XMLDocument doc = getDocument();
      LOOP:
        while (true) 
        {
          // Peeking leaves the byte in the stream. 22 is consumed and ends this record, 32 starts
          // an attribute record that AttrDecl reads itself, and any other byte stops without
          // consuming.
          switch(cr.peekByte()) 
          {
          case 22:
            cr.readByte();
            break LOOP;
          case 32:
            // Node type 14 is created through the owning document, so getDocument must be non-null
            // when deep is true.
            AttrDecl atdel = (AttrDecl)doc.createNodeFromType((short) 14);
            atdel.readNodeInfo(reader, false);  // no more attr nodes as parameters.
            addAttrDecl(atdel);
            break;
          default :
            break LOOP;
          }
        }
      }
    } catch (IOException e) {
      // thrown from cr stream methods - should be no exception.
    }
  }

  // internal usage

  /**
   * get the DTD
   */
  DTD xdkGetDTD() 
  {
    // Each declaration owns four consecutive slots of data starting at nodeId: 0 DTD, 1 name, 2
    // content model, 3 attribute list. For example, nodeId 40 uses slots 40 to 43.
    return (DTD)data[(int)nodeId + EDECL_DTD];
  }

  /**
   * set the DTD
   */
  void  xdkSetDTD(DTD dtd) 
  {
    data[(int)nodeId + EDECL_DTD] = dtd;
  }

  /**
   * Get the QxName of the Element TagName
   *
   * @return QxName
   */
  QxName xdkGetQxName() 
  {
    return (QxName)data[(int)nodeId + EDECL_QXNAME];
  }

  /**
   * Set the QxName of the Element TagName
   *
   * @param qxn QxName of the Element node
   */
  void  xdkSetQxName(QxName qxn) 
  {
    data[(int)nodeId + EDECL_QXNAME] = qxn;
  }

  ContentModel xdkGetContentModel()
  {
    return (ContentModel)data[(int)nodeId + EDECL_CMODEL];
  }

  void xdkSetContentModel(ContentModel cm)
  {
    data[(int)nodeId + EDECL_CMODEL] = cm;
  }

  Vector xdkGetAttrDecls()
  {
    return (Vector)data[(int)nodeId + EDECL_ADECLS];
  }  

  void xdkSetAttrDecls(Vector attrdecls)
  {
    data[(int)nodeId + EDECL_ADECLS] = attrdecls;
  }

  int xdkGetNodeArraySize()
  {
    // This must stay equal to the number of slots used from nodeId, or neighbouring nodes' data
    // would be overwritten.
    return EDECL_DATASZ;
  }

  /**
   * checkName & Advance the master parse tree for an input element name.
   *
   * @param pstate the parser state
   * @param eleName the firing element's name
   * @return true if the model validates in the current state. else false.
   * @exception XMLParseException		Parser Exception
   */
  boolean checkContent(ParserState pstate, String eleName) 
    throws XMLParseException
  {
    switch (flags & 3) 
    {
      case 1:
        return xdkGetContentModel().checkContent(pstate, eleName);
        
      case 2:
        throw new XMLDOMException( DOMException.NOT_SUPPORTED_ERR
                                   , 21997
                                   , getXMLError());
      default:
        return false;
    }
  }

  /** 
   * acceptState - are we allowed to close the element.
   *
   * @param pstate The parser state
   * @return Whether we can close the element in the current state
   * @exception XMLParseException Parser Exception
   */
  boolean checkAcceptState(ParserState pstate) 
    throws XMLParseException 
  {
    switch (flags & 3) 
    {
      case 1:
        return xdkGetContentModel().checkAcceptState(pstate);
      case 2 :
        throw new XMLDOMException( DOMException.NOT_SUPPORTED_ERR
                                   , 21997
                                   , getXMLError());
      default:
        return false;
    }
  }


  /**
   * Find the set of element declarations which can be used as the
   * next input element decl in the given state.
   *
   * @param pstate The parser state
   * @return The list of expected elements
   */
  final Vector expectedElements(int pstate) 
  {
    switch (flags & 3) 
    {
      case 1:
        ContentModel cmodel = xdkGetContentModel();
        if(cmodel.type == EMPTY)
          return new Vector(0);
        // EMPTY yields an empty Vector here rather than null, unlike getContentElements. ANY is
        // left to the content model.
        return cmodel.expectedElements(pstate);
        
      case 2 :
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR
                                  , 21997
                                  , getXMLError());
      default:
        return null;
    }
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
    // The DTD, name and content model are copied as references, so the copy shares the same
    // ContentModel object.
    ElementDecl ele = (ElementDecl)doc.createNodeFromType((short) 13);
    ele.xdkSetDTD(xdkGetDTD());
    ele.xdkSetQxName(xdkGetQxName());
    ele.xdkSetContentModel(xdkGetContentModel());
    ele.setNodeFlag(ELEMENT_DECLARED, isNodeFlag(ELEMENT_DECLARED));
    ele.setNodeFlag(EXTERNAL, isNodeFlag(EXTERNAL));
    
    // shallow copy: attribute declarations are not copied
    if((op & 8) == 8)
      return ele;

    Vector adecls = xdkGetAttrDecls();
    if(adecls == null)
      return ele;

    // The ID flag is carried over only on a non-shallow copy that has attribute declarations;
    // otherwise the copy keeps its default.
    ele.setNodeFlag(ID_ATTR_DECL, isNodeFlag(ID_ATTR_DECL));

    int adslen = adecls.size();        
    // Each attribute declaration is copied into doc and re-parented to the copy through
    // addAttrDecl.
    for(int i = 0 ; i < adslen ; i++)
      ele.addAttrDecl((AttrDecl)((AttrDecl)adecls.elementAt(i)).xdkCopyNode(doc, op));
    return ele;
  }

  /**
   * Add to the attribute declaration.
   */
  final void addAttrDecl(AttrDecl ad)
  {
    // The list is created on the first add. Duplicate names are not checked. In modes other than 1
    // and 2 the call does nothing.
    switch (flags & 3) 
    {
      case 1:
        Vector adecls = xdkGetAttrDecls();
        if (adecls == null) 
        {
          adecls = new Vector();
          xdkSetAttrDecls(adecls);
        }
        adecls.addElement(ad);
        ad.xdkSetParentNode(this);
        break;
      case 2 :
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR
                                  , 21997
                                  , getXMLError());
    }
  }

  /**
   * Return the attribute decl index whose name is given.
   *
   * @return -1 if not found. the index on Elementdecl's attrdecls otherwise.
   */
  final int getAttrDeclIndex(String name)
  {
    switch (flags & 3) 
    {
      case 1:
        Vector adecls = xdkGetAttrDecls();
        if (adecls != null) 
        {
          QxName qn = QxNameHash.create("",name,"",name);
          // The index is a position in the list and shifts whenever removeAttrDeclAt removes an
          // earlier entry.
          for(int i = 0 ; i < adecls.size() ; i++)
            if(qn.equals(((AttrDecl)adecls.elementAt(i)).xdkGetQxName()))
              return i;
        }
        break;
      case 2 :
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR
                                  , 21997
                                  , getXMLError());
    }
    return -1;
  }

  /**
   * Removes the attribute decl at the given index.
   */
  final void removeAttrDeclAt(int _index)
  {
    switch (flags & 3) 
    {
      case 1:
        Vector adecls = xdkGetAttrDecls();
        // An index outside the list makes Vector throw ArrayIndexOutOfBoundsException.
        if (adecls != null)
          adecls.removeElementAt(_index);
        break;
      case 2 :
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR
                                  , 21997
                                  , getXMLError());
    }
  }

 /**
  * Converts the internal parse tree representation to a serialized
  *	version.
  *
  * @param doc the document tree into which it will be added.
  * @param root the root elementdecl for this tree.
  * @return XMLElement the root element in the new serialtree.
  */
  final XMLElement getContentModelRoot(XMLDocument doc, ElementDecl root)
  {
    switch (flags & 3) 
    {
      case 1:
        return xdkGetContentModel().d2sdom(doc, root);
      case 2 :
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR
                                  , 21997
                                  , getXMLError());
    }
    return null;
  }

  /**
   * Output the node to the output stream
   *
   * @param xos output stream
   * @param orig print declarations from the external subset or not
   * @exception IOException
   */
  void print(XMLOutputStream xos, boolean orig) 
  throws IOException
  {
    // The declaration is printed only when its external flag equals orig and it is declared.
    // Attribute declarations are visited regardless, and each one applies orig itself.
    if(orig == isNodeFlag(EXTERNAL) && isNodeFlag(ELEMENT_DECLARED))
    {
      xos.writeChars("<!ELEMENT ");
      xos.writeChars(getNodeName()+ " ");
      xdkGetContentModel().print(xos);
      xos.writeChars(">");
      xos.writeNewLine();
    }      

    Vector adecls = xdkGetAttrDecls();
    if (adecls != null) 
    {
      int len = adecls.size();
      for(int i = 0 ; i < len ; i++)
        ((AttrDecl)adecls.elementAt(i)).print(xos, orig);
      // The flush happens only when attribute declarations exist.
      xos.flush();
    }
  }

}
