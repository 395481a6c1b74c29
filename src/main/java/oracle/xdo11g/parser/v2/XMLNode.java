/*
 * Abstract base for the DOM nodes of this parser. It implements the W3C Node, EventTarget and
 * validation interfaces, Java serialization, and XPath/XSLT helpers, and most methods switch on
 * the two low bits of flags to pick a storage back end. XDK_DATA nodes keep their tree links in
 * storage reached through the xdk* hooks, which throw in this class until overridden. XDB_DATA
 * nodes are handles whose nodeId is passed, with the document's native context, to the native xdb*
 * methods, while XBF_DATA mostly falls through to null, false or a thrown error. data[0] holds the
 * owning document, and per-node user data, properties and event listener lists live in a map on
 * that document keyed by node. Document-order ids sit in the upper 32 bits of nodeId;
 * makeDocumentOrder assigns them, and compareDocumentPosition calls it before comparing.
 */
package oracle.xdo11g.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import oracle.xdo11g.comp.CXMLConstants;
import oracle.xdo11g.comp.CXMLStream;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;
import oracle.xdo11g.util.XMLUtil;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xslt.XSLDocumentBuilder;
import oracle.xdo11g.xslt.XSLEventHandler;
import oracle.xdo11g.xslt.XSLTContext;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.validation.NodeEditVAL;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

abstract public class XMLNode implements Node, // Part of Interfaces to DOM Impl.
			 XMLConstants,     
			 EventTarget,      // DOM L2 Interfaces.
	                 NodeEditVAL,
			 Cloneable,       // Java Interfaces.
			 Externalizable,
			 CXMLConstants
{
    // Required in DOM Level 3
    public static final short DOCUMENT_POSITION_SAME             = 0x00;
    /**
     * Bit values that compareDocumentPosition combines with OR to build its result.
     */
    public static final short DOCUMENT_POSITION_DISCONNECTED     = 0x01;
    public static final short DOCUMENT_POSITION_PRECEDING        = 0x02;
    public static final short DOCUMENT_POSITION_FOLLOWING        = 0x04;
    public static final short DOCUMENT_POSITION_CONTAINS         = 0x08;
    public static final short DOCUMENT_POSITION_CONTAINED_BY     = 0x10;
    public static final short DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC = 0x20;
    
   /**
    * Further XML specific node types.
    */    
    public static final short ELEMENTDECL        = 13;
    public static final short ATTRDECL           = 14;
    public static final short XMLDECL_NODE       = 15;
    public static final short NAMESPACE_NODE     = 16;

    /**
     * Values of the two-bit data-type field that is read through the DATA_TYPE mask; most methods
     * below switch on flags&DATA_TYPE to choose how the node is stored.
     */
    static final int XDK_DATA                    = 0x01;
    public static final int XDB_DATA             = 0x02;
    static final int XBF_DATA                    = 0x03;

    // Data type.        
    static final int DATA_TYPE                   = 0x03;

    //
    // Node flags.
    //
    public static final int UPDATED_CONTENT      = 0x00000040;
    /**
     * Node-state bits in flags. xdkKeepNode sets UPDATED_CONTENT on a kept node and on its
     * ancestors, and freeNode sets NODE_CLOSED.
     */
    public static final int KEPT_NODE            = 0x00000200;
    public static final int EXTERNAL             = 0x00000080;
    static final int DOMLEVELONE                 = 0x00000100;
    static final int NODE_CLOSED                 = 0x00000400;

    //
    // Nodes for reader.
    //
    public static final int LAZY_NODE            = 0x00000800;
    /**
     * Reader-related bits. For XDB_DATA nodes, isNodeFlag answers false to every one of them.
     */
    public static final int LAZY_NEXT            = 0x00001000;
    static final int ANON_NODE                   = 0x00002000;
    static final int TYPED_NODE                  = 0x00004000;
    public static final int LAZY_FIRST           = 0x00008000;

    //
    // Schema type
    //
    static final int TYPE_SHIFT                  = 25;
    /**
     * Six-bit primitive type field that getPrimitiveTypeId and setPrimitiveTypeId reach through
     * TYPE_SHIFT. The three bits just below it hold the nilled, global and valid schema bits.
     */
    static final int SCHEMA_TYPE                 = 0x7e000000; /* 6 bit */
    public static final int SCHEMA_NILLED        = 0x00400000;
    static final int SCHEMA_GLOBAL               = 0x00800000;
    public static final int SCHEMA_VALID         = 0x01000000;

    // access mode
    static final int FULL                = 0;
    /**
     * Access modes are ordered. getPreviousSibling refuses FORWARD and STREAM, and checkReadOnly
     * refuses every mode above FULL.
     */
    static final int READ                = 1;
    static final int FORWARD             = 2;
    static final int STREAM              = 3;

    // event names
    public static final String Auto_Events = "oracle.xdo11g.AutoEvents";
    /**
     * Event type names that addEventListener maps to listener property names. The static block
     * near the end of the class presets these mappings.
     */
    public static final String RANGE_SETTEXT_EVENT = "RANGE_SETTEXT_EVENT";
    public static final String RANGE_INSERTTEXT_EVENT = "RANGE_INSERTTEXT_EVENT";
    public static final String RANGE_DELETETEXT_EVENT = "RANGE_DELETETEXT_EVENT";
    public static final String RANGE_INSERT_EVENT = "RANGE_INSERT_EVENT";
    public static final String RANGE_DELETE_EVENT = "RANGE_DELETE_EVENT";
    public static final String RANGE_REPLACE_EVENT = "RANGE_REPLACE_EVENT";
    public static final String TRAVERSAL_DELETE_EVENT = "TRAVERSAL_DELETE_EVENT";
    public static final String TRAVERSAL_REPLACE_EVENT = "TRAVERSAL_REPLACE_EVENT";
    public static final String DOMSubtreeModified = "DOMSubtreeModified";
    public static final String DOMNodeInserted = "DOMNodeInserted";
    public static final String DOMNodeRemoved = "DOMNodeRemoved";
    public static final String DOMNodeRemovedFromDocument = "DOMNodeRemovedFromDocument";
    public static final String DOMNodeInsertedIntoDocument = "DOMNodeInsertedIntoDocument";
    public static final String DOMAttrModified = "DOMAttrModified";
    public static final String DOMCharacterDataModified = "DOMCharacterDataModified";
    public static final String capturing = "capturing";
    public static final String noncapturing = "noncapturing";

    /**
     * For XDK_DATA, the upper 32 bits hold the document-order id set by makeDocumentOrder and the
     * lower bits hold the value set by xdkInit. For XDB_DATA it is the native node id, and 0 means
     * no node.
     */
    long     nodeId;        
    /**
     * Bit set: bits 0-1 hold the data type, node and reader flags sit above them, bits 22-24 hold
     * schema state and bits 25-30 hold the primitive type.
     */
    int      flags;
    /**
     * Slot 0 is the owning document, and xdkGetNodeArraySize counts the slots after it. In one
     * xdkInit branch this is the document's shared currentData array.
     */
    Object   data[];

    /**
     * Marks the node as XDK_DATA and gives it a private array of xdkGetNodeArraySize()+1 slots
     * with the shared defaultDoc in slot 0, so a node built without a document still answers
     * getDocument.
     */
    protected XMLNode()
    {
        setNodeFlag(XDK_DATA, DATA_TYPE);
        xdkDocInit();
    }

    /**
     * Copies only the document's data-type bits into flags. XDK_DATA nodes then get storage from
     * xdkInit, XDB_DATA nodes share the document's data array, and XBF_DATA leaves data unset.
     */
    protected XMLNode( XMLDocument doc )
    {
        setNodeFlag(doc.flags&DATA_TYPE, DATA_TYPE);
        switch(flags&DATA_TYPE)
        {
        case XDK_DATA: xdkInit(doc); break;
        case XDB_DATA: data = doc.data; break;
        default:
        }
    }

    // DOM API

    /**
     * The node type
     *
     */
    public short getNodeType() 
    { 
        // The base answer 0 matches none of the DOM node type constants, which start at 1.
        return 0; 
    }

    /**
     * Get the schema type name.
     *
     */
    public QName getSchemaTypeName()
    { 
       // The same call runs for every data type; in this class xdkGetTypeQxName returns null.
       return xdkGetTypeQxName(); 
    }

    /**
     * Get the node name.
     *
     */
    public String getNodeName()
    { 
        return null; 
    }

    /**
     * XDK_DATA nodes return their stored name object. XDB_DATA nodes build one from the native
     * namespace lookup plus the prefix, local and node names, using an empty URI when the native
     * call returns null. XBF_DATA gives null.
     */
    public QxName getQName()
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return xdkGetQxName();
        case XDB_DATA:
        {
           String uri = xdbGetNamespaceURI(xdbGetCtx(), nodeId);
                if( uri == null ) uri = "";
                return QxNameHash.create(uri,
                                        getNodeLocalName(), 
                                        getNodePrefix(), 
                                       getNodeName() ); 
        }
        default:
        }
        return null;
    }

    public String getLocalName()
    { 
        return null; 
    }

    /**
     * Get the node namespace.
     *
     */
    public String getNamespaceURI()
    { 
        return null; 
    }

    /**
     * Get the node prefix.
     *
     */
    public String getPrefix()
    { 
        return null; 
    }

    /**
     * implementaion specific set prefix function.
     *
     */
    public void setPrefix( String prefix )
       throws DOMException
    {
        // Only a null prefix is accepted, and it changes nothing. Any other value raises
        // NAMESPACE_ERR, and the message names the node type with the DOM Level 1 label added for
        // nodes flagged DOMLEVELONE.
        if( prefix != null )
       {
           String typeName = XMLUtil.nodeTypeToString(getNodeType());
           if( isNodeFlag(DOMLEVELONE))
               typeName = "DOM Level 1.0 " + typeName;
           throw new XMLDOMException(DOMException.NAMESPACE_ERR,
                                     21023,
                                     getXMLError(), typeName );
       }
    }

    /**
     * Get the node value.
     *
     */
    public String getNodeValue()
       throws DOMException
    { 
        return null; 
    }

    /**
     * Get the character stream value, which is the DOM Level 3 version
     * of getNodeValue.
     *
     */
    public Reader getNodeValueAsCharacterStream()
       throws DOMException
    {
        // Each streaming accessor below opens with the same two guards. The node must be XDB_DATA,
        // or NOT_SUPPORTED_ERR is raised, and it must be an attribute, comment, text or processing
        // instruction, or INVALID_ACCESS_ERR is raised. CDATA sections are not in the accepted
        // list. Only then is a reader bound to the native context and this nodeId.
        short nodeType = getNodeType();

        if( (flags&DATA_TYPE) != XDB_DATA )
           throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                     21997, getXMLError() );
        if( !(nodeType == Node.ATTRIBUTE_NODE || nodeType == Node.COMMENT_NODE ||
             nodeType == Node.TEXT_NODE || 
             nodeType == Node.PROCESSING_INSTRUCTION_NODE ) )
           throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                  21013, getXMLError(),
                                  XMLUtil.nodeTypeToString(nodeType) );
        return new XMLNodeReader( xdbGetCtx(), nodeId );
    }

    /**
     * Get the binary stream value.
     *
     */
    public InputStream getNodeValueAsBinaryStream()
       throws DOMException
    {
        // Same guards as the character reader; the returned stream reads the value as bytes from
        // the native node.
        short nodeType = getNodeType();

        if( (flags&DATA_TYPE) != XDB_DATA )
           throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                     21997, getXMLError() );
        if( !(nodeType == Node.ATTRIBUTE_NODE || nodeType == Node.COMMENT_NODE ||
             nodeType == Node.TEXT_NODE || 
              nodeType == Node.PROCESSING_INSTRUCTION_NODE ) )
           throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                  21013, getXMLError(),
                                  XMLUtil.nodeTypeToString(nodeType) );
        return new XMLNodeInputStream( xdbGetCtx(), nodeId );
    }

    /**
     * Write the character stream value into writer
     *
     */
    public void getNodeValueAsCharacterStream( Writer sw )
       throws DOMException, IOException
    {
        // Pushes the value into the caller's writer during this call instead of handing back a
        // reader.
        short nodeType = getNodeType();

        if( (flags&DATA_TYPE) != XDB_DATA )
           throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                     21997, getXMLError() );
        if( !(nodeType == Node.ATTRIBUTE_NODE || nodeType == Node.COMMENT_NODE ||
             nodeType == Node.TEXT_NODE || 
              nodeType == Node.PROCESSING_INSTRUCTION_NODE ) )
           throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                  21013, getXMLError(),
                                  XMLUtil.nodeTypeToString(nodeType) );
        new XMLNodeWriter(xdbGetCtx(), 
           nodeId, sw).readNodeValue();
    }

    /**
     * Write the binary stream value into the output stream
     *
     */
    public void getNodeValueAsBinaryStream( OutputStream os )
       throws DOMException, IOException
    {
        // Byte counterpart of the writer overload: the value is pushed into the caller's stream
        // during the call.
        short nodeType = getNodeType();

        if( (flags&DATA_TYPE) != XDB_DATA )
           throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                     21997, getXMLError() );
        if( !(nodeType == Node.ATTRIBUTE_NODE || nodeType == Node.COMMENT_NODE ||
             nodeType == Node.TEXT_NODE || 
              nodeType == Node.PROCESSING_INSTRUCTION_NODE ) )
           throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                  21013, getXMLError(),
                                  XMLUtil.nodeTypeToString(nodeType) );
        new XMLNodeOutputStream( xdbGetCtx(), 
                nodeId, os).getNodeValueAsBinaryPushStream();
    }

    /**
     * Get XML Node Writer for DOM Level 3 version
     * of setNodeValue
     *
     */
    public Writer setNodeValueAsCharacterStream()
       throws DOMException
    {
        // The setter variants use the same XDB_DATA check but report a wrong node type as
        // NO_MODIFICATION_ALLOWED_ERR. The returned writer is already targeted at this node; the
        // Reader overload below shows the write, flush and close sequence that fills it.
        short nodeType = getNodeType();

        if( (flags&DATA_TYPE) != XDB_DATA )
           throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                     21997, getXMLError() );
        if( !(nodeType == Node.ATTRIBUTE_NODE || nodeType == Node.COMMENT_NODE ||
             nodeType == Node.TEXT_NODE || 
              nodeType == Node.PROCESSING_INSTRUCTION_NODE ) )
           throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                  21008, getXMLError(),
                                  XMLUtil.nodeTypeToString(nodeType) );
        XMLNodeWriter writer = new XMLNodeWriter();
        writer.setTargetNode(xdbGetCtx(), nodeId);
        return writer;
    }

    /**
     * set the character stream.
     *
     */
    public void setNodeValueAsCharacterStream(Reader reader)
       throws DOMException, IOException
    {
        short nodeType = getNodeType();

        if( (flags&DATA_TYPE) != XDB_DATA )
           throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                     21997, getXMLError() );
        if( !(nodeType == Node.ATTRIBUTE_NODE || nodeType == Node.COMMENT_NODE ||
             nodeType == Node.TEXT_NODE || 
             nodeType == Node.PROCESSING_INSTRUCTION_NODE ) )
           throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                  21008, getXMLError(),
                                  XMLUtil.nodeTypeToString(nodeType) );
        // Copies in 4096-character chunks until read returns -1, so a 10000-character reader is
        // written as 4096, 4096 and 1808. flush and then close finish the value, and an
        // IOException from the reader leaves the writer unclosed.
        XMLNodeWriter writer = new XMLNodeWriter();
        writer.setTargetNode(xdbGetCtx(), nodeId);
        char[] cbuf = new char[4096];
        int len = 0;
        while((len=reader.read(cbuf, 0, 4096))!=-1)
            writer.write( cbuf, 0, len );
        writer.flush();
        writer.close();
    }

    /**
     * Get XML Node Output Stream for DOM Level 3 version
     * of setNodeValue
     *
     */
    public OutputStream setNodeValueAsBinaryStream()
    {
        // Byte counterpart of setNodeValueAsCharacterStream(), with the same guards and error
        // codes.
        short nodeType = getNodeType();

        if( (flags&DATA_TYPE) != XDB_DATA )
           throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                     21997, getXMLError() );
        if( !(nodeType == Node.ATTRIBUTE_NODE || nodeType == Node.COMMENT_NODE ||
             nodeType == Node.TEXT_NODE || 
              nodeType == Node.PROCESSING_INSTRUCTION_NODE ) )
           throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                  21008, getXMLError(),
                                  XMLUtil.nodeTypeToString(nodeType) );
        XMLNodeOutputStream stream = new XMLNodeOutputStream();
        stream.setTargetNode(xdbGetCtx(), nodeId);
        return stream;
    }

    /**
     * set the binary stream.
     *
     */
    public void setNodeValueAsBinaryStream(InputStream is)
       throws DOMException, IOException
    {
        short nodeType = getNodeType();

        if( (flags&DATA_TYPE) != XDB_DATA )
           throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 
                                     21997, getXMLError() );
        if( !(nodeType == Node.ATTRIBUTE_NODE || nodeType == Node.COMMENT_NODE ||
             nodeType == Node.TEXT_NODE || 
              nodeType == Node.PROCESSING_INSTRUCTION_NODE ) )
           throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                  21008, getXMLError(),
                                  XMLUtil.nodeTypeToString(nodeType) );
        // Same 4096-unit copy loop as the Reader overload, here in bytes: flush and close run only
        // after the input reaches -1.
        XMLNodeOutputStream stream = new XMLNodeOutputStream();
        stream.setTargetNode(xdbGetCtx(), nodeId);
        byte[] buf = new byte[4096];
        int len = 0;
        while((len=is.read(buf, 0, 4096))!=-1)
            stream.write( buf, 0, len );
        stream.flush();
        stream.close();
    }

    /**
     * Set the node value.
     *
     */
    public void setNodeValue( String value )
       throws DOMException
    {
        // This method only rejects. Types outside this list raise NO_MODIFICATION_ALLOWED_ERR, and
        // the listed types, whose DOM value is null, return without change. This class stores no
        // value for any type.
        short nodeType = getNodeType();

        if( !(nodeType == XMLNode.ELEMENT_NODE ||
             nodeType == XMLNode.ENTITY_REFERENCE_NODE ||
             nodeType == XMLNode.ENTITY_NODE ||
             nodeType == XMLNode.DOCUMENT_FRAGMENT_NODE ||
             nodeType == XMLNode.DOCUMENT_TYPE_NODE ||
             nodeType == XMLNode.DOCUMENT_NODE ||
             nodeType == XMLNode.NOTATION_NODE ) )
           throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                  21008, getXMLError(),
                                  XMLUtil.nodeTypeToString(nodeType) );
    }

    /**
     * Get the parent node.
     *
     */
    public Node getParentNode()
    {
        // XDB_DATA asks the native side for the parent id. An id of 0 means no parent and falls
        // through to return null; any other id is wrapped in a new node object by
        // xdbGetNodeFromId.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return xdkGetParentNode();
        case XDB_DATA:
        {
            long nid = xdbGetParentNode(xdbGetCtx(), nodeId);
            if( nid != 0 )
                return (Node)xdbGetNodeFromId( nid );
        }
        default:
        }
        return null; 
    }

    /**
     * Get the children nodes.
     *
     */
    public NodeList getChildNodes()
    {
        // Shared empty list for nodes with no children at this level.
        return XMLNodeList.EMPTY_NODELIST;
    }

    /* 
     * Get the first child node.
     *
     */
    public Node getFirstChild()
    {
        return null; 
    }
    
    /**
     * Get the last child node.
     *
     */
    public Node getLastChild()
    {
        return null; 
    }


    /**
     * Get the prev sibling.
     *
     */
    public Node getPreviousSibling()
    {
        // XDK_DATA nodes in a document whose access mode is FORWARD (2) or STREAM (3) refuse this
        // call with INVALID_ACCESS_ERR, while FULL and READ proceed. XDB_DATA passes a native id
        // of 0 through xdbGetNodeFromId, which turns it into null.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            if(getDocument().getAccessMode() >= FORWARD)
               throw new XMLDOMException(DOMException.INVALID_ACCESS_ERR,
                                        21028, getXMLError());
            return xdkGetPrevNode();
        case XDB_DATA:
            return xdbGetNodeFromId(
                       xdbGetPreviousSibling(xdbGetCtx(), nodeId) );
        default:
        }
        return null;
    }

    /**
     * Get the next sibling.
     *
     */
    public Node getNextSibling()
    {
        // Unlike getPreviousSibling, this method applies no access-mode check.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return xdkGetNextNode();
        case XDB_DATA:
            return xdbGetNodeFromId(
                     xdbGetNextSibling(xdbGetCtx(), nodeId) ); 
        default:
        }
        return null;
    }

    /**
     * Get the attributes of this node.
     *
     */
    public NamedNodeMap getAttributes()
    {
        return null; 
    }

    /** 
     * Get the owner document object
     *
     */
    public Document getOwnerDocument()
    {
        // data[0] holds the owning document. getDocument reads the same slot, and setDocument and
        // setDescDocument rewrite it.
        return (XMLDocument)data[0]; 
    }

    /**
     * Check if the node has attributes or not
     *
     */
    public boolean hasAttributes()
    {
        return false;
    }

    /**
     * Check if the node has children or not.
     *
     */
    public boolean hasChildNodes()
    {
        // XDK_DATA derives the answer from getFirstChild, which is null in this class, so nodes
        // without children report false. XDB_DATA asks the native side directly.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return ( getFirstChild() != null );
        case XDB_DATA:
            return xdbHasChildNodes(xdbGetCtx(), nodeId);
        default:
        }
        return false;
    }

    /**
     * DOM operation to check if the features supported.
     *
     */
    public boolean isSupported( String feature, String version )
    {
        // Delegates to the document's DOM implementation, so the answer is the same for every node
        // of one document.
        return getDocument().getImplementation().hasFeature(feature,version);
    }
        
    /**
     * DOM level 1 operation to append a child.
     *
     */
    public Node appendChild(Node child)
       throws DOMException
    {
        // Every insertion is rejected with HIERARCHY_REQUEST_ERR naming the child and parent
        // types. A null child fails with NullPointerException before the exception is built.
        throw new XMLDOMException( DOMException.HIERARCHY_REQUEST_ERR,
                                  21003, getXMLError(),
                                  XMLUtil.nodeTypeToString(child.getNodeType()),
                                  XMLUtil.nodeTypeToString(getNodeType())); 
    }

    /**
     * DOM level 1 operation to remove a child.
     *
     */
    public Node removeChild(Node child)
       throws DOMException
    {
        // With no children at this level, any argument is reported as NOT_FOUND_ERR.
        throw new XMLDOMException( DOMException.NOT_FOUND_ERR,
                                  21012, getXMLError() );
    }

    /**
     * DOM level 1 operation to insert a new node before ref node.
     *
     */
    public Node insertBefore(Node newChild, Node refChild)
       throws DOMException
    {
        throw new XMLDOMException( DOMException.HIERARCHY_REQUEST_ERR, 
                                  21003, getXMLError(),
                                  XMLUtil.nodeTypeToString(newChild.getNodeType()),
                                  XMLUtil.nodeTypeToString(getNodeType())); 

    }

    /**
     * DOM level 1 operation to replace a node with the new node.
     *
     */
    public Node replaceChild( Node newChild, Node oldChild )
       throws DOMException
    {
        throw new XMLDOMException( DOMException.HIERARCHY_REQUEST_ERR,
                                  21012, getXMLError());
    }

    
    /**
     * DOM level 1 clone node.
     *
     */
    public Node cloneNode( boolean deep )
    {
        // The clone mode is a bit set. A shallow clone of a non-attribute gives
        // CLONE_NODE|SHALLOW_COPY = 0x09, and every other case gives CLONE_NODE|DEEP_COPY = 0x05,
        // so attributes are always copied with their content. After copying into the same owner
        // document, NODE_CLONED handlers registered through setUserData run with the copy as
        // destination. XDB_DATA clones natively and wraps the new id.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
        {
            int clonetype = CLONE_NODE;
            if( !deep && getNodeType() != XMLNode.ATTRIBUTE_NODE)
                clonetype |= SHALLOW_COPY;
            else clonetype |= DEEP_COPY;
            XMLNode n = xdkCopyNode((XMLDocument)getOwnerDocument(), clonetype);
            callUserDataHandlers(UserDataHandler.NODE_CLONED, n);
            return n;
        }
        case XDB_DATA:
            return xdbGetNodeFromId(xdbCloneNode(xdbGetCtx(), nodeId, deep));
        default:
        }
        return null;
    }

    /**
     * Normalize; nothing to do at this level.
     *
     */
    public void normalize()
    {

    }

    /**
     * Listeners are kept as user data of this node. The event type maps to one property name for
     * capturing and another for noncapturing registration, and the listener is appended to a
     * Vector under that name. A type seen for the first time gets both names added to the static
     * maps shared by every node. Adding the same listener twice stores it twice, so it runs twice
     * per dispatch. The document is flagged 0x00010000 on every call.
     */
    public void addEventListener(String type,
                                         EventListener listener, 
                                         boolean useCapture)
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
        {
            getDocument().setNodeFlag(0x00010000);
            String etype = null;

            // The lookup is made in the capturing map only. The RANGE and TRAVERSAL types are
            // preset in the noncapturing map alone, so their first registration builds both names,
            // overwriting the noncapturing entry with the same string.
            if( (etype = (String)eventnames_capturing.get(type) )== null )
            {
                etype = "oracle.xdo11g."+type;
                eventnames_capturing.put(type, etype+".capturing");
                eventnames_noncapturing.put(type, etype+".noncapturing");
            }
            if( useCapture )
                etype = (String)eventnames_capturing.get(type);
            else
                etype = (String)eventnames_noncapturing.get(type);
            Vector v = null;
            // The listener Vector is created on first use and stored with setProperty, that is, in
            // the document's per-node user data.
            if((v=(Vector)this.getProperty(etype))==null)
            {
                v = new Vector();
                setProperty(etype, v);
            }
            v.addElement(listener);
            return;
        }
        case XDB_DATA: 
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                       21997, getXMLError() );
        default:
        }
    }

    /**
     * Returns quietly when the type was never registered or no listener Vector exists.
     * removeElement drops only the first equal entry, so a listener added twice is still
     * registered once.
     */
    public void removeEventListener( String type,
                                     EventListener listener, 
                                     boolean useCapture )
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
        {
            String etype = null;
            if( useCapture )
                etype = (String)eventnames_capturing.get(type);
            else
                etype = (String)eventnames_noncapturing.get(type);
            if( etype == null ) return;
            Vector v = (Vector)this.getProperty(etype);
            if( v == null )     return;
            v.removeElement(listener);
            return;
        }
        case XDB_DATA: 
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                       21997, getXMLError() );
        default:
        }
    }
    
    // DOM L2 API: 
    // Implementation based on capturing and non-capturing lists
    //
    public boolean dispatchEvent( Event ev )
       throws DOMException
    {
        // A call in phase AT_TARGET performs the full dispatch. It makes this node the target,
        // gathers its ancestors, runs their capturing listeners top-down through recursive calls
        // in CAPTURING_PHASE, runs this node's noncapturing listeners, and then, for bubbling
        // events, calls each ancestor upward in BUBBLING_PHASE. Calls in the other two phases run
        // only this node's matching list. For target T under P under document D the order is D and
        // P capturing, T, then P and D bubbling. Capturing listeners on T itself are not run.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
        {
            XMLDOMEvent evt = (XMLDOMEvent)ev;
            String type = evt.getType();
            short phase = evt.getEventPhase();
            Vector v = null;
            evt.setCurrentNode( this ); 
            if( phase == Event.CAPTURING_PHASE )
            {
                v =(Vector)this.getProperty((String)eventnames_capturing.get(type));
                if( v != null )
                {
                    int size = v.size();
                    for( int i=0; i<size; i++ )
                        ( (EventListener)v.elementAt(i) ).handleEvent(evt);
                }
            }
            else if( phase == Event.BUBBLING_PHASE)
            {
                  v =(Vector)this.getProperty( 
                                   (String)eventnames_noncapturing.get(type));
                  if( v != null )
                  {
                       int size = v.size();
                       for( int i=0; i<size; i++ )
                              ( (EventListener)v.elementAt(i) ).handleEvent(evt);
                  }
            }
            else if( phase == Event.AT_TARGET)
            {
                  evt.setTarget( this ); 
                  // collect the ancestors top-down
                  XMLNode node = this;
                  // Each ancestor is inserted at index 0, so the Vector ends up ordered from the
                  // topmost ancestor down to the parent.
                  v = new Vector();
                  node = (XMLNode)xdkGetParentNode();
                  while( node != null )
                  {
                        v.insertElementAt(node, 0);
                        node = (XMLNode)node.getParentNode();
                  }
                  int size = v.size();
                  evt.setEventPhase( Event.CAPTURING_PHASE );
                  for( int i=0; i<size; i++ )
                  {
                        node = (XMLNode)v.elementAt(i); 
                        evt.setCurrentNode( node );
                        // stopPropagation ends the dispatch once this node's listeners have run;
                        // preventDefault only marks the event cancelled.
                        node.dispatchEvent( evt );
                        if( !evt.isCapturable() )
                           return !evt.isPreventDefault();
                  }
                  // reach target node, non capturing
                  evt.setEventPhase( Event.AT_TARGET );
                  evt.setCurrentNode( this );
                  v = (Vector)( this ).getProperty(
                                   (String)eventnames_noncapturing.get(type));
                  if( v != null )
                  {
                     int ssize = v.size() ;
                     for( int i=0; i<ssize; i++ )
                         ( (EventListener)v.elementAt(i)).handleEvent( evt );
                  }
                  // getBubbles is read again before each step, so a listener that clears it stops
                  // propagation at the next ancestor.
                  if( evt.getBubbles() ) // if bubbling
                  {
                     evt.setEventPhase( Event.BUBBLING_PHASE );
                     node = (XMLNode)getParentNode();
                     while( node != null && evt.getBubbles() )
                     { 
                        node.dispatchEvent( evt );
                        node = (XMLNode)node.getParentNode();
                     }
                  }
            }
            // Returns false once a listener has called preventDefault, true otherwise.
            return !evt.isPreventDefault();
        }
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                       21997, getXMLError() );
        case XBF_DATA:  // not supported for now
        }
        return false;
    }

    // DOM Level 3
    public String lookupPrefix(String namespaceURI) {
        // A null or empty URI never has a prefix. Otherwise the search starts at the nearest
        // element: attributes use their owner, the document uses its document element, elements
        // search themselves, and other nodes ask their parent. Entity, doctype, fragment and
        // notation nodes answer null.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            // no prefix for a null or empty namespace URI
            if (namespaceURI == null || namespaceURI.equals("")) return null;
            switch (getNodeType()) {
            case ENTITY_NODE:
            case DOCUMENT_TYPE_NODE:
            case DOCUMENT_FRAGMENT_NODE:
            case NOTATION_NODE:
                return null;
            case ATTRIBUTE_NODE:
                XMLNode an = (XMLNode)(((XMLAttr)this).getOwnerElement());
                if (an != null) return an.lookupNamespacePrefix(namespaceURI);
                return null;
            case DOCUMENT_NODE:
                return ((XMLElement)((XMLDocument)this).getDocumentElement()).
                    lookupNamespacePrefix(namespaceURI);  
            case ELEMENT_NODE:
                return lookupNamespacePrefix(namespaceURI); 
            default:
                XMLNode pn = (XMLNode)getParentNode();
                if (pn != null) return pn.lookupNamespacePrefix(namespaceURI);  
                return null;
            }
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                       21997, getXMLError() );
        case XBF_DATA:  // not supported for now
        default:
        }
        return null;
    } // lookupPrefix()

    /**
     * DOM Level 3
     *  Look up the namespaceURI associated to the given prefix.
     *
     * prefixString Prefix to look for. If this parameter is null,
     * the method will return the default namespace.
     * 
     * Returns the associated namespace URI. If this node is not an
     *   element, it looks up through its ancestors. 
     */
    public String lookupNamespaceURI(String prefixStr) 
    {
        return lookupNamespaceURIAncestor(prefixStr, false);
    } 
    
    /**
     * With includeThis false, an element first answers from its own prefix: p:item in namespace
     * urn:a answers urn:a for prefix p. After that, only attributes carrying flag 0x00040000 are
     * checked, the flag that isNodeFlag computes for XDB_DATA nodes as having name or prefix
     * xmlns. xmlns:p answers prefix p and a plain xmlns answers a null prefix. An empty value, as
     * in xmlns:p="", yields null instead of continuing upward. Otherwise the parent element
     * continues the search.
     */
    String lookupNamespaceURIAncestor(String prefixStr, 
                                      boolean includeThis)
    {
        switch (getNodeType()) {
        case ENTITY_NODE:
        case DOCUMENT_TYPE_NODE:
        case DOCUMENT_FRAGMENT_NODE:
        case NOTATION_NODE:
            return null;
        case ELEMENT_NODE:
            if( !includeThis )
            {
                String ns = getNamespaceURI();
                if((ns!=null)&&(getPrefix()!=null)&&getPrefix().equals(prefixStr))
                    return ns;
            } 
            if( hasAttributes() )
            {
                XMLAttr attr=(XMLAttr)((XMLElement)this).getFirstAttribute();
                while( attr != null )
                {  
                    if( !attr.isNodeFlag(0x00040000))
                    {
                        attr = attr.getNextAttribute();
                        continue;
                    }
                    if("xmlns".equals(attr.getPrefix()) &&
                       attr.getLocalName().equals(prefixStr))
                    {
                        String ns = attr.getValue();
                        if( !ns.equals("") ) 
                            return ns;
                        return null; 
                    }
                    else if( prefixStr == null &&
                             "xmlns".equals(attr.getLocalName() ))
                    {
                        String ns = attr.getValue();
                        if( !ns.equals("") ) 
                            return ns;
                        return null;
                    }
                    attr = attr.getNextAttribute();
                }
            }
            // The climb stops at the document element, so its parent is never asked.
            XMLElement en = (XMLElement)getParentNode();
            if( en != null && this != getDocument().getDocumentElement()) 
                return en.lookupNamespaceURI(prefixStr);
            return null;
        case DOCUMENT_NODE:
            return ((XMLElement)((XMLDocument)this).getDocumentElement()).
                   lookupNamespaceURI(prefixStr);  
        case ATTRIBUTE_NODE:
            XMLNode an = (XMLNode)(((XMLAttr)this).getOwnerElement());
            if( an != null ) return an.lookupNamespaceURI(prefixStr);
            return null;
        default:
            XMLNode pn = (XMLNode)getParentNode();
            if( pn != null )  return pn.lookupNamespaceURI(prefixStr);
            return null;
        }
    }  // lookupNamespaceURI()

    /**
     * DOM Level 3
     * Returns whether this node is the default namespace or not.
     * 
     * namespaceURI The namespace URI to look for.
     * 
     * Returns true if namespaceURI is the default namespace,
     *  false otherwise. 
     */
    public boolean isDefaultNamespace(String namespaceURI)
    {
        // For a prefixed element, an xmlns attribute in the XMLNS namespace whose value equals the
        // argument makes the answer true; otherwise the question moves to the parent element.
        // Documents ask their document element, attributes ask their owner, and other nodes ask an
        // element parent.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
        {
            switch (getNodeType()) {
            case ELEMENT_NODE:
                String prefix = getPrefix();
                if (prefix == null)
                    return namespaceURI == getNamespaceURI();
                else {
                    XMLAttr attr =(XMLAttr)((XMLElement)this).getFirstAttribute();
                    while (attr != null)
                    {
                      String d = "http://www.w3.org/2000/xmlns/";
                      if ((d.equals(attr.getNamespaceURI()))
                       && ("xmlns".equals(attr.getLocalName()))
                 && (attr.getValue().equals(namespaceURI)))
                 { return true; }
                 attr = attr.getNextAttribute();
              }
              XMLNode en = (XMLNode)getParentNode();
              if( en != null && en.getNodeType() == Node.ELEMENT_NODE)
                  return en.isDefaultNamespace(namespaceURI); 
                    return false;
                }
            case DOCUMENT_NODE:
                XMLElement el =(XMLElement)((XMLDocument)this).getDocumentElement();
                return el.isDefaultNamespace(namespaceURI); 
            case ENTITY_NODE:
            case DOCUMENT_TYPE_NODE:
            case DOCUMENT_FRAGMENT_NODE:
            case NOTATION_NODE:
                return false;
            case ATTRIBUTE_NODE:
                 XMLNode an = (XMLNode)(((XMLAttr)(this)).getOwnerElement());
                 if (an != null)
                         return an.isDefaultNamespace(namespaceURI); 
                 return false;
            default:
                XMLNode pn = (XMLNode)getParentNode();
                if( pn != null && pn.getNodeType() == Node.ELEMENT_NODE)
                    return pn.isDefaultNamespace(namespaceURI); 
                return false; 
            }
        }
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                       21997, getXMLError() );
        case XBF_DATA:  // not supported for now
        default:
        }
        return false;
    } // isDefaultNamespace()

    /**
     * DOMLevel3 
     *
     * The absolute base URI of this node or null if undefined.
     * This value is computed when it is called.
     */
    public String getBaseURI()
    {
        // The base URI is computed on every call by walking upward. Documents answer their
        // document URI, and entities, notations and doctypes answer the document's base URI.
        // Elements with flag 0x00040000 read xml:base and return an absolute value as is. A
        // relative value is resolved against the parent's base when that base is non-null;
        // otherwise the raw attribute value is returned. Other nodes inherit from their owner
        // element (attributes) or their parent.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
        {
            String uri = null;
            short nodeType = getNodeType();
            if( nodeType == DOCUMENT_NODE )
                return ((XMLDocument)this).getDocumentURI();
            if( nodeType == ENTITY_NODE ||
                nodeType == NOTATION_NODE || 
                nodeType == DOCUMENT_TYPE_NODE )
                    return getDocument().getBaseURI();
            if (nodeType == DOCUMENT_TYPE_NODE)
                   return ((DTD)this).getSystemId();
            if (nodeType == ELEMENT_NODE && isNodeFlag(0x00040000))
            { 
                    uri = ((XMLElement)this).getAttributeNS(
                    "http://www.w3.org/XML/1998/namespace", "base");
                    if (XMLUtil.isAbsoluteURI(uri))  return uri;
                XMLNode xn  = (XMLNode)getParentNode();
                String ruri = null;
               if (xn != null) ruri = xn.getBaseURI(); 
                    if (ruri != null) 
                      return XMLUtil.appendRelativeURI(ruri, uri); 
            }
            else
            {
               XMLNode pn = null;
               if (nodeType == ATTRIBUTE_NODE)
                  pn = (XMLNode)((XMLAttr)this).getOwnerElement();
                 else pn = (XMLNode)getParentNode();
                   if (pn != null) uri = pn.getBaseURI(); 
            }
            return uri;
        }
        case XDB_DATA: 
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                       21997, getXMLError() );
        case XBF_DATA:  // not supported for now
        default:
        }
        return null;
    } // getBaseURI()

    // DOM L3 API
    public short compareDocumentPosition(Node other)
       throws DOMException
    {
        // Nodes in different documents, or with no common ancestor, are reported as
        // DISCONNECTED|IMPLEMENTATION_SPECIFIC plus a direction taken from the nodeId values. A
        // smaller id on this side gives 0x01|0x20|0x04 = 0x25, and otherwise the result is 0x23.
        // Connected nodes first get fresh document-order ids so that compareDocOrder can subtract
        // them. For this = a parent element and other = its child, order < 0 and
        // other.isAncestor(this) holds, giving FOLLOWING|CONTAINED_BY = 0x14.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
        {
            XMLNode node = (XMLNode)other;
            short nodeType = getNodeType();
            short otherType = node.getNodeType();
            if( this == node ) return DOCUMENT_POSITION_SAME;
            short position = 0;
            Document doc;
            if( nodeType == DOCUMENT_NODE ) doc = (Document)this;
            else doc = getOwnerDocument();
            Document otherDoc;
            if( otherType == DOCUMENT_NODE ) otherDoc = (Document)node;
            else otherDoc = node.getOwnerDocument();
            if( doc != otherDoc )
            {
                int disconnected = DOCUMENT_POSITION_DISCONNECTED |
                                   DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
                if( nodeId < node.nodeId )
                    return (short)(disconnected | DOCUMENT_POSITION_FOLLOWING);
                return (short)(disconnected | DOCUMENT_POSITION_PRECEDING);
            }
            XMLNode container = getCommonContainer(node);
            if( container == null )
            {
                int disconnected = DOCUMENT_POSITION_DISCONNECTED |
                                   DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
                if( nodeId < node.nodeId )
                    return (short)(disconnected | DOCUMENT_POSITION_FOLLOWING);
                return (short)(disconnected | DOCUMENT_POSITION_PRECEDING);
            }
            // make sure document order ids are current
            XMLNode root = container.getSrcRoot();
            // Under a document root, only an unordered document is renumbered. Any other root has
            // its common container renumbered from that container's current id.
            if( root.getNodeType() == DOCUMENT_NODE )
            {
                if( !((XMLDocument)root).isDocOrdered() )
                    root.makeDocumentOrder(root.getDocOrderId());
            }
            else container.makeDocumentOrder(container.getDocOrderId());
            int order = compareDocOrder(node);
            if( order < 0 )
            {
                position |= DOCUMENT_POSITION_FOLLOWING;
                if( node.isAncestor(this) )
                    position |= DOCUMENT_POSITION_CONTAINED_BY;
            }
            else if( order > 0 )
            {
                position |= DOCUMENT_POSITION_PRECEDING;
                if( isAncestor(node) )
                    position |= DOCUMENT_POSITION_CONTAINS;
            }
            // Two attributes of one element, two entities or two notations have no order defined
            // by DOM, so IMPLEMENTATION_SPECIFIC is added to the computed direction.
            if( nodeType == ATTRIBUTE_NODE && otherType == ATTRIBUTE_NODE &&
                ((XMLAttr)this).getOwnerElement() == ((XMLAttr)node).getOwnerElement() )
                position |= DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
            else if( (nodeType == ENTITY_NODE && otherType == ENTITY_NODE) ||
                     (nodeType == NOTATION_NODE && otherType == NOTATION_NODE) )
                position |= DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
            return position;
        }
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                      21997, getXMLError() );
        default:
        }
        return 0;
    }

    // DOM L3 API
    public boolean isSameNode(Node other)
    {
        // Each xdbGetNodeFromId call creates a new XDB_DATA wrapper, so two objects can represent
        // one native node, and identity is the pair of owning document (data[0]) and nodeId.
        // equals and hashCode follow the same rule, so such wrappers meet as one key in the
        // document's user-data map.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return other == this;
        case XDB_DATA:
        {
            XMLNode node = (XMLNode)other;
            return data[0] == node.data[0] && nodeId == node.nodeId;
        }
        default:
        }
        return other == this;
    }

    // DOM L3 API
    public boolean isEqualNode(Node other)
    {
        // Deep structural equality for XDK_DATA. Type, names, namespace, prefix and value must
        // match, attributes are matched regardless of order, and children are compared pairwise in
        // order. Doctypes are also compared on ids, internal subset, and entities and notations by
        // index. Each child pair is passed through normalize() before comparison, so the call can
        // change both trees.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
        {
            if( isSameNode(other) ) return true;
            if( getNodeType() != other.getNodeType() ) return false;
            if( !getNodeName().equals(other.getNodeName()) ) return false;
            if( !equalStrWithNull(getLocalName(), other.getLocalName()) ) return false;
            if( !equalStrWithNull(getNamespaceURI(), other.getNamespaceURI()) ) return false;
            if( !equalStrWithNull(getPrefix(), other.getPrefix()) ) return false;
            if( !equalStrWithNull(getNodeValue(), other.getNodeValue()) ) return false;
            NamedNodeMap attrs = getAttributes();
            NamedNodeMap otherAttrs = other.getAttributes();
            if( (attrs != null && otherAttrs == null) ||
                (attrs == null && otherAttrs != null) )
                return false;
            if( attrs != null && otherAttrs != null )
            {
                if( attrs.getLength() != otherAttrs.getLength() ) return false;
                // For each attribute here, the inner loop scans the whole other list and otherAttr
                // is reset afterwards. Equal counts plus this one-way check decide the match, so
                // a="1" b="2" equals b="2" a="1".
                XMLAttr attr = (XMLAttr)((XMLElement)this).getFirstAttribute();
                XMLAttr otherAttr = (XMLAttr)((XMLElement)other).getFirstAttribute();
                // every attribute needs an equal attribute on the other node
                while( attr != null )
                {
                    boolean found = false;
                    for( ; otherAttr != null; otherAttr = otherAttr.getNextAttribute() )
                    {
                        if( attr.isEqualNode(otherAttr) ) found = true;
                    }
                    if( !found ) return false;
                    attr = attr.getNextAttribute();
                    otherAttr = (XMLAttr)((XMLElement)other).getFirstAttribute();
                }
            }
            if( getChildNodes().getLength() != other.getChildNodes().getLength() )
                return false;
            XMLNode child = (XMLNode)getFirstChild();
            XMLNode otherChild = (XMLNode)other.getFirstChild();
            while( child != null && otherChild != null )
            {
                child.normalize();
                otherChild.normalize();
                if( !child.isEqualNode(otherChild) ) return false;
                child = (XMLNode)child.getNextSibling();
                otherChild = (XMLNode)otherChild.getNextSibling();
            }
            if( getNodeType() == DOCUMENT_TYPE_NODE )
            {
                DTD dtd = (DTD)this;
                DTD otherDtd = (DTD)other;
                if( !equalStrWithNull(dtd.getPublicId(), otherDtd.getPublicId()) ) return false;
                if( !equalStrWithNull(dtd.getSystemId(), otherDtd.getSystemId()) ) return false;
                if( !equalStrWithNull(dtd.getInternalSubset(), otherDtd.getInternalSubset()) )
                    return false;
                NamedNodeMap entities = dtd.getEntities();
                NamedNodeMap otherEntities = otherDtd.getEntities();
                if( entities.getLength() != otherEntities.getLength() ) return false;
                int len = entities.getLength();
                for( int i=0; i<len; i++ )
                {
                    if( !((XMLNode)entities.item(i)).isEqualNode(otherEntities.item(i)) )
                        return false;
                }
                NamedNodeMap notations = dtd.getNotations();
                NamedNodeMap otherNotations = otherDtd.getNotations();
                if( notations.getLength() != otherNotations.getLength() ) return false;
                len = notations.getLength();
                for( int i=0; i<len; i++ )
                {
                    if( !((XMLNode)notations.item(i)).isEqualNode(otherNotations.item(i)) )
                        return false;
                }
            }
            return true;
        }
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                      21997, getXMLError() );
        default:
        }
        return false;
    }

    // DOM L3 API
    public Object getFeature(String feature, String version)
    {
        // A new XMLDOMImplementation answers each call; XDB_DATA refuses with NOT_SUPPORTED_ERR.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            XMLDOMImplementation impl = new XMLDOMImplementation();
            return impl.getFeature(feature, version);
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                      21997, getXMLError() );
        default:
        }
        return null;
    }
    
     // DOMLevel3
    public Object setUserData(String key, Object data, UserDataHandler handler)
    {
        // User data is stored outside the node. The document keeps a HashMap from node to a small
        // Hashtable from key to a wrapped (data, handler) pair, created on first use. The method
        // returns the previous data for the key, or null. Hashtable rejects a null key with
        // NullPointerException, while null data is allowed because it sits inside XMLDOMUserData.
        // Nothing here removes entries, so the map keeps the node reachable for as long as the
        // document is.
        Object oldData = null;
        XMLDocument doc = getDocument();
        if (doc.nodeProperties == null) 
            doc.nodeProperties = new HashMap();
        Hashtable nodeData = (Hashtable)doc.nodeProperties.get(this);
        if( nodeData == null ) 
        {
            nodeData = new Hashtable(5);
            doc.nodeProperties.put(this, nodeData);
        } 
        else
        {
            oldData = nodeData.get(key);
            if (oldData != null)
                oldData = ((XMLDOMUserData)oldData).getData();
        }
        nodeData.put(key, new XMLDOMUserData(data, handler));
        return oldData;
    } 

    // DOM L3 API
    public Object getUserData(String key)
    {
        // Returns null when the document has no map yet, the node has no table, or the key is
        // absent. A null key throws NullPointerException once this node has a table.
        XMLDocument doc = getDocument();
        if (doc.nodeProperties == null) 
            return null;
        Hashtable nodeData = (Hashtable)doc.nodeProperties.get(this);
        if( nodeData != null ) 
        {
            Object oldData = nodeData.get(key);
            if (oldData != null)
              return ((XMLDOMUserData)oldData).getData();
        }
        return null;
    } 
 
    // DOM L3 API
    public String getTextContent()
       throws DOMException 
    {
        // Text, CDATA, comment and PI nodes return their value, and document, doctype and notation
        // nodes return null. Other nodes join their children's text content recursively, skipping
        // comment and PI children. <a>x<!--c-->y<b>z</b></a> yields "xyz", and a node without
        // children yields the empty string.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
        {
            short nodeType = getNodeType();
            if( nodeType == Node.DOCUMENT_NODE ||
                nodeType == Node.DOCUMENT_TYPE_NODE || 
                nodeType == Node.NOTATION_NODE )
                    return null;
            if( nodeType == Node.TEXT_NODE || 
                nodeType == Node.CDATA_SECTION_NODE ||
                nodeType == Node.COMMENT_NODE ||
                nodeType == Node.PROCESSING_INSTRUCTION_NODE )
                    return getNodeValue();

           XMLNode node = (XMLNode)getFirstChild();
           if (node != null)
           {
               StringBuffer buf = new StringBuffer();
               while(node != null)
               {
                   short childNodeType = node.getNodeType(); 
                   if( childNodeType != Node.COMMENT_NODE &&
                       childNodeType != Node.PROCESSING_INSTRUCTION_NODE )
                   {
                       String val = node.getTextContent(); 
                       if ( (val != null) && (!(val == ""))) buf.append(val); 
                   }
                   node = (XMLNode)node.getNextSibling();
               }
             return buf.toString();
   
           }
           return ""; 
       }
       case XDB_DATA:
           throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                   21997, getXMLError()); 
       default:
       }
      return null; 
    }

    // DOM L3 API
    public void setTextContent(String s)
       throws DOMException
    {
        // Document, doctype and notation nodes ignore the call, and entity and entity-reference
        // nodes refuse it. Every existing child is removed first, one getFirstChild at a time. A
        // non-empty value is then stored directly through xdkSetNodeValue, or, for elements and
        // fragments, appended as one new text node, so setTextContent("abc") on <a><b/>x</a>
        // leaves <a>abc</a>.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
        {
            short nodeType = getNodeType();
            if( nodeType == Node.DOCUMENT_NODE ||
                nodeType == Node.DOCUMENT_TYPE_NODE || 
                nodeType == Node.NOTATION_NODE )
                    return ;
            if (nodeType == Node.ENTITY_NODE ||
                nodeType == Node.ENTITY_REFERENCE_NODE) 
                   throw new XMLDOMException( DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                         21009, getXMLError());
            if (hasChildNodes() )
            {
                Node child = null;
                while((child = getFirstChild()) != null)
                {
                    removeChild(child);
                }
            }

            // A null or empty value returns once the existing children are removed.
            if( s == null || s.equals("") ) 
                return;

            if (nodeType != Node.ELEMENT_NODE &&
                nodeType != Node.DOCUMENT_FRAGMENT_NODE)
            { 
                xdkSetNodeValue(s);
            }
            else appendChild((XMLText)getDocument().createTextNode(s));
            return;
        }
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                      21997, getXMLError() );
        default:
        }
    }

    // DOM L3 API
    public String getDefaultValue()
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return null;
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                      21997, getXMLError() );
        case XBF_DATA:  // not supported for now
        default:
        }
        return null;
    } // getDefaultValue

    // DOM L3 API
    public DOMStringList getEnumeratedValues()
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return null;
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                      21997, getXMLError() );
        case XBF_DATA:  // not supported for now
        default:
        }
        return null;
    } // getEnumeratedValues

    // DOM L3 API: whether newChild can be inserted before defaultRefChild
    public short canInsertBefore(Node newChild, Node defaultRefChild)
    {
        // XDK_DATA answers the constant 6 without inspecting either node, and XDB_DATA refuses.
        // canRemoveChild, canReplaceChild and canAppendChild below behave the same way.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return 6;
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                       21997, getXMLError() );
        case XBF_DATA:  // not supported for now
        default:
        }
        return 6;
    }

    // DOM L3 API: whether oldChild can be removed
    public short canRemoveChild(Node oldChild)
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return 6;
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                         21997, getXMLError() );
        case XBF_DATA:  // not supported for now
        default:
        }
        return 6;
    }

    // DOM L3 API: whether oldChild can be replaced with newChild
    public short canReplaceChild(Node newChild, Node oldChild)
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return 6;
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                      21997, getXMLError() );
        case XBF_DATA: // not supported for now
        default:
        }
        return 6;
    }

    // DOM L3 API: whether newChild can be appended
    public short canAppendChild(Node newChild)
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return 6;
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                      21997, getXMLError() );
        case XBF_DATA:  // not supported for now
        default:
        }    
        return 6;
    } // canAppendChild


    // DOM L3 API: validity of this node for the given target
    public short nodeValidity(short checkingTarget)
    {
        // Checking targets 1 and 2 answer 5, and every other target answers 7; the node's content
        // is not examined.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            switch (checkingTarget)
            {
                case 1:
                case 2:
                    return 5;
                default:
            } 
            return 7;
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                      21997, getXMLError() );
        case XBF_DATA:  // not supported for now
        default:
        }
        return 7;
    } // nodeValidity(short checkingTarget)

    // OTHERS

    /**
     * copy an XML node to a target doc.
     *
     */
    public XMLNode copyNode( XMLDocument doc, boolean deep )
    {
        // DEEP_COPY is always set, so the subtree is copied whatever deep says; deep only adds
        // PRESERVE_TYPE, giving 0x05 without it and 0x15 with it. Unlike cloneNode, no user-data
        // handlers run, and the target may be another document. Only XDK_DATA nodes copy; the
        // others return null.
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
        {
            int clonetype = CLONE_NODE|DEEP_COPY;
            if( deep ) clonetype|=PRESERVE_TYPE;
            return xdkCopyNode( doc, clonetype );
        }
        case XDB_DATA:
        case XBF_DATA:
        default:
        }
        return null;
    }

    void updateNext() {}


    /**
     * copy an XML node.
     *
     */
    public XMLNode copyNode(boolean deep)
    {
       return copyNode((XMLDocument)getOwnerDocument(),deep);
    }

    /** 
     * Append text, merging it into a trailing text node.
     */
    public void addText(char[] c, int start, int length)
       throws XMLDOMException
    {
        // Consecutive text added this way ends up in one node. If the last child is already a text
        // node the characters are added to it; otherwise a new text node built from
        // c[start..start+length) is appended. In this class appendChild always throws, so the
        // new-node path completes only where it is overridden.
        XMLText pc = null;
        boolean needNewPc = true;
        Node lc = (Node)getLastChild();
        if ( lc!= null && lc.getNodeType() == Node.TEXT_NODE)
        {
            needNewPc   = false;
            pc=(XMLText)lc;
        }    
        if (needNewPc)
        {
            String s = new String(c,start,length);
            pc = (XMLText)this.getDocument().createTextNode(s);
            this.appendChild(pc);
        }
        else 
            pc.addText(c,start,length);
    }

    /**
     * get assembled text.
     *
     */
    public String getText()
    {
        // Never null: a null node value becomes the empty string, and valueOf returns this result.
        String val;
        if( (val = getNodeValue()) != null )
            return val;    
        return "";
    }

    /**
     *  report to SAX handler.
     */
     public void reportSAXEvents(ContentHandler handler)
        throws SAXException
    {
        // Sends SAX events for each child in turn; this node itself is not reported at this level.
        reportChildSAXEvents( true, handler ); // Default.
    }

    /**
     * apply templates and return the result
     */
    public DocumentFragment transformNode(XSLStylesheet xss)
       throws XSLException
    {
        // Runs the stylesheet with this node as the single context node (size 1, position 1) over
        // the tree found by getSrcRoot, collecting the output in an XSLDocumentBuilder. An
        // XSLException whose message is "TERMINATE PROCESSING" is swallowed. Because the fragment
        // is fetched only after execute and reset, such a run returns null, not partial output.
        // Any other XSLException propagates.
        XSLTContext context = new XSLTContext();
        XMLElement xs = this.getSrcRoot();
        XSLDocumentBuilder results = new XSLDocumentBuilder();  
        XSLEventHandler callback =  new XSLEventHandler(results,results, context);
        XMLDocumentFragment df  = null;
        try
        {
        context.init();
        context.addSourceContext(xs, this.getDocument() );
        context.setEventHandler( callback ); 
        context.setContextSize(1);
        context.setContextPosition(1);
        context.setContextNode(this);
        context.setStyleSheet(xss.xss);
        xss.execute(context); 
        context.reset();
        df = results.getResultFragment();
        }
        catch( XSLException xsle )
        {
           String msg = xsle.getMessage();
           if( !msg.equals("TERMINATE PROCESSING") )
           throw xsle ;
        }
        return df;
    }

    /**
     * returns a nodeList object as the node set that
     * maintains the order of the document order of the XML document
     * returns null if xpath is not applied to a node set.
     */
    public NodeList selectNodes(String xpath, NSResolver nsr)
       throws XSLException
    {
        // Compilation errors arrive as XQException. A wrapped XSLException is rethrown unchanged,
        // and anything else becomes a new XSLException with the same message, so callers see only
        // one exception type.
        NodeList nl = null;
        XSLExprBase expr = null;
        try
        { 
            expr = XSLExprBase.createExpression(xpath, nsr, null);
        }
        catch(XQException xqe)
        {
            Exception e = xqe.getException();
            if( e!= null && e instanceof XSLException )
                throw (XSLException)e;
            throw new XSLException(xqe.getMessage());        
        }
        nl = selectNodes(expr);
        return nl;
    }

    /**
     * evaluate an XSLExpr. Returns a nodeList object
     */
    public NodeList selectNodes(XSLExprBase expr)
       throws XSLException
    {
        // Evaluates with this node as the only context item, then pops the result off the context
        // stack and converts it to a NodeList. If evaluation throws, context.reset is not reached.
        NodeList nl = null;
        XSLTContext context = new XSLTContext();
        XMLElement xs = this.getSrcRoot();
        try
        {
            context.init();
            context.addSourceContext(xs, this.getDocument() );
            context.setContextSize(1);
            context.setContextPosition(1);
            context.setContextNode(this);

            try
            {
                expr.evaluate(context);
             }
             catch(XQException xqe)
             {
                Exception e = xqe.getException();
                if( e!= null && e instanceof XSLException )
                    throw (XSLException)e;
                throw new XSLException(xqe.getMessage());
             }
             nl = XPathSequence.getNodeList(context.popExprValue());
             context.reset();
        }
        catch(XSLException xsle) { throw xsle; }
        return nl;
    }

    /**
     * returns a nodeList object as the node set that
     * maintains the order of the document order of the XML document
     * returns null if xpath is not applied to a node set.
     */
    public NodeList selectNodes(String xpath)
       throws XSLException
    {
        // Every prefix resolves to null here; the two-argument overload takes an NSResolver that
        // can resolve prefixed names.
        NSResolver nr = new NSResolver()
        {
            public String resolveNamespacePrefix(String prefix)
            { return null; }
        };
        return selectNodes(xpath, nr);
    }

    /**
     * returns the first node selected by xpath, or null.
     */
    public Node selectSingleNode(String xpath, NSResolver nsr)
       throws XSLException
    {
        // Wrapping the expression in parentheses before [1] takes the first node of the whole
        // result. //b becomes (//b)[1], a single node, whereas //b[1] would select the first b
        // child of every parent.
        NodeList nl = selectNodes("("+xpath+")[1]", nsr);
        if( nl.getLength() == 0 )
           return null;
        return nl.item(0);
    }

    /**
     * Same as the overload above, with a resolver that maps every prefix to null.
     */
    public Node selectSingleNode(String xpath)
       throws XSLException
    {
        NSResolver nr = new NSResolver()
        {
          public String resolveNamespacePrefix(String prefix)
          { return null; }
        };
        NodeList nl = selectNodes("("+xpath+")[1]", nr);
        if( nl.getLength() == 0 )
           return null;
        return nl.item(0);
    }

    /**
     * Evaluates the full node-set and returns getText of its first item, which is the node value
     * or the empty string, not getTextContent. An empty result gives the empty string.
     */
    public String valueOf(String xpath, NSResolver nsr)
       throws XSLException
    {
        XMLNode cxt = null;
        NodeList nl = null;
        
        nl = selectNodes(xpath, nsr);
        if( nl.getLength() == 0 )
           return "";
        cxt = (XMLNode)nl.item(0);
        return cxt.getText();
    } 

    public String valueOf(String xpath)
       throws XSLException
    {
        XMLNode cxt = null;
        NodeList nl = null;
        NSResolver nr = new NSResolver()
        {
           public String resolveNamespacePrefix(String prefix)
           { return null; }
        };
            
        nl = selectNodes(xpath, nr);
        if( nl.getLength() == 0 )
           return "";
        cxt = (XMLNode)nl.item(0);
        return cxt.getText();
    }

    /**
     * Builds a child from a reader position. The document creates the node from the offset using
     * this node's reader, and the parent link is set so upward navigation works from the new node.
     */
    public XMLNode createChildFromOffset( InfosetReader.Offset offset )
    {
        XMLNode newNode = getDocument().createNodeFromOffset(offset,xdkGetReader(), this);
        newNode.xdkSetParentNode(this);
        return newNode;
    }

    /**
     * For XDK_DATA, every bit of the argument must be set: isNodeFlag(LAZY_NODE|LAZY_NEXT) is true
     * only when both 0x0800 and 0x1000 are. XDB_DATA nodes answer four questions. XDB_DATA itself
     * is true, 0x00040000 is computed from an xmlns local name or prefix, and 0x00010000 and
     * 0x00080000 come from the stored bits; every other flag is false. XBF_DATA always answers
     * false.
     */
    public boolean isNodeFlag( int flag )
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA: 
           return ((flags&flag)==flag);
        case XDB_DATA:
            if (flag==XDB_DATA) return true;
            if (flag==0x00040000)
                return ("xmlns".equals(getLocalName())||
                        "xmlns".equals(getPrefix()) );
            if (flag==0x00010000 || 
                flag==0x00080000 )            
                    return ((flags&flag)==flag);
            break;
        case XBF_DATA:
        default:
        }
        return false;
    }

    public boolean isDocumentFlag( int flag )
    {
        return getDocument().isNodeFlag(flag);
    }

    public void setNodeFlag( int flag )
    {
        flags |= flag;
    }

    public void setNodeFlag( int flag, boolean set)
    {
        if (set) flags |= flag;
        else flags  &= ~flag;
    }

    /**
     * Replaces the bits selected by dtype. With flags = 0x41, setNodeFlag(XDB_DATA, DATA_TYPE)
     * gives 0x40|0x02 = 0x42. Bits of flag that lie outside dtype are added without clearing
     * anything.
     */
    public void setNodeFlag( int flag, int dtype)
    {
        flags &= ~dtype;
        flags |= flag;
    }
    
    public void resetNodeFlag( int flag )
    {
        flags &= ~flag;
    }
 
    /**
     * Bits 25-30 hold the primitive type, 0 to 63: flags 0x0A000040 gives 0x0A000000 >>> 25 = 5.
     */
    public int getPrimitiveTypeId()
    {
        int type = (flags&SCHEMA_TYPE)>>>TYPE_SHIFT;
        return type;
    }

    public void setPrimitiveTypeId(int value)
    {
        // Only ORs bits in, so an earlier type is not cleared: setting 1 and then 2 reads back as
        // 3. Values above 63 fall outside SCHEMA_TYPE; 64 lands on bit 31 and getPrimitiveTypeId
        // ignores it.
        flags |= (value<<TYPE_SHIFT);
    }

    public boolean getDebugMode() 
    {
        return getDocument().getDebugMode();
    }

    /**
     * Debug positions are stored on the document keyed by the node's document-order id, so two
     * nodes with the same order id share one entry. Data types other than XDK_DATA store nothing.
     */
    public void setDebugInfo( int lineNum, int columNumber, String fileName )
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
        {
            getDocument().setDebugInfo( 
                 this.getDocOrderId(), lineNum, columNumber, fileName);
        }
        default:
        }
    }

    public void setDebugInfoEndTagLineNum(  int lineNumber )
    {
        switch(flags&DATA_TYPE )
        {
        case XDK_DATA:
            getDocument().setDebugInfoEndTagLineNum( 
                 getDocOrderId() , lineNumber);
        default:
        }
    }

    /**
     * XDK_DATA looks the value up on the document by document-order id, XDB_DATA answers -1, and
     * other types answer 0. getEndTagLineNum and getColumnNumber follow the same pattern, and
     * getSystemId gives "" for XDB_DATA and null for other types.
     */
    public int getLineNumber()
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return getDocument().getLineNumber(getDocOrderId());
        case XDB_DATA:
            return -1;
        default:
        }
        return 0;
    }

    public  int getEndTagLineNum() 
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return getDocument().getEndTagLineNum(getDocOrderId());
        case XDB_DATA:
            return -1;
        default:
        }
        return 0;

    }

    public int getColumnNumber() 
    { 
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA: 
            return getDocument().getColumnNumber(getDocOrderId());
        case XDB_DATA:
            return -1;
        default: return 0;
        }
    }

    public String getSystemId() 
    {
        switch( flags&DATA_TYPE ) 
        {
        case XDK_DATA:
            return getDocument().getSystemId(getDocOrderId());
        case XDB_DATA:
            return "";
        default:
        }
        return null;
    }

    /**
     * Releases the native handle of an XDB_DATA node and sets NODE_CLOSED. XDK_DATA and other
     * nodes are left unchanged.
     */
    public void freeNode()
    {
        switch( flags&DATA_TYPE ) 
        {
        case XDK_DATA:
                break;
        case XDB_DATA:
            xdbCloseNode(xdbGetCtx(), nodeId);
            setNodeFlag(NODE_CLOSED);
            break;
        case XBF_DATA:
        default:
        }
    }

    public XMLError getXMLError()
    {
        return getDocument().err;
    }

    // XMLDOM API
    public void setProperty(String key, Object o)
    {
        // Properties are user data without a handler, so they share one key space with setUserData
        // and with the event listener Vectors.
        setUserData(key, o, null);
    }

    public Object getProperty(String key)
    {
        return getUserData(key);
    }

    public void print(Writer writer)
       throws IOException 
    { 
        // Output goes through an XMLOutputStream that receives the document's error reporter when
        // there is a document. finalFlush completes the output before the method returns.
        XMLOutputStream out = new XMLOutputStream( writer );
        XMLDocument doc = getDocument();
        if( doc != null ) out.err =  doc.err;
        print(out, false);
        out.finalFlush();
    }

    public void print(PrintWriter writer)
        throws IOException 
    { 
        XMLOutputStream out = new XMLOutputStream( writer );
        XMLDocument doc = getDocument();
        if( doc != null )
        {
            out.err =  doc.err;
        }
        print(out, false);
        out.finalFlush();
    }

    public void print(OutputStream stream)
       throws IOException 
    { 
        // Bytes are encoded with the document's own encoding when there is a document.
        XMLOutputStream out = new XMLOutputStream( stream );
        String encoding=null;
        XMLDocument doc = getDocument();
        if( doc != null )
        {
            encoding = doc.getEncoding(); 
            out.setEncoding(encoding, true, true);
        }
        print(out, false);
        out.finalFlush();
    }

    public void print(OutputStream stream, String encoding)
       throws IOException 
    { 
        // The requested encoding is set on the document while printing, and the old value is
        // restored in finally, even on failure. A document in UTF-8 printed with ISO-8859-1
        // reports ISO-8859-1 during the call and UTF-8 afterwards. Without a document, only the
        // stream gets the encoding.
        XMLOutputStream out = new XMLOutputStream( stream );
        XMLDocument doc=null;
        String enc = null;
        try{
        if( (doc=getDocument()) != null ) 
        {
            enc = doc.getEncoding();
            doc.setEncoding(encoding);
            out.err = doc.err;
        }
        out.setEncoding(encoding, true, true);
        print(out, false);
        out.finalFlush();
        }
        finally { if( doc != null ) doc.setEncoding(enc); }
    }

    public void writeExternal(ObjectOutput out)
       throws IOException 
    {
        // Java serialization uses the infoset format. The node writes itself as root (isRoot true,
        // fromSerialize false) into the CXMLStream's InfosetWriter, which is closed before the
        // stream. In this class writeNodeInfo writes nothing.
        CXMLStream cout = new CXMLStream();
        cout.setObjectOutput(out);
        InfosetWriter iw = cout.getInfosetWriter();
        writeNodeInfo(iw, true, false);
        iw.close();
        cout.close();
    }

    void writeNodeInfo(InfosetWriter iout, 
                       boolean isRoot, boolean fromSerialize)
    {}
                           
    /**
     * Each child writes itself with isRoot true and the caller's serialization flag, in sibling
     * order.
     */
    void writeChildNodes(InfosetWriter iout, boolean isSerialized)
    {
	for( XMLNode n = (XMLNode)getFirstChild(); n != null; n =(XMLNode)n.getNextSibling() )
            n.writeNodeInfo(iout, true, isSerialized);
    }

    public void readExternal(ObjectInput in )
       throws IOException, ClassNotFoundException
    { 
        // The reader is advanced once, so readNodeInfo starts on the first event of the stream.
        // readNodeInfo is empty in this class.
        CXMLStream cin = new CXMLStream();
        cin.setObjectInput(in);
        InfosetReader ir = cin.getInfosetReader();
        ir.next();
        readNodeInfo( ir, true );
    } 

    void readNodeInfo(InfosetReader ir, boolean deserialized) 
    {}

    /**
     * Runs readNodeInfo for readExternal: a read error that readNodeInfo passes on inside a
     * RuntimeException is thrown again as the IOException it was.
     */
    void readExternalNodeInfo(InfosetReader ir) throws IOException
    {
        try {
            readNodeInfo(ir, true);
        } catch (RuntimeException re) {
            if (re.getCause() instanceof IOException)
                throw (IOException)re.getCause();
            throw re;
        }
    }

    /**
     * Builds this node's child list from the stream. Each START_ELEMENT, PI, characters or space,
     * comment, entity reference, DTD, CDATA or notation event creates a node through the document.
     * The node is linked after the current last child, or becomes the first child, gets this node
     * as parent, and then reads its own content. The first event of any other kind, such as the
     * END_ELEMENT that closes this node, ends the loop.
     */
    public void readChildNodes(InfosetReader it) 
    { 
        XMLNode n = null;
        boolean isID = false;
        XMLDocument doc = getDocument();
        while( true )
        {
            it.next();
            switch( it.getEventType() )
            {
            case XMLStreamReader.START_ELEMENT:
                 n=doc.createNodeFromType( Node.ELEMENT_NODE );
                 isID = true;
                 break;
            case XMLStreamReader.PROCESSING_INSTRUCTION: 
                n=doc.createNodeFromType( Node.PROCESSING_INSTRUCTION_NODE );
                 break;
            case XMLStreamReader.CHARACTERS: 
            case XMLStreamReader.SPACE: 
                n=doc.createNodeFromType( Node.TEXT_NODE );
                break;
            case XMLStreamReader.COMMENT: 
                n=doc.createNodeFromType( Node.COMMENT_NODE );
                break;
            case XMLStreamReader.ENTITY_REFERENCE: 
                n=doc.createNodeFromType( Node.ENTITY_REFERENCE_NODE );
                break;
            case XMLStreamReader.DTD: 
                n=doc.createNodeFromType( Node.DOCUMENT_TYPE_NODE );
                 isID = true;
                break;
            case XMLStreamReader.CDATA: 
                n=doc.createNodeFromType( Node.CDATA_SECTION_NODE );
                break;
            case XMLStreamReader.NOTATION_DECLARATION: 
                n=doc.createNodeFromType( Node.ENTITY_REFERENCE_NODE );
                 isID = true;
                break;
            default:
                 return;
            }

            if( xdkGetFirstChild() == null )
            {
                 xdkSetFirstChild(n);
            }
            else
            {
                      XMLNode lc = xdkGetLastChild();
                      n.xdkSetPrevNode(lc);
                      lc.xdkSetNextNode(n);
            }
    
            // Parent and last-child links are set before readNodeInfo, so the child is already
            // attached while it reads its own subtree.
            n.xdkSetParentNode(this);
            xdkSetLastChild(n);

            n.readNodeInfo(it, isID);
         }
     }

     /**
      * Names are compared by reference after the argument is interned, so a child matches only
      * when getNodeName returns the interned instance of the same string. The first match in
      * sibling order wins.
      */
     public Node lookupByTagName(String name)
     {
        Node n = (Node)getFirstChild();
        if( name != null ) name = name.intern();
        while(n!=null)
        {
           if((Object)n.getNodeName()==(Object)name) return n;
           n=n.getNextSibling();
        }
        return null;
     }

     /**
      * Climbs parent links to the top node and returns it only if it is an XMLElement, else null.
      * The XSLT and XPath calls above register the result as the source root.
      */
     public XMLElement getSrcRoot()
     {
        XMLNode n = this;
        while( n.getParentNode() != null )
               n = (XMLNode)n.getParentNode();
        if( n instanceof XMLElement ) return (XMLElement)n;
        return null;
     }


    /**
     * For XDK_DATA the order id is the upper 32 bits of nodeId, so 0x0000000700000003 yields 7;
     * XDB_DATA asks the native side.
     */
    public int getDocOrderId()
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA: 
            return (int)(nodeId>>32);
        case XDB_DATA:
                return xdbGetDocOrder( xdbGetCtx(), nodeId );
        case XBF_DATA:
        default:
        }
        return 0;
    }


    /**
     * Numbers the subtree in document order, visiting the element, then its attributes, then its
     * children, and returns the next free number. The lower 32 bits of nodeId are kept, so
     * 0x0000000500000007 renumbered with 3 becomes 0x0000000300000007. A non-element without
     * children given 7 takes 7 and returns 8. An element given 1 takes 1, passes 2 to its first
     * attribute or child, and returns its running counter plus one, so the numbers increase but
     * are not contiguous.
     */
    public int makeDocumentOrder(int nid)
    {
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA: 
        { 
            // document order id is kept in the upper 32 bits of nodeId
            long l = (long)nid;
            nodeId &= 0x00000000FFFFFFFFL;
            nodeId += (l<<32);
            XMLNode n = this;
            if( n.getNodeType() == XMLNode.ELEMENT_NODE )
            {
               nid++;
               if(hasAttributes())
               {
                  XMLAttr a =(XMLAttr)((XMLElement)n).getFirstAttribute();
                  while( a != null )
                  {
                     nid = a.makeDocumentOrder(nid);
                     a = a.getNextAttribute();
                  }
               }
            }
         
            n = (XMLNode)getFirstChild(); 
            while( n != null )
            {
               nid = n.makeDocumentOrder(nid);
               n = (XMLNode)n.getNextSibling();
            }
            return nid+1;
       }

        case XDB_DATA:
        case XBF_DATA:
        default: break;
        }
        return 0;
    }

    // Helper
    public boolean checkTypeNSName(int  type, String name, String namespace)
    {
        return false;
    }

    /**
     * Returns this for chaining. For XDK_DATA it also replaces the order id held in the upper
     * bits.
     */
    public XMLNode setNodeId( long kmId )
    {
           nodeId = kmId;
           return this;
    }

    public XMLDocument getDocument()
    {
        return (XMLDocument)data[0];
    }

    /**
     * True only when the node carries LAZY_NODE and its document is marked scalable.
     */
    public boolean isScalable()
    {
        return (isNodeFlag(LAZY_NODE) && ((XMLDocument)data[0]).scalable);
    }


    ////////////////////////////////////////////////////////////
    // Default APIs regardless of the data type.              //
    ////////////////////////////////////////////////////////////
    XMLNode xdkCopyNode( XMLDocument doc, int command )
    {
        return null;
    }

    /**
     * Raises NO_MODIFICATION_ALLOWED_ERR when the document is in any access mode above FULL, or
     * when this node or any ancestor is an entity or entity reference; a text node inside an
     * entity reference is refused. Otherwise it returns once the climb passes the top.
     */
    void checkReadOnly()
       throws DOMException
    {
        XMLNode node = this;
        if( getDocument().getAccessMode() > FULL )
           throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                  21009, getXMLError());
        while( !(node instanceof XMLEntity) && 
                 !(node instanceof XMLEntityReference) )
        {
            node = (XMLNode)node.getParentNode();
            if( node == null ) return;
        }
        throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                   21009, getXMLError() );
    }

    boolean getValidChecking()
    {
        return getDocument().validChecking;
    }

    void print(XMLOutputStream out, boolean inEntity)
       throws IOException
    { }

    void reportSAXEvents(boolean bridge, ContentHandler saxif)
       throws SAXException
    {
        reportChildSAXEvents(true, saxif);
    }

    void reportChildSAXEvents(boolean  c, ContentHandler saxif)
       throws SAXException
    {
       for( XMLNode n= (XMLNode)getFirstChild(); n!= null; 
            n = (XMLNode)n.getNextSibling() )
       {
            n.reportSAXEvents(c, saxif);
       }
    }

    /**
     * One locator per document, created on the first request and shared by all of that document's
     * nodes.
     */
    DOMLocator getDOMLocator()
    {
       XMLDocument doc = getDocument();
       if( doc.locator == null ) doc.locator = new DOMLocator();
       return doc.locator;
    }

    public boolean equals(Object that)
    {
        if( !(that instanceof XMLNode )) return false;
        return isSameNode((XMLNode)that);
    }

    /**
     * Consistent with equals: XDB_DATA wrappers of one native node share the low 32 bits of
     * nodeId, and XDK_DATA nodes use identity.
     */
    public int hashCode()
    {
        switch( flags&DATA_TYPE )
        {
        case XDB_DATA:
            return ((int)nodeId);
        case XDK_DATA:
            return super.hashCode();
        default:
        }
        return super.hashCode();
    }


    /**
     * One pre-order step, bounded by rootContext: the first child, else the next sibling, else the
     * next sibling of the nearest ancestor below rootContext. In <r><a><b/></a><c/></r> with root
     * r, b is followed by c and c by null.
     */
    Node getSuccessor(XMLNode rootContext, boolean includeEntityRefs)
    {
         Node n = getFirstChild();
         if( n != null ) return n;
         if( this == rootContext ) return null;
         n = getNextSibling();
         if( n != null ) return n;
         return traverseUp(rootContext, includeEntityRefs);
    }
         
    /**
     * One reverse pre-order step: the previous sibling's deepest last descendant, otherwise the
     * parent. In the same tree, c is preceded by b and a by r, and r as rootContext gives null.
     */
    Node getPredecessor(XMLNode rootContext, boolean includeEntityRefs)
    {
         if( this == rootContext ) return null;
         XMLNode n = (XMLNode)getPreviousSibling();
         if( n != null )
             return n.traverseDown(rootContext, includeEntityRefs);
         return getParentNode();
    }

    Node traverseUp(XMLNode rootContext, boolean includeEntityRefs)
    {
         if( this == rootContext ) return null;
         Node n = getParentNode();
         if( n == rootContext || n == null ) return null;
         Node nextSibling = n.getNextSibling();
         if( nextSibling != null )
             return nextSibling;
         return ((XMLNode)n).traverseUp(rootContext, includeEntityRefs);
    }       
    
    /**
     * Follows last-child links down to a leaf; returns this when it has no children.
     */
    Node traverseDown(XMLNode rootContext, boolean includeEntityRefs)
    {
         Node n = getLastChild();
         if( n == null )
             return this;
         return ((XMLNode)n).traverseDown(rootContext, includeEntityRefs);
    }
    
    /**
     * Walks the containment chain above this node, which differs from parent links in two places:
     * attributes continue at their owner element, and entities or notations at the document's
     * doctype. Returns true as soon as prnt is met; the node itself does not count.
     */
    boolean isAncestor(XMLNode prnt)
    {
        XMLNode par = null;
        short pNType = 0;
        short nodeType = getNodeType();
        if(nodeType==Node.ATTRIBUTE_NODE)
            par = (XMLNode)((XMLAttr)this).getOwnerElement();
        else
        if(nodeType==Node.ENTITY_NODE||nodeType==Node.NOTATION_NODE)
            par=(XMLNode)getDocument().getDoctype();
        else
            par = (XMLNode)getParentNode();
        if( par == null ) return false;
        while(par != null )
        {
            if( par == prnt )
                return true;
            pNType = par.getNodeType();
            if( pNType == Node.ATTRIBUTE_NODE )
                par = (XMLNode)((XMLAttr)par).getOwnerElement();
            else
            if(pNType==Node.ENTITY_NODE||pNType==Node.NOTATION_NODE )
                    par=(XMLNode)getDocument().getDoctype();
            else par=(XMLNode)par.getParentNode();
        }
        return false;
    }
    
    /**
     * Finds the nearest common container by brute force. For each node on this node's chain,
     * starting with itself, the argument's whole chain is scanned, so the cost is the product of
     * the two depths. Siblings x and y under p give p, an ancestor paired with its descendant
     * gives the ancestor, and separate trees give null. The chains take the same attribute and
     * entity/notation steps as isAncestor.
     */
    XMLNode getCommonContainer(XMLNode node)
    {
        XMLNode commonContainer = null;
        Node tempNode = this;
        Node tempNode1 = node;
        Node tempNode2 = node;
        while (tempNode != null && commonContainer == null) 
        {
             while (tempNode2 != null) 
             {
                 if (tempNode == tempNode2) {
                     commonContainer = (XMLNode)tempNode;
                     break;
                 }
                 if (tempNode2.getNodeType() == Node.ATTRIBUTE_NODE)
                   tempNode2 = ((XMLAttr)tempNode2).getOwnerElement();
                 else if( tempNode2.getNodeType() == Node.ENTITY_NODE ||
                          tempNode2.getNodeType() == Node.NOTATION_NODE)
                   tempNode2 = ((XMLNode)tempNode2).getOwnerDocument().getDoctype();
                 else tempNode2 = tempNode2.getParentNode();
             }
             tempNode2 = tempNode1;
             if (tempNode.getNodeType() == Node.ATTRIBUTE_NODE)
                 tempNode = ((XMLAttr)tempNode).getOwnerElement();
              else if( tempNode.getNodeType() == Node.ENTITY_NODE ||
                       tempNode.getNodeType() == Node.NOTATION_NODE )
                   tempNode = ((XMLNode)tempNode).getOwnerDocument().getDoctype();
              else tempNode = tempNode.getParentNode();
        }
        return commonContainer; 
    }

    /**
     * Creates a mutation event from the document, fills its fields, fixes the target and
     * dispatches from the target node.
     */
    void fireDOMMutationEvent(
                               String eventType,
                               XMLNode target, 
                               XMLNode relatedNode, 
                               String prevValue, 
                               String newValue, 
                               String attrName, 
                               boolean canBubble, 
                               boolean cancelable, 
                               short attrChange)
    {
        MutationEvent evt = (MutationEvent)getDocument()
                                    .createMutationEvent("");
        evt.initMutationEvent(eventType, canBubble, cancelable,
                              relatedNode, prevValue, newValue,
                              attrName, attrChange);
        ((XMLDOMEvent)evt).setTarget( target );
        target.dispatchEvent(evt);
    }
   

    /**
     * Fires the non-bubbling, non-cancelable event on this node, then on each attribute and on
     * every descendant, depth first in document order.
     */
    void fireDocumentMutationEvent(String eventType)
    {
        fireDOMMutationEvent(eventType, this, null, null, null, null, false, false, (short)0);
        if( this.getNodeType() == Node.ELEMENT_NODE )
        {
            XMLNode node = ((XMLElement)this).getFirstAttribute();
            while( node != null )
            {
                node.fireDocumentMutationEvent(eventType);
                node = (XMLNode)node.getNextSibling();
            }
        }
        XMLNode node = (XMLNode)this.getFirstChild();
        while( node != null )
        {
            node.fireDocumentMutationEvent(eventType);
            node = (XMLNode)node.getNextSibling();
        }
    }

    /**
     * Two nulls are equal and a null first argument is unequal; a null second argument gives false
     * through String.equals.
     */
    boolean equalStrWithNull(String str1, String str2)
    {
        if( str1 == null && str2 == null ) return true;
        else
        if((str1==null&&str2!=null))
            return false;
        else return str1.equals(str2);
    }

    /**
     * Lazy nodes are identified by their reader offset text. Other nodes get "ID" plus the
     * document-order id, such as "ID42", so two nodes share an id while their order ids are the
     * same.
     */
    public String getUniqueId() 
    {
        if( isNodeFlag(XMLNode.LAZY_NODE) )
            return xdkGetOffset().toString();
        return "ID"+getDocOrderId();
    }

    /**
     * Returns a negative number when this node comes first, 0 for the same node, and a positive
     * number otherwise. Outside lazy documents it subtracts document-order ids, so 3 and 7 give
     * -4. In a lazy document the reader offsets decide, except that once UPDATED_CONTENT is set
     * the tree links are walked first.
     */
    public int compareDocOrder( XMLNode rhs )
    {
        if(this == rhs) return 0;
        XMLDocument doc = this.getDocument();
        if( doc.isNodeFlag(XMLNode.LAZY_NODE) )
        {
            if( doc.isNodeFlag(XMLNode.UPDATED_CONTENT))
            {
                int lDepth = -1;
                int rDepth = -1;
                XMLNode lastCommon = null;
                XMLNode lt = this;
                XMLNode rt = rhs;
                // An attribute compares through its element. Two attributes of one element are
                // ordered by following the next-node chain from this node to rhs.
                if( this instanceof XMLAttr )
                {
                    lt = xdkGetParentNode();
                    if(rhs instanceof XMLAttr)
                    {
                       rt = rhs.xdkGetParentNode();
                       if( lt == rt )
                       {
                           XMLNode n = this;
                           while(n!=null)
                           {
                               n = n.xdkGetNextNode();
                               if( n == rhs ) return -1;
                           }
                           return 1;
                       }
                    } 
                    return lt.compareDocOrder(rt);
                }
                // find the root and depth of both nodes
                XMLNode lRoot = lt;
                XMLNode rRoot = rt;
                while(lt != null)
                {
                    lRoot = lt;
                    lt=lt.xdkGetParentNode();
                    lDepth++;
                }
                while(rt != null)
                { 
                    rRoot = rt;
                    rt=rt.xdkGetParentNode();
                    rDepth++;
                }              
                // Nodes under different roots compare by the toString values of their roots.
                if( lRoot != rRoot ) 
                    return lRoot.toString().compareTo(rRoot.toString());
                // Lifts the deeper node until both are at the same depth. If they then meet, the
                // node that was not lifted is the ancestor and comes first.
                lt = this;
                while( lDepth > rDepth )
                {
                    lt = lt.xdkGetParentNode();
                    lDepth--;
                }
                rt = rhs;
                while(lDepth < rDepth )
                {
                    rt = rt.xdkGetParentNode();
                    rDepth--;
                }
                if( lt == rt ) return (lt==this)?-1:1;
                // Climbs both in step until they share a parent, then searches rt's previous
                // siblings for lt; finding it means lt is earlier.
                while( lDepth > 0 ) 
                {
                    lastCommon = lt.xdkGetParentNode();
                    if( lastCommon == rt.xdkGetParentNode() )
                    {
                        if( lastCommon.isNodeFlag(XMLNode.LAZY_NODE)&&
                            !lastCommon.isNodeFlag(XMLNode.UPDATED_CONTENT))
                        {
                            lt.xdkGetOffset().compareTo(rt.xdkGetOffset());
                        }
                        XMLNode n = rt;
                        while(n!=null)
                        {
                           n = n.xdkGetPrevNode(); 
                           if( lt == n ) return -1;
                        }
                        return 1;
                    }
                    lt = lastCommon;
                    rt = rt.xdkGetParentNode();
                    lDepth--;
                }
            }
            int cmp = this.xdkGetOffset().compareTo(rhs.xdkGetOffset());
            // Equal offsets put an element and its attributes at one reader position, and
            // attributes sort after their element. Two attributes compare by the upper words of
            // their nodeIds, so 0x0000000300000000 against 0x0000000500000000 gives -2.
            if( cmp == 0 )
            {
                if(this instanceof XMLAttr)
                {
                    if(rhs instanceof XMLAttr)
                    {
                        cmp = (int)((this.nodeId -rhs.nodeId)>>32);
                        return cmp;
                    }
                    return 1;
                }
                else if( rhs instanceof XMLAttr) return -1;
                return 0;
            }
            return cmp;
        }
        return this.getDocOrderId()-rhs.getDocOrderId();
    }

    /**
     * Returns the first-child slot only when the object stored there is an InfosetReader.Offset,
     * else null; getNextSiblingAsOffset does the same for the next link.
     */
    public InfosetReader.Offset getFirstChildAsOffset()
    {
        XMLNode firstChild = xdkGetFirstChild();
        if( firstChild instanceof InfosetReader.Offset )
            return (InfosetReader.Offset)firstChild;
        return null;
    }

    public InfosetReader.Offset getNextSiblingAsOffset()
    {
        XMLNode nextSibling = xdkGetNextNode();
        if( nextSibling instanceof InfosetReader.Offset )
            return (InfosetReader.Offset)nextSibling;
        return null;
    }

    /**
     * Defaults for nodes with no reader state: no offset, no reader, and a new offset is ignored.
     */
    InfosetReader.Offset xdkGetOffset()
    {
        return null;
    }

    InfosetReader xdkGetReader()
    {
        return null;
    }

    void xdkSetOffset(InfosetReader.Offset o, InfosetReader reader)
    {
        return;
    }

    /**
     * Unlinks this node from its parent's child list. The next node takes over this node's
     * previous link, or the previous node becomes the parent's last child; then either the
     * parent's first child or the previous node's next link moves to the next node. Removing B
     * from A, B, C links A and C, and removing an only child leaves first and last null. This node
     * keeps its own links, and nothing happens without a parent.
     */
    void xdkRemoveNode()
    {
        XMLNode parent = xdkGetParentNode();
        if( parent != null )
        {
            XMLNode node = xdkGetNextNode();
            XMLNode prevNode = xdkGetPrevNode();
            if( node != null )
                node.xdkSetPrevNode(prevNode);
            else parent.xdkSetLastChild(prevNode);
            if( prevNode == null || prevNode.xdkGetNextNode() == null )
                parent.xdkSetFirstChild(node);
            else prevNode.xdkSetNextNode(node);
        }
    }

    boolean isWellForm(boolean excludeAttr, boolean needDocumentElement)
    {
        return true;
    }

    /**
     * Native context handle stored on the document; every xdb* native call takes it together with
     * a node id.
     */
    long xdbGetCtx()
    {
        return getDocument().xmlctx;
    }

    /**
     * Id 0 means no node. Otherwise the native child type selects which wrapper class
     * createNodeFromType builds.
     */
    XMLNode xdbGetNodeFromId(long childId)
    {
        if(childId == 0) return null;
        getDocument();
        return xdbGetNodeFromId(childId,
                                xdbGetChildType(xdbGetCtx(),childId));
    }

    /**
     * The document object is returned for its own id. Any other id yields a new wrapper on each
     * call, which is why node identity goes through isSameNode.
     */
    XMLNode xdbGetNodeFromId(long kmId, short type)
    {
       if(kmId == 0) return null;
           XMLDocument doc = getDocument();
       if (doc.nodeId==kmId) return doc;
       XMLNode node = doc.createNodeFromType(type);
       if (node!=null) node.nodeId = kmId;
           return node;
    }

    /**
     * Three storage layouts. A document flagged 0x00100000 or LAZY_NODE gives the node a private
     * array of xdkGetNodeArraySize()+1 slots and nodeId 1. A document flagged 0x02000000 also
     * gives a private array, but the id comes from the document counter advanced by 0. Otherwise
     * the counter is advanced by the node's array size and the node shares the document's
     * currentData array, with the id and the array read together under the document's lock.
     */
    void xdkInit(XMLDocument doc)
    {
        if( doc.isNodeFlag(TYPED_NODE) )
            setNodeFlag(TYPED_NODE);
        if( doc.isNodeFlag(0x00100000) || 
            doc.isNodeFlag(LAZY_NODE) )
        {
            setNodeFlag(LAZY_NODE, doc.isNodeFlag(LAZY_NODE));
            setNodeFlag(ANON_NODE, doc.isNodeFlag(0x00100000));
            nodeId = 1;
            data = new Object[xdkGetNodeArraySize()+1];
            data[0] = doc;
            resetNodeFlag(LAZY_NODE);
        }
        else {
              if( doc.isNodeFlag(0x02000000) )
              {
                  data = new Object[xdkGetNodeArraySize()+1];
                  data[0] = doc;
                  synchronized (doc) {
                      nodeId = doc.xdkIncCurrentId(0);
                  }
              }
              else {
                    synchronized (doc) {
                        nodeId = doc.xdkIncCurrentId(xdkGetNodeArraySize());
                        data = doc.currentData;
                    }
              }
        }
    }

    /**
     * Adapts a node to a lazy document by copying the TYPED_NODE and ANON_NODE flags. If the slot
     * count differs, a new array is allocated and only the name is carried over; the return value
     * reports whether that happened. The node then gets nodeId 1 and the document in data[0]. For
     * a non-lazy document nothing changes and false is returned.
     */
    public boolean updateData( XMLDocument doc )
    {
        boolean reallocate = false;
        if( doc.isNodeFlag(XMLNode.LAZY_NODE) )
        {
              setNodeFlag(LAZY_NODE);
              if (doc.isNodeFlag(TYPED_NODE))
                  setNodeFlag(TYPED_NODE);
              if( doc.isNodeFlag(0x00100000))
                  setNodeFlag(ANON_NODE); 
              int newsize = xdkGetNodeArraySize()+1;
              if( data.length != newsize )
              { // reallocate the space for new node views.
                  reallocate = true;
                  QxName qx_name = (QxName)xdkGetQxName();
                  data = new Object[newsize];
                  xdkSetQxName( qx_name );
              }
              resetNodeFlag(LAZY_NODE);
              nodeId = 1;
              data[0] = doc;
        }
        return reallocate;
    }


    void xdkDocInit()
    {
       nodeId = 1;
       data = new Object[xdkGetNodeArraySize()+1];
       data[0] = defaultDoc;
    }

    /**
     * Marks this node as kept and adds it to the document's updateList, both only once.
     * UPDATED_CONTENT is set on this node and its ancestors, stopping at the first one already
     * marked, so repeated calls cost only the unmarked part of the path.
     */
    protected void xdkKeepNode()
    {
        if( isNodeFlag(KEPT_NODE))
            return;
        setNodeFlag(KEPT_NODE);
        XMLNode node = this;
        while( node != null )
        {
            if(node.isNodeFlag(UPDATED_CONTENT))
                break;
            node.setNodeFlag(UPDATED_CONTENT);
            node = (XMLNode)node.xdkGetParentNode();
        }
        ((XMLDocument)data[0]).updateList.add(this);
    }

    /**
     * The structural hooks below throw a RuntimeException naming the node and the hook, so calling
     * one that a subclass does not override fails. Only xdkGetTypeQxName has a non-throwing
     * default.
     */
    XMLNode xdkGetParentNode() 
    { throw new RuntimeException(this+" xdkGetParentNode"); }

    void xdkSetParentNode(XMLNode n)
    { throw new RuntimeException(this+" xdkSetParentNode"); }

    QxName xdkGetQxName() 
    { throw new RuntimeException(this+" xdkGetQxName"); }

    QxName xdkGetTypeQxName()
    { return null; }

    void xdkSetQxName(QxName qx_name)
    { throw new RuntimeException(this+" xdkSetQxName"); }
    
    String xdkGetNodeValue()
    { throw new RuntimeException(this+" xdkGetNodeValue"); }

    void xdkSetNodeValue(String s)
    { throw new RuntimeException(this+" xdkSetNodeValue"); }
    
   XMLNode xdkGetNextNode()
   { throw new RuntimeException(this+" xdkGetNextNode"); }

    void xdkSetNextNode(Object n)
    { throw new RuntimeException(this+" xdkSetNextNode"); }

   XMLNode xdkGetPrevNode()
   { throw new RuntimeException(this+" xdkGetPrevNode"); }

    void xdkSetPrevNode(XMLNode n)
    { throw new RuntimeException(this+" xdkSetPrevNode"); }

    XMLNode xdkGetLastChild() 
    { throw new RuntimeException(this+" xdkGetLastChild"); }

    void xdkSetLastChild(Object n)
    { throw new RuntimeException(this+" xdkSetLastChild"); }

    XMLNode xdkGetFirstChild() 
    { throw new RuntimeException(this+" xdkGetFirstChild"); }

    void xdkSetFirstChild(Object n)
    { throw new RuntimeException(this+" xdkSetFirstChild"); }

    /**
     * Points data[0] of this node, its attributes and all descendants at the given document.
     */
    final void setDescDocument( XMLDocument doc )
    {
        setDocument(doc);
        if( this.getNodeType() == XMLNode.ELEMENT_NODE )
        {
             XMLAttr a = (XMLAttr)((XMLElement)this).getFirstAttribute();
             while( a != null )
             {
                 a.setDocument(doc);
                 a = a.getNextAttribute();
             }
        }
        XMLNode node = (XMLNode)this.getFirstChild();
        while( node != null )
        {
            node.setDescDocument(doc);
            node = (XMLNode)node.getNextSibling();
        }
    }

    /**
     * For nodes from xdkInit's last branch, data is the document's shared currentData array, so
     * this write is seen by every node sharing that array.
     */
    final void setDocument( XMLDocument doc )
    {
        data[0] = doc;
    }

    /**
     * Number of slots a node type needs after data[0]. It is 0 here, so base nodes get one-slot
     * arrays.
     */
    int xdkGetNodeArraySize() { return 0; }

    /**
     * Returns a prefix only if it still maps back to the URI at this node. It checks the element's
     * own prefix, then each xmlns:p declaration whose value is the URI, then the parent. For <a
     * xmlns:p="urn:x"><b/></a>, b finds nothing on itself and a returns p.
     */
    protected String lookupNamespacePrefix(String namespaceURI)
    {
        String prefix = null;
        String uri = null;
        String teststr = null;
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
        {
            uri = getNamespaceURI();
            prefix = getPrefix();
            if((uri!=null)&&(prefix!=null)&&uri.equals(namespaceURI)) 
            {     
                  if((lookupNamespaceURI(prefix)==namespaceURI)) 
                      return prefix;
            }

            if(hasAttributes())
            {
                  XMLAttr attr = 
                    (XMLAttr)((XMLElement)this).getFirstAttribute();
                  while( attr != null )
                  {
                        if( attr.isNodeFlag(0x00040000) )
                        {
                            if("xmlns".equals(attr.getPrefix()))
                            {
                                teststr=attr.getNodeValue();
                                if((teststr.equals(namespaceURI))&&
                                   (lookupNamespaceURI(attr.getLocalName())
                                           .equals(namespaceURI)))
                                      return attr.getLocalName(); 
                            }
                        }
                        attr = attr.getNextAttribute();
                  }
            }     

            XMLNode n = (XMLNode)getParentNode();
            if( n != null )
                  return n.lookupNamespacePrefix(namespaceURI);
            return null;
        }
        case XDB_DATA:
            throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                      21997, getXMLError() );
        case XBF_DATA:  // not supported for now
        default:
        }
        return null;
    }

    /**
     * Does nothing without a user-data map or a table for this node. Otherwise every entry whose
     * handler is non-null is told the operation type, key, data, this node as source and dest.
     */
    void callUserDataHandlers( short type, Node dest )
    {
        XMLDocument doc = getDocument();
        if(doc==null || doc.nodeProperties == null )
            return;
        
        Hashtable nodeData= (Hashtable)doc.nodeProperties.get(this); 
        if( nodeData == null ) return;
        Enumeration keys = nodeData.keys();
        Enumeration values = nodeData.elements();
        while(keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            XMLDOMUserData value = (XMLDOMUserData)values.nextElement();
            UserDataHandler handler = value.getHandler();
            if( handler == null ) continue;
            // execute user data handlers
            handler.handle(type, key, value.getData(), this, dest);
        }
    }

    void normalizeDocument() { }

    // Error Handling Util
    private void throwDomException( int code, String param1, String param2, String param3 )
       throws XMLDOMException
    {
        // These helpers build an XMLDOMException whose DOM code is derived from the internal code
        // by xmldom2Dom.
        throw new XMLDOMException(xmldom2Dom(code), code, 
                     getDocument().getXMLError(),param1,param2);
    }

    private void throwDomException( int code, String param1, String param2 )
       throws XMLDOMException
    {
        throw new XMLDOMException(xmldom2Dom(code), code, 
             getDocument().getXMLError(),param1,param2);
    }

    private void throwDomException( int code, String param1 )
       throws XMLDOMException
    {
       throw new XMLDOMException
          (xmldom2Dom(code), code, getDocument().getXMLError(), param1);
    }

    private void throwDomException( int code )
       throws XMLDOMException
    {
      throw new XMLDOMException(xmldom2Dom(code), code, getDocument().getXMLError());
    }

    // maps an XDK error code to a DOM exception code
    private short xmldom2Dom( int code )
    {
        // Codes from 21000 to 21026 map in small groups; 21004, for example, maps to
        // HIERARCHY_REQUEST_ERR. Any code not listed, such as 21013, falls to NOT_SUPPORTED_ERR.
        switch( code )
        {
        case 21000:
        case 21001: return DOMException.INDEX_SIZE_ERR;
        case 21002:
        case 21003:
        case 21004:
        case 21005: return DOMException.HIERARCHY_REQUEST_ERR;
        case 21006: return DOMException.WRONG_DOCUMENT_ERR;
        case 21007: return DOMException.INVALID_CHARACTER_ERR;
        case 21008: return DOMException.NO_MODIFICATION_ALLOWED_ERR;
        case 21009:
        case 21010: return DOMException.NO_MODIFICATION_ALLOWED_ERR;
        case 21011:
        case 21012: return DOMException.NOT_FOUND_ERR;
        case 21014:
        case 21015: return DOMException.INUSE_ATTRIBUTE_ERR;
        case 21016: return DOMException.NAMESPACE_ERR;
        case 21017: return DOMException.SYNTAX_ERR;
        case 21019: return DOMException.INVALID_STATE_ERR;
        case 21021: return DOMException.NOT_SUPPORTED_ERR;
        case 21023: return DOMException.NAMESPACE_ERR;
        case 21024: return DOMException.NOT_SUPPORTED_ERR;
        case 21025: return DOMException.NOT_SUPPORTED_ERR;
        case 21026: return DOMException.NO_MODIFICATION_ALLOWED_ERR;
        default: return DOMException.NOT_SUPPORTED_ERR;
        }
    }

    public long xdbGetNodeId() {  return nodeId; }
    /**
     * Native operations on XDB_DATA nodes. Each takes the document's context handle and a node id,
     * and the callers above read a returned id of 0 as no node.
     */
    native long     xdbGetParentNode(long ctx, long n);
    native String       xdbGetNodeName(long ctx, long n);
    native String       xdbGetNamespaceURI(long ctx, long n);
    native String       xdbGetLocalName(long ctx, long n);
    native String       xdbGetNodeValue(long ctx, long n);
    native void     xdbSetNodeValue(long ctx, long n, String val);
    native String       xdbGetPrefix(long ctx, long n);
    native void     xdbSetPrefix(long ctx, long n, String prefix);
    native void     xdbCloseNode(long ctx, long n);
    native long     xdbCloneNode(long ctx, long n, boolean deep);
    native short        xdbGetChildType(long ctx, long n);
    native long     xdbGetPreviousSibling(long ctx, long n);
    native long     xdbGetNextSibling(long ctx, long n);
    native long     xdbGetChildNodes(long ctx, long n);
    native long     xdbGetFirstChild(long ctx, long n);
    native long     xdbGetLastChild(long ctx, long n);
    native boolean      xdbHasChildNodes(long ctx, long n);
    native long     xdbAppendChild(long ctx, long n, long inode);
    native long     xdbReplaceChild(long ctx, long n, long nnode, long onode);
    native long     xdbRemoveChild(long ctx, long n, long onode);
    native long     xdbInsertBefore(long ctx, long n, long inode, long rebode);
    native int      xdbGetDocOrder(long ctx, long n);

    /**
     * Map a DOM event type to the property names under which its capturing and noncapturing
     * listener Vectors are stored. The maps are shared by all nodes and grown by addEventListener.
     */
    static HashMap eventnames_capturing    = new HashMap();
    static HashMap eventnames_noncapturing = new HashMap();
    static {
        eventnames_capturing.put("DOMSubtreeModified", "oracle.xdo11g.DOMSubtreeModified"+".capturing");
        eventnames_capturing.put("DOMNodeInserted", "oracle.xdo11g.DOMNodeInserted"+".capturing");
        eventnames_capturing.put("DOMNodeRemoved", "oracle.xdo11g.DOMNodeRemoved"+".capturing");
        eventnames_capturing.put("DOMNodeRemovedFromDocument", "oracle.xdo11g.DOMNodeRemovedFromDocument"+".capturing");
        eventnames_capturing.put("DOMNodeInsertedIntoDocument", "oracle.xdo11g.DOMNodeInsertedIntoDocument"+".capturing");
        eventnames_capturing.put("DOMAttrModified", "oracle.xdo11g.DOMAttrModified"+".capturing");
        eventnames_capturing.put("DOMCharacterDataModified", "oracle.xdo11g.DOMCharacterDataModified"+".capturing");
        eventnames_noncapturing.put("RANGE_SETTEXT_EVENT", "oracle.xdo11g.RANGE_SETTEXT_EVENT"+".noncapturing");
        eventnames_noncapturing.put("RANGE_INSERTTEXT_EVENT", "oracle.xdo11g.RANGE_INSERTTEXT_EVENT"+".noncapturing");
        eventnames_noncapturing.put("RANGE_DELETETEXT_EVENT", "oracle.xdo11g.RANGE_DELETETEXT_EVENT"+".noncapturing");
        eventnames_noncapturing.put("RANGE_INSERT_EVENT", "oracle.xdo11g.RANGE_INSERT_EVENT"+".noncapturing");
        eventnames_noncapturing.put("RANGE_DELETE_EVENT", "oracle.xdo11g.RANGE_DELETE_EVENT"+".noncapturing");
        eventnames_noncapturing.put("RANGE_REPLACE_EVENT", "oracle.xdo11g.RANGE_REPLACE_EVENT"+".noncapturing");
        eventnames_noncapturing.put("TRAVERSAL_DELETE_EVENT", "oracle.xdo11g.TRAVERSAL_DELETE_EVENT"+".noncapturing");
        eventnames_noncapturing.put("TRAVERSAL_REPLACE_EVENT", "oracle.xdo11g.TRAVERSAL_REPLACE_EVENT"+".noncapturing");
        eventnames_noncapturing.put("DOMSubtreeModified", "oracle.xdo11g.DOMSubtreeModified"+".noncapturing");
        eventnames_noncapturing.put("DOMNodeInserted", "oracle.xdo11g.DOMNodeInserted"+".noncapturing");
        eventnames_noncapturing.put("DOMNodeRemoved", "oracle.xdo11g.DOMNodeRemoved"+".noncapturing");
        eventnames_noncapturing.put("DOMNodeRemovedFromDocument", "oracle.xdo11g.DOMNodeRemovedFromDocument"+".noncapturing");
        eventnames_noncapturing.put("DOMNodeInsertedIntoDocument", "oracle.xdo11g.DOMNodeInsertedIntoDocument"+".noncapturing");
        eventnames_noncapturing.put("DOMAttrModified", "oracle.xdo11g.DOMAttrModified"+".noncapturing");
        eventnames_noncapturing.put("DOMCharacterDataModified", "oracle.xdo11g.DOMCharacterDataModified"+".noncapturing");
    }

     /**
      * Bits combined into the command passed to xdkCopyNode; CLONE_NODE|DEEP_COPY|PRESERVE_TYPE is
      * 0x15.
      */
     static final int CLONE_NODE                 = 0x00000001;
    static final int IMPORT_NODE                = 0x00000002;
    static final int DEEP_COPY                  = 0x00000004;
    static final int SHALLOW_COPY               = 0x00000008;
    static final int PRESERVE_TYPE              = 0x00000010;
    /**
     * Entry n for 1 to 12 holds 1 << (n-1), so entry 3 is 4; entry 0 and entries 13 to 15 hold 0.
     */
    static final int[] nodeFilterMask = new int[] 
    {
        0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048,
        0,0,0
    };

    // Util operations.
    public String getNamespace() { return null; }

    /**
     * Owner shared by nodes built with the no-argument constructor. Its 0x00100000 flag is one of
     * the two that send xdkInit down the private-array branch.
     */
    static final XMLDocument defaultDoc;
 
    static {
        defaultDoc = new XMLDocument();
        defaultDoc.setNodeFlag(0x00100000);
    }

    /**
     * Never null for XDB_DATA or XBF_DATA: a missing native prefix falls through to the empty
     * string. XDK_DATA returns the prefix of its stored name as is.
     */
    public String getNodePrefix() 
    { 
        String prefix = null;
        switch( flags&DATA_TYPE )
        {
        case XDK_DATA:
            return ((QxName)xdkGetQxName()).getPrefix();
        case XDB_DATA:
            prefix = xdbGetPrefix(xdbGetCtx(), nodeId);
            if( prefix != null ) return prefix;
        default: return "";
        }
    }
    public String getNodeLocalName() { return ""; }
    public boolean supports(String feature, String version) 
    {
        return isSupported(feature, version);
    }
}
