package oracle.xdo11g.parser.v2;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
   XMLAttrList is a subclass of <code>org.w3c.dom.NamedNodeMap</code>
   which stores the attributes of an element.
   An attribute represents an <code>XMLAttr</code>.<p>
    
   @see org.w3c.dom.NamedNodeMap
*/

class XMLAttrList
    implements NamedNodeMap, Serializable, XMLConstants {
  /**
     Constructor. Create an attribute list for a given XMLelement.
     @param parent The parent element that owns the attribute list.
  */
  public XMLAttrList (XMLElement parent) {
    // storage mode of the parent: 1 in memory, 2 backed by the native xdb calls
    int flg = (parent.flags & 3);
    // Only modes 1 and 2 are copied; any other parent mode leaves flags at 0, and every method
    // then takes its default branch.
    switch (flg) {
      case 1:
        this.flags |= 1;
        break;

      case 2:
        this.flags |= 2;
        break;
    }
    this.parent = parent;
  }

  /**
     Get the length of the node list.
     @return Count of attributes in the node list.
     @see org.w3c.dom.NamedNodeMap#getLength
  */
  public int getLength() {
    // Only modes 1 and 2 are handled; a list whose mode bits are 0 or 3 reports zero attributes.
    switch (flags & 3) {
      case 1:
        // Mode 1 counts by walking the parent's attribute chain, so this costs time in proportion
        // to the number of attributes.
        int nbAttr = 0;
        for (XMLNode attr = (XMLNode) parent.xdkGetFirstAttr(); attr != null;
             attr = attr.xdkGetNextNode())
          nbAttr++;
        return nbAttr;

      // Mode 2 asks the parent for a fresh native state on every call and keeps it in cstate, so
      // each call depends only on the current native state.
      case 2:
        cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
        // When no native state is returned, control falls through to the default case and the
        // count is 0.
        if (cstate != 0)
          return xdbGetNumAttrs(parent.xdbGetCtx(), cstate);

      default:
        return 0;
    }
  }

  /**
     Get an attribute from the list using the qualified name of the attribute.
     @param name The qualified name of the attribute.
     @return The attribute with argument qualified name.
     @see org.w3c.dom.NamedNodeMap#getNamedItem
  */
  public Node getNamedItem (java.lang.String name) {

    switch (flags & 3) {
      case 1:
        return parent.getAttributeNode(name);

      // If the native state is 0, this falls through to the default case and returns null instead
      // of throwing.
      case 2:
        cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
        if (cstate != 0) {
          // The namespace argument is null here; getNamedItemNS passes its namespace in this same
          // slot.
          long nodeID = xdbGetAttributeNode(parent.xdbGetCtx(), cstate, null, name);
          return parent.xdbGetNodeFromId(nodeID, XMLNode.ATTRIBUTE_NODE);
        }

      default:
        return null;
    }
  }

  /**
     Set a new attribute in the list using a qualified name.
     @param arg The argument value of the set operation.
     @return The attribute that was set.
     @see org.w3c.dom.NamedNodeMap#setNamedItem
  */
  public Node setNamedItem (org.w3c.dom.Node arg)
    throws DOMException {

    switch (flags & 3) {
      case 1:
        // The node must belong to the parent's document before it is attached; only mode 1 checks
        // this, and setNamedItemNS does not.
        parent.checkDocument((XMLNode)arg);
        return parent.setAttributeNode((XMLAttr) arg);

      case 2:
        cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
        if (cstate != 0) {
          // Only the native node id of arg is passed, so in mode 2 arg must be an XMLNode that has
          // a native id.
          long nodeID = xdbSetAttributeNode(parent.xdbGetCtx(), cstate, ((XMLNode)arg).nodeId);
          return (parent.xdbGetNodeFromId(nodeID, XMLNode.ATTRIBUTE_NODE));
        }

      default:
        return null;
    }
  }

  /**
     Remove an attribute from the list.
     @param name The argument name of the remove operation.
     @return The attribute that was removed.
     @see org.w3c.dom.NamedNodeMap#removeNamedItem
  */
  public Node removeNamedItem(java.lang.String name)
      throws DOMException {
      
    switch (flags & 3) {
      case 1:
        XMLAttr attr = (XMLAttr) parent.getAttributeNode(name);
        if (attr != null)
        {
            // If the attribute has a default value, it is reset to that value and stays on the
            // element; it is unlinked only when no default exists.
            if (!parent.xdkSetAttributeDefault(attr))
                 parent.xdkRemoveAttr(attr);
            // The removed node is returned with node flag 65536 cleared in both branches,
            // including when it stays on the element as a default.
            attr.resetNodeFlag(65536);
            return attr;
        }
        // Unlike mode 2, which returns null, mode 1 throws NOT_FOUND_ERR when no attribute has the
        // given name.
        throw new XMLDOMException(XMLDOMException.NOT_FOUND_ERR,
                                  21011,
                                  parent.getXMLError()
            );

      case 2:
        cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
        if (cstate != 0) {
          long nodeID = xdbRemoveAttributeNode(parent.xdbGetCtx(), cstate, null, name);
          return (parent.xdbGetNodeFromId(nodeID, XMLNode.ATTRIBUTE_NODE));
        }

      default:
        return null;
    }
  }

  /**
     Get a node at the indexed location.
     @param index The index of the required node.
     @return The node at the index location.
     @see org.w3c.dom.NamedNodeMap#item
  */
  public Node item(int index) {
    switch (flags & 3) {
      case 1:
        // Each attribute passed decrements index; a negative or too-large index walks off the
        // chain and returns null. For example, index 2 on a list of two attributes gives null.
        for (XMLNode attr = (XMLNode) parent.xdkGetFirstAttr(); attr != null;
             attr = attr.xdkGetNextNode())
          if (index == 0)
            return attr;
          else
            index--;
        // The switch cases break to the shared null return; none of them return directly.
        break;

      case 2:
        cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
        if (cstate != 0) {
          long nodeID = xdbGetNodeItemAt(parent.xdbGetCtx(), cstate, index);
          return (parent.xdbGetNodeFromId(nodeID, XMLNode.ATTRIBUTE_NODE));
        }
        break;
    }
    return null;
  }

  /**
     Get attribute using a namespace URI.
     @param namespace The namespace URI of the attribute.
     @param name The name of the attribute.
     @return The attribute with the given namespace and name in the argument.
     @see org.w3c.dom.NamedNodeMap#getNamedItemNS
 */
  public Node getNamedItemNS
    (java.lang.String namespace, java.lang.String name) {
    switch (flags & 3) {
      case 1:
        return parent.getAttributeNodeNS(namespace, name);

      case 2:
        cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
        if (cstate != 0) {
          long nodeID = xdbGetAttributeNode(parent.xdbGetCtx(), cstate, namespace, name);
          return (parent.xdbGetNodeFromId(nodeID, XMLNode.ATTRIBUTE_NODE));
        }

      default:
        return null;
    }
  }

  /**
     Set an attribute node using a namespace URI.
     @param arg The attribute to set.
     @return The attribute node to set.
     @see org.w3c.dom.NamedNodeMap#setNamedItemNS
  */
  public Node setNamedItemNS
    (org.w3c.dom.Node arg)
    throws DOMException {
    switch (flags & 3) {
      case 1:
        // No document check is made here, unlike setNamedItem.
        return (parent.setAttributeNodeNS((XMLAttr) arg));

      case 2:
        cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
        if (cstate != 0) {
          long nodeID = xdbSetAttributeNode(parent.xdbGetCtx(), cstate, ((XMLNode)arg).nodeId);
          return (parent.xdbGetNodeFromId(nodeID, XMLNode.ATTRIBUTE_NODE));
        }

      default:
        return null;
    }
  }

  /**
     Remove an attribute node using a namespace URI.
     @param namespace The namespace URI of the attribute.
     @param name The name of the attribute.
     @return The removed attribute node.
     @see org.w3c.dom.NamedNodeMap#removeNamedItemNS
  */
  public Node removeNamedItemNS(java.lang.String namespace, java.lang.String name) throws DOMException 
  {
    switch (flags & 3) {
      case 1:
        XMLAttr attr = (XMLAttr) parent.getAttributeNodeNS(namespace, name);
        // The read-only check runs after the lookup but before the existence test, so a read-only
        // parent throws even when the name is absent.
        parent.checkReadOnly();
        if (attr != null) {
            if (!parent.xdkSetAttributeDefault(attr))
                 parent.xdkRemoveAttr(attr);
            attr.resetNodeFlag(65536);
              return attr;
        }
        throw new XMLDOMException(XMLDOMException.NOT_FOUND_ERR,
                              21011,
                              parent.getXMLError()
            );
        
      case 2:
        cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
        if (cstate != 0) {
          long nodeID = xdbRemoveAttributeNode(parent.xdbGetCtx(), cstate, namespace, name);
          return (parent.xdbGetNodeFromId(nodeID, XMLNode.ATTRIBUTE_NODE));
        }

      default:
        return null;
    }
  }

  /**
     Get the next attribute from a given attribute.
     @param attr The given attribute.
     @return The next attribute of the given attribute.
  */
  XMLAttr xdbGetNextAttr(XMLAttr attr) {

    // This scans by index for the entry after attr: helperId holds the previous id, and when it
    // equals attr's id, the current one is returned. For ids [a,b,c] with attr=b, the loop returns
    // c; with attr=c, it returns null.
    cstate = parent.xdbGetAttributes(parent.xdbGetCtx(), parent.xdbGetNodeId());
    if (cstate != 0) {
      int nbAttr = xdbGetNumAttrs(parent.xdbGetCtx(), cstate);
      // helperId starts at 0, so an attr whose native id is 0 would match before the first item
      // and the first item would be returned.
      long helperId = 0;
      long nodeID = attr.xdbGetNodeId();
      for (int i = 0; i < nbAttr; i++) {
        long attrId = xdbGetNodeItemAt(parent.xdbGetCtx(), cstate, i);
        if (helperId == nodeID)
          return (XMLAttr) (parent.xdbGetNodeFromId(attrId, XMLNode.ATTRIBUTE_NODE));
        else
          helperId = attrId;
      }
    }

    return null;
  }

 // The size of the list or number of attributes
 native int xdbGetNumAttrs(long ctx, long cstate);

 // Get the attribute with the given qualified name
 native long xdbGetAttributeNode(long ctx, long cstate, String l,
                                        String qualifiedName);

 // Set the attribute
 native long xdbSetAttributeNode(long ctx, long cstate, long attrNodeID);

 // Remove an attribute
 native long xdbRemoveAttributeNode(long ctx, long cstate, String l,
                                           String qualifiedName);

 // Get the attribute node at the given index
 native long xdbGetNodeItemAt(long ctx, long cstate, long index);

 // Flags of the attribute list
 int flags = 0;

 // states of the native calls
 long cstate; 

 // Parent node that owns the attribute list
 XMLElement parent;
}
