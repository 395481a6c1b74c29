package oracle.xdo11g.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Node;

/**
   XMLCDATA implements <code>org.w3c.dom.CDATASection</code>.
   <p>
   
   This class is a sub-class of <code>XMLText</code>.
   
   @see XMLDocument
   @see XMLText
    
*/
public
class XMLCDATA
  extends XMLText
  implements CDATASection, Externalizable {


  // QName type for CLASS
  static QxName CLASS_QNAME =
      QxNameHash.create("", "#cdata-section", "", "#cdata-section");

 
  /**
     Default constructor.
  */
  public
  XMLCDATA() {  }
  
  /**
     Constructor. Create an XMLCDATA which will have a
     given initial data.
     @param value The initial string value of the node.
  */
  public
  XMLCDATA(String value) {
    setNodeValue(value);
  }

  /**
     Constructor. Create an XMLCDATA belonging to the given document.
     @param doc The owner document of the node.
  */  
  protected
  XMLCDATA(XMLDocument doc) {
    super(doc);
  }
   
  /**
     Get the type of the CDATA node.
     @return The type of this node, i.e.,
     <code>org.w3c.dom.Node.CDATA_SECTION_NODE</code>.
  */  
  public
  short getNodeType() {
    return CDATA_SECTION_NODE;
  }
  
  /**
     get the QName of this object.
     @return QName of the character data.
  */  
  public QxName getQName()
  {
      return CLASS_QNAME;
  }

  /**
     Get the name of the node. The name of a CDATASection node is
     #cdata-section.
     @return The string "#cdata-section".
  */  
  public 
  String getNodeName() {
    return "#cdata-section";
  }

  /**
     Utility function to print the contents of this CDATASection node to
     a given output stream.
     @param out The output stream to which the CDATASection node's
     contents will be printed.
     @param indentThisNode not used by CDATA sections.
     @exception java.io.IOException if an I/O error occurre
  */
  void print(XMLOutputStream out, boolean indentThisNode)
    throws IOException  {

    out.writeIndent();
    out.writeChars("<![CDATA[");
    out.writeChars(getNodeValue());
    out.writeChars("]]>");
    out.writeNewLine();
    out.flush();
  }

  /**
     Normalize the document.
     The idea is to consider
     <code>CDATASection</code> objects as
     <code>XMLText</code> objects for normalization purposes.
  */
  void normalizeDocument() {

    XMLDocument docNode = (XMLDocument) getDocument();
    XMLDOMConfiguration config =
      (XMLDOMConfiguration) docNode.getDomConfig();
    XMLError errHandler = getXMLError();

    // configFeature[1] must be false to turn on conversion to text: the section is merged into an
    // adjacent text node, or replaced by a new one. The previous sibling is tried first and then
    // the next.
    if(
       !((Boolean)config.getParameter(
          XMLDOMConfiguration.configFeature[1])).booleanValue()) {
      
      // check if previous sibling is a text node.
      Node sibling = getPreviousSibling();
      // With no previous sibling, only the next sibling can take the content, so it is prepended
      // to keep document order.
      if(sibling == null) { // no previous sibling, check for next sibling
        sibling = getNextSibling();
        if(sibling != null && sibling.getNodeType() == TEXT_NODE) {
          // next sibling is text node, copy the cdata content into
          // text node
          ((XMLText)sibling).insertData(0, getNodeValue());
          // remove this cdatasection node
          getParentNode().removeChild(this);
          
        } // if(sibling != null && sibling.getNodeType() == TEXT_NODE)
        else {
          // neither previous sibling nor next sibling are text nodes
          // create text node and relace this cdata section node with
          // the text node
          XMLText textNode =
            (XMLText) docNode.createTextNode(getNodeValue());

          getParentNode().replaceChild(textNode, this);
        }        
        
      } // if(sibling == null) 
      else if(sibling.getNodeType() == TEXT_NODE) {
        // previous sibling is a text node, so append the content
        // of the cdatasection node to the previous sibling and
        // remove this node from the parent
        ((XMLText)sibling).appendData(getNodeValue());

        getParentNode().removeChild(this);
      } // previous sibling is text node
      else {
        sibling = getNextSibling();
        
        if(sibling != null && sibling.getNodeType() == TEXT_NODE) {
          // next sibling is a text node, so insert the content
          // of the "this" node into the next sibling and remove
          // this node from the parent.
          ((XMLText)sibling).insertData(0, getNodeValue());
          
          getParentNode().removeChild(this);
          
        } // if next sibling is text node
        else {
          // neither next sibling nor previous sibling are text nodes,
          // so create a text node and replace "this" node with it.
          XMLText textNode =
            (XMLText) docNode.createTextNode(getNodeValue());
          
          getParentNode().replaceChild(textNode, this);
        }
      } // else.
    }
    else if(((Boolean)config.getParameter(
               XMLDOMConfiguration.configFeature[13])).booleanValue()) {

      // The first piece cut off is kept so that it can be named as the related node in the warning
      // below.
      CDATASection nextNode = null;
      
      int p = 0, q = 0;

      // split the content after the first ']' of each "]]>"
      
      String nodeData = getNodeValue();

      int    len = nodeData.length();
      // Each cut ends just after the first ']' of "]]>", so "]]" and ">" end up in separate
      // sections. For example, "a]]>b" gives a piece "a]" inserted before this node, and this node
      // keeps "]>b".
      while((p = nodeData.indexOf("]]>", p)) >= 0) {
        CDATASection packet = docNode.createCDATASection
          (nodeData.substring(q, ++p)); // one character forward
        getParentNode().insertBefore(packet, this);
        if (q == 0) nextNode = packet;
        q = p;
      }

      // If the data ends right at a cut point, this node keeps its full original value.
      if (q != 0 && q < len) 
        setNodeValue(nodeData.substring(q, len));

      if (nextNode != null)
        errHandler.error((short) 1,
                         getNodeName(),
                         26,
                         "cdata-sections-splitted",
                         null,
                         nextNode);
    } // else if split-cdata
    else
      if (getNodeValue().indexOf("]]>") >= 0) {
        errHandler.error(1026, 1, getNodeName());
      }
  }

  public 
  short nodeValidity(short checkType) {
    
    // Mode 2 does not support validity checks; a mode other than 1 or 2 returns 7.
    switch(flags & 3) {
      case 1 : 
        // for CDATASections, structural validity is same as well-formedness
        if (!isWellForm(true, true))
          return 6;
        return super.nodeValidity(true, checkType);
      case 2 : 
        throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                                  21997,
                                  getXMLError()
          );
    }

    return 7;
  }

  // check that the content does not contain ]]>
  boolean isWellForm(boolean checkType, boolean topOfBranch) {
    return getNodeValue().indexOf("]]>") < 0;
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
    // Event code 12 marks a CDATA section in the infoset stream; readNodeInfo reads back only the
    // value.
    osdat.createEvent(12);
    osdat.setValue(xdkGetNodeValue());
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
     This method reads contents of the CData node from the
     stream.
     @param isdat input stream from which data is to be read.
     @param isRoot boolean variable specifying whether this
     node is a root of the tree to be read or not.
  */
  void readNodeInfo(InfosetReader isdat, boolean isRoot) {
    
    xdkSetNodeValue(isdat.getValue());
  }

  /**
     Creates a copy of the CData node.
     @param doc document to which this node will belong to.
     @param mode copy mode, not used by CDATA sections.
     @return Copy of the XMLCDATA object.
  */
  XMLNode xdkCopyNode(XMLDocument doc, int mode)
  {
    XMLCDATA node = (XMLCDATA) doc.createCDATASection(xdkGetNodeValue());
    return node;
  }

  XMLNode xdkGetParentNode()
  {
     // Node fields live in the shared data array starting at nodeId; the CDATA_* constants are
     // offsets from that start.
     return (XMLNode)data[(int)nodeId+CDATA_PARENT];
  }
  
  void xdkSetParentNode(XMLNode node)
  {
     data[(int)nodeId+CDATA_PARENT] = node;
  } 

  String xdkGetNodeValue()
  {
     return (String)data[(int)nodeId+CDATA_VALUE];
  } 
  
  void xdkSetNodeValue(String value)
  {
     data[(int)nodeId+CDATA_VALUE] = value;
  }
  
  XMLNode xdkGetNextNode()
  {
      Object o = data[(int)nodeId+CDATA_NEXTNODE];
      // Flag 2048 marks a node loaded on demand; without it, the next slot always holds a plain
      // node or null.
      if (!isNodeFlag(2048))
          return (XMLNode)o;
      else
      {
          // try to make the node when not already done
          InfosetReader.Offset offset = null;
          // A reference that has been cleared keeps its offset, so the sibling can be built again
          // from the reader.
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
          // Document flag 2097152 turns off back links, and the previous pointer is then not set.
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
      data[(int)nodeId+CDATA_NEXTNODE] = n;
  }
  
  XMLNode xdkGetPrevNode()
  {
     return (XMLNode)data[(int)nodeId+CDATA_PREVNODE];
  } 
  
  InfosetReader.Offset xdkGetOffset()
  {
     return (InfosetReader.Offset)data[(int)nodeId+CDATA_OFFSET];
  }
  
  InfosetReader xdkGetReader()
  {
     return (InfosetReader)data[(int)nodeId+CDATA_READER];
  }
  
  void xdkSetOffset(InfosetReader.Offset off, InfosetReader reader)
  {
     data[(int)nodeId+CDATA_OFFSET] = off;   
     data[(int)nodeId+CDATA_READER] = reader;
  }
  
  void xdkSetPrevNode(XMLNode n)
  {
     data[(int)nodeId+CDATA_PREVNODE] = n;
  }
  
  int xdkGetNodeArraySize() 
  {
      // Nodes loaded on demand need two more slots, for the offset and the reader, so they take 6
      // slots instead of 4.
      if (isNodeFlag(2048))
          return CDATA_DATASZ+2;
      return CDATA_DATASZ;
  }

  private static final int CDATA_PARENT   = 0;
  private static final int CDATA_VALUE    = 1;
  private static final int CDATA_NEXTNODE = 2;
  private static final int CDATA_PREVNODE = 3;
  // the next two members are only allocated when node is scalable
  private static final int CDATA_OFFSET   = 4;
  private static final int CDATA_READER   = 5;
  /**
   * The size excludes OFFSET and READER; those slots exist only when the node is sized with flag
   * 2048.
   */
  private static final int CDATA_DATASZ = 4;
}
