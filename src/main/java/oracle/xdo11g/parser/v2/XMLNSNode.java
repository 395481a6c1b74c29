/*
 * Implements DOM child handling and text handling for a node that can hold children. Each
 * operation branches on the low two bits of flags: value 1 edits an in-memory sibling list through
 * the xdk accessors, value 2 passes node ids with a context to native xdb calls, and other values
 * yield null. In-memory mutations first pass checkNodePermissions for type, document and ancestry
 * rules, then relink the first/last-child and prev/next pointers. Range, traversal and DOM
 * mutation events fire only when the matching document flags are set. Text reads, normalization
 * and printing walk the children through getFirstChild and getNextSibling.
 */
package oracle.xdo11g.parser.v2;

import java.io.IOException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.xdo11g.util.XMLUtil;

public class XMLNSNode extends XMLNode
{
  XMLNSNode() {}
  
  XMLNSNode(XMLDocument fi)
  {
  super(fi);
  }
  
  /**
   * Builds a new XMLNodeList bound to this node on each call, and this method keeps no list.
   */
  public NodeList getChildNodes()
  {
    return new XMLNodeList(this);
  }
  
  public Node getFirstChild()
  {
    switch (flags & 0x3)
    {
    case 1: 
      return (Node)xdkGetFirstChild();
    case 2: 
      long nodeId = xdbGetFirstChild(xdbGetCtx(), this.nodeId);
      // In storage mode 2 a returned id of 0 means there is no child, so control falls through to
      // null.
      if (nodeId != 0L) {
        return (Node)xdbGetNodeFromId(nodeId);
      }
      break;
    case 3: 
      break;
    }
    return null;
  }
  
  public Node getLastChild()
  {
    switch (flags & 0x3)
    {
    case 1: 
      return (Node)xdkGetLastChild();
    case 2: 
      long nodeId = xdbGetLastChild(xdbGetCtx(), this.nodeId);
      // As in getFirstChild, an id of 0 from the native layer means there are no children.
      if (nodeId != 0L) {
        return (Node)xdbGetNodeFromId(nodeId);
      }
      break;
    case 3: 
      break;
    }
    return null;
  }
  
  public Node appendChild(Node newChild)
    throws DOMException
  {
    XMLDocument fi = getDocument();
    XMLNode newChild_ = (XMLNode)newChild;
    // When validity checking is on and canAppendChild returns 6, the append is refused before
    // anything changes, in either storage mode.
    if ((getValidChecking()) && 
      (canAppendChild(newChild) == 6)) {
      throw new XMLDOMException((short)16);
    }
    XMLNode prev;
    switch (flags & 0x3)
    {
    case 1: 
      // A fragment is emptied into this node one child at a time. Each recursive append moves the
      // child out, so the loop re-reads the fragment's first child until it is null, and then
      // returns the emptied fragment.
      if ((newChild instanceof XMLDocumentFragment))
      {
        Node nextChild = newChild_.getFirstChild();
        while (nextChild != null)
        {
          appendChild(nextChild);
          nextChild = newChild_.getFirstChild();
        }
        return newChild;
      }
      // The access-mode check comes after the fragment branch, so each fragment child is checked
      // again by its own recursive append.
      if (getDocument().getAccessMode() > 0) {
        throw new XMLDOMException((short)7, 21009, getXMLError());
      }
      checkNodePermissions(newChild_, null);
      // If the new child already has a parent, listeners hear of its removal from that place
      // before it is detached.
      if (isDocumentFlag(65536))
      {
        prev = newChild_.xdkGetParentNode();
        if (prev != null)
        {
          fireDOMMutationEvent("DOMNodeRemoved", newChild_, prev, null, null, null, true, false, (short)0);
          newChild_.fireDocumentMutationEvent("DOMNodeRemovedFromDocument");
        }
      }
      // The child is detached and its sibling links are cleared before relinking, so links from
      // its old position are not carried over.
      newChild_.xdkRemoveNode();
      newChild_.xdkSetPrevNode(null);
      newChild_.xdkSetNextNode(null);
      if (xdkGetFirstChild() == null)
      {
        // An attribute (DOM type 2) with no children holds its value as a string. Before the first
        // append that string becomes a leading text node and the string value is cleared. For
        // example, value "x" plus an appended node gives the children [text "x", node].
        if (getNodeType() == 2)
        {
          String s = xdkGetNodeValue();
          if ((s != "") && (s != null))
          {
            XMLText textNode = (XMLText)getDocument().createTextNode(s);
            textNode.xdkSetParentNode(this);
            xdkSetFirstChild(textNode);
            newChild_.xdkSetPrevNode(textNode);
            textNode.xdkSetNextNode(newChild_);
            xdkSetLastChild(newChild_);
          }
          else
          {
            xdkSetFirstChild(newChild_);
          }
          xdkSetNodeValue(null);
        }
        else
        {
          xdkSetFirstChild(newChild_);
        }
      }
      else
      {
        // Otherwise the new child is chained after the current last child.
        XMLNode xmlnode = xdkGetLastChild();
        newChild_.xdkSetPrevNode(xmlnode);
        xmlnode.xdkSetNextNode(newChild_);
      }
      newChild_.xdkSetParentNode(this);
      // The new child always ends up as the last child, whichever branch ran above.
      xdkSetLastChild(newChild_);
      // Events fire in this order: a range insert (only when flag 131072 is also set), then
      // DOMNodeInserted, then DOMNodeInsertedIntoDocument on the child, then DOMSubtreeModified on
      // this node.
      if (isDocumentFlag(65536))
      {
        if (isDocumentFlag(131072))
        {
          XMLRangeEvent xmlrangeevent = (XMLRangeEvent)fi.createRangeEvent("RANGE_INSERT_EVENT");
          xmlrangeevent.initRangeEvent("RANGE_INSERT_EVENT", false, false, newChild, null, null, null, null);
          xmlrangeevent.setTarget(fi);
          fi.dispatchEvent(xmlrangeevent);
        }
        fireDOMMutationEvent("DOMNodeInserted", newChild_, this, null, null, null, true, false, (short)0);
        newChild_.fireDocumentMutationEvent("DOMNodeInsertedIntoDocument");
        fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null, true, false, (short)0);
      }
      return newChild;
    case 2: 
      // Storage mode 2 skips the fragment, access-mode and permission steps of mode 1, and returns
      // the node for the id that the native append reports.
      long nodeId = xdbAppendChild(xdbGetCtx(), this.nodeId, newChild_.nodeId);
      return (Node)xdbGetNodeFromId(nodeId);
    }
    return null;
  }
  
  public Node removeChild(Node oldChild)
    throws DOMException
  {
    XMLDocument fi = getDocument();
    XMLNode prev_ = (XMLNode)oldChild;
    if ((getValidChecking()) && 
      (canRemoveChild(oldChild) == 6)) {
      throw new XMLDOMException((short)16);
    }
    switch (flags & 0x3)
    {
    case 1: 
      // Only a direct child may be removed, and any other node throws before any event fires or
      // any link changes.
      if (prev_.getParentNode() != this) {
        throw new XMLDOMException((short)8, 21012, getXMLError());
      }
      if (getDocument().getAccessMode() > 0) {
        throw new XMLDOMException((short)7, 21009, getXMLError());
      }
      // All removal events fire before unlinking, so listeners still see the node in place under
      // this parent.
      if (isDocumentFlag(131072))
      {
        XMLRangeEvent xmlrangeevent = (XMLRangeEvent)fi.createRangeEvent("RANGE_DELETE_EVENT");
        xmlrangeevent.initRangeEvent("RANGE_DELETE_EVENT", false, false, prev_, null, null, null, null);
        xmlrangeevent.setTarget(fi);
        fi.dispatchEvent(xmlrangeevent);
      }
      if (isDocumentFlag(262144))
      {
        XMLTraversalEvent xmltraversalevent = (XMLTraversalEvent)fi.createTraversalEvent("TRAVERSAL_DELETE_EVENT");
        xmltraversalevent.initTraversalEvent("TRAVERSAL_DELETE_EVENT", false, false, prev_, null, null, null, null);
        xmltraversalevent.setTarget(fi);
        fi.dispatchEvent(xmltraversalevent);
      }
      if (isDocumentFlag(65536))
      {
        fireDOMMutationEvent("DOMNodeRemoved", prev_, this, null, null, null, true, false, (short)0);
        prev_.fireDocumentMutationEvent("DOMNodeRemovedFromDocument");
        fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null, true, false, (short)0);
      }
      // Unlinking patches both neighbours and the parent's ends. For example, removing B from
      // [A,B,C] sets A.next=C and C.prev=A, while removing C makes B the last child.
      XMLNode next_ = prev_.xdkGetNextNode();
      XMLNode prev = prev_.xdkGetPrevNode();
      if (next_ == null) {
        xdkSetLastChild(prev);
      } else {
        next_.xdkSetPrevNode(prev);
      }
      if (prev == null) {
        xdkSetFirstChild(next_);
      } else {
        prev.xdkSetNextNode(next_);
      }
      // The removed node is left with no parent or sibling links, so it can be inserted again
      // elsewhere.
      prev_.xdkSetNextNode(null);
      prev_.xdkSetPrevNode(null);
      prev_.xdkSetParentNode(null);
      return oldChild;
    case 2: 
      // Storage mode 2 applies the same direct-child rule by comparing the parent id reported for
      // oldChild with this node's id.
      if (xdbGetParentNode(xdbGetCtx(), prev_.nodeId) != this.nodeId) {
        throw new XMLDOMException((short)8, 21012, getXMLError());
      }
      long nodeId = xdbRemoveChild(xdbGetCtx(), this.nodeId, prev_.nodeId);
      return (Node)xdbGetNodeFromId(nodeId);
    }
    return null;
  }
  
  public Node insertBefore(Node newChild, Node refChild)
    throws DOMException
  {
    XMLDocument fi = getDocument();
    XMLNode prev_ = (XMLNode)refChild;
    XMLNode newChild_ = (XMLNode)newChild;
    if ((getValidChecking()) && 
      (canInsertBefore(newChild, refChild) == 6)) {
      throw new XMLDOMException((short)16);
    }
    switch (flags & 0x3)
    {
    case 1: 
      // A null reference node means an append at the end, in both storage modes.
      if (prev_ == null) {
        return appendChild(newChild);
      }
      // Fragment children are moved one at a time, each placed before refChild, so they keep their
      // fragment order just ahead of it.
      if ((newChild instanceof XMLDocumentFragment))
      {
        Node nextChild = newChild_.getFirstChild();
        while (nextChild != null)
        {
          insertBefore(nextChild, prev_);
          nextChild = newChild_.getFirstChild();
        }
        return newChild;
      }
      if (getDocument().getAccessMode() > 0) {
        throw new XMLDOMException((short)7, 21009, getXMLError());
      }
      // Besides the type, document and ancestry rules, this checks that refChild differs from
      // newChild and is a direct child of this node.
      checkNodePermissions(newChild_, prev_);
      if (isDocumentFlag(65536))
      {
        XMLNode xmlnode = newChild_.xdkGetParentNode();
        if (xmlnode != null)
        {
          fireDOMMutationEvent("DOMNodeRemoved", newChild_, xmlnode, null, null, null, true, false, (short)0);
          newChild_.fireDocumentMutationEvent("DOMNodeRemovedFromDocument");
        }
      }
      // newChild is detached before refChild's previous sibling is read.
      newChild_.xdkRemoveNode();
      XMLNode prev = prev_.xdkGetPrevNode();
      newChild_.xdkSetPrevNode(prev);
      newChild_.xdkSetNextNode(prev_);
      prev_.xdkSetPrevNode(newChild_);
      // The last child never changes here because refChild stays after the new node; only an
      // insert at the front changes the first child.
      if (prev == null) {
        xdkSetFirstChild(newChild_);
      } else {
        prev.xdkSetNextNode(newChild_);
      }
      newChild_.xdkSetParentNode(this);
      // Unlike appendChild, the range insert event here depends only on flag 131072, not also on
      // 65536.
      if (isDocumentFlag(131072))
      {
        XMLRangeEvent xmlrangeevent = (XMLRangeEvent)fi.createRangeEvent("RANGE_INSERT_EVENT");
        xmlrangeevent.initRangeEvent("RANGE_INSERT_EVENT", false, false, newChild_, null, null, null, null);
        xmlrangeevent.setTarget(fi);
        fi.dispatchEvent(xmlrangeevent);
      }
      if (isDocumentFlag(65536))
      {
        fireDOMMutationEvent("DOMNodeInserted", newChild_, this, null, null, null, true, false, (short)0);
        newChild_.fireDocumentMutationEvent("DOMNodeInsertedIntoDocument");
        fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null, true, false, (short)0);
      }
      return newChild;
    case 2: 
      if (prev_ == null) {
        return appendChild(newChild);
      }
      long nodeId = xdbInsertBefore(xdbGetCtx(), this.nodeId, newChild_.nodeId, prev_.nodeId);
      return (Node)xdbGetNodeFromId(nodeId);
    }
    return null;
  }
  
  public Node replaceChild(Node newChild, Node oldChild)
    throws DOMException
  {
    XMLDocument fi = getDocument();
    XMLNode newChild_ = (XMLNode)newChild;
    XMLNode oldChild_ = (XMLNode)oldChild;
    if ((getValidChecking()) && 
      (canReplaceChild(newChild, oldChild) == 6)) {
      throw new XMLDOMException((short)16);
    }
    switch (flags & 0x3)
    {
    case 1: 
      // A fragment replacement inserts every fragment child before oldChild, then removes oldChild
      // and returns it. For example, replacing B in [A,B,C] with fragment [X,Y] gives [A,X,Y,C].
      if ((newChild instanceof XMLDocumentFragment))
      {
        Node nextChild = newChild_.getFirstChild();
        while (nextChild != null)
        {
          insertBefore(nextChild, oldChild_);
          nextChild = newChild_.getFirstChild();
        }
        return (Node)removeChild(oldChild_);
      }
      if (getDocument().getAccessMode() > 0) {
        throw new XMLDOMException((short)7, 21009, getXMLError());
      }
      checkNodePermissions(newChild_, oldChild_);
      // The range and traversal replace events carry both nodes, old node first, and fire before
      // any link changes.
      if (isDocumentFlag(131072))
      {
        XMLRangeEvent xmlrangeevent = (XMLRangeEvent)fi.createRangeEvent("RANGE_REPLACE_EVENT");
        xmlrangeevent.initRangeEvent("RANGE_REPLACE_EVENT", false, false, oldChild_, newChild_, null, null, null);
        xmlrangeevent.setTarget(fi);
        fi.dispatchEvent(xmlrangeevent);
      }
      if (isDocumentFlag(262144))
      {
        XMLTraversalEvent xmltraversalevent = (XMLTraversalEvent)fi.createTraversalEvent("TRAVERSAL_REPLACE_EVENT");
        xmltraversalevent.initTraversalEvent("TRAVERSAL_REPLACE_EVENT", false, false, oldChild_, newChild_, null, null, null);
        xmltraversalevent.setTarget(fi);
        fi.dispatchEvent(xmltraversalevent);
      }
      // Removal events fire for oldChild from this parent, and then for newChild from its current
      // parent if it has one.
      if (isDocumentFlag(65536))
      {
        fireDOMMutationEvent("DOMNodeRemoved", oldChild_, this, null, null, null, true, false, (short)0);
        oldChild_.fireDocumentMutationEvent("DOMNodeRemovedFromDocument");
        fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null, true, false, (short)0);
        
        XMLNode xmlnode = newChild_.xdkGetParentNode();
        if (xmlnode != null)
        {
          fireDOMMutationEvent("DOMNodeRemoved", newChild_, xmlnode, null, null, null, true, false, (short)0);
          newChild_.fireDocumentMutationEvent("DOMNodeRemovedFromDocument");
        }
      }
      // newChild takes over both of oldChild's sibling links, and becomes the first or last child
      // when oldChild was at that end.
      newChild_.xdkRemoveNode();
      XMLNode prev_ = oldChild_.xdkGetPrevNode();
      XMLNode next_ = oldChild_.xdkGetNextNode();
      newChild_.xdkSetNextNode(next_);
      newChild_.xdkSetPrevNode(prev_);
      if (prev_ == null) {
        xdkSetFirstChild(newChild_);
      } else {
        prev_.xdkSetNextNode(newChild_);
      }
      if (next_ == null) {
        xdkSetLastChild(newChild_);
      } else {
        next_.xdkSetPrevNode(newChild_);
      }
      newChild_.xdkSetParentNode(this);
      
      // oldChild is fully unlinked, and it is the node the method returns.
      oldChild_.xdkSetNextNode(null);
      oldChild_.xdkSetPrevNode(null);
      oldChild_.xdkSetParentNode(null);
      // Insertion events fire only after relinking, so listeners see newChild already in place.
      if (isDocumentFlag(65536))
      {
        fireDOMMutationEvent("DOMNodeInserted", newChild_, this, null, null, null, true, false, (short)0);
        newChild_.fireDocumentMutationEvent("DOMNodeInsertedIntoDocument");
        fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null, true, false, (short)0);
      }
      return oldChild;
    case 2: 
      long nodeId = xdbReplaceChild(xdbGetCtx(), this.nodeId, newChild_.nodeId, oldChild_.nodeId);
      return (Node)xdbGetNodeFromId(nodeId);
    }
    return null;
  }
  
  /**
   * Merges each run of adjacent text children into the first text node of the run, removing the
   * others, and recurses into each non-text child. For example, [text "a", text "b", E] becomes
   * [text "ab", E] with E normalized.
   */
  public void normalize()
  {
    XMLNode child = (XMLNode)getFirstChild();
    while (child != null)
    {
      if (child.getNodeType() == 3)
      {
        XMLNode next = (XMLNode)child.getNextSibling();
        while ((next != null) && (next.getNodeType() == 3))
        {
          child.setNodeValue(child.getNodeValue() + next.getNodeValue());
          removeChild(next);
          next = (XMLNode)child.getNextSibling();
        }
        // A text run that reaches the end of the list ends the walk; otherwise the non-text node
        // that follows is normalized next.
        if (next == null) {
          break;
        }
        child = next;
      }
      child.normalize();
      child = (XMLNode)child.getNextSibling();
    }
  }
  
  /**
   * Copies the string into a char array and delegates, then returns the last child, which is the
   * text node that received the characters. text must not be null.
   */
  public XMLNode addText(String text)
    throws XMLDOMException
  {
    if (getDocument().getAccessMode() > 0) {
      throw new XMLDOMException((short)7, 21009, getXMLError());
    }
    int len = text.length();
    char[] cbuf = new char[len];
    text.getChars(0, len, cbuf, 0);
    addText(cbuf, 0, len);
    return (XMLNode)getLastChild();
  }
  
  /**
   * Extends the last child when it is a text node rather than adding a sibling, so repeated calls
   * build one node: "foo" and then "bar" gives a single text node "foobar".
   */
  public void addText(char[] cbuf, int off, int len)
    throws XMLDOMException
  {
    if (getDocument().getAccessMode() > 0) {
      throw new XMLDOMException((short)7, 21009, getXMLError());
    }
    XMLNode node = (XMLNode)getLastChild();
    boolean createTextNode = (node == null) || (node.getNodeType() != 3);
    if (createTextNode) {
      appendChild((XMLText)getDocument().createTextNode(new String(cbuf, off, len)));
    } else {
      if (node.isNodeFlag(2048)) {
        node.xdkKeepNode();
      }
      ((XMLText)node).addText(cbuf, off, len);
    }
  }
  
  /**
   * Joins the text of all children except comments (type 8) and processing instructions (type 7),
   * skipping null or empty pieces. A node with no children uses the superclass result. For
   * example, [text "a", comment, element with text "b"] gives "ab".
   */
  public String getText()
  {
    String text = "";
    
    StringBuffer sb = null;
    
    XMLNode child = (XMLNode)getFirstChild();
    if (child != null)
    {
      for (; child != null; child = (XMLNode)child.getNextSibling())
      {
        short type = child.getNodeType();
        if ((type != 8) && (type != 7))
        {
          String childText = child.getText();
          if ((childText != null) && (childText != ""))
          {
            if (text == "") {
              text = childText;
            } else {
              // The buffer is created only when a second non-empty piece appears, so a single
              // piece is returned as is.
              if (sb == null)
              {
                sb = new StringBuffer();
                sb.append(text);
              }
              sb.append(childText);
            }
          }
        }
      }
      if (sb != null) {
        return sb.toString();
      }
      return text;
    }
    return super.getText();
  }
  
  /**
   * Prints only the children, in order, and then flushes; this method writes no markup for the
   * node itself.
   */
  void print(XMLOutputStream pstream, boolean xmldecl)
    throws IOException
  {
    printChildren(pstream, xmldecl);
    pstream.flush();
  }
  
  void printChildren(XMLOutputStream pstream, boolean xmldecl)
    throws IOException
  {
    XMLNode child;
    for (child = (XMLNode)getFirstChild(); child != null; child = (XMLNode)child.getNextSibling()) {
      child.print(pstream, xmldecl);
    }
    pstream.flush();
  }
  
  /**
   * Throws for every type as written here, with a message naming the offered node type and this
   * node's type. As a result, checkNodePermissions on an instance of exactly this class throws at
   * its first step.
   */
  void checkChildType(int type)
    throws DOMException
  {
    throw new XMLDOMException((short)3, 21003, getXMLError(), XMLUtil.nodeTypeToString(type), XMLUtil.nodeTypeToString(getNodeType()));
  }
  
  /**
   * Lets nodes from two documents meet when either document has node flag 1048576. If the new
   * node's document is flagged, the node takes this node's document; otherwise, if this node's
   * document is flagged, this node takes the other document. If neither is flagged, the method
   * throws.
   */
  protected void checkDocument(XMLNode xn)
    throws DOMException
  {
    XMLDocument newDoc = xn.getDocument();
    XMLDocument oldDoc = getDocument();
    if (oldDoc == newDoc) {
      return;
    }
    if (newDoc.isNodeFlag(1048576)) {
      xn.setDescDocument(oldDoc);
    } else if (oldDoc.isNodeFlag(1048576)) {
      setDescDocument(newDoc);
    } else {
      throw new XMLDOMException((short)4, 21006, getXMLError());
    }
  }
  
  /**
   * Walks up from this node through its parents and throws if it meets xn, since inserting a node
   * under itself or its own descendant would form a cycle.
   */
  void checkAncestry(XMLNode xn)
    throws DOMException
  {
    XMLNode parent = this;
    while (parent != null)
    {
      if (parent == xn) {
        throw new XMLDOMException((short)3, 21002, getXMLError());
      }
      parent = (XMLNode)parent.getParentNode();
    }
  }
  
  /**
   * Runs its checks in order: child type, document reconciliation by the same rule as
   * checkDocument, ancestry as in checkAncestry, then the rule that refNode must differ from
   * newNode and be a direct child. Passing all of them marks the document as not in document
   * order.
   */
  void checkNodePermissions(XMLNode newNode, XMLNode refNode)
  {
    checkChildType(newNode.getNodeType());
    XMLDocument d1 = getDocument();
    XMLDocument d2 = newNode.getDocument();
    // After moving a node to the other document, the ancestry and refNode checks below still
    // run.
    if (d1 != d2) {
      if (d2.isNodeFlag(1048576)) {
        newNode.setDescDocument(d1);
      } else if (d1.isNodeFlag(1048576)) {
        setDescDocument(d2);
      } else {
        throw new XMLDOMException((short)4, 21006, getXMLError());
      }
    }
    XMLNode parent = this;
    while (parent != null)
    {
      if (parent == newNode) {
        throw new XMLDOMException((short)3, 21002, getXMLError());
      }
      parent = (XMLNode)parent.getParentNode();
    }
    if (refNode != null)
    {
      if (newNode == refNode) {
        throw new XMLDOMException((short)3, 21002, getXMLError());
      }
      if (refNode.getParentNode() != this) {
        throw new XMLDOMException((short)8, 21012, getXMLError());
      }
    }
    d1.setDocOrdered(false);
  }

  /**
   * Storage mode 1 takes the local part of the qualified-name object, mode 2 asks the native layer
   * for it, and other modes return null.
   */
  public String getNodeLocalName()
  {
    switch (flags & 0x3)
    {
    case 1: 
      String ln = xdkGetQxName().getLocalPart();
      return ln;
    case 2: 
      return xdbGetLocalName(xdbGetCtx(), nodeId);
    case 3: 
      return null;
    }
    return null;
  }
}
