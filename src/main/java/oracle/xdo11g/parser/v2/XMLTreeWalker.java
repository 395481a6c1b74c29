package oracle.xdo11g.parser.v2;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * DOM TreeWalker over XMLNode trees. Every move starts from currentNode, and the node it returns
 * also becomes currentNode. marker holds the candidate node being tested.
 */
class XMLTreeWalker implements TreeWalker, Serializable
{
    // The root node of this TreeWalker, as specified in the constructor. 
    XMLNode root;

  // The node the walker is currently positioned at. 
  XMLNode currentNode;

  // A cache of a node being tested by a NodeFilter. 
  XMLNode marker;

  // The current whatToShow mask 
  int whatToShow;

  // The current NodeFilter.  
  NodeFilter filter;

  // Whether entity reference nodes are expanded 
  boolean expandEntityReferences;

  /**
   * Create a new <code>XMLTreeWalker</code> object.
       *
   * @param root               the top of the subtree to traverse.
   * @param whatToShow         a bitmap of flags describing what kinds of nodes to include in the view. The special value <code>NodeFilter.SHOW_ALL</code> shows all nodes.
   * @param filter             a NodeFilter object containing a Java class that implements the <code>NodeFilter</code> interface or <code>null</code> if no filter is to be applied.
   * @param expand_Entity_Ref  whether the children of entity reference nodes are visible.
   */
  XMLTreeWalker(XMLNode root,
		int whatToShow,
		NodeFilter filter,
		boolean expand_Entity_Ref)
    {
        // A new walker starts positioned on root.
        this.root = root ;
        this.currentNode = root ;
	this.filter = filter ;
	this.whatToShow = whatToShow ;
	expandEntityReferences = expand_Entity_Ref ; 
    }

  public Node getRoot()
    {
        return root ;
    }

  public Node getCurrentNode()
    {
        return currentNode ;
    }

  /**
   * Any node is accepted, even one outside root's subtree. Null is rejected with
   * NOT_SUPPORTED_ERR, and the node must be an XMLNode or the cast fails.
   */
  public void setCurrentNode(Node node) throws DOMException
    {
        if (node == null)
	{
	  throw new XMLDOMException((short)DOMException.NOT_SUPPORTED_ERR,
				    21014,
				    XMLDocument.defErr,
				    "null",
				    "current node");
	}
	currentNode = (XMLNode)node ;
    }

  public int getWhatToShow()
    {
        return whatToShow ;
    }

  public NodeFilter getFilter()
    {
        return filter ;
    }

  public boolean getExpandEntityReferences()
    {
        return expandEntityReferences ;
    }

  // Methods to navigate the tree 
  /**
   * Moves the focus to the nearest visible ancestor of the current node.
       * <br> If the <code>currentNode</code> is the <code>root</code>, an attribute, or has no visible ancestor, the <code>currentNode</code> remains unchanged, and <code>null</code> is returned.
       *
   * @return  The new parent node, or <code>null</code> if there is none.
   */
  public Node parentNode() {
    marker = currentNode;
    return parent_Node(marker);
  }
  /**
   * Climbs recursively past ancestors that whatToShow hides or the filter does not accept. Root
   * and attribute nodes give null, so the walk never rises above root; attributes have no parent
   * in DOM.
   */
  Node parent_Node(XMLNode node) {
    Node parentNode = null;
    if(!((node.getNodeType() == Node.ATTRIBUTE_NODE) ||
         node == null || node == root)){
      if((parentNode = node.getParentNode()) == null){
        return null;
      }
      else{
        // For an ancestor, FILTER_REJECT and FILTER_SKIP act the same: both keep climbing.
        if(skipThisNode(parentNode)){
          return parent_Node((XMLNode)parentNode);
        }
        else{
          if(filter != null){
            if(filter.acceptNode(parentNode)!=NodeFilter.FILTER_ACCEPT){
              return parent_Node((XMLNode)parentNode);
            }
          }
          currentNode = (XMLNode)parentNode;
          return parentNode;
        }
      }
    }
    else{
      return null;
    }
  }

  /**
   * Moves to the first (or last) visible child of a skipped node and returns it. With none,
   * currentNode and marker are as they were and null is returned, so the caller goes on as for a
   * leaf.
   */
  private Node visibleChild(XMLNode skipped, boolean first)
  {
    XMLNode start = currentNode;
    currentNode = skipped;
    Node child = first ? firstChild() : lastChild();
    if(child == null){
      currentNode = start;
      marker = skipped;
    }
    return child;
  }

  /**
   * Moves the focus to the first visible child of the current node. Children skipped by the filter are descended into. If no child passes the <code>whatToShow</code>, <code>expandEntityReferences</code> and filter tests, <code>null</code> is returned.
       *
   * @return  The new first node which is a child of the <code>currentNode</code>, or <code>null</code> if there are no children of the <code>currentNode</code> which pass the whatToShow and filter tests. 
   */
  public Node firstChild() {
    XMLNode curNode = currentNode;
    marker = (XMLNode)currentNode.getFirstChild();
    while(marker != null){
      // When expansion is off, an unexpanded entity reference is passed over along with everything
      // under it.
      if(marker.getNodeType() == Node.ENTITY_REFERENCE_NODE){
        if(expandEntityReferences){
          ; // do nothing;
        }
        else{
          marker = (XMLNode)marker.getNextSibling();
          continue;
        }
      }
      if(skipThisNode(marker)){
        marker = (XMLNode)marker.getNextSibling();
      }
      else{
        if(filter != null){
          // acceptNode is asked again in the SKIP test below, so a filter must answer the same way
          // on repeated calls.
          int filter_value = filter.acceptNode(marker);
          if(filter_value == NodeFilter.FILTER_ACCEPT){
            currentNode = marker;
            return marker;
          }
          else if(filter.acceptNode(marker) == NodeFilter.FILTER_SKIP){
            // A skipped node with children stands in for them: the search moves into its children.
            Node child = marker.hasChildNodes() ? visibleChild(marker, true) : null;
            if(child != null){
              return child;
            }
            else{
              // A skipped leaf that is the last sibling sends the search up through goback to the
              // skipped parent's next sibling.
              curNode = marker;
              marker = (XMLNode)marker.getNextSibling();
              if(marker == null){
                return goback(curNode);
              }
            }
          }
          else{ // filter_value is NodeFilter.FILTER_REJECT
            // A rejected node is dropped together with its subtree.
            marker = (XMLNode)marker.getNextSibling();
          }
        }
        else{
          currentNode = marker;
          return marker;
        }
      }
    }
    return null;
  }
  /**
   * Resumes after the last child of a FILTER_SKIP parent, because a skipped parent's children take
   * its place among its siblings. Stops at root so the walk stays inside the subtree. Without a
   * filter it does nothing.
   */
  private Node goback(XMLNode node) {
    if(node.getNextSibling() == null){
      Node parentNode = node.getParentNode();
      if(!(parentNode == null || filter == null)){
        if(filter.acceptNode(parentNode) == NodeFilter.FILTER_SKIP){
          currentNode = (XMLNode)parentNode;
          if(parentNode == root)
            return null;
            return nextSibling();
        }
      }
    }
    return null;
  }

  /**
   * Moves the focus to the last visible child of the current node. Children skipped by the filter are descended into. If no child passes the <code>whatToShow</code>, <code>expandEntityReferences</code> and filter tests, <code>null</code> is returned.
       *
   * @return  The new last node which is a child of the <code>currentNode</code>, or <code>null</code> if there are no children of the <code>currentNode</code> which pass the whatToShow and filter tests. 
   */
  public Node lastChild() {
    // Mirror of firstChild, scanning siblings from the last one backwards.
    XMLNode curNode = currentNode;
    marker = (XMLNode)currentNode.getLastChild();
    while(marker != null){
      if(marker.getNodeType() == Node.ENTITY_REFERENCE_NODE){
        if(expandEntityReferences){
          ; // do nothing;
        }
        else{
          marker = (XMLNode)marker.getPreviousSibling();
          continue;
        }
      }
      if(skipThisNode(marker)){
        marker = (XMLNode)marker.getPreviousSibling();
      }
      else{
        if(filter != null){
          int filter_value = filter.acceptNode(marker);
          if(filter_value == NodeFilter.FILTER_ACCEPT){
            currentNode = marker;
            return marker;
          }
          else if(filter.acceptNode(marker) == NodeFilter.FILTER_SKIP){
            Node child = marker.hasChildNodes() ? visibleChild(marker, false) : null;
            if(child != null){
              return child;
            }
            else{
              curNode = marker;
              marker = (XMLNode)marker.getPreviousSibling();
              if(marker == null){
                return goforward(curNode);
              }
            }
          }
          else{ // filter_value is NodeFilter.FILTER_REJECT
            marker = (XMLNode)marker.getPreviousSibling();
          }
        }
        else{
          currentNode = marker;
          return marker;
        }
      }
    }
    return null;
  }
  /**
   * Mirror of goback: when a skipped parent's first child yields nothing, the search continues
   * with the parent's previous sibling.
   */
  private Node goforward(XMLNode node) {
    if(node.getPreviousSibling() == null){
      Node parentNode = node.getParentNode();
      if(!(parentNode == null || filter == null)){
        if(filter.acceptNode(parentNode) == NodeFilter.FILTER_SKIP){
          currentNode = (XMLNode)parentNode;
          if(parentNode == root)
            return null;
            return previousSibling();
        }
      }
    }
    return null;
  }

  /**
   * Moves the focus to the next visible node in document order within the subtree of the <code>root</code>. If there is none, <code>currentNode</code> is not changed and <code>null</code> is returned.
       *
   * @return  The new next node in document order, or <code>null</code> if there is none.
   */
  public Node nextNode() {
    // getSuccessor takes root and the expansion flag. next_Node then steps past candidates that
    // are not visible.
    marker = (XMLNode)(currentNode.getSuccessor(root, expandEntityReferences));
    return next_Node(marker);
  }
  /**
   * Recurses once for each hidden node passed over. As in firstChild, a node the filter rejects is
   * passed over together with its subtree, while a skipped node's children are still visited.
   */
  Node next_Node(XMLNode node){
    XMLNode next_node = node;
    if(next_node == null){
      return null;}
    if(next_node.getNodeType() == Node.ENTITY_REFERENCE_NODE)
      if(expandEntityReferences){
        ; // do nothing;
      }
      else{
        return next_Node((XMLNode)next_node.getSuccessor(root, expandEntityReferences));
      }
    if(skipThisNode(next_node))
      next_node = (XMLNode)(next_node.getSuccessor(root, expandEntityReferences));
    else{
      short answer = filter == null ? NodeFilter.FILTER_ACCEPT : filter.acceptNode(next_node);
      if(answer == NodeFilter.FILTER_ACCEPT){
        currentNode = next_node;
        return next_node;
      }
      else if(answer == NodeFilter.FILTER_REJECT){
        next_node = (XMLNode)((XMLNode)next_node.traverseDown(root, expandEntityReferences))
                                 .getSuccessor(root, expandEntityReferences);
      }
      else{
        next_node = (XMLNode)next_node.getSuccessor(root, expandEntityReferences);
      }
    }
    return next_Node(next_node);
  }

  /**
   * Moves the focus to the previous visible node in document order within the subtree of the <code>root</code>, even if this node is not a sibling of the current node. If there is none, the <code>currentNode</code> is not changed and <code>null</code> is returned.
       *
   * @return  The new previous node in document order, or <code>null</code> if there is none.
   */
  public Node previousNode() {
    marker = (XMLNode)(currentNode.getPredecessor(root, expandEntityReferences));
    return previous_Node(marker);
  }
  /**
   * Mirror of next_Node, stepping backwards with getPredecessor. getPredecessor reaches the nodes of
   * a subtree before its top, so a node below a rejected ancestor that does not hold currentNode
   * is replaced by that ancestor, and the walk goes on before it.
   */
  Node previous_Node(XMLNode node){
    XMLNode previous_node = node;
    if(previous_node == null)
      return null;
    for(XMLNode n = node; filter != null && n != null && n != root && !currentNode.isAncestor(n);
        n = (XMLNode)n.getParentNode())
      if(!skipThisNode(n) && filter.acceptNode(n) == NodeFilter.FILTER_REJECT)
        previous_node = n;
    if(previous_node.getNodeType() == Node.ENTITY_REFERENCE_NODE)
      if(expandEntityReferences){
        ; // do nothing;
      }
      else{
        return previous_Node((XMLNode)previous_node.getPredecessor(root, expandEntityReferences));
      }
    if(skipThisNode(previous_node))
      previous_node = (XMLNode)(previous_node.getPredecessor(root, expandEntityReferences));
    else{
      if(filter == null || filter.acceptNode(previous_node) == NodeFilter.FILTER_ACCEPT){
        currentNode = previous_node;
        return previous_node;
      }
      else{
        previous_node = (XMLNode)previous_node.getPredecessor(root, expandEntityReferences);
      }
    }
    return previous_Node(previous_node);
  }

  /**
   * Moves the focus to the previous visible sibling of the current node. Siblings skipped by the filter are descended into; if none is found, the walk continues from a skipped parent, if any.
       *
   * @return  The new previous sibling node, or <code>null</code> if there are no siblings of <code>currentNode</code> which pass the the whatToShow and filter tests.
   */
  public Node previousSibling() {
    // curNode follows the last skipped leaf seen, so goforward can continue from the skipped
    // parent once no earlier sibling is visible.
    XMLNode curNode = currentNode;
    marker = (XMLNode)(currentNode.getPreviousSibling());
    while(marker != null){
      if(skipThisNode(marker)){
        marker = (XMLNode)marker.getPreviousSibling();
      }
      else{
        if(filter != null){
          int filter_value = filter.acceptNode(marker);
          if(filter_value == NodeFilter.FILTER_ACCEPT){
            currentNode = marker;
            return marker;
          }
          else if(filter.acceptNode(marker) == NodeFilter.FILTER_SKIP){
            // A skipped sibling with children gives its last visible child, which is the sibling
            // nearest in backward order.
            Node child = marker.hasChildNodes() ? visibleChild(marker, false) : null;
            if(child != null){
              return child;
            }
            else{
              curNode = marker;
              marker = (XMLNode)marker.getPreviousSibling();
            }
          }
          else{
            marker = (XMLNode)marker.getPreviousSibling();
          }
        }
        else{
          currentNode = marker;
          return marker;
        }
      }
    }
    return goforward(curNode);
  }

  /**
   * Moves the focus to the next visible sibling of the current node. Siblings skipped by the filter are descended into; if none is found, the walk continues from a skipped parent, if any.
       *
   * @return  The new next sibling node, or <code>null</code> if there are no siblings of <code>currentNode</code> which pass the the whatToShow and filter tests.
   */
  public Node nextSibling() {
    // Mirror of previousSibling. A skipped sibling with children gives its first visible child.
    XMLNode curNode = currentNode;
    marker = (XMLNode)(currentNode.getNextSibling());
    while(marker != null){
      if(skipThisNode(marker)){
        marker = (XMLNode)marker.getNextSibling();
      }
      else{
        if(filter != null){
	  int filter_value = filter.acceptNode(marker);
          if(filter_value == NodeFilter.FILTER_ACCEPT){
            currentNode = marker;
            return marker;
          }
	  else if(filter.acceptNode(marker) == NodeFilter.FILTER_SKIP){
            Node child = marker.hasChildNodes() ? visibleChild(marker, true) : null;
            if(child != null){
              return child;
            }
            else{
              curNode = marker;
              marker = (XMLNode)marker.getNextSibling();
            }
          }
          else{
            marker = (XMLNode)marker.getNextSibling();
          }
        }
        else{
          currentNode = marker;
          return marker;
        }
      }
    }
    return goback(curNode);
  }

  /*
   * Check whether the given node should be skipped.
   *
   * @param node <code>Node</code> to be considered.
   */
  boolean skipThisNode(Node node)
    {
      // nodeFilterMask is indexed by node type. A node is hidden when its type's bit is not set in
      // whatToShow.
      return (XMLNode.nodeFilterMask[node.getNodeType()] & whatToShow) == 0;
    }
}
