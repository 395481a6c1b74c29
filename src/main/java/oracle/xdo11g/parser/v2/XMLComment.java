package oracle.xdo11g.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
   An <code>XMLComment</code> class represents a DOM comment node which is an
   implementation of <code>org.w3c.dom.Comment</code>.
   An XMLComment node can not have any children.
   <br>
   Refer to the DOM L2, L3 specification for further details.
   
   @see org.w3c.dom.Comment
   @see XMLCDATA
   @see XMLNode
   @see XMLText
*/
public class XMLComment extends CharData implements Comment, Externalizable {
  /*
     Reports the SAX events that correspond to this node.

     @param  handler    The SAX handler to whom the SAX events are to be
                        reported.

     @see    org.xml.sax.helpers.DefaultHandler
     @see    org.xml.sax.ContentHandler
     @see    org.xml.sax.ext.LexicalHandler
  */
  public void reportSAXEvents(ContentHandler handler)
    throws SAXException {
    // Comments exist only as a LexicalHandler event, so a plain ContentHandler gets nothing for
    // this node.
    if (handler instanceof LexicalHandler) {
      // The locator is set to this node before the callback so the handler can ask where the event
      // came from.
      getDOMLocator().setCurrentNode(this);

      char[] ch = getNodeValue().toCharArray();
      ((LexicalHandler)handler).comment(ch, 0, ch.length);
    }
  }

  // a comment node has no children, so only the node itself is reported
  void reportSAXEvents(boolean flag, ContentHandler handler)
      throws SAXException {
      reportSAXEvents(handler);
  }

  /**
     Get the qName of this comment.
     @return The qName (#comment) of this comment.
  */
  public QxName getQName()
  {
      return CLASS_QNAME;
  }

  /**
     Construct an empty comment node.
  */
  public XMLComment()  {  }
  
  protected XMLComment(XMLDocument doc) {
      super(doc);
  }
  
  /**
     Construct a comment node with initial string value.
     @param string The constructor argument.
  */
  public XMLComment(String string) {
    setNodeValue(string);
  }
  
  /**
     Get the type of this node.
     @return <code>Node.COMMENT_NODE</code>.
  */
  public short getNodeType() {
    return COMMENT_NODE;
  }
  
  /**
     Get the name of the comment.
     @return <code>#comment</code> for all the comments.
  */  
  public String getNodeName() {
    return "#comment";
  }
  
  /**
     Append the argument string to the comment. The method uses <code>
     getData()</code> and <code>setNodeValue(String)</code>.
     @param arg The string to append to the comment.
     @return This node.
  */  
  public XMLNode addText(String arg) {
    // addText goes through setNodeValue, so the same update rules apply as for setting the value
    // directly.
    setNodeValue(getData().concat(arg));
    return this;
  }

  /**
     Check if the argument type is that of this node.
     The namespace and local name are ignored for comments.
     @param type The argument node type.
     @param namespace The namepace URI of the node.
     @param localName The local name of the node.
     @return True if the type is the comment node type, false otherwise.
  */   
  public boolean checkTypeNSName(int type, String namespace, String localName) {
    
    if(type != COMMENT_NODE)
      return false;

    return true;    
  }
    
  /**
     Saves this XMLComment node to the output stream.

     @param out The output stream where the comment node is written.
     @param indentThisNode the node is printed only when this matches
     node flag 128.
     @exception IOException if some I/O error occurs.
  */
  void print(XMLOutputStream out, boolean indentThisNode)
    throws IOException {

    // The comment is written only when the caller's indent mode matches node flag 128, so each
    // comment is printed in exactly one of the two passes.
    if(indentThisNode != isNodeFlag(128))
      return;
    
    out.writeIndent();
    out.writeChars("<!--");
    out.writeChars(getNodeValue());
    out.writeChars("-->");
    out.writeNewLine();
    out.flush();
  }

  /**
     Check for well-formedness constraints on the XMLComment node.
     @return True in case the comment node is well formed, false otherwise.
  */  
  boolean isWellForm(boolean checkType, boolean topOfBranch) {
    // content should not contain '--'
    return getNodeValue().indexOf("--") < 0;
  }  
  
  public short canSetData(String string) {

    // The can* checks return codes: 6 means invalid, 5 means allowed, and 7 means the storage mode
    // is not handled. Mode 2 throws NOT_SUPPORTED_ERR.
    switch(flags & 3) {
      case 1 : 
        // '--' is not allowed within a comment
        if(string.indexOf("--") >= 0)
          return 6;
        return 5;
      case 2 : 
        throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError()
            );
    }

    return 7;
  }

  public short canAppendData(String string) {
    
    switch(flags & 3) {
      case 1 : 
        // '--' is not allowed within a comment
        if(string.indexOf("--") >= 0)
          return 6;
        return 5;
      case 2 : 
        throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError()
            );
    }

    return 7;
  }

  public short canReplaceData(int offset, int count, String val)
      throws DOMException {

    switch(flags & 3) {
      case 1 : 
        // '--' is not allowed within a comment
        if(val.indexOf("--") >= 0)
          return 6;        
        return super.canReplaceData(offset, count, val);
      case 2 : 
        throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError()
            );
    }
    return 7;
  }

  public short canInsertData(int offset, String val) throws DOMException {

    switch(flags & 3) {
      case 1 : 
        // '--' is not allowed within a comment
        if(val.indexOf("--") >= 0)
          return 6;
        return super.canInsertData(offset, val);
      case 2 : 
        throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError()
            );
    }
    return 7;
  }

  public short canDeleteData(int offset, int count) throws DOMException {

    switch(flags & 3) {
      case 1 : 
        // Deleting text adds no comment-specific rule, so only the base class checks apply.
        return super.canDeleteData(offset, count);
      case 2 : 
        throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError()
            );
    }
    return 7;
  }

  /**
     Remove this comment node unless the DOM configuration keeps comments.
  */
  void normalizeDocument() {
    XMLDocument docNode = (XMLDocument) getDocument();
    XMLDOMConfiguration config =
      (XMLDOMConfiguration) docNode.getDomConfig();
    
    // configFeature[3] controls whether comments are kept; when it is false, the node removes
    // itself from its parent.
    if(((Boolean)config.getParameter(
          XMLDOMConfiguration.configFeature[3])).booleanValue() == false)
      getParentNode().removeChild(this);
  }

  /**
     Save the contents of the object.
     @param out The object output stream where the contents are saved.
     @exception IOException if an I/O error occurs
  */
  public void writeExternal(ObjectOutput out) throws IOException {

    super.writeExternal(out);
  }

  /**
     This methods writes NODE to the stream
     @param osdat output stream where the node information is saved.
     @param isRoot boolean variable specifying whether the node is
     to be treated as root of the sub-tree.
  */
  void writeNodeInfo(InfosetWriter osdat, boolean isRoot, boolean saveURI) {
    // Event code 5 marks a comment; flag 128 is stored with it, and readNodeInfo ORs it back into
    // flags.
    osdat.createEvent(5);
    osdat.setValue(xdkGetNodeValue());
    if(isNodeFlag(128))
        osdat.setEventFlags(128);    
    osdat.save();
  }

  /**
     Load the contents of the object.
     @param in The object input stream where the contents are loaded from.
     @exception IOException if an I/O error occurs
     @exception ClassNotFoundException if class data cannot be found
  */
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {

    super.readExternal(in);
  }
  
  /**
     This method reads contents of the comment node from the
     stream.
     @param isdat input stream from which data is to be read.
     @param isRoot boolean variable specifying whether this
     node is a root of the tree to be read or not.
  */
  void readNodeInfo(InfosetReader isdat, boolean isRoot) {
    xdkSetNodeValue(isdat.getValue());    
    // The saved event flags are merged into flags, which restores flag 128 so print places the
    // comment correctly.
    flags |= isdat.getEventFlags();    
  }

  /**
     Creates a copy of the XMLComment node.
     @param doc document to which this node will belong to.
     @param mode copy mode, not used by comments.
     @return Copy of the XMLComment node.
  */
  XMLNode xdkCopyNode(XMLDocument doc, int mode)
  {
    XMLComment node = (XMLComment) doc.createComment(xdkGetNodeValue());
    return node;
  }

  XMLNode xdkGetParentNode()
  {
     return (XMLNode)data[(int)nodeId+COMMENT_PARENT];
  }
  
  void xdkSetParentNode(XMLNode node)
  {
     data[(int)nodeId+COMMENT_PARENT] = node;
  } 

  String xdkGetNodeValue()
  {
     return (String)data[(int)nodeId+COMMENT_VALUE];
  } 
  
  void xdkSetNodeValue(String value)
  {
     data[(int)nodeId+COMMENT_VALUE] = value;
  }
  
  XMLNode xdkGetNextNode()
  {
      Object o = data[(int)nodeId+COMMENT_NEXTNODE];
      // The next slot may hold a node, a NodeReference, or an offset when flag 2048 is set;
      // otherwise it always holds a node or null.
      if (!isNodeFlag(2048))
          return (XMLNode)o;
      else
      {
          // try to make the node when not already done
          InfosetReader.Offset offset = null;
          if (o instanceof NodeReference)
          {
              NodeReference ref = (NodeReference)o;
              Object z = ref.get();
              if (z != null)
                  return (XMLNode)z; // already the right node
              offset = ref.offset;
          }
          else if (o instanceof InfosetReader.Offset)
              offset = (InfosetReader.Offset)o;
          else if (o instanceof XMLNode)
              return (XMLNode)o;
          else
              return null; // was nulled
          
          // offset is not null
          XMLNode parent = xdkGetParentNode();
          XMLDocument doc = getDocument();
          XMLNode n = doc.createNodeFromOffset
              (offset, xdkGetReader(), parent); 
          // The parent is updated before this new node is linked as its next child and last child.
          parent.updateNext();
               
          // also update the parent node's last child
          if (doc.scalable)
          {
              // keep only a reference to the new node
              NodeReference refToN = new NodeReference(n, offset);
              xdkSetNextNode(refToN);
              parent.xdkSetLastChild(refToN);
          }
          else
          {
              // otherwise keep strong references
              xdkSetNextNode(n);
              parent.xdkSetLastChild(n);
          }
          
          n.xdkSetParentNode(parent);
          // Document flag 2097152 turns off back links to the previous node.
          if (!doc.isNodeFlag(2097152))
              n.xdkSetPrevNode(this);
          // report the node read to the node handler
          if (doc.nodeHandler != null)
          {
              doc.nodeHandler.reportNodeRead(n);
              // report may have released the node
              return xdkGetNextNode(); // loop (a bit extreme) until we get a node
          }
          // finally
          return n;
      }
  }
  
  
   void xdkSetNextNode(Object n)
   {
      // Storing a real node pins this node in scalable mode and clears flag 4096.
      if (isScalable() && n instanceof XMLNode)
      {
          // a real node is set here: keep this node and clear flag 4096
          xdkKeepNode();
          resetNodeFlag(4096);
      }
      data[(int)nodeId+COMMENT_NEXTNODE] = n;
  }
  
  XMLNode xdkGetPrevNode()
  {
     return (XMLNode)data[(int)nodeId+COMMENT_PREVNODE];
  } 
  
  void xdkSetPrevNode(XMLNode n)
  {
     data[(int)nodeId+COMMENT_PREVNODE] = n;
  }
      

    int xdkGetNodeArraySize() 
    {
        // Nodes loaded on demand reserve two more slots, for the offset and the reader.
        if (isNodeFlag(2048))
            return COMMENT_DATASZ+2;
        return COMMENT_DATASZ;
    }
    
    InfosetReader.Offset xdkGetOffset()
    {
        return (InfosetReader.Offset)data[(int)nodeId+COMMENT_OFFSET];
    }
    
    InfosetReader xdkGetReader()
    {
        return (InfosetReader)data[(int)nodeId+COMMENT_READER];
    }
    
    void xdkSetOffset(InfosetReader.Offset off, InfosetReader reader)
    {
        data[(int)nodeId+COMMENT_OFFSET] = off;
        data[(int)nodeId+COMMENT_READER] = reader;
    }
    
    // QName type for CLASS
    static QxName CLASS_QNAME =
	QxNameHash.create("", "#comment", "", "#comment");
 
 
   // Offsets within the array (offset is first array value for a node)
   private static final int COMMENT_PARENT = 0;
   private static final int COMMENT_VALUE = 1;
   private static final int COMMENT_NEXTNODE = 2;
   private static final int COMMENT_PREVNODE = 3;
   /**
    * OFFSET and READER lie beyond COMMENT_DATASZ and exist only when the node was sized with flag
    * 2048.
    */
   private static final int COMMENT_OFFSET = 4;
   private static final int COMMENT_READER = 5;
   private static final int COMMENT_DATASZ = 4;  
}
