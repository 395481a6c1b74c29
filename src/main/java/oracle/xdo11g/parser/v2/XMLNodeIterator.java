package oracle.xdo11g.parser.v2;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * DOM node iterator over the subtree under root. ref_node and position mark a point between two
 * nodes, and the iterator listens for traversal events so that point stays usable when nodes are
 * deleted or replaced.
 */
class XMLNodeIterator implements NodeIterator, Serializable, EventListener {
  XMLNode ref_node;                 // reference node in traversal
  XMLNode root;
  int whatToShow;                   // type of node to be traversed
  NodeFilter filter;                // Node filter to filter unwanted nodes
  int position;
  boolean expandEntityReferences;

  // Position of the iterator relative to ref_node
  public static final int BEFORE = 0;
  public static final int AFTER = 1;

  boolean valid;

  // Iterators are collected in a doubly linked list.
  XMLNodeIterator next;
  XMLNodeIterator prev;

  /**
   * Starts BEFORE root, so the first nextNode() returns root itself if root passes whatToShow and
   * the filter.
   */
  XMLNodeIterator( XMLNode parent, int what, NodeFilter filter,
                   boolean expand_er) {
    root = parent;
    ref_node = parent;
    position = BEFORE;

    this.filter = filter;
    whatToShow = what;
    expandEntityReferences = expand_er;

    valid = true;
    next=null;
    prev=null;
  }

  public Node previousNode() throws DOMException {
    if ( !valid ) throw new
	    XMLDOMException (DOMException.INVALID_STATE_ERR, 21019,
			 XMLDocument.defErr, "iterator");

    // BEFORE means ref_node is not yet returned backwards, so the search starts at its
    // predecessor. AFTER means ref_node itself is the first candidate.
    if (position == BEFORE) {
       // special check for an attribute root
       if( root instanceof XMLAttr )
         return previous_Node((XMLNode)ref_node.getPredecessor( ref_node,
                                                expandEntityReferences ));
       else
         return previous_Node((XMLNode)ref_node.getPredecessor( root,
                                                expandEntityReferences ));
    } else {          // Position after
       return previous_Node( ref_node );
    }
  }

  /**
   * Walks backwards until a node passes whatToShow and the filter. It returns null once no
   * predecessor is left. On success the iterator parks BEFORE the returned node.
   */
  Node previous_Node(XMLNode p) {
     XMLNode n = p;
     if( n == null )
         return null;

     if (n.getNodeType() == Node.ENTITY_REFERENCE_NODE &&
         !expandEntityReferences )    return previous_Node((XMLNode)
                                    n.getPredecessor( root,
                                    expandEntityReferences) );
     // A node hidden by whatToShow is stepped over and the walk retries at the recursive call
     // below.
     if(skipThisNode( n) ) n = (XMLNode)n.getPredecessor( root,
                                                          expandEntityReferences);
     else if (filter == null || filter.acceptNode(n)== NodeFilter.FILTER_ACCEPT) {
	 ref_node = n;
         position = BEFORE;
	 return n;
      }else
       return previous_Node((XMLNode)n.getPredecessor( root,
                                                           expandEntityReferences) );
      return previous_Node( n );
   }

  public Node nextNode() throws DOMException {
    if ( !valid ) throw new
	    XMLDOMException (DOMException.INVALID_STATE_ERR, 21019,
                             XMLDocument.defErr, "iterator");

    // BEFORE: ref_node is still the next candidate. AFTER: it was already returned, so the search
    // starts at its successor.
    if ( position == BEFORE ) {
      return next_Node(ref_node);
    } else {
      return  next_Node( (XMLNode)ref_node.getSuccessor( root,
                                             expandEntityReferences ));
    }
  }

  /**
   * Forward counterpart of previous_Node, written as a loop. On success the iterator parks AFTER
   * the returned node.
   */
  Node next_Node( XMLNode n ) {
      XMLNode p = n;
      while( p != null) {
          if ( p.getNodeType() == Node.ENTITY_REFERENCE_NODE && !expandEntityReferences ) {
              p = (XMLNode) p.getSuccessor( root, expandEntityReferences );
              continue;
          }
          if (skipThisNode(p)) {
            p = (XMLNode)p.getSuccessor( root, expandEntityReferences );
            continue;
          }
    	  else if ( filter==null || filter.acceptNode(p) == NodeFilter.FILTER_ACCEPT ) {
    		ref_node = p;
                position = AFTER;
    		return(p);
          }           
    	  p = (XMLNode)p.getSuccessor( root, expandEntityReferences );
      }
      return null;
  }
  /**
   * After detach, nextNode and previousNode throw INVALID_STATE_ERR. The iterator is also unlinked
   * from its neighbours in the iterator list.
   */
  public void detach() {
     valid = false;
     ref_node = null;
     root = null;
     if(next != null)
       next.prev = prev;
     if(prev != null)
       prev.next = next;

     prev = null;
     next = null;
  }

  public Node getRoot() {
      return root;
  }

  public int getWhatToShow() {
      return whatToShow;
  }

  public NodeFilter getFilter() {
      return filter;
  }


  public boolean getExpandEntityReferences(){
      return expandEntityReferences;
  }

  /**
   * Ignored once detached. Every event is cast to XMLTraversalEvent, and even unrecognised types
   * are stopped and have their default prevented.
   */
  public void handleEvent( Event evt ) {
    if( !valid ) return;

    XMLTraversalEvent te = (XMLTraversalEvent)evt;
    String eventType = evt.getType();

    XMLNode related = (XMLNode)te.getRelatedNode();
    if( eventType.equals( "TRAVERSAL_DELETE_EVENT" ) ) {
      deleteNotify( related );
    } else if( eventType.equals( "TRAVERSAL_REPLACE_EVENT" ) ) {
      replaceNotify( related, (XMLNode)te.getReplacingNode() );
    }
    te.stopPropagation();
    te.preventDefault();
  }

  // No need to update anything on an insertion event. Inserts are
  // never notified. Hence as new nodes/subtrees are inserted the
  // iterators don't know anything about it, save for the fact that
  // they will encounter these nodes when they do the traversal.

  void replaceNotify( XMLNode remove, XMLNode insert ) {
      // Replacing the root restarts the traversal before the new root.
      if( root== remove ) {
	  root  = insert;
	  ref_node = insert;
	  position = BEFORE;
	  return;
      }
      // The position is kept, so the replacing node takes the old node's place in the order.
      if( ref_node == remove ) {
	  ref_node = insert;
      }
  }

  void deleteNotify( XMLNode del ) {
      if( del != ref_node ) {
      // Deletion occured in a remote corner of the tree
      // Hence only need to invalidate the current position
	  if( !ref_node.isAncestor( del) ) {
	      return;
          } else if( root.isAncestor( del) || root == del ) {
          // Deletion occoured in the subtree being traversed
          // Not much that can be done. So let the traversal go
          // exhaust itself gracefully
	      return;
          }
          // The deleted node holds ref_node: move as if ref_node itself were deleted
          ref_node = del;
      }
      // ref_node is the node which is about to be deleted
      // One of the boundary cases is when ref_node is the
      // root and pos = after.
      if( ref_node == root && position == AFTER ) {
	  // Set back to the next Node in the Tree
          ref_node = (XMLNode)ref_node.getSuccessor( root,
                                              expandEntityReferences );
          root = ref_node;
	  position = BEFORE;
	  return;
      }
      // Beyond this point the ref_node can't be the root, save BEFORE it, where the root's first
      // child still follows it. Any other deleted node is followed by the node after its subtree,
      // not by the first node inside it.
      XMLNode following = (XMLNode)(ref_node == root ? ref_node
              : (XMLNode)ref_node.traverseDown( root, expandEntityReferences ))
              .getSuccessor( root, expandEntityReferences );
      if( following == null && position == BEFORE ) {
	  ref_node = (XMLNode)ref_node.getPredecessor( root,
                                               expandEntityReferences );
	  position = AFTER;
	  return;
      }
      // AFTER a deleted node: park after its predecessor, so the node that followed the deleted
      // one still comes next.
      if( position == AFTER ) {
          ref_node = (XMLNode)ref_node.getPredecessor( root,
                                               expandEntityReferences );
	  return;
      }
      // BEFORE a deleted node: move to its successor and stay BEFORE it, so that node is returned
      // next.
      if( position == BEFORE ) {
          ref_node = following;
	  return;
      }
  }

  /**
   * nodeFilterMask is indexed by node type. A node is skipped when its mask bit is not set in
   * whatToShow.
   */
  boolean skipThisNode( Node n) {
      return(  ( XMLNode.nodeFilterMask[n.getNodeType()] & whatToShow)==0 );
  }
}
