package oracle.xdo11g.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

import org.w3c.dom.DOMException;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;

/**
 * Reference to a named entity. It carries its own name and value, and its children are an
 * expansion that cannot be edited.
 */
public class XMLEntityReference extends XMLNSNode
        implements EntityReference, Externalizable {

  public  XMLEntityReference() {
  }
  
  XMLEntityReference(XMLDocument doc) {
    super(doc);
  }

  public XMLEntityReference(String name) {
    xdkSetQxName(QxNameHash.create("", name, "", name));
  }

  public short getNodeType() {
        return Node.ENTITY_REFERENCE_NODE;
  }

  public String getNodeName() {
    switch (flags&3){    
       case 1 :
         return ((QxName)xdkGetQxName()).getQName();
       case 2 :
         return (String)xdbGetNodeName(xdbGetCtx(),nodeId);
        default:
          return null;
        }
   }
  
  void print(XMLOutputStream out, boolean asXML) throws IOException {
    out.write('&');
    // Writes the reference as &name; and never its expansion.
    out.writeChars(getNodeName());
    out.write(';');
    out.flush();
  }

  /**
   * Copy an entity reference 
   */
  XMLNode xdkCopyNode(XMLDocument doc, int mode) {
    // The copy is created by name in the target document, so the children it may already get from
    // there are followed by the copied ones unless the mode is shallow.
    XMLEntityReference ref = (XMLEntityReference) doc.createEntityReference(getNodeName());
    ref.xdkSetNodeValue(xdkGetNodeValue());

    /* copy children unless shallow (mode bit 8) */
    if ((mode & 8) == 8
	|| hasChildNodes()==false) {
    }
    else {
      for (XMLNode child = (XMLNode)getFirstChild();
	   child != null;
	   child = (XMLNode)child.getNextSibling()) {
	XMLNode node = child.xdkCopyNode(doc, mode);
	ref.appendChild(node);
      }
    }
    return ref;
  }

  /**
   * The <code>getSuccessor</code> returns the successor of the node
   * in a traversal that stops at <code>end</code>.
   *      
   * @param end last node (exclusive)
   * @param expand do not expand if false
   * @return the successor of this node
   */
  Node getSuccessor(XMLNode end, boolean expand) {
    // When expand is false, the children are skipped: the walk goes to the next sibling, or climbs
    // the tree if there is none, and stops at end.
    if (expand)
      return super.getSuccessor(end, expand);
    else if (this == end)
      return null;
    else {
      XMLNode next = (XMLNode)getNextSibling();
      if (next != null)
        return next;
      else 
	return traverseUp(end, expand);
    }
  }
  
  /**
   * Descends through the last children of this entity reference.
   *
   * @param end last node (exclusive)
   * @param expand do not expand if false
   * @return the node reached through the last child, or this node if it has no children
   */
  Node traverseDown(XMLNode end, boolean expand) {
    // When expand is false, the walk does not descend and returns this node. Otherwise it follows last
    // children down, returning this node if it is empty.
    if (expand == false)
      return this;
    else {
      XMLNode lastChild = (XMLNode)getLastChild();
      if (lastChild == null)
  	return this;
      else 
	return lastChild.traverseDown(end, expand);
    }
  }

  /**
   * Every insertion is refused, since the children of an entity reference are read-only.
   */
  void checkChildType(int type) throws DOMException {
    throw new XMLDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
			      21009,
			      getXMLError());
  }

  // implements Externalizable
  public void writeExternal(ObjectOutput out) throws IOException{
    super.writeExternal(out);
  }

  // implements Externalizable
  void writeNodeInfo(InfosetWriter out, boolean writeContExt,
		     boolean writeIdRef) {
    // Without writeContExt only event 9 with the name is written. With it, event 14, the children
    // and event 15 are written; readNodeInfo reads the children only under the matching flag.
    if(!writeContExt){
      out.createEvent(9);
      out.setQName((QxName)xdkGetQxName());
      out.save();
    }
    else{
      out.createEvent(14);
      out.setQName((QxName)xdkGetQxName());
      out.save();
      writeChildNodes(out, writeIdRef);
      out.createEvent(15);
      out.save();
    }
    return;
  }

  // implements Externalizable
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
    super.readExternal(in);
  }

  // implements Externalizable
  void readNodeInfo(InfosetReader in, boolean readCtxExt){
    QxName qName = (QxName)in.getQName();
    xdkSetQxName(qName);
    if(readCtxExt){
      readChildNodes(in);
    }
  }

  /**
   * EntityReference private data(XDK)
   * e.g. QxName, NodeValue, parentNode etc.
   */
  private static final int EREF_PARENT      = 0;
  private static final int EREF_QXNAME      = 1;
  private static final int EREF_VALUE       = 2;
  private static final int EREF_NEXTNODE    = 3;
  private static final int EREF_PREVNODE    = 4;  
  private static final int EREF_FIRSTCHILD  = 5;
  private static final int EREF_LASTCHILD   = 6;
  /**
   * Seven slots per reference starting at nodeId; the EREF_* offsets above give the layout.
   */
  private static final int EREF_DATASZ      = 7;

  XMLNode xdkGetParentNode() {
    return (XMLNode)data[(int)nodeId+EREF_PARENT];
  }

  void    xdkSetParentNode(XMLNode parent) {
    data[(int)nodeId+EREF_PARENT]=parent;
  }

  QxName xdkGetQxName() {
    return (QxName)data[(int)nodeId+EREF_QXNAME];
  }

  void    xdkSetQxName(QxName qxName) {
    data[(int)nodeId+EREF_QXNAME]=qxName;
  }

  String xdkGetNodeValue() {
    return (String)data[(int)nodeId+EREF_VALUE];
  }

  void    xdkSetNodeValue(String nodeValue) {
    data[(int)nodeId+EREF_VALUE]=nodeValue;
  }

  XMLNode xdkGetNextNode() {
    return (XMLNode)data[(int)nodeId+EREF_NEXTNODE];
  }

  void    xdkSetNextNode(Object nextNode) {
    data[(int)nodeId+EREF_NEXTNODE]=nextNode;
  }

  XMLNode xdkGetPrevNode() {
    return (XMLNode)data[(int)nodeId+EREF_PREVNODE];
  }

  void    xdkSetPrevNode(XMLNode prevNode) {
    data[(int)nodeId+EREF_PREVNODE]=prevNode;
  }

  XMLNode xdkGetFirstChild() {
    return (XMLNode)data[(int)nodeId+EREF_FIRSTCHILD];
  }

  void    xdkSetFirstChild(Object firstChild) {
    data[(int)nodeId+EREF_FIRSTCHILD]=firstChild;
  }

  XMLNode xdkGetLastChild() {
    return (XMLNode)data[(int)nodeId+EREF_LASTCHILD];
  }

  void    xdkSetLastChild(Object lastChild) {
    data[(int)nodeId+EREF_LASTCHILD]=lastChild;
  }

    int xdkGetNodeArraySize() {
        return EREF_DATASZ;
    }
}
