package oracle.xdo11g.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import oracle.jdbc.internal.OracleConnection;
import oracle.xdb.XMLType;
import oracle.xdo11g.parser.schema.XMLSchema;
import oracle.xdo11g.parser.schema.XMLSchemaNode;
import oracle.xdo11g.parser.schema.XSDElement;
import oracle.xdo11g.parser.schema.XSDException;
import oracle.xdo11g.parser.schema.XSDNode;
import oracle.xdo11g.parser.schema.XSDSimpleType;
import oracle.xdo11g.parser.schema.XSDValidator;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.scalable.StreamingXPath;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;
import oracle.xdo11g.util.XMLUtil;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NameList;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;
import org.w3c.dom.validation.DocumentEditVAL;
import org.w3c.dom.validation.ExceptionVAL;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * DOM document node. Most methods switch on flags&3: mode 1 keeps the tree in Java objects, and
 * mode 2 works through native xdb calls on nodeId and a native context. Any other mode value falls
 * through to the default return after the switch (null, false, 0 or 7).
 */
public class XMLDocument extends XMLElement implements Document,
  DocumentTraversal, DocumentRange,
  DocumentEvent,
  Externalizable, DocumentEditVAL, EventTarget
{
  /**
   * Shared by every document made with the no-arg constructor. setLocale and
   * setStrictErrorChecking on one such document therefore change it for all of them.
   */
  public static final XMLError defErr = new XMLError();

  XMLError err;
  XMLDebugInfo debugInfo;
  String sysId;
  HashMap nodeProperties;
  Hashtable ids;
  DOMLocator locator;
  XSDValidator validator;
  XMLSchema schema;
  boolean validChecking;
  Object [] currentData;
  long currentId;
  long xmlctx;
  int m_conntype;
  DOMConfiguration config;
  InfosetReader reader;
  InfosetWriter writer;
  NodeReadHandler nodeHandler;
  Connection conn;
  ArrayList updateList;
  boolean scalable;
  String version,
    encoding,
    standalone,
    inputEncoding;

  static final QxName CLASS_QNAME = QxNameHash.create("", "#document", "", "#document");
  static final XMLDOMImplementation domImplXdk     = new XMLDOMImplementation();
  final static int AUTO_EVENTS             = 0x010000;
  final static int TRAVERSAL_EVENTS        = 0x040000;
  /**
   * PARTIAL_DOM has the same bit as TRAVERSAL_EVENTS, so setting either one sets both. The xmlns
   * attribute code and createNodeIterator set it under the PARTIAL_DOM name.
   */
  final static int PARTIAL_DOM             = 0x040000;
  final static int DOC_ORDERED             = 0x080000;
  private static final String osName;
  static
  {
    String tmp;
    try
    {
      // If reading the property throws, an empty name is used and the Windows library is never
      // loaded.
      tmp = System.getProperty("os.name");
    }
    catch (Exception e)
    {
      tmp = "";
    }
    osName = tmp;
  }

  DocumentType dtd =null;
  private int linenumberstart;
  private int linenumberend;

  static {
    // The default comes from the system property oracle.xdo11g.parser.default.character.set, or
    // UTF-8 if reading it throws. The block assigns defaultEncoding before its declaration further
    // down, which Java allows for an assignment by simple name.
    String defaultEncodingTmp;
    try
    {
      defaultEncodingTmp = System.getProperty("oracle.xdo11g.parser.default.character.set", "UTF-8");
    }
    catch ( Exception e)
    {
      defaultEncodingTmp = "UTF-8"; // default encoding is UTF-8
    }
    defaultEncoding = defaultEncodingTmp;
  }
  private static final String defaultEncoding;

  // Various flags
  public final static int ANON_DOCUMENT      = 0x00100000;
  public final static int NO_PREV_LINKS      = 0x00200000;
  final static int LAZY_DOC            = 0x00400000;
  /**
   * ACCESS covers two bits, 0x00800000 and 0x01000000. getAccessMode shifts them down by 23:
   * READ_ONLY gives 1, FORWARD_READ gives 2, STREAM_READ gives 3 and any other mode gives 0.
   */
  final static int ACCESS              = 0x01800000;

  public final static int COMPACT_OFF = 0x02000000;

  static final int DATA_ARRAY_LARGE = 4096;
  static final int DATA_ARRAY_SMALL = 1024;
  
  native long xdbCreateDocument(long ctx, String ns, String tag);
  native long xdbCreateElement(long ctx, long dococId, String ns, String tag);
  native long xdbCreateDocumentFragment(long ctx, long docId);
  native long xdbCreateTextNode(long ctx, long docId, String text);
  native long xdbCreateAttribute(long ctx, long docId, String ns, String tag, String value);
  native long xdbCreateEntityRef(long ctx, long docId, String value);
  native long xdbCreatePI(long ctx, long docId, String name, String content);
  native long xdbCreateComment(long ctx, long docId, String value);
  native long xdbCreateCDATANode(long ctx, long docId, String value);
  native long xdbGetElementsByTag(long ctx, long docId, String ns, String tag);
  native long xdbGetElementById(long ctx, long docId, String elementId);
  native void xdbDestroyDocument(long ctx, long docId);
  native long xdbGetDocumentElement(long ctx, long docId);
  native long xdbGetDocType(long ctx, long docId);
  native int xdbSetDocOrder(long ctx, long docId, int compact);

  static native long xdbCreateContext(long envh, long svch, long errh);
  static native void xdbDestroyContext(long ctx);

  /**
   * Constructs an empty document. The internal data is empty and the
   * node is readable and updatable. You can parse it using
   * <code>parse</code> methods.
   */
  public XMLDocument()
  {
    err = defErr;
  }

  /**
   * Builds a document over a database connection. On Windows the oraxml11 library is loaded before
   * any native call. Connection type 0 returns at once, leaving no native context or node id. An
   * SQLException is printed and swallowed, leaving the document partly built. nodeId 0 asks for a
   * new native document; any other value wraps an existing one.
   */
  public XMLDocument (Connection conn, long nodeId)
  {
    try
    {
      this.conn = conn;
      err = new XMLError();
      if (XMLType.getConnType(conn) == 0)
        return;
      if (osName != null) {
          if (osName.toUpperCase().startsWith("WINDOWS")) {
              System.loadLibrary("oraxml11"); 
          }
      }

      setNodeFlag(2, 3);
      data = new Object[1];
      data[0] = this;
      xmlctx = xdbCreateContextFromConn(conn);

      if (nodeId == 0) {
        this.nodeId = xdbCreateDocument(xdbGetCtx(), null, null);
      }
      else {
        this.nodeId = nodeId;
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
  }

 /**
  * Makes a new native document on a caller-supplied context. m_conntype stays 0, so freeNode will
  * not destroy this context.
  */
 public XMLDocument (long xmlctx)
  {
    this(xmlctx, (long)0);
    this.nodeId = xdbCreateDocument(xdbGetCtx(), null, null);
  }

  /**
   * Wraps an existing native node id on a caller-owned context. m_conntype stays 0, so freeNode
   * leaves the context alone.
   */
  public XMLDocument (long xmlctx, long nodeId)
  {
    setNodeFlag(2, 3);
    data = new Object[1];
    data[0] = this;
    err = new XMLError();
    this.xmlctx = xmlctx;
    this.nodeId = nodeId;
  }

  /**
   * Makes an empty document of the same mode; mode 2 shares this document's native context. Any
   * other mode gives null.
   */
  XMLDocument createDocument()
  {
    switch (flags&3)
    {
    case 1:
      return new XMLDocument();
  
    case 2:
      return new XMLDocument(xdbGetCtx());
    }
    return null;
  }

  /**
   * Mode 2 always returns null.
   */
  DTD createDoctype(String qname, String pubid, String sysid)
  {
    XMLNode dtd = null;
    switch (flags&3)
    {
    case 1:
      dtd =   (XMLNode)createNodeFromType(Node.DOCUMENT_TYPE_NODE);
      ((DTD)dtd).setRootTag(qname);
      ((DTD)dtd).xdkSetSystemId(sysid);
      ((DTD)dtd).xdkSetPublicId(pubid);
      break;
  
    case 2:
      dtd= null;
    }
    return (DTD)dtd;
  }

  void setAccessMode(String accessMode)
  {
    // Strings are compared by reference, so only the constant objects themselves select a mode. An
    // equal string built elsewhere clears the access bits, the same as UPDATEABLE.
    if (accessMode == STREAM_READ)
    {
      setNodeFlag(ACCESS);
    }
    else if (accessMode == FORWARD_READ)
    {
      setNodeFlag(16777216);
      setNodeFlag(NO_PREV_LINKS);
    }
    else if (accessMode == READ_ONLY)
    {
      setNodeFlag(8388608);
    }
    else
    {
      resetNodeFlag(ACCESS);
    }
  }

  int getAccessMode()
  {
    return (flags&ACCESS)>>23;
  }

  boolean isReadOnly()
  {
    // True for any nonzero access mode, not only READ_ONLY.
    return (flags & ACCESS)>0;
  }

  /* Lazy Parsing */
  public InfosetReader getInfosetReader()
  {
    return reader;
  }

  /**
   * Attaches a reader for lazy parsing and reads the document start. Event 7 is what writeNodeInfo
   * emits before the declaration fields, and 8 is what it emits after the children. If the first
   * event is not 7, only flag 524288 is set and nothing more is read. If 8 follows directly, the
   * document has no children and no first-child offset is recorded.
   */
  public void setInfosetReader(InfosetReader reader)
  {
    this.reader = reader;
    setNodeFlag(524288);
    reader.next();
    if (reader.getEventType() != 7)
    {
      return;
    }
    version = reader.getVersion();
    encoding = reader.getEncoding();
    standalone = reader.getStandalone();

    setNodeFlag(2048);
    xdkSetOffset(reader.getOffset(), reader);
    reader.next();
    if (reader.getEventType() == 8)
    {
      return;
    }
    xdkSetFirstChild(reader.getOffset());
    setNodeFlag(4096);
    setNodeFlag(32768);
  }

  void setInfosetWriter(InfosetWriter writer)
  {
    this.writer = writer;
  }

  public void setNodeReadHandler(NodeReadHandler handler)
  {
    nodeHandler = handler;
  }

  /**
   * Sets the same flag 2048 that setInfosetReader sets after the start event, and starts an empty
   * update list.
   */
  public void setScalable(String accessMode)
  {
    setNodeFlag(2048);
    scalable = true;
    setAccessMode(accessMode);
    updateList = new ArrayList();
  }

  public void save(InfosetWriter writer)
    throws IOException
  {
    writeNodeInfo(writer, true, false);
  }

  public void save(InfosetWriter writer, boolean writePos)
  {
    writeNodeInfo(writer, true, writePos);
  }

  /**
   * The first reader seen is cloned and kept as the document reader. A reader equal to it gets
   * that shared clone back. Any other reader gets a fresh clone on each call, and that clone is
   * not kept.
   */
  InfosetReader getReaderClone(InfosetReader rdr)
  {
    if (reader == null)
    {
      reader = (InfosetReader)rdr.clone();
    }
    if (!reader.equals(rdr))
    {
      return (InfosetReader)rdr.clone();
    }
    else
      return reader;
  }

  /** Return the Document Type Declaration (see DocumentType) associated with this document.
    * For HTML documents as well as XML documents without a document type declaration this
    * returns null.
    */
  public DocumentType getDoctype()
  {
    // Mode 1 looks only at children before the first element, so a doctype placed after the root
    // is not found. Mode 2 wraps the native doctype in a new DTD object on every call.
    XMLNode node;
    long doctypeId;
    DTD dtd;

    switch (flags&3)
    {
    case 1:
      if (this.dtd!=null)
        return this.dtd;

      for (node = (XMLNode)getFirstChild(); node != null; node = (XMLNode)node.getNextSibling())
      {
        if (node instanceof DTD)
          break;
        else if (node instanceof XMLElement)
          return null;
      }
      return (DocumentType)node;
  
    case 2:
      doctypeId = xdbGetDocType(xdbGetCtx(), nodeId);
      if (doctypeId !=0)
      {
        dtd = new DTD(this);
        return (DocumentType)dtd.setNodeId(doctypeId);
      }
      return null;
    }

    return null;

  }

  /** The "nodeType" field indicates that this is a document node. */
  public short getNodeType()
  {
    return DOCUMENT_NODE;
  }

  // Qualified Naming
  public QxName getQName()      { return CLASS_QNAME; }
  // DOM L1 (Node interface)
  public String getNodeName()       { return "#document"; }
  public String getNodeLocalName()  { return "#document"; }
  // DOM L2 (Node interface)
  public String getPrefix()         { return null; }
  public String getNodePrefix()     { return ""; }
  public Node getParentNode()       { return null; }

  /**
   * Mode 1 shares one static implementation. Mode 2 builds a new one on each call, carrying the
   * connection and the THICK kind.
   */
  public DOMImplementation getImplementation()
  {
    XMLDOMImplementation dom;
    switch (flags&3)
    {
    case 1:
      return domImplXdk;
  
    case 2:
      dom = new XMLDOMImplementation();
      dom.setAttribute(CONNECTION, conn);
      dom.setAttribute(KIND, THICK);
      return dom;
    }
    return null;
  }

  public String getNamespaceURI()   { return null; }
  public String getNamespace()      { return null; }
  public String getLocalName()      { return null; }
  public Node getPreviousSibling()  { return null; }
  public Node getNextSibling()      { return null; }
  public NamedNodeMap getAttributes()
  { return null; }

  /**
   * Gets the top-level element.  This returns the document element, the
   * root, the top-level tag.  Might be extended, or overriden in a
   * sub-class to behave slightly differently.
   */
  public Element getDocumentElement ()
  {
    // Mode 1 returns the first element child, skipping comments, processing instructions and the
    // doctype. Mode 2 returns null when the native id is 0.
    XMLNode node;
    long rootId;

    switch (flags&3)
    {
    case 1:
      for (node = (XMLNode)getFirstChild();
          node != null && !(node instanceof XMLElement);
          node = (XMLNode)node.getNextSibling())
      {}
  
      return (Element)node;
  
    case 2:
      rootId = xdbGetDocumentElement(xdbGetCtx(), nodeId);
      if (rootId!=0)
      {
        return (Element)xdbGetNodeFromId(rootId, ELEMENT_NODE);
      }
      else
        return null;
    }
    return null;
  }

  /**
   * Returns null, since a document has no owner document.
   */
  public Document getOwnerDocument ()
  {
    return null;
  }

  /**
   * Creates an element in the namespace "" with the given name.
   *
   * @param name must be a valid XML element name
   *
   * @see XMLUtil#validateName(String)
   */
  public Element createElement (String name) throws DOMException
  {
    XMLElement element;

    XMLUtil.validateName(name);

    // Mode 2 passes a null namespace to the native call, while the Java node is created with "".
    // Flag 256 is what importNode checks to recreate the element the same way.
    element = (XMLElement)createNodeFromType(Node.ELEMENT_NODE, "", name);
    element.setNodeFlag(256);
    switch (flags&3)
    {
    case 1:
      element.xdkSetQxName(QxNameHash.create("",name, "", name));
      return element;
  
    case 2:
      element.setNodeId(xdbCreateElement(xdbGetCtx(), nodeId, null, name));
      return element;
    }
    return null;
  }

  /**
   * Creates an empty document fragment.  This "container" doesn't correspond to
   * anything in a document's content (and it won't be displayed or printed) but
   * is able to hold multiple other nodes.  Useful when creating, moving, and
   * copying collections of nodes around.
   */
  public DocumentFragment createDocumentFragment ()
  {
    XMLDocumentFragment fragment;

    fragment = (XMLDocumentFragment)createNodeFromType(Node.DOCUMENT_FRAGMENT_NODE);
    switch (flags&3)
    {
    case 1:
      return fragment;
  
    case 2:
      fragment.setNodeId(xdbCreateDocumentFragment(xdbGetCtx(), nodeId));
      return fragment;
    }
    return null;
  }

  /**
   * Creates a text node encapsulating the specified textual contents.
   * Such nodes are suitable for ignorable whitespace.
   *
   * @see #createTextNode(char[],int,int)
   */
  public Text createTextNode (String text)
  {
    XMLText textnode;

    textnode = (XMLText)createNodeFromType(Node.TEXT_NODE);
    switch (flags&3)
    {
    case 1:
      textnode.xdkSetNodeValue(text);
      return textnode;
  
    case 2:
      textnode.setNodeId(xdbCreateTextNode(xdbGetCtx(), nodeId, text));
      return textnode;
    }
    return null;
  }

  /**
   * Creates a text node encapsulating the specified textual contents.
   * Such nodes are suitable for ignorable whitespace.
   *
   * @see #createTextNode(java.lang.String)
   */
  public Text createTextNode (char[] buf, int offset, int len)
  {
    XMLText      text;

    switch (flags&3)
    {
    case 1:
      text = (XMLText)createNodeFromType(Node.TEXT_NODE);
      text.addText(buf, offset, len);
      return text;
  
    // Mode 2 goes through the String form so the text reaches the native call.
    case 2: return createTextNode(new String(buf, offset, len));
    }
    return null;
  }

  /**
   * Creates a comment node, with the specified text.
   */
  public Comment createComment (String text)
  {
    XMLComment comment;

    comment = (XMLComment)createNodeFromType(Node.COMMENT_NODE);
    switch (flags&3)
    {
    case 1:
      comment.xdkSetNodeValue(text);
      return comment;
  
    case 2:
      comment.setNodeId(xdbCreateComment(xdbGetCtx(), nodeId, text));
      return comment;
    }
    return null;
  }

  /**
   * Creates a CDATA section node, with the specified text.
   */
  public CDATASection createCDATASection (String text) throws DOMException
  {
    XMLCDATA c;
    c = (XMLCDATA)createNodeFromType(Node.CDATA_SECTION_NODE);

    switch (flags&3)
    {
    case 1:
      c.xdkSetNodeValue(text);
      return c;

    case 2:
      c.setNodeId(xdbCreateCDATANode(xdbGetCtx(), nodeId, text));
      return c;
    }
    return null;
  }

  /**
   * Creates a Processing Instruction node, with the specified target name
   * and instruction contents.
   *
   * @exception DOMException INVALID_CHARACTER_ERR if the target is reserved
   */
  public ProcessingInstruction createProcessingInstruction (String name, String contents)
    throws DOMException
  {
    XMLPI     node;

    // A target starting with xml in any letter case is refused before name validation, except the
    // exact lowercase xml-stylesheet. Example: XML-data and Xml-stylesheet are refused, and
    // xml-stylesheet is accepted. A null name throws NullPointerException here.
    if (name.toLowerCase().startsWith("xml") && !name.equals("xml-stylesheet"))
    {
      throw new XMLDOMException(DOMException.INVALID_CHARACTER_ERR, 20009, err, name);
    }
    XMLUtil.validateName(name);

    node = (XMLPI)createNodeFromType(Node.PROCESSING_INSTRUCTION_NODE);
    switch (flags&3)
    {
    case 1:
      node.xdkSetNodeValue(contents);
      node.xdkSetQxName(QxNameHash.create("",name, "", name));
      return node;
  
    case 2:
      node.setNodeId(xdbCreatePI(xdbGetCtx(), nodeId, name, contents));
      return node;
    }
    return null;
  }

  /**
   * Creates a PI with a fully qualified name
   */
  ProcessingInstruction createProcessingInstruction(QxName qname, String contents) throws DOMException
  {
    XMLPI node;

    // No reserved-name check or name validation here, and the result is always a Java node
    // whatever the mode.
    node = (XMLPI)createNodeFromType(Node.PROCESSING_INSTRUCTION_NODE);
    node.xdkSetNodeValue(contents);
    node.xdkSetQxName(qname);
    return (ProcessingInstruction)node;
  }

  /**
   * Creates an Attribute of the given name, whose value is not
   * specified in the document.
   *
   * @see #createAttributeNS
   */
  public Attr createAttribute (String name) throws DOMException
  {
    XMLAttr attr;

    XMLUtil.validateName(name);

    // Mode 1 attributes start with value "" and the AUTO_EVENTS flag.
    attr = (XMLAttr)createNodeFromType(Node.ATTRIBUTE_NODE, "", name);
    attr.setNodeFlag(256);
    switch (flags&3)
    {
    case 1:
      attr.xdkSetQxName(QxNameHash.create("",name, "", name));
      attr.xdkSetNodeValue("");
      attr.setNodeFlag(AUTO_EVENTS);
      return attr;
  
    case 2:
      attr.setNodeId(xdbCreateAttribute(xdbGetCtx(), nodeId, null, name, null));
      return attr;
    }
    return null;
  }

  /**
   * Creates an entity reference with the given name.
   */
  public EntityReference createEntityReference (String name) throws DOMException
  {
    XMLEntityReference e;

    XMLUtil.validateName(name);

    e = (XMLEntityReference)createNodeFromType(Node.ENTITY_REFERENCE_NODE);
    switch (flags&3)
    {
    case 1:
      e.xdkSetQxName(QxNameHash.create("",name, "", name));
      return e;
  
    case 2:
      e.setNodeId(xdbCreateEntityRef(xdbGetCtx(), nodeId, name));
      return e;
    }
    return null;
  }

  /**
   * Returns a list of all elements in the document whose tag name
   * matches the specified one.
   *
   * @see #getElementsByTagNameNS
   */
  public NodeList getElementsByTagName (String tagname)
  {
    // Mode 1 returns an empty list when there is no root. Mode 2 searches every namespace through
    // "*" and returns null when the native call gives 0.
    XMLElement documentElement;
    XMLNodeList mynl;
    long nl;

    switch (flags&3)
    {
    case 1:
      documentElement = (XMLElement)getDocumentElement();
      if (documentElement == null)
        return new XMLNodeList(); // avoid null pointer exception
      mynl = new XMLNodeList();

      return (XMLNodeList)documentElement.getElementsByTagName(tagname.intern(),
                      mynl, documentElement, null);
  
    case 2:
      nl = xdbGetElementsByTag(xdbGetCtx(), nodeId, "*", tagname);
      if (nl!=0)
        return new XMLNodeList(this, nl);
      return null;
    }
    return null;

  }

  /**
   * Mode 1 only closes the infoset reader. Mode 2 destroys the native document and then destroys
   * the context only if this document built it from a connection. Type 1 uses xdbDestroyContext;
   * type 2 goes through XMLType, and an SQLException there is ignored. Flag 1024 is then set; mode
   * 1 never sets it.
   */
  public void freeNode()
  {
    switch (flags&3)
    {
    case 1:
      if (reader != null)
      {
        reader.close();
      }
      break;
  
    case 2:
    xdbDestroyDocument(xdbGetCtx(), nodeId);
      switch (m_conntype)
      {
      case 1:
        xdbDestroyContext(xdbGetCtx());
        break;
  
      case 2:
        try
        {
          XMLType.destroyContext(xdbGetCtx());
        }
        catch (SQLException e){}
        break;
      }
      setNodeFlag(1024);
    }
  }

  public boolean checkTypeNSName(int nodeType, String namespace, String name)
  {
    return false;
  }

  /**
   * Only elements, processing instructions, comments and doctypes are accepted as direct children.
   * Text, attributes and fragments are refused.
   */
  void checkChildType(int nodeType)
    throws DOMException
  {
    switch (nodeType)
    {
    case ELEMENT_NODE: case PROCESSING_INSTRUCTION_NODE:
    case COMMENT_NODE: case DOCUMENT_TYPE_NODE:
      return;

    default:
      throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR, 21003, err,
        XMLUtil.nodeTypeToString(nodeType),
        XMLUtil.nodeTypeToString(getNodeType()));
    }
  }

  /**
   * Adds the specified child to the end of this node's child list.
   * The child must be a valid child of this node.  If the child
   * is already within a Node, it is first unlinked (as if
   * removeChild were called).
   *
   * @exception DOMException INVALID (child's) NODE.
   */
  public Node appendChild (Node _newChild) throws DOMException
  {
    short childType;

    // A document holds at most one element and one doctype. A second of either is refused with
    // HIERARCHY_REQUEST_ERR.
    childType = _newChild.getNodeType();
    if (childType == ELEMENT_NODE)
    {
      if (getDocumentElement() != null)
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR, 21004, err,
                      XMLUtil.nodeTypeToString(childType));
      return (XMLElement)super.appendChild(_newChild);
    }
    else if (childType == DOCUMENT_TYPE_NODE)
    {
      if (getDoctype() != null)
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR, 21004, err,
                      XMLUtil.nodeTypeToString(childType));
      ((DTD)_newChild).resetNodeFlag(131072);
      return (DTD)super.appendChild(_newChild);
    }
    else
      return (XMLNode)super.appendChild(_newChild);
  }

  public Node replaceChild (Node newChild, Node oldChild)
    throws DOMException
  {
    XMLElement documentElement;
    XMLNode doctype;
    short childType;
    Node node;

    // An element may only replace the current document element, or any child while there is no
    // document element. A doctype may only replace the current doctype in the same way. A null
    // oldChild is refused before any of these checks.
    if (oldChild==null)
      throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 21012, err);

    childType = newChild.getNodeType();
    if (childType == ELEMENT_NODE)
    {
      documentElement= (XMLElement)getDocumentElement();
      if (documentElement != null && oldChild != documentElement)
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR, 21004, err,
                      XMLUtil.nodeTypeToString(childType));
      node = super.replaceChild(newChild, oldChild);
    }
    else if (childType == DOCUMENT_TYPE_NODE)
    {
      doctype = (XMLNode)getDoctype();
      if (doctype != null && oldChild != doctype)
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR, 21004, err,
                      XMLUtil.nodeTypeToString(childType));
      ((DTD)newChild).resetNodeFlag(131072);
      node = super.replaceChild(newChild, oldChild);
    }
    else
    {
      node = super.replaceChild(newChild, oldChild);
    }
    return node;
  }

  /**
   * Delete the child from this node's child list, returning a reference to it.
   */

  public Node removeChild (Node oldChild) throws DOMException
  {
    return super.removeChild(oldChild);
  }

  /**
   * Inserts a child node before the named referenceNode,
   * or at the end if referenceNode is not given.
   */

  public Node insertBefore (Node newChild, Node refChild) throws DOMException
  {
    short              childType;

    childType = newChild.getNodeType();
    // An element may not be placed directly before the doctype.
    if (refChild != null && refChild instanceof DTD && (childType == ELEMENT_NODE))
    {
      throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR, 21004, err,
                      XMLUtil.nodeTypeToString(childType));
    }

    if (childType == ELEMENT_NODE)
    {
      if (getDocumentElement() != null)
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR, 21004, err,
                      XMLUtil.nodeTypeToString(childType));
      return (XMLElement)super.insertBefore(newChild, refChild);
    }
    else if (childType == DOCUMENT_TYPE_NODE)
    {
      if (getDoctype() != null)
        throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR, 21004, err,
                      XMLUtil.nodeTypeToString(childType));
      ((DTD)newChild).resetNodeFlag(131072);
      return (DTD)super.insertBefore(newChild, refChild);
    }
    else
    {
      return super.insertBefore(newChild, refChild);
    }
  }



  /**
   * Points copy at the same stored position as node without reading the subtree. The position is
   * held through a reader owned by this document. Only the offset of the first child is recorded,
   * together with flag 32768.
   */
  XMLNode xdkCopyOffset(XMLNode node, XMLNode copy)
  {
    InfosetReader rdr = node.xdkGetReader();
    if (!rdr.equals(reader))
    {
      // This will create reader only if it different from document
      // reader, otherwise document reader will be returned
      rdr = getReaderClone(rdr);
    }
    copy.xdkSetOffset(node.xdkGetOffset(), rdr);
    XMLNode child = node.xdkGetFirstChild();
    if (child != null)
    {
      copy.xdkSetFirstChild(child.xdkGetOffset());
      copy.setNodeFlag(32768);
    }
    return copy;
  }

  /**
   * Declaration fields are copied, and the validator, schema, debug info and DOM configuration
   * objects are shared with the original by reference. cloneType bit 8 gives a copy with no
   * children. Otherwise each child is copied with the same cloneType and appended, so the
   * one-element and one-doctype checks in appendChild apply.
   */
  XMLNode xdkCopyNode(XMLDocument doc, int cloneType)
  {
    XMLDocument copy = createDocument();
    Node child;
    copy.debugInfo = debugInfo;
    copy.sysId = sysId;
    copy.validator = validator;
    copy.schema = schema;
    copy.validChecking = validChecking;
    copy.version = version;
    copy.encoding = encoding;
    copy.standalone = standalone;
    copy.config = config;
    copy.inputEncoding = inputEncoding;

    // a shallow copy keeps no children
    if ((cloneType & 8) == 8)
    {
      return copy;
    }
    child = getFirstChild();
    while (child != null)
    {
      copy.appendChild(((XMLNode)child).xdkCopyNode(copy, cloneType));
      child = child.getNextSibling();
    }
    return copy;
  }

  /**
   * Parses the external DTD at sysId with a new DOMParser. The result is inserted before the first
   * child, or it replaces the existing doctype. Any failure becomes an XMLDOMException with code 0
   * and the original message.
   */
  public void setParsedDoctype(String name, String sysId, String pubId)
    throws DOMException
  {
    XMLNode firstChild;
    DTD newDtd;
    DTD dtd;

    switch (flags&3)
    {
    case 1:
      firstChild = (XMLNode)getFirstChild();
      try
      {
        dtd = (DTD)getDoctype();
        DOMParser parser = new DOMParser();
        parser.parseDTD(sysId, name);
        newDtd = parser.getDoctype();
        if (dtd == null)
          dtd = (DTD)insertBefore(newDtd, firstChild);
        else
          dtd = (DTD)replaceChild(newDtd, dtd);

        dtd.xdkSetSystemId(sysId);
        dtd.xdkSetPublicId(pubId);
        dtd.xdkSetQxName(QxNameHash.create("",name, "", name));
        return;
      }
      catch (Exception e)
      {
        throw new XMLDOMException((short)0, e.getMessage());
      }
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
  }

  /**
   * Sets the DTD for this document.
   */

  public void setDoctype (String rootName, String sysId, String pubId)
  {
    // Creates an empty doctype ahead of the first child when none exists; otherwise it only
    // updates the existing one's ids and name.
    XMLNode firstChild;
    DTD dtd;

    switch (flags&3)
    {
    case 1:
      firstChild = (XMLNode)getFirstChild();
      dtd = (DTD)getDoctype();
      if (dtd == null)
      {
        dtd = (DTD)createNodeFromType(Node.DOCUMENT_TYPE_NODE);
        insertBefore(dtd, firstChild);
      }
  
      dtd.xdkSetSystemId(sysId);
      dtd.xdkSetPublicId(pubId);
      dtd.xdkSetQxName(QxNameHash.create("",rootName, "", rootName));
      return;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
  }

  public void addID(String id, XMLElement element)
  {
    // A repeated id replaces the element stored earlier.
    if (ids == null)
      ids = new Hashtable(20);
    ids.put(id, element);
  }

  void removeID(String id)
  {
    if (ids != null)
      ids.remove(id);
  }

  /**
   * Returns the element whose "ID" attribute has the specified
   * value within this document, else null.
   */
  public XMLElement getIDElement(String id)
  {
    return (XMLElement)getElementById(id);
  }

  public Hashtable getIDHashtable()
  {
    return ids;
  }

  /**
   * Returns a string which holds all the nested cdata for each child,
   * and this child's children.  The text returned will have newlines
   * and whitespace as originally parsed.
   *
   * @return a String which displays the entire cdata for all children.
   */
  public String getText ()
  {
     XMLElement documentElement;

     // Empty string when there is no document element.
     documentElement = (XMLElement)getDocumentElement();
     if (documentElement != null)
       return documentElement.getText();
     else
       return "";
  }

  /**
   * Prints this document on the specified PrintWriter.
   */
  public void print (PrintWriter o) throws IOException
  {
    PrintDriver driver = new XMLPrintDriver(o);
    print(driver);
    driver.flush();
  }


  /**
   * Prints this document on the specified Writer.
   */
  public void print (Writer o) throws IOException
  {
     PrintDriver driver = new XMLPrintDriver(o);
     print(driver);
     driver.flush();
  }

  /**
   * Prints this document on the specified OutputStream.
   */
  public void print (OutputStream o) throws IOException
  {
    PrintDriver driver = new XMLPrintDriver(o);
    print(driver);
    driver.flush();
  }

  /**
   * Prints this document on the specified OutputStream.
   */
  public void print (OutputStream o, String encoding) throws IOException
  {
    PrintDriver driver = new XMLPrintDriver(o);
    print(driver, encoding);
    driver.flush();
  }

  public void print(PrintDriver driver) throws IOException
  {
    driver.setEncoding(getEncoding());
    if (driver instanceof XMLPrintDriver)
    {
      ((XMLPrintDriver)driver).printXMLDecl(this);
    }
    driver.printChildNodes(this);
  }

  /**
   * The encoding is swapped in so printXMLDecl writes it, and it is put back in finally even if
   * printing fails. The value put back is what getEncoding returned, so an unset encoding holds
   * the default afterwards. setEncoding may also have set version to 1.0.
   */
  void print(PrintDriver driver, String encoding) throws IOException
  {
    String originalEncoding = getEncoding();
    driver.setEncoding(encoding);
    try
    {
      setEncoding(encoding);
      if (driver instanceof XMLPrintDriver)
      {
        ((XMLPrintDriver)driver).printXMLDecl(this);
      }
      driver.printChildNodes(this);
    }
    finally
    {
      setEncoding(originalEncoding);
    }
  }

  /**
   * Prints the DTD of this document, if there is one.
   */
  public void printExternalDTD(PrintWriter writer)
    throws IOException
  {
    DTD dtd = (DTD)getDoctype();
    if (dtd != null)
    {
       XMLOutputStream xmlos = new XMLOutputStream(writer);
       xmlos.err = err;
       dtd.print(xmlos,true);
       xmlos.finalFlush();
    }
  }

  public void printExternalDTD(OutputStream stream) throws IOException
  {
    // Writes nothing when there is no doctype. The PrintWriter form sets no encoding; the
    // OutputStream forms do.
    DTD dtd = (DTD)getDoctype();
    if (dtd != null)
    {
       XMLOutputStream xmlos = new XMLOutputStream(stream);
       xmlos.err = err;
       xmlos.setEncoding(getEncoding(), true, true);
       dtd.print(xmlos,true);
       xmlos.finalFlush();
    }
  }

  public void printExternalDTD(OutputStream stream, String encoding)
    throws IOException
  {
    DTD dtd = (DTD)getDoctype();
    if (dtd != null)
    {
       XMLOutputStream xmlos = new XMLOutputStream(stream);
       xmlos.err = err;
       xmlos.setEncoding(encoding, true, true);
       dtd.print(xmlos,true);
       xmlos.finalFlush();
    }
  }

  public void reportSAXEvents(ContentHandler consumer)
    throws SAXException
  {
    // The locator is kept on the document and starts at the document node.
    locator = new DOMLocator();
    locator.setCurrentNode(this);
    consumer.setDocumentLocator(locator);
    consumer.startDocument();
    reportChildSAXEvents(true, consumer);
    consumer.endDocument();
  }


  /**
   * Validate the children of the given element against the document's DTD.
   * Returns true if the document has no DTD.
   */

  public boolean validateElementContent(Element elem)
  {
    // True when there is no DTD, so a missing DTD never fails validation.
    DocumentType dtd;

    switch (flags&3)
    {
    case 1:
      dtd = getDoctype();
      if (dtd == null)
        return true;

      return ((XMLElement)elem).validateContent((DTD)dtd);
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return false;
  }

  /**
   * Set the Locale to be used for parser exceptions.
   */
  public final void setLocale(Locale l)
  {
    // err is null only when the connection constructor returned early.
    if (err == null)
      err = new XMLError();
    err.setLocale(l);
  }

  /*
   * Returns a collection of valid child element names for this node
   * based on the document's Document Type Definition (DTD).
   * Or null if the DTD is not present.
   */
  public Vector expectedElements (Element node)
  {
    DocumentType dtd;

    switch (flags&3)
    {
    case 1:
      dtd = getDoctype();
      if (dtd == null)
        return null;
      return ((XMLElement)node).expectedElements((DTD)dtd);
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;
  }

  /* XML 1.0 DeclPI fields */

  /**
   * Returns the version from the beginning of the document.
   */

  public String getVersion ()
  {
    return (version != null) ? version : "1.0";
  }

  /**
   * @ignore
   */
  public void setVersion (String vers)
  {
    version = vers;
  }

  /**
   * Returns the encoding from the beginning of the document.
   */

  public String getEncoding ()
  {
    // Falls back to the process-wide default. getXmlEncoding, by contrast, returns null when no
    // encoding was set.
    return (encoding != null) ? encoding : defaultEncoding;
  }

  /**
   * @ignore
   */
  public void setEncoding (String encoding)
  {
    // Setting an encoding or standalone value implies a declaration, so version defaults to 1.0
    // when unset.
    if (version == null)
      version = "1.0";
    this.encoding = encoding;
  }

  /**
   * Returns the standalone flag from the beginning of the document.
   */

  public final String getStandalone ()
  {
    return (standalone != null) ? standalone : "no";
  }

  /**
   * @ignore
   */
  public void setStandalone (String standalone)
  {
    if (version == null)
      version = "1.0";
    this.standalone = standalone;
  }

  /**
   * Internal method to return value of flag indicating
   * whether to set debugging information on this document.
   */

  public boolean getDebugMode ()
  {
    return debugInfo != null;
  }

  /**
   * Internal methods to record the start and end line numbers.
   */

  void setStartLineNumber (int i)
  {
    linenumberstart = i;
  }
  
  int getStartLineNumber ()
  {
    return linenumberstart;
  }

  void setEndLineNumber (int i)
  {
    linenumberend = i;
  }

  int getEndLineNumber ()
  {
    return linenumberend;
  }

  public int getLineNumber()
  {
    // Mode 2 has no position data and reports -1; an unknown mode reports 0.
    switch (flags&3)
    {
    case 1:
       return getLineNumber(getDocOrderId());
    case 2:
       return -1;
     }
    return 0;

  }

  public int getColumnNumber()
  {
    switch (flags&3)
    {
    case 1:
      return getColumnNumber(getDocOrderId());
    case 2:
      return -1;
    }
    return 0;
  }

  public String getSystemId()
  {
    switch (flags&3)
    {
    case 1:
      return getSystemId(getDocOrderId());
    case 2:
      return null;
    }
    return null;
  }
  
  
  public boolean isDocOrdered()
  {
    return isNodeFlag(DOC_ORDERED);
  }

  public void setDocOrdered(boolean docordered)
  {
    if (docordered)
      setNodeFlag(DOC_ORDERED);
    else
      resetNodeFlag(DOC_ORDERED);
  }

  public int setDocOrder(int type)
  {
    // DOC_ORDERED is set before dispatch, even for an unknown mode. Mode 2 normalizes the document
    // element first and throws NullPointerException when there is none.
    setNodeFlag(DOC_ORDERED);
    switch(flags&3)
    {
    case 1:
      return makeDocumentOrder(type);
    case 2:
      getDocumentElement().normalize();
      return xdbSetDocOrder(xdbGetCtx(), nodeId, type);
    }
    return 0;
  }

  void setDebugMode (boolean f)
  {
     if (f)
       debugInfo = new XMLDebugInfo();
     else
       debugInfo = null;
  }

  /**
   * Internal method to set debugging information
   * on the document debugging data structure.
   */
  void setDebugInfo (int docOrderId, int lineNum, int colNum, String sysId)
  {
    // Without debug info only the system id is kept, and only for the document's own doc-order id.
    if (debugInfo != null)
      debugInfo.setDebugInfo(docOrderId, lineNum, colNum, sysId);
    else if (docOrderId == getDocOrderId())
      this.sysId = sysId;
  }

  void setDebugInfoEndTagLineNum (int docOrderId, int lineNum)
  {
    if (debugInfo != null)
      debugInfo.setDebugInfoEndTagLineNum(docOrderId, lineNum);
  }


  /**
   * Returns 0 when debug mode is off.
   */
  int getLineNumber(int docOrderId)
  {
    if (debugInfo != null)
      return debugInfo.getLineNumber(docOrderId);
    else
      return 0;
  }

  int getEndTagLineNum(int docOrderId)
  {
    if (debugInfo != null)
      return debugInfo.getEndTagLineNum(docOrderId);
    else
      return 0;
  }

  int getColumnNumber(int docOrderId)
  {
    if (debugInfo != null)
      return debugInfo.getColumnNumber(docOrderId);
    else
      return 0;
  }

  String getSystemId(int docOrderId)
  {
    if (debugInfo != null)
      return debugInfo.getSystemId(docOrderId);
    else
      return sysId;
  }

  /**
   * Entity, notation, document and doctype nodes are refused. Any other node is first detached
   * from its parent or owner element, then copied into this document, and the copy is returned.
   * Entity references use cloneType 8, which XMLDocument.xdkCopyNode treats as shallow; everything
   * else uses 4. An adopted element gets its default attributes recomputed for this document.
   */
  public Node adoptNode (Node source)
    throws DOMException
  {
    short nt;
    Node parent;

    XMLNode node = (XMLNode)source;
    nt = node.getNodeType();
    switch (nt)
    {
      case ENTITY_NODE: case NOTATION_NODE:
              throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, 21026,
          err, XMLUtil.nodeTypeToString(nt));

      case DOCUMENT_NODE: case DOCUMENT_TYPE_NODE:
              throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21026,
          err, XMLUtil.nodeTypeToString(nt));

      // For all other nodes, we first remove the node from the tree

      default:
      // default shares this branch with ATTRIBUTE_NODE; the test below tells them apart.
      case ATTRIBUTE_NODE:
        if (nt != ATTRIBUTE_NODE)
        {
          parent = node.getParentNode();

          if (parent != null)
            node = (XMLNode)parent.removeChild(node);
        }
        else
        {
          parent = ((Attr)node).getOwnerElement();

          if (parent != null)
          {
            node = (XMLNode)((Element)parent).removeAttributeNode((Attr)node);
          }
          // Runs even when the attribute had no owner element.
          node.xdkSetParentNode(null);
          node.setNodeFlag(AUTO_EVENTS);
        }

        XMLNode newnode;
        if (nt == ENTITY_REFERENCE_NODE)
          newnode = node.xdkCopyNode(this, 8);
        else
          newnode = node.xdkCopyNode(this, 4);
        if (nt == ELEMENT_NODE)
        {
          ((XMLElement)newnode).checkDefaultAttributes();
        }
        newnode.callUserDataHandlers(UserDataHandler.NODE_ADOPTED, newnode);
        return newnode;
    }
  }


  /**
   * Imports a node from another document to this document.
   * The returned node has no parent; (parentNode is null).
   * The source node is not altered or removed from the original document; this
   * method creates a new copy of the source node.
   *
   * @param importedNode The node to import.
   * @param deep If true, recursively import the subtree under the specified node; 
   *   otherwise, import only the node itself.
   *
   * DOMException NOT_SUPPORTED_ERR: Raised if the type of node being imported is not
   * supported.
   */
  public Node importNode(Node importedNode, boolean deep) throws DOMException
  {
     // Builds a new node in this document and leaves the source as it is. Elements import only
     // specified attributes; defaults come from checkDefaultAttributes on the new element.
     // Attributes never import children, whatever deep says.
     short nt = importedNode.getNodeType();
     boolean errorFlag = false;
     Node outNode = null;

     switch (nt)
     {
       case Node.ELEMENT_NODE:
           int flag = 0;
           if (importedNode instanceof XMLElement)
           {
             XMLElement em = (XMLElement)importedNode;
             // Both documents carry flag 2048 and the element lacks flag 64, so the copy can reuse
             // the stored position instead of copying content.
             if ((isNodeFlag(2048)==true)&&(em.isNodeFlag(2048)==true) && (em.isNodeFlag(64)==false))
               flag = 1;
           }
           Element elem;
           // Flag 256 is set by createElement(String) and createAttribute(String). A node made by
           // those calls is therefore recreated by the same call rather than by the
           // namespace-aware ones.
           if (importedNode instanceof XMLNode && ((XMLNode)importedNode).isNodeFlag(256))
             elem = createElement(importedNode.getNodeName());
           else
             elem = createElementNS(importedNode.getNamespaceURI(), importedNode.getNodeName());
           /* Import Attributes */
           NamedNodeMap nm = importedNode.getAttributes();
           if (nm != null)
           {
             Node newNode;
             int nullVal = nm.getLength();
             int i;
             for (i=0; i<nullVal; i++)
             {
                newNode = nm.item(i);
                if (((Attr)newNode).getSpecified()==true)
                 elem.setAttributeNode((Attr)importNode(newNode, deep)); /* deep does not matter */
             }
           }
           ((XMLElement)elem).checkDefaultAttributes();
           // Returns early, so children are not imported and NODE_IMPORTED handlers are not
           // called. The copy only records the first-child offset.
           if (flag==1)
             return xdkCopyOffset((XMLNode)importedNode, (XMLElement)elem);
           outNode = elem;
           break;
       case Node.ATTRIBUTE_NODE:
           if (importedNode instanceof XMLNode && ((XMLNode)importedNode).isNodeFlag(256))
             outNode = createAttribute(importedNode.getNodeName());
           else 
             outNode = createAttributeNS(importedNode.getNamespaceURI(), importedNode.getNodeName()); 
           outNode.setNodeValue(importedNode.getNodeValue());
           ((XMLAttr)outNode).setNodeFlag(AUTO_EVENTS);
           break;
       case Node.TEXT_NODE:
           outNode = createTextNode(importedNode.getNodeValue());
           break;
       case Node.CDATA_SECTION_NODE:
           outNode = createCDATASection(importedNode.getNodeValue());
           break;
       case Node.PROCESSING_INSTRUCTION_NODE:
           outNode = createProcessingInstruction(((ProcessingInstruction)importedNode).getTarget(),
                                       (((ProcessingInstruction)importedNode).getData()));
           break;
       case Node.COMMENT_NODE:
           outNode = createComment((importedNode.getNodeValue()));
           break;
       case Node.DOCUMENT_FRAGMENT_NODE:
           outNode = createDocumentFragment();
           break;
       case Node.ENTITY_REFERENCE_NODE:
           outNode = createEntityReference(importedNode.getNodeName());
           break;
       case Node.ENTITY_NODE:
           switch (flags&3)
           {
           case 1:
             Entity e = (Entity)importedNode;     
             XMLEntity entity = (XMLEntity)createNodeFromType(ENTITY_NODE);
             String eName = e.getNodeName();
             entity.xdkSetQxName(QxNameHash.create("",eName, "", eName));
             entity.xdkSetSystemId(e.getSystemId());
             entity.xdkSetPublicId(e.getPublicId());
             entity.xdkSetNotation(e.getNotationName());
             outNode = entity;
             break;
         
           case 2:
             throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
           }
           break;
       case Node.NOTATION_NODE: 
            switch (flags&3)
            {
            case 1:
              Notation n = (Notation)importedNode;     
              XMLNotation notation = (XMLNotation)createNodeFromType(NOTATION_NODE);
              String nName = n.getNodeName();
              notation.xdkSetQxName(QxNameHash.create("",nName, "", nName));
              notation.xdkSetSystemId(n.getSystemId());
              notation.xdkSetPublicId(n.getPublicId());
              outNode = notation;
              break;
         
            case 2:
              throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
            }
            break;
       case Node.DOCUMENT_NODE:
       // DOCUMENT_NODE and DOCUMENT_TYPE_NODE fall through to default; all three end in
       // NOT_SUPPORTED_ERR below.
       case Node.DOCUMENT_TYPE_NODE: 
            errorFlag = true;
       default:
            errorFlag = true;
     }
     if (errorFlag == true)
       throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21024, err, XMLUtil.nodeTypeToString(nt));

     /* Lets add the children */
     if (deep == true && nt != Node.ATTRIBUTE_NODE)
     {
       for (Node child = importedNode.getFirstChild(); child !=null; child = child.getNextSibling())
       {
         outNode.appendChild(importNode(child, deep));
       }
     }
     if (importedNode instanceof XMLNode)
      ((XMLNode)importedNode).callUserDataHandlers(UserDataHandler.NODE_IMPORTED, outNode);

     return (Node)outNode;
  }

  /**
   * Imports the first node the XPath selects from importedNode, or returns null if nothing
   * matches. The context is importedNode itself for an element and its document element for a
   * document; for any other node type it is null. A streamable expression on an element carrying
   * flag 2048 is evaluated by streaming that element's reader. The result is then a node built
   * from the match offset on this document's reader clone, not a deep import. This path also moves
   * the source reader to the element's offset.
   */
  public Node importNode(Node importedNode, String xpathExpression)
        throws DOMException, XSLException
  {
     Node outNode = null;
     XSLExprBase expr;
     XMLElement doc = null;
     short nt = importedNode.getNodeType();
     if (nt == Node.ELEMENT_NODE)
       doc = (XMLElement)importedNode;
     else if (nt == Node.DOCUMENT_NODE)
       doc = (XMLElement)((XMLDocument)importedNode).getDocumentElement();
     try
     {
       expr = XSLExprBase.createExpression(xpathExpression, doc, null);
     }
     catch (XQException e)
     {
       // An XSLException wrapped in the XQException is rethrown as is; anything else becomes an
       // XSLException with the same message.
       Exception e1 = e.getException();
       if ((e1 != null)&&(e1 instanceof XSLException))
         throw (XSLException)e1;
       throw new XSLException(e.getMessage());
     }
     Node node = null;
     
     if (expr.isStreamable() == true && nt == Node.ELEMENT_NODE && doc.isNodeFlag(2048)==true)
     {
       ArrayList stepList = expr.getStepList();
       InfosetReader rdr = doc.xdkGetReader();
       rdr.seek(doc.xdkGetOffset());
       StreamingXPath streamingXPath = StreamingXPath.evaluate(rdr, stepList);
       if (streamingXPath.next() == true)
       {
           return createNodeFromOffset(streamingXPath.getOffset(), getReaderClone(rdr), null);
       }
       else
       {
           return null;
       }
     }
     else
     {
       NodeList list;
       list = ((XMLNode)importedNode).selectNodes(expr);
        if (list.getLength() > 0)
          node = list.item(0);
     }

     if (node == null)
       return null;

     outNode = importNode(node,true);
     return outNode;
  }


  /**
   * Creates an element of the given qualified name and namespace URI. HTML-only DOM impementations
   * do not need to implement this method.
   * @param qualifiedName The qualified name of the element type to instantiate.
   * @param namespaceURI The namespace URI of the element to create namespaceURI.
   * @return A new Element object.
   * @exception DOMException INVALID_CHARACTER_ERR: Raised if the specified qualifiedName is not
   * an XML name according to Namespace constraints.
   *
   * @see #createElement
   */
  public Element createElementNS (String namespaceURI,
                                             String qualifiedName)
    throws DOMException
  {
      XMLUtil.validateQualifiedName(namespaceURI, qualifiedName);
      XMLElement T = (XMLElement)createElement(namespaceURI, qualifiedName);
      T.checkNamespace();
      return T;
  }
  

  Element createElement(String namespaceURI,
                        String qualifiedName)
    throws DOMException
  {
    XMLElement e;

    // A null namespace is stored as "". No flag 256 is set here, so importNode recreates such
    // elements through createElementNS.
    if (namespaceURI == null)
      namespaceURI = ""; 
    e = (XMLElement)createNodeFromType(Node.ELEMENT_NODE, namespaceURI, qualifiedName);
    switch (flags&3)
    {
    case 1:
      e.xdkSetQxName(QxNameHash.create(namespaceURI, qualifiedName));
      return e;
  
    case 2:
      e.setNodeId(xdbCreateElement(xdbGetCtx(), nodeId, namespaceURI, qualifiedName));
      return e;
    }
    return null;
  }

  XMLElement createElement(QxName qname)
    throws DOMException
  {
    XMLElement  e;

    e = (XMLElement)createNodeFromType(Node.ELEMENT_NODE);
    e.xdkSetQxName(qname);

    return e;
  }

  /**
   * Creates an attribute of the given qualified name and namespace URI.  HTML-only DOM implementations
   * do not need to implement this method.
   * @param namespaceURI The namespace URI of the attribute to create.
   * @param qualifiedName The qualified name of the attribute to instantiate.
   * @return A new Attr object.
   * @exception DOMException INVALID_CHARACTER_ERR: Raised if the specified qualifiedName is not
   * an XML name according to Namespace constraints.
   */
  public Attr createAttributeNS(String namespaceURI, String qualifiedName)
    throws DOMException
  {
      if (namespaceURI == null)
         namespaceURI = "";
      XMLUtil.validateQualifiedName(namespaceURI, qualifiedName);
      XMLAttr attr = (XMLAttr)createAttribute(namespaceURI, qualifiedName, "");
      attr.checkNamespace();
      return (Attr)attr;
  }
  

  /**
   * Creates an attribute of the given qualified name, namespace URI and value.
   * @param namespaceURI The namespace URI of the attribute to create; may be null.
   * @param qualifiedName The qualified name of the attribute to instantiate.
   * @param value The value of the attribute.
   * @return A new Attr object.
   */
  Attr createAttribute(String namespaceURI, String qualifiedName, String value)
    throws DOMException
  {
    if (namespaceURI == null)
         namespaceURI = "";
    XMLAttr a = (XMLAttr)createNodeFromType(Node.ATTRIBUTE_NODE, namespaceURI, qualifiedName);
    switch (flags&3)
    {
    case 1:
      QxName qname = QxNameHash.create(namespaceURI, qualifiedName);
      a.xdkSetQxName(qname);
      a.xdkSetNodeValue(value);
      a.setNodeFlag(AUTO_EVENTS);
      String aName = qname.getLocalPart();
      String pName = qname.getPrefix();
      // xmlns itself or any xmlns: prefix marks the attribute with PARTIAL_DOM, which shares its
      // bit with TRAVERSAL_EVENTS.
      if ("xmlns".equals(aName) || "xmlns".equals(pName))
            a.setNodeFlag(PARTIAL_DOM);
      return a;
  
    case 2:
      a.setNodeId(xdbCreateAttribute(xdbGetCtx(), nodeId, namespaceURI, qualifiedName, value));
      return a;
    }
    return null;

  }


  /**
   * Returns a NodeList of all the Elements with a given local name and
   * namespace URI in the order in which they would be encountered in a
   * preorder traversal of the Document tree, starting from this node.
   *
   * @param nsURI The namespace URI of the elements to match on. The special value '*'
   * matches all namespaces.
   * @param localName  The local name of the elements to match on. The special value
   * '*' matches all local names.
   *
   * @see #getElementsByTagName
   */
  public NodeList getElementsByTagNameNS(String nsURI, String localName)
  {
    XMLElement documentElement;
    XMLNodeList mynl;
    long nl;

    if (nsURI == null)
        nsURI = "";

    switch (flags&3)
    {
    case 1:
      documentElement = (XMLElement)getDocumentElement();
      if (documentElement == null)
        return new XMLNodeList(); // avoid null pointer exception
      mynl = new XMLNodeList();
      return (XMLNodeList)documentElement.getElementsByTagName(localName.intern(), mynl, documentElement, nsURI.intern());
  
    case 2:
      nl = xdbGetElementsByTag(xdbGetCtx(), nodeId, nsURI, localName);
      if (nl!=0)
        return new XMLNodeList(this, nl);
      return null;
    }
    return null;

  }


  /**
   * Returns the <CODE>Element</CODE> whose <CODE>ID</CODE> is given by elementId. If no such element exists,
   * returns <CODE>null</CODE>.  Behavior is not defined if more than one element has this
   * <CODE>ID</CODE>.
   *
   * @param elementId  The unique <CODE>id</CODE> value for an element.
   * @return The matching element or null if there is none.
   */
  public Element getElementById(String elementId)
  {
    // Returns null until addID has been called at least once; mode 2 asks the native lookup.
    if (ids == null && (flags&3) != 2)
       return null;

    switch (flags&3)
    {
    case 1:
      return (XMLElement)ids.get(elementId);
  
    case 2:
      long elemId= xdbGetElementById(xdbGetCtx(), nodeId, elementId);
      if (elemId !=0)
        return (Element)xdbGetNodeFromId(elemId, ELEMENT_NODE);
      return null;
    }
    return null;

  }


  /**
   * @ignore
   */
  public String getInputEncoding()
  {
    switch (flags&3)
    {
    case 1:
      return inputEncoding;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;

  }

  /**
   * @ignore
   */
  void setInputEncoding(String encoding)
  {
    inputEncoding = encoding;
  }


  /**
   * An attribute specifying the encoding of this document as given in the
   * XML declaration. This is NULL when it is not known.
   */
  public String getXmlEncoding()
  {
    switch (flags&3)
    {
    case 1:
      return encoding;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;

  }

  /**
   * Returns whether the document is declared standalone.
   */
  public boolean getXmlStandalone()
  {
    switch (flags&3)
    {
    case 1:
      // Only yes, in any letter case, counts as standalone.
      if (standalone != null && standalone.equalsIgnoreCase("yes"))
        return true;
      else
        return false;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return false;
  }

  /**
   * Sets whether the document is declared standalone.
   */
  public void setXmlStandalone(boolean isStandalone)
    throws DOMException
  {
    switch (flags&3)
    {
    case 1:
      if (isStandalone)
        standalone = "yes";
      else
        standalone ="no";
      return;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
  }


  /**
   * An attribute specifying, as part of the XML declaration, the version number of this document.
   */
  public String getXmlVersion()
  {
    switch (flags&3)
    {
    case 1:
      if (version!=null)
        return version;
      else
        return "1.0";
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;

  }

  /**
   * An attribute specifying, as part of the XML declaration, the version number of this document.
   * Note that only the values "1.0" and "1.1" are accepted.
   */
  public void setXmlVersion(String xmlVer)
     throws DOMException
  {
    switch (flags&3)
    {
    case 1:
      // Only 1.0 and 1.1 are accepted; a null argument throws NullPointerException.
      if (!(xmlVer.equals("1.0")||xmlVer.equals("1.1")))
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
		    DOMException.NOT_SUPPORTED_ERR, err, XMLUtil.nodeTypeToString(Node.DOCUMENT_NODE));
  
      version = xmlVer;
      return;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
  }

  /**
   * An attribute specifying whether error checking is enforced or not.
   */
  public boolean getStrictErrorChecking()
  {
    switch (flags&3)
    {
    case 1:
      return err.getStrictErrorChecking();
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return false;
  }

  /**
   * An attribute specifying whether error checking is enforced or not.
   */
  public void setStrictErrorChecking(boolean strictError)
  {
    switch (flags&3)
    {
    case 1:
      err.setStrictErrorChecking(strictError);
      return;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
  }

  /**
   * The location of the document or null if undefined.
   */
  public String getDocumentURI()
  {
    switch (flags&3)
    {
    case 1:
      return getSystemId();

    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;
  }

  /**
   * Sets the location of the document.
   * No lexical checking is performed when setting this attribute.
   */
  public void setDocumentURI(String documentURI)
  {
    switch (flags&3)
    {
    case 1:
      sysId = documentURI;
      return;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
  }

  /**
   * The configuration used when Document.normalizeDocument() is invoked.
   */
  public DOMConfiguration getDomConfig()
  {
    switch (flags&3)
    {
    case 1:
      // Built once and kept. Copies made by xdkCopyNode share this object.
      if (config == null)
        config = new XMLDOMConfiguration((XMLDocument)this);
      return config;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;
  }

  /**
   * Puts the document in a "normal" form, using the superclass implementation.
   */
  public void normalizeDocument()
  {
    switch (flags&3)
    {
    case 1:
      super.normalizeDocument();
      return;
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
  }

  /**
   * Rename an existing node of type ELEMENT_NODE or ATTRIBUTE_NODE.
   * Default attributes of a renamed element are recomputed; a renamed
   * attribute is detached from and reattached to its owner element.
   *
   * @param node  The node to rename.
   * @param namespaceURI  The new namespace URI for the node.
   * @param name  The new qualified name for the node.
   * @return  The renamed node.
   * @exception DOMException
   *   NOT_SUPPORTED_ERR: the node is neither an element nor an attribute
   */
  public Node renameNode(Node node, String namespaceURI, String name)
    throws DOMException
  {
    switch (flags&3)
    {
    case 1:
      checkDocument((XMLNode) node);

      switch (node.getNodeType())
      {
      case ELEMENT_NODE:
        XMLElement elem = (XMLElement)node;
        XMLAttr firstattr;
 
        if (namespaceURI == null)
          namespaceURI = ""; 

        XMLUtil.validateQualifiedName(namespaceURI, name);
        // set qname
        elem.xdkSetQxName(QxNameHash.create(namespaceURI, name));
        elem.checkNamespace();

        // remove default attributes
        firstattr = (XMLAttr)((XMLElement)node).getFirstAttribute();
        XMLAttr nextattr;
        // The next attribute is fetched before removal, so the walk does not depend on the removed
        // node. Unspecified attributes are the defaults of the old name; checkDefaultAttributes
        // then adds those of the new name.
        while (firstattr!=null)
        {
            if (!firstattr.getSpecified())
            {
              nextattr = (XMLAttr)firstattr.getNextAttribute();
              ((XMLElement)node).removeAttributeNode(firstattr);
              firstattr = nextattr;
            }
            else
              firstattr = (XMLAttr)firstattr.getNextAttribute();
        }
        ((XMLElement)node).checkDefaultAttributes();
        ((XMLNode)node).callUserDataHandlers(UserDataHandler.NODE_RENAMED, elem);
        return elem;

      case ATTRIBUTE_NODE:
        XMLAttr attr = (XMLAttr)node;
        // An attribute is detached from its owner before its name changes and reattached
        // afterwards, so the owner sees it under the new name.
        XMLElement owner = (XMLElement)((XMLAttr)node).getOwnerElement();
        if (owner != null)
            owner.removeAttributeNode((Attr)node);
        if (namespaceURI == null)
          namespaceURI = ""; 
 
        XMLUtil.validateQualifiedName(namespaceURI, name);
        QxName qname = QxNameHash.create(namespaceURI, name);
        // set qname
        attr.xdkSetQxName(qname);
        String aName = qname.getLocalPart();
        String pName = qname.getPrefix();
        // Namespace declarations get PARTIAL_DOM, as in createAttribute.
        if ("xmlns".equals(aName) || "xmlns".equals(pName))
              attr.setNodeFlag(PARTIAL_DOM);
        attr.checkNamespace();
        if (owner != null)
          owner.setAttributeNode((Attr)attr);
        ((XMLNode)node).callUserDataHandlers(UserDataHandler.NODE_RENAMED, attr);
        return attr;
   
      default:
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21025, err, XMLUtil.nodeTypeToString(node.getNodeType()));

     
      }
        
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;
  }


  /* DOM level 2 traversal methods */

  /**
   * Constructs an NodeIterator for use with the Document Object Model implementation.
   *
   * @param root The node which will be iterated together with its children. The value
   * of this NodeIterator's "expandEntityReferences" flag is determined
   * by the value of the <i>expandEntityReferences</i> parameter. The
   * iterator is initially positioned just before the root.
   * @param whatToShow This flag specifies which node types may appear in the logical view of
   * the tree presented by the iterator. See the description of 
   * <code>NodeFilter</code> for the set of possible <code>SHOW_</code>
   * values.
   *  These flags can be combined using OR.
   * @param filter The <code>NodeFilter</code> to be used with this 
   *   <code>NodeIterator</code>, or <code>null</code> to indicate no filter.
   * @param entityReferenceExpansion The value of this flag determines whether entity 
   *   reference nodes are expanded.
   *
   * @see org.w3c.dom.traversal.NodeIterator
   * @see org.w3c.dom.traversal.NodeFilter
   */
  public NodeIterator createNodeIterator (
      Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion
  ) throws DOMException
  {
    // The iterator listens for traversal delete and replace events on this document. AUTO_EVENTS
    // is read before the listeners are added and cleared again afterwards if it was off, so adding
    // them never leaves it on.
    XMLNodeIterator eitr;
    boolean         flagSet;
    switch (flags&3)
    {
    case 1:
      if (root == null)
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21014, err, "null", "root");

      eitr = new XMLNodeIterator((XMLNode)root, whatToShow, filter, entityReferenceExpansion);
      setNodeFlag(PARTIAL_DOM);

      flagSet = isNodeFlag(AUTO_EVENTS);

      addEventListener("TRAVERSAL_DELETE_EVENT", eitr, false);
      addEventListener("TRAVERSAL_REPLACE_EVENT", eitr, false);

      if (!flagSet)
          resetNodeFlag(AUTO_EVENTS);
  
      return eitr;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;
  }

  /**
   * Constructs a TreeWalker for use with the Document Object Model implementation.
   *
   * @param root The node which will be used as the root for the <code>TreeWalker</code>.
   *   The value of this TreeWalker's "expandEntityReferences" flag is
   *   determined by the value of the <i>expandEntityReferences</i>
   *   parameter. The walker is initially positioned on the root.
   * @param whatToShow This flag specifies which node types may appear in the logical view
   * of the  tree presented by the iterator. Use the <code>SHOW_</code>
   * values from the <code>NodeFilter</code> class, combined with bitwise
   * OR ("<code>|</code>"). If the "expandEntityReferences" flag of this 
   * TreeWalker is false then some entity reference nodes may be omitted
   * from the logical view of the document. 
   * @param filter The <code>NodeFilter</code> to be used with this 
   *   <code>TreeWalker</code>, or <code>null</code> to indicate no filter.
   * @param entityReferenceExpansion The value of this flag determines whether
   * entity reference nodes are expanded.
   *
   * @see org.w3c.dom.traversal.TreeWalker
   * @see org.w3c.dom.traversal.NodeFilter
   */
  public TreeWalker createTreeWalker (
      Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion
  ) throws DOMException
  {
    switch (flags&3)
    {
    case 1:
      if (root == null)
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21014, err, "null", "root");

      return new XMLTreeWalker((XMLNode)root, whatToShow, filter, entityReferenceExpansion);
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;
  }

  /* DOM Level 2 range methods */
  static final int RANGE_EVENTS    = 0x020000;

  /**
   * Returns a new Range object with boundary-points set to the beginning of this document.
   */

  public Range createRange()
  {
    // The range starts collapsed at offset 0 of the document and listens for the six range
    // mutation events. AUTO_EVENTS is kept as it was, the same way as in createNodeIterator.
    XMLRange  range;
    boolean   flagSet;

    switch (flags&3)
    {
    case 1:
      range = new XMLRange();
      range.init(this, this, 0, 0, this);
      setNodeFlag(RANGE_EVENTS);

      flagSet = isNodeFlag(AUTO_EVENTS);

      // Hook up mutation listeners

      addEventListener("RANGE_SETTEXT_EVENT", range, false);
      addEventListener("RANGE_INSERTTEXT_EVENT", range, false);
      addEventListener("RANGE_DELETETEXT_EVENT", range, false);
      addEventListener("RANGE_INSERT_EVENT", range, false);
      addEventListener("RANGE_DELETE_EVENT", range, false);
      addEventListener("RANGE_REPLACE_EVENT", range, false);

      if (!flagSet)
        resetNodeFlag(AUTO_EVENTS);
      return range;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;
  }


  /* DOM Level 2 Events */


  /**
   * The createEvent method is used to create Event objects.
   * @param eventType The eventType parameter specifies the type of Event interface to be created.
   * "MutationEvents" creates a mutation event; any other type creates a plain event.
   * @return The newly created Event.
   */
  public Event createEvent(String eventType)
  {
    switch (flags&3)
    {
    case 1:
      // Only the exact string MutationEvents gives a mutation event.
      if ("MutationEvents".equals(eventType))
        return new XMLDOMMutationEvent(eventType);
      else
        return new XMLDOMEvent(eventType);
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;
  }

  /* DOM Level 2 Mutation Events */
  public MutationEvent createMutationEvent(String eventType)
  {
    switch (flags&3)
    {
    case 1:
      return new XMLDOMMutationEvent(eventType);
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;
  }

  /* DOM Level 2 Range Events */
  public Event createRangeEvent(String eventType)
  {
    switch (flags&3)
    {
    case 1:
      return new XMLRangeEvent(eventType);
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;
  }

  /* DOM Level 2 Traversal Events */
  public Event createTraversalEvent(String eventType)
  {
    switch (flags&3)
    {
    case 1:
      return new XMLTraversalEvent(eventType);
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;
  }


  /**
   * Set the Schema associated with this Document
   */
  public void setSchema(XMLSchema schema)
  {
    // A null schema is ignored and does not clear the current one. Errors from building the path
    // table are swallowed, and the schema is kept anyway.
    if (schema != null)
    {
      try
      {
        schema.buildSchemaPathTable();
      }
      catch (Exception e)
      {
      }
      this.schema = schema;
    }
  }

  /**
   * Get a handle on the Schema associated with this Document
   */
  public XMLSchema getSchema()
  {
    return schema;
  }

  /* Get XSDValidator for the document */
  XSDValidator getValidator()
  {
    // Created on first use. On XSDException null is returned, and creation is tried again on the
    // next call.
    if (validator == null)
    {
      try
      {
        validator = new XSDValidator();
      }
      catch (XSDException e)
      {
        return null;
      }
    }
    return validator;
  }

  /**
   * Get Continuous Validity Checking information for this Node
   */
  public boolean getContinuousValidityChecking()
  {
    switch (flags&3)
    {
    case 1:
      return validChecking;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return false;
  }

  /**
   * Set Continuous Validity Checking information for this Node
   */
  public void setContinuousValidityChecking(boolean validChecking)
    throws DOMException, ExceptionVAL
  {
    // A schema must be set first. The flag is stored before validation, so when validateDocument
    // returns 6 the exception is thrown with checking already switched on.
    switch (flags&3)
    {
    case 1:
      if (schema == null)
        throw new ExceptionVAL((short)71, "No Schema Availabel");
      this.validChecking = validChecking;
      if ((validChecking) && (validateDocument() == 6))
        throw new XMLDOMException(DOMException.VALIDATION_ERR);
      return;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
  }



  /**
   * <p>
   * This API returns the list of elements defined in a given namespace or
   * has no target namespace (namespaceURI = "")
   * given a namespaceURI as the onput parameter.
   *
   * @param namespaceURI the namespace URI whose definitions will be
   * iterated upon. If there is no namespace URI, an empty string
   * must be input for this parameter.
   *
   * @return returns <CODE>NameList</CODE>, the list of the definitions
   * available in a given namesespace for the elements. Return null
   * if there are no definitions found associated with the input
   * namespace URI for the element definitions.
   */
  public NameList getDefinedElements(String namespaceURI)
  {
    // A null namespace means no target namespace. Returns null, not an empty list, when no schema
    // is set or none has this target namespace.
    switch (flags&3)
    {
    case 1:
  
      if (namespaceURI == null)
         namespaceURI = "";
      XMLNameList nameList = null;
      XMLSchema schema = getSchema();
      if (schema != null)
      {
         XMLSchemaNode schemaNode = (XMLSchemaNode)schema.getSchemaByTargetNS(namespaceURI);
         if (schemaNode != null)
         {
           XSDNode[] elements = schemaNode.getElementSet();
           nameList = new XMLNameList(elements.length);
           for(int i=0;i<elements.length;i++)
           {
             XSDElement element = (XSDElement)elements[i];
             nameList.addName(element.getTargetNS(),element.getName());
           }
         }
      }
      return (NameList)nameList;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return null;
  }

  /**
   * nodeValidity returns 5 when there is no document element. setContinuousValidityChecking treats
   * 6 as failure.
   */
  public short validateDocument()
  {
    switch (flags&3)
    {
    case 1:
      return nodeValidity((short)4);
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return 7;
  }


  public short nodeValidity(short valType)
  {
    switch (flags&3)
    {
    case 1:
      XMLElement doc = (XMLElement)getDocumentElement();
      if (doc != null)
        return (doc.nodeValidity(valType));
      else
        return 5;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return 7;
  }



  boolean isWellForm(boolean topCall, boolean initFlag)
  {
    if (topCall == true)
    {
        return ((XMLElement)getDocumentElement()).isWellForm(topCall,initFlag);
    }
    return true;
  }

  /**
   * Check whether a node can be inserted before a refChild.
   *
   * @param newChild the new child to be inserted before the refChild.
   * @param refChild the reference node that is used to denote before
   * what you'd like to insert the new node.
   *
   * @return a short value specifying whether the potential editing
   * operation on the given node can be carried out.
   */

  public short canInsertBefore(Node newChild, Node refChild)
  {
    // Mirrors insertBefore: returns 6 where insertBefore would throw HIERARCHY_REQUEST_ERR and 5
    // otherwise, or 7 for an unknown mode.
    switch (flags&3)
    {
    case 1:
      short              childType;
  
      childType = newChild.getNodeType();
      if (refChild != null && refChild instanceof DTD && (childType == ELEMENT_NODE))
        return 6;
      if (childType == ELEMENT_NODE)
      {
        if (getDocumentElement() != null)
          return 6;
      }
      else if (childType == DOCUMENT_TYPE_NODE)
      {
        if (getDoctype() != null)
          return 6;
      }
      return 5;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return 7;
  }

  /**
   * Check whether a child can be removed from a parent node.
   *
   * @param oldchild the child to be removed from the parent.
   *
   * @return a short value specifying whether the potential editing
   * operation on the given node can be carried out.
   */
  public short canRemoveChild(Node oldchild)
  {
    // Always 5 in mode 1; nothing is checked.
    switch (flags&3)
    {
    case 1:
      return 5;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return 7;
  }

  /**
   * Check whether a child can be replaced by another node.
   *
   * @param newChild the replacing node.
   * @param oldChild the child to be replaced.
   *
   * @return a short value specifying whether the potential editing
   * operation on the given node can be carried out.
   */

  public short canReplaceChild(Node newChild, Node oldChild)
  {
    // Mirrors replaceChild, returning 6 for a null oldChild.
    switch (flags&3)
    {
    case 1:
      if (oldChild==null)
        return 6;
  
      short childType = newChild.getNodeType();
      if (childType == ELEMENT_NODE)
      {
        XMLElement documentElement= (XMLElement)getDocumentElement();
        if (documentElement != null && oldChild != documentElement)
          return 6;
      }
      else if (childType == DOCUMENT_TYPE_NODE)
      {
        XMLNode doctype = (XMLNode)getDoctype();
        if (doctype != null && oldChild != doctype)
          return 6;
      }
      return 5;
  
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return 7;
  }

  /**
   * Check whether a node can be be added as a child to the parent.
   *
   * @param newChild the newChild be added as a child to the parent.
   *
   * @return a short value specifying whether the potential editing
   * operation on the given node can be carried out.
   */
  public short canAppendChild(Node newChild)
  {
    switch (flags&3)
    {
    case 1:
      short childType = newChild.getNodeType();
      if (childType == ELEMENT_NODE)
      {
        if (getDocumentElement() != null)
          return 6;
      }
      else if (childType == DOCUMENT_TYPE_NODE)
      {
        if (getDoctype() != null)
          return 6;
      }
      return 5;
    case 2:
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, getXMLError());
    }
    return 7;
  }

  public DOMConfiguration getConfig()
  {
    return getDomConfig();
  }

  /* Scalable DOM */

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    super.writeExternal(out);
  }

  /**
   * Writes event 7 with version, encoding and standalone, then the children if asked, then event
   * 8; setInfosetReader expects this order. Fields are written raw, so unset ones stay null rather
   * than taking the defaults the getters return.
   */
  void writeNodeInfo(InfosetWriter writer,
    boolean writeChildren,
    boolean writePos)
  {
    writer.createEvent(7);
    writer.setVersion(version);
    writer.setEncoding(encoding);
    writer.setStandalone(standalone);
    writer.save();
    if (writeChildren==true)
    {
      writeChildNodes(writer, writePos);
    }
    writer.createEvent(8);
    writer.save();
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
  }
  

  /**
   * Declaration fields are copied only when the reader reports a version. Version is set first, so
   * the setters do not default it.
   */
  void readNodeInfo(InfosetReader reader, boolean readChildren)
  {
    String version = reader.getVersion();
    if (version != null)
    {
      setVersion(version);
      setEncoding(reader.getEncoding());
      setStandalone(reader.getStandalone());
    }
    if (readChildren == true)
      readChildNodes(reader);
  }
  
  /**
   * @exclude
   */
  protected XMLNode createNodeFromType(short nodeType, String namespace,
                         String qname, XMLNode node)
  {
    // namespace, qname and node are not used, and the result matches the three-argument form.
    // Types 13, 14 and 15 build ElementDecl, AttrDecl and XMLDeclPI; anything else gives null. A
    // document node is built on this document's native context with node id 0 and shares the
    // connection.
    switch (nodeType)
    {
    case Node.ELEMENT_NODE: return new XMLElement(this);
    case Node.ATTRIBUTE_NODE: return new XMLAttr(this);
    case Node.TEXT_NODE: return new XMLText(this);
    case Node.PROCESSING_INSTRUCTION_NODE: return new XMLPI(this);
    case Node.COMMENT_NODE: return new XMLComment(this);
    case Node.DOCUMENT_NODE: XMLDocument doc= new XMLDocument(xdbGetCtx(),0);
              doc.conn = conn;
              return (XMLNode)doc;
    case Node.DOCUMENT_TYPE_NODE: return new DTD(this);
    case Node.ENTITY_REFERENCE_NODE: return new XMLEntityReference(this);
    case Node.CDATA_SECTION_NODE: return new XMLCDATA(this);
    case Node.DOCUMENT_FRAGMENT_NODE: return new XMLDocumentFragment(this);
    case Node.NOTATION_NODE: return new XMLNotation(this);
    case Node.ENTITY_NODE: return new XMLEntity(this);
    case 13: return new ElementDecl(this);
    case 14: return new AttrDecl(this);
    case 15: return new XMLDeclPI(this);
    default: return null;
    }
  }
  
  protected XMLNode createNodeFromType(short nodeType, String namespace,
                         String qname)
  {
    switch (nodeType)
    {
    case Node.ELEMENT_NODE: return new XMLElement(this);
    case Node.ATTRIBUTE_NODE: return new XMLAttr(this);
    case Node.TEXT_NODE: return new XMLText(this);
    case Node.PROCESSING_INSTRUCTION_NODE: return new XMLPI(this);
    case Node.COMMENT_NODE: return new XMLComment(this);
    case Node.DOCUMENT_NODE: XMLDocument doc= new XMLDocument(xdbGetCtx(),0);
              doc.conn = conn;
              return (XMLNode)doc;
    case Node.DOCUMENT_TYPE_NODE: return new DTD(this);
    case Node.ENTITY_REFERENCE_NODE: return new XMLEntityReference(this);
    case Node.CDATA_SECTION_NODE: return new XMLCDATA(this);
    case Node.DOCUMENT_FRAGMENT_NODE: return new XMLDocumentFragment(this);
    case Node.NOTATION_NODE: return new XMLNotation(this);
    case Node.ENTITY_NODE: return new XMLEntity(this);
    case 13: return new ElementDecl(this);
    case 14: return new AttrDecl(this);
    case 15: return new XMLDeclPI(this);
    default: return null;
    }
  }
  
 /**
  * Builds one node from the event at offset and moves rdr past it. Returns null for a null offset
  * or for an event type with no matching node. Events 4 and 6 both become text nodes. A doctype
  * (event 11) reads its children at once; every other node reads only its own info.
  */
 XMLNode createNodeFromOffset(InfosetReader.Offset offset, InfosetReader rdr, XMLNode parent)
  throws DOMException
  {
    if (offset == null)
      return null;
    XMLNode n = null;
    int event_type;
    int access = flags&ACCESS;
    rdr.seek(offset);
    event_type = rdr.getEventType();
    switch (event_type)
    {
      case 1: // start element
         QxName qName;
         QxName typeName = (QxName)rdr.getTypeName();
         if (typeName != null && XSDSimpleType.getBuiltInTypeId(typeName) == -1)
         {
           // flag kept only while the element is created: its type is not built in
           setNodeFlag(16384);
         }
         qName = (QxName)rdr.getQName();
         // The access bits are cleared, and flag 16384 is held, only while the element object is
         // created. Both are put back right afterwards from the saved access value.
         resetNodeFlag(ACCESS);
         n = createNodeFromType(Node.ELEMENT_NODE, qName.getNamespaceURI(), qName.getQName(), parent);
         resetNodeFlag(16384);
         setNodeFlag(access);
         n.xdkSetOffset(offset, rdr);
         n.readNodeInfo(rdr, false);
         rdr.next();
         // Anything but event 2 right after the start means the element has content, so the
         // current offset is its first child. Otherwise the closing event is skipped and a
         // next-node offset is recorded unless event 2 or 8 follows.
         if (rdr.getEventType()!=2)
         {
           n.xdkSetFirstChild(rdr.getOffset());
           n.setNodeFlag(32768);
           n.setNodeFlag(4096);
         }
         else
         {
           rdr.next();
           int type = rdr.getEventType();
           if (type != 2 && type != 8)
           {
             n.xdkSetNextNode(rdr.getOffset());
           }
         }
         return n;
      case 3:
         n = createNodeFromType(Node.PROCESSING_INSTRUCTION_NODE, null, null, parent);
         break;
      case 4:
      case 6:
         n = createNodeFromType(Node.TEXT_NODE, null, null, parent);
         break;
      case 5:
         n = createNodeFromType(Node.COMMENT_NODE, null, null, parent);
         break;
      case 11:
         n = createNodeFromType(Node.DOCUMENT_TYPE_NODE, null, null, parent);
         break;
      case 12:
         n = createNodeFromType(Node.CDATA_SECTION_NODE, null, null, parent);
         break;
      default:
         return null;
    }
    n.xdkSetOffset(offset, rdr);
    if (event_type == 11)
      n.readNodeInfo(rdr, true);
    else
      n.readNodeInfo(rdr, false);
    rdr.next();
    int type = rdr.getEventType();
    if (type != 2 && type != 8)
    {
      n.xdkSetNextNode(rdr.getOffset());
    }
    // Only non-element nodes get flag 2048 on this path.
    n.setNodeFlag(2048);
    return n;
  }

  /**
   * After rdr.skip, returns the offset of the following event, or null when the reader has no
   * events left.
   */
  InfosetReader.Offset getNextOffset(InfosetReader.Offset offset, InfosetReader rdr)
  {
    rdr.seek(offset);
    rdr.skip();
    if (rdr.hasNext() == false)
      return null;
    rdr.next();
    return rdr.getOffset();
  }

  protected XMLNode createNodeFromType(short nodeType)
  {
    return createNodeFromType(nodeType, "", "");
  }

    /**
     * @exclude
     */
    void xdkDocInit()
  {
    // Slot 0 of data holds the document, and its own id is 1. currentId starts at block 1, index
    // 0, so the first xdkIncCurrentId call allocates currentData.
    data = new Object[10];
    data[0] = this;
    nodeId = 1;
    currentId = 0x100000000L;
  }

    /**
     * @exclude
     */
  long xdkIncCurrentId(int no)
  {
    // With COMPACT_OFF set, no slots are reserved and currentData is not touched. Only the high
    // word advances, the result is that value plus 1, and no is ignored.
    if (isNodeFlag(COMPACT_OFF)==true)
    {
      currentId += 0x100000000L;
      return currentId + 1;
    }
    // The cast keeps the low 32 bits, the index part. A new array is taken when index plus no
    // would pass its length. The sizes are 1024 first, then 2048, then 4096 on every later switch,
    // and currentData then refers only to the new array.
    if (currentData == null || ((int)currentId + no) > currentData.length)
    {
      if (currentData == null)
      {
        currentData = new Object[DATA_ARRAY_SMALL];
      }
      else if (currentData.length == DATA_ARRAY_SMALL)
      {
        currentData = new Object[2* DATA_ARRAY_SMALL];
      }
      else
      {
        currentData = new Object[DATA_ARRAY_LARGE];
      }
      currentData[0] = this;
      // Keeps the block count and restarts the index at 1, past the document held in slot 0.
      currentId = currentId&0xFFFFFFFF00000000L;
      currentId += 1;
    }
    long id = currentId;
    currentId += 0x100000000L;
    currentId += no;
    return id;
  }

  /**
   * Records the connection type in m_conntype, which freeNode later uses to decide whether the
   * context gets destroyed. Type 1 passes the OCI environment, service and error handles read from
   * the connection properties. A missing property makes Long.parseLong throw
   * NumberFormatException. Any type other than 1 or 2 yields context 0.
   */
  private long xdbCreateContextFromConn(Connection conn) throws SQLException
  {
       long ctx;
       m_conntype = XMLType.getConnType(conn);

       switch(m_conntype)
       {
          case 1:
             {
             Properties props =
             ((OracleConnection)conn).getOCIHandles();

             ctx = xdbCreateContext(Long.parseLong(props.getProperty
                                ("OCIEnvHandle")),
                                Long.parseLong(props.getProperty
                                ("OCISvcCtxHandle")),
                                Long.parseLong(props.getProperty
                                ("OCIErrHandle")));
            }
             break;
          case 2:
             ctx = XMLType.createContext(conn);
             break;
          default:
             ctx = 0;
       }
    return ctx;
  }
  /* Thick Constants */
  /**
   * Thick Document construction flag
   */
  public final static String THICK = "oracle.xdo11g.parser.XMLDocument.THICK";

  /**
   * Thin Document construction flag
   */
  public final static String THIN =  "oracle.xdo11g.parser.XMLDocument.THIN";

  /**
   * Connection property
   */
  public final static String CONNECTION = "oracle.xdo11g.parser.XMLDocument.Connection";
  /**
   * Document property
   */
  public final static String KIND="oracle.xdo11g.parser.XMLDocument.Kind";

  public final static String ACCESS_MODE="oracle.xdo11g.parser.XMLDocument.ACCESS_MODE";
  public final static String UPDATEABLE="oracle.xdo11g.parser.XMLDocument.UPDATEABLE";
  public final static String READ_ONLY="oracle.xdo11g.parser.XMLDocument.READ_ONLY";
  public final static String FORWARD_READ="oracle.xdo11g.parser.XMLDocument.FORWARD_READ";
  public final static String STREAM_READ="oracle.xdo11g.parser.XMLDocument.STREAM_READ";

  public final static String SCALABLE_DOM="oracle.xdo11g.parser.XMLDocument.SCALABLE_DOM";


}
