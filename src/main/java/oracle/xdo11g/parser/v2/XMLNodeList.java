package oracle.xdo11g.parser.v2;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A list of nodes: either a flat array, a live view of the children
 * of a parent node, or a list shared with the native layer.
 */

public
class XMLNodeList
implements NodeList, Serializable, Cloneable
{
  // Parent node.
  //
  XMLNSNode         parent;

  // Node array and count of nodes in array, if type is flat.
  //
  XMLNode[]         nodeArray;
  int               nodeCount;

  // List flags.  Type takes up lowest 2 bits.
  //
  int               flags;

  // Marks a live list whose native handle is refreshed from the
  // parent on every access.
  //
  static final int LIVE_NODELIST = 65536;
  static XMLNodeList EMPTY_NODELIST = new XMLNodeList();

  // Native handle of a shared node list.
  //
  long cstate = 0;

  // Returns length of a dynamic (shared) nodelist.
  //
  private native int xdbGetLength( long xctx, long cstate);

  // Returns a child of a dynamic (shared) nodelist.
  //
  private native long xdbGetChild( long xctx, long cstate, long index);

  /**
   * Constructs a basic, flat node list.
   */
  public
  XMLNodeList()
  {
    // The list type (flags & 3) is 1 here: an array list with no parent. It starts at 4 slots and
    // grows by doubling in ensureCapacity.
    flags    |= 1;
    nodeCount = 0;
    nodeArray = new XMLNode[4];
  }

  /**
   * Constructs a node list with an initial capacity.
   */
  public
  XMLNodeList( int capacity )
  {
    flags    |= 1;
    nodeCount = 0;
    nodeArray = new XMLNode[capacity];
  }

  /**
   * Constructs a "live" node list over the children of the given parent.
   */
  public
  XMLNodeList( XMLNSNode nsNode )
  {
    this.parent = nsNode;
    // The list takes the parent's storage type. Any other parent type leaves type 0, where
    // getLength() is 0 and item() is null.
    switch( nsNode.flags & 3 )
    {
      case( 1 ):
        // live linked list
        flags |= 1;
        break;

      case( 2 ):
        // live shared list between C and Java
        flags |= 2;
        break;

      default:
        break;
    }
    flags    |= LIVE_NODELIST;
  }

  /**
   * Non-API constructor used to create shared node lists.
   */
  XMLNodeList( XMLDocument xmldoc, long cstate )
  {
    // Shared C handle
    //
    this.flags    |= 2;
    // Not marked LIVE_NODELIST, so this handle is used as given and never refetched.
    this.cstate    = cstate;
    this.parent    = xmldoc;
  }

  /**
   * Constructs a "copy" of the given node list.
   */
  public
  XMLNodeList( NodeList nl )
  {
    flags    |= 1;
    nodeCount = nl.getLength();
    // Snapshot: later changes to nl are not reflected here.
    nodeArray = new XMLNode[nodeCount];
    for (int i = 0; i < nodeCount; i++)
      nodeArray[i] = (XMLNode)nl.item( i );
  }

  public
  void setDebugFlag()
  {
    flags |= 1;
  }

  public
  int getLength()
  {
    int len = 0;

    switch( flags & 3 )
    {
      case( 2 ):
        // refresh the native handle of a live list
        //

      if( ( flags & LIVE_NODELIST) == LIVE_NODELIST )
      {
        // A live shared list refetches the parent's child handle on every call, so it tracks the
        // current children.
        cstate = parent.xdbGetChildNodes(
                                       parent.xdbGetCtx(),
                                       parent.xdbGetNodeId());
      }
      // A zero handle means an empty list.
      if( cstate != 0 )
        return xdbGetLength( parent.xdbGetCtx(), cstate );
      break;

    case( 1 ):
      if( parent != null )
      {
        Node start = parent.getFirstChild();

        // A leading XML declaration PI is not counted. len starts at -1 to cancel it; children
        // [decl, a, b] give length 2.
        if( start instanceof XMLDeclPI)
          --len;

        while( start != null )
        {
          start = start.getNextSibling();
          ++len;
        }
      }
      else
        return nodeCount;
      break;

    default:
      break;
    }

    return len;
  }

  public
  Node item( int index )
  {
    Node n = null;

    switch( flags & 3 )
    {
      case( 2 ):
        // refresh the native handle of a live list
        //
      if( ( flags & LIVE_NODELIST) == LIVE_NODELIST )
      {
        cstate = parent.xdbGetChildNodes(
                                       parent.xdbGetCtx(),
                                       parent.xdbGetNodeId());
      }
      if( cstate != 0 )
      {
        long cid =
            xdbGetChild( parent.xdbGetCtx(), cstate, index );
        if( cid != 0 )
          n = parent.xdbGetNodeFromId( cid );
      }
      break;

    case( 1 ):
      if( parent != null )
      {
        Node start = parent.getFirstChild();

        // Same offset as getLength. With [decl, a, b], item(0) returns a. A negative or too-large
        // index runs past the last child and yields null.
        if( start instanceof XMLDeclPI)
          ++index;

        while( start != null )
        {
          if( index == 0 )
          {
            n = start;
            break;
          }
          start = start.getNextSibling();
          --index;
        }
      }
      else
        if( index >= 0 && index < nodeCount )
          n = (XMLNode)nodeArray[ index ];
      break;

    default:
      break;
    }
    return n;
  }


  /**
   * Ensures capacity of the array for a flat node list.
   */
  void
  ensureCapacity()
  {
    // Doubles only when full: 4 -> 8 -> 16. Existing entries are copied across.
    if (nodeCount >= nodeArray.length)
    {
      XMLNode[] oldNodes = nodeArray;
      nodeArray = new XMLNode[Math.max(1, 2 * nodeArray.length)];
      System.arraycopy(oldNodes, 0, nodeArray, 0, oldNodes.length);
    }
  }

  /**
   * Adds a node to a flat nodelist.
   */
  public
  void addNode( Node n )
  {
    // Only type 1 lists store nodes. Lists of other types ignore the call.
    switch( flags & 3 )
    {
      case( 1 ):
        ensureCapacity();
        // Nodes not derived from XMLNode fail this cast with ClassCastException.
        nodeArray[ nodeCount ] = (XMLNode)n;
        ++nodeCount;
        break;
      default:
        break;
    }
  }
}
